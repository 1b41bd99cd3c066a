// Stand-in for the eventing framework's QueryField: a named field value of a record.
package com.cisco.smx.eventing.event.fields;

public interface QueryField {
	Object getValue();

	String getFieldName();
}
