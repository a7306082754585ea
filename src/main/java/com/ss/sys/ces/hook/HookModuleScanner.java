/*
 * Gathers member signatures from a hooking helper class's internal caches and reports those that
 * touch a fixed list of sensitive APIs. getInstance runs the private constructor only once. The
 * constructor loads the class named in tClassName through the system class loader, creates an
 * instance, and has scanCache read three HashMap fields by reflection into detectedHooks.
 * getHookNames then filters detectedHooks against hookPrefixes and rewrites each match into dotted
 * form. If the class cannot be loaded or created, the empty catch leaves detectedHooks empty, so
 * getHookNames returns an empty list.
 */
package com.ss.sys.ces.hook;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class HookModuleScanner {

    /**
     * Built lazily by getInstance, so the reflective scan runs only on the first call and later
     * callers reuse its results.
     */
    private static HookModuleScanner instance = null;

    /**
     * Filled during construction. It is public and mutable, so entries added from outside are also
     * filtered by getHookNames.
     */
    public Set<String> detectedHooks = new HashSet<String>();

    /**
     * Each entry is matched with startsWith against cache keys that join class and member with
     * '#'. Entries without parentheses match every overload or field of that name, and the last
     * entry matches any key that begins with that package.
     */
    private String[] hookPrefixes = {
            "android.os.Build#SERIAL",
            "android.os.Build#PRODUCT",
            "android.os.Build#DEVICE",
            "android.os.Build#FINGERPRINT",
            "android.os.Build#MODEL",
            "android.os.Build#BOARD",
            "android.os.Build#BRAND",
            "android.os.Build#BOOTLOADER",
            "android.os.Build#HARDWARE",
            "android.os.SystemProperties#get(java.lang.String,java.lang.String)",
            "android.os.SystemProperties#get(java.lang.String)",
            "java.lang.System#getProperty(java.lang.String)",
            "android.telephony.TelephonyManager#getDeviceId()",
            "android.telephony.TelephonyManager#getSubscriberId()",
            "android.net.wifi.WifiInfo#getMacAddress()",
            "android.os.Debug#isDebuggerConnected()",
            "android.app.ActivityManager#isUserAMonkey()",
            "com.ss."

    };

    private HookModuleScanner() {

        try {
            ClassLoader classLoader = ClassLoader.getSystemClassLoader();
            String tClassName = "de.robv.android.xposed.XposedHelpers";

            Class<?> hookClass = classLoader.loadClass(tClassName);

            // This needs an accessible no-argument constructor. Any failure here or in loadClass
            // lands in the empty catch below.
            Object tObj = hookClass.newInstance();
            if (tObj != null) {
                // Each cache is scanned in its own call and try block, so a missing field skips
                // only that one cache.
                scanCache(tObj, "fieldCache");
                scanCache(tObj, "methodCache");
                scanCache(tObj, "constructorCache");
            }
        } catch (Throwable th) {

        }
    }

    public static HookModuleScanner getInstance() {
        // Locking on the class object stops two threads from both constructing and scanning. The
        // return after the block reads the instance set inside it.
        synchronized (HookModuleScanner.class) {
            if (instance == null) {
                instance = new HookModuleScanner();
            }
        }

        return instance;
    }

    /**
     * Reads the named field declared on inst's own class, not on its superclasses, and casts it to
     * a HashMap. A null map, a different type or non-String keys throw, and the error is printed
     * rather than propagated.
     */
    private void scanCache(Object inst, String fieldName) {
        try {
            Field field = inst.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            @SuppressWarnings("rawtypes")
            HashMap fieldCache = (HashMap) field.get(inst);
            @SuppressWarnings("unchecked")
            Set<String> cacheKeys = fieldCache.keySet();
            if (cacheKeys != null && !cacheKeys.isEmpty()) {
                for (String entry : cacheKeys) {
                    if (entry != null && entry.length() > 0) {

                        // The prefix test uses a lowercased copy of the key, so case differences
                        // do not defeat it. Keys that pass are stored in their original case.
                        if (!entry.toLowerCase().startsWith("android.support")
                                && !entry.toLowerCase().startsWith("javax.")
                                && !entry.toLowerCase().startsWith("android.webkit")
                                && !entry.toLowerCase().startsWith("java.util")
                                && !entry.toLowerCase().startsWith("android.widget")
                                && !entry.toLowerCase().startsWith("sun.")
                                ) {
                            detectedHooks.add(entry);
                        }
                    }
                }
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }


    /**
     * A key is added once for each prefix it matches. Results follow HashSet iteration order,
     * which is not stable between runs.
     */
    public final ArrayList<String> getHookNames() {
        ArrayList<String> results = new ArrayList<String>();

        Iterator<String> iterator = detectedHooks.iterator();
        while (iterator.hasNext()) {
            String hookMethod = iterator.next();

            for (String prefix : hookPrefixes) {
                if (true == hookMethod.startsWith(prefix)) {
                    // For example, "android.os.Debug#isDebuggerConnected()#exact" first loses its
                    // suffix and becomes "android.os.Debug#isDebuggerConnected()". The remaining
                    // '#' then becomes a dot, giving "android.os.Debug.isDebuggerConnected()".
                    String formatResult = hookMethod.replace(")#exact", ")")
                            .replace(")#bestmatch", ")").replace("#", ".");
                    if (formatResult.length() > 0) {
                        results.add(formatResult);
                    }
                }
            }
        }

        return results;
    }

}
