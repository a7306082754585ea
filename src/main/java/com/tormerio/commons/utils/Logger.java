/*
 * Every method except error first calls isDebugging, which reads the debuggable flag from
 * AppContext's ApplicationInfo on each call. error logs in every build.
 */
package com.tormerio.commons.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.tormerio.app.framework.AppContext;

/**
 * The framework's log; it writes only in debuggable builds.
 */
public final class Logger {
    private static final String DEFAULT_TAG = "HSLog";

    private Logger() {
    }

    /**
     * Whether the application is a debuggable build (read from its ApplicationInfo).
     */
    public static boolean isDebugging() {
        Context context = AppContext.getContext();
        // Gives false while AppContext has no context yet, so log, debug and warn calls made that
        // early are dropped.
        return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void log(String message) {
        log(DEFAULT_TAG, message);
    }

    public static void log(String tag, String message) {
        if (isDebugging()) {
            // String.valueOf turns a null message into the text "null" before it reaches Log.
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void debug(String tag, String message) {
        if (isDebugging()) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void warn(String message) {
        if (isDebugging()) {
            Log.w(DEFAULT_TAG, String.valueOf(message));
        }
    }

    public static void error(String message) {
        error(DEFAULT_TAG, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
