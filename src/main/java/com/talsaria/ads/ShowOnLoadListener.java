/*
 * Acts as the loader's listener for one show request. It keeps the first ad delivered, records it
 * on the manager, attaches display callbacks and shows it at once. It writes each stage into
 * AdManager.showStatus, and it reports only when a callback was given.
 */
package com.talsaria.ads;

import java.util.List;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.ActivityTracker;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.interstitialad.InterstitialAdLoader;

/**
 * Shows the first loaded interstitial over the activity in front and reports true once the user
 * closes it, false when nothing loaded or it could not show. The end of a load that delivered an
 * ad is not a failure.
 */
final class ShowOnLoadListener implements InterstitialAdLoader.LoadListener {
    final AdManager manager;
    final AdManager.ResultCallback callback;
    /**
     * Set once an ad arrives, so the loader's later end-of-load failure sends no second result.
     */
    private boolean loaded;

    ShowOnLoadListener(AdManager manager, AdManager.ResultCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onAdsLoaded(List<AcbInterstitialAd> list) {
        // An empty delivery counts as no fill; loaded is still false here, so onLoadFailed
        // reports.
        if (list == null || list.isEmpty()) {
            onLoadFailed();
            return;
        }
        loaded = true;
        AdManager.fetchTime = System.currentTimeMillis();
        final AcbInterstitialAd ad = list.get(0);
        // Only the first ad is shown; the rest are released at once.
        for (int i = 1; i < list.size(); i++) {
            list.get(i).release();
        }
        manager.lastAd = ad;
        ad.listener = new AcbInterstitialAd.InterstitialAdListener() {
            @Override
            public void onAdDisplayed() {
                AdManager.showStatus = "shown";
                // Stamped at display rather than at load, so it marks when the ad actually
                // appeared.
                AdManager.lastInterstitialTime = System.currentTimeMillis();
            }

            @Override
            public void onAdClicked() {
                AdManager.showStatus = "clicked";
            }

            @Override
            public void onAdClosed() {
                report(true);
            }

            @Override
            public void onAdFailed(ErrorInfo error) {
                AdManager.showStatus = "show_failed";
                report(false);
            }
        };
        ad.show(ActivityTracker.getTopActivity());
    }

    @Override
    public void onLoadFailed() {
        if (loaded) {
            return;
        }
        AdManager.showStatus = "no_fill";
        report(false);
    }

    private void report(boolean shown) {
        if (callback != null) {
            callback.onResult(shown);
        }
    }
}
