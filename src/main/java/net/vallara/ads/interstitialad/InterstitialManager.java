/*
 * Singleton loader for the interstitial ad type. It turns loaded ads into interstitial ads,
 * wrapping native and express ads in interstitial adapters, and builds fake ads by placement name.
 * Two public nested maps keyed by strings hold native interstitial views and express containers.
 */
package net.vallara.ads.interstitialad;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.ads.placement.AdLoader;
import net.vallara.ads.placement.AdType;
import net.vallara.ads.base.ActivityTracker;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.fake.FakeAd;
import net.vallara.ads.fake.FakeAdFactory;
import net.vallara.ads.interstitialad.NativeInterstitial.NativeInterstitialAd;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.NativeInterstitialView;

public final class InterstitialManager extends AdLoader {
    public Map<String, Map<String, NativeInterstitialView>> nativeCache = new HashMap<>();
    public Map<String, Map<String, net.vallara.ads.base.ContainerView.ExpressAdContainer>> expressCache = new HashMap<>();

    private static InterstitialManager instance;

    private InterstitialManager() {
        super(AdType.INTERSTITIAL);
    }

    /**
     * Lazy creation under the class lock means concurrent first callers share one instance.
     */
    public static synchronized InterstitialManager getInstance() {
        if (instance == null) {
            instance = new InterstitialManager();
        }
        return instance;
    }

    /**
     * Each call returns a new loader; loaders are not cached here.
     */
    public static InterstitialAdLoader createLoader(String name) {
        return new InterstitialAdLoader(name);
    }

    @Deprecated
    public static Activity getCurrentActivity() {
        return ActivityTracker.getTopActivity();
    }

    // Wraps native and express ads as interstitials; other ad kinds are skipped
    @Override
    public final <T extends Ad> List<T> convert(List<Ad> ads) {
        List<T> results = new ArrayList<T>();
        for (Ad ad : ads) {
            AcbInterstitialAd acbInterstitialAd = null;
            // The checks run in order, so an ad that is already an interstitial is passed through
            // and never wrapped again.
            if (ad instanceof AcbInterstitialAd) {
                acbInterstitialAd = (AcbInterstitialAd) ad;
            } else if (ad instanceof AcbNativeAd) {
                acbInterstitialAd = new NativeInterstitialAd(ad.getVendorConfig(), (AcbNativeAd) ad);
            } else if (ad instanceof AcbExpressAd) {
                acbInterstitialAd = new net.vallara.ads.interstitialad.ExpressInterstitial.ExpressInterstitialAd(ad.getVendorConfig(), (AcbExpressAd) ad);
            }
            // For example, an interstitial, a native ad and an ad of another kind give a list of
            // two entries.
            if (acbInterstitialAd != null) {
                // The cast is unchecked, so the caller's element type must accept
                // AcbInterstitialAd or reading the list fails with a ClassCastException.
                results.add((T) acbInterstitialAd);
            }
        }
        return results;
    }

    @Override
    public final Ad createAd(String placement) {
        // Returns a fake ad built from the placement name.
        return new FakeAd(FakeAdFactory.create(placement));
    }
}
