// Stand-in for the eventing framework's virtual field type: a field computed by a translator from argument fields.
package com.cisco.smx.eventing.event.typecatalog;

import java.util.List;

public class EventVirtualFieldType {
	private final String name;
	private final String translatorName;
	private final List<String> argumentFieldNames;
	private final List<String> values;

	public EventVirtualFieldType(String name, String translatorName, List<String> argumentFieldNames, List<String> values) {
		this.name = name;
		this.translatorName = translatorName;
		this.argumentFieldNames = argumentFieldNames;
		this.values = values;
	}

	public String getName() {
		return name;
	}

	/** The name the translator is registered under in the field translator factory. */
	public String getTranslatorName() {
		return translatorName;
	}

	public List<String> getArgumentFieldNames() {
		return argumentFieldNames;
	}

	public List<String> getValues() {
		return values;
	}
}
