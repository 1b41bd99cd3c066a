// Stand-in for the eventing framework's IntEvField: a field holding one int.
package com.cisco.smx.eventing.event.fields;

public class IntEvField extends EvField implements NumericField {
	private int value;

	public IntEvField(int id, int value) {
		super(id);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return Integer.valueOf(value);
	}

	public void setValue(long value) {
		this.value = (int) value;
	}
}
