/*
 * Drives ads over the app's life. init starts the SDK only when ads are switched on and, once the
 * SDK reports ready, registers the enabled interstitial, banner and reward placements and preloads
 * them; onResume and onPause then keep the top activity and the caches current. Interstitials are
 * shown either directly or after a dialog or a delay, on whichever mixed placement has the best
 * top CPM. Warm-boot and splash shows need the user to have seen a picture. The pending warm-boot
 * flag, the current warm-boot AdManager and the handler made in init are static state shared by
 * these calls.
 */
package com.talsaria.ads;

import com.tormerio.commons.event.EventCenter;
import android.app.Activity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.ViewGroup;

import net.vallara.common.analytics.AnalyticsLogger;
import com.talsaria.base.AppContext;
import com.talsaria.autopilot.EventTracker;
import com.talsaria.util.SpUtils;
import com.talsaria.util.WeakHandler;
import com.norsalix.game.colorfy.activities.DrawingActivity;
import com.norsalix.game.colorfy.activities.MainActivity;
import com.norsalix.game.colorfy.dialog.DialogFactory;
import com.norsalix.game.colorfy.dialog.InterstitialDialog;
import com.norsalix.game.colorfy.model.PictureStats;
import com.norsalix.game.colorfy.stats.EventLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.vallara.AdsSdk;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.ActivityTracker;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.analytics.AdChanceLogger;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.task.HandlerTimer;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.JsonUtils;
import net.vallara.ads.common.util.ThreadHub;
import net.vallara.ads.expressad.ExpressAdLoader;
import net.vallara.ads.interstitialad.InterstitialLoadTask;
import net.vallara.ads.interstitialad.InterstitialAdLoader;
import net.vallara.ads.interstitialad.InterstitialManager;
import net.vallara.ads.loader.LoadListener;
import net.vallara.ads.loader.WaterfallLoader;
import net.vallara.ads.placement.AdConfig;
import net.vallara.ads.placement.AdPlacementController;
import net.vallara.ads.placement.AdType;
import net.vallara.ads.rewardedvideo.RewardedVideoManager;

public final class AdStack {

    private static boolean initialized;

    /**
     * Candidates compared in pickBestPlacement, in this order; the order decides ties.
     */
    private static final String[] PLACEMENTS_TO_MIX = { "Enter", "homepage" };

    /**
     * Returns whichever of PLACEMENTS_TO_MIX has the highest top CPM, or
     * fallback if none is above 0. Ties keep the earlier placement, and a placement with no
     * controller or one that throws counts as 0.
     */
    private static String pickBestPlacement(String fallback) {
        // topCpm starts at 0 rather than at fallback's CPM, so fallback itself is never scored.
        String best = fallback;
        float topCpm = 0;
        for (String p : PLACEMENTS_TO_MIX) {
            try {
                AdPlacementController controller = InterstitialManager.getInstance().getPlacement(
                        net.vallara.ads.common.util.AppContext.getContext(),
                        p);
                float result = (controller == null) ? 0 : controller.getTopCpm();
                // The comparison is strict and starts at 0, so with "Enter" at 0 and "homepage" at
                // 1.5 the result is "homepage"; if both are 0, fallback is returned.
                if (result > topCpm) {
                    topCpm = result;
                    best = p;
                }
            } catch (Exception e) {
                // a placement that fails to resolve is skipped
            }
        }
        return best;
    }

    public static final class AdMode {
        public final static int MODE_ONE = 1;
        public final static int MODE_TWO = 2;
        private static final int[] VALUES = { MODE_ONE, MODE_TWO };

        protected AdMode() {

        }
    }

    /**
     * Interstitial placements registered and preloaded; Splash is also the placement of the
     * warm-boot show.
     */
    private static final String[] PLACEMENTS_TO_CACHE = { "Splash", "Enter", "homepage" };
    /**
     * Rewarded-video placements.
     */
    private static final String[] PLACEMENTS_TO_SHOW = { "reward" };
    /**
     * Banner placements, checked under the Express kind.
     */
    private static final String[] PLACEMENTS_TO_CACHE_SMALLBANNER = { "banner" };

