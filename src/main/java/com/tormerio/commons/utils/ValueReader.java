/*
 * Reads the application's own manifest metadata through PackageManager on every call, with no
 * caching.
 */
package com.tormerio.commons.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Reads the values the manifest gives as &lt;meta-data&gt; of the application, e.g. "Store".
 */
public final class ValueReader {

    private ValueReader() {
    }

    /**
     * @return the value, or "" when the manifest has none.
     */
    public static String getString(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get(key) != null) {
                // A value of any type is turned into text, e.g. an integer 3 gives "3". Only
                // NameNotFoundException is caught, so a null context throws and does not give the
                // empty string.
                return String.valueOf(info.metaData.get(key));
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("ValueReader", e.toString());
        }
        return "";
    }
}
