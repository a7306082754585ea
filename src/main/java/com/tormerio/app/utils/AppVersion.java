package com.tormerio.app.utils;

import net.vallara.common.utils.AppLaunchTracker;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.tormerio.app.framework.AppContext;
import com.tormerio.app.framework.inner.SessionProvider;
import com.tormerio.commons.utils.Logger;
import net.vallara.common.utils.ContentProviderHelper;

/**
 * Maintenance application's various version for specific purposes
 */
public final class AppVersion {

    private static String cachedVersionName;
    private static int cachedVersionCode = -1;

    /**
     * Builds a comparable number from the first three dot-separated parts, each cut to at most
     * three digits, e.g. "1.2.3" gives 1,002,003,000; fewer than three parts or an empty string
     * gives 0.
     */
    private static int parseVersionCode(String stringVersion) {
        if (TextUtils.isEmpty(stringVersion)) {
            return 0;
        }

        String[] versionNums = stringVersion.split("[.]");
        int length = versionNums.length;
        if (length < 3) {
            return 0;
        }

        for (int i = 0; i < 3; i++) {
            if (versionNums[i].length() > 3) {
                Logger.warn("Each number of version must < 1000 : current:" + stringVersion);
                versionNums[i] = versionNums[i].substring(0, 3);
            }
        }

        int versionCode = 0;

        // A first part of 3 or more overflows int (3 * 10^9 > 2^31 - 1), so only major versions up
        // to 2 compare correctly; a non-numeric part gives 0.
        try {
            versionCode += Integer.valueOf(versionNums[0]) * 1000 * 1000 * 1000;
            versionCode += Integer.valueOf(versionNums[1]) * 1000 * 1000;
            versionCode += Integer.valueOf(versionNums[2]) * 1000;
        } catch (NumberFormatException e) {
            Logger.warn("Version is not numeric : current:" + stringVersion);
            return 0;
        }

        return versionCode;
    }

    /**
     * @return Whether the current session is the first one since the application has been installed.
     */
    public static boolean isFirstSessionSinceInstallation() {
        Bundle bundle = ContentProviderHelper.callProvider(SessionProvider.getContentUri(AppContext.getContext()),
                "METHOD_IS_FIRST_SESSION_SINCE_INSTALLATION", null);
        if (bundle == null) {
            return false;
        }
        return bundle.getBoolean("EXTRA_IS_FIRST_SESSION");
    }

    /**
     * @return Whether the current session is a fresh one.
     */
    public static boolean isFreshSession() {
        return AppLaunchTracker.getCurrentLaunchInfo().launchId == 1;
    }

    /**
     * @return Whether the current session is the first one since a new version of application has been upgraded.
     */
    public static boolean isFirstSessionSinceUpgrade() {
        Bundle bundle = ContentProviderHelper.callProvider(SessionProvider.getContentUri(AppContext.getContext()),
                "METHOD_IS_FIRST_SESSION_SINCE_UPGRADE", null);
        if (bundle == null) {
            return false;
        }
        return bundle.getBoolean("EXTRA_IS_FIRST_SESSION");
    }

    /**
     * @return Whether the application has been upgraded.
     */
    public static boolean isUpgraded() {
        int newVersionCode = AppLaunchTracker.getCurrentLaunchInfo().appVersionCode;
        int oldVersionCode = AppLaunchTracker.getLastLaunchInfo().appVersionCode;
        // Falls back to comparing version names when either stored code is -1; both sides switch
        // together so codes and names are never mixed.
        if (newVersionCode == -1 || oldVersionCode == -1) {
            newVersionCode = parseVersionCode(AppLaunchTracker.getCurrentLaunchInfo().appVersion);
            oldVersionCode = parseVersionCode(AppLaunchTracker.getLastLaunchInfo().appVersion);
        }

        return newVersionCode > oldVersionCode;
    }

    /**
     * @return The version code of current application.
     */
    public static int getVersionCode() {
        // The cache is filled only on a successful lookup; -1 means not yet read, so a failed
        // lookup is retried on the next call.
        if (cachedVersionCode >= 0) {
            return cachedVersionCode;
        }

        if (AppContext.getContext() == null) {
            return -1;
        }

        PackageManager manager = AppContext.getContext().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(AppContext.getContext().getPackageName(), PackageManager.GET_CONFIGURATIONS);
            cachedVersionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return cachedVersionCode;
    }

    /**
     * @return The version name of current application.
     */
    public static String getVersionName() {
        // An empty or null name is never served from the cache, so such a name is looked up again
        // each call and null is returned.
        if (!TextUtils.isEmpty(cachedVersionName)) {
            return cachedVersionName;
        }

        if (AppContext.getContext() == null) {
            return null;
        }

        PackageManager manager = AppContext.getContext().getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(AppContext.getContext().getPackageName(), PackageManager.GET_CONFIGURATIONS);
            cachedVersionName = info.versionName;
            if (cachedVersionName == null || cachedVersionName.length() <= 0) {
                return null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return cachedVersionName;
    }

    /**
     * @return The Android OS's version of current device platform.
     */
    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

}
