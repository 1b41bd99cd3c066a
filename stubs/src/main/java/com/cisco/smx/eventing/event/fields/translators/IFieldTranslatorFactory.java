// Stand-in for the eventing framework's field translator factory interface.
package com.cisco.smx.eventing.event.fields.translators;

public interface IFieldTranslatorFactory {
	/** The translator registered under this name, or null. */
	FieldTranslator getTranslator(String name);
}
