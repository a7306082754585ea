/*
 * Adapter for one interstitial placement. It gets its controller lazily from the shared
 * interstitial manager, using the inherited cache and config, and builds fake ads from the config.
 */
package net.vallara.ads.interstitialad;

import java.util.List;

import net.vallara.ads.placement.AdAdapter;
import net.vallara.ads.placement.AdPlacementController;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.Ad;
import net.vallara.ads.fake.FakeAd;
import net.vallara.ads.fake.FakeAdFactory;

public final class InterstitialAdLoader extends AdAdapter {
    InterstitialAdLoader(String placementName) {
        super(placementName);
    }
    
    /**
     * Receives either the loaded interstitial ads or a failure signal.
     */
    public interface LoadListener {
        void onAdsLoaded(List<AcbInterstitialAd> list);

        void onLoadFailed();
    }

    @Override
    public final synchronized AdPlacementController getController() {
        // The method is synchronized, so concurrent first calls create only one controller per
        // loader.
        if (controller == null) {
            controller = InterstitialManager.getInstance().getPlacement(cache, config);
        }
        return controller;
    }

    @Override
    public final Ad createFakeAd() {
        return new FakeAd(FakeAdFactory.create(config));
    }
}
