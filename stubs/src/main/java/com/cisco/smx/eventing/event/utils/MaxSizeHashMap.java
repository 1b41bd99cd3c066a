// Stand-in for the eventing framework's MaxSizeHashMap: an insertion-ordered map that drops its eldest entries beyond maxSize.
package com.cisco.smx.eventing.event.utils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MaxSizeHashMap<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;
	private int maxSize;

	public MaxSizeHashMap(int maxSize) {
		this.maxSize = maxSize;
	}

	public synchronized void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
		Iterator<K> it = keySet().iterator();
		while (size() > maxSize && it.hasNext()) {
			it.next();
			it.remove();
		}
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > maxSize;
	}
}
