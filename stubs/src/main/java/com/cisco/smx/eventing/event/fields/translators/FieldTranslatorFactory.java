// Stand-in for the eventing framework's field translator factory: translators registered by their configured names.
package com.cisco.smx.eventing.event.fields.translators;

import java.util.Map;

public class FieldTranslatorFactory implements IFieldTranslatorFactory {
	private final Map<String, FieldTranslator> translators;

	public FieldTranslatorFactory(Map<String, FieldTranslator> translators) {
		this.translators = translators;
	}

	@Override
	public FieldTranslator getTranslator(String name) {
		return translators.get(name);
	}
}
