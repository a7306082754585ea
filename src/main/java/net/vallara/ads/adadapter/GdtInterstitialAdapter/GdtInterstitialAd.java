/*
 * Wraps one loaded GDT interstitial (the com.qq.e SDK) as the framework's AcbInterstitialAd. It
 * holds either a legacy InterstitialAD or a UnifiedInterstitialAD, depending on which constructor
 * was used, and isUnified records which one. For the legacy kind, the constructor installs this
 * class's listener, which forwards open, exposure, close and click to onAdDisplayed,
 * onAdImpression, onAdClosed and onAdClicked. The unified kind gets no listener here;
 * GdtInterstitialAdapter's own unified listener calls those methods on the wrapper. showAd and
 * doRelease act only on the SDK object that matches isUnified.
 */
package net.vallara.ads.adadapter.GdtInterstitialAdapter;

import android.app.Activity;

import com.qq.e.ads.interstitial.AbstractInterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.comm.util.AdError;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.common.util.Logger;

public final class GdtInterstitialAd extends AcbInterstitialAd {
    /**
     * Attached only by the legacy constructor. Because it replaces whatever listener the SDK
     * object had before, display events for legacy ads reach the base class through here.
     * doRelease sets it to null after detaching it.
     */
    private AbstractInterstitialADListener listener = new AbstractInterstitialADListener() {
        @Override
        public final void onADReceive() {
            Logger.debug("AcbGdtInterstitialAd", "AcbGdtInterstitialAd onADReceive");
        }

        @Override
        public final void onNoAD(AdError adError) {
            Logger.debug("AcbGdtInterstitialAd", "");
        }

        @Override
        public final void onADOpened() {
            super.onADOpened();
            Logger.debug("AcbGdtInterstitialAd", "AcbGdtInterstitialAd onADOpened");
            GdtInterstitialAd.this.onAdDisplayed();
        }

        @Override
        public final void onADExposure() {
            super.onADExposure();
            Logger.debug("AcbGdtInterstitialAd", "AcbGdtInterstitialAd onADExposure");
            GdtInterstitialAd.this.onAdImpression();
        }

        @Override
        public final void onADClosed() {
            super.onADClosed();
            Logger.debug("AcbGdtInterstitialAd", "AcbGdtInterstitialAd onADClosed");
            GdtInterstitialAd.this.onAdClosed();
        }

        @Override
        public final void onADClicked() {
            super.onADClicked();
            Logger.debug("AcbGdtInterstitialAd", "AcbGdtInterstitialAd onADClicked");
            GdtInterstitialAd.this.onAdClicked();
        }
    };
    private Activity activity;
    private InterstitialAD interstitialAd;
    /**
     * Fixed by the constructor. The SDK field that does not match it stays null, and showAd and
     * doRelease never touch that field.
     */
    private boolean isUnified;
    private UnifiedInterstitialAD unifiedInterstitialAd;

    public GdtInterstitialAd(AdItem adConfig, InterstitialAD interstitialAD, Activity activity) {
        super(adConfig);
        this.interstitialAd = interstitialAD;
        this.activity = activity;
        this.interstitialAd.setADListener(this.listener);
        this.isUnified = false;
    }

    public GdtInterstitialAd(AdItem adConfig, UnifiedInterstitialAD unifiedInterstitialAD, Activity activity) {
        super(adConfig);
        this.unifiedInterstitialAd = unifiedInterstitialAD;
        this.activity = activity;
        this.isUnified = true;
    }

    @Override
    public final Activity getLoadActivity() {
        return this.activity;
    }

    @Override
    public final void showAd(Activity activity) {
        if (this.isUnified) {
            if (this.unifiedInterstitialAd != null) {
                this.unifiedInterstitialAd.show();
            }
        } else if (this.interstitialAd != null) {
            this.interstitialAd.show();
        }
    }

    @Override
    public final void doRelease() {
        // The base release runs first. For the legacy kind, the listener is detached and dropped
        // before destroy, so the SDK object no longer refers to this wrapper's callbacks.
        super.doRelease();
        if (this.isUnified) {
            if (this.unifiedInterstitialAd != null) {
                this.unifiedInterstitialAd.destroy();
            }
        } else if (this.interstitialAd != null) {
            this.interstitialAd.setADListener(null);
            this.listener = null;
            this.interstitialAd.destroy();
        }
    }
}
