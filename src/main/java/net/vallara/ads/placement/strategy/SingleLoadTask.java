/*
 * Loads ads for one item through an AcbAdapter as a task queue. The adapter is either passed in
 * from a winning bid or created in startLoad. If creation fails, a one-shot failTimer posts error
 * code 11 to start. The adapter's listener handles the result. An error goes to start. Otherwise
 * the ads are kept in loadedAds for getLoadedAds and cancelAll is called. stop cancels an adapter
 * whose load has not finished, along with any pending failure post.
 */
package net.vallara.ads.placement.strategy;

import android.content.Context;
import android.os.Handler;
import android.support.v4.os.TraceCompat;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.List;
import java.util.Map;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.analytics.AdChanceLogger;
import net.vallara.ads.common.task.HandlerTimer;
import net.vallara.ads.common.task.TaskQueue;
import net.vallara.ads.common.task.TaskState;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;

public final class SingleLoadTask extends TaskQueue {

    private final Context context;
    private final AdItem config;
    private HandlerTimer failTimer;
    /**
     * Null for tasks built from an existing adapter, so setRequestId is skipped for them.
     */
    private String requestId;

    private AcbAdapter adapter;
    protected List<Ad> loadedAds;

    /**
     * Static, and used only as a debug-build delay before startLoad. It does not limit how long a
     * load takes; -1 turns the delay off.
     */
    private static int timeout = -1; //ms

    public SingleLoadTask(Context context, AdItem config, String requestId) {
        this.config = config;
        this.context = context;
        this.requestId = requestId;
    }


    /**
     * context and config come from the adapter, and requestId stays null.
     */
    public SingleLoadTask(AcbAdapter adapter) {
        this.adapter = adapter;
        this.config = adapter.adItem;
        this.context = adapter.context;
    }

    /********
     * Methods
     **/

    @Override
    public final void dispatch() {
        Logger.logAd("[SingleLoadTask:onStart]  " + config.getDisplayName());
        if (Logger.isDebuggable() && timeout > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (getState() != TaskState.STOPPED)
                        startLoad();
                }
            }, timeout);
        } else {
            startLoad();
        }
    }

    @Override
    public final void stop() {
        // The adapter is nulled once a result arrives, so stop cancels only a load that is still
        // in flight.
        super.stop();

        if (adapter != null) {
            adapter.cancel();
            adapter = null;
        }

        if (failTimer != null) {
            failTimer.cancel();
            failTimer = null;
        }
    }

    /**
     * Returns null until a result with no error arrives.
     */
    public final List<Ad> getLoadedAds() {
        return loadedAds;
    }

    protected final void startLoad() {
        /**
         * adapter 可以由构造函数传入，否则在这里创建
         */
        if (adapter == null) {
            // An adapter from the constructor is reused; one is created here only when none was
            // passed in.
            adapter = AcbAdapter.create(context, config);
        }
        if (adapter == null) {
            // Guarded by the null check, so a task posts at most one creation failure.
            if (failTimer == null) {
                failTimer = new HandlerTimer();
                failTimer.post(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> params = AdChanceLogger.buildAdParams(config);
                        params.put("reason", "create_adapter_failed");
                        AdChanceLogger.logAdEventRepeated("adapter_failed", params, config.priority);
                        ErrorInfo error = AdErrors.create(11);
                        Logger.logAd("[SingleLoadTask:onStop]  " + config.getDisplayName() + ", failed:  " + error);
                        start(AdErrors.create(11));
                    }
                });
            }
            return;
        }
        if (requestId != null) {
            adapter.setRequestId(requestId);
        }
        adapter.listener = new AcbAdapter.AdLoadListener() {
            @Override
            public void onResult(List<Ad> wrappers, final ErrorInfo error) {
                StringBuilder sb = new StringBuilder("[SingleLoadTask:onStop]  ");
                sb.append(config.getDisplayName());
                if (wrappers != null && wrappers.size() > 0) {
                    sb.append(") loaded ").append(wrappers.size()).append(" ads");
                } else {
                    sb.append(", failed:  ").append(error);
                }
                Logger.logAd(sb.toString());

                // An error takes precedence: when it is non-null, any ads returned alongside it
                // are not stored.
                if (error != null) {
                    start(error);
                } else {
                    // With a null error, the list is stored as given, even if it is empty or null.
                    loadedAds = wrappers;
                    cancelAll();
                }
                // Clearing the adapter keeps stop from cancelling one whose load has already
                // finished.
                adapter = null;
            }
        };

        // The trace section wraps the load call, and the finally block closes it even when load
        // throws.
        TraceCompat.beginSection("Trace#2" + getClass().getSimpleName());
        try {
            adapter.load();
        } catch (Exception e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignore) {}
        } finally {
            TraceCompat.endSection();
        }

    }

}
