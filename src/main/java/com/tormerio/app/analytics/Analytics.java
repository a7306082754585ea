/*
 * Logs an event by ID through AnalyticsLogger, building a fresh empty parameter map on each call.
 */
package com.tormerio.app.analytics;

import net.vallara.common.analytics.AnalyticsLogger;

import java.util.HashMap;
import java.util.Map;

public final class Analytics {
    public static void logEvent(String eventId) {
        Map<String, String> nil = new HashMap<>();
        AnalyticsLogger.logEvent(eventId, nil);
    }
}
