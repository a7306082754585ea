/*
 * Reads typed values out of nested maps such as parsed JSON, walking the key path with resolvePath
 * and converting the leaf. The numeric and boolean getters fall back to the caller's default on
 * bad data and log failures to Crashlytics. getString, getList and getMap return null instead and
 * have no catch.
 */
package net.vallara.ads.common.util;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.List;
import java.util.Map;

public final class JsonUtils {
    /**
     * Accepts Float, Integer, Double or a numeric string. For example, {"ad":{"cpm":" 1.5 "}} with
     * path "ad", "cpm" gives 1.5f after trimming. A Long, a Boolean or "abc" gives defaultValue.
     */
    public static float getFloat(Map<String, ?> map, float defaultValue, String... path) {
        try {
            Object value = resolvePath(map, path);
            if (value != null) {
                if (value instanceof Float) {
                    return ((Float) value).floatValue();
                }
                if (value instanceof Integer) {
                    return (float) ((Integer) value).intValue();
                }
                if (value instanceof Double) {
                    // Narrowing may lose precision, and a Double beyond float range becomes
                    // infinity.
                    return (float) ((Double) value).doubleValue();
                }
                if (value instanceof String) {
                    try {
                        return Float.parseFloat(((String) value).trim());
                    } catch (NumberFormatException e) {
                        // Throwables from the logging call itself are swallowed, so reporting a
                        // bad value never makes the getter fail.
                        try {
                            CrashlyticsCore.getInstance().logException(e);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        }
        return defaultValue;
    }

    /**
     * Doubles and floats are truncated toward zero: 2.9 gives 2 and -2.9 gives -2.
     */
    public static int getInt(Map<String, ?> map, int defaultValue, String... path) {
        try {
            Object value = resolvePath(map, path);
            if (value != null) {
                if (value instanceof Integer) {
                    return ((Integer) value).intValue();
                }
                if (value instanceof Double) {
                    // Java narrowing maps NaN to 0 and clamps values outside int range to
                    // Integer.MIN_VALUE or MAX_VALUE.
                    return (int) ((Double) value).doubleValue();
                }
                if (value instanceof Float) {
                    return (int) ((Float) value).floatValue();
                }
                if (value instanceof String) {
                    try {
                        // Unlike getFloat, the string must be an integer: "2.5" fails to parse and
                        // yields defaultValue.
                        return Integer.parseInt(((String) value).trim());
                    } catch (NumberFormatException e) {
                        try {
                            CrashlyticsCore.getInstance().logException(e);
                        } catch (Throwable ignored) {
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        }
        return defaultValue;
    }

    public static String getStringOrDefault(Map<String, ?> map, String defaultValue, String... path) {
        // defaultValue is used only when getString finds no string or number at the path.
        String value = getString(map, path);
        return value == null ? defaultValue : value;
    }

    /**
     * Numbers become text with String.valueOf, so Integer 7 gives "7" and Double 7 gives "7.0";
     * booleans, longs, lists and maps give null.
     */
    public static String getString(Map<String, ?> map, String... path) {
        Object value = resolvePath(map, path);
        if (value != null) {
            if (value instanceof String) {
                return (String) value;
            }
            if (value instanceof Integer) {
                return String.valueOf(value);
            }
            if (value instanceof Double) {
                return String.valueOf(value);
            }
            if (value instanceof Float) {
                return String.valueOf(value);
            }
        }
        return null;
    }

    public static boolean getBoolean(Map<String, ?> map, boolean defaultValue, String... path) {
        try {
            Object value = resolvePath(map, path);
            // Only a real Boolean counts; the string "true" or the number 1 gives defaultValue.
            if (value != null && (value instanceof Boolean)) {
                return ((Boolean) value).booleanValue();
            }
        } catch (RuntimeException e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        }
        return defaultValue;
    }

    public static List<?> getList(Map<String, ?> map, String... path) {
        Object value = resolvePath(map, path);
        return (value == null || !(value instanceof List)) ? null : (List) value;
    }

    public static Map<String, ?> getMap(Map<String, ?> map, String... path) {
        Object value = resolvePath(map, path);
        return (value == null || !(value instanceof Map)) ? null : (Map) value;
    }

    // Walks nested maps along the given keys; with no keys the map itself is returned.
    private static Object resolvePath(Map<String, ?> map, String... path) {
        // With a null or empty map, even an empty path gives null rather than the map.
        if (map == null || map.isEmpty()) {
            return null;
        }
        int depth = 0;
        Map current = map;
        for (String key : path) {
            Object value = current.get(key);
            depth++;
            // The last key's value is returned whatever its type; only the values before it must
            // be maps. For path "a","b","c" and {"a":{"b":5}}, 5 is neither the last value nor a
            // map, so the result is null.
            if (depth == path.length) {
                return value;
            }
            if (value == null || !(value instanceof Map)) {
                return null;
            }
            current = (Map) value;
        }
        return current;
    }
}
