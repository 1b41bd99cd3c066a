package com.cisco.sensor.event.translators;

import java.util.List;
import java.util.Map;

/**
 * One group of the SfNameIdTranslator table: an id field, the virtual field holding its name, and
 * the id/name pairs (keys "idValue" and "nameValue"). Read by Gson, so the field names are the JSON keys.
 */
public class SfEventInstance {

	private String idEventName;
	private String virtualEventName;
	private List<Map<String,String>> translateInstances;

	public String getIdEventName() {
		return idEventName;
	}

	public String getVirtualEventName() {
		return virtualEventName;
	}

	public List<Map<String,String>> getTranslateInstances() {
		return translateInstances;
	}
}