    /**
     * The current warm-boot show, kept so its ad can be released when the next warm boot replaces
     * it.
     */
    private static AdManager interstitial;
    /**
     * Set by setWarmBoot, then consumed and cleared by warmBootInterstitial.
     */
    private static boolean pendingWarmBoot;

    /**
     * Posts delayed interstitial shows when no dialog applies to the placement.
     */
    private static WeakHandler loader;

    /**
     * Does nothing when ads are switched off. The per-placement caching and preloading run only in
     * the SDK's ready callback, which also sets initialized and broadcasts
     * "GoldenEye_Initialized".
     */
    public static void init() {
        AdSwitches.refresh();
        if (!AdSwitches.isEnabled()) {
            return;
        }

        // Created before the SDK starts, so delayed shows can be posted once ads are on, even
        // before the SDK reports ready.
        loader = new WeakHandler();

        AdsSdk.getInstance().init(com.tormerio.app.framework.HSApplication.get(), new AdsSdk.InitListener() {
            @Override
            public void onInitialized() {
                AdSwitches.refresh();
                if (AdSwitches.isInterstitialEnabled()) {
                    for (String s : PLACEMENTS_TO_CACHE) {
                        // Switches are refreshed before every check, so each placement sees the
                        // latest remote configuration.
                        AdSwitches.refresh();
                        if (AdSwitches.isPlacementEnabled(s, AdSlotType.Kind.Interstitial)) {
                            // Each enabled placement is registered by its own call.
                            InterstitialManager.getInstance().setPlacements(new String[]{s});
                        }
                    }
                }

                AdSwitches.refresh();
                if (AdSwitches.isBannerEnabled()) {
                    for (String s : PLACEMENTS_TO_CACHE_SMALLBANNER) {
                        AdSwitches.refresh();
                        if (AdSwitches.isPlacementEnabled(s, AdSlotType.Kind.Express)) {
                            ExpressAdLoader.getInstance().setPlacements(new String[]{s});
                        }
                    }
                }

                AdSwitches.refresh();
                if (AdSwitches.isRewardEnabled()) {
                    for (String s : PLACEMENTS_TO_SHOW) {
                        AdSwitches.refresh();
                        if (AdSwitches.isPlacementEnabled(s, AdSlotType.Kind.Reward)) {
                            RewardedVideoManager.getInstance().setPlacements(s);
                        }
                    }
                }

                // Preloading starts only after every enabled placement is registered, and
                // initialized is set after that.
                preloadAll();

                initialized = true;
                EventCenter.sendEvent("GoldenEye_Initialized");
            }
        });

        // These registrations run at once when init is called, without waiting for the ready
        // callback: first MainActivity, then DrawingActivity.
        RewardedVideoManager.getInstance();
        RewardedVideoManager.setAdClasses(MainActivity.class);
        RewardedVideoManager.getInstance();
        RewardedVideoManager.setAdClasses(DrawingActivity.class);
    }

    /**
     * Forwards the policy straight to AdSwitches.
     */
    public static void applyPolicy(int policy) {
        AdSwitches.applyPolicy(policy);
    }

    /**
     * Re-registers the activity with the SDK, then tops up the banner and reward caches;
     * interstitials are preloaded on pause through preloadAll().
     */
    public static void onResume(Activity activity) {
        AdsSdk.getInstance();
        // From here on, the SDK shows ads over this activity.
        ActivityTracker.setTopActivity(activity);

        // Only each placement's own switch is checked here; the banner and reward group switches
        // used by preloadAll are not consulted.
        preloadBanners();
        preloadRewards();
    }

