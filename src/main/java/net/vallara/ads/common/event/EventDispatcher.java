/*
 * Routes string events to listeners registered per topic, where the event string itself is the
 * topic key. addListener and removeListener guard the topic map with its own lock, and each
 * TopicListeners guards its own list, so registration works from any thread. dispatch always runs
 * listeners on the main thread, looks up the topic when the task runs and calls a snapshot of its
 * listeners. A topic entry is dropped once removal leaves it empty.
 */
package net.vallara.ads.common.event;

import android.os.Looper;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.Placeholder;
import net.vallara.ads.common.util.ThreadHub;

public final class EventDispatcher {
    /**
     * Maps each topic name to its listeners; every read and write synchronizes on this map.
     */
    final HashMap<String, TopicListeners> topics = new HashMap();

    final class TopicListeners {
        private final List<EventListener> listeners = new ArrayList();

        private TopicListeners() {
        }

        /**
         * Copies the list under the lock and calls listeners outside it, so a listener may
         * subscribe or unsubscribe inside its own callback without a
         * ConcurrentModificationException; such changes take effect on the next dispatch.
         */
        final void dispatch(String str) {
            EventListener[] eventListenerArr;
            synchronized (this.listeners) {
                eventListenerArr = new EventListener[this.listeners.size()];
                this.listeners.toArray(eventListenerArr);
            }
            for (EventListener onEvent : eventListenerArr) {
                onEvent.onEvent(str);
            }
        }

        /**
         * Null and already-present listeners are ignored, so registering the same listener twice
         * still gives one call per event.
         */
        final void addListener(EventListener eventListener) {
            synchronized (this.listeners) {
                if (eventListener != null) {
                    if (!this.listeners.contains(eventListener)) {
                        this.listeners.add(eventListener);
                    }
                }
            }
        }

        final boolean isEmpty() {
            boolean isEmpty;
            synchronized (this.listeners) {
                isEmpty = this.listeners.isEmpty();
            }
            return isEmpty;
        }

        final boolean removeListener(EventListener eventListener) {
            boolean remove;
            synchronized (this.listeners) {
                remove = this.listeners.remove(eventListener);
            }
            return remove;
        }
    }

    // Runs the listeners on the main thread; other threads block until they are done.
    public final void dispatch(final String str) {
        final Placeholder placeholder = null;
        final Runnable dispatchTask = new Runnable() {
            public final void run() {
                Logger.debug(str + " " + placeholder);
                TopicListeners topicListeners;
                // The topic is looked up only when the task runs, so a listener added after
                // dispatch was called but before the task runs on the main thread still gets this
                // event.
                synchronized (EventDispatcher.this.topics) {
                    topicListeners = EventDispatcher.this.topics.get(str);
                }
                if (topicListeners != null) {
                    topicListeners.dispatch(str);
                }
            }
        };
        // On the main thread the task runs inline; posting it and waiting here would deadlock,
        // since the main looper could not run the task while this thread waits.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            dispatchTask.run();
            return;
        }
        final Object obj = new Object();
        // The lock is held from before post until wait releases it, so the notify in the posted
        // task cannot fire before this thread waits and be lost.
        synchronized (obj) {
            try {
                ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(new Runnable() {
                    public final void run() {
                        dispatchTask.run();
                        synchronized (obj) {
                            obj.notify();
                        }
                    }
                });
                // If the wait is interrupted, the exception is logged and dispatch returns while
                // the posted task may still run later.
                obj.wait();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    CrashlyticsCore.getInstance().logException(e);
                } catch (Throwable th) {
                }
            }
        }
    }

    public final void addListener(String str, EventListener eventListener) {
        if (eventListener != null) {
            synchronized (this.topics) {
                TopicListeners topicListeners = this.topics.get(str);
                if (topicListeners == null) {
                    topicListeners = new TopicListeners();
                    this.topics.put(str, topicListeners);
                }
                topicListeners.addListener(eventListener);
            }
        }
    }

    /**
     * Removes the listener from every topic, not just one, and deletes topics left empty through
     * the iterator to avoid a ConcurrentModificationException.
     */
    public final void removeListener(EventListener eventListener) {
        synchronized (this.topics) {
            Iterator it = this.topics.entrySet().iterator();
            while (it.hasNext()) {
                TopicListeners topicListeners = (TopicListeners) ((Map.Entry) it.next()).getValue();
                topicListeners.removeListener(eventListener);
                if (topicListeners.isEmpty()) {
                    it.remove();
                }
            }
        }
    }
}
