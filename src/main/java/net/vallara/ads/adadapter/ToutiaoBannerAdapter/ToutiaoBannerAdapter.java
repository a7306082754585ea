/*
 * Loads a banner from the ad SDK. onLoad checks the configured app id and app name, a placement id
 * and vendor enablement. On the main thread it then picks sizes from the item's aspect, builds an
 * AdSlot for the first placement and requests an express banner. The first ad returned is wrapped
 * in a ToutiaoBannerAd and passed to notifyAdsLoaded. SDK readiness comes from
 * ToutiaoAdInitializer, which initializeSDK starts asynchronously.
 */
package net.vallara.ads.adadapter.ToutiaoBannerAdapter;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.ToutiaoAdInitializer;
import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.AdPlacementUtils;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadHub;

public class ToutiaoBannerAdapter extends AcbAdapter {

    public ToutiaoBannerAdapter(Context context, AdItem adItem) {
        super(context, adItem);
    }

    public static boolean initSDK(Context context) {
        return true;
    }

    public static void initializeSDK(Application application, Runnable callback) {
        // The callback and the main handler are handed to ToutiaoAdInitializer; the application
        // argument is not passed on.
        ToutiaoAdInitializer.initializeAsync(callback, ThreadHub.ThreadHubHolder.getInstance().mainHandler);
    }

    @Override
    public final void onLoad() {
        String appName = AdsConfig.getString("", "adAdapter", "toutiaobanner", "appname");
        String appId = AdsConfig.getString("", "adAdapter", "toutiaobanner", "appid");

        // Each missing requirement fails with error 15 and returns before any SDK call.
        if (TextUtils.isEmpty(appId)) {
            Logger.error("Toutiao Banner Adapter onLoad() must have appId");
            onLoadFailed(AdErrors.create(15));
            return;
        }
        if (TextUtils.isEmpty(appName)) {
            Logger.error("Toutiao Banner Adapter onLoad() must have appName");
            onLoadFailed(AdErrors.create(15));
            return;
        } else if (adItem.placementIds.length <= 0) {
            Logger.error("Toutiao Banner Adapter onLoad() must have plamentId");
            onLoadFailed(AdErrors.create(15));
            return;
        }
        // A vendor that is switched off for this context fails with error 14, which differs from
        // the code 15 used for missing configuration.
        if (!AdPlacementUtils.isEnabled(context, adItem.vendor)) {
            onLoadFailed(AdErrors.create(14));
            return;
        }

        ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // A configured size of exactly 16 by 9 picks the large sizes: image 690x388 and
                // express view 300x169, both close to 16:9. Any other size, for example 320 by 50,
                // gets the strip sizes: image 640x100 and express view 320x50.
                boolean adassets = (adItem.getSize().width == 16 && adItem.getSize().height == 9);
                TTAdNative ttAdManager =
                        TTAdSdk.getAdManager().createAdNative(context);

                int width1 = 0;
                int height1 = 0;
                float width2 = 0;
                float height2 = 0;
                if (adassets) {
                    width1 = 690;
                    height1 = 388;
                    width2 = 300;
                    height2 = 169;
                } else {
                    width1 = 640;
                    height1 = 100;
                    width2 = 320;
                    height2 = 50;
                }

                // Only placementIds[0] is used; the length check above ensures it exists.
                AdSlot adSlot = new AdSlot.Builder()
                        .setCodeId(adItem.placementIds[0])
                        .setSupportDeepLink(true)
                        .setImageAcceptedSize(width1, height1)
                        .setExpressViewAcceptedSize(width2, height2)
                        .build();

                // Called after all validation and just before the request, so a failed check never
                // reports a started load.
                onLoadStarted();
                ttAdManager.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
                    @Override
                    public void onError(int code, String message) {
                        Logger.debug("Toutiao Banner onError ====> errorCode = " + code +" errorMsg = " + message);
                        onLoadFailed(AdErrors.create("ToutiaoBanner", message));
                    }

                    @Override
                    public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                        // With no ads the method returns without notifying anyone. Otherwise only
                        // the first ad is wrapped, even when more arrive.
                        if (ads == null || ads.isEmpty()) {
                            return;
                        }
                        List<ToutiaoBannerAd> resultList = new ArrayList<>();
                        resultList.add(new ToutiaoBannerAd(adItem, ads.get(0)));
                        notifyAdsLoaded(resultList);
                    }
                });
            }
        });
    }

    @Override
    public final void configureLoadLimits() {
        adItem.setLoadLimits(100, 5);
    }

    @Override
    public final boolean isSdkReady() {
        // Unlike initSDK, which always returns true, readiness here follows ToutiaoAdInitializer's
        // state.
        return ToutiaoAdInitializer.isInitialized();
    }
}
