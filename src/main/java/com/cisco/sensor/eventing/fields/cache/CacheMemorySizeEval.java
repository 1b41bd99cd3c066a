/*
 * Standalone program that estimates the heap taken by maps shaped like the eventing caches. It
 * fills static forward and reverse maps keyed by CompositeKeyValue with synthetic entries, then
 * prints free memory before and after. Each populate method runs once from main and writes only
 * into the static fields, which keep every entry reachable until the second reading.
 */
package com.cisco.sensor.eventing.fields.cache;

import com.cisco.smx.eventing.event.fields.cache.CompositeKeyValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Experiment for memory profiling of the cache maps.
 */
public class CacheMemorySizeEval {
	/**
	 * Rule maps get 3000 entries each way; the string name is the reverse key, as in the real
	 * caches.
	 */
	private static Map<CompositeKeyValue, Object> ruleMap = new HashMap<CompositeKeyValue, Object>();
	private static Map<Object, CompositeKeyValue> reverseRuleMap = new HashMap<Object, CompositeKeyValue>();

	private static Map<CompositeKeyValue, Object> appId2NameMap = new HashMap<CompositeKeyValue, Object>();
	private static Map<CompositeKeyValue, Object> appIdToCatIdsMap = new HashMap<CompositeKeyValue, Object>();
	private static Map<CompositeKeyValue, Object> appIdToTagIdMap = new HashMap<CompositeKeyValue, Object>();
	private static Map<CompositeKeyValue, Object> catIdToCatNameMap = new HashMap<CompositeKeyValue, Object>();
	private static Map<CompositeKeyValue, Object> tagIdToTagNameMap = new HashMap<CompositeKeyValue, Object>();

	private static Map<CompositeKeyValue, Object> otherValueMap = new HashMap<CompositeKeyValue, Object>();
	private static Map<Object, CompositeKeyValue> otherReverseMap = new HashMap<Object, CompositeKeyValue>();

	public static void main(String[] args) {
		Runtime runtime = Runtime.getRuntime();
		// Free memory is read before any map is filled; the estimate is the difference from the
		// later reading, and a garbage collection between the two readings can shift it.
		long freeMemBefore = runtime.freeMemory();
		System.out
				.println("Before populating maps, max-memory=" + runtime.maxMemory() + ", free-memory=" + freeMemBefore);
		populateRuleMap();
		populateAppMap();
		populateOtherMaps();

		runtime = Runtime.getRuntime();
		long freeMemAfter = runtime.freeMemory();
		// The byte difference is divided by 1024 twice to give megabytes, e.g. 5,242,880 bytes
		// prints 5.0.
		System.out.println("After populating maps, max-memory=" + runtime.maxMemory() + ", free-memory=" + freeMemAfter
				+ ", memory-usage=" + ((float) freeMemBefore-freeMemAfter) / 1024.0 / 1024);
	}

	private static void populateRuleMap() {
		byte[] policyId = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15 };
		String namePrefix = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
		for (int i = 0; i < 3000; i++) {
			String ruleName = namePrefix + i;
			// Every rule key shares the same 15-byte policy id array, so that array is counted
			// once while each key wrapper and its boxed index are counted per entry.
			CompositeKeyValue key = new CompositeKeyValue(new Object[] { policyId, i });
			ruleMap.put(key, ruleName);
			reverseRuleMap.put(ruleName, key);
		}
	}

	private static void populateAppMap() {
		String appNamePrefix = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
		for (int i = 0; i < 5000; i++) {
			String appName = appNamePrefix + i;
			CompositeKeyValue key = new CompositeKeyValue(new Object[] { i });
			appId2NameMap.put(key, appName);
			// tagId is 1-64, cat1 and cat2 are 1 - 41
			int tagId = 1 + (int) (Math.random() * 64);
			int cat1 = 1 + (int) (Math.random() * 41);
			int cat2 = 1 + (int) (Math.random() * 41);
			appIdToTagIdMap.put(key, new Integer(tagId));
			int[] cats = { cat1, cat2 };
			// The name, tag and category maps for an app all use the same key instance, so the key
			// is counted only once.
			appIdToCatIdsMap.put(key, cats);
		}
		String tagcatPref = "abcdefghijklmnopq";
		// Name tables cover ids 1..64 for tags and 1..41 for categories, the same ranges drawn
		// above, so every id stored per app has a name entry.
		for (int i = 1; i <= 64; i++) {
			CompositeKeyValue key = new CompositeKeyValue(new Object[] { i });
			String tagName = tagcatPref + i;
			tagIdToTagNameMap.put(key, tagName);
		}
		for (int i = 1; i <= 41; i++) {
			CompositeKeyValue key = new CompositeKeyValue(new Object[] { i });
			String catName = tagcatPref + i;
			catIdToCatNameMap.put(key, catName);
		}
	}

	private static void populateOtherMaps() {
		String valuePrefix = "abcdefghijklmnopqrstuvwxyzabcdefgh";
		// 2000 entries are stored each way, with the generated string as the reverse key.
		for (int i = 0; i < 2000; i++) {
			CompositeKeyValue key = new CompositeKeyValue(new Object[] { i });
			String value = valuePrefix + i;
			otherValueMap.put(key, value);
			otherReverseMap.put(value, key);
		}
	}
}
