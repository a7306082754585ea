/*
 * Static logging and assertion helpers that write to Android's Log under tag, with all output
 * gated by loggingEnabled. Each logging method creates a Throwable to read its caller's file,
 * method and line from the stack, and records that file in lastFileName so logStack can indent
 * repeats. startTiming and endTiming share startTime and lastTime to report milliseconds since the
 * previous call and since the start. assertFailed and assertCondition always try to log, then
 * throw AssertionError only in a debuggable app with assertionsEnabled set.
 */
package net.vallara.autopilot.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

public final class DebugLog {

    public static boolean loggingEnabled = false;
    /**
     * Affects only whether a failure throws; logging a failed assertion depends on loggingEnabled
     * alone.
     */
    public static boolean assertionsEnabled = true;
    public static boolean verbose = false;
    public static String tag = "LibAutopilot";
    /**
     * Both are set at class load, so an endTiming without a prior startTiming measures from class
     * initialization.
     */
    static long startTime = System.nanoTime();
    static long lastTime = System.nanoTime();
    /**
     * Width that endTiming left-justifies the caller text to, so the timing columns line up.
     */
    static int columnWidth = 130;
    static String lastFileName = "";

    private static String spaces(final int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; ++i) {
            builder.append(" ");
        }
        return builder.toString();
    }

    /**
     * Outside a debuggable app, or with assertionsEnabled false, this only logs and returns, so
     * callers still run their own failure path afterwards.
     */
    public static void assertFailed(final Context context, final String assertDesc) {
        DebugLog.logMessage("LibAutoPilot " + "assertDesc:" + assertDesc);
        // Inside logStack, frame 1 is this method, so the frames listed after it start with the
        // caller of assertFailed.
        logStack("assertDesc:" + assertDesc);
        if (AppDebugChecker.isDebuggable(context) && assertionsEnabled) {
            throw new AssertionError(assertDesc);
        }
    }

    public static void assertCondition(final Context context, final boolean condition, final String assertDesc) {
        if (!condition) {
            DebugLog.logMessage("LibAutoPilot " + "assertDesc:" + assertDesc);
            logStack("assertDesc:" + assertDesc);
            if (AppDebugChecker.isDebuggable(context) && assertionsEnabled) {
                throw new AssertionError(assertDesc);
            }
        }
    }

    public static void logMarker(String message) {
        if (loggingEnabled) {
            try {
                // Index 0 of a fresh Throwable's stack is this method, so index 1 is the code that
                // called it. If the stack is too short, the catch falls back to a marker with no
                // location.
                StackTraceElement[] callStack = (new Throwable()).getStackTrace();
                StackTraceElement stackTraceElement = callStack[1];
                final String className = stackTraceElement.getFileName();
                lastFileName = className;
                Log.d(tag, " ");
                Log.d(tag, " ");
                Log.d(tag, " ");
                Log.d(tag, " ");
                Log.d(tag, String.format("-----========[%s][%s]%s[%s]==========----------------------------------", className, stackTraceElement.getMethodName(), stackTraceElement.getLineNumber(), message));
                Log.d(tag, " ");
                Log.d(tag, " ");
                Log.d(tag, " ");
            } catch (Exception e) {
                Log.d(tag, " ");
                Log.d(tag, " ");
                Log.d(tag, " ");
                Log.d(tag, " ");
                Log.d(tag, "-----==================----------------------------------");
                Log.d(tag, " ");
                Log.d(tag, " ");
                Log.d(tag, " ");
            }
        }
    }

    public static void logMessage(String message) {
        if (loggingEnabled) {
            try {
                StackTraceElement[] callStack = (new Throwable()).getStackTrace();
                StackTraceElement stackTraceElement = callStack[1];
                String className = stackTraceElement.getFileName();
                lastFileName = className;

                // A multi-line message is framed by dashed lines carrying the caller location,
                // with each of its lines indented by four spaces. A message made only of line
                // breaks splits into no parts and logs nothing.
                String[] contents = message.split("\\n");
                if (contents.length == 1) {
                    Log.d(tag, String.format("%s[%s]%s[%s]", className, stackTraceElement.getMethodName(), stackTraceElement.getLineNumber(), message));
                } else if (contents.length > 1) {
                    Log.d(tag, String.format("%s[%s]%s[%s]", className, stackTraceElement.getMethodName(), stackTraceElement.getLineNumber(), "-----------------------------------------------------------------------------------------"));
                    for (String c : contents) {
                        Log.d(tag, String.format("    %s", c));
                    }
                    Log.d(tag, String.format("%s[%s]%s[%s]", className, stackTraceElement.getMethodName(), stackTraceElement.getLineNumber(), "-----------------------------------------------------------------------------------------"));
                }
            } catch (Exception e) {
                // Also reached for a null message, whose split throws, so it is logged as
                // "--[null]".
                Log.d(tag, String.format("--[%s]", message));
            }
        }
    }

    public static void startTiming(String message) {
        // Timing is reset even when logging is off, so endTiming's return value stays meaningful
        // without any output.
        startTime = System.nanoTime();
        lastTime = startTime;
        if (loggingEnabled) {
            try {
                StackTraceElement[] callStack = (new Throwable()).getStackTrace();
                StackTraceElement stackTraceElement = callStack[1];
                final String className = stackTraceElement.getFileName();
                lastFileName = className;
                Log.d(tag, String.format("--%s[%s]%s[%s]", className, stackTraceElement.getMethodName(), stackTraceElement.getLineNumber(), "StartTiming ===================== " + message));
            } catch (Exception e) {
                Log.d(tag, String.format("--StartTiming..."));
            }
        }
    }

    public static float endTiming(String message) {
        // Converts nanoseconds to milliseconds truncated to two decimals. For example, 12,345,678
        // ns gives 12.345678 ms; times 100 that is 1234.5678, cast to int 1234, and divided by 100
        // it becomes 12.34.
        float deltaTime = (int) ((float) (System.nanoTime() - lastTime) / 1000 / 1000 * 100) / (float) 100;
        // lastTime advances on every call, so consecutive endTiming calls report lap times while
        // totalTime keeps counting from startTiming.
        lastTime = System.nanoTime();
        float totalTime = (int) ((float) (lastTime - startTime) / 1000 / 1000 * 100) / (float) 100;
        if (loggingEnabled) {
            try {
                StackTraceElement[] callStack = (new Throwable()).getStackTrace();
                StackTraceElement stackTraceElement = callStack[1];
                final String className = stackTraceElement.getFileName();
                lastFileName = className;
                final String logMsg = String.format("      %s[%s] %s [%s] --> ", className, stackTraceElement.getMethodName(), stackTraceElement.getLineNumber(), message);
                // The left-justified caller text is padded to columnWidth characters, and longer
                // text is not cut.
                Log.d(tag, String.format("%-" + columnWidth + "s in %-10s ms,  total: %-10s ms", logMsg, deltaTime, totalTime));
            } catch (Exception e) {
                Log.d(tag, String.format("-- in %-10s ms,  total: %-10s ms", deltaTime, totalTime));
            }
        }
        return totalTime;
    }

    private static void logStack(String message) {
        if (loggingEnabled) {
            try {
                StackTraceElement[] callStack = (new Throwable()).getStackTrace();
                StackTraceElement stackTraceElement = callStack[1];
                String className = stackTraceElement.getFileName();
                // the same file as the previous line is indented instead of repeated
                if (TextUtils.isEmpty(className) || !className.equalsIgnoreCase(lastFileName)) {
                    lastFileName = className;
                } else {
                    className = spaces(lastFileName.length());
                }

                Log.d(tag, message + " " + String.format("--%s[%s]%s[%s]", className, stackTraceElement.getMethodName(), stackTraceElement.getLineNumber(), message));
                // Starts at 2 because frame 0 is logStack and frame 1 was printed above. Deeper
                // frames are indented by the width of lastFileName plus "-- ".
                for (int stackIndex = 2; stackIndex < callStack.length; stackIndex++) {
                    stackTraceElement = callStack[stackIndex];
                    className = spaces((lastFileName + "-- ").length()) + stackTraceElement.getFileName();
                    Log.d(tag, message + " " + String.format("%s[%s]%s", className, stackTraceElement.getMethodName(), stackTraceElement.getLineNumber()));
                }
                // The reported length leaves out logStack's own frame.
                Log.d(tag, message + " " + String.format("-- stack end!!--length:[%s]", callStack.length - 1));
            } catch (Exception e) {
                Log.d(tag, String.format("--[%s]", message));
            }
        }
    }
}
