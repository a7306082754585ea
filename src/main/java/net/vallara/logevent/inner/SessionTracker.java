/*
 * Turns the framework's session-start and session-end events into calls on two listeners set by
 * the event store. The fields are static, so the latest setListeners call decides who is told.
 */
package net.vallara.logevent.inner;

import com.tormerio.commons.util.Event;
import com.tormerio.commons.event.EventCenter;
import com.tormerio.commons.event.EventListener;

/**
 * Tells the event store when the app's session starts and ends, from the framework's session
 * events.
 */
public final class SessionTracker {
    public interface OnSessionStartListener {
        void onSessionStart();
    }

    public interface OnSessionEndListener {
        void onSessionEnd();
    }

    private static OnSessionStartListener startListener;
    private static OnSessionEndListener endListener;

    private static final EventListener sessionListener = new EventListener() {
        @Override
        public void onReceive(String name, Event event) {
            // Only start and end are registered, so any other name is taken as the end.
            if ("hs.diverse.session.SESSION_START".equals(name)) {
                startListener.onSessionStart();
            } else {
                endListener.onSessionEnd();
            }
        }
    };

    static synchronized void setListeners(OnSessionStartListener start, OnSessionEndListener end) {
        startListener = start;
        endListener = end;
        // The observers are added after both listeners are stored, so an event that arrives right
        // away already finds them.
        EventCenter.addObserver("hs.diverse.session.SESSION_START", sessionListener);
        EventCenter.addObserver("hs.diverse.session.SESSION_END", sessionListener);
    }
}
