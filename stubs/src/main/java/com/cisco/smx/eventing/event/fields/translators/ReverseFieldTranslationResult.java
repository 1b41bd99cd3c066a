// Stand-in for the eventing framework's result of a reverse translation: the argument field and each name's original value.
package com.cisco.smx.eventing.event.fields.translators;

import java.util.Map;

public class ReverseFieldTranslationResult {
	private final String translatedFieldName;
	private final Map<String, String> orginalValueToTranslatedValueMap;

	/** translatedFieldName = the field the values belong to; the map goes from each given name to that field's value. */
	public ReverseFieldTranslationResult(String translatedFieldName, Map<String, String> orginalValueToTranslatedValueMap) {
		this.translatedFieldName = translatedFieldName;
		this.orginalValueToTranslatedValueMap = orginalValueToTranslatedValueMap;
	}

	public Map<String, String> getOrginalValueToTranslatedValueMap() {
		return orginalValueToTranslatedValueMap;
	}
}
