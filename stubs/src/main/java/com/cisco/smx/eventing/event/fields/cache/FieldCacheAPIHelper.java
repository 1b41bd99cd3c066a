// Stand-in for the eventing framework's FieldCacheAPIHelper: reloads caches by name and lists a virtual field's choices.
package com.cisco.smx.eventing.event.fields.cache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.cisco.smx.common.util.LogUtil;
import com.cisco.smx.eventing.event.typecatalog.EventVirtualFieldType;
import com.cisco.smx.eventing.event.typecatalog.XMLEventTypeCatalog;

public class FieldCacheAPIHelper {
	private static final String clazz = FieldCacheAPIHelper.class.getName();
	private static final FieldCacheAPIHelper instance = new FieldCacheAPIHelper();

	private EventIdFieldCacheManagerBase cacheManager;
	private XMLEventTypeCatalog catalog;

	public static class LoadDataException extends Exception {
		private static final long serialVersionUID = 1L;

		public LoadDataException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private FieldCacheAPIHelper() {
	}

	public static FieldCacheAPIHelper getInstance() {
		return instance;
	}

	public void setCacheManager(EventIdFieldCacheManagerBase cacheManager) {
		this.cacheManager = cacheManager;
	}

	public void setCatalog(XMLEventTypeCatalog catalog) {
		this.catalog = catalog;
	}

	/**
	 * Reloads the named caches (every cache when cacheNames is null). An unknown name is logged and
	 * skipped; the first load failure is thrown after the other caches have been reloaded.
	 */
	public void updateAllCaches(String[] cacheNames) throws LoadDataException {
		Iterable<String> names = cacheNames == null ? cacheManager.cacheNames : Arrays.asList(cacheNames);
		LoadDataException failure = null;
		for (String name : names) {
			EventIdFieldCache cache = cacheManager.cacheNameToCacheMap.get(name);
			if (cache == null) {
				LogUtil.warn(clazz, "No field cache named " + name);
				continue;
			}
			try {
				LogUtil.info(clazz, "Reloading field cache " + name);
				cache.loadCache();
			} catch (LoadCacheException e) {
				LogUtil.error(clazz, "Failed to reload field cache " + name, e);
				if (failure == null) {
					failure = new LoadDataException("Failed to reload field cache " + name, e);
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
	}

	/**
	 * Key -> name of the cache behind the virtual field (its first value names the cache's translator);
	 * a key of several values is joined with ",".
	 */
	public Map<String, String> getVirtualFieldEnumChoices(String virtualFieldName) throws LoadDataException {
		EventVirtualFieldType virtualField = catalog.getVirtualFieldType(virtualFieldName);
		if (virtualField == null) {
			throw new LoadDataException("No virtual field named " + virtualFieldName, null);
		}
		String translatorName = virtualField.getValues().get(0);
		EventIdFieldCache cache = cacheManager.getEventIdFieldCache(translatorName);
		if (cache == null) {
			throw new LoadDataException("No field cache for translator " + translatorName, null);
		}
		Map<String, String> choices = new HashMap<String, String>();
		try {
			Iterator<Map.Entry<CompositeKeyValue, Object>> entries = cache.getAllMapEntries(translatorName);
			while (entries.hasNext()) {
				Map.Entry<CompositeKeyValue, Object> entry = entries.next();
				List<Object> keyValues = cache.getValuesFromCompositeKey(translatorName, entry.getKey());
				String key = keyValues.stream().map(String::valueOf).collect(Collectors.joining(","));
				choices.put(key, entry.getValue() == null ? null : entry.getValue().toString());
			}
		} catch (LoadCacheException e) {
			throw new LoadDataException("Failed to load field cache for translator " + translatorName, e);
		}
		return choices;
	}
}
