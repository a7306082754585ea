/*
 * Loads one Baidu banner for the ad framework. onLoad posts its work to the main handler and
 * checks for a placement id, an enabled vendor and a top Activity. It then creates the banner
 * view, attaches a listener and places the view in a RelativeLayout sized from the screen. The
 * listener's ready callback wraps the loaded view in a BaiducnBannerAd and reports it through
 * notifyAdsLoaded, while its failure callback reports onLoadFailed. The adView field is shared
 * between onLoad and onRelease, which calls into it only when it is set.
 */
package net.vallara.ads.adadapter.BaiducnBannerAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.baidu.mobads.c_2;
import com.baidu.mobads.d_2;

import java.util.ArrayList;
import java.util.List;

import net.vallara.AppConfig;
import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.AdPlacementUtils;
import net.vallara.ads.base.ActivityTracker;
import net.vallara.ads.common.util.ThreadHub;
import net.vallara.ads.common.util.Logger;

public class BaiducnBannerAdapter extends AcbAdapter {
    /**
     * Set in onLoad on the main thread. It stays null if onLoad failed before creating it, and
     * onRelease then skips it.
     */
    private c_2 adView;
    private RelativeLayout container;

    public BaiducnBannerAdapter(Context context, AdItem adItem) {
        super(context, adItem);
    }

    /**
     * The only gate is the platform level: this returns false below API 9 and true otherwise, and
     * the context is not used.
     */
    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < 9) {
            Logger.error("Failed to Create Ad, The Android version wasn't supported! Baidu support version is 9");
            return false;
        }
        return true;
    }

    @Override
    public final void configureLoadLimits() {
        adItem.setLoadLimits(20, 1);
    }

    @Override
    public final void onLoad() {
        ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only the first placement id is used below. An empty array fails with code 15
                // before any SDK object is created.
                if (adItem.placementIds.length <= 0) {
                    Logger.error("Baidu native Adapter onLoad() must have plamentId");
                    onLoadFailed(AdErrors.create(15));
                    return;
                }


                if (!AdPlacementUtils.isEnabled(context, adItem.vendor)) {
                    onLoadFailed(AdErrors.create(14));
                    return;
                }


                try {
                    String plamentID = adItem.placementIds[0];
                    AppConfig.getInstance();
                    // The banner view needs an Activity, so with no top Activity the load fails
                    // with code 23 and nothing is created.
                    final Activity activity = ActivityTracker.getTopActivity();

                    if (activity == null) {
                        onLoadFailed(AdErrors.create(23));
                        return;
                    }

                    adView = new c_2(activity, plamentID);
                    adView.setListener(new d_2() {
                        // Set by the ready callback and read by the click callback, so a click
                        // that arrives before the ad is ready is dropped.
                        BaiducnBannerAd ad;

                        @Override
                        public void a() {
                            Logger.debug("BaiducnBannerAdapter :onAdShow");

                        }

                        @Override
                        public void a(c_2 loadedView) {
                            Logger.debug("BaiducnBannerAdapter :onAdReady");
                            ad = new BaiducnBannerAd(adItem, loadedView, activity);
                            List<BaiducnBannerAd> ads = new ArrayList<BaiducnBannerAd>();
                            ads.add(ad);
                            notifyAdsLoaded(ads);
                        }

                        @Override
                        public void b() {
                            Logger.debug("BaiducnBannerAdapter :onAdClick");
                            if (ad != null) {
                                ad.handleClick();
                            }
                        }

                        @Override
                        public void c() {
                            Logger.debug("BaiducnBannerAdapter :onAdFailed");
                            // An SDK-side failure goes through the same onLoadFailed path as the
                            // checks above, with a named error instead of a numeric code.
                            onLoadFailed(AdErrors.create("BaiducnBannerAdapter", "onAdFailed"));
                        }

                        @Override
                        public void d() {
                            Logger.debug("BaiducnBannerAdapter :onAdSwitch");
                        }

                        @Override
                        public void e() {
                            Logger.debug("BaiducnBannerAdapter :onAdClose");
                        }
                    });


                    container = new RelativeLayout(activity);
                    final DisplayMetrics dm = new DisplayMetrics();
                    final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                    wm.getDefaultDisplay().getMetrics(dm);
                    // The width is the shorter screen side, so it fits in either orientation, and
                    // the height is two thirds of it. For example, a 1080 x 1920 screen gives 1080
                    // x 720 pixels.
                    final int adViewWidth = Math.min(dm.widthPixels, dm.heightPixels);
                    int adViewHeight = adViewWidth * 2 / 3;
                    RelativeLayout.LayoutParams rlp =
                            new RelativeLayout.LayoutParams(adViewWidth, adViewHeight);
                    rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    // Adding the view to the container gives it a parent, which the banner ad
                    // later returns as its displayable view.
                    container.addView(adView, rlp);

                } catch (Exception exception) {
                    // Any exception during setup, including one from the SDK constructor or
                    // listener, becomes a code 9 failure that carries the full stack trace.
                    onLoadFailed(AdErrors.create(9, "Unexpected exception " + Log.getStackTraceString(exception)));
                }
            }
        });
    }

    @Override
    public final void onRelease() {
        super.onRelease();
        if (adView != null) {
            adView.b.p();
        }
    }
}
