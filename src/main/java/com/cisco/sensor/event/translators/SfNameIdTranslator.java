/*
 * Translates sensor ID field values to display names and back, using a fixed table parsed from an
 * embedded JSON string into one array that all instances share. Each table entry pairs an ID field
 * name with a virtual name field and lists idValue/nameValue pairs. translate goes from an ID to
 * its name, and reverseTranslate goes from a name to its ID. Both read the array that the
 * constructor loads first.
 */
package com.cisco.sensor.event.translators;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.event.fields.AssignableValue;
import com.cisco.smx.eventing.event.fields.EvField;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.TranslatableField;
import com.cisco.smx.eventing.event.fields.operators.ReverseFieldTranslator;
import com.cisco.smx.eventing.event.fields.translators.FieldTranslatorBase;
import com.cisco.smx.eventing.event.fields.translators.ReverseFieldTranslationResult;
import com.cisco.smx.eventing.event.typecatalog.EventVirtualFieldType;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SfNameIdTranslator extends FieldTranslatorBase implements ReverseFieldTranslator {

	private final static String NAME = "SfNameIdTranslator";
	private final static String clazz = SfNameIdTranslator.class.getName();
	/**
	 * Volatile so that once initMap assigns the fully parsed array, every thread sees it.
	 */
	private static volatile SfEventInstance[] sfEventInstances = null;

	public SfNameIdTranslator() {
		// Unlocked fast check; initMap checks again under the class lock, so concurrent first
		// constructions parse the JSON only once.
		if (sfEventInstances == null)
			initMap();
	}

	private static synchronized void initMap()
	{
		if (sfEventInstances == null){
			String jsonStr = getJsonStr();
			sfEventInstances = new Gson().fromJson(jsonStr, SfEventInstance[].class);
		}
	}

	private static String getJsonStr(){
		// Gson maps each object to an SfEventInstance, and each translateInstances element to a
		// String map keyed by "idValue" and "nameValue".
		return "[{\"idEventName\": \"SF_Stats_Id\",\"virtualEventName\": \"SF_Stats_Name\",\"translateInstances\": [{\"idValue\": \"1\",\"nameValue\": \"stat1\"},{\"idValue\": \"2\",\"nameValue\": \"stat2\"},{\"idValue\": \"3\",\"nameValue\": \"stat3\"}]},{\"idEventName\": \"SF_Sensor_Id\",\"virtualEventName\": \"SF_Sensor_Name\",\"translateInstances\": [{\"idValue\": \"10\",\"nameValue\": \"sensor10\"},{\"idValue\": \"20\",\"nameValue\": \"sensor20\"},{\"idValue\": \"30\",\"nameValue\": \"sensor30\"}]}]";
	}

	public AssignableValue translate(TranslatableField translatableField, List<QueryField> args, List<String> values) {

		EvField evField = (EvField) translatableField;

		// Only the first entry whose idEventName equals the field name is searched, for example
		// SF_Stats_Id with value 2 returns "stat2".
		for (SfEventInstance sfEventInstance : sfEventInstances){
			if(! sfEventInstance.getIdEventName().equals(evField.getFieldName()))
				continue;
			for (Map<String,String> map : sfEventInstance.getTranslateInstances()){
				String idValue = map.get("idValue");
				// IDs are compared as strings, so the value's toString must match exactly; a value
				// printed as "02" would not match "2".
				if(idValue != null && idValue.equals(evField.getValue().toString())){
					String virtualFieldValue = map.get("nameValue");
					return new AssignableValue(virtualFieldValue);
				}
			}
			LogUtil.getLogger(clazz).log(LogUtil.ERROR, "Unable to translate " + evField.getFieldName() + ":" + evField.getValue());
			// A known field with an unknown ID yields null and later entries are not tried.
			return null;
		}
		LogUtil.getLogger(clazz).log(LogUtil.ERROR, "Unable to translate " + evField.getFieldName());
		return null;
	}

	public ReverseFieldTranslationResult reverseTranslate(EventVirtualFieldType virtualFieldType, Set<String> values) {
		for (SfEventInstance sfEventInstance : sfEventInstances){
			if(! sfEventInstance.getVirtualEventName().equals(virtualFieldType.getName())){
				continue;
			}

			for (Map<String,String> map : sfEventInstance.getTranslateInstances()){
				String nameValue = map.get("nameValue");
				// Only the first element of values is matched, so values must be non-empty;
				// "sensor20" yields the map {sensor20=20}.
				if(nameValue != null && nameValue.equals(values.iterator().next().toString())){
					String idFieldValue = map.get("idValue");
					Map<String, String> retMap = new HashMap<String,String>();
					retMap.put(nameValue, idFieldValue);
					return new ReverseFieldTranslationResult(sfEventInstance.getVirtualEventName(), retMap);
				}
			}
			LogUtil.getLogger(clazz).log(LogUtil.ERROR, "Unable to reverse translate " + virtualFieldType.getName() + ":" + virtualFieldType.getValues().get(0).toString());
			// An unmatched name returns an empty map under the requested field name rather than
			// null.
			return new ReverseFieldTranslationResult(virtualFieldType.getName(), new HashMap<String,String>());
		}
		LogUtil.getLogger(clazz).log(LogUtil.ERROR, "Unable to reverse translate " + virtualFieldType.getName());
		return new ReverseFieldTranslationResult(virtualFieldType.getName(), new HashMap<String,String>());
	}

	public String getName() {
		return NAME;
	}
}
