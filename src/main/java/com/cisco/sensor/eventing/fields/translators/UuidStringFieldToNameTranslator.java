/*
 * Turns a configuration-entity identifier held in an event field into a display name, and turns
 * display names back into identifiers. translate reads the identifier from the first argument and
 * the entity type from the second configured value, then asks the injected cache adapter for the
 * name. A missing name is shown as Unknown(...), and a blank or zeros-and-dashes identifier is
 * shown as NotAvailable(...). Longer AccessRule identifiers go to a delegate translator fetched
 * from the event system's translator factory. reverseTranslate asks the cache first, then unwraps
 * those two forms, and finally asks the same delegate for any names still unresolved.
 */
package com.cisco.sensor.eventing.fields.translators;

import com.cisco.sensor.eventing.fields.cache.NgfwEventUuidCacheAdapter;
import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.engine.EvEventSystem;
import com.cisco.smx.eventing.event.fields.AssignableValue;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.TranslatableField;
import com.cisco.smx.eventing.event.fields.operators.ReverseFieldTranslator;
import com.cisco.smx.eventing.event.fields.operators.TranslateOperator;
import com.cisco.smx.eventing.event.fields.translators.FieldTranslator;
import com.cisco.smx.eventing.event.fields.translators.FieldTranslatorBase;
import com.cisco.smx.eventing.event.fields.translators.IFieldTranslatorFactory;
import com.cisco.smx.eventing.event.fields.translators.ReverseFieldTranslationResult;
import com.cisco.smx.eventing.event.fields.translators.ReverseTransalationNotSupportedException;
import com.cisco.smx.eventing.event.fields.translators.TranslateException;
import com.cisco.smx.eventing.event.typecatalog.EventVirtualFieldType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;

public class UuidStringFieldToNameTranslator extends FieldTranslatorBase implements ReverseFieldTranslator {
	
	
	/**
	 * Source name that this class passes to LogUtil with its warnings and errors.
	 */
	private static final String _clazz = UuidStringFieldToNameTranslator.class.getName();
	public static final String NOT_AVAILABLE_UUID_STR = "00000000-0000-0000-0000-000000000000";
    public static final String ACCESS_RULE ="AccessRule";
    public static final String SI_RULE = "SIRule";
    /**
     * Matches non-empty strings made only of zeros and dashes, such as "0000" or "--". An empty
     * string does not match, so it is excluded by a separate check.
     */
    static final Pattern NOT_AVAILABLE_UUID_PATTERN = Pattern.compile("^[0\\-]+$");
    /**
     * Used both as the key for fetching the delegate from the translator factory and as the single
     * value handed to that delegate.
     */
    private static final String SI_TRANSLATOR_NAME = "firewallPolicyUUIDDashRuleIdToName";
    private static final int EVENT_UUID_LENGTH = 36;
    /**
     * A numeric AccessRule identifier at or above this threshold is looked up as SIRule instead.
     * For example, "2147483648" switches and "12" does not.
     */
    public static final long MIN_SECURITY_INTELLIGENCE_VALUE = 0x80000000L;
    /**
     * Shared by all instances and filled on the first delegate lookup.
     */
    private static IFieldTranslatorFactory fieldTranslatorFactory = null;
	
	
    @Autowired
    NgfwEventUuidCacheAdapter ngfwEventUuidCacheAdapter;
	
	@Override
	public String getName() {
		return "NGFW_Uuid_Str_to_Name";
	}

	@Override
    public AssignableValue translate(TranslatableField field, List<QueryField> args, List<String> values) {
        // values must hold at least two entries, and the second one names the entity type used for
        // the cache lookup.
        String typeClass = values.get(1);
        String uuidValue = getUuidValueToTranslate(args);
        // Translate if the Uuid is not null, or not all 0. Otherwise, show NA.
        String translatedName = null;
        // A null argument value never reaches this check as null, because getUuidValueToTranslate
        // substitutes NOT_AVAILABLE_UUID_STR for it.
        if (uuidValue != null && !uuidValue.isEmpty() && !NOT_AVAILABLE_UUID_PATTERN.matcher(uuidValue).matches()) {
            if(ACCESS_RULE.equals(typeClass)){
                // Only AccessRule identifiers are checked for the longer form. The delegate's
                // result is returned as it is, without the Unknown or NotAvailable wrapping
                // applied below.
                if(is640AndLaterSIEvent(uuidValue)){
                    FieldTranslator translator = getSITranslator();
                    List<String> newValues = new ArrayList<String>();
                    newValues.add(SI_TRANSLATOR_NAME);
                    return translator.translate(field, args, newValues);
                } else {
                    try { 
                     // A non-numeric identifier, such as a dashed UUID, throws here and keeps the
                     // AccessRule type.
                     long uuidLongValue = Long.valueOf(uuidValue);
                      if (uuidLongValue >= MIN_SECURITY_INTELLIGENCE_VALUE) {
                          typeClass = SI_RULE;
                      }
                    }catch(NumberFormatException e){//Good ol' uuid just go for it
                        
                    }
                }
            }
            // A cache miss yields null, which becomes for example "Unknown(abc)". reverseTranslate
            // strips that wrapper off again.
            translatedName = ngfwEventUuidCacheAdapter.getConfigEntityNameByUuid(typeClass, uuidValue, true);
            if (translatedName == null) {
                translatedName = "Unknown(" + uuidValue + ")";
            }
        } else {
            translatedName = "NotAvailable(" + uuidValue + ")";
        }
        return new AssignableValue(translatedName);
    }
	
