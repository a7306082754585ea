package net.vallara.logevent.inner;

import com.tormerio.commons.event.Event;
import com.tormerio.commons.event.EventCenter;
import com.tormerio.commons.event.EventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

    private static final List<OnSessionStartListener> startListeners = new CopyOnWriteArrayList<>();
    private static final List<OnSessionEndListener> endListeners = new CopyOnWriteArrayList<>();
    private static boolean observing;

    static synchronized void addListeners(OnSessionStartListener start, OnSessionEndListener end) {
        startListeners.add(start);
        endListeners.add(end);
        if (!observing) {
            observing = true;
            EventListener listener = new EventListener() {
                @Override
                public void onReceive(String name, Event event) {
                    if ("hs.diverse.session.SESSION_START".equals(name)) {
                        for (OnSessionStartListener l : startListeners) {
                            l.onSessionStart();
                        }
                    } else {
                        for (OnSessionEndListener l : endListeners) {
                            l.onSessionEnd();
                        }
                    }
                }
            };
            EventCenter.addObserver("hs.diverse.session.SESSION_START", listener);
            EventCenter.addObserver("hs.diverse.session.SESSION_END", listener);
        }
    }
}
