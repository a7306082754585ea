/*
 * Derives day and launch counters from platform data: the package's first install time and the
 * launch tracker's current launch id.
 */
package com.talsaria.base;

import android.content.Context;
import android.content.pm.PackageManager;

import net.vallara.common.utils.AppLaunchTracker;

import java.util.TimeZone;

/**
 * The app's day and launch counters.
 */
public final class AppContext {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private AppContext() {
    }

    /**
     * Today's day index counted in local calendar days from the install day, which is day 0.
     */
    public static int getInstallDays() {
        Context context = com.tormerio.app.framework.AppContext.getContext();
        long installTime;
        try {
            installTime = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            installTime = System.currentTimeMillis();
        }
        // Both instants are shifted into local time before dividing. With a +2 h zone, an install
        // at 23:00 UTC falls on local day D+1, and a check at 09:00 UTC the next day is also day
        // D+1, so the result is 0. A missing package falls back to now, which also gives 0.
        return (int) (localDay(System.currentTimeMillis()) - localDay(installTime));
    }

    private static long localDay(long time) {
        return (time + TimeZone.getDefault().getOffset(time)) / DAY_MILLIS;
    }

    /**
     * The number of launches before this one; 0 on the first launch after installation.
     */
    public static int getLaunchCount() {
        return AppLaunchTracker.getCurrentLaunchInfo().launchId - 1;
    }
}
