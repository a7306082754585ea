/*
 * Loads one Toutiao feed or draw feed ad for an AdItem and reports it as a ToutiaoNativeAd. onLoad
 * runs the same configuration, placement and enabled checks as the interstitial adapter, failing
 * with error 15 or 14, and then posts the SDK work to the main handler. The "primaryImageSize"
 * param sets both the accepted image size and which loader runs: "drawVideo" uses loadDrawFeedAd,
 * and any other value uses loadFeedAd. Each listener wraps only the first returned ad, fails on an
 * empty list or a null first entry, and keeps the wrapped ad in nativeAd.
 */
package net.vallara.ads.adadapter.ToutiaoNativeAdapter;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTDrawFeedAd;
import com.bytedance.sdk.openadsdk.TTFeedAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.ToutiaoAdInitializer;
import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.AdPlacementUtils;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.util.JsonUtils;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadHub;

public class ToutiaoNativeAdapter extends AcbAdapter {

    /**
     * Set on each successful load, replacing any earlier ad.
     */
    private ToutiaoNativeAd nativeAd;

    public ToutiaoNativeAdapter(Context context, AdItem adItem) {
        super(context, adItem);
    }

    public static boolean initSDK(Context context) {
        return true;
    }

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
        String appId = AdsConfig.getString("", "adAdapter", "toutiaonative", "appid");
        String appName = AdsConfig.getString("", "adAdapter", "toutiaonative", "appname");

        // Read before the checks and captured by the posted Runnable. The default is the empty
        // string.
        String primaryImageSize = JsonUtils.getStringOrDefault(adItem.params, "", "primaryImageSize");

        if (TextUtils.isEmpty(appId)) {
            Logger.error("Toutiao Native Adapter onLoad() must have appId");
            onLoadFailed(AdErrors.create(15));
            return;
        }
        if (TextUtils.isEmpty(appName)){
            Logger.error("Toutiao Native Adapter onLoad() must have appName");
            onLoadFailed(AdErrors.create(15));
            return;
        }
        if (adItem.placementIds.length <= 0) {
            Logger.error("Toutiao Native Adapter onLoad() must have plamentId");
            onLoadFailed(AdErrors.create(15));
            return;
        }
        if (!AdPlacementUtils.isEnabled(context, adItem.placementName)) {
            onLoadFailed(AdErrors.create(14));
            return;
        }

        ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // Traced by value: "drawVideo" gives 1080x1920, "" (the default) gives 690x388,
                // and any other string keeps 388x690.
                int primaryImageWidth = 388;
                int primaryImageHeight = 690;

                if(primaryImageSize.equals("drawVideo")){
                    primaryImageWidth = 1080;
                    primaryImageHeight = 1920;
                }
                else if(primaryImageSize.equals("")){
                    primaryImageWidth = 690;
                    primaryImageHeight = 388;
                }

                TTAdManager ttAdManager = TTAdSdk.getAdManager();
                TTAdNative mTTAdNative = ttAdManager.createAdNative(context);
                AdSlot adSlot = new AdSlot.Builder()
                        .setCodeId(adItem.placementIds[0])
                        .setSupportDeepLink(true)
                        .setAdCount(1)
                        .setImageAcceptedSize(primaryImageWidth, primaryImageHeight)
                        .build();

                onLoadStarted();

                // draw video size selects the draw feed ad
                if(primaryImageWidth == 1080){
                    mTTAdNative.loadDrawFeedAd(adSlot, new TTAdNative.DrawFeedAdListener() {
                        @Override
                        public void onError(int code, String message) {
                            Logger.debug("Toutiao native draw onError ====> errorCode = " + code + " errorMsg = " + message);
                            onLoadFailed(AdErrors.create("ToutiaoNative", message));
                        }

                        @Override
                        public void onDrawFeedAdLoad(List<TTDrawFeedAd> ads) {
                            // A null or empty list fails with an empty message, and so does a null
                            // first element below.
                            if((ads == null || ads.isEmpty())){
                                onLoadFailed(AdErrors.create("ToutiaoNative",""));
                                return;
                            }

                            TTDrawFeedAd ad = ads.get(0);
                            if(ad != null){
                                ad.setCanInterruptVideoPlay(true);
                                nativeAd = new ToutiaoNativeAd(adItem, ad);
                                List<AcbNativeAd> list = new ArrayList<>();
                                list.add(nativeAd);
                                notifyAdsLoaded(list);
                            }
                            else{
                                onLoadFailed(AdErrors.create("ToutiaoNative",""));
                            }
                        }
                    });
                }
                else{
                    // Used for both the 690x388 and the 388x690 sizes.
                    mTTAdNative.loadFeedAd(adSlot, new TTAdNative.FeedAdListener() {

                        @Override
                        public void onError(int code, String message) {
                            Logger.debug("Toutiao native onError ====> errorCode = " + code + " errorMsg = " + message);
                            onLoadFailed(AdErrors.create("ToutiaoNative", message));
                        }

                        @Override
                        public void onFeedAdLoad(List<TTFeedAd> ads) {
                            if((ads == null || ads.isEmpty())){
                                onLoadFailed(AdErrors.create("ToutiaoNative",""));
                                return;
                            }

                            TTFeedAd ad = ads.get(0);
                            if(ad != null){
                                nativeAd = new ToutiaoNativeAd(adItem, ad);
                                List<AcbNativeAd> list = new ArrayList<>();
                                list.add(nativeAd);
                                notifyAdsLoaded(list);
                            }
                            else{
                                onLoadFailed(AdErrors.create("ToutiaoNative",""));
                            }
                        }

                    });
                }


            }
        });
    }

    @Override
    public final boolean isSdkReady() {
        // Readiness depends on the shared initializer, the same one the interstitial adapter uses.
        return ToutiaoAdInitializer.isInitialized();
    }
}
