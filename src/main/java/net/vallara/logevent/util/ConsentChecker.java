/*
 * Answers three checks for the event store: recorded consent, a debuggable build, and a connected
 * network. Each one reads platform or stored state when it is called and keeps no state of its
 * own.
 */
package net.vallara.logevent.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The conditions the event store checks before it keeps or sends events.
 */
public final class ConsentChecker {
    /** Consent counts only when it was recorded as granted (AcbAPTrident.setGdprConsentGranted). */
    public static boolean isConsentGranted(Context context) {
        // Boolean.TRUE.equals treats a consent that was never recorded (null) as not granted.
        return Boolean.TRUE.equals(SessionPrefs.getGdprConsentGranted(context));
    }

    public static boolean isDebugMode(Context context) {
        // The flag comes from the app's debuggable manifest setting, not from the build type's
        // name.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
