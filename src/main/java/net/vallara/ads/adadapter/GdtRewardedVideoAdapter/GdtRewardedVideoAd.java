/*
 * Wraps a loaded rewarded video as an ad that the shared GdtRewardedVideoLoader singleton drives.
 * Showing posts a PresentTask to the main handler, carrying the loader and this presenter. The
 * loader's show, close, reward and click callbacks arrive here and become the matching rewarded-ad
 * notifications. Releasing unbinds this presenter from the loader.
 */
package net.vallara.ads.adadapter.GdtRewardedVideoAdapter;

import android.app.Activity;

import net.vallara.ads.base.AcbRewardedAd;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.RewardedVideoLoader;
import net.vallara.ads.common.util.ThreadHub;

public final class GdtRewardedVideoAd extends AcbRewardedAd implements RewardedVideoLoader.Presenter {
    public GdtRewardedVideoAd(AdItem item) {
        super(item);
    }

    @Override
    public final void present(final Activity activity) {
        GdtRewardedVideoLoader loader = GdtRewardedVideoLoader.getInstance();
        String key = GdtRewardedVideoLoader.adTag;
        // The work is posted so presentation runs on the main thread whatever thread calls
        // present. The activity argument is not passed on.
        ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(new RewardedVideoLoader.PresentTask(loader, key, this));
    }

    @Override
    public final Activity getLoadActivity() {
        // Returns the activity captured by the loader's latest load. It can be null once that
        // activity has been garbage-collected, since the loader holds it weakly.
        return GdtRewardedVideoLoader.getInstance().activityRef.get();
    }

    @Override
    public final void doRelease() {
        super.doRelease();
        GdtRewardedVideoLoader.getInstance().unbind(GdtRewardedVideoLoader.adTag, this);
    }

    @Override
    public final void onShown() {
        notifyRewardedAdShown();
    }

    @Override
    public final void onClosed() {
        notifyRewardedAdClosed();
    }

    @Override
    public final void onRewarded() {
        notifyRewardEarned();
    }

    @Override
    public final void onClicked() {
        notifyRewardedAdClicked();
    }

}
