/*
 * Adapts a SingleBidTask to the dispatcher and reports its outcome to callback at most once.
 * onFailed reports the error with no adapter. onTimeout reports the adapter held by the
 * SingleBidTask, with no error. cancel drops the callback without reporting. Each path nulls
 * callback, so a later event cannot report again.
 */
package net.vallara.ads.placement.strategy;

import android.content.Context;

import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.common.task.DispatchTask;
import net.vallara.ads.common.util.ErrorInfo;

public final class BidTaskWrapper extends DispatchTask {
    BidCallback callback;
    AdItem config;

    protected BidTaskWrapper(Context context, AdItem config, String requestId) {
        super(new SingleBidTask(context, config, requestId));
        this.config = config;
    }

    @Override
    public final void onFailed(ErrorInfo error) {
        if (callback != null) {
            callback.onBidFinished(this, error, null);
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
            // getQueue returns the SingleBidTask given to super. Its adapter is null until
            // startBid runs, and stays null when creating the adapter failed.
            SingleBidTask singleBidTask = (SingleBidTask) getQueue();
            callback.onBidFinished(this, null, singleBidTask.adapter);
            callback = null;
        }
        super.onTimeout();
    }

    public interface BidCallback {
        void onBidFinished(BidTaskWrapper task, ErrorInfo error, AcbAdapter adapter);
    }
}
