/*
 * Maps sensor identifier fields to display names and back, using named event-id field caches taken
 * from the injected cache manager. translate collects each argument's value, asks the cache for a
 * mapped value and, on a miss, builds a placeholder such as Unknown(42) or NotAvailable(42) from
 * the raw values. reverseTranslate looks display strings up in the cache's reverse map and, when
 * that fails, strips the same prefixes and parentheses to recover the raw value. The placeholder
 * format built by processNullMappedValue and the parsing in processNullReverseMappedValue must
 * therefore stay in step.
 */
package com.cisco.sensor.eventing.fields.translators;

import com.cisco.sensor.eventing.fields.cache.IEventIdFieldCacheManager;
import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.AssignableValue;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.TranslatableField;
import com.cisco.smx.eventing.event.fields.UUIDEvField;
import com.cisco.smx.eventing.event.fields.cache.EventIdFieldCache;
import com.cisco.smx.eventing.event.fields.cache.LoadCacheException;
import com.cisco.smx.eventing.event.fields.operators.ReverseFieldTranslator;
import com.cisco.smx.eventing.event.fields.translators.FieldTranslatorBase;
import com.cisco.smx.eventing.event.fields.translators.ReverseFieldTranslationResult;
import com.cisco.smx.eventing.event.fields.translators.ReverseTransalationNotSupportedException;
import com.cisco.smx.eventing.event.typecatalog.EventVirtualFieldType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SensorIdFieldTranslator extends FieldTranslatorBase implements ReverseFieldTranslator {

	/**
	 * Prefix for values the cache cannot map and does not flag as invalid.
	 * SensorRuleIdToFwPolicyAndRuleNameTranslator also uses it, and reverse translation strips it
	 * off.
	 */
	public static final String UNKNOWN_PREFIX = "Unknown";
	/**
	 * Used instead of the Unknown prefix when the cache flags the single raw value as invalid.
	 */
	public static final String NA_PREFIX = "NotAvailable";
	private IEventIdFieldCacheManager cacheManager = null;
	
	public SensorIdFieldTranslator(IEventIdFieldCacheManager cacheManager) {
		this.cacheManager = cacheManager;
	}
	
	public IEventIdFieldCacheManager getCacheManager() {
		return cacheManager;
	}
	
	@Override
	public ReverseFieldTranslationResult reverseTranslate(EventVirtualFieldType virtualFieldType, Set<String> values)
			throws ReverseTransalationNotSupportedException {
		// The first entry of the virtual field type's values names the cache, the same role
		// values.get(0) plays in translate.
		String translatorName = virtualFieldType.getValues().get(0);
		return reverseTranslate(virtualFieldType, values, translatorName);
	}

	public ReverseFieldTranslationResult reverseTranslate(EventVirtualFieldType virtualFieldType, Set<String> values, String translatorName) throws ReverseTransalationNotSupportedException {
		String translatedFieldName = virtualFieldType.getArgumentFieldNames().get(0);
		EventIdFieldCache fieldCache = cacheManager.getEventIdFieldCache(translatorName);
		// A missing cache yields null, but a cache without a reverse map throws, so callers must
		// handle both outcomes.
		if (fieldCache == null) {
			LogUtil.error(this.getClass().getName(), "EventIdFieldCache is not found with translator name " + translatorName);
			return null;
		}
		else if (!fieldCache.hasReverseMap(translatorName)) {
			throw new ReverseTransalationNotSupportedException("");
		}
		else {
			Map<String, String> originalValueToTranslatedValueMap = new HashMap<String, String>();
			List<Object> keyValues = null;
			// A value with no reverse mapping and no prefixed form is logged and skipped. A
			// LoadCacheException, or a prefixed form whose body is not a number, also drops only
			// that value. The result can therefore hold fewer entries than the input set.
			for (String value : values) {
				try {
					keyValues = fieldCache.getKeyFromReverseMap(translatorName, value);
					if (keyValues == null) {
						// On a miss, a placeholder that translate produced, such as Unknown(42),
						// is parsed back to its raw value.
						Object unknownValue = processNullReverseMappedValue(translatorName, virtualFieldType, value);
						if (unknownValue == null) {
							LogUtil.error(this.getClass().getName(), "EventIdFieldCache does not return reverse mapped value, translator-name is '" + translatorName + "\", value is \"" + value + "\"");
							continue;
						}
						originalValueToTranslatedValueMap.put(value, unknownValue.toString());
					}
					else {
						// Only the first key of the reverse lookup is kept, and a null key is
						// stored as a null entry rather than skipped.
						Object reverseVal = keyValues.get(0);
						originalValueToTranslatedValueMap.put(value, reverseVal == null ? null : reverseVal.toString());
					}
				} catch (LoadCacheException | NumberFormatException ex) {
					LogUtil.error(this.getClass().getName(), "Got Exception", ex);
				}
			}
			return new ReverseFieldTranslationResult(translatedFieldName, originalValueToTranslatedValueMap);
		}
	}

	@Override
	public String getName() {
		return null;
	}

	
	@Override
	public AssignableValue translate(TranslatableField field, List<QueryField> args, List<String> values) {
		String translatorName = values.get(0);
		EventIdFieldCache cache = cacheManager.getEventIdFieldCache(translatorName);
		if (cache == null) {
			LogUtil.error(this.getClass().getName(), "No event-id field cache found for translator name: "+translatorName);
			return null;
		}
		// The values keep the order of args and form the lookup key. Translatable fields supply
		// their translatable value instead of their plain value.
		Object[] fieldValues = new Object[args.size()];
		int i = 0;
		for (QueryField qfield : args) {
			if (qfield instanceof TranslatableField) {
				fieldValues[i] = ((TranslatableField)qfield).getTranslatableValue();
			}
			else {
				fieldValues[i] = qfield.getValue();
			}
			i++;
		}
		try {
			Object mappedValue = cache.getMappedValue(translatorName, fieldValues);
			if (mappedValue == null) {
				mappedValue = processNullMappedValue(translatorName, args, fieldValues, cache);
			}
			// Numeric results carry both their text and a float value; any other result is wrapped
			// unchanged.
			if (mappedValue instanceof Number)
				return new AssignableValue(mappedValue.toString(), ((Number)mappedValue).floatValue());
			else
				return new AssignableValue(mappedValue);
		} catch (LoadCacheException lce) {
			LogUtil.error(this.getClass().getName(), "Got Exception, translatorName="+translatorName, lce);
		} catch (Exception e) {
			LogUtil.error(this.getClass().getName(), "Got Exception, translatorName="+translatorName, e);
		}
	   	return null;
	}

	/**
	 * Formats each value by its field's catalog type, joins the results with ", " inside
	 * parentheses, then adds a prefix. For two INT arguments 7 and 9 the result is Unknown(7, 9).
	 * UUID bytes are shown as a UUID string, and any other field type makes the whole result null.
	 */
	private String processNullMappedValue(String translatorName, List<QueryField> fieldArgs, 
			Object[] fieldValues, EventIdFieldCache cache) {
		if (fieldArgs == null || fieldArgs.size() == 0)
			return null;
		
		EvFieldDef fieldDef = null;
		EvFieldDef.EvFieldType fieldType = null;
		int counter = 0;
		StringBuilder sb = new StringBuilder();
		String dispStr = null;
		for (Object fieldValue : fieldValues) {
			fieldDef = EvFieldCatalog.getInstance().getEvFieldDefByName(fieldArgs.get(counter).getFieldName());
			fieldType = fieldDef.getType();
			counter++;
			switch(fieldType) {
			case STRING:
			case INT:
			case LONG:
			case FLOAT:
				dispStr = fieldValue.toString();
				break;
			case UUID:
				dispStr = UUIDEvField.getUUIDFromBytes((byte[])fieldValue).toString();
				break;
			default:
				return null;
			}
			if (counter == 1) {
				sb.append("(");
			}
			sb.append(dispStr);
			if (counter == fieldValues.length)
				sb.append(")");
			else
				sb.append(", ");
		}
		
		// The invalid-value check applies only to a one-value key. With several values the prefix
		// is always Unknown.
		if (fieldValues.length == 1 && cache.isInvalidValue(translatorName, dispStr))
			sb.insert(0, NA_PREFIX);
		else
			sb.insert(0, UNKNOWN_PREFIX);
		return sb.toString();
	}
	
	/**
	 * Works only for virtual fields with exactly one argument field. It removes the prefix, then
	 * one leading "(" and one trailing ")", and converts what is left by the argument field's
	 * type. Unknown(42) on an INT field gives Integer 42. NotAvailable() gives null because its
	 * body is empty. STRING and UUID bodies come back as text.
	 */
	private Object processNullReverseMappedValue(
			String translatorName, 
			EventVirtualFieldType virtualFieldType, 
			String value
			) {
		List<String> argFieldNames = virtualFieldType.getArgumentFieldNames();
		if (argFieldNames == null || argFieldNames.size() != 1) {
			return null;
		}
		EvFieldDef fieldDef = EvFieldCatalog.getInstance().getEvFieldDefByName(argFieldNames.get(0));
		EvFieldDef.EvFieldType fieldType = fieldDef.getType();
		if (value == null) {
			return null;
		}
		String strValue = null;
		if (value.startsWith(UNKNOWN_PREFIX)) {
			strValue = value.substring(UNKNOWN_PREFIX.length()).trim();
		} else if (value.startsWith(NA_PREFIX)) {
			strValue = value.substring(NA_PREFIX.length()).trim();
		}
		else {
			return null;
		}
		if (strValue.startsWith("(")) {
			strValue = strValue.substring(1).trim();
		}
		if (strValue.endsWith(")")) {
			strValue = strValue.substring(0, strValue.length()-1).trim();
		}
		if (strValue.length() == 0) {
			return null;
		}
		
		Object returnValue = null;
		switch(fieldType) {
		case STRING:
		case UUID:
			returnValue = strValue;
			break;
		case INT:
			// A non-numeric body throws NumberFormatException; reverseTranslate drops that value.
			returnValue = Integer.parseInt(strValue);
			break;
		case LONG:
			returnValue = Long.parseLong(strValue);
			break;
		case FLOAT:
			returnValue = Float.parseFloat(strValue);
			break;
		default:
			return null;
		}
		return returnValue;
	}

}
