/*
 * Builds small mutable maps that iterate in insertion order; the two-pair form adds to the
 * one-pair map, so an equal second key overwrites the first value.
 */
package de.priritor.commons.util;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public final class MapUtil {

    private MapUtil() {
    }

    @Nonnull
    public static <K, V> Map<K, V> of(final K key, final V value) {
        final Map<K, V> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    @Nonnull
    public static <K, V> Map<K, V> of(final K key1, final V value1, final K key2, final V value2) {
        final Map<K, V> map = of(key1, value1);
        map.put(key2, value2);
        return map;
    }
}
