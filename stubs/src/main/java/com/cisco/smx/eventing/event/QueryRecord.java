// Stand-in for the eventing framework's QueryRecord: a record of catalog fields looked up by field id.
package com.cisco.smx.eventing.event;

import java.util.Collection;

import com.cisco.smx.eventing.event.fields.EvField;

public interface QueryRecord {

	/** What kind of records a store holds. */
	enum Type {
		EVENT, REPORT
	}

	long getEventTypeId();

	boolean isIncludeInReport();

	/** The field with this catalog id, or null. */
	EvField getField(long id);

	Collection<EvField> getFields();

	/** Adds the field, replacing one with the same id. */
	void addField(EvField field);
}
