/*
 * Defers an interstitial until its dialog reports ready. It then shows the ad through
 * AdManager.show with the stored activity, placements and callback, and records the mediation and
 * entry placements.
 */
package com.talsaria.ads;

import android.app.Activity;

import com.norsalix.game.colorfy.dialog.InterstitialDialog;
import com.norsalix.game.colorfy.stats.EventLogger;

final class DialogReadyListener implements InterstitialDialog.ReadyListener {
    final Activity activity;
    final String mediationPlacement;
    final String placement;
    final AdManager.ResultCallback callback;
    final String entryPlacement;

    DialogReadyListener(
            Activity activity,
            String mediationPlacement,
            String entryPlacement,
            String placement,
            AdManager.ResultCallback callback) {
        this.activity = activity;
        this.mediationPlacement = mediationPlacement;
        this.entryPlacement = entryPlacement;
        this.placement = placement;
        this.callback = callback;
    }

    @Override
    public void onReady() {
        // The arguments are passed in constructor order, which differs from the order the fields
        // are declared in.
        AdManager.show(activity, mediationPlacement, entryPlacement, placement, callback);
        EventLogger.logAdPlacement(mediationPlacement, entryPlacement);
    }
}
