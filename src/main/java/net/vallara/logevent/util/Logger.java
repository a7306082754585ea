/*
 * Writes to the Android log only after enable() has been called; before that every method returns
 * without output. The plain methods pass priority, tag and message straight to Log.println, while
 * logWithCaller tags each message with the caller's file, method and line under the fixed tag. The
 * public enabled flag is separate from the enable() switch and is read by JsonFormatter.
 */
package net.vallara.logevent.util;

import android.util.Log;

public final class Logger {
    public static boolean enabled;
    private static String TAG = "AcbLog";
    private static boolean initialized = false;
    private static String prefix = "";

    public static void enable() {
        initialized = true;
    }

    private static void printLog(int priority, String tag, String msg) {
        if (initialized) {
            Log.println(priority, tag, msg);
        }
    }

    /** Logs the message together with the calling file, method and line. */
    public static void logWithCaller(String str) {
        if (initialized) {
            try {
                // Index 0 is logWithCaller itself, where the Throwable is built, so index 1 is the
                // method that called it.
                StackTraceElement stackTraceElement = new Throwable().getStackTrace()[1];
                String fileName = stackTraceElement.getFileName();
                String[] lines = str.split("\\n");
                if (lines.length == 1) {
                    Log.d(TAG, String.format("%s[%s]%s[%s]", new Object[]{fileName, stackTraceElement.getMethodName(), Integer.valueOf(stackTraceElement.getLineNumber()), str}));
                } else if (lines.length > 1) {
                    Log.d(TAG, String.format("%s[%s]%s[%s]", new Object[]{fileName, stackTraceElement.getMethodName(), Integer.valueOf(stackTraceElement.getLineNumber()), "-----------------------------------------------------------------------------------------"}));
                    String[] lineArray = lines;
                    int length = lineArray.length;
                    int i = 0;
                    while (i < length) {
                        Log.d(TAG, String.format("    %s", new Object[]{lineArray[i]}));
                        i++;
                    }
                    Log.d(TAG, String.format("%s[%s]%s[%s]", new Object[]{fileName, stackTraceElement.getMethodName(), Integer.valueOf(stackTraceElement.getLineNumber()), "-----------------------------------------------------------------------------------------"}));
                }
            } catch (Exception e) {
                // If reading the stack or formatting fails, the message is still logged, just
                // without caller details.
                Log.d(TAG, String.format("--[%s]", new Object[]{str}));
            }
        }
    }

    public static void debug(String tag, String msg) {
        printLog(Log.DEBUG, tag, msg);
    }

    public static void debug(String msg) {
        printLog(Log.DEBUG, null, msg);
    }

    public static void warn(String tag, String msg) {
        printLog(Log.WARN, tag, msg);
    }

    public static void error(String msg) {
        printLog(Log.ERROR, null, msg);
    }

    public static void error(String tag, String msg) {
        printLog(Log.ERROR, tag, msg);
    }
}
