/*
 * Loads one Toutiao ad for an AdItem and gives it to the base adapter wrapped as a
 * ToutiaoInterstitialAd. onLoad first checks the app id, the app name, the placement ids and the
 * placement's enabled flag, and stops with a failure if any check fails. The SDK work is then
 * posted to the main handler. That task builds an AdSlot from the screen size, the orientation and
 * the first placement id, calls onLoadStarted, and requests either an interaction express ad or a
 * full-screen video ad according to "videoAdType". Readiness and initialization are delegated to
 * the shared ToutiaoAdInitializer.
 */
package net.vallara.ads.adadapter.ToutiaoInterstitialAdapter;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.ToutiaoAdInitializer;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.AdPlacementUtils;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.util.JsonUtils;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadHub;

public class ToutiaoInterstitialAdapter extends AcbAdapter {

    public ToutiaoInterstitialAdapter(Context context, AdItem adItem) {
        super(context, adItem);
    }

    public static boolean initSDK(Context context) {
        return true;
    }

    /**
     * Passes the callback and the main-thread handler to the shared asynchronous initializer. The
     * native adapter uses the same initializer.
     */
    public static void initializeSDK(Application application, Runnable runnable) {
       ToutiaoAdInitializer.initializeAsync(runnable,
                ThreadHub.ThreadHubHolder.getInstance().mainHandler);
    }

    @Override
    public final void configureLoadLimits() {
        adItem.setLoadLimits(100, 5);
    }

    @Override
    public final void onLoad() {


        // Read from the adAdapter.toutiaointerstitial section with an empty-string default, so a
        // missing key fails the empty checks below.
        String appId = AdsConfig.getString("", "adAdapter", "toutiaointerstitial", "appid");
        String appName = AdsConfig.getString("", "adAdapter", "toutiaointerstitial", "appname");

        // Each guard reports the failure and returns before any SDK call. Missing configuration
        // uses error 15 and a disabled placement uses error 14.
        if (TextUtils.isEmpty(appId)) {
            Logger.error("Toutiao Intersitial Adapter onLoad() must have appId");
            onLoadFailed(AdErrors.create(15));
            return;
        }
        if (TextUtils.isEmpty(appName)){
            Logger.error("Toutiao Intersitial Adapter onLoad() must have appName");
            onLoadFailed(AdErrors.create(15));
            return;
        }
        // Only placementIds[0] is used when building the slot, so an empty array must be rejected
        // here or that index would throw.
        if (adItem.placementIds.length <= 0) {
            Logger.error("Toutiao Interstitial Adapter onLoad() must have plamentId");
            onLoadFailed(AdErrors.create(15));
            return;
        }
        if (!AdPlacementUtils.isEnabled(context, adItem.placementName)) {
            onLoadFailed(AdErrors.create(14));
            return;
        }

        // The checks above run on the calling thread, but the SDK objects are created and the
        // request is made on the main handler.
        ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {


                // Screen size in pixels. It is used as given for the image size and converted to
                // dp for the express size.
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                int screenWidth = dm.widthPixels;
                int screenHeight = dm.heightPixels;

                String videoOrientationStr = JsonUtils.getStringOrDefault(adItem.params, "vertical", "videoOrientation");
                // Only the exact string "vertical", which is also the default, gives orientation
                // 1. Any other value, including "Vertical", gives 2.
                boolean isVertical = videoOrientationStr.equals("vertical");
                // 1 = vertical, 2 = horizontal
                int orientation = 1;
                if(!isVertical){
                    orientation = 2;
                }
                // Read under the same key name that ToutiaoInterstitialAd.showAd branches on. The
                // branch taken here decides which constructor, and so which ad field, the wrapped
                // ad gets.
                String videoAdType = JsonUtils.getStringOrDefault(adItem.params, "interstitial", "videoAdType");

                TTAdManager ttAdManager = TTAdSdk.getAdManager();
                TTAdNative.NativeExpressAdListener interstitialAdListener = null;
                TTAdNative.FullScreenVideoAdListener fullScreenVideoAdListener = null;
                TTAdNative mTTAdNative = ttAdManager.createAdNative(context);
                AdSlot adSlot = new AdSlot.Builder()
                        .setCodeId(adItem.placementIds[0])
                        .setSupportDeepLink(true)
                        .setImageAcceptedSize(screenWidth, screenHeight)
                        .setExpressViewAcceptedSize(screenWidth / dm.density, screenHeight / dm.density)
                        .setOrientation(orientation)
                        .build();

                // Called only after validation passes and the slot is built, so every failure
                // reported from the listeners below follows onLoadStarted.
                onLoadStarted();

                if(videoAdType.equals("interstitial")){
                    interstitialAdListener = new TTAdNative.NativeExpressAdListener(){
                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            Logger.debug("Toutiao Interstitial onError ====> errorCode = " + errorCode + " errorMsg = " + errorMsg);
                            onLoadFailed(AdErrors.create("ToutiaoInterstitial", errorMsg));
                        }

                        @Override
                        public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {

                            // A null or empty result is reported as a "No fill" failure. Only the
                            // first ad is wrapped, and any others are ignored.
                            if(ads == null || ads.size() == 0){
                                onLoadFailed(AdErrors.create("ToutiaoInterstitial", "No fill"));
                                return;
                            }
                            TTNativeExpressAd ad = ads.get(0);
                            // The express constructor attaches the render and interaction listener
                            // as soon as the ad is wrapped.
                            ToutiaoInterstitialAd toutiaoInterstitialAd = new ToutiaoInterstitialAd(adItem, ad);
                            List<AcbInterstitialAd> list = new ArrayList<>();
                            list.add(toutiaoInterstitialAd);
                            notifyAdsLoaded(list);
                        }
                    };

                    mTTAdNative.loadInteractionExpressAd(adSlot, interstitialAdListener);
                }
                else{
                    // Chosen for any videoAdType other than "interstitial".
                    fullScreenVideoAdListener = new TTAdNative.FullScreenVideoAdListener() {

                        @Override
                        public void onError(int code, String message) {
                            Logger.debug("Toutiao Full Screen Video onError ====> errorCode = " + code + " errorMsg = " + message);
                            onLoadFailed(AdErrors.create("ToutiaoFullScreenVideo", message));
                        }

                        @Override
                        public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                            // The ad object is wrapped without a null check, unlike the list check
                            // in the express branch.
                            ToutiaoInterstitialAd toutiaoInterstitialAd = new ToutiaoInterstitialAd(adItem, ad);
                            List<AcbInterstitialAd> list = new ArrayList<>();
                            list.add(toutiaoInterstitialAd);
                            notifyAdsLoaded(list);
                        }

                        @Override
                        public void onFullScreenVideoCached() {

                        }
                    };

                    mTTAdNative.loadFullScreenVideoAd(adSlot, fullScreenVideoAdListener);
                }

            }
        });
    }

    @Override
    public final boolean isSdkReady() {
        // Readiness depends only on the shared initializer's state, not on this adapter instance.
        return ToutiaoAdInitializer.isInitialized();
    }

}
