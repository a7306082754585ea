/*
 * Keeps a registry from event names to listener lists and delivers each event to the listeners
 * registered under its name. The outer map is guarded by its own lock, and each ListenerList
 * guards its own contents. fireEvent holds each lock only long enough to take a snapshot, so
 * listeners run with no lock held. fireEventOnMainThread routes delivery through the main looper
 * and holds its caller until delivery is done.
 */
package com.tormerio.commons.event;

import android.os.Handler;
import android.os.Looper;

import com.tormerio.commons.util.Event;
import com.tormerio.commons.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class EventManager {
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * An entry exists only while its list is non-empty, because both removeListener forms drop a
     * name once its last listener goes.
     */
    private final HashMap<String, ListenerList> listenersByEvent = new HashMap<>();

    // Runs the runnable on the main thread and blocks the caller until it has finished.
    private void runOnMainThread(Runnable runnable) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            // The lock is taken before posting, so the posted runnable can't reach notify until
            // wait has released the lock. Without this, the notify could come first and the caller
            // would wait forever.
            final Object lock = new Object();
            synchronized (lock) {
                try {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            runnable.run();
                            synchronized (lock) {
                                lock.notify();
                            }
                        }
                    });
                    // An interrupt ends the wait early; the exception is printed and the caller
                    // returns whether or not the runnable has run.
                    lock.wait();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Removes the listener from every event name it was added under. Iterator.remove is used so
     * that empty lists can be dropped while the map is being iterated.
     */
    public final void removeListener(EventListener listener) {
        synchronized (listenersByEvent) {
            Iterator<Map.Entry<String, ListenerList>> it =
                    listenersByEvent.entrySet().iterator();
            while (it.hasNext()) {
                ListenerList value = it.next().getValue();
                value.remove(listener);
                if (value.isEmpty())
                    it.remove();
            }
        }
    }

    public final void addListener(final String eventName, EventListener listener) {
        // Null listeners are ignored rather than stored.
        if (listener == null)
            return;
        synchronized (listenersByEvent) {
            ListenerList listenerList = listenersByEvent.get(eventName);
            if (listenerList == null) {
                listenerList = new ListenerList();
                listenersByEvent.put(eventName, listenerList);
            }
            listenerList.add(listener);
        }
    }

    public final void fireEvent(String eventName, Event event) {
        Logger.log(eventName + " " + event);

        ListenerList listenerList;
        // Only the lookup is locked. Listeners then run without the map lock held, so other
        // threads can register or fire events in the meantime.
        synchronized (listenersByEvent) {
            listenerList = listenersByEvent.get(eventName);
        }

        if (listenerList != null)
            listenerList.dispatch(eventName, event);
    }

    public final boolean isEmpty() {
        synchronized (listenersByEvent) {
            return listenersByEvent.isEmpty();
        }
    }

    public final void removeListener(String eventName, EventListener listener) {
        synchronized (listenersByEvent) {
            ListenerList listenerList = listenersByEvent.get(eventName);
            if (listenerList != null) {
                listenerList.remove(listener);
                if (listenerList.isEmpty())
                    listenersByEvent.remove(eventName);
            }
        }
    }

    public final void fireEventOnMainThread(final String eventName, final Event event) {
        runOnMainThread(new Runnable() {

            @Override
            public void run() {
                fireEvent(eventName, event);
            }
        });
    }

    final class ListenerList {
        private final List<EventListener> listeners = new ArrayList<>();

        final void add(EventListener listener) {
            synchronized (this) {
                if (listener != null) {
                    // Adding the same listener twice under one name keeps a single entry, so it is
                    // called once per event.
                    if (!listeners.contains(listener))
                        listeners.add(listener);
                }
            }
        }

        final void dispatch(String eventName, Event event) {
            EventListener[] listenersCopy;
            synchronized (this) {
                // Delivery works on an array copy, so listeners added or removed during delivery,
                // even by a listener itself, take effect on the next event, not this one.
                listenersCopy = new EventListener[listeners.size()];
                listeners.toArray(listenersCopy);
            }
            for (EventListener aListenersCopy : listenersCopy) {
                aListenersCopy.onReceive(eventName, event);
            }
        }

        final boolean isEmpty() {
            return listeners.isEmpty();
        }

        final boolean remove(EventListener listener) {
            synchronized (this) {
                return listeners.remove(listener);
            }
        }
    }
}
