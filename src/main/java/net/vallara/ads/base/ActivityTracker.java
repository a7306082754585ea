/*
 * Keeps the front activity in a weak reference under a class-wide lock, so holding it does not
 * keep a finished activity alive.
 */
package net.vallara.ads.base;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Keeps, weakly, the activity that is in front; vendor loads and full-screen ads need one.
 */
public final class ActivityTracker {
    private static WeakReference<Activity> topActivity = new WeakReference<>(null);

    public static synchronized void setTopActivity(Activity activity) {
        topActivity = new WeakReference<>(activity);
    }

    public static synchronized Activity getTopActivity() {
        return topActivity.get();
    }

    /**
     * Drops the activity when it is the one kept, once it pauses or is destroyed.
     */
    public static synchronized void releaseActivity(Activity activity) {
        // Compared by identity: if another activity was set since, that one is kept.
        if (topActivity.get() == activity) {
            topActivity.clear();
        }
    }
}
