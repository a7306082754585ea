/*
 * Defers adding one event name to the manager's loggedEvents until the runnable is run, so the
 * caller chooses when and where the set is updated.
 */
package net.vallara.ads.base.analytics;

/**
 * Records an event name in the manager's loggedEvents set.
 */
final class AddLoggedEventTask implements Runnable {
    final TridentLogManager manager;
    final String eventName;

    AddLoggedEventTask(TridentLogManager manager, String eventName) {
        this.manager = manager;
        this.eventName = eventName;
    }

    public final void run() {
        // A set, so adding the same name twice keeps one entry.
        this.manager.loggedEvents.add(this.eventName);
    }
}
