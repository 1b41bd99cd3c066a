// Stand-in for the eventing framework's StringEvField: a field holding text.
package com.cisco.smx.eventing.event.fields;

public class StringEvField extends EvField {
	private final String value;

	public StringEvField(int id, String value) {
		this(id, value, false);
	}

	/** intern: keep one shared copy of the text, for values that repeat across events. */
	public StringEvField(int id, String value, boolean intern) {
		super(id);
		this.value = intern && value != null ? value.intern() : value;
	}

	@Override
	public Object getValue() {
		return value;
	}
}
