/*
 * Builds the URL category lookup from a category map supplied by a Spring bean. Each integer
 * category id maps to its name, and the lower-cased name maps back to the id key. The bean is
 * fetched once in the constructor. Each loadCache call builds fresh maps and then replaces both
 * base-class maps.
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

public class CloudCategoryCache extends EventIdFieldCacheSingleMap {
    protected static final String clazz = CloudCategoryCache.class.getName();
    NgfwUrlCategoryCacheIntf ngfwUrlCategoryCacheMap;

    public CloudCategoryCache(final String name, final boolean lazy,
            final Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap,
            final Collection<String> translatorNamesWithoutReverseMap,
            final Collection<String> translatorNamesWithReverseMap) {
        super(name, lazy, translatorNameToKeyMakerMap, translatorNamesWithoutReverseMap,
                translatorNamesWithReverseMap);

        ApplicationContext applicationContext = NGFWApplicationContextUtils.getAppContext();
        if (null != applicationContext) {
            // The bean stays null when no application context exists, and loadCache then leaves
            // the current maps as they are.
            ngfwUrlCategoryCacheMap = (NgfwUrlCategoryCacheIntf) applicationContext.getBean(NgfwUrlCategoryCacheIntf.COMPONENT_NAME);
        }
    }

    public void loadCache() throws LoadCacheException {
        HashMap<Integer, String> cacheMap = (ngfwUrlCategoryCacheMap != null)
                ? ngfwUrlCategoryCacheMap.getUrlCategoryMap() : null;
        Map<CompositeKeyValue, Object> valueMapStaged = new HashMap<CompositeKeyValue, Object>();
        Map<Object, CompositeKeyValue> reverseValueMapStaged = new HashMap<Object, CompositeKeyValue>();

        // A null source map keeps whatever maps were published before instead of emptying the
        // cache.
        if (cacheMap != null) {
            for (Integer urlCategoryId : cacheMap.keySet()) {
                CompositeKeyValue key = new CompositeKeyValue(new Object[] { urlCategoryId });
                String mappedValue = cacheMap.get(urlCategoryId);
                valueMapStaged.put(key, mappedValue);
                // Null names are kept in the forward map but skipped in the reverse map; two names
                // equal after lower-casing leave only the id that is put last.
                if (mappedValue != null) {
                    reverseValueMapStaged.put(mappedValue.toLowerCase(), key);
                }
            }

            // The maps are filled while still local, so each map is already complete when it is
            // assigned.
            super.valueMap = valueMapStaged;
            super.reverseValueMap = reverseValueMapStaged;
        }
    }
}