    /**
     * When a mixed placement is available and the requested one is ready, the ad is shown after a
     * dialog or after a delay. Otherwise it is shown at once on the best placement, falling back
     * to bestChoice.
     */
    public static void showInterstitial(
            final Activity activity,
            final FragmentManager fragmentManager,
            String bestChoice,
            final String placement,
            final AdManager.ResultCallback callback) {

        // An empty fallback means mediation stays empty unless some mixed placement scores above
        // 0.
        String mediation = pickBestPlacement("");
        // Readiness is checked on the requested placement, not on the mixed placement that will
        // actually show.
        boolean ready = AdManager.isReady(placement);
        // The dialog or delay path needs both a mixed placement scoring above 0 and an ad ready at
        // the requested placement; otherwise the direct path below runs.
        if (!TextUtils.isEmpty(mediation) && ready) {
            AdSwitches.refresh();
            // The value from priorityOf is used both as the delay in milliseconds and as the
            // dialog's delay.
            int delay = AdSwitches.priorityOf(placement);
            AdSwitches.refresh();
            // The factory gets the dialog type configured for the placement, together with the
            // same delay.
            InterstitialDialog dialog = DialogFactory.create(AdSwitches.dialogTypeOf(placement), delay);
            // When there is no dialog for this type, the same show call is posted after the delay
            // instead.
            if (dialog == null) {
                // loader is created only in init() once ads are enabled, so it is null on this
                // path if init() was skipped.
                loader.postDelayed(
                        new ShowInterstitialRunnable(activity, mediation, bestChoice, placement, callback),
                        delay);
                return;
            }
            // Wrapping the callback makes sure the dialog is dismissed before the caller hears the
            // result.
            DismissingCallback c = new DismissingCallback(dialog, callback);
            // The dialog calls this listener when it is ready; the listener gets both placements
            // and the wrapped callback.
            dialog.readyListener = new DialogReadyListener(activity, mediation, bestChoice, placement, c);
            // The show happens later, from the dialog, so this method returns before any result.
            dialog.show(fragmentManager, "");
            return;
        }
        // With no mixed placement above 0, bestChoice itself is used; Enter at 0.8 and homepage at
        // 0 gives Enter.
        String realPlacement = pickBestPlacement(bestChoice);
        // bestChoice goes in as the entry and placement as the label, so a non-empty placement
        // becomes the source the switches check.
        AdManager.show(activity, realPlacement, bestChoice, placement, callback);
        // Logged after the call, whether the show was allowed or refused.
        EventLogger.logAdPlacement(bestChoice, realPlacement);
    }

    /**
     * A warm boot is only pending when it was requested and AdManager.warmBootEnabled is also set.
     */
    public static void setWarmBoot(boolean warmBoot) {
        // warmBootEnabled is read now; changing it later does not affect a flag already set.
        pendingWarmBoot = warmBoot && AdManager.warmBootEnabled;
    }

