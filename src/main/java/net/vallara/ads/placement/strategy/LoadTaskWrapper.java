/*
 * Adapts a SingleLoadTask to the dispatcher and reports its result to callback at most once.
 * onFailed reports the error with no ads, onTimeout reports whatever ads the SingleLoadTask
 * stored, and cancel drops the callback silently. The adapter constructor wraps an adapter that
 * has already won a bid. insertAd uses it, and release gives it a price for ordering.
 */
package net.vallara.ads.placement.strategy;

import android.content.Context;

import java.util.List;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.PriceAd;
import net.vallara.ads.common.task.DispatchTask;
import net.vallara.ads.common.util.ErrorInfo;

public final class LoadTaskWrapper extends DispatchTask {
    LoadCallback callback;
    AdItem config;
    /**
     * Set only by the adapter constructor; release reads its price from here.
     */
    AcbAdapter adapter;

    protected LoadTaskWrapper(Context context, AdItem config, String requestId) {
        super(new SingleLoadTask(context, config, requestId));
        this.config = config;
    }

    /**
     * config is taken from the adapter itself, so the task carries the same item the bid was made
     * for.
     */
    protected LoadTaskWrapper(AcbAdapter adapter) {
        super(new SingleLoadTask(adapter));
        this.config = adapter.adItem;
        this.adapter = adapter;
    }

    @Override
    public final void onFailed(ErrorInfo error) {
        if (callback != null) {
            callback.onLoaded(this, null, error);
            callback = null;
        }
        super.onFailed(error);
    }

    @Override
    public final void cancel() {
        if (callback != null) {
            callback = null;
        }
        super.cancel();
    }

    @Override
    public final void onTimeout() {
        if (callback != null) {
            SingleLoadTask singleLoadTask = (SingleLoadTask) getQueue();
            // Ads are null when no successful result arrived before the timeout.
            callback.onLoaded(this, singleLoadTask.getLoadedAds(), null);
            callback = null;
        }
        super.onTimeout();
    }

    /**
     * Price used to order tasks in insertAd: the bid adapter's price when there is one, otherwise
     * config.cpm.
     */
    public final float release() {
        // An adapter that is a PriceAd supplies its own price: a bid at 2.5 returns 2.5. A task
        // without an adapter falls back to the item's cpm, for example 1.0.
        if (adapter != null && adapter instanceof PriceAd) {
            return (float) ((PriceAd) adapter).getPrice();
        }
        return config.cpm;
    }

    public interface LoadCallback {
        void onLoaded(LoadTaskWrapper task, List<Ad> ads, ErrorInfo error);
    }
}
