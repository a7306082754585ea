/*
 * Calls onUpgrade(false) on every listener the manager holds when run executes, the same
 * notification CheckUpgradeRunnable posts for an optional upgrade.
 */
package com.tormerio.commons.upgrade;

public final class NotifyUpgradeFalseRunnable implements Runnable {
    final UpgradeManager manager;

    public NotifyUpgradeFalseRunnable(UpgradeManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        for (UpgradeManager.UpgradeListener listener : manager.listeners) {
            listener.onUpgrade(false);
        }
    }
}
