/*
 * Wraps an access-ordered LinkedHashMap behind synchronized methods, so every read counts as a use
 * and every put can evict the entry used longest ago.
 */
package com.gartalin.peacock.util;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Keeps at most capacity entries and drops the least recently used one past it. Null values are
 * allowed; get answers null both for them and for a missing key. Safe to use from several threads.
 */
public class LruCache<K, V> {
	private final LinkedHashMap<K, V> mMap;

	public LruCache(final int capacity) {
		// The true flag orders entries by access, and removeEldestEntry runs after each put. With
		// capacity 2, putting a third key drops whichever of the first two was read or written
		// least recently.
		mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > capacity;
			}
		};
	}

	public synchronized V get(K key) {
		return mMap.get(key);
	}

	public synchronized V put(K key, V value) {
		return mMap.put(key, value);
	}

	public synchronized void clear() {
		mMap.clear();
	}

	/**
	 * A copy, least recently used first.
	 */
	public synchronized Set<K> keySet() {
		return new LinkedHashSet<K>(mMap.keySet());
	}
}
