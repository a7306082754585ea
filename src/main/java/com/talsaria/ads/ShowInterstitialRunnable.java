/*
 * Runnable form of DialogReadyListener: it shows the interstitial through AdManager.show with the
 * captured activity, placements and callback, then logs the placement.
 */
package com.talsaria.ads;

import android.app.Activity;

import com.norsalix.game.colorfy.stats.EventLogger;

final class ShowInterstitialRunnable implements Runnable {
    final Activity activity;
    final String mediationPlacement;
    final String placement;
    final AdManager.ResultCallback callback;
    final String entryPlacement;

    ShowInterstitialRunnable(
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
    public void run() {
        // The show call is made before the logging, and its arguments follow constructor order,
        // not field order.
        AdManager.show(activity, mediationPlacement, entryPlacement, placement, callback);
        EventLogger.logAdPlacement(mediationPlacement, entryPlacement);
    }
}
