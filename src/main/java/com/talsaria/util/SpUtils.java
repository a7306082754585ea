/*
 * Static helpers over Android SharedPreferences: each call fetches a preference file from the
 * application context in private mode, then reads or writes one key. The unnamed getters and
 * setters use the file "mysp", except putLong and getLong, which use "sp"; the InFile methods take
 * the file name from the caller. Every write ends with apply, so the in-memory value changes at
 * once, the disk write happens later, and no success result is returned. HSApplication.get() must
 * already return a usable context when any method runs.
 */
package com.talsaria.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerio.app.framework.HSApplication;

import java.util.Set;

public final class SpUtils {
    /**
     * Pairs with putStringSetInFile; both must name the same file, and defValue comes back only
     * when the key is absent.
     */
    public static Set<String> getStringSetInFile(String name, String key, Set<String> defValue) {
        return HSApplication.get().getSharedPreferences(name, Context.MODE_PRIVATE).getStringSet(key, defValue);
    }

    /**
     * Reads come back through getInt in the same "mysp" file. Reading this key with another typed
     * getter, such as getString, makes SharedPreferences throw ClassCastException.
     */
    public static void putInt(String key, int val) {
        SharedPreferences.Editor editor = HSApplication.get().getSharedPreferences("mysp", Context.MODE_PRIVATE).edit();
        editor.putInt(key, val);
        // apply updates the in-memory map before returning, so a getInt right after this sees the
        // new value even before it reaches disk.
        editor.apply();
    }

    /**
     * Longs go to "sp", not "mysp"; getLong reads the same file, and mixing them with the "mysp"
     * getters finds nothing.
     */
    public static void putLong(String key, long val) {
        SharedPreferences.Editor editor = HSApplication.get().getSharedPreferences("sp", Context.MODE_PRIVATE).edit();
        editor.putLong(key, val);
        editor.apply();
    }

    public static void putString(String key, String val) {
        SharedPreferences.Editor editor = HSApplication.get().getSharedPreferences("mysp", Context.MODE_PRIVATE).edit();
        editor.putString(key, val);
        editor.apply();
    }

    /**
     * The same write as putInt, but into the caller's file. A value written here is invisible to
     * getInt, which reads "mysp".
     */
    public static void putIntInFile(String file, String key, int val) {
        SharedPreferences.Editor editor = HSApplication.get().getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        editor.putInt(key, val);
        editor.apply();
    }

    public static void putLongInFile(String file, String key, long val) {
        SharedPreferences.Editor editor = HSApplication.get().getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        editor.putLong(key, val);
        editor.apply();
    }

    public static void putStringInFile(String file, String key, String val) {
        SharedPreferences.Editor editor = HSApplication.get().getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        editor.putString(key, val);
        editor.apply();
    }
    /**
     * The file-named boolean write; getBooleanInFile reads it back, but getBoolean and contains do
     * not, since they read "mysp".
     */
    public static void putBooleanInFile(String file, String key, boolean val) {
        SharedPreferences.Editor editor = HSApplication.get().getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, val);
        editor.apply();
    }

    public static void putBoolean(String key, boolean b) {
        SharedPreferences.Editor editor = HSApplication.get().getSharedPreferences("mysp", Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, b);
        editor.apply();
    }

    /**
     * An absent key reads as false, so this cannot tell "never set" from "set to false"; contains
     * can.
     */
    public static boolean getBoolean(String key) {
        SharedPreferences sp = HSApplication.get().getSharedPreferences("mysp", Context.MODE_PRIVATE);
        return sp.getBoolean(key, false);
    }
    /**
     * defVal is returned only when the key is missing; a stored value, even 0, wins.
     */
    public static int getInt(String key, int defVal) {
        SharedPreferences sp = HSApplication.get().getSharedPreferences("mysp", Context.MODE_PRIVATE);
        return sp.getInt(key, defVal);
    }

    public static int getIntInFile(String file, String key, int defVal) {
        SharedPreferences sp = HSApplication.get().getSharedPreferences(file, Context.MODE_PRIVATE);
        return sp.getInt(key, defVal);
    }

    /**
     * A missing key reads as 0, so this cannot tell "never set" from a stored zero. contains
     * checks "mysp", not "sp", so it cannot answer this either.
     */
    public static long getLong(String key) {
        SharedPreferences sp = HSApplication.get().getSharedPreferences("sp", Context.MODE_PRIVATE);
        return sp.getLong(key, 0);
    }

    public static long getLongInFile(String file, String key, long defVal) {
        SharedPreferences sp = HSApplication.get().getSharedPreferences(file, Context.MODE_PRIVATE);
        return sp.getLong(key, defVal);
    }

    public static String getString(String key, String defVal) {
        SharedPreferences sp = HSApplication.get().getSharedPreferences("mysp", Context.MODE_PRIVATE);
        return sp.getString(key, defVal);
    }

    public static String getStringInFile(String file, String key, String defVal) {
        SharedPreferences sp = HSApplication.get().getSharedPreferences(file, Context.MODE_PRIVATE);
        return sp.getString(key, defVal);
    }

    public static void putStringSetInFile(String file, String key, Set<String> val) {
        SharedPreferences.Editor editor = HSApplication.get().getSharedPreferences(file, Context.MODE_PRIVATE).edit();
        editor.putStringSet(key, val);
        editor.apply();
    }

    /**
     * Unlike getBoolean, the caller picks the default here, so passing true lets an absent key be
     * told apart from a stored false.
     */
    public static boolean getBooleanInFile(String fileName, String key, boolean defVal) {
        SharedPreferences sp = HSApplication.get().getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sp.getBoolean(key, defVal);
    }

    /**
     * Looks only in "mysp". Keys written by putLong or by the InFile methods are reported as
     * absent.
     */
    public static boolean contains(String key) {
        return HSApplication.get().getSharedPreferences("mysp", Context
            .MODE_PRIVATE).contains(key);
    }
}
