package com.ralnevan.ww.android.util;

import java.util.HashMap;
import java.util.List;

/**
 * Helpers for collections.
 */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    /**
     * Pairs two parallel lists into a map: keys.get(i) maps to values.get(i). Entries past the end
     * of the shorter list are left out.
     *
     * @param keys the keys
     * @param values the values, in the order of the keys
     * @return a new map
     */
    public static <K, V> HashMap<K, V> toMap(List<K> keys, List<V> values) {
        HashMap<K, V> map = new HashMap<K, V>();
        int count = Math.min(keys.size(), values.size());
        for (int i = 0; i < count; i++) {
            map.put(keys.get(i), values.get(i));
        }
        return map;
    }
}
