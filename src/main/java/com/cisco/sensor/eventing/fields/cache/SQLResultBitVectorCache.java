/*
 * Decodes a bit-field number into a comma-separated list of names, using an SQL-loaded table whose
 * keys are single-bit mask values. getMappedValue loads the table if needed, then tests bit
 * positions from 0 upward. It tests one position per loaded entry. For each bit set in the input,
 * it appends the name stored under that mask.
 */
package com.cisco.sensor.eventing.fields.cache;

import com.cisco.sensor.eventing.fields.xml.XmlKeyColumn;
import com.cisco.sensor.eventing.fields.xml.XmlValueColumn;
import com.cisco.smx.common.sql.ISQLConnectionProvider;
import com.cisco.smx.eventing.event.fields.cache.CompositeKeyValue;
import com.cisco.smx.eventing.event.fields.cache.ICompositeKeyMaker;
import com.cisco.smx.eventing.event.fields.cache.LoadCacheException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SQLResultBitVectorCache extends SQLResultCache {
    
    public static String DELIMITER = ",";


    public SQLResultBitVectorCache(String name, boolean lazy, Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap,
            Collection<String> translatorNamesWithoutReverseMap, Collection<String> translatorNamesWithReverseMap, String sqlStatement, List<XmlKeyColumn> keyColumns,
            XmlValueColumn valueColumn, ISQLConnectionProvider sqlConnProvider) {
        super(name, lazy, translatorNameToKeyMakerMap, translatorNamesWithoutReverseMap, translatorNamesWithReverseMap, sqlStatement, keyColumns, valueColumn, sqlConnProvider, false, null);
    }

    @Override
    public Object getMappedValue(String translatorName, Object... inputKeyFieldValues) throws LoadCacheException {
        // No key value gives an empty string before any loading happens.
        if( inputKeyFieldValues.length < 1 ) {
            return "";
        }
        loadCacheUnlessLoaded();
        StringBuilder resultValue = new StringBuilder();
        long longValue;
        // Only Integer or Long inputs are decoded; any other type also yields an empty string.
        if( inputKeyFieldValues[0] instanceof Integer ) {
            longValue = (Integer) inputKeyFieldValues[0];
        } else if( inputKeyFieldValues[0] instanceof Long ) {
            longValue = (Long) inputKeyFieldValues[0];
        } else {
            return "";
        }
        long bitMask = 1 ;
        // The number of bits tested equals the number of entries, so with 3 entries only masks 1,
        // 2 and 4 are checked: input 5 yields the names for 1 and 4, as "a,c", and higher set bits
        // are ignored.
        for(int i = 0 ; i < valueMap.size() ; i++ ) {
            long set = bitMask & longValue;
            if( set != 0 ) {
                // The delimiter is added before any set bit once text exists, even if that bit has
                // no name, so a missing middle entry gives "a,,c".
                if( resultValue.length() > 0 ) {
                    resultValue.append(DELIMITER);
                }
                Object[] keyValues = { bitMask };
                CompositeKeyValue key = makeCompositeKey(translatorName, keyValues);
                Object value = valueMap.get(key);
                if( value != null ) {
                    resultValue.append(value.toString());
                }
            }
            bitMask = bitMask << 1;
        }
        return resultValue.toString();
    }
    
}
