/*
 * Small helpers that copy a string map into an Android Bundle and build maps from a first
 * key-value pair followed by alternating keys and values.
 */
package com.ralvenix.extensions;

import android.os.Bundle;

import androidx.collection.ArrayMap;

import com.annimon.stream.function.Function;

import java.util.Map;

@SuppressWarnings("UnusedReturnValue")
public final class MapX {

    public static Bundle asBundle(Map<String, String> map) {
        Bundle params = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet())
            params.putString(entry.getKey(), entry.getValue());
        return params;
    }

    public static <K, V> Map<K, V> map(K firstKey, V firstValue, Object... rest) {
        return map(new Function<Integer, Map<K, V>>() {
            @Override
            public Map<K, V> apply(Integer size) {
                return new ArrayMap<>(size);
            }
        }, firstKey, firstValue, rest);
    }

    /**
     * rest must alternate key and value and have an even length, or the loop reads past its end
     * and throws. Capacity is rest.length / 2 + 1, so four extra items give 3. Pairs in rest with
     * a null key or value are skipped, but the first pair is always put.
     */
    public static <K, V, T extends Map<K, V>> T map(Function<Integer, T> factory, K firstKey, V firstValue, Object... rest) {
        T params = factory.apply(rest.length / 2 + 1);
        params.put(firstKey, firstValue);
        for (int i = 0; i < rest.length; ) {
            K key = (K) rest[i++];
            V value = (V) rest[i++];
            if (key != null && value != null) {
                params.put(key, value);
            }
        }
        return params;
    }

    private MapX() {
    }
}
