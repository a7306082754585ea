/*
 * Wraps an express ad so it can be shown through the interstitial base. Showing creates the
 * express view, boxes it in an express container and hands that to the base's dialog. Releasing
 * the interstitial releases the express ad.
 */
package net.vallara.ads.interstitialad.ExpressInterstitial;

import android.app.Activity;
import android.view.View;

import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.ContainerView;

/**
 * An express ad shown as an interstitial; one that gives no view is not shown.
 */
public final class ExpressInterstitialAd extends AcbInterstitialAd {
    private final AcbExpressAd expressAd;

    public ExpressInterstitialAd(AdItem item, AcbExpressAd expressAd) {
        super(item);
        this.expressAd = expressAd;
    }

    @Override
    protected void showAd(Activity activity) {
        View view = expressAd.createAdView(activity);
        if (view == null) {
            // A missing view is reported as a close, so the show ends without opening a dialog.
            onAdClosed();
            return;
        }
        showInDialog(activity, new ContainerView.ExpressAdContainer(activity, view));
    }

    @Override
    public void doRelease() {
        expressAd.release();
    }
}
