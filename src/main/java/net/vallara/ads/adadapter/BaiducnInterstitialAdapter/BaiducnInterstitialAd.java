/*
 * Wraps one loaded Baidu interstitial for the framework's interstitial API. The constructor
 * replaces the SDK object's listener field with one that passes display, click and close events to
 * the base class. After construction, the adapter's loading listener gets no further events.
 * showAd presents through the SDK object only when its check passes, and doRelease calls into the
 * SDK object once and then drops it.
 */
package net.vallara.ads.adadapter.BaiducnInterstitialAdapter;

import android.app.Activity;

import com.baidu.mobads.h_2;
import com.baidu.mobads.i;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.common.util.Logger;

public final class BaiducnInterstitialAd extends AcbInterstitialAd {
    protected h_2 interstitialAd;
    private Activity loadActivity;

    public BaiducnInterstitialAd(Activity activity, AdItem adItem, h_2 interstitialAd) {
        super(adItem);
        this.interstitialAd = interstitialAd;
        this.loadActivity = activity;
        interstitialAd.c = new i() {
            @Override
            public void a() {
                Logger.info("InterstitialAd", "");
            }

            @Override
            public void b() {
                Logger.info("InterstitialAd", "onAdPresent");
                BaiducnInterstitialAd.this.onAdDisplayed();
            }

            @Override
            public void c() {
                Logger.info("InterstitialAd", "");
                BaiducnInterstitialAd.this.onAdClicked();
            }

            @Override
            public void d() {
                Logger.info("InterstitialAd", "onAdDismissed");
                BaiducnInterstitialAd.this.onAdClosed();
            }

            @Override
            public void e() {
                Logger.info("InterstitialAd", "onAdFailed");
            }
        };
    }

    @Override
    public void showAd(Activity activity) {
        // If this check returns false, showAd does nothing and no display event is raised.
        if (interstitialAd.b.v()) {
            interstitialAd.b.a(activity);
        }
    }

    @Override
    public void doRelease() {
        super.doRelease();
        if (interstitialAd != null) {
            interstitialAd.a();
            // Nulling the field makes a second doRelease call a no-op.
            interstitialAd = null;
        }
    }
}
