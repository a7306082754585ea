/*
 * getValue walks the path one key per level, and each getter applies its type check to the value
 * it reaches. An empty path reaches the map itself.
 */
package com.tormerio.commons.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Values of nested maps by key path; a missing path or a value of another type gives 0, null or
 * an empty list.
 */
public final class MapUtils {

    private MapUtils() {
    }

    private static Object getValue(Map<String, ?> map, String... path) {
        Object node = map;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            // A missing key or a non-map value on the way ends in null. For example, {"a": 1} with
            // path a, b reaches 1 at key b and gives null.
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    public static int getInt(Map<String, ?> map, String... path) {
        Object value = getValue(map, path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public static String getString(Map<String, ?> map, String... path) {
        Object value = getValue(map, path);
        return value instanceof String ? (String) value : null;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getList(Map<String, ?> map, String... path) {
        Object value = getValue(map, path);
        // The stored list itself is returned as List<T>. The element type is not checked, so a
        // wrong T fails only when an element is used.
        return value instanceof List ? (List<T>) value : Collections.<T>emptyList();
    }
}
