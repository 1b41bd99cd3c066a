/*
 * Converts a "<UUID>-<number>" string into a two-part composite key of UUID bytes and a long rule
 * id, and rebuilds the same string form from such a key.
 */
package com.cisco.sensor.eventing.fields.cache;

import com.cisco.smx.eventing.event.fields.UUIDEvField;
import com.cisco.smx.eventing.event.fields.cache.CompositeKeyValue;
import com.cisco.smx.eventing.event.fields.cache.ICompositeKeyMaker;

import java.util.ArrayList;
import java.util.List;

public class UUIDRuleIdCompositeKeyMaker implements ICompositeKeyMaker {

    @Override
    public CompositeKeyValue makeCompositeKey(Object... inputKeyFieldValues) {
        if (inputKeyFieldValues.length != 1 || !(inputKeyFieldValues[0] instanceof String)) {
            throw new IllegalArgumentException("Input must be a single String value");
        }
        // The last hyphen is used because the UUID part contains hyphens of its own; "<uuid>-42"
        // splits into "<uuid>" and "42".
        int idx = (((String) inputKeyFieldValues[0]).lastIndexOf("-"));
        // -1 (no hyphen) and 0 (empty UUID part) are both rejected.
        if (idx <= 0){
            throw new IllegalArgumentException("Input string must match pattern <UUID>-<int>");
        } else {
        	String uuidStr = ((String)inputKeyFieldValues[0]).substring(0,idx);
        	String ruleIdStr = ((String)inputKeyFieldValues[0]).substring(idx+1);
        	byte[] bytes = UUIDEvField.getBytesFromUUIDString(uuidStr);
        	// An empty or non-numeric tail, as in "<uuid>-" or "<uuid>-x", makes parseLong throw
        	// NumberFormatException.
        	long ruleId = Long.parseLong(ruleIdStr);
        	return new CompositeKeyValue(new Object[] { bytes, ruleId });
        }
    }

    @Override
    public List<Object> getValuesFromCompositeKey(CompositeKeyValue compositeKey) {
        byte[] bytes = (byte[]) compositeKey.getKeyValues().get(0);
        // Casting to Number accepts an Integer or a Long rule id; the output uses the same
        // "<UUID>-<number>" layout the parser reads.
        long ruleId = ((Number)compositeKey.getKeyValues().get(1)).longValue();
        StringBuilder sb = new StringBuilder(UUIDEvField.getUUIDFromBytes(bytes).toString()).append("-").append(ruleId);
        List<Object> resultL = new ArrayList<>(1);
        resultL.add(sb.toString());
        return resultL;
    }

}
