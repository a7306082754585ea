/*
 * Forwards every event straight to AutopilotEvents. The plain variants pass a null value and the
 * value variants box the double.
 */
package com.talsaria.autopilot;

import net.vallara.autopilot.AutopilotEvents;

/**
 * The app's autopilot events: app events and topic events, with an optional value.
 */
public final class EventTracker {
    /** How long an event counts for a topic; the engine keeps each for the user's lifetime. */
    public enum EventScope {
        LifeTime
    }

    /**
     * A single shared instance, though every logging method is static.
     */
    private static final EventTracker instance = new EventTracker();

    public static EventTracker getInstance() {
        return instance;
    }

    public static void logEvent(String eventName) {
        // Null marks an event that carries no value, not a value of 0.
        AutopilotEvents.logAppEvent(eventName, null);
    }

    public static void logValue(String eventName, double value) {
        AutopilotEvents.logAppEvent(eventName, value);
    }

    public static void logTopicEvent(String topicId, String eventName, EventScope scope) {
        AutopilotEvents.logTopicEvent(topicId, eventName, null);
    }

    public static void logTopicValue(String topicId, String eventName, double value, EventScope scope) {
        AutopilotEvents.logTopicEvent(topicId, eventName, value);
    }
}
