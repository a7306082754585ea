/*
 * Small process-level helpers: they turn a file URL into a path, read Android system properties
 * through the getprop command, run optional code while remembering labels that hit missing classes
 * or fields, and find the current process name to tell the main process apart. Failures are
 * swallowed and mostly reported to Crashlytics. Errors from the reporter itself are ignored.
 */
package net.vallara.ads.common.util;

import com.crashlytics.android.core.CrashlyticsCore;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SystemUtils {
    private static String fileProtocol = "file";

    /**
     * Labels of tasks that failed with NoClassDefFoundError or NoSuchFieldError; runSafely skips
     * these for the rest of the process.
     */
    private static Set<String> noClassNames = new HashSet<>();

    public static String getFilePath(String connectionString) {
        try {
            URL url = new URL(connectionString);
            String protocol = url.getProtocol();
            if (fileProtocol.equalsIgnoreCase(protocol)) {
                return url.getFile();
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable t) {
            }
        }
        return null;
    }

    /**
     * Runs getprop and returns the first non-empty output line. No output, only blank lines or any
     * exception yields defaultValue.
     */
    public static String getSystemProperty(String propName, String defaultValue) {
        String line;
        try {
            Process p = Runtime.getRuntime().exec("getprop " + propName);
            BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
            while ((line = input.readLine()) != null) {
                if (!line.isEmpty()) {
                    return line;
                }
            }
            input.close();
            return defaultValue;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    // Runs the task unless its label is known to hit a missing class or field; such labels are remembered and skipped later.
    public static void runSafely(Runnable runnable, String label) {
        if (noClassNames.contains(label)) {
            return;
        }
        try {
            runnable.run();
        } catch (NoClassDefFoundError | NoSuchFieldError e) {
            noClassNames.add(label);
        } catch (Throwable t) {
            try {
                CrashlyticsCore.getInstance().logException(t);
            } catch (Throwable t2) {
            }
        }
    }

    /**
     * The main process is the one named after the package; a null process name gives false.
     */
    public static boolean isMainProcess(Context context) {
        return context.getPackageName().equals(getProcessName(context));
    }

    private static String cachedProcessName = "";

    /**
     * Caches the first name found. A null or empty result is stored too but fails the isEmpty
     * check, so the lookup runs again on the next call.
     */
    public static String getProcessName(Context context) {
        if (!TextUtils.isEmpty(cachedProcessName)) {
            return cachedProcessName;
        }
        String processName = null;
        try {
            File file = new File("/proc/" + android.os.Process.myPid() + "/" + "cmdline");
            BufferedReader mBufferedReader = new BufferedReader(new FileReader(file));
            // cmdline uses NUL separators and has no newline; trim strips trailing NULs along with
            // whitespace. A null readLine result throws, and the ActivityManager scan below is
            // then used instead.
            processName = mBufferedReader.readLine().trim();
            mBufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable t) {
            }
        }
        try {
            if (TextUtils.isEmpty(processName)) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
                if (processInfos != null) {
                    int pid = android.os.Process.myPid();
                    for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                        if (processInfo.pid == pid) {
                            processName = processInfo.processName;
                            break;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            try {
                CrashlyticsCore.getInstance().logException(t);
            } catch (Throwable ttt) {
            }
        }
        cachedProcessName = processName;
        return processName;
    }

}
