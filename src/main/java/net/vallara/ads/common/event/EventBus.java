/*
 * Exposes one process-wide EventDispatcher through static methods, serializing subscribe and
 * unsubscribe calls on the EventBus class lock.
 */
package net.vallara.ads.common.event;

public final class EventBus {
    private static final EventDispatcher dispatcher = new EventDispatcher();

    public static synchronized void subscribe(String str, EventListener eventListener) {
        dispatcher.addListener(str, eventListener);
    }

    public static synchronized void unsubscribe(EventListener eventListener) {
        dispatcher.removeListener(eventListener);
    }
}
