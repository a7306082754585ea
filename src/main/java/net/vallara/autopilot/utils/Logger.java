/*
 * Every log method funnels into println, which writes to the Android log only after enable has
 * been called; nothing turns it back off.
 */
package net.vallara.autopilot.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import net.vallara.autopilot.core.AutopilotProvider;

/**
 * <p>Logs messages, warnings, or errors.</p>
 */
public final class Logger {
    /**
     * Volatile, so an enable on one thread is seen by logging calls on other threads.
     */
    private static volatile boolean enabled = false;

    public static void enable() {
        enabled = true;
    }

    private static void println(int priority, String tag, String msg) {
        if (enabled) {
            Log.println(priority, tag, msg);
        }
    }

    /**
     * Sends the debug config flags to the provider asynchronously through ProviderCaller. It does
     * not call enable, so local logging is unchanged.
     */
    public static void enableDebugMode(final Context context) {
        Bundle configs = new Bundle();
        configs.putBoolean("EXTRA_KEY_ENABLE_LOG", true);
        configs.putBoolean("EXTRA_KEY_ENABLE_JSON_FORMAT", true);
        configs.putBoolean("EXTRA_KEY_CRASH_IN_DEBUG", true);
        ProviderCaller.callAsync(context, AutopilotProvider.getProviderUri(context), "CALL_SET_DEBUG_CONFIG", configs);
    }

    /**
     * info and infoTagged log at DEBUG priority despite their names.
     */
    public static void info(String message) {
        println(Log.DEBUG, null, message);
    }

    public static void infoTagged(String tag, String message) {
        println(Log.DEBUG, tag, message);
    }

    public static void error(String message) {
        println(Log.ERROR, null, message);
    }

    public static void warnTagged(String tag, String message) {
        println(Log.WARN, tag, message);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void errorTagged(String tag, String message) {
        println(Log.ERROR, tag, message);
    }
}
