/*
 * Wraps a native ad as an interstitial. Showing builds a full-screen NativeInterstitialView around
 * the ad and passes it to the base's dialog. Releasing the interstitial releases the native ad.
 */
package net.vallara.ads.interstitialad.NativeInterstitial;

import android.app.Activity;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.interstitialad.NativeInterstitial.UI.NativeInterstitialView;

/**
 * A native ad shown as an interstitial.
 */
public final class NativeInterstitialAd extends AcbInterstitialAd {
    private final AcbNativeAd nativeAd;

    public NativeInterstitialAd(AdItem item, AcbNativeAd nativeAd) {
        super(item);
        this.nativeAd = nativeAd;
    }

    @Override
    protected void showAd(Activity activity) {
        // A new view is built on every show, each bound to the same native ad.
        showInDialog(activity, new NativeInterstitialView(activity, nativeAd));
    }

    @Override
    public void doRelease() {
        nativeAd.release();
    }
}
