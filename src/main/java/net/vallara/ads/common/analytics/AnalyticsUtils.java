/*
 * Forwards events to AnalyticsLogger, and silently skips them when that logger class cannot be
 * loaded.
 */
package net.vallara.ads.common.analytics;

import java.util.Map;

import net.vallara.common.analytics.AnalyticsLogger;

public final class AnalyticsUtils {
    public static void track(String event, Map<String, Object> params) {
        if (!isAnalyticsAvailable())
            return;

        AnalyticsLogger.logLibraryEvent(event, params);
    }

    private static boolean isAnalyticsAvailable() {
        try {
            // Referencing the class makes the runtime load it; if the class is missing, the error
            // that results is caught as a Throwable.
            AnalyticsLogger.class.getSimpleName();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
