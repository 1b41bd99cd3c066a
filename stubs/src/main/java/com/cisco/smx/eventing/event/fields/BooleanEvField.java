// Stand-in for the eventing framework's BooleanEvField: a field holding one boolean.
package com.cisco.smx.eventing.event.fields;

public class BooleanEvField extends EvField {
	private final boolean value;

	public BooleanEvField(int id, boolean value) {
		super(id);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return Boolean.valueOf(value);
	}
}
