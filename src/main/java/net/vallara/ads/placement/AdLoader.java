/*
 * Loads ads for named placements through a PlacementCache built from the AdType config, leaving
 * conversion and fake-ad creation to subclasses. A config-change listener reloads the current
 * cache on the worker thread. display checks permission on the main thread, then posts a
 * PreloadTask to the placement handler. fetchAds pulls one ad from the placement's controller,
 * tops up from the standby provider, records the result and converts it, while debug flags can
 * substitute or add a fake ad from createAd. setPlacements updates the cache on the main thread
 * and stores the list in AdsConfig.
 */
package net.vallara.ads.placement;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AppConfig;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadHub;
import net.vallara.ads.nativead.NativeAdProvider;
import net.vallara.goldeneye.config.ConfigChangeListener;
import net.vallara.record.AdRecorder;

public abstract class AdLoader {
    /**
     * Replaced wholesale by reset, so code that needs it twice copies the reference first.
     */
    protected PlacementCache cache;
    protected AdType config;

    protected abstract <T extends Ad> List<T> convert(List<Ad> internalList);

    protected abstract Ad createAd(String internalPlacement);

    protected AdLoader(AdType config) {
        this.config = config;
        this.cache = new PlacementCache(this.config);
        AdsConfig.addListener(new ConfigChangeListener() {
            @Override
            public final void onConfigChanged() {
                // The reload is posted rather than run inline, so the notifying thread does not
                // wait for it.
                ThreadHub.ThreadHubHolder.getInstance().workerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The field is read when the task runs, so after a reset it is the new
                        // cache that reloads.
                        AdLoader.this.cache.reload();
                    }
                });
            }
        });
    }

    /**
     * Starts the placements over for the Application being started: no controller of an earlier
     * one, nor a load it left running, carries over.
     */
    public final void reset() {
        this.cache = new PlacementCache(this.config);
    }

    public final AdPlacementController getPlacement(Context context, String placement) {
        // A local copy keeps findPlacement and getController on the same cache even if reset swaps
        // the field meanwhile.
        PlacementCache cache = this.cache;
        return cache.getController(context, cache.findPlacement(placement));
    }

    public final void display(final int level, final String placement) {
        ThreadHub.ThreadHubHolder.getInstance();
        ThreadHub.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // A level of zero or below, or a null or empty placement, only logs a debug line.
                if (level > 0 && !TextUtils.isEmpty(placement)) {
                    if (!AppConfig.Manager.getInstance().canDisplay(AdLoader.this.config, level, placement)) {
                        return;
                    }
                    AdPlacementController controller = AdLoader.this.getPlacement(AppContext.getContext(), placement);
                    // With no controller for the placement, the call ends silently and nothing is
                    // preloaded.
                    if (controller != null) {
                        Context context = AppContext.getContext();
                        ThreadHub.ThreadHubHolder.getInstance().placementHandler.post(new PreloadTask(controller, level, context));
                        return;
                    }
                    return;
                }
                Logger.debug("Parameter is not legal");
            }
        });
    }

    public final <T extends Ad> List<T> fetchAds(String placement) {
        ThreadHub.ThreadHubHolder.getInstance();
        if (Looper.myLooper() != Looper.getMainLooper() && Logger.isDebuggable()) {
            Logger.warn("fetch \u65b9\u6cd5\u53ea\u80fd\u5728\u4e3b\u7ebf\u7a0b\u4e2d\u8c03\u7528");
        }
        // Raw list, so whatever convert returns is added without a type check.
        List fetchedAds = new ArrayList();
        // Debug flags can force a fake ad or simulate no fill
        AppConfig.Manager.getInstance();
        boolean allFake = AppConfig.isFlagEnabled("all_fake");
        int fakeCount;
        if (allFake) {
            fakeCount = 1;
        } else {
            AppConfig.Manager.getInstance();
            if (!AppConfig.isFlagEnabled("all_no_fill")) {
                int delta;
                AdPlacementController adController = getPlacement(AppContext.getContext(), placement);
                if (adController != null) {
                    List convertAds = adController.fetchAds(1, null, placement);
                    // Example: the controller returns no ads, so delta is 1 and the standby pool
                    // is asked for one ad.
                    delta = 1 - convertAds.size();
                    // Standby top-up needs all three: a shortfall, standby enabled on the
                    // placement, and a standby provider present.
                    if (delta > 0 && adController.placement.standby.enable && NativeAdProvider.getInstance().getStandbyAd() != null) {
                        List<Ad> standbyResult = NativeAdProvider.getInstance().getStandbyAd().fetchAds(delta, null, placement);
                        if (adController.placement.loaderDeDuplicate) {
                            // Duplicates are handed back to the standby pool
                            List<Ad> standbyList = new ArrayList();
                            for (Ad ad : standbyResult) {
                                if (NetworkUtils.containsAd(convertAds, ad)) {
                                    standbyList.add(ad);
                                } else {
                                    convertAds.add(ad);
                                }
                            }
                            NativeAdProvider.getInstance().getStandbyAd().addAds(standbyList);
                        } else {
                            convertAds.addAll(standbyResult);
                        }
                    }
                    // Recording happens before convert, so the record holds the internal ads,
                    // standby ones included.
                    AdRecorder.getInstance().record(placement, convertAds);
                    fetchedAds.addAll(convert(convertAds));
                }
                AppConfig.Manager.getInstance();
                if (AppConfig.isFlagEnabled("fake_when_no_fill")) {
                    // Example: one ad fetched gives 1 - 1 = 0 and no fake. More than one gives a
                    // negative count, which the check below skips.
                    fakeCount = 1 - fetchedAds.size();
                } else {
                    fakeCount = 0;
                }
            } else {
                fakeCount = 0;
            }
        }
        if (fakeCount > 0) {
            // Runs once, so at most one fake ad is added whatever fakeCount is.
            for (int i = 0; i <= 0; i++) {
                fetchedAds.add(createAd(placement));
            }
        }
        return fetchedAds;
    }

    public final void bindActivity(Activity activity) {
        // Only the cache current at call time is bound; a cache made later by reset needs another
        // call.
        this.cache.bindActivity(activity);
    }

    public final void setPlacements(final String... placements) {
        ThreadHub.ThreadHubHolder.getInstance();
        ThreadHub.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Null or empty input changes nothing. Otherwise the cache is updated before the
                // list is saved under CONFIG_PLACEMENTS.
                if (placements != null && placements.length > 0) {
                    AdLoader.this.cache.setPlacements(placements);
                    AdsConfig.setValue("CONFIG_PLACEMENTS", (Object) placements);
                }
            }
        });
    }
}
