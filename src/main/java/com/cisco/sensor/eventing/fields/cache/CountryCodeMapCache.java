/*
 * Builds the country lookup from the demographic region map of a Spring geolocation bean. Each
 * integer country code maps to its name, and the lower-cased name maps back to the code key. The
 * bean is looked up once when the cache is constructed. Every loadCache call stages new maps and
 * then swaps them into the base class.
 */
package com.cisco.sensor.eventing.fields.cache;

import com.cisco.sensor.eventing.fields.utils.NGFWApplicationContextUtils;
import com.cisco.smx.eventing.event.fields.cache.CompositeKeyValue;
import com.cisco.smx.eventing.event.fields.cache.ICompositeKeyMaker;
import com.cisco.smx.eventing.event.fields.cache.LoadCacheException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.context.ApplicationContext;

public class CountryCodeMapCache extends EventIdFieldCacheSingleMap {
    protected static final String clazz = CountryCodeMapCache.class.getName();
    NgfwGeolocationCacheIntf ngfwGeolocationCacheMap;

    public CountryCodeMapCache(final String name, final boolean lazy,
            final Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap,
            final Collection<String> translatorNamesWithoutReverseMap,
            final Collection<String> translatorNamesWithReverseMap) {
        super(name, lazy, translatorNameToKeyMakerMap, translatorNamesWithoutReverseMap,
                translatorNamesWithReverseMap);

        ApplicationContext applicationContext = NGFWApplicationContextUtils.getAppContext();
        if (null != applicationContext) {
            // Without an application context the bean remains null, so loadCache finds no source
            // map and changes nothing.
            ngfwGeolocationCacheMap = (NgfwGeolocationCacheIntf) applicationContext.getBean(NgfwGeolocationCacheIntf.COMPONENT_NAME);
        }
    }

    public void loadCache() throws LoadCacheException {
        HashMap<Integer, String> cacheMap = (ngfwGeolocationCacheMap != null)
                ? ngfwGeolocationCacheMap.getDemographicRegionMap() : null;
        Map<CompositeKeyValue, Object> valueMapStaged = new HashMap<CompositeKeyValue, Object>();
        Map<Object, CompositeKeyValue> reverseValueMapStaged = new HashMap<Object, CompositeKeyValue>();

        // When the source map is null, the previously loaded maps stay in place.
        if (cacheMap != null) {
            for (Integer countryCode : cacheMap.keySet()) {
                CompositeKeyValue key = new CompositeKeyValue(new Object[] { countryCode });
                String mappedValue = cacheMap.get(countryCode);
                valueMapStaged.put(key, mappedValue);
                // Reverse lookups are case-insensitive on the stored side: "France" is stored
                // under "france". Null names get no reverse entry, and names that collide after
                // lower-casing keep only the last code put.
                if (mappedValue != null) {
                    reverseValueMapStaged.put(mappedValue.toLowerCase(), key);
                }
            }
            // Staging means neither map is visible until it has been fully populated.
            super.valueMap = valueMapStaged;
            super.reverseValueMap = reverseValueMapStaged;
        }
    }
}
