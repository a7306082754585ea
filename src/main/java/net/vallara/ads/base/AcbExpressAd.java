/*
 * Base of banner-like ads. The subclass gives a view through createAdView and reports impressions
 * and clicks, which are logged; an impression also reaches adListener.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.view.View;

import net.vallara.ads.base.analytics.AdChanceLogger;

/**
 * A banner-like ad that gives a view to put in the page.
 */
public abstract class AcbExpressAd extends Ad {

    public interface ShowCallback {
        void onShown();
    }

    public ShowCallback adListener;

    protected AcbExpressAd(AdItem config) {
        super(config);
    }

    /** The ad's view, or null when it cannot give one. */
    public abstract View createAdView(Context context);

    /**
     * Logs before calling onShown, so the impression is counted even when no listener is set.
     */
    public void onAdImpression() {
        AdChanceLogger.logAdEventRepeated("ad_impression", AdChanceLogger.buildAdParams(config), 1);
        if (adListener != null) {
            adListener.onShown();
        }
    }

    public void notifyClicked() {
        // A click is only logged; no callback is made.
        AdChanceLogger.logAdEventRepeated("ad_click", AdChanceLogger.buildAdParams(config), 1);
    }

    /** An event of a wrapped ad counts as this ad's impression. */
    public void handleAdEvent() {
        onAdImpression();
    }
}
