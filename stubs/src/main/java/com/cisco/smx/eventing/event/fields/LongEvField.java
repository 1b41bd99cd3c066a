// Stand-in for the eventing framework's LongEvField: a field holding one long.
package com.cisco.smx.eventing.event.fields;

public class LongEvField extends EvField implements NumericField {
	private long value;

	public LongEvField(int id, long value) {
		super(id);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return Long.valueOf(value);
	}

	public long getLongValue() {
		return value;
	}

	public void setValue(long value) {
		this.value = value;
	}
}
