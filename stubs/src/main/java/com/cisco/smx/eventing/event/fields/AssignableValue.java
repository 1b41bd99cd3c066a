// Stand-in for the eventing framework's AssignableValue: a translator's result, with a float form when it is numeric.
package com.cisco.smx.eventing.event.fields;

public class AssignableValue {
	private final Object value;
	private final Float floatValue;

	public AssignableValue(Object value) {
		this.value = value;
		this.floatValue = null;
	}

	public AssignableValue(String value, float floatValue) {
		this.value = value;
		this.floatValue = floatValue;
	}

	public Object getValue() {
		return value;
	}

	/** The float form, or null when the value is not numeric. */
	public Float getFloatValue() {
		return floatValue;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
