// Stand-in for the eventing framework's CompositeKeyValue: a map key over several values, byte arrays compared by content.
package com.cisco.smx.eventing.event.fields.cache;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CompositeKeyValue {
	private final Object[] values;

	public CompositeKeyValue(Object... values) {
		this.values = values.clone();
	}

	public List<Object> getKeyValues() {
		return Collections.unmodifiableList(Arrays.asList(values));
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CompositeKeyValue && Arrays.deepEquals(values, ((CompositeKeyValue) o).values);
	}

	@Override
	public int hashCode() {
		return Arrays.deepHashCode(values);
	}

	@Override
	public String toString() {
		return Arrays.deepToString(values);
	}
}
