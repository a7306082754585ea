/*
 * Calls onUpgrade(true) on every listener the manager holds when run executes, the same
 * notification CheckUpgradeRunnable posts for a forced upgrade.
 */
package com.tormerio.commons.upgrade;

public final class NotifyUpgradeTrueRunnable implements Runnable {
    final UpgradeManager manager;

    public NotifyUpgradeTrueRunnable(UpgradeManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        for (UpgradeManager.UpgradeListener listener : manager.listeners) {
            listener.onUpgrade(true);
        }
    }
}
