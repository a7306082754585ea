package com.norsalix.game.colorfy.upgrade;

import com.tormerio.app.framework.activity.FrameworkActivity;

/**
 * Listener tied to one activity; it unregisters itself once the dialog has been shown or when no
 * activity is available.
 */
public final class UpgradeDialogListener implements com.tormerio.commons.upgrade.UpgradeManager.UpgradeListener {
    final UpgradeManager manager;
    final FrameworkActivity activity;

    public UpgradeDialogListener(UpgradeManager manager, FrameworkActivity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    @Override
    public final void onUpgrade(boolean upgradeCanSkip) {
        if (this.activity != null) {
            // The library's flag is stored as upgradeReady, which UpgradeDialog uses to select the
            // mandatory layout.
            this.manager.upgradeReady = upgradeCanSkip;
            UpgradeManager.getInstance();
            if (UpgradeManager.shouldShowUpgradeAlert()) {
                UpgradeDialog dialog = new UpgradeDialog();
                // Not cancelable, so only the buttons can close it and every close goes through
                // recordShown.
                dialog.setCancelable(false);
                dialog.show(this.activity.getSupportFragmentManager(), "");
                // If the alert is throttled the listener stays registered, so a later callback can
                // still show it.
                UpgradeManager.removeUpgradeListener(this.manager);
            }
            return;
        }
        UpgradeManager.removeUpgradeListener(this.manager);
    }
}
