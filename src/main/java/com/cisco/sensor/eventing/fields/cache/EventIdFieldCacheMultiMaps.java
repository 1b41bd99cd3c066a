/*
 * Base for caches that keep a separate forward map, and optionally a reverse map, for each
 * translator name, held in two maps keyed by translator name. Subclasses fill these when loading.
 * A null forward map-of-maps means the cache is not loaded, so lookups load first and cleanUpCache
 * makes the next lookup reload. Forward lookups build a composite key from the input values, and a
 * miss can trigger one reload and a retry.
 */
package com.cisco.sensor.eventing.fields.cache;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.event.fields.cache.CompositeKeyValue;
import com.cisco.smx.eventing.event.fields.cache.EventIdFieldCache;
import com.cisco.smx.eventing.event.fields.cache.ICompositeKeyMaker;
import com.cisco.smx.eventing.event.fields.cache.LoadCacheException;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Base class implementation for EventIdFieldCache that supports one-to-multi or
 * multi-to-multiple mappings
 */
public abstract class EventIdFieldCacheMultiMaps extends EventIdFieldCache {
    private static String clazz = EventIdFieldCacheMultiMaps.class.getName();

    /**
     * isCacheLoaded reports the cache as loaded exactly when this field is non-null.
     */
    protected Map<String, Map<CompositeKeyValue, Object>> translatorNameToValueMapMap = null;
    /**
     * A translator with no entry here makes getKeyFromReverseMap return null.
     */
    protected Map<String, Map<Object, CompositeKeyValue>> translatorNameToReverseValueMapMap = null;

    public EventIdFieldCacheMultiMaps(final String name, final boolean lazy,
            final Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap,
            final Collection<String> translatorNamesWithoutReverseMap,
            final Collection<String> translatorNamesWithReverseMap) {
        super(name, lazy, translatorNameToKeyMakerMap, translatorNamesWithoutReverseMap, translatorNamesWithReverseMap);
    }

    public EventIdFieldCacheMultiMaps(final String name, final boolean lazy,
            final Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap,
            final Collection<String> translatorNamesWithoutReverseMap,
            final Collection<String> translatorNamesWithReverseMap, final boolean realoadCacheOnMiss,
            final String defaultUnknownValue) {
        super(name, lazy, translatorNameToKeyMakerMap, translatorNamesWithoutReverseMap, translatorNamesWithReverseMap,
                realoadCacheOnMiss, defaultUnknownValue);
    }

    /**
     * Get all values for the translatorName excluding the key
     * 
     * @param translatorName the translator whose values are returned
     * @return iterator over the mapped values, or null for an unknown translatorName
     * @throws LoadCacheException
     */
    public Iterator<Object> getAllMappedValues(final String translatorName) throws LoadCacheException {
        // Loads on first use. An unknown translator name is logged and yields null rather than an
        // empty iterator.
        loadCacheUnlessLoaded();
        Map<CompositeKeyValue, Object> valueMap = translatorNameToValueMapMap.get(translatorName);
        if (valueMap == null) {
            LogUtil.error(clazz, "Invalid translatorName: " + translatorName);
            return null;
        }
        return valueMap.values().iterator();
    }

    /**
     * Same lookup as getAllMappedValues, but each entry keeps its composite key.
     */
    public Iterator<Map.Entry<CompositeKeyValue, Object>> getAllMapEntries(final String translatorName)
            throws LoadCacheException {
        loadCacheUnlessLoaded();
        Map<CompositeKeyValue, Object> valueMap = translatorNameToValueMapMap.get(translatorName);
        if (valueMap == null) {
            LogUtil.error(clazz, "Invalid translatorName: " + translatorName);
            return null;
        }
        return valueMap.entrySet().iterator();
    }

    @Override
    public synchronized void cleanUpCache() {
        translatorNameToValueMapMap = null;
        translatorNameToReverseValueMapMap = null;
    }

    @Override
    public boolean isCacheLoaded() {
        return (translatorNameToValueMapMap != null);
    }

    @Override
    public Object getMappedValue(final String translatorName, final Object... inputKeyFieldValues)
            throws LoadCacheException {
        loadCacheUnlessLoaded();
        Map<CompositeKeyValue, Object> valueMap = translatorNameToValueMapMap.get(translatorName);
        if (valueMap == null) {
            LogUtil.error(clazz, "Invalid translatorName: " + translatorName);
            return null;
        }
        // The key is built by this translator's key maker, so it only matches entries the subclass
        // stored with keys of the same shape.
        CompositeKeyValue key = makeCompositeKey(translatorName, inputKeyFieldValues);
        Object returnValue = valueMap.get(key);
        // A miss reloads only when reload-on-miss is enabled, a default unknown value is set,
        // exactly one key value was given, and that value's text differs from the default. For
        // example, with default "Unknown", a missing 42 reloads once, while a lookup of "Unknown"
        // does not. A second miss returns null without another reload.
        if ((returnValue == null) && realoadCacheOnMiss && (defaultUnknownValue != null)
                && (inputKeyFieldValues.length == 1) && (!inputKeyFieldValues[0].toString().equals(defaultUnknownValue))) {
            // Reload the cache and retry in the newly loaded map
            loadCache();
            valueMap = translatorNameToValueMapMap.get(translatorName);
            // The translator may be absent after the reload, so a missing map yields null instead
            // of a lookup on null.
            returnValue = valueMap == null ? null : valueMap.get(key);
        }
        return returnValue;
    }

    @Override
    public List<Object> getKeyFromReverseMap(final String translatorName, final Object mappedValue)
            throws LoadCacheException {
        // Loads only when nothing is loaded yet. There is no reload on miss for reverse lookups.
        if (!isCacheLoaded()) {
            loadCache();
        }
        Map<Object, CompositeKeyValue> reverseValueMap = translatorNameToReverseValueMapMap.get(translatorName);
        if (reverseValueMap == null) {
            return null;
        }
        // A value with no entry gives a null composite key, which is passed on to
        // getValuesFromCompositeKey unchanged.
        CompositeKeyValue compositeKey = reverseValueMap.get(mappedValue);
        return getValuesFromCompositeKey(translatorName, compositeKey);
    }

}
