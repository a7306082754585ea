/*
 * Loads a splash ad into the given container. onLoad reads the app id from the shared AdConfig
 * values and takes the first vendor placement id, and fails with error 15 when either is missing.
 * Otherwise it constructs a SplashAD whose listener maps the present, click, dismiss and no-ad
 * events onto the AcbSplashAd notifications.
 */
package net.vallara.ads.adadapter.GdtSplashAd;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.common.util.JsonUtils;
import net.vallara.ads.loader.AdConfig;

public class GdtSplashAd extends AcbSplashAd {

    public GdtSplashAd(AdItem adItem) {
        super(adItem);
    }


    @Override
    public void onLoad(Activity activity, ViewGroup adContainer) {
        String gdtAppId = JsonUtils.getStringOrDefault(AdConfig.values, "", new String[]{"gdtsplash", "appid"});
        String[] placementIds = getVendorConfig().placementIds;
        // An empty placement list gives null here. TextUtils.isEmpty counts null as empty, so that
        // case takes the failure branch without indexing the array.
        String gdtAdId = placementIds.length > 0 ? placementIds[0] : null;
        if (TextUtils.isEmpty(gdtAppId) || TextUtils.isEmpty(gdtAdId)) {
            notifyFailed(AdErrors.create(15));
            return;
        }

        // The SplashAD is not stored, and nothing after this call refers to it. Events reach this
        // ad only through the listener.
        new SplashAD(activity, adContainer, gdtAppId, gdtAdId, new SplashADListener() {
            @Override
            public void onADDismissed() {
                notifyAdDissmissed(GdtSplashAd.this);
            }

            @Override
            public void onNoAD(AdError adError) {
                // A null error still produces a failure, with a fixed message instead of a code
                // and text.
                String errMsg = null;
                if (adError == null) {
                    errMsg = "Gdt Error null";
                } else {
                    errMsg = "Gdt Error code " + adError.getErrorCode() + " Error msg " + adError.getErrorMsg();
                }
                notifyFailed(AdErrors.create("GdtSplash", errMsg));
            }

            @Override
            public void onADPresent() {
                notifyAdDisplayed(GdtSplashAd.this);
            }

            @Override
            public void onADClicked() {
                notifyAdClicked(GdtSplashAd.this);
            }

            // Countdown ticks and exposure are ignored; display is reported only from onADPresent.
            @Override
            public void onADTick(long l) {
                // Do nothing
            }

            @Override
            public void onADExposure() {
            }
        }, 0);
    }

}
