/*
 * Turns a single UUID held as a byte array into a one-element composite key, and turns such a key
 * back into a list holding the UUID's string form.
 */
package com.cisco.sensor.eventing.fields.cache;

import com.cisco.smx.eventing.event.fields.UUIDEvField;
import com.cisco.smx.eventing.event.fields.cache.CompositeKeyValue;
import com.cisco.smx.eventing.event.fields.cache.ICompositeKeyMaker;

import java.util.ArrayList;
import java.util.List;

public class UUIDCompositeKeyMaker implements ICompositeKeyMaker {
    public CompositeKeyValue makeCompositeKey(Object... inputKeyFieldValues) {
        // Anything other than exactly one byte[] value is rejected; the array itself becomes the
        // key element.
        if( inputKeyFieldValues.length != 1 || !(inputKeyFieldValues[0] instanceof byte[]) ) {
            throw new IllegalArgumentException("Input must be a single byte Array");
        }
        return new CompositeKeyValue(new Object[] { inputKeyFieldValues[0] });
     }

    public List<Object> getValuesFromCompositeKey(CompositeKeyValue compositeKey) {
        // Expects the first key element to be a byte[], as makeCompositeKey stores it.
        byte[] bytes = (byte[])compositeKey.getKeyValues().get(0);
        String uuidStr = UUIDEvField.getUUIDFromBytes(bytes).toString();
        List<Object> result = new ArrayList<Object>(1);
        result.add(uuidStr);
        return result;
    }
}
