// Stand-in for the eventing framework's EventIdFieldCache: base of the id -> name caches (key makers, reverse maps, invalid values, reload-on-miss).
package com.cisco.smx.eventing.event.fields.cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class EventIdFieldCache {
	private final String name;
	final boolean lazy;
	private final Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap;
	private final Collection<String> translatorNamesWithoutReverseMap;
	protected Collection<String> translatorNamesWithReverseMap;
	private Map<String, Set<String>> translatorNameToInvalidValuesMap = new HashMap<String, Set<String>>();

	/** Whether a lookup that misses reloads the cache once (see the subclasses' getMappedValue). */
	protected boolean realoadCacheOnMiss;
	/** A key equal to this text never triggers a reload. */
	protected String defaultUnknownValue;

	public EventIdFieldCache(String name, boolean lazy, Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap,
			Collection<String> translatorNamesWithoutReverseMap, Collection<String> translatorNamesWithReverseMap) {
		this(name, lazy, translatorNameToKeyMakerMap, translatorNamesWithoutReverseMap, translatorNamesWithReverseMap,
				false, null);
	}

	public EventIdFieldCache(String name, boolean lazy, Map<String, ICompositeKeyMaker> translatorNameToKeyMakerMap,
			Collection<String> translatorNamesWithoutReverseMap, Collection<String> translatorNamesWithReverseMap,
			boolean realoadCacheOnMiss, String defaultUnknownValue) {
		this.name = name;
		this.lazy = lazy;
		this.translatorNameToKeyMakerMap = translatorNameToKeyMakerMap;
		this.translatorNamesWithoutReverseMap = translatorNamesWithoutReverseMap;
		this.translatorNamesWithReverseMap = translatorNamesWithReverseMap;
		this.realoadCacheOnMiss = realoadCacheOnMiss;
		this.defaultUnknownValue = defaultUnknownValue;
	}

	public abstract void loadCache() throws LoadCacheException;

	public abstract Object getMappedValue(String translatorName, Object... keys) throws LoadCacheException;

	public abstract List<Object> getKeyFromReverseMap(String translatorName, Object mappedValue) throws LoadCacheException;

	public abstract Iterator<Map.Entry<CompositeKeyValue, Object>> getAllMapEntries(String translatorName)
			throws LoadCacheException;

	public abstract boolean isCacheLoaded();

	public abstract void cleanUpCache();

	public synchronized void loadCacheUnlessLoaded() throws LoadCacheException {
		if (!isCacheLoaded()) {
			loadCache();
		}
	}

	/** The key of these values: made by the translator's key maker if it has one, else the values themselves. */
	public CompositeKeyValue makeCompositeKey(String translatorName, Object... keys) {
		ICompositeKeyMaker keyMaker = translatorNameToKeyMakerMap.get(translatorName);
		return keyMaker != null ? keyMaker.makeCompositeKey(keys) : new CompositeKeyValue(keys);
	}

	/** The field values of a key (null for a null key), through the translator's key maker if it has one. */
	public List<Object> getValuesFromCompositeKey(String translatorName, CompositeKeyValue key) {
		if (key == null) {
			return null;
		}
		ICompositeKeyMaker keyMaker = translatorNameToKeyMakerMap.get(translatorName);
		return keyMaker != null ? keyMaker.getValuesFromCompositeKey(key) : key.getKeyValues();
	}

	public boolean hasReverseMap(String translatorName) {
		return translatorNamesWithReverseMap.contains(translatorName);
	}

	/** Whether the value is listed as invalid (shown as NotAvailable) for the translator. */
	public boolean isInvalidValue(String translatorName, String value) {
		Set<String> invalidValues = translatorNameToInvalidValuesMap.get(translatorName);
		return invalidValues != null && invalidValues.contains(value);
	}

	public void setTranslatorNameToInvalidValuesMap(Map<String, Set<String>> translatorNameToInvalidValuesMap) {
		this.translatorNameToInvalidValuesMap = translatorNameToInvalidValuesMap;
	}

	public String getName() {
		return name;
	}

	public Iterator<String> getTranslatorNamesWithoutReverseMap() {
		return translatorNamesWithoutReverseMap.iterator();
	}

	public Iterator<String> getTranslatorNamesWithReverseMap() {
		return translatorNamesWithReverseMap.iterator();
	}
}
