/*
 * Writes to Android's log at debug, info, warn and error priority, under DefaultTag or a
 * caller-supplied tag, but only while isLoggable allows it. With the level at AUTO, output depends
 * on whether the app's manifest marks it debuggable. That flag is read through AppContext and
 * cached after the first successful check.
 */
package net.vallara.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.annotation.IntDef;
import android.util.Log;

import com.tormerio.app.framework.AppContext;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Logger {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({LogLevel.AUTO, LogLevel.ENABLED, LogLevel.DISABLED})
    @interface LogLevel {
        int AUTO = 1;
        int ENABLED = 2;
        int DISABLED = 3;
    }

    /**
     * AUTO defers to isDebuggable, while ENABLED and DISABLED force output on or off regardless of
     * the build.
     */
    private static int logLevel = LogLevel.AUTO; /* Default enabled for debuggable builds */
    private static boolean debuggable;
    private static boolean checked;

    private static void printLog(int priority, String tag, String message) {
        if (!isLoggable()) {
            return;
        }
        Log.println(priority, tag, message);
    }

    public static void debug(String message) {
        printLog(Log.DEBUG, "DefaultTag", message);
    }

    public static void debug(String subTag, String message) {
        printLog(Log.DEBUG, subTag, message);
    }

    public static boolean isLoggable() {
        if (logLevel == LogLevel.AUTO) {
            return isDebuggable();
        }
        return logLevel == LogLevel.ENABLED;
    }

    public static void info(String message) {
        printLog(Log.INFO, "DefaultTag", message);
    }

    public static void info(String subTag, String message) {
        printLog(Log.INFO, subTag, message);
    }

    public static boolean isDebuggable() {
        if (checked) {
            return debuggable;
        }
        final Context context = AppContext.getContext();
        // Returns false without caching while no context is available, so a later call retries the
        // check. Messages logged before then are dropped.
        if (context == null) {
            return false;
        }
        debuggable = (0 != (AppContext.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        checked = true;
        return debuggable;
    }

    public static void warn(String message) {
        printLog(Log.WARN, "DefaultTag", message);
    }

    public static void warn(String subTag, String message) {
        printLog(Log.WARN, subTag, message);
    }

    public static void error(String message) {
        printLog(Log.ERROR, "DefaultTag", message);
    }

    public static void error(String subTag, String message) {
        printLog(Log.ERROR, subTag, message);
    }

}
