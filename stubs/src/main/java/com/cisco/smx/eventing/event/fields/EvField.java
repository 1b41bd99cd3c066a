// Stand-in for the eventing framework's EvField: a value tagged with its catalog field id.
package com.cisco.smx.eventing.event.fields;

import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;

public abstract class EvField implements QueryField, TranslatableField {
	private final int id;

	protected EvField(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public abstract Object getValue();

	/** The catalog name of the field id, or null when the catalog lacks it. */
	public String getFieldName() {
		EvFieldDef def = EvFieldCatalog.getInstance().getEvFieldDef(id);
		return def == null ? null : def.getName();
	}

	public Object getTranslatableValue() {
		return getValue();
	}

	public String getDisplayString() {
		Object value = getValue();
		return value == null ? null : value.toString();
	}

	@Override
	public String toString() {
		String name = getFieldName();
		return (name == null ? String.valueOf(id) : name) + "=" + getDisplayString();
	}
}
