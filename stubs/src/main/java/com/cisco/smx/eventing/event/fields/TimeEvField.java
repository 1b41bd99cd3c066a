// Stand-in for the eventing framework's TimeEvField: a long time value in milliseconds.
package com.cisco.smx.eventing.event.fields;

public class TimeEvField extends LongEvField {

	public TimeEvField(int id, long value) {
		super(id, value);
	}
}
