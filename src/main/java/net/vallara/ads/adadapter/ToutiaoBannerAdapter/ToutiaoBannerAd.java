/*
 * Wraps one loaded express banner. The constructor hooks the SDK interaction listener, so clicks
 * become notifyClicked and shows become onAdImpression, and makes the express view fill its
 * parent. createAdView renders the ad and returns that same view. doRelease destroys the SDK ad on
 * the main thread.
 */
package net.vallara.ads.adadapter.ToutiaoBannerAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadHub;

final public class ToutiaoBannerAd extends AcbExpressAd {

    private TTNativeExpressAd nativeAd;

    public ToutiaoBannerAd(AdItem item, TTNativeExpressAd ad) {
        super(item);
        nativeAd = ad;
        // Render success and failure are only logged; a render failure sends no notification.
        ad.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                Logger.info("AcbToutiaoBannerAd", "onAdClicked");
                notifyClicked();
            }

            @Override
            public void onAdShow(View view, int type) {
                Logger.info("AcbToutiaoBannerAd", "");
                onAdImpression();
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Logger.info("AcbToutiaoBannerAd", "onRenderFail");
            }
            @Override
            public void onRenderSuccess(View view, float width, float height) {
                Logger.info("AcbToutiaoBannerAd", "onRenderSuccess");
            }
        });
        // Existing layout params on the express view are reused; if there are none, new ones are
        // made. Either way width and height become MATCH_PARENT, so the banner fills whatever
        // container it is added to.
        ViewGroup.LayoutParams adLayoutParams = nativeAd.getExpressAdView().getLayoutParams();
        if (adLayoutParams != null) {
            adLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            adLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            adLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        nativeAd.getExpressAdView().setLayoutParams(adLayoutParams);
    }

    /**
     * Renders the express ad and returns its view.
     */
    @Override
    public final View createAdView(Context context) {
        // render is called each time a view is requested. The view returned is the same instance
        // set up in the constructor, so it already carries the MATCH_PARENT params.
        nativeAd.render();
        return nativeAd.getExpressAdView();
    }

    @Override
    public final void doRelease() {
        super.doRelease();
        // Destruction is posted to the main thread. The null check and reset make any release that
        // runs after the first do nothing.
        ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (nativeAd != null) {
                    nativeAd.destroy();
                    nativeAd = null;
                }
            }
        });
    }
}
