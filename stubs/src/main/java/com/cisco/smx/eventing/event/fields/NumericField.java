// Stand-in for the eventing framework's NumericField: a numeric field whose value can be set.
package com.cisco.smx.eventing.event.fields;

public interface NumericField {
	void setValue(long value);
}
