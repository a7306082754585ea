/*
 * Process-wide singleton that drives the rewarded video SDK for hosts bound to it. load checks the
 * top activity, the configured app id, a placement and vendor enablement, and reports a failure
 * through notifyFailed. Otherwise it builds and loads a RewardVideoAD on the main thread. The SDK
 * listener posts load, show, click, reward and close events to the main handler as
 * RewardedVideoLoader tasks keyed by adTag. showAd and clearAd act on the single rewardVideoAd
 * field, so each load replaces the previous ad.
 */
package net.vallara.ads.adadapter.GdtRewardedVideoAdapter;

import android.app.Activity;
import android.text.TextUtils;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.lang.ref.WeakReference;

import net.vallara.AppConfig;
import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.ActivityTracker;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.AdPlacementUtils;
import net.vallara.ads.base.RewardedVideoLoader;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadHub;

public class GdtRewardedVideoLoader extends RewardedVideoLoader {
    protected static String adTag = "";
    /**
     * Replaced on every load so presenters can reach the activity the ad was created with. It is
     * held weakly so the loader does not keep a finished activity alive.
     */
    WeakReference<Activity> activityRef;
    /**
     * Only one ad is held: a later load overwrites it and clearAd drops it.
     */
    private RewardVideoAD rewardVideoAd;

    private static GdtRewardedVideoLoader instance;


    private GdtRewardedVideoLoader() {
    }

    static GdtRewardedVideoLoader getInstance() {
        // Double-checked creation: the outer test skips the lock once the instance exists. The
        // inner test stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (GdtRewardedVideoLoader.class) {
                if (instance == null) {
                    instance = new GdtRewardedVideoLoader();
                }
            }
        }
        return instance;
    }

    @Override
    public final boolean isAvailable() {
        return true;
    }

    @Override
    public final void showAd() {
        // hasShown keeps an ad that was already played from being shown again. With no ad, or an
        // ad already shown, this does nothing.
        if (rewardVideoAd != null && !rewardVideoAd.hasShown()) {
            rewardVideoAd.showAD();
        }
    }

    @Override
    public final void clearAd() {
        if (rewardVideoAd != null) {
            rewardVideoAd = null;
        }
    }

    @Override
    public final void load(final Host host) {
        // A host of any other type makes this cast throw ClassCastException.
        final AdItem adItem = ((GdtRewardedVideoAdapter) host).adItem;

        AppConfig.init();
        Activity topActivity = ActivityTracker.getTopActivity();
        activityRef = new WeakReference<>(topActivity);
        final Activity loadActivity = activityRef.get();
        final String appId = AdsConfig.getString("", "adAdapter", "gdtrewardedvideo", "appid");

        // Checks run in order: activity, app id, placement, then vendor enablement. The first
        // failure reports its error code and returns before any SDK object is created.
        if (loadActivity == null) {
            Logger.debug("Gdt Interstitial Adapter onLoad() must have activity");
            notifyFailed(adTag, AdErrors.create(23));
            return;
        } else if (TextUtils.isEmpty(appId)) {
            Logger.error("Gdt Interstitial Adapter onLoad() must have appId");
            notifyFailed(adTag, AdErrors.create(15));
            return;
        } else if (adItem.placementIds.length <= 0) {
            Logger.error("Gdt Interstitial Adapter onLoad() must have plamentId");
            notifyFailed(adTag, AdErrors.create(15));
            return;
        }

        if (!AdPlacementUtils.isEnabled(AppContext.getContext(), adItem.vendor)) {
            notifyFailed(adTag, AdErrors.create(14));
            return;
        }

        // The SDK objects are created and loaded on the main thread
        ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only the first placement id is used. The listener is attached here, so every SDK
                // event for this ad reaches the callbacks below.
                rewardVideoAd = new RewardVideoAD(loadActivity, appId, adItem.placementIds[0], new RewardVideoADListener() {
                    @Override
                    public void onADClose() {
                        // Events are posted as tasks rather than handled inline, so the base class
                        // handles them on the main thread in the order they were posted.
                        ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(
                                new RewardedVideoLoader.CloseTask(GdtRewardedVideoLoader.this, adTag));
                    }

                    @Override
                    public void onADShow() {
                        ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(
                                new RewardedVideoLoader.ShowTask(GdtRewardedVideoLoader.this, adTag));
                    }

                    @Override
                    public void onReward() {
                        ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(
                                new RewardedVideoLoader.RewardTask(GdtRewardedVideoLoader.this, adTag));
                    }

                    @Override
                    public void onADClick() {
                        ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(
                                new RewardedVideoLoader.ClickTask(GdtRewardedVideoLoader.this, adTag));
                    }

                    @Override
                    public void onError(AdError adError) {
                        String errMsg = null;
                        // A null error still yields a failure with a fixed message. Unlike the
                        // other events, failure is reported straight from this callback rather
                        // than posted.
                        if (adError == null) {
                            errMsg = "Gdt Error null";
                        } else {
                            errMsg = "Gdt Error code " + adError.getErrorCode() + " Error msg " + adError.getErrorMsg();
                        }
                        notifyFailed(adTag, AdErrors.create("GdtRewardedVideo", errMsg));
                    }


                    // Exposure, caching and completion are ignored. Display and reward are
                    // reported through onADShow and onReward.
                    @Override
                    public void onADExpose() {

                    }

                    @Override
                    public void onVideoCached() {

                    }

                    @Override
                    public void onADLoad() {
                        ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(
                                new RewardedVideoLoader.LoadTask(GdtRewardedVideoLoader.this, adTag));
                    }

                    @Override
                    public void onVideoComplete() {

                    }
                });
                ((AcbAdapter) host).onLoadStarted();
                // onLoadStarted runs before loadAD, so the host is marked as loading before any
                // SDK callback can fire.
                rewardVideoAd.loadAD();
            }
        });
    }
}
