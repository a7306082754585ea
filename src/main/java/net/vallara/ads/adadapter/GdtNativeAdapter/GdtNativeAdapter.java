/*
 * Loads GDT native ads for an AcbAdapter slot. onLoad checks, on the calling thread, for a
 * configured appid, a placement id and an enabled vendor, and reports the first failed check
 * through onLoadFailed with an error code. If all pass, it posts to the main thread, creates a
 * NativeUnifiedAD with the first placement id, and requests adItem.loadCount ads. The listener
 * wraps only the first returned item in a GdtNativeAd and passes it to notifyAdsLoaded. An empty
 * list, a null first item or an SDK error each end in onLoadFailed with a descriptive text.
 */
package net.vallara.ads.adadapter.GdtNativeAdapter;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.AdPlacementUtils;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadHub;

public class GdtNativeAdapter extends AcbAdapter {
    private NativeUnifiedAD nativeAd;
    private GdtNativeAd nativeAdWrapper;

    public GdtNativeAdapter(Context context, AdItem adItem) {
        super(context, adItem);
    }

    /**
     * Returns false only below API 9 and sets nothing up.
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

    @Override
    public final void onLoad() {
        // This uses the gdtnative config key, separate from the interstitial adapter's appid. A
        // missing key gives the empty default, which the check below rejects.
        final String appId = AdsConfig.getString("", "adAdapter", "gdtnative", "appid");
        if (TextUtils.isEmpty(appId)) {
            Logger.error("Gdt Native Adapter onLoad() must have appId");
            onLoadFailed(AdErrors.create(15));
        } else if (this.adItem.placementIds.length <= 0) {
            Logger.error("Gdt Native Adapter onLoad() must have plamentId");
            onLoadFailed(AdErrors.create(15));
        } else if (AdPlacementUtils.isEnabled(this.context, this.adItem.vendor)) {
            // SDK creation and the load request both run on the main thread.
            ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // Built with the adapter's context rather than an activity, so no current
                    // activity is required, unlike the interstitial adapter.
                    GdtNativeAdapter.this.nativeAd = new NativeUnifiedAD(GdtNativeAdapter.this.context, appId, GdtNativeAdapter.this.adItem.placementIds[0], new NativeADUnifiedListener() {
                        @Override
                        public final void onADLoaded(List<NativeUnifiedADData> list) {
                            // A null or empty list counts as a failed load, not as zero ads.
                            if (list == null || list.isEmpty()) {
                                GdtNativeAdapter.this.onLoadFailed(AdErrors.create("GdtNative", "Null or empty ad list"));
                                return;
                            }
                            // Only the first item is wrapped, even if loadCount asked for more;
                            // the rest are dropped.
                            NativeUnifiedADData nativeUnifiedADData = list.get(0);
                            if (nativeUnifiedADData != null) {
                                GdtNativeAdapter.this.nativeAdWrapper = new GdtNativeAd(GdtNativeAdapter.this.adItem, nativeUnifiedADData);
                                ArrayList arrayList = new ArrayList<>();
                                arrayList.add(GdtNativeAdapter.this.nativeAdWrapper);
                                GdtNativeAdapter.this.notifyAdsLoaded(arrayList);
                                return;
                            }
                            GdtNativeAdapter.this.onLoadFailed(AdErrors.create("GdtNative", "Null ad"));
                        }

                        @Override
                        public final void onNoAD(AdError adError) {
                            String str = adError == null ? "Gdt Error null" : "Gdt Error code " + adError.getErrorCode() + " Error msg " + adError.getErrorMsg();
                            GdtNativeAdapter.this.onLoadFailed(AdErrors.create("GdtNative", str));
                        }
                    });
                    // Reported before loadData, so the start is recorded ahead of any listener
                    // callback.
                    GdtNativeAdapter.this.onLoadStarted();
                    GdtNativeAdapter.this.nativeAd.loadData(GdtNativeAdapter.this.adItem.loadCount);
                }
            });
        } else {
            // Reached only when appid and placement exist but the vendor is disabled.
            onLoadFailed(AdErrors.create(14));
        }
    }

    @Override
    public final boolean isCacheable() {
        return true;
    }
}
