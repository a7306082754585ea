/*
 * Wraps android.util.Log with a global switch: in AUTO mode messages print only when the app
 * counts as debuggable, in ENABLED mode always, in DISABLED mode never. Fixed tags group ad,
 * ad-chance, warning and config messages. Debuggability comes from the package signature and
 * version name and is cached after the first successful check.
 */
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

    private static void println(int priority, String tag, String message) {
        if (isLoggable()) {
            // Every public method goes through here, so isLoggable gates all output.
            Log.println(priority, tag, message);
        }
    }

    public static void debug(String message) {
        println(Log.DEBUG, "DefaultTag", message);
    }

    public static void verbose(String tag, String message) {
        println(Log.VERBOSE, tag, message);
    }

    public static boolean isLoggable() {
        if (logLevel == LogLevel.AUTO) {
            return isDebuggable();
        }
        return logLevel == LogLevel.ENABLED;
    }

    public static void info(String message) {
        println(Log.INFO, "DefaultTag", message);
    }

    public static void debug(String tag, String message) {
        println(Log.DEBUG, tag, message);
    }

    // Debug-signed builds and "develop" version names count as debuggable.
    public static boolean isDebuggable() {
        // A result is cached only after a successful check; a null context or an exception leaves
        // checked false, so the next call tries again.
        if (checked) {
            return debuggable;
        }
        Context context = AppContext.getContext();
        if (context == null) {
            return false;
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signing certificate is examined.
            byte[] signature = packageInfo.signatures[0].toByteArray();
            boolean developVersion = (TextUtils.isEmpty(packageInfo.versionName) || !packageInfo.versionName.endsWith("develop")) ? false : true;
            // A debug keystore's issuer name contains Android Debug, which marks debug-signed
            // builds.
            debuggable = ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(signature))).getIssuerDN().toString().contains("Android Debug");
            // Either condition is enough; for example a release-signed build named 1.0-develop
            // counts as debuggable.
            debuggable = developVersion | debuggable;
            checked = true;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        }
        return debuggable;
    }

    public static void warn(String message) {
        println(Log.WARN, "DefaultTag", message);
    }

    public static void info(String tag, String message) {
        println(Log.INFO, tag, message);
    }

    public static void error(String message) {
        println(Log.ERROR, "DefaultTag", message);
    }

    public static void warn(String tag, String message) {
        println(Log.WARN, tag, message);
    }

    public static void logAd(String message) {
        println(Log.INFO, "GoldenEyeAd", message);
    }

    public static void error(String tag, String message) {
        println(Log.ERROR, tag, message);
    }

    public static void logAdChance(String message) {
        println(Log.INFO, "GoldenEyeAdChance", message);
    }

    public static void logConfig(String title, String config) {
        logConfigLine(title);
        // The title line follows isLoggable, but the chunks need isDebuggable, so in ENABLED mode
        // on a non-debuggable app only the title prints.
        if (config != null && isDebuggable()) {
            // Logcat truncates long entries, so the config is split into 4000-character chunks;
            // 9000 characters give chunks of 4000, 4000 and 1000.
            for (int i = 0; i < config.length(); i += 4000) {
                int end = i + 4000;
                logConfigLine(config.length() <= end ? config.substring(i, config.length()) : config.substring(i, end));
            }
            logConfigLine("log config end");
        }
    }

    public static void logWarning(String message) {
        println(Log.INFO, "GoldenEyeWarning", message);
    }

    private static void logConfigLine(String message) {
        println(Log.INFO, "GoldenEyeConfig", message);
    }
}
