/*
 * Fans each analytics event out to up to three back ends. init() must run first to create the
 * Flurry and event-store loggers and to register for the framework's session-start and session-end
 * events. Every logEvent overload turns its parameters into a String map and ends in the Map
 * version, which skips any back end not yet created. The Facebook logger is static and always
 * receives the event. Session events start or stop Flurry's session against the context saved in
 * init.
 */
package net.vallara.common.analytics;

import android.content.Context;

import com.tormerio.commons.util.Event;
import com.tormerio.commons.event.EventCenter;
import com.tormerio.commons.event.EventListener;

import java.util.HashMap;
import java.util.Map;

import net.vallara.common.analytics.events.FacebookEventLogger;
import net.vallara.common.analytics.events.FlurryLogger;
import net.vallara.trident.AcbAPTrident;

/**
 * The app's analytics: each event goes to Flurry (stored while offline, replayed later), the
 * Facebook logger and the event store (Trident).
 */
public final class AnalyticsLogger {
    static FlurryLogger flurryLogger;
    static AcbAPTrident trident;
    private static Context appContext;

    /** Starts and stops the Flurry session with the app's session. */
    private static final EventListener sessionListener = new EventListener() {
        @Override
        public void onReceive(String name, Event event) {
            // The listener is registered only for start and end, so any name other than start is
            // treated as the end.
            if ("hs.diverse.session.SESSION_START".equals(name)) {
                flurryLogger.startSession(appContext);
            } else {
                flurryLogger.stopSession();
            }
        }
    };

    /** Creates the back ends and follows the app's sessions; called once from the Application. */
    public static void init(Context context) {
        // The context and Flurry logger are set before the observers are added, because the
        // listener uses both as soon as a session event arrives.
        appContext = context;
        flurryLogger = new FlurryLogger(context);
        trident = new AcbAPTrident(context);
        EventCenter.addObserver("hs.diverse.session.SESSION_START", sessionListener);
        EventCenter.addObserver("hs.diverse.session.SESSION_END", sessionListener);
    }

    public static void logEvent(String eventId, Map<String, String> params) {
        // The null checks make calls made before init skip Flurry and the event store while still
        // reaching Facebook.
        if (flurryLogger != null) {
            flurryLogger.logEvent(eventId, params);
        }
        FacebookEventLogger.logEvent(eventId, params);
        if (trident != null) {
            trident.logEvent(eventId, params, null);
        }
    }

    /** Parameters as key, value, key, value... */
    public static void logEvent(String eventId, String... keyValues) {
        Map<String, String> params = new HashMap<>();
        // An odd trailing key is dropped: ("a","1","b") gives {a=1}. A repeated key keeps its last
        // value.
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            params.put(keyValues[i], keyValues[i + 1]);
        }
        logEvent(eventId, params);
    }

    public static void logLibraryEvent(String eventId, Map<String, Object> params) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // String.valueOf turns a null value into the text "null", so no entry is dropped.
            values.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        logEvent(eventId, values);
    }
}
