/*
 * Evicts in access order: the LinkedHashMap is built with accessOrder true, so get refreshes an
 * entry as put does, and removeEldestEntry drops the least recently used entry once size exceeds
 * maxEntries.
 */
package tls.utils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A bounded map that drops its least recently used entry; safe across threads.
 */
public class LruCache<K, V> {
    private final Map<K, V> map;

    public LruCache(final int maxEntries) {
        // With maxEntries 2, the calls put a, put b, get a, put c leave a and c.
        map = Collections.synchronizedMap(new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > maxEntries;
            }
        });
    }

    public V put(K key, V value) {
        return map.put(key, value);
    }

    public V get(K key) {
        return map.get(key);
    }

    public V remove(K key) {
        return map.remove(key);
    }
}
