package com.cisco.sensor.eventing.fields.translators;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.event.fields.AssignableValue;
import com.cisco.smx.eventing.event.fields.QueryField;
import com.cisco.smx.eventing.event.fields.TranslatableField;
import com.cisco.smx.eventing.event.fields.UUIDEvField;

import java.util.List;

/**
 * The translator is used to translate a specific data format that contains two UUIDs (first the ingress
 * zone UUID, and then the egress zone UUID, separated by "|").
 */
public class ZoneIdsToNameTranslator extends UuidStringFieldToNameTranslator{

	@Override
	public String getName() {
		return "zoneIdsToNameTranslator";
	}
	
	/**
	 * Translate the zone identifier to the name of the zones. The UUIDs inside the args will be first translated
	 * to zone names, and then concatenated with the format "ingressZone -> egressZone".
	 */
	@Override
	public AssignableValue translate(TranslatableField field, List<QueryField> args, List<String> values) {
		String message = "Unknown";
		
        if (args == null || args.size() != 1) {
            LogUtil.error(this.getClass().getName(), "Incorrect arguments in the event, cannot translate the zone identifer to name. Args contain : "
                    + args);
            return new AssignableValue(message);
        }
        // The single argument must hold a String in the form "ingressUuid|egressUuid".
        String zoneIdentifier = (String) args.get(0).getValue();
        if (zoneIdentifier == null) {
            return new AssignableValue(message);
        }

        // values[1] is the entity type passed to the cache.
        if (values == null || values.size() != 2) {
            LogUtil.error(this.getClass().getName(), "invalid/empty values passed, cannot translate the zone identifer to name. Values contain : "
                    + values);
            return new AssignableValue(message);
        }
        String typeClass = values.get(1);
        
        // The pipe is escaped because split takes a regex. A missing (or empty) egress half is
        // passed as null, which translates as not available.
        String[] zones = zoneIdentifier.split("\\|");
        // The split parts are Strings, so the Object overload logs a warning and passes them
        // through as text.
        String ingressName = ngfwEventUuidCacheAdapter.getConfigEntityNameByUuid(typeClass, getUuidValueToTranslate(zones[0]), true);
        String egressName = ngfwEventUuidCacheAdapter.getConfigEntityNameByUuid(typeClass, getUuidValueToTranslate(zones.length > 1 ? zones[1] : null), true);
        
        // A missing or empty name falls back to "Unknown" independently for each side.
        if (ingressName == null || ingressName.length() == 0) {
        	ingressName = message;
        }
        if (egressName == null || egressName.length() == 0) {
        	egressName = message;
        }
        return new AssignableValue(ingressName + " -> " + egressName);
	}
	/**
	 * Overloads the List-based base method. A byte[] is converted with UUIDEvField. A conversion
	 * failure is logged and yields NOT_AVAILABLE_UUID_STR.
	 */
	protected String getUuidValueToTranslate(Object objValue) {
        if (objValue == null) {
            return NOT_AVAILABLE_UUID_STR;
        }

        String uuidStr = null;
        if(objValue instanceof byte[]){
            try {
                uuidStr = UUIDEvField.getUUIDStringFromBytes((byte[])objValue);
            } catch (Exception e) {
                LogUtil.error(UuidBytesFieldToNameTranslator.class.getName(), e);
                uuidStr = NOT_AVAILABLE_UUID_STR;
            }

        }else{
            LogUtil.warn(UuidBytesFieldToNameTranslator.class.getName(),"Object value is not byte[]: " +objValue.toString());
            uuidStr = objValue.toString();
        }
        
        return uuidStr;
    }

}
