/*
 * Wraps one loaded Baidu banner view as an express ad. The adapter builds it with the loaded view
 * and the Activity used for loading. createAdView hands back that view's parent, handleClick
 * passes clicks to the base class, and doRelease drops the view reference on the main thread after
 * the base release.
 */
package net.vallara.ads.adadapter.BaiducnBannerAdapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.baidu.mobads.c_2;

import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.common.util.ThreadHub;

public final class BaiducnBannerAd extends AcbExpressAd {
    /**
     * Cleared only by doRelease; once it is null, createAdView returns null.
     */
    private c_2 loadedAdView;
    private Activity loadActivity;

    public BaiducnBannerAd(AdItem adItem, c_2 adView, Activity activity) {
        super(adItem);
        loadedAdView = adView;
        loadActivity = activity;
    }

    @Override
    public View createAdView(Context context) {
        if (loadedAdView != null) {
            // the adapter's container, sized for the banner, holds the loaded view
            return (View) loadedAdView.getParent();
        }
        return null;
    }

    public void handleClick() {
        super.notifyClicked();
    }

    @Override
    public void doRelease() {
        super.doRelease();
        // The reference is cleared in a posted task rather than right away, so main-thread work
        // already queued still sees the view, and later createAdView calls get null.
        ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (loadedAdView != null) {
                    loadedAdView = null;
                }
            }
        });
    }

    @Override
    public Activity getLoadActivity() {
        return loadActivity;
    }

    @Override
    public boolean isExpired() {
        return super.isExpired();
    }
}
