package net.vallara.ads.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.core.CrashlyticsCore;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public final class Logger {
    private static boolean checked = false;
    private static boolean debuggable = false;
    private static int logLevel = LogLevel.AUTO;

    static final class LogLevel {
        public static final int AUTO = 1;
        public static final int DISABLED = 3;
        public static final int ENABLED = 2;
        private static final int[] VALUES = new int[]{AUTO, ENABLED, DISABLED};
    }

    private static void println(int i, String str, String str2) {
        if (isLoggable()) {
            Log.println(i, str, str2);
        }
    }

    public static void debug(String str) {
        println(Log.DEBUG, "DefaultTag", str);
    }

    public static void verbose(String str, String str2) {
        println(Log.VERBOSE, str, str2);
    }

    public static boolean isLoggable() {
        if (logLevel == LogLevel.AUTO) {
            return isDebuggable();
        }
        return logLevel == LogLevel.ENABLED;
    }

    public static void info(String str) {
        println(Log.INFO, "DefaultTag", str);
    }

    public static void debug(String str, String str2) {
        println(Log.DEBUG, str, str2);
    }

    // Debug-signed builds and "develop" version names count as debuggable.
    public static boolean isDebuggable() {
        if (checked) {
            return debuggable;
        }
        Context context = AppContext.getContext();
        if (context == null) {
            return false;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            byte[] toByteArray = packageInfo.signatures[0].toByteArray();
            boolean z = (TextUtils.isEmpty(packageInfo.versionName) || !packageInfo.versionName.endsWith("develop")) ? false : true;
            debuggable = ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(toByteArray))).getIssuerDN().toString().contains("Android Debug");
            debuggable = z | debuggable;
            checked = true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable th) {
            }
        }
        return debuggable;
    }

    public static void warn(String str) {
        println(Log.WARN, "DefaultTag", str);
    }

    public static void info(String str, String str2) {
        println(Log.INFO, str, str2);
    }

    public static void error(String str) {
        println(Log.ERROR, "DefaultTag", str);
    }

    public static void warn(String str, String str2) {
        println(Log.WARN, str, str2);
    }

    public static void logAd(String str) {
        println(Log.INFO, "GoldenEyeAd", str);
    }

    public static void error(String str, String str2) {
        println(Log.ERROR, str, str2);
    }

    public static void logAdChance(String str) {
        println(Log.INFO, "GoldenEyeAdChance", str);
    }

    public static void logConfig(String str, String str2) {
        logConfigLine(str);
        if (str2 != null && isDebuggable()) {
            for (int i = 0; i < str2.length(); i += 4000) {
                int i2 = i + 4000;
                logConfigLine(str2.length() <= i2 ? str2.substring(i, str2.length()) : str2.substring(i, i2));
            }
            logConfigLine("log config end");
        }
    }

    public static void logWarning(String str) {
        println(Log.INFO, "GoldenEyeWarning", str);
    }

    private static void logConfigLine(String str) {
        println(Log.INFO, "GoldenEyeConfig", str);
    }
}
