/*
 * Runs one splash ad. createAcbSplashAd builds the vendor's class by reflection, and loadAd keeps
 * the listener and calls the subclass's onLoad. The subclass reports display, dismissal, click and
 * failure through the notify methods. Display reaches the listener as onAdLoaded and dismissal as
 * onAdShown. After a failure or a dismissal the listener is dropped, so each of those ends the
 * load once.
 */
package net.vallara.ads.base;

import android.app.Activity;
import android.view.ViewGroup;

import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.loader.LoadListener;

/**
 * A splash ad of one vendor, shown in the given container. Vendor X's is
 * net.vallara.ads.adadapter.XAd.XAd (vendor "GdtSplash": GdtSplashAd).
 */
public abstract class AcbSplashAd {
    protected final AdItem config;
    private LoadListener listener;
    private boolean shown;

    protected AcbSplashAd(AdItem config) {
        this.config = config;
    }

    /** Returns null when the vendor has no splash ad. */
    public static AcbSplashAd createAcbSplashAd(AdItem item) {
        String name = item.vendor.name + "Ad";
        try {
            Class<?> cls = Class.forName("net.vallara.ads.adadapter." + name + "." + name);
            // The class needs a public constructor taking an AdItem; any failure to find or run it
            // gives null.
            return (AcbSplashAd) cls.getConstructor(AdItem.class).newInstance(item);
        } catch (Exception e) {
            Logger.error("AcbSplashAd", "no splash ad for " + item.vendor.name + ": " + e);
            return null;
        }
    }

    public AdItem getVendorConfig() {
        return config;
    }

    public final void loadAd(Activity activity, ViewGroup container, LoadListener listener) {
        this.listener = listener;
        onLoad(activity, container);
    }

    public abstract void onLoad(Activity activity, ViewGroup container);

    /** A failure after the ad was shown is not reported: the splash already ran. */
    protected void notifyFailed(ErrorInfo error) {
        if (listener != null && !shown) {
            LoadListener l = listener;
            listener = null;
            l.onAdFailed(error);
        }
    }

    protected void notifyAdDisplayed(AcbSplashAd ad) {
        // Set before the listener call, so a failure reported from inside that call is already
        // ignored.
        shown = true;
        if (listener != null) {
            listener.onAdLoaded(ad);
        }
    }

    protected void notifyAdDissmissed(AcbSplashAd ad) {
        if (listener != null) {
            LoadListener l = listener;
            listener = null;
            l.onAdShown(ad);
        }
    }

    protected void notifyAdClicked(AcbSplashAd ad) {
        Logger.debug("AcbSplashAd", "clicked " + config.getDisplayName());
    }
}
