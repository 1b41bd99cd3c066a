/*
 * Holds a fixed id-to-value mapping passed in at construction, such as a static enum table, and
 * never reloads it. The constructor builds the forward map and, only when some translator needs
 * reverse lookups, a map from the lower-cased value back to the id key. loadCache and cleanUpCache
 * only log, so the maps set in the constructor last for the object's lifetime.
 */
package com.cisco.sensor.eventing.fields.cache;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.event.fields.cache.CompositeKeyValue;
import com.cisco.smx.eventing.event.fields.cache.ICompositeKeyMaker;
import com.cisco.smx.eventing.event.fields.cache.LoadCacheException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * EventIdFieldCache implementation for static enum mapping
 */

public class EnumMapCache extends EventIdFieldCacheSingleMap {

    public EnumMapCache(
            final String name,
            final boolean lazy,
            final Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap,
            final Collection<String> translatorNamesWithoutReverseMap,
            final Collection<String> translatorNamesWithReverseMap,
            final Map<Object, String> enumIdToValueMap
            ) {
        super(name, lazy, translatorNameToKeyMakerMap, translatorNamesWithoutReverseMap,
                translatorNamesWithReverseMap);

        LogUtil.info(getClass().getName(), "Start populating static enum entries: " + name);

        Map<CompositeKeyValue, Object> valueMapStaged = new HashMap<CompositeKeyValue, Object>();
        // The reverse map stays null when translatorNamesWithReverseMap is empty, and
        // reverseValueMap is then assigned null.
        Map<Object, CompositeKeyValue> reverseMapStaged = null;
        if (this.translatorNamesWithReverseMap.size() > 0) {
            reverseMapStaged = new HashMap<Object, CompositeKeyValue>();
        }
        // reverse map is keyed by the lower-cased enum value
        for (Object id : enumIdToValueMap.keySet()) {
            String value = enumIdToValueMap.get(id);
            CompositeKeyValue key = new CompositeKeyValue(new Object[] { id });
            valueMapStaged.put(key, value);
            if (reverseMapStaged != null) {
                // A null value becomes a null reverse key, which HashMap accepts. If values are
                // equal after lower-casing, such as "Allow" and "ALLOW", the reverse map keeps
                // only the id put last.
                String lowerCaseValue = (value == null) ? value : value.toLowerCase();
                reverseMapStaged.put(lowerCaseValue, key);
            }
        }

        // The maps are assigned here and nowhere else in this class.
        super.valueMap = valueMapStaged;
        super.reverseValueMap = reverseMapStaged;

        LogUtil.info(getClass().getName(), "End populating static enum entries: " + name + ", Number of entries added: "
                + super.valueMap.size());
    }

    public void loadCache() throws LoadCacheException {
        // nothing to load here. The content of this cache is preset in the
        // constructor from the static enum definition
        LogUtil.info(getClass().getName(),
                "loadCache() is called, but nothing to load for static enum type " + getName());
    }

    /**
     * Clearing is skipped because loadCache cannot rebuild the entries, since the constructor
     * argument is not kept.
     */
    public void cleanUpCache() {
        // avoid clean up static cache map, it could not be reloaded
        LogUtil.info(getClass().getName(),
                "cleanUpCache() is called, but nothing to clean up for static enum type " + getName());
    }
}
