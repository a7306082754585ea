/*
 * Runnable that starts one load on an InterstitialAdLoader and adapts its callback. Loaded ads are
 * recorded, converted by InterstitialManager and passed to onAdsLoaded. Any failure becomes a bare
 * onLoadFailed. The constructor fixes the requested count at 1.
 */
package net.vallara.ads.interstitialad;

import java.util.List;

import net.vallara.record.AdRecorder;
import net.vallara.ads.base.Ad;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.placement.AdAdapter;

/**
 * Requests one interstitial ad and reports the result to the listener.
 */
public final class InterstitialLoadTask implements Runnable {
    final InterstitialAdLoader loader;
    final InterstitialAdLoader.LoadListener listener;
    /**
     * Always 1, set in the constructor and passed unchanged to load.
     */
    final int count;

    public InterstitialLoadTask(InterstitialAdLoader loader, InterstitialAdLoader.LoadListener listener) {
        this.loader = loader;
        this.listener = listener;
        this.count = 1;
    }

    @Override
    public final void run() {
        // With no listener, the load still runs but with a null callback.
        AdAdapter.AdLoadCallback callback = null;
        if (this.listener != null) {
            callback = new AdAdapter.AdLoadCallback() {
                @Override
                public void onLoaded(List<Ad> ads) {
                    // Records the raw ads before they are converted for the listener.
                    AdRecorder.getInstance().record(InterstitialLoadTask.this.loader.config, ads);
                    // The listener receives the converted list, not the raw ads that were
                    // recorded.
                    InterstitialLoadTask.this.listener.onAdsLoaded(InterstitialManager.getInstance().convert(ads));
                }

                @Override
                public void onFailed(ErrorInfo error) {
                    // The error is dropped; the listener only learns that the load failed.
                    InterstitialLoadTask.this.listener.onLoadFailed();
                }
            };
        }
        // The load starts on whatever thread runs this task.
        this.loader.load(this.count, callback);
    }
}
