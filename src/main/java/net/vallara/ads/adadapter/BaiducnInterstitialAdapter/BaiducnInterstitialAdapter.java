/*
 * Loads one Baidu interstitial. On the caller's thread, onLoad checks for a current Activity from
 * InterstitialManager, a placement id and an enabled vendor. It then posts creation of the SDK
 * object to the main handler, sets a listener and starts the request. On the ready callback it
 * wraps the object in a BaiducnInterstitialAd, clears its own field and reports the ad, while a
 * failure callback reports onLoadFailed. onRelease releases, on the main thread, whatever object
 * the adapter still holds.
 */
package net.vallara.ads.adadapter.BaiducnInterstitialAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.baidu.mobads.h_2;
import com.baidu.mobads.i;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.AdPlacementUtils;
import net.vallara.ads.common.util.ThreadHub;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.interstitialad.InterstitialManager;

public class BaiducnInterstitialAdapter extends AcbAdapter {
    /**
     * Owned by the adapter only until the ad is ready. After the handoff the field is null, so
     * onRelease leaves the wrapped ad alone.
     */
    private h_2 interstitialAd;

    public BaiducnInterstitialAdapter(Context context, AdItem adItem) {
        super(context, adItem);
    }

    /**
     * Returns false only below API 9, and the context is not used.
     */
    public static boolean initSDK(Context context) {
        if (Build.VERSION.SDK_INT < 9) {
            Logger.error("Failed to Create Ad, The Android version wasn't supported! " +
                    "Baidu support version is 9");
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
        // These checks run before anything is posted, so a missing Activity, placement or enabled
        // vendor fails at once, with codes 23, 15 and 14, checked in that order.
        final Activity activity = InterstitialManager.getInstance().getCurrentActivity();
        if (activity == null) {
            Logger.debug("Baidu Intersitial must have activity");
            onLoadFailed(AdErrors.create(23));
            return;
        }

        if (adItem.placementIds.length <= 0) {
            Logger.error("Baidu native Adapter onLoad() must have plamentId");
            onLoadFailed(AdErrors.create(15));
            return;
        }


        if (!AdPlacementUtils.isEnabled(context, adItem.vendor)) {
            onLoadFailed(AdErrors.create(14));
            return;
        }


        ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    interstitialAd = new h_2(activity, adItem.placementIds[0]);
                    interstitialAd.c = new i() {
                        @Override
                        public void a() {
                            Logger.debug("BaiducnInterstitialAdapter :onAdReady");

                            // The wrapper's constructor replaces this listener, so later display,
                            // click and close events reach the wrapper, not the logging callbacks
                            // below.
                            final BaiducnInterstitialAd ad = new BaiducnInterstitialAd(activity, adItem, interstitialAd);
                            List<BaiducnInterstitialAd> ads = new ArrayList<BaiducnInterstitialAd>();
                            ads.add(ad);
                            // Clearing the field before notifying hands ownership to the ad, so a
                            // later onRelease does not call into an object the ad now controls.
                            interstitialAd = null;
                            notifyAdsLoaded(ads);

                        }

                        @Override
                        public void b() {
                            Logger.debug("BaiducnInterstitialAdapter :onAdPresent");

                        }

                        @Override
                        public void c() {
                            Logger.debug("BaiducnInterstitialAdapter :onAdClick");
                        }

                        @Override
                        public void d() {
                            Logger.debug("BaiducnInterstitialAdapter :onAdDismissed");
                        }

                        @Override
                        public void e() {
                            Logger.debug("BaiducnInterstitialAdapter :onAdFailed");
                            onLoadFailed(AdErrors.create("BaiducnInterstitialAdapter", "onAdFailed"));
                        }
                    };

                    Logger.debug("Baidu loadAd 1");

                    interstitialAd.b.q();
                } catch (Exception exception) {
                    // Exceptions from creating the SDK object, setting its listener or starting
                    // the request become a code 9 failure with the stack trace.
                    onLoadFailed(AdErrors.create(9, "Unexpected exception " + Log.getStackTraceString(exception)));
                }

            }
        });
    }

    @Override
    public final void onRelease() {
        super.onRelease();
        // Posted so the release runs on the main thread, after any pending load task. If the ad
        // was already handed off, the field is null and nothing happens.
        ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (interstitialAd != null) {
                    interstitialAd.a();
                }
            }
        });
    }
}
