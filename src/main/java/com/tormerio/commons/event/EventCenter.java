/*
 * Every call goes to one static EventManager created with the class, so all observers and senders
 * in the process meet on the same instance.
 */
package com.tormerio.commons.event;

import com.tormerio.commons.util.Event;

/**
 * The process-wide event bus. Listeners are called on the thread that sends the event.
 */
public final class EventCenter {
    private static final EventManager eventManager = new EventManager();

    private EventCenter() {
    }

    /**
     * Registration is keyed by event name. One listener can observe several names and can be
     * removed per name or from all of them at once.
     */
    public static void addObserver(String eventName, EventListener listener) {
        eventManager.addListener(eventName, listener);
    }

    public static void removeObserver(String eventName, EventListener listener) {
        eventManager.removeListener(eventName, listener);
    }

    /**
     * Removes the listener from every event it observes.
     */
    public static void removeObserver(EventListener listener) {
        eventManager.removeListener(listener);
    }

    /**
     * Sends an event without payload; listeners receive null.
     */
    public static void sendEvent(String eventName) {
        eventManager.fireEvent(eventName, null);
    }

    /**
     * Delivers like sendEvent but with the given payload, which may itself be null.
     */
    public static void broadcast(String eventName, Event event) {
        eventManager.fireEvent(eventName, event);
    }
}
