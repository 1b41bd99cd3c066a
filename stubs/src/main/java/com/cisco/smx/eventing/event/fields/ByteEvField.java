// Stand-in for the eventing framework's ByteEvField: a field holding one byte.
package com.cisco.smx.eventing.event.fields;

public class ByteEvField extends EvField {
	private final byte value;

	public ByteEvField(int id, byte value) {
		super(id);
		this.value = value;
	}

	@Override
	public Object getValue() {
		return Byte.valueOf(value);
	}
}
