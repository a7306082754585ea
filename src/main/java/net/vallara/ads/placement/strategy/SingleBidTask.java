/*
 * Runs the bid request for one bidder item as a task queue. dispatch calls startBid, which creates
 * an adapter with AcbAdapter.create and tags it with the run's requestId. If no adapter can be
 * created, a one-shot failTimer posts the failure: it logs an adapter_failed event and passes
 * error code 11 to start. stop cancels that pending post. BidTaskWrapper.onTimeout reads the
 * adapter field.
 */
package net.vallara.ads.placement.strategy;

import android.content.Context;
import android.os.Handler;

import java.util.Map;

import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.analytics.AdChanceLogger;
import net.vallara.ads.common.task.HandlerTimer;
import net.vallara.ads.common.task.TaskQueue;
import net.vallara.ads.common.task.TaskState;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;

public final class SingleBidTask extends TaskQueue {

    private final Context context;
    private final AdItem config;
    private HandlerTimer failTimer;
    private String requestId;
    AcbAdapter adapter;

    /**
     * Static, so it applies to every instance. The delayed start runs only in debug builds and
     * only when the value is positive; -1 turns it off.
     */
    private static int retryDelay = -1; //ms


    public SingleBidTask(Context context, AdItem config, String requestId) {
        this.config = config;
        this.context = context;
        this.requestId = requestId;
    }

    @Override
    public final void dispatch() {
        Logger.logAd("[SingleBidTask:onStart]  " + config.getDisplayName());
        if (Logger.isDebuggable() && retryDelay > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the bid if the task was stopped while the delay was pending.
                    if (getState() != TaskState.STOPPED)
                        startBid();
                }
            }, retryDelay);
        } else {
            startBid();
        }
    }

    @Override
    public final void stop() {
        super.stop();
        if (failTimer != null) {
            failTimer.cancel();
            failTimer = null;
        }
    }


    protected final void startBid() {
        adapter = AcbAdapter.create(context, config);
        if (adapter == null) {
            // Guarded by the null check, so a task posts at most one creation failure.
            if (failTimer == null) {
                failTimer = new HandlerTimer();
                // The failure is posted rather than reported inline, so it is not delivered from
                // inside dispatch.
                failTimer.post(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> params = AdChanceLogger.buildAdParams(config);
                        params.put("reason", "create_adapter_failed");
                        AdChanceLogger.logAdEventRepeated("adapter_failed", params, config.priority);
                        ErrorInfo error = AdErrors.create(11);
                        Logger.logAd("[SingleBidTask:onStop]  " + config.getDisplayName() + ", failed:  " + error);
                        start(error);
                    }
                });
            }
            return;
        }
        adapter.setRequestId(requestId);
        // an anonymous object that is created but never used
        new Object() {};
    }
}
