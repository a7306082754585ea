/*
 * Entry point of the adapter for this rewarded video vendor. onLoad checks that the item has a
 * placement and then binds this adapter to the shared GdtRewardedVideoLoader under adTag. The
 * loader does the SDK load and reports back through the Host interface, and createPresenter
 * supplies the GdtRewardedVideoAd it shows.
 */
package net.vallara.ads.adadapter.GdtRewardedVideoAdapter;

import android.content.Context;
import android.os.Build;

import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.RewardedVideoLoader;
import net.vallara.ads.common.util.Logger;

public class GdtRewardedVideoAdapter extends AcbAdapter implements RewardedVideoLoader.Host {
    public GdtRewardedVideoAdapter(Context context, AdItem adItem) {
        super(context, adItem);
    }

    public static boolean initSDK(Context context) {
        // Returns false only for API levels below 9; every later level passes.
        if (Build.VERSION.SDK_INT < 9) {
            Logger.error("Failed to Create Ad, The Android version wasn't supported! Baidu support version is 9");
            return false;
        } else {
            return true;
        }
    }

    @Override
    public final void onLoad() {
        // An empty placement list fails here with error 15, before the adapter binds to the
        // loader, so no load is started.
        if (adItem.placementIds.length <= 0) {
            Logger.error("Admob reward Adapter onLoad() must have plamentId");
            onLoadFailed(AdErrors.create(15));
            return;
        }

        GdtRewardedVideoLoader.getInstance().bind(GdtRewardedVideoLoader.adTag, this);
    }

    @Override
    public final RewardedVideoLoader.Presenter createPresenter() {
        return new GdtRewardedVideoAd(adItem);
    }

    @Override
    public final void configureLoadLimits() {
        adItem.setLoadLimits(100, 5);
    }

    @Override
    public final boolean isSdkReady() {
        // Always reports ready, so no initialisation step gates this adapter.
        return true;
    }
}
