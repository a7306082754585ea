/*
 * Loads GDT native express ads for an AdItem and wraps each returned view as a GdtBannerAd. onLoad
 * checks the configured app id, the placement ids and vendor enabling synchronously. It then reads
 * the material type to decide whether the load is video, and a video load needs a top activity.
 * The SDK request is created and started on the main handler. Results arrive through one listener:
 * onADLoaded replaces the ads list, onADClicked searches that list, onNoAD reports failure, and
 * the other callbacks only log.
 */
package net.vallara.ads.adadapter.GdtBannerAdapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AppConfig;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.ActivityTracker;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.AdPlacementUtils;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.util.JsonUtils;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadHub;

public class GdtBannerAdapter extends AcbAdapter {

    private final String tag = "GdtBannerAdapter";

    /**
     * Holds the wrappers from the latest onADLoaded. It is replaced on each load, not appended to,
     * and stays null until the first one.
     */
    private List<Ad> ads;

    public GdtBannerAdapter(Context context, AdItem adItem) {
        super(context, adItem);
    }

    /**
     * Linear search using equals against each wrapper's expressView. It returns null for a null
     * view, an unset or empty list, or no match, and also when a cast fails, since any Throwable
     * is caught and printed.
     */
    private GdtBannerAd findAdByView(NativeExpressADView view) {
        if (view == null || ads == null || ads.size() <= 0) {
            return null;
        }
        try{
            for (Ad ad : ads) {
                if (view.equals(((GdtBannerAd) ad).expressView)) {
                    return (GdtBannerAd) ad;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Inits the sdk.
     *
     * @return true, if successful
     */
    public static boolean initSDK(Context application) {
        return true;
    }

    /* (non-Javadoc)
     * @see net.vallara.ads.base.AcbAdapter#configureLoadLimits()
     */
    @Override
    public final void configureLoadLimits() {
        adItem.setLoadLimits(100,1);
    }

    /* (non-Javadoc)
     * @see net.vallara.ads.base.AcbAdapter#onLoad()
     */
    @Override
    public final void onLoad() {

        // The app id is read from the ads config under adAdapter, gdtbanner, appid. A missing or
        // empty value fails with error 15, the same code used for a missing placement id.
        final String appId = AdsConfig.getString("", "adAdapter", "gdtbanner", "appid");
        if (TextUtils.isEmpty(appId)) {
            Logger.error(tag, "onLoad() failed. appId is null");
            onLoadFailed(AdErrors.create(15));
            return;
        }

        if(adItem.placementIds.length <= 0) {
            Logger.error(tag, "onLoad() failed. plamentId is null");
            onLoadFailed(AdErrors.create(15));
            return;
        }
        if (!AdPlacementUtils.isEnabled(context, adItem.vendor)) {
            onLoadFailed(AdErrors.create(14));
            return;
        }

        // isVideo is true only when the string read for materialType equals "video", so any other
        // value gives a non-video load.
        final boolean isVideo = "video".equals(JsonUtils.getStringOrDefault(adItem.params, "image", new String[]{"materialType"}));

        AppConfig.getInstance();
        // The top activity is read on the caller's thread before posting. Non-video loads ignore
        // it: they pass the adapter context to the SDK and give each wrapper a null load activity.
        final Activity activity = ActivityTracker.getTopActivity();
        if(isVideo && activity == null) {
            Logger.debug("Gdt" + " banner Adapter video ad onLoad() must have activity");
            onLoadFailed(AdErrors.create(23));
            return;
        }

        ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    int screenWidth = adItem.getSize().width;
                    int screenHeight = adItem.getSize().height;
                    int adWidth;
                    // Width is 300 only when the item's size is exactly 2 by 3. Any other size,
                    // for example 1 by 1, gives 320.
                    if (screenWidth == 2 && screenHeight == 3) {
                        adWidth = 300;
                    } else {
                        adWidth = 320;
                    }
                    ADSize adSize = new ADSize(adWidth, -2);

                    NativeExpressAD adView = new NativeExpressAD(isVideo ? activity : context, adSize,
                            appId,
                            adItem.placementIds[0], new NativeExpressAD.NativeExpressADListener() {
                        @Override
                        public void onADClicked(NativeExpressADView adView) {
                            Logger.debug(tag, "NativeExpressAD onADClicked");
                            // Clicks that come before any load, or for views not among the current
                            // wrappers, are dropped. Only the matching GdtBannerAd is notified.
                            if (adView != null && ads != null && ads.size() > 0) {
                                final GdtBannerAd ad = findAdByView(adView);
                                if(ad != null) {
                                    ad.notifyClicked();
                                }
                            }
                        }

                        @Override
                        public void onADCloseOverlay(NativeExpressADView adView) {
                            Logger.debug(tag, "NativeExpressAD onADCloseOverlay");
                        }

                        @Override
                        public void onADClosed(NativeExpressADView adView) {
                            Logger.debug(tag, "NativeExpressAD onADClosed");
                        }

                        @Override
                        public void onADLeftApplication(NativeExpressADView adView) {
                            Logger.debug(tag, "NativeExpressAD onADLeftApplication");
                        }

                        @Override
                        public void onADOpenOverlay(NativeExpressADView adView) {
                            Logger.debug(tag, "NativeExpressAD onADOpenOverlay");
                        }

                        @Override
                        public void onNoAD(AdError error) {
                            String errorInfo = "Gdt Error null";

                            if (null != error) {
                                errorInfo = "Gdt Error code " + error.getErrorCode() + " Error msg " + error.getErrorMsg();
                            }

                            onLoadFailed(AdErrors.create("GdtBanner" , errorInfo));
                        }

                        @Override
                        public void onADLoaded(List<NativeExpressADView> ads) {
                            // The parameter shadows the ads field, so the field is written through
                            // GdtBannerAdapter.this. The work is posted to the main handler again,
                            // so the wrappers are built and the field is replaced on the main
                            // thread.
                            final List<NativeExpressADView> adsRef = ads;
                            ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.debug(tag, "NativeExpressAD onADLoaded： " + adsRef.size());
                                    GdtBannerAdapter.this.ads = new ArrayList<Ad>();

                                    for (NativeExpressADView adltem : adsRef) {
                                        // Each returned view gets its own wrapper, and all of them
                                        // are reported together in one notifyAdsLoaded call.
                                        GdtBannerAd GdtBannerAd = new GdtBannerAd(adItem, adltem, isVideo ? activity : null);
                                        GdtBannerAdapter.this.ads.add(GdtBannerAd);
                                    }
                                    notifyAdsLoaded(GdtBannerAdapter.this.ads);
                                }
                            });
                        }

                        @Override
                        public void onRenderFail(NativeExpressADView adView) {
                            Logger.debug(tag, "NativeExpressAD onRenderFail");
                        }

                        @Override
                        public void onRenderSuccess(NativeExpressADView adView) {
                            Logger.debug(tag, "NativeExpressAD onRenderSuccess");
                        }

                        @Override
                        public void onADExposure(NativeExpressADView adView) {
                            Logger.debug(tag, "NativeExpressAD onADExposure");
                        }
                    });
                    // onLoadStarted is signalled just before the request, which asks the SDK for
                    // adItem.loadCount ads in one call.
                    onLoadStarted();
                    adView.loadAD(adItem.loadCount);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
