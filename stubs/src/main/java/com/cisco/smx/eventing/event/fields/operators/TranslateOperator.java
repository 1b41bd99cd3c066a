// Stand-in for the eventing framework's translate operator: the event system's config key of the translator factory.
package com.cisco.smx.eventing.event.fields.operators;

public class TranslateOperator {
	public static final String FIELD_TRANSLATOR_FACTORY = "fieldTranslatorFactory";
}
