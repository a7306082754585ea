/*
 * Reads the installed package's version code and version name through PackageManager. It returns
 * -1 or null when the context is null or the package lookup fails, after printing the failure and
 * reporting it to Crashlytics.
 */
package net.vallara.ads.common.util;

import com.crashlytics.android.core.CrashlyticsCore;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppVersionInfo {
    public static int versionCode;

    static int cachedVersionCode;

    /**
     * Looks up the context's own package with flags 0. A NameNotFoundException is printed and
     * reported, then -1 is returned.
     */
    static int getVersionCode(Context context) {
        if (context == null){
            return -1;
        }
        PackageManager pm = context.getPackageManager();
        try{
            return pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        }catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {}
        }
        return -1;
    }

    public static String getVersionName(Context context){
        if (context == null){
            return null;
        }
        PackageManager pm = context.getPackageManager();
        try{
            String versionName = pm.getPackageInfo(context.getPackageName(), 0).versionName;
            // An empty version name is treated like a missing one, so callers get null rather than
            // an empty string.
            if (versionName != null && versionName.length() > 0){
                return versionName;
            }
        } catch (PackageManager.NameNotFoundException e){
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {}
        }
        return null;
    }

}