    /**
     * Shows the warm-boot interstitial at most once per pending flag. The flag is cleared at the
     * end on every path except the early return for users who are not eligible.
     */
    public static void warmBootInterstitial() {
        // Ineligible users leave pendingWarmBoot set, so a later call, once a picture has been
        // shown, can still make the attempt.
        if (!isEligibleForAds()) {
            return;
        }

        if (pendingWarmBoot) {
            AdSwitches.refresh();
            // Priority is read before the old show is released, and is put on the new loader
            // below.
            int priority = AdSwitches.getWarmBootPriority();

            // Releases the previous warm-boot ad before replacing it, so only one instance holds
            // an ad.
            if (interstitial != null) {
                AdManager t = interstitial;
                if (t.lastAd != null) {
                    t.lastAd.release();
                }
                interstitial = null;
            }
            // A warm boot always uses the Splash placement; the source ad_warm_boot is what
            // switches and logs see.
            AdManager t = AdManager.create("Splash", "ad_warm_boot");
            interstitial = t;

            AdManager.ResultCallback callback = new WarmBootEndCallback(t);
            // Reports failure right away when the source must not be shown or an ad is already
            // attached.
            if (!AdManager.shouldShow(t.sourceName) || t.ad != null) {
                callback.onResult(false);
            } else {
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("call", t.sourceName);
                // The first event logs the calling source; the second, below, logs willShow and
                // today's count.
                net.vallara.common.analytics.AnalyticsLogger.logEvent("CGInterstitial", parameters);
                InterstitialManager.getInstance();
                t.ad = InterstitialManager.createLoader(t.placementName);
                t.ad.priority = priority;
                // A per-day counter, stored under a key ending in today's date, numbers each
                // will-show. For example, the third attempt today logs "<source>_3".
                String key = "key_today_will_prefix_" + AppContext.getInstallDays();
                // The key's suffix is AppContext.getInstallDays(), e.g. key_today_will_prefix_4 on
                // day 4; a missing entry reads 0, so the first attempt stores and logs 1.
                int count = SpUtils.getInt(key, 0) + 1;
                SpUtils.putInt(key, count);
                HashMap todayParameters = new HashMap<>();
                todayParameters.put("willShow", t.sourceName);
                todayParameters.put("today_will", t.sourceName + "_" + count);
                net.vallara.common.analytics.AnalyticsLogger.logEvent("CGInterstitial", todayParameters);
                AdRecorder.getInstance();
                AdRecorder.record(AdRecorder.Category.Interstitial, t.sourceName + "_willshow");
                EventTracker.logEvent("ad_fullscreen_will_show");
                // The same dispatch steps as AdManager.show: reset the status, log the chance,
                // stamp the time, then post the load task to the main thread.
                AdManager.showStatus = "no_response";
                AdManager.markWillShow(t.placementName, t.sourceName);
                EventLogger.logInterstitialTime();
                // Timestamps the attempt before the asynchronous show is dispatched.
                AdManager.lastShowTime = System.currentTimeMillis();
                InterstitialAdLoader ad = t.ad;
                // The listener gets t and WarmBootEndCallback, which hears whether the ad showed.
                ShowOnLoadListener showListener = new ShowOnLoadListener(t, callback);
                ThreadHub.ThreadHubHolder.getInstance();
                ThreadHub.runOnMainThread(new InterstitialLoadTask(ad, showListener));
            }
        }

        pendingWarmBoot = false;
    }

    /**
     * Caches one interstitial for each enabled placement and, when their switches allow, also
     * preloads banners and rewards.
     */
    public static void preloadAll() {
        AdSwitches.refresh();
        // The interstitial group switch gates all three placements, and each placement also needs
        // its own switch.
        if (AdSwitches.isInterstitialEnabled()) {
            for (String s : PLACEMENTS_TO_CACHE) {
                AdSwitches.refresh();
                if (AdSwitches.isPlacementEnabled(s, AdSlotType.Kind.Interstitial)) {
                    InterstitialManager.getInstance().display(1, s);
                }
            }
        }

        AdSwitches.refresh();
        if (AdSwitches.isBannerEnabled()) {
            preloadBanners();
        }

        AdSwitches.refresh();
        if (AdSwitches.isRewardEnabled()) {
            preloadRewards();
        }
    }

    public static void onPause(Activity activity) {
        AdsSdk.getInstance();
        // The activity is released first, then every cache is topped up while the screen is away.
        ActivityTracker.releaseActivity(activity);
        preloadAll();
    }

    /**
     * A user is eligible only after at least one picture has been shown (show total above 0).
     */
    private static boolean isEligibleForAds() {
        PictureStats.getInstance();
        // Read fresh on every call; a show total of 0 keeps warm-boot and splash ads off.
        return PictureStats.getShowTotal() > 0;
    }

    /**
     * Only each placement's own switch is checked; callers decide on the reward group switch.
     */
    private static void preloadRewards() {
        for (String s : PLACEMENTS_TO_SHOW) {
            AdSwitches.refresh();
            if (AdSwitches.isPlacementEnabled(s, AdSlotType.Kind.Reward)) {
                RewardedVideoManager.getInstance().display(1, s);
            }
        }
    }

