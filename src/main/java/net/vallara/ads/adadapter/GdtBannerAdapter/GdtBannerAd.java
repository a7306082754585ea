/*
 * Holds one NativeExpressADView for the express-ad framework, rendering it when a view is
 * requested and destroying it on release. The adapter matches click callbacks to wrappers by
 * comparing against the public expressView field.
 */
package net.vallara.ads.adadapter.GdtBannerAdapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.qq.e.ads.nativ.NativeExpressADView;

import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AdItem;

public final class GdtBannerAd extends AcbExpressAd {
    public NativeExpressADView expressView;

    private Activity loadActivity;

    public GdtBannerAd(AdItem adItem, NativeExpressADView expressView, Activity loadActivity){
        super(adItem);
        this.expressView = expressView;
        this.loadActivity = loadActivity;
    }

    @Override
    public final View createAdView(Context context) {
        // render runs on every createAdView call. Once release has cleared the field, null is
        // returned.
        if (expressView != null) {
            expressView.render();
        }
        return expressView;
    }

    @Override
    public void doRelease() {
        super.doRelease();
        // Destruction is posted to the main looper. Clearing the field afterwards makes later
        // createAdView calls return null, and a second release does nothing.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (null != expressView) {
                    expressView.destroy();
                    expressView = null;
                }
            }
        });
    }

    @Override
    public Activity getLoadActivity() {
        return loadActivity;
    }
}
