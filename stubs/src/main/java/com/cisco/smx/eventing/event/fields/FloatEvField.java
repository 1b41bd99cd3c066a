// Stand-in for the eventing framework's FloatEvField: a field holding one float.
package com.cisco.smx.eventing.event.fields;

public class FloatEvField extends EvField {
	private final float value;

	public FloatEvField(int id, float value) {
		super(id);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return Float.valueOf(value);
	}
}
