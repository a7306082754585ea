/*
 * Base of rewarded ads. show hands the activity to the subclass's present. The subclass reports
 * shown, clicked, reward and closed through the notify methods, which forward to listener; only
 * shown and clicked are logged.
 */
package net.vallara.ads.base;

import android.app.Activity;

import net.vallara.ads.base.analytics.AdChanceLogger;

/**
 * A full-screen ad that pays a reward once it has been watched.
 */
public abstract class AcbRewardedAd extends Ad {

    public interface RewardedAdListener {
        void onAdShown();

        void onAdClicked();

        void onRewarded();

        void onAdClosed();
    }

    public RewardedAdListener listener;

    protected AcbRewardedAd(AdItem config) {
        super(config);
    }

    public final void show(Activity activity) {
        // present receives the activity as given, null included.
        present(activity);
    }

    /** Shows the vendor's ad over the activity. */
    public abstract void present(Activity activity);

    protected void notifyRewardedAdShown() {
        AdChanceLogger.logAdEventRepeated("ad_show", AdChanceLogger.buildAdParams(config), 1);
        if (listener != null) {
            listener.onAdShown();
        }
    }

    protected void notifyRewardedAdClicked() {
        AdChanceLogger.logAdEventRepeated("ad_click", AdChanceLogger.buildAdParams(config), 1);
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    protected void notifyRewardEarned() {
        // The reward is forwarded, not logged; with no listener set it is lost.
        if (listener != null) {
            listener.onRewarded();
        }
    }

    protected void notifyRewardedAdClosed() {
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
