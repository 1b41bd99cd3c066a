package com.cisco.sensor.eventing.fields.cache;

import com.cisco.smx.eventing.event.fields.cache.CompositeKeyValue;
import com.cisco.smx.eventing.event.fields.cache.EventIdFieldCache;
import com.cisco.smx.eventing.event.fields.cache.ICompositeKeyMaker;
import com.cisco.smx.eventing.event.fields.cache.LoadCacheException;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class stores event field value mappings using a single map (plus a optional reverse map) per
 * field mapping. In other words, for each field to be mapped, a map is loaded to store the mapping
 * information. If there are five different mapings, then there are five maps created, each
 * currently using a composite key. The composite key uses one or more fields.
 */
public abstract class EventIdFieldCacheSingleMap extends EventIdFieldCache {

    /**
     * This is the main mapping from the given key to the mapped value. If only one value is mapped,
     * then a map of a single entry is created, where the key is the value of the mapped field. This
     * value isn't necessary unique. If more than one field needs to be mapped, then a map of
     * CompositeKey will be loaded: MappedRidKey -> RuleId MappedUserKey -> UserName
     */
    protected Map<CompositeKeyValue, Object> valueMap = null;

    /**
     * Used for reverse lookup. Similar to the Map interface, this is optional and may stay null
     * when no reverse mapping is loaded.
     */
    protected Map<Object, CompositeKeyValue> reverseValueMap = null;

    public EventIdFieldCacheSingleMap(String name, boolean lazy, Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap,
            Collection<String> translatorNamesWithoutReverseMap, Collection<String> translatorNamesWithReverseMap) {
        super(name, lazy, translatorNameToKeyMakerMap, translatorNamesWithoutReverseMap, translatorNamesWithReverseMap);
    }

    public EventIdFieldCacheSingleMap(String name, boolean lazy, Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap,
            Collection<String> translatorNamesWithoutReverseMap, Collection<String> translatorNamesWithReverseMap,
            boolean realoadCacheOnMiss, String defaultUnknownValue) {
        super(name, lazy, translatorNameToKeyMakerMap, translatorNamesWithoutReverseMap, translatorNamesWithReverseMap,
                realoadCacheOnMiss, defaultUnknownValue);
    }

    /**
     * The translator name is not consulted here; values come from the single valueMap whatever
     * name is given. The cache is loaded first if valueMap is still null.
     */
    public Iterator<Object> getAllMappedValues(String translatorName) throws LoadCacheException {
        if (!isCacheLoaded()) {
            loadCache(); // if it hasn't been loaded yet
        }

        return valueMap.values().iterator();
    }

    /**
     * As with getAllMappedValues, the translator name is not used to pick a map.
     */
    public Iterator<Map.Entry<CompositeKeyValue, Object>> getAllMapEntries(String translatorName) throws LoadCacheException {
        loadCacheUnlessLoaded();

        return valueMap.entrySet().iterator();
    }

    /**
     * Clearing valueMap makes isCacheLoaded false, so the next lookup triggers a fresh loadCache.
     */
    public synchronized void cleanUpCache() {
        valueMap = null;
        reverseValueMap = null;
    }

    /**
     * Loaded state depends on valueMap alone. reverseValueMap may stay null in a loaded cache.
     */
    public boolean isCacheLoaded() {
        return valueMap != null;
    }

    @Override
    /**
     * Looks up the mapped value for the given key fields, reloading the cache once on a miss if
     * configured to do so.
     */
    public Object getMappedValue(String translatorName, Object... inputKeyFieldValues) throws LoadCacheException {
        loadCacheUnlessLoaded();

        CompositeKeyValue key = makeCompositeKey(translatorName, inputKeyFieldValues);

        Object returnValue = valueMap.get(key);
        // if returnValue is null, i.e. you don't know, then we will reload the cache (if it's the
        // configuration to do so and the single key isn't already the unknown value). If after
        // the reload the mapping is found, then return it... otherwise return null.
        if (returnValue == null) {
            // A reload happens only when all of these hold: reloading is configured, a default
            // unknown value is set, there is exactly one key value, and that value's string form
            // differs from the unknown value. For example, with unknown value "Unknown", a miss on
            // "Unknown" returns null without reloading. At most one reload is done per call.
            if (realoadCacheOnMiss && defaultUnknownValue != null && inputKeyFieldValues.length == 1
                    && !(inputKeyFieldValues[0].toString().equals(defaultUnknownValue))) {
                loadCache();
                returnValue = valueMap.get(key);
            }
        }
        return returnValue;
    }

    @Override
    public List<Object> getKeyFromReverseMap(String translatorName, Object mappedValue) throws LoadCacheException {
        loadCacheUnlessLoaded();

        // Without a reverse map, callers get null rather than an empty list.
        if (reverseValueMap == null)  {
            return null;
        }
        
        CompositeKeyValue compositeKey = reverseValueMap.get(mappedValue);

        return getValuesFromCompositeKey(translatorName, compositeKey);
    }

    /**
     * 
     * This method will return whether the reverse map should be created.
     * 
     * @return true if the reverse map contains at least one translatorName (field)
     */
    protected boolean shouldCreateReverseMap() {
        // This depends only on the configured translator names, not on what was loaded.
        return !this.translatorNamesWithReverseMap.isEmpty();
    }

}
