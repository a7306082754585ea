/*
 * Checks whether packages are installed by asking the PackageManager of AppContext's context. Both
 * methods return false when the package is not found.
 */
package com.tormerio.app.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tormerio.app.framework.AppContext;

public final class PackageChecker {

    public static boolean isPlayStoreInstalled() {
        // The context is fetched outside the try, so a null context throws here instead of
        // returning false.
        PackageManager pm = AppContext.getContext().getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES);
            String label = (String) info.applicationInfo.loadLabel(pm);
            // The Play Store counts only when its label is non-null and not exactly "Market".
            return (label != null && !label.equals("Market"));
        } catch (PackageManager.NameNotFoundException e) {
            // no Play Store app found.
        }
        return false;
    }

    public static boolean isPackageInstalled(String packageName) {
        try {
            // Inside the try, so any exception, including a null context, returns false.
            PackageManager pm = AppContext.getContext().getPackageManager();
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            if (info != null) {
                return true;
            }
        } catch (Exception e) {
            return false;
        }

        return false;
    }

}
