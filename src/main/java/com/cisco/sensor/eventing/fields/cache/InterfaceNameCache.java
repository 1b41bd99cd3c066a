/*
 * Resolves interface names for event fields that carry an interface revision id as a byte array.
 * The constructor takes the interface name cache bean from the Spring application context, if
 * there is one. loadCache copies that bean's UUID-to-name map into a byte-keyed forward map and a
 * lower-cased name-to-key reverse map. getMappedValue turns the revision bytes into a revision
 * string, asks the bean for the interface UUID, and looks that UUID up through the inherited
 * single-map lookup.
 */
package com.cisco.sensor.eventing.fields.cache;

import com.cisco.sensor.eventing.fields.utils.NGFWApplicationContextUtils;
import com.cisco.smx.eventing.event.fields.UUIDEvField;
import com.cisco.smx.eventing.event.fields.cache.CompositeKeyValue;
import com.cisco.smx.eventing.event.fields.cache.ICompositeKeyMaker;
import com.cisco.smx.eventing.event.fields.cache.LoadCacheException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.context.ApplicationContext;

public class InterfaceNameCache extends EventIdFieldCacheSingleMap
{

    protected static final String clazz = InterfaceNameCache.class.getName();

    /**
     * Stays null when no application context exists; loadCache and getMappedValue both check for
     * null here instead of failing.
     */
    NgfwInterfaceNameCacheIntf ngfwInterfaceNameCacheMap;

    public InterfaceNameCache(String name,
                        boolean lazy,
                        Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap,
                        Collection<String> translatorNamesWithoutReverseMap,
                        Collection<String> translatorNamesWithReverseMap)
    {
        super(name, lazy, translatorNameToKeyMakerMap, translatorNamesWithoutReverseMap,
              translatorNamesWithReverseMap);

        ApplicationContext applicationContext = NGFWApplicationContextUtils.getAppContext();
        if ( null != applicationContext )
        {
            ngfwInterfaceNameCacheMap = (NgfwInterfaceNameCacheIntf) applicationContext.getBean(NgfwInterfaceNameCacheIntf.COMPONENT_NAME);
        }
    }
    /**
     * Loads the interface UUID to name mapping (and its lower-cased reverse mapping) from the
     * interface name cache bean.
     * 
     * @throws LoadCacheException
     */
    @Override
    public void loadCache() throws LoadCacheException
    {
       HashMap<String,String> cacheMap = ngfwInterfaceNameCacheMap != null ?
                                         ngfwInterfaceNameCacheMap.getInterfaceUuidToNameMap() :
                                         null;
        Map<CompositeKeyValue, Object> valueMapStaged = new HashMap<CompositeKeyValue, Object>();
        Map<Object, CompositeKeyValue> reverseValueMapStaged = new HashMap<Object, CompositeKeyValue>();
        String mappedValue;
        if ( cacheMap != null )
        {
            String uuid;
            CompositeKeyValue key;
            for (Iterator<String> iterator = cacheMap.keySet().iterator(); iterator.hasNext();)
            {
                uuid = iterator.next();
                // Keys hold the UUID's byte form, so getMappedValue must also convert to bytes
                // before lookup for the keys to match.
                key = new CompositeKeyValue(UUIDEvField.getBytesFromUUIDString(uuid));
                mappedValue = cacheMap.get(uuid);
                valueMapStaged.put(key, mappedValue);
                if ( (mappedValue != null) )
                {
                    // Reverse keys are lower-cased, so reverse lookups must pass a lower-case
                    // name. Names that differ only in case collide, and the last one iterated
                    // wins. Null names are kept in the forward map but are skipped here.
                    reverseValueMapStaged.put(mappedValue.toLowerCase(), key);
                }
            }
            // The maps are swapped in only when the bean supplied data. Otherwise any earlier maps
            // stay, or valueMap stays null and isCacheLoaded keeps reporting false.
            valueMap = valueMapStaged;
            reverseValueMap = reverseValueMapStaged;
        }
    }

    
    @Override
    public Object getMappedValue(String translatorName, Object... inputKeyFieldValues) throws LoadCacheException {
        if (inputKeyFieldValues.length == 1 && inputKeyFieldValues[0] instanceof byte[]) {
            // The bean is queried with the byte array rendered as a UUID string with its hyphens
            // removed.
            String revisionId = UUIDEvField.getUUIDStringFromBytes((byte[]) inputKeyFieldValues[0]).replace("-", "");
            // Without an application context there is no bean, hence no revision to look up.
            String uuidString = ngfwInterfaceNameCacheMap != null ? ngfwInterfaceNameCacheMap.getInterfaceUuidFromRevisionId(revisionId) : null;
            if (null != uuidString) {
                byte[] uuidBytes = UUIDEvField.getBytesFromUUIDString(uuidString);
                return super.getMappedValue(translatorName, uuidBytes);
            }else {
                return null;
            }

        } else {
            // Any other input, such as several values or a String, is rejected rather than looked
            // up.
            throw new IllegalArgumentException("Input must be a single byte Array");
        }

    }

}
