/*
 * Wraps one SharedPreferences file. getDefault opens the file named after the package through
 * AppContext, and getInstance opens any named file in private mode. Each put makes its own edit
 * and calls apply, so a later get in the same process already sees the value while the disk write
 * finishes in the background.
 */
package com.tormerio.commons.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormerio.app.framework.AppContext;

/**
 * A SharedPreferences file of the application; writes are applied in the background.
 */
public final class Preferences {
    private final SharedPreferences sharedPreferences;

    private Preferences(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * The application's default preferences file ("<package>_preferences").
     */
    public static Preferences getDefault() {
        Context context = AppContext.getContext();
        // Needs AppContext to hold a context; with none, getPackageName throws
        // NullPointerException.
        return getInstance(context, context.getPackageName() + "_preferences");
    }

    public static Preferences getInstance(Context context, String fileName) {
        // A new wrapper is made on every call, but Android gives back the same SharedPreferences
        // for the same file name, so all wrappers share the same data.
        return new Preferences(context.getSharedPreferences(fileName, Context.MODE_PRIVATE));
    }

    public boolean contains(String key) {
        return sharedPreferences.contains(key);
    }

    public String getString(String key, String defValue) {
        return sharedPreferences.getString(key, defValue);
    }

    public void putString(String key, String value) {
        // One edit per value, so several puts are separate applies and are not one batch.
        sharedPreferences.edit().putString(key, value).apply();
    }

    public int getInt(String key, int defValue) {
        // Reading a key that was stored with another type throws ClassCastException from
        // SharedPreferences.
        return sharedPreferences.getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public long getLong(String key, long defValue) {
        return sharedPreferences.getLong(key, defValue);
    }

    public void putLong(String key, long value) {
        sharedPreferences.edit().putLong(key, value).apply();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    public void putBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }
}
