// Stand-in for the eventing framework's compound field: a field made of several values, shown joined by "|".
package com.cisco.smx.eventing.event.fields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CompoundEvField extends EvField {
	private final List<Object> values;

	public CompoundEvField(int id, Object... values) {
		super(id);
		this.values = new ArrayList<Object>(Arrays.asList(values));
	}

	@Override
	public Object getValue() {
		return values;
	}

	@Override
	public String getDisplayString() {
		StringBuilder sb = new StringBuilder();
		for (Object v : values) {
			if (sb.length() > 0) {
				sb.append('|');
			}
			sb.append(v instanceof EvField ? ((EvField) v).getDisplayString() : String.valueOf(v));
		}
		return sb.toString();
	}
}
