/*
 * Reads app facts from the platform. On a missing package the version is an empty string, and the
 * SDK level is the device's Build value.
 */
package net.vallara.autopilot.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class AppUtils {
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string rather than null when the package info cannot be found.
            return "";
        }
    }

    /** The Android SDK level the app runs on. */
    public static int getSdkVersion(Context context) {
        // The context is not used; the value comes from Build alone.
        return Build.VERSION.SDK_INT;
    }
}
