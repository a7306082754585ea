/*
 * Gives the app's facts that service requests send. The class is static-only, with a private
 * constructor.
 */
package net.vallara.internal.service;

import android.content.Context;

/**
 * The app's facts that the service requests send.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /**
     * The application's label as the launcher shows it.
     */
    public static String getAppName(Context context) {
        // loadLabel resolves the label resource and falls back to the package name when there is
        // none.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
