package net.vallara.ads.common.util;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.List;
import java.util.Map;

public final class JsonUtils {
    public static float getFloat(Map<String, ?> map, float f, String... strArr) {
        try {
            Object resolvePath = resolvePath(map, strArr);
            if (resolvePath != null) {
                if (resolvePath instanceof Float) {
                    return ((Float) resolvePath).floatValue();
                }
                if (resolvePath instanceof Integer) {
                    return (float) ((Integer) resolvePath).intValue();
                }
                if (resolvePath instanceof Double) {
                    return (float) ((Double) resolvePath).doubleValue();
                }
                if (resolvePath instanceof String) {
                    try {
                        return Float.parseFloat(((String) resolvePath).trim());
                    } catch (NumberFormatException e) {
                        try {
                            CrashlyticsCore.getInstance().logException(e);
                        } catch (Throwable th) {
                        }
                    }
                }
            }
        } catch (RuntimeException e2) {
            try {
                CrashlyticsCore.getInstance().logException(e2);
            } catch (Throwable th2) {
            }
        }
        return f;
    }

    public static int getInt(Map<String, ?> map, int i, String... strArr) {
        try {
            Object resolvePath = resolvePath(map, strArr);
            if (resolvePath != null) {
                if (resolvePath instanceof Integer) {
                    return ((Integer) resolvePath).intValue();
                }
                if (resolvePath instanceof Double) {
                    return (int) ((Double) resolvePath).doubleValue();
                }
                if (resolvePath instanceof Float) {
                    return (int) ((Float) resolvePath).floatValue();
                }
                if (resolvePath instanceof String) {
                    try {
                        return Integer.parseInt(((String) resolvePath).trim());
                    } catch (NumberFormatException e) {
                        try {
                            CrashlyticsCore.getInstance().logException(e);
                        } catch (Throwable th) {
                        }
                    }
                }
            }
        } catch (RuntimeException e2) {
            try {
                CrashlyticsCore.getInstance().logException(e2);
            } catch (Throwable th2) {
            }
        }
        return i;
    }

    public static String getStringOrDefault(Map<String, ?> map, String str, String... strArr) {
        String string = getString(map, strArr);
        return string == null ? str : string;
    }

    public static String getString(Map<String, ?> map, String... strArr) {
        Object resolvePath = resolvePath(map, strArr);
        if (resolvePath != null) {
            if (resolvePath instanceof String) {
                return (String) resolvePath;
            }
            if (resolvePath instanceof Integer) {
                return String.valueOf(resolvePath);
            }
            if (resolvePath instanceof Double) {
                return String.valueOf(resolvePath);
            }
            if (resolvePath instanceof Float) {
                return String.valueOf(resolvePath);
            }
        }
        return null;
    }

    public static boolean getBoolean(Map<String, ?> map, boolean z, String... strArr) {
        try {
            Object resolvePath = resolvePath(map, strArr);
            if (resolvePath != null && (resolvePath instanceof Boolean)) {
                return ((Boolean) resolvePath).booleanValue();
            }
        } catch (RuntimeException e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable th) {
            }
        }
        return z;
    }

    public static List<?> getList(Map<String, ?> map, String... strArr) {
        Object resolvePath = resolvePath(map, strArr);
        return (resolvePath == null || !(resolvePath instanceof List)) ? null : (List) resolvePath;
    }

    public static Map<String, ?> getMap(Map<String, ?> map, String... strArr) {
        Object resolvePath = resolvePath(map, strArr);
        return (resolvePath == null || !(resolvePath instanceof Map)) ? null : (Map) resolvePath;
    }

    // Walks nested maps along the given keys; with no keys the map itself is returned.
    private static Object resolvePath(Map<String, ?> map, String... strArr) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        int i = 0;
        Map map2 = map;
        for (String str : strArr) {
            Object obj = map2.get(str);
            i++;
            if (i == strArr.length) {
                return obj;
            }
            if (obj == null || !(obj instanceof Map)) {
                return null;
            }
            map2 = (Map) obj;
        }
        return map2;
    }
}
