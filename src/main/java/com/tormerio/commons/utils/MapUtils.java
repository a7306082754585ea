package com.tormerio.commons.utils;

import java.util.List;
import java.util.Map;

/**
 * Reads values out of nested maps by key path.
 */
public final class MapUtils {
    private MapUtils() {
    }

    private static Object get(Map<String, Object> map, String... path) {
        Object node = map;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /**
     * @return the number at the path; 0 when there is none.
     */
    public static int getInt(Map<String, Object> map, String... path) {
        Object value = get(map, path);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public static String getString(Map<String, Object> map, String... path) {
        Object value = get(map, path);
        return value instanceof String ? (String) value : null;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getList(Map<String, Object> map, String... path) {
        Object value = get(map, path);
        return value instanceof List ? (List<T>) value : null;
    }
}
