package net.vallara.ads.base.analytics;

/**
 * Empties the manager's loggedEvents set.
 */
public final class DClosure4 implements Runnable {
    final TridentLogManager manager;

    public DClosure4(TridentLogManager parent) {
        this.manager = parent;
    }

    public void run() {
        this.manager.loggedEvents.clear();
    }
}
