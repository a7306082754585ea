/*
 * Calls a content provider method with retries and reports security failures to Answers and
 * AnalyticsLogger. markStartTime sets the reference time. callProvider measures the span of the
 * first reported failure from it, and reports later failures with the URI only.
 */
package net.vallara.common.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Logger;

import net.vallara.common.analytics.AnalyticsLogger;

public class ContentProviderHelper {
    private static boolean securityExceptionReported = false;
    private static long startTime = 0;

    /**
     * Makes up to three attempts and returns the first non-null Bundle, or null. A
     * SecurityException is counted and retried, and an IllegalArgumentException stops the loop at
     * once. A null result waits 3 ms before the next attempt, also after the last one.
     */
    public static Bundle callProvider(Context context, Uri uri, String method, Bundle extras) {
        Bundle bundle = null;
        int securityExceptionTime = 0;
        for (int i = 0; i < 3; i++) {
            try {
                bundle = context.getApplicationContext().getContentResolver().call(uri, method, null, extras);
            } catch (SecurityException e) {
                securityExceptionTime++;
            } catch (IllegalArgumentException e) {
                break;
            }
            if (bundle != null) {
                break;
            } else {
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        if (securityExceptionTime != 0) {
            if (!securityExceptionReported) {
                securityExceptionReported = true;
                // Counts whole seconds since markStartTime. If that was never called, startTime is
                // 0 and the span runs from the epoch.
                long failDuration = (System.currentTimeMillis() - startTime) / 1000;
                String timeUnit = "s";
                // Buckets the span. Under a minute it is tens of seconds (45 s gives 4s). Under an
                // hour it is tens of minutes (150 s gives 2 minutes, then 0m). Under a day it is
                // halved hours (7200 s gives 2 h, then 1h). Otherwise it is whole days (172800 s
                // gives 2d).
                if (failDuration >= 60) {
                    failDuration /= 60;
                    timeUnit = "m";
                    if (failDuration >= 60) {
                        failDuration /= 60;
                        timeUnit = "h";
                        if (failDuration >= 24) {
                            failDuration /= 24;
                            timeUnit = "d";
                        } else {
                            failDuration /= 2;
                        }
                    } else {
                        failDuration /= 10;
                    }
                } else {
                    failDuration /= 10;
                }

                try {
                    // Answers failures are caught and logged so the AnalyticsLogger event below is
                    // still sent. The Answers attribute name carries the unit suffix, such as
                    // TimeSpanm, while the AnalyticsLogger key does not.
                    Answers.getInstance().logCustom(new CustomEvent("ContentProviderUtils_Failed")
                            .putCustomAttribute("Reason", "SecurityException" + String.valueOf(securityExceptionTime))
                            .putCustomAttribute("TimeSpan" + String.valueOf(timeUnit), failDuration + timeUnit)
                            .putCustomAttribute("FirstUri", uri.toString()));
                } catch (Throwable itemThrowable) {
                    Logger.error(itemThrowable.getMessage());
                }
                AnalyticsLogger.logEvent("ContentProviderUtils_Failed",
                        "Reason", "SecurityException" + String.valueOf(securityExceptionTime),
                        "TimeSpan", failDuration + timeUnit,
                        "FirstUri", uri.toString());
            } else {
                try {
                    Answers.getInstance().logCustom(new CustomEvent("ContentProviderUtils_Failed")
                            .putCustomAttribute("Reason", "SecurityException" + String.valueOf(securityExceptionTime))
                            .putCustomAttribute("ErrorUri", uri.toString()));
                } catch (Throwable itemThrowable) {
                    Logger.error(itemThrowable.getMessage());
                }
                AnalyticsLogger.logEvent("ContentProviderUtils_Failed",
                        "Reason" , "SecurityException" + String.valueOf(securityExceptionTime),
                        "ErrorUri", uri.toString());
            }
        }
        return bundle;
    }

    public static Bundle callProvider(Uri uri, String method, Bundle extras) {
        return callProvider(AppContext.getContext(), uri, method, extras);
    }

    public static void markStartTime() {
        startTime = System.currentTimeMillis();
    }
}
