/*
 * Counterpart to AddLoggedEventTask: when run, every event name recorded so far is dropped and the
 * set starts empty.
 */
package net.vallara.ads.base.analytics;

/**
 * Empties the manager's loggedEvents set.
 */
public final class ClearLoggedEventsTask implements Runnable {
    final TridentLogManager manager;

    public ClearLoggedEventsTask(TridentLogManager parent) {
        this.manager = parent;
    }

    public void run() {
        this.manager.loggedEvents.clear();
    }
}
