/*
 * Wraps one loaded Toutiao ad, either a full-screen video ad or an interstitial express ad, and
 * turns its SDK callbacks into the base interstitial events for displayed, clicked and closed.
 * Each constructor stores one of the two ad objects and attaches the matching listener, so the
 * other field stays null. showAd reads "videoAdType" from the vendor config to decide which field
 * to show. On the express path, showAd only stores the activity and starts rendering; the ad is
 * shown later from onRenderSuccess using that stored activity. doRelease destroys the express ad
 * and clears the activity.
 */
package net.vallara.ads.adadapter.ToutiaoInterstitialAdapter;

import android.app.Activity;
import android.view.View;

import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import net.vallara.ads.base.AcbInterstitialAd;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.analytics.AdChanceLogger;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.JsonUtils;
import net.vallara.ads.common.util.Logger;

public final class ToutiaoInterstitialAd extends AcbInterstitialAd {

    /**
     * video full screen ad
     */
    private TTFullScreenVideoAd fullScreenVideoAd;
    /**
     * interstitial express ad
     */
    private TTNativeExpressAd expressAd;

    /**
     * interstitial activity
     */
    Activity activity;


    public ToutiaoInterstitialAd(AdItem adItem, TTFullScreenVideoAd fullScreenVideoAd) {
        super(adItem);
        this.fullScreenVideoAd = fullScreenVideoAd;

        // Show, bar click and close map to displayed, clicked and closed. Completion and skip are
        // only logged and raise no base event.
        this.fullScreenVideoAd.setFullScreenVideoAdInteractionListener(new TTFullScreenVideoAd.FullScreenVideoAdInteractionListener() {
            @Override
            public void onAdShow() {
                Logger.info("AcbToutiaoInterstitialAd", "");
                onAdDisplayed();
            }

            @Override
            public void onAdVideoBarClick() {
                Logger.info("AcbToutiaoInterstitialAd", "onAdVideoBarClick");
                onAdClicked();
            }

            @Override
            public void onAdClose() {
                Logger.info("AcbToutiaoInterstitialAd", "");
                onAdClosed();
            }

            @Override
            public void onVideoComplete() {
                Logger.info("AcbToutiaoInterstitialAd", "onVideoComplete");
            }

            @Override
            public void onSkippedVideo() {
                Logger.info("AcbToutiaoInterstitialAd", "onSkippedVideo");
            }

        });
    }

    public ToutiaoInterstitialAd(AdItem adItem, TTNativeExpressAd ad) {
        super(adItem);
        this.expressAd = ad;

        // The express ad signals success or failure through render callbacks, so show and failure
        // reporting both happen inside this listener.
        expressAd.setExpressInteractionListener(new TTNativeExpressAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {

                Logger.info("AcbToutiaoInterstitialAd", "onAdClicked");
                // The listener has its own onAdClicked(View, int), so the outer no-argument event
                // must be reached through the qualified ToutiaoInterstitialAd.this.
                ToutiaoInterstitialAd.this.onAdClicked();
            }

            @Override
            public void onAdShow(View view, int type) {
                Logger.info("AcbToutiaoInterstitialAd", "");
                onAdDisplayed();
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {
                Logger.info("AcbToutiaoInterstitialAd", "onRenderFail");
                // The code and message are joined with "#". For example, code 5 with message "bad
                // size" gives "5#bad size".
                ErrorInfo errorInfo = AdErrors.create("AcbToutiaoInterstitialAd", code + "#" + msg);
                // No one may be listening yet, so the failure is forwarded only when a listener
                // exists. The show failure is logged to AdChanceLogger either way.
                if (listener != null) {
                    listener.onAdFailed(errorInfo);
                }
                AdChanceLogger.logAdShowFailed(getVendorConfig());
            }

            @Override
            public void onRenderSuccess(View view, float width, float height) {
                Logger.info("AcbToutiaoInterstitialAd", "onRenderSuccess");
                // Rendering finishes after showAd returns, so the ad is shown here with the
                // activity that showAd saved. If doRelease has already run, that activity is null.
                expressAd.showInteractionExpressAd(activity);
            }

            @Override
            public void onAdDismiss() {
                Logger.info("AcbToutiaoInterstitialAd", "onAdDismiss");
                onAdClosed();
            }
        });
    }

    @Override
    public final void showAd(Activity activity) {
        // Kept for onRenderSuccess, which runs after render() and needs an activity to show the
        // express ad.
        this.activity = activity;

        // "interstitial" is the default when the key is absent. Any other value takes the
        // full-screen branch. If the field for the chosen branch is null, nothing is shown.
        String videoAdType = JsonUtils.getStringOrDefault(getVendorConfig().params, "interstitial", "videoAdType");

        if(videoAdType.equals("interstitial")){
            if (expressAd != null){
                expressAd.render();
            }
        }
        else{
            if(fullScreenVideoAd != null){
                fullScreenVideoAd.showFullScreenVideoAd(activity);
            }
        }

    }

    @Override
    public final void doRelease() {
        super.doRelease();

        if(expressAd != null){
            expressAd.destroy();
        }
        // Dropping the activity reference keeps a released ad from holding on to the Activity.
        activity = null;
    }
}
