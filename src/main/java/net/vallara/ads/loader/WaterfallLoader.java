/*
 * Loads splash ads in waterfall order. It requests one item at a time and moves to the next item
 * on failure, until one loads or the list runs out. Items that cannot form a splash ad are
 * skipped. The finished flag, set by fail, stops further loads and drops late success callbacks.
 */
package net.vallara.ads.loader;

import android.app.Activity;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AcbSplashAd;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.common.task.HandlerTimer;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.placement.AdConfig.MixingPoolItem;

public final class WaterfallLoader {

    public List<AdItem> ads;
    private Activity activity;
    private ViewGroup container;
    public MixingPoolItem placement;
    LoadListener listener;
    public HandlerTimer cancellable;
    private boolean finished;

    /**
     * Copies the placement's items into a new list; a null placement leaves it empty.
     */
    public WaterfallLoader(Activity activity, ViewGroup container, MixingPoolItem placement, LoadListener listener) {
        this.placement = placement;
        this.ads = new ArrayList<>();
        if (placement != null) {
            this.ads.addAll(placement.items);
        }
        this.listener = listener;

        this.activity = activity;
        this.container = container;
    }

    /**
     * i must be a valid index, so an empty list throws. Take items A, B and C, where A forms no
     * splash ad: loadAt(0) skips A and requests B. If B fails, loadAt(2) requests C, and if C also
     * fails, fail receives C's error.
     */
    public void loadAt(int i) {
        while (!finished) {
            AdItem ad = ads.get(i);
            AcbSplashAd acbSplashAd = AcbSplashAd.createAcbSplashAd(ad);
            if (acbSplashAd == null) {
                i++;
                if (i < ads.size()) {
                    continue;
                } else {
                    fail(AdErrors.create(11));
                    return;
                }
            }
            final int index = i;
            acbSplashAd.loadAd(activity, container, new LoadListener() {
                @Override
                public void onAdLoaded(AcbSplashAd ad) {
                    if (finished) {
                        return;
                    }
                    if (cancellable != null) {
                        cancellable.cancel();
                        cancellable = null;
                    }
                    if (listener != null) {
                        listener.onAdLoaded(ad);
                    }
                }

                @Override
                public void onAdFailed(ErrorInfo errorInfo) {
                    if (index + 1 < ads.size()) {
                        loadAt(index + 1);
                    } else {
                        fail(errorInfo);
                    }
                }

                @Override
                public void onAdShown(AcbSplashAd ad) {
                    if (listener != null) {
                        listener.onAdShown(ad);
                    }
                }
            });
            // Only one request runs at a time; the loop repeats just to skip unusable items.
            break;
        }

    }

    /**
     * Only the first call notifies the listener. Setting finished makes later loadAt calls and
     * success callbacks do nothing.
     */
    public void fail(ErrorInfo e) {
        if (cancellable != null) {
            cancellable.cancel();
            cancellable = null;
        }
        if (listener != null && !finished) {
            listener.onAdFailed(e);
        }
        finished = true;
    }

}
