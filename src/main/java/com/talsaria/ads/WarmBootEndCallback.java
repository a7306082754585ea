/*
 * Clears the manager's warm-boot ad on any result, shown or not, so the next warm boot can load
 * again.
 */
package com.talsaria.ads;

/**
 * Ends a warm-boot interstitial: its loader is done, so the next warm boot may show again.
 */
final class WarmBootEndCallback implements AdManager.ResultCallback {
    final AdManager manager;

    WarmBootEndCallback(AdManager manager) {
        this.manager = manager;
    }

    @Override
    public void onResult(boolean success) {
        manager.ad = null;
    }
}
