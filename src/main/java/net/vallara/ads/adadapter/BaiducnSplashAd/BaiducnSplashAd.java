/*
 * Shows a Baidu splash ad inside a ViewGroup supplied by the caller and maps the SDK listener's
 * callbacks onto the AcbSplashAd notifications. onLoad posts to the main handler and checks the
 * activity, the placement ids and vendor enabling. It then constructs a k with the activity, the
 * container, an l listener and the first placement id. No other call on k is made after
 * construction. The four listener methods log, then report displayed, failed with the SDK's
 * string, dismissed, or clicked.
 */
package net.vallara.ads.adadapter.BaiducnSplashAd;

import android.app.Activity;
import android.util.Log;
import android.view.ViewGroup;

import com.baidu.mobads.k;
import com.baidu.mobads.l;

import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.AdPlacementUtils;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadHub;

public class BaiducnSplashAd extends AcbSplashAd {
    public BaiducnSplashAd(AdItem adItem) {
        super(adItem);
    }

    /* (non-Javadoc)
     * @see net.vallara.ads.base.AcbSplashAd#onLoad(android.app.Activity, android.view.ViewGroup)
     */
    @Override
    public void onLoad(final Activity activity, final ViewGroup viewGroup) {

        ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // The activity is checked first because the vendor check below uses it as the
                // Context. A null activity therefore fails with error 23 before the placement or
                // vendor checks run.
                if (activity == null) {
                    Logger.error("Baidu splash" + " onLoad() must have activity");
                    notifyFailed(AdErrors.create(23));
                    return;
                }

                if (config.placementIds.length <= 0) {
                    Logger.error("Baidu splash" + " onLoad() must have plamentId");
                    notifyFailed(AdErrors.create(15));
                    return;
                }
                if (!AdPlacementUtils.isEnabled(activity, config.vendor)) {
                    notifyFailed(AdErrors.create(14));
                    return;
                }

                // Only the first placement id reaches the SDK, and any extra ids are ignored.
                final String plamentId = config.placementIds[0];
                new k(activity, viewGroup, new l() {

                    @Override
                    public void a() {
                        Log.i("BaiducnSplashAd", "onAdPresent");
                        notifyAdDisplayed(BaiducnSplashAd.this);
                    }

                    @Override
                    public void a(String s) {
                        Log.i("BaiducnSplashAd", "onAdFailed");
                        // The string from the SDK becomes the error message, tagged with this
                        // class name, so the failure reason is kept as given.
                        notifyFailed(AdErrors.create("BaiducnSplashAd", s));
                    }

                    @Override
                    public void b() {
                        Log.i("BaiducnSplashAd", "onAdDismissed");
                        notifyAdDissmissed(BaiducnSplashAd.this);
                    }

                    @Override
                    public void c() {
                        Log.i("BaiducnSplashAd", "");
                        notifyAdClicked(BaiducnSplashAd.this);
                    }
                }, plamentId);
            }
        });
    }
}