	/**
	 * True only for values longer than the 36 characters of a standard dashed UUID string.
	 */
	private boolean is640AndLaterSIEvent(String uuidValue) {
        return (uuidValue != null && uuidValue.length()  >  EVENT_UUID_LENGTH);
    }


    /**
     * Throws TranslateException when the factory has no translator under that name, which aborts
     * the calling translate or reverseTranslate.
     */
    private FieldTranslator getSITranslator(){
        if (fieldTranslatorFactory == null) {
            fieldTranslatorFactory = (IFieldTranslatorFactory)EvEventSystem.getInstance().getConfigObject(TranslateOperator.FIELD_TRANSLATOR_FACTORY);
        }
        FieldTranslator translator = fieldTranslatorFactory.getTranslator(SI_TRANSLATOR_NAME);
        if (translator == null) {
            LogUtil.warn(_clazz, "Error loading translator: "+ SI_TRANSLATOR_NAME);
            throw new TranslateException("TranslateOperator: Error loading translator: "+ SI_TRANSLATOR_NAME);
        }
        return translator;
        
    }
	
	protected String getUuidValueToTranslate(List<QueryField> args) {
        // args must be non-empty. A null value is replaced by NOT_AVAILABLE_UUID_STR, and any
        // other value is converted with toString.
        Object objValue = args.get(0).getValue();
        return objValue == null ? NOT_AVAILABLE_UUID_STR : objValue.toString();
    }
	

	/*
	 * @see com.cisco.smx.eventing.event.fields.operators.ReverseFieldTranslator#reverseTranslate(com.cisco.smx.eventing.event.typecatalog.EventVirtualFieldType, java.util.Set)
	 */
	@Override
	public ReverseFieldTranslationResult reverseTranslate(EventVirtualFieldType virtualFieldType, Set<String> values) throws ReverseTransalationNotSupportedException {
	    // The entity type comes from the second configured value, matching the typeClass that
	    // translate uses.
	    String entityType = virtualFieldType.getValues().get(1);
 		String translatedFieldName= virtualFieldType.getArgumentFieldNames().get(0);
 		Map<String, String> originalValueToTranslatedValueMap = new HashMap<>();
 		Set<String> valuesWithNullReverseVal = new HashSet<>();
 		// Each display name is tried against the cache first, then unwrapped from Unknown(...) or
 		// NotAvailable(...). For example, "Unknown(12)" gives "12".
 		for(String entityName: values){
 		    String reverseVal = ngfwEventUuidCacheAdapter.getConfigEntityUuidByName(entityType, entityName, true);
		    if(reverseVal == null){
		        reverseVal = extractOriginalValue(entityName);
		        if(reverseVal == null){
		            valuesWithNullReverseVal.add(entityName);
		        }
		    }
		    // Unresolved names are stored with a null value, so they stay in the result even when
		    // the delegate cannot resolve them.
		    originalValueToTranslatedValueMap.put(entityName, reverseVal);
		}
 		
 		// Reached only when some names are still unresolved, and getSITranslator can throw at this
 		// point.
 		if(valuesWithNullReverseVal.size() > 0){
 		    FieldTranslator siTranslator = getSITranslator();
 		    if(siTranslator instanceof SensorIdFieldTranslator){
 		        ReverseFieldTranslationResult additionalResult = ((SensorIdFieldTranslator)siTranslator).reverseTranslate(virtualFieldType, valuesWithNullReverseVal, SI_TRANSLATOR_NAME);
 		        Map<String, String> additionalOriginalToTranslatedMap = additionalResult.getOrginalValueToTranslatedValueMap();
 		        // The delegate's results overwrite the null placeholders stored for the same
 		        // names.
 		        for(String key: additionalOriginalToTranslatedMap.keySet()){
 		            originalValueToTranslatedValueMap.put(key, additionalOriginalToTranslatedMap.get(key));
 		        }
 		    }else{
 		        LogUtil.error(_clazz, "si transaltor is not instance of SensorIdFieldTranslator");
 		    }
 		}
 		return new ReverseFieldTranslationResult(translatedFieldName, originalValueToTranslatedValueMap);
	}

	/**
	 * Trims the input, then returns a blank input as an empty string rather than null. Anything
	 * not wrapped in one of the two prefixes plus a closing parenthesis returns null, and
	 * "NotAvailable()" gives an empty string.
	 */
	private String extractOriginalValue(String invalidValue) {
	    if(invalidValue == null){
	        return null;
	    }
        invalidValue = invalidValue.trim();
        if(invalidValue.isEmpty()){
            return invalidValue;
        }
        String naPrefix = "NotAvailable(";
        String unknownPrefix = "Unknown(";
        String suffix = ")";
        String reverseVal = null;
        if(invalidValue.endsWith(suffix)){
            if(invalidValue.startsWith(naPrefix) ){
                reverseVal = invalidValue.substring(naPrefix.length(), invalidValue.length()-1);
            }else if (invalidValue.startsWith(unknownPrefix) ){
                reverseVal = invalidValue.substring(unknownPrefix.length(), invalidValue.length()-1);
            }

        }
        return reverseVal;
    }
	
	
}
