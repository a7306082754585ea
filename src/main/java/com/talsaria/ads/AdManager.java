/*
 * Wraps the ads SDK for the app. It offers static checks of switches and readiness, an
 * interstitial show that creates a loader and hands it to a load task on the main thread, and a
 * rewarded-video show that takes an ad already in the pool. The static fields hold show state
 * shared with AdStack: the last status, the times of the last show attempt and of the last
 * interstitial, and whether warm-boot shows are allowed. shouldShow compares lastInterstitialTime
 * with the configured interval before any interstitial is dispatched.
 */
package com.talsaria.ads;

import android.app.Activity;
import android.text.TextUtils;

import java.util.List;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbRewardedAd;
import net.vallara.ads.base.ActivityTracker;
import net.vallara.ads.base.analytics.AdChanceLogger;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.ThreadHub;
import net.vallara.ads.interstitialad.InterstitialLoadTask;
import net.vallara.ads.interstitialad.InterstitialAdLoader;
import net.vallara.ads.interstitialad.InterstitialManager;
import net.vallara.ads.placement.AdPlacementController;
import net.vallara.ads.placement.AdType;
import net.vallara.ads.rewardedvideo.RewardedVideoManager;

/**
 * The app's ad calls: switches of placements and features, interstitials at a placement and
 * rewarded videos. An instance is one interstitial show: its placement, its source (what the user
 * was doing) and its loader.
 */
public final class AdManager {

    public interface ResultCallback {
        void onResult(boolean success);
    }

    public interface RewardListener {
        /**
         * isLoad tells whether an ad was there to show, and isReward whether it paid before being
         * closed; a disabled placement or an empty pool gives (false, false).
         */
        void onResult(boolean isLoad, boolean isReward);
    }

    /**
     * Set to "no_response" whenever a show is dispatched, before any load result arrives.
     */
    public static String showStatus = "";
    /**
     * Stamped when the show is dispatched, whether or not an ad then loads.
     */
    public static long lastShowTime;
    /**
     * Starts at 0, so the interval check passes for the first interstitial.
     */
    public static long lastInterstitialTime;
    public static long fetchTime;
    /**
     * Read by AdStack.setWarmBoot; while it is false, no warm boot can be pending.
     */
    public static boolean warmBootEnabled;

    /**
     * Loader of this show, set only once show or the warm-boot path passes its checks.
     */
    public InterstitialAdLoader ad;
    /**
     * The shown ad; AdStack releases it before a new warm-boot show replaces this instance.
     */
    public AcbInterstitialAd lastAd;
    public final String placementName;
    public final String sourceName;

    private AdManager(String placementName, String sourceName) {
        this.placementName = placementName;
        this.sourceName = sourceName;
    }

    public static AdManager create(String placement, String source) {
        return new AdManager(placement, source);
    }

    /** Whether the named placement or feature is switched on. */
    public static boolean isEnabled(String name) {
        // Refreshed before each read, so the answer follows the latest remote switches.
        AdSwitches.refresh();
        return AdSwitches.isSwitchOn(name);
    }

    /** Whether an interstitial of the placement is loaded and waiting. */
    public static boolean isReady(String placement) {
        AdPlacementController controller = InterstitialManager.getInstance().getPlacement(AppContext.getContext(), placement);
        // A pool size above 0 means at least one ad is already loaded; a placement with no
        // controller gives false.
        return controller != null && controller.getPoolSize() > 0;
    }

    /** Interstitials are on, the source is not switched off and the least interval has passed. */
    public static boolean shouldShow(String source) {
        AdSwitches.refresh();
        // With a 30000 ms interval and the last interstitial 20 s ago, this stays false for
        // another 10 s.
        return AdSwitches.isInterstitialEnabled() && AdSwitches.isSourceEnabled(source)
                && System.currentTimeMillis() - lastInterstitialTime >= AdSwitches.getInterstitialInterval();
    }

    /** Logs the ad chance of the source at the placement. */
    public static void markWillShow(String placement, String source) {
        // The chance is keyed placement_source, e.g. Splash_ad_warm_boot.
        AdChanceLogger.logAdChance(placement + "_" + source, AdType.INTERSTITIAL.tag);
    }

    /**
     * Shows an interstitial of the placement over the activity; the callback hears true once the
     * user closes it, false when none could show.
     */
    public static void show(Activity activity, String adPlacement, String entry, String label, ResultCallback callback) {
        // A non-empty label replaces entry as the source, so switches and logs use the label.
        AdManager t = create(adPlacement, TextUtils.isEmpty(label) ? entry : label);
        // On refusal the callback hears false at once, before any SDK call; a null callback is
        // allowed.
        if (TextUtils.isEmpty(adPlacement) || !shouldShow(t.sourceName)
                || !AdSwitches.isPlacementEnabled(adPlacement, AdSlotType.Kind.Interstitial)) {
            if (callback != null) {
                callback.onResult(false);
            }
            return;
        }
        // The SDK shows over the top activity, so it is set before the loader is created.
        ActivityTracker.setTopActivity(activity);
        t.ad = InterstitialManager.createLoader(t.placementName);
        showStatus = "no_response";
        markWillShow(t.placementName, t.sourceName);
        lastShowTime = System.currentTimeMillis();
        // The load runs later on the main thread, and its listener gets this instance and the
        // callback, so the result never arrives from within this call.
        ThreadHub.runOnMainThread(new InterstitialLoadTask(t.ad, new ShowOnLoadListener(t, callback)));
    }

    public static boolean isRewardReady(String placement, String source) {
        AdSwitches.refresh();
        if (!AdSwitches.isPlacementEnabled(placement, AdSlotType.Kind.Reward)) {
            return false;
        }
        AdPlacementController controller = RewardedVideoManager.getInstance().getPlacement(AppContext.getContext(), placement);
        return controller != null && controller.getPoolSize() > 0;
    }

    /**
     * Shows a loaded rewarded video of the placement; the listener hears whether one showed and,
     * once it is closed, whether it paid. Another one is loaded for next time.
     */
    public static void showRewardAd(Activity activity, String source, String placement, String subPlacement, final RewardListener listener) {
        AdSwitches.refresh();
        if (!AdSwitches.isPlacementEnabled(placement, AdSlotType.Kind.Reward)) {
            // listener is called here without a null check, so it must not be null.
            listener.onResult(false, false);
            return;
        }
        // Logged as placement_subPlacement before the pool is read, so a chance is counted even
        // when no ad is ready.
        AdChanceLogger.logAdChance(placement + "_" + subPlacement, AdType.REWARDED_VIDEO.tag);
        List<AcbRewardedAd> ads = RewardedVideoManager.getInstance().fetchAds(placement);
        RewardedVideoManager.getInstance().display(1, placement);
        // With no ad fetched, the listener hears (false, false) at once, as for a disabled
        // placement.
        if (ads.isEmpty()) {
            listener.onResult(false, false);
            return;
        }
        // Only the first fetched ad is shown.
        final AcbRewardedAd ad = ads.get(0);
        ad.listener = new AcbRewardedAd.RewardedAdListener() {
            // A flag for this one show: onRewarded sets it, and onAdClosed reports it.
            private boolean rewarded;

            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onRewarded() {
                rewarded = true;
            }

            @Override
            public void onAdClosed() {
                // The ad is released first, then the listener hears true and whether onRewarded
                // fired; closing before the reward gives (true, false).
                ad.release();
                listener.onResult(true, rewarded);
            }
        };
        ActivityTracker.setTopActivity(activity);
        ad.show(activity);
    }
}
