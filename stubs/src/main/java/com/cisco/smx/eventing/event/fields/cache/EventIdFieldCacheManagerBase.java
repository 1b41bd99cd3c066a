// Stand-in for the eventing framework's cache manager base: caches by translator name and by cache name.
package com.cisco.smx.eventing.event.fields.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import com.cisco.smx.common.util.LogUtil;

public class EventIdFieldCacheManagerBase {
	private static final String clazz = EventIdFieldCacheManagerBase.class.getName();

	protected Map<String, EventIdFieldCache> translatorNameToCacheMap = new HashMap<String, EventIdFieldCache>();
	protected Map<String, EventIdFieldCache> cacheNameToCacheMap = new HashMap<String, EventIdFieldCache>();
	protected Collection<String> cacheNames = new ArrayList<String>();

	public EventIdFieldCacheManagerBase() {
	}

	/** The cache serving this translator name, or null. */
	public EventIdFieldCache getEventIdFieldCache(String translatorName) {
		return translatorNameToCacheMap.get(translatorName);
	}

	public Iterator<String> getAllTranslatorNames() {
		return translatorNameToCacheMap.keySet().iterator();
	}

	/** Loads every cache not marked lazy; a cache that fails is logged and stays unloaded. */
	public void startUpCaches() {
		for (String cacheName : cacheNames) {
			EventIdFieldCache cache = cacheNameToCacheMap.get(cacheName);
			if (!cache.lazy) {
				try {
					cache.loadCacheUnlessLoaded();
				} catch (LoadCacheException e) {
					LogUtil.error(clazz, "Failed to load cache " + cacheName, e);
				}
			}
		}
	}
}
