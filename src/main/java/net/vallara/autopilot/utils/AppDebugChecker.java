/*
 * Static helpers for app and device state: handler creation, null fallback, guarded broadcasts,
 * random sampling, the debuggable flag, a locale tag, network state and main-process detection.
 * The only state a method reads back is the cached debuggable flag.
 */
package net.vallara.autopilot.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class AppDebugChecker {
    private static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private static Boolean debuggableCache = null;

    /**
     * Binds to the calling thread's looper when it has one, else to the main looper, so it also
     * works from threads without a looper.
     */
    public static Handler createMainHandler() {
        if (Looper.myLooper() == null) {
            return new Handler(Looper.getMainLooper());
        } else {
            return new Handler(Looper.myLooper());
        }
    }

    public static <T> T firstNonNull(T first, T second) {
        if (first == null) {
            return second;
        } else {
            return first;
        }
    }

    /**
     * Any exception from sendBroadcast is printed and swallowed, so the caller never sees a
     * failure.
     */
    public static void sendBroadcastSafe(final Context context, final Intent intent) {
        try {
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Math.random is in [0, 1), so 0.25 returns true about a quarter of the time, and any value of
     * 1 or more always returns true.
     */
    public static boolean isWithinProbability(float probability) {
        return Math.random() <= probability;
    }

    /**
     * The first answer from a non-null context is cached for the process. A null context returns
     * false without caching, so a later call can still compute the real flag.
     */
    public static boolean isDebuggable(Context context) {
        if (debuggableCache != null) {
            return debuggableCache;
        }
        if (context == null) {
            return false;
        }
        boolean debug = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        debuggableCache = debug;
        return debug;
    }

    public static boolean isRuleKey(String key) {
        return key != null && key.startsWith("rule-");
    }

    public static String getLocaleTag() {
        Locale locale = Locale.getDefault();

        if (locale == null) {
            return "";
        }

        String localeStr = locale.toString();
        // "zh_TW" and "zh_HK" give "zh-hk", and any other "zh_" locale such as "zh_CN" gives
        // "zh-cn". Every other locale gives its bare language, for example "en" for "en_US".
        if (localeStr.contains("zh_")) {
            return (localeStr.contains("zh_TW") || localeStr.contains("zh_HK")) ? "zh-hk" : "zh-cn";
        }
        return Locale.getDefault().getLanguage();
    }

    public static String getPermissionName(final Context context) {
        return context.getPackageName() + ".permission.FRAMEWORK_SECURITY";
    }

    public static boolean isNetworkConnected(Context context) {
        try {
            if (context != null) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                return networkInfo != null && networkInfo.isConnected();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * An unknown process name counts as the main process, so callers default to main-process
     * behavior.
     */
    public static boolean isMainProcess(Context context) {
        String processName = getProcessName(context);
        if (TextUtils.isEmpty(processName)) {
            return true;
        } else {
            return TextUtils.equals(processName, context.getPackageName());
        }
    }

    private static String getProcessName(Context context) {
        String processName = null;
        try {
            // cmdline ends in NUL characters, which trim removes because it strips every char at
            // or below space. Any read error, including a null line, leaves the name null and
            // falls back to ActivityManager.
            File file = new File("/proc/" + android.os.Process.myPid() + "/cmdline");
            BufferedReader mBufferedReader = new BufferedReader(new FileReader(file));
            processName = mBufferedReader.readLine().trim();
            mBufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(processName)) {
            // Scans the running processes for this pid; if none matches or the list is null, the
            // result stays null or empty.
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> l = activityManager.getRunningAppProcesses();
            if (l != null) {
                Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
                int pid = android.os.Process.myPid();
                while (i.hasNext()) {
                    ActivityManager.RunningAppProcessInfo info = i.next();
                    if (info.pid == pid) {
                        processName = info.processName;
                        break;
                    }
                }
            }
        }
        return processName;
    }

}
