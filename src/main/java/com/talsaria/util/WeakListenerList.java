/*
 * Keeps listeners through weak references, so registering a listener does not keep it reachable;
 * the caller must hold its own strong reference or the listener silently drops out. addListener
 * and removeListener remove null and cleared entries from the part of the list they scan.
 * notifyListeners walks a copy of the list, so listeners may add or remove entries during
 * onNotify.
 */
package com.talsaria.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class WeakListenerList {
    /**
     * Public and mutable; entries may be null or already cleared, and both methods below tolerate
     * that.
     */
    public List<WeakReference<Listener>> listeners = new ArrayList<>();

    public final void notifyListeners() {
        // Iterating a copy avoids ConcurrentModificationException when onNotify changes the list;
        // those changes take effect on the next notify.
        List<WeakReference<Listener>> snapshot = new ArrayList<WeakReference<Listener>>(this.listeners);
        Iterator iterator = snapshot.iterator();

        // The inner loops skip null references and cleared referents. onNotify is called on each
        // live listener in list order, and the method returns once the iterator is exhausted.
        while (true) {
            while (true) {
                Listener listener;
                do {
                    WeakReference<Listener> r;
                    do {
                        if (!iterator.hasNext()) {
                            return;
                        }

                        r = (WeakReference) iterator.next();
                    } while (r == null);

                    listener = r.get();
                } while (listener == null);

                listener.onNotify();
            }
        }
    }


    /**
     * Duplicates are detected by identity. The scan stops at the first match, so entries after it
     * are not purged on that call.
     */
    public final void addListener(Listener listener) {
        if (listener == null) {
            return;
        }
        Iterator<WeakReference<Listener>> it = this.listeners.iterator();
        while (it.hasNext()) {
            WeakReference<Listener> r = it.next();
            if (r != null) {
                Listener nowListener = r.get();
                if (nowListener != null) {
                    if (nowListener == listener) {
                        return;
                    }
                    continue;
                }
            }
            // drop empty or collected entries
            it.remove();
        }
        this.listeners.add(new WeakReference<>(listener));
    }


    /**
     * Removes at most one entry, matched by identity. A null argument removes nothing except
     * cleared entries.
     */
    public final void removeListener(Listener listener) {
        Iterator<WeakReference<Listener>> it = this.listeners.iterator();
        while (it.hasNext()) {
            WeakReference<Listener> r = it.next();
            if (r != null) {
                Listener nowListener = r.get();
                if (nowListener != null) {
                    if (nowListener == listener) {
                        it.remove();
                        return;
                    }
                    continue;
                }
            }
            // drop empty or collected entries
            it.remove();
        }
    }

    public abstract static class Listener {
        public abstract void onNotify();
    }

}
