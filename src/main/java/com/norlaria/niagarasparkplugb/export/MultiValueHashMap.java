package com.norlaria.niagarasparkplugb.export;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A hash map that keeps a list of values per key. A key is present as long as it holds at least
 * one value. All methods are synchronized, since values are added and removed on other threads
 * than those that read them.
 */
public class MultiValueHashMap<K, V> {

    private final Map<K, List<V>> map = new HashMap<>();

    /**
     * Appends the value to the list of the key, creating the key when it is new.
     */
    public synchronized void put(K key, V value) {
        map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
    }

    /**
     * @return a copy of the values of the key in the order they were put, or null when the key is
     *         not present. The copy can be iterated while other threads change the map.
     */
    public synchronized List<V> get(Object key) {
        final List<V> values = map.get(key);
        return values == null ? null : new ArrayList<>(values);
    }

    /**
     * Removes one occurrence of the value from the key's list; the key is removed with its last
     * value. Nothing happens when the key or the value is not present.
     */
    public synchronized void remove(Object key, Object value) {
        final List<V> values = map.get(key);
        if (values == null) {
            return;
        }
        values.remove(value);
        if (values.isEmpty()) {
            map.remove(key);
        }
    }

    public synchronized boolean containsKey(Object key) {
        return map.containsKey(key);
    }
}