    /**
     * Only each placement's own switch is checked; callers decide on the banner group switch.
     */
    private static void preloadBanners() {
        for (String s : PLACEMENTS_TO_CACHE_SMALLBANNER) {
            AdSwitches.refresh();
            if (AdSwitches.isPlacementEnabled(s, AdSlotType.Kind.Express)) {
                ExpressAdLoader.getInstance().display(1, s);
            }
        }
    }

    public interface SplashCallback {

        void onSplashClosed();

    }

    /**
     * Users who are not eligible get onSplashClosed right away; eligible users get it on a load
     * error or after the ad's onAdShown callback. That first path calls callback without a null check.
     */
    public static void showSplash(Activity activity, ViewGroup container, final SplashCallback callback) {
        AnalyticsLogger.logEvent("CGSplash", "willShow", "open");
        // Stays null only for ineligible users, whose branch returns before the loader is built.
        LoadListener loadListener = null;
        if (isEligibleForAds()) {
            loadListener = new LoadListener() {
                @Override
                public final void onAdLoaded(AcbSplashAd ad) {
                    // A load only logs didShow; the callback waits until the ad is shown or fails.
                    AnalyticsLogger.logEvent("CGSplash", "didShow", "open");
                }

                @Override
                public final void onAdFailed(ErrorInfo error) {
                    if (callback != null)
                        callback.onSplashClosed();
                }

                @Override
                public final void onAdShown(AcbSplashAd ad) {
                    // Fires as soon as the splash is shown, not when the user closes it.
                    if (callback != null)
                        callback.onSplashClosed();
                }
            };
        } else {
            callback.onSplashClosed();
            return;
        }

        // Only eligible users reach this point, so only they log a splash chance.
        AdChanceLogger.logAdChance("Splash", AdType.SPLASH.tag);

        // The remote splash section and adapter map are read on every call; the adapter map is
        // assigned to a static field of the loader package's AdConfig, shared by every loader.
        Map remoteValues = AdsConfig.getRemoteValues();
        Map splashValues = JsonUtils.getMap(remoteValues, AdType.SPLASH.listName, "Splash");
        net.vallara.ads.loader.AdConfig.values = JsonUtils.getMap(remoteValues, "adAdapter");
        AdConfig config =
                AdConfig.create(AdType.SPLASH.tag, "Splash", splashValues);
        AdConfig.PoolConfig vendorList;
        List<AdConfig.MixingPoolItem> vendors;
        AdConfig.MixingPoolItem firstVendor;
        // Uses only the first vendor from the remote splash configuration; a missing or empty list
        // gives null.
        if (config != null && (vendorList = config.poolConfig) != null && (vendors = vendorList.mixingPool) != null && !vendors.isEmpty()) {
            firstVendor = vendors.get(0);
        } else {
            firstVendor = null;
        }

        // The loader gets the activity, the container, that first vendor or null, and the
        // listener.
        WaterfallLoader splashLoader = new WaterfallLoader(
                activity,
                container,
                firstVendor,
                loadListener);
        // A timeout is armed only when the vendor sets a positive load timeout. With no vendor or an empty
        // list, the loader is given error code 2 instead of starting.
        if (splashLoader.placement != null && !splashLoader.ads.isEmpty()) {
            // A load timeout of 0 or less arms no timer, so the result then depends on the
            // listener alone.
            if (splashLoader.placement.loadTimeoutInMillisecond > 0) {
                splashLoader.cancellable = new HandlerTimer();
                splashLoader.cancellable.postDelayed(new net.vallara.ads.loader.LoadTimeoutTask(splashLoader), splashLoader.placement.loadTimeoutInMillisecond);
            }
            // Loading starts at index 0 of the loader's ad list; the timeout task, when armed, is
            // tied to this loader.
            splashLoader.loadAt(0);
            return;
        }
        splashLoader.fail(AdErrors.create(2));
    }
}
