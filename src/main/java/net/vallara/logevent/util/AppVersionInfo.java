/*
 * Reads this app's version code and name from PackageManager, giving -1 and an empty string when
 * the context, the package manager or the package info is missing.
 */
package net.vallara.logevent.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class AppVersionInfo {
    public static int getVersionCode(Context context) {
        if (context == null) {
            return -1;
        }
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo == null) {
            return -1;
        }
        return packageInfo.versionCode;
    }

    public static String getVersionName(Context context) {
        String str = "";
        if (context == null) {
            return str;
        }
        PackageInfo packageInfo = getPackageInfo(context);
        if (packageInfo == null) {
            return str;
        }
        String versionName = packageInfo.versionName;
        // A package may declare no version name, so null is turned into an empty string.
        return versionName == null ? str : versionName;
    }

    /**
     * Gives null instead of throwing, both for an unknown package and for any runtime failure of
     * the package manager, so both getters share one fallback.
     */
    private static PackageInfo getPackageInfo(Context context) {
        if (context == null) {
            return null;
        }
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return null;
        }
        try {
            return packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (RuntimeException e2) {
            return null;
        }
    }
}
