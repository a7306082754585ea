/*
 * Adapts an ad placement to express ads. Ads already in express form pass through, and native ads
 * are wrapped in a binder built with the placement's config. Each adapter lazily gets its
 * controller from the shared express loader.
 */
package net.vallara.ads.expressad;

import java.util.List;

import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.expressad.binding.NativeAdBinder;
import net.vallara.ads.fake.FakeAd;
import net.vallara.ads.fake.FakeAdFactory;
import net.vallara.ads.placement.AdAdapter;
import net.vallara.ads.placement.AdConfig;
import net.vallara.ads.placement.AdPlacementController;

public final class ExpressAdAdapter extends AdAdapter {

    public interface ExpressCallback {
        void onLoaded(List<AcbExpressAd> expressAds);

        void onFailed(ErrorInfo errorInfo);
    }

    /**
     * Null input, or an ad of neither kind, gives null.
     */
    static AcbExpressAd toExpressAd(Ad ad, AdConfig placement) {
        if (ad == null) {
            return null;
        }

        if (ad instanceof AcbExpressAd) {
            return (AcbExpressAd) ad;
        } else if (ad instanceof AcbNativeAd) {
            return new NativeAdBinder((AcbNativeAd) ad, placement);
        }

        return null;
    }

    public ExpressAdAdapter(String placement) {
        super(placement);
    }

    /**
     * Synchronized so that concurrent callers share one controller, built from the inherited cache
     * and config.
     */
    @Override
    public synchronized AdPlacementController getController() {
        if (controller == null) {
            controller = ExpressAdLoader.getInstance().getPlacement(cache, config);
        }

        return controller;
    }

    @Override
    public Ad createFakeAd() {
        return new FakeAd(FakeAdFactory.create(config));
    }
}
