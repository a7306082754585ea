/*
 * Loads one GDT interstitial for an AcbAdapter slot. onLoad first checks, on the calling thread,
 * that there is a current activity, a configured appid, a placement id and an enabled vendor; a
 * failed check calls onLoadFailed with an error code. If all checks pass, it posts to the main
 * thread, picks the unified or the legacy SDK API from the item's params, and creates and loads
 * that SDK object. Each listener builds a GdtInterstitialAd wrapper on receive and passes it to
 * notifyAdsLoaded. On failure it builds an error text from the SDK's code and message.
 */
package net.vallara.ads.adadapter.GdtInterstitialAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;

import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.AdPlacementUtils;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.util.JsonUtils;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadHub;
import net.vallara.ads.interstitialad.InterstitialManager;

public class GdtInterstitialAdapter extends AcbAdapter {
    private GdtInterstitialAd adWrapper;
    /**
     * Serves two purposes: it is the default for the interstitialApi param and also the value that
     * selects the unified API.
     */
    private String apiVersion = "2_0";
    private InterstitialAD interstitialAd;
    private UnifiedInterstitialAD unifiedInterstitialAd;

    public GdtInterstitialAdapter(Context context, AdItem adItem) {
        super(context, adItem);
    }

    /**
     * Only the platform level is checked: it returns false below API 9 and true otherwise, and it
     * sets nothing up.
     */
    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < 9) {
            Logger.error("Failed to Create Ad, The Android version wasn't supported! Baidu support version is 9");
            return false;
        }
        return true;
    }

    @Override
    public final void configureLoadLimits() {
        this.adItem.setLoadLimits(100, 5);
    }

    /**
     * The checks run in a fixed order, and the first one that fails reports and ends the call.
     * Nothing is posted to the main thread unless all of them pass.
     */
    @Override
    public final void onLoad() {
        InterstitialManager.getInstance();
        final Activity activity = InterstitialManager.getCurrentActivity();
        // A missing config key yields the empty default, which the isEmpty check below rejects.
        final String appId = AdsConfig.getString("", "adAdapter", "gdtinterstitial", "appid");
        if (activity == null) {
            Logger.debug("Gdt Interstitial Adapter onLoad() must have activity");
            onLoadFailed(AdErrors.create(23));
        } else if (TextUtils.isEmpty(appId)) {
            Logger.error("Gdt Interstitial Adapter onLoad() must have appId");
            onLoadFailed(AdErrors.create(15));
        } else if (this.adItem.placementIds.length <= 0) {
            Logger.error("Gdt Interstitial Adapter onLoad() must have plamentId");
            onLoadFailed(AdErrors.create(15));
        } else if (AdPlacementUtils.isEnabled(this.context, this.adItem.vendor)) {
            // The SDK objects are created, given listeners and started on the main thread. The
            // activity and appId are captured as final locals for this runnable.
            ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Reads adItem.params at interstitialApi, falling back to apiVersion. For
                    // example, an absent key gives "2_0", which equals apiVersion and takes the
                    // unified branch. Any other string takes the legacy branch below.
                    String stringOrDefault = JsonUtils.getStringOrDefault(GdtInterstitialAdapter.this.adItem.params, GdtInterstitialAdapter.this.apiVersion, new String[]{"interstitialApi"});
                    Logger.error("Gdt Interstitial Adapter:" + String.valueOf(stringOrDefault));
                    // The unified interstitial API is used unless the config selects another one.
                    if (stringOrDefault.equals(GdtInterstitialAdapter.this.apiVersion)) {
                        GdtInterstitialAdapter.this.unifiedInterstitialAd = new UnifiedInterstitialAD(activity, appId, GdtInterstitialAdapter.this.adItem.placementIds[0], new UnifiedInterstitialADListener() {
                            @Override
                            public final void onADReceive() {
                                // This wrapper comes from the unified constructor, so it has no
                                // listener of its own. The callbacks below forward display events
                                // to it through adWrapper.
                                GdtInterstitialAdapter.this.adWrapper = new GdtInterstitialAd(GdtInterstitialAdapter.this.adItem, GdtInterstitialAdapter.this.unifiedInterstitialAd, activity);
                                ArrayList arrayList = new ArrayList<>();
                                arrayList.add(GdtInterstitialAdapter.this.adWrapper);
                                GdtInterstitialAdapter.this.notifyAdsLoaded(arrayList);
                            }

                            @Override
                            public final void onNoAD(AdError adError) {
                                String str = adError == null ? "Gdt Error null" : "Gdt Error code " + adError.getErrorCode() + " Error msg " + adError.getErrorMsg();
                                GdtInterstitialAdapter.this.onLoadFailed(AdErrors.create("GdtInterstitial", str));
                            }

                            @Override
                            public final void onADOpened() {
                                // adWrapper is the instance assigned in onADReceive. The open,
                                // exposure, close and click forwards all use that same field.
                                GdtInterstitialAdapter.this.adWrapper.onAdDisplayed();
                            }

                            @Override
                            public final void onADExposure() {
                                GdtInterstitialAdapter.this.adWrapper.onAdImpression();
                            }

                            @Override
                            public final void onADClosed() {
                                GdtInterstitialAdapter.this.adWrapper.onAdClosed();
                            }

                            @Override
                            public final void onADLeftApplication() {
                            }

                            @Override
                            public final void onADClicked() {
                                GdtInterstitialAdapter.this.adWrapper.onAdClicked();
                            }
                        });
                        // Reported before loadAD, so the start is recorded ahead of any receive or
                        // failure callback.
                        GdtInterstitialAdapter.this.onLoadStarted();
                        GdtInterstitialAdapter.this.unifiedInterstitialAd.loadAD();
                        // Ends the unified path so that the legacy object is not also created.
                        return;
                    }
                    // Legacy path. The listener set here handles only receive and no-ad. Once
                    // onADReceive builds the wrapper, the wrapper's constructor replaces this
                    // listener with its own, which then handles display events.
                    GdtInterstitialAdapter.this.interstitialAd = new InterstitialAD(activity, appId, GdtInterstitialAdapter.this.adItem.placementIds[0]);
                    GdtInterstitialAdapter.this.interstitialAd.setADListener(new AbstractInterstitialADListener() {
                        @Override
                        public final void onADReceive() {
                            GdtInterstitialAdapter.this.adWrapper = new GdtInterstitialAd(GdtInterstitialAdapter.this.adItem, GdtInterstitialAdapter.this.interstitialAd, activity);
                            ArrayList arrayList = new ArrayList<>();
                            arrayList.add(GdtInterstitialAdapter.this.adWrapper);
                            GdtInterstitialAdapter.this.notifyAdsLoaded(arrayList);
                        }

                        @Override
                        public final void onNoAD(AdError adError) {
                            // A null error still produces a message ("Gdt Error null") rather than
                            // skipping the failure report.
                            String str = adError == null ? "Gdt Error null" : "Gdt Error code " + adError.getErrorCode() + " Error msg " + adError.getErrorMsg();
                            GdtInterstitialAdapter.this.onLoadFailed(AdErrors.create("GdtInterstitial", str));
                        }
                    });
                    GdtInterstitialAdapter.this.onLoadStarted();
                    GdtInterstitialAdapter.this.interstitialAd.loadAD();
                }
            });
        } else {
            // Reached only when all earlier checks passed but the vendor is disabled for this
            // context.
            onLoadFailed(AdErrors.create(14));
        }
    }

    @Override
    public final boolean isCacheable() {
        return true;
    }
}
