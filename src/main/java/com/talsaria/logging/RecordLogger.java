/*
 * Sends analytics events through AnalyticsLogger, either as a single-parameter record event or as
 * any event whose parameters come from a JSON object.
 */
package com.talsaria.logging;

import net.vallara.common.analytics.AnalyticsLogger;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Records what happened (mostly errors) as one analytics event, RECORD_EVENT, whose RECORD_KEY
 * parameter tells what it was.
 */
public final class RecordLogger {
    public static final String RECORD_EVENT = "CG_Record";
    public static final String RECORD_KEY = "record";

    /**
     * Every record shares one event name, so records differ only by the value under RECORD_KEY.
     */
    public static void log(String record) {
        AnalyticsLogger.logEvent(RECORD_EVENT, RECORD_KEY, record);
    }

    /** Logs the event with the object's fields as its parameters. */
    public static void log(String eventId, JSONObject params) {
        Map<String, String> values = new HashMap<>();
        Iterator<String> keys = params.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // String.valueOf keeps numbers and booleans in text form, and passes nested objects or
            // arrays as their JSON text.
            values.put(key, String.valueOf(params.opt(key)));
        }
        AnalyticsLogger.logEvent(eventId, values);
    }
}
