/*
 * Keeps one shared record of whether an app session is open and how many activities are started.
 * startSession marks the session open and tells every listener, and a repeated start while a
 * session is open only logs a warning. endSession resets the count and the flag. Listeners are
 * told only about starts.
 */
package net.vallara.internal.service.support;

import android.util.Log;

import net.vallara.internal.service.Services;

import java.util.ArrayList;

public final class SessionManager {
    /**
     * Public and unsynchronized; startSession notifies a copy, so a listener can add or remove
     * listeners while being notified.
     */
    public ArrayList<SessionListener> listeners = new ArrayList<>();
    private ArrayList<Object> pendingObjects = new ArrayList<>();
    private boolean sessionActive;
    /**
     * Changed only by SessionLifecycleCallbacks and reset to zero by endSession.
     */
    int activityCount;

    private SessionManager() {
        sessionActive = false;
    }

    private static SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }

    /**
     * Not synchronized, unlike endSession, so it relies on being called from the lifecycle
     * thread.
     */
    public final void startSession() {
        if (sessionActive) {
            AcbLogger.log(Services.getContext(), Log.WARN, "startSession(), duplicated session START!, thread id = " + Thread.currentThread().getId());
            return;
        }

        sessionActive = true;
        AcbLogger.log(Services.getContext(), Log.DEBUG, "startSession(), notify session start");

        // Iterates a copy so changes to listeners made during notification cannot break the loop.
        ArrayList<SessionListener> list = new ArrayList<SessionListener>(listeners);
        for (SessionListener listener : list) {
            listener.onSessionStart();
        }
    }

    public synchronized final void endSession() {
        // Resetting the count together with the flag lets the next activity start open a new
        // session.
        activityCount = 0;

        sessionActive = false;
        AcbLogger.log(Services.getContext(), Log.DEBUG, "endSession(), notify session end");

        ArrayList<Object> list = new ArrayList<Object>(pendingObjects);
        for (Object object : list) {

        }
    }

    /**
     * Implemented by RegionRefreshListener, which runs country detection each time a session
     * starts.
     */
    public interface SessionListener {
        public void onSessionStart();

    }

}
