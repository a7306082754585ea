/*
 * Default load strategy: each mixing-pool entry runs in its own dispatch group, loaded ads are
 * forwarded to listeners, and the best-priced successful vendor config is tracked and pushed into
 * every PriceAd bidder. When a vendor whose name contains mopub fails with error code 22, its
 * request is queued in a single-slot retry group that is dispatched when the MoPub SDK-finished
 * event arrives. Rounds repeat after retryConfig's gap until the extra-round limit is reached. The
 * final onLoadFinished is held back while retry tasks are still queued.
 */
package net.vallara.ads.placement.strategy;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.PriceAd;
import net.vallara.ads.common.event.EventBus;
import net.vallara.ads.common.event.EventListener;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.placement.AdConfig;

public final class LoadStrategy extends AdStrategy {
    /**
     * Single-slot group for MoPub retry tasks; it stays null until the first error-22 failure
     * creates it.
     */
    DispatchGroup loader;
    Handler handler;

    private AdConfig.LoadStrategyConfig retryConfig;
    /**
     * Posts to handler so the dispatch runs on the thread that created the handler, and does
     * nothing once the strategy is stopped.
     */
    private EventListener initListener = new EventListener() {
        @Override
        public void onEvent(final String event) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        Logger.debug("AcbAdLoadStrategy", event);
                        Logger.debug("AcbAdLoadStrategy", "mopub initialize success load again");
                        if (loader != null && !stopped) {
                            loader.dispatch(-1l, new DispatchGroup.DispatchCallback() {
                                @Override
                                public void onDispatched() {
                                    // Set by onRoundFinished when the last round ended while
                                    // retries were still queued, so the deferred result is
                                    // delivered here once and the flag is cleared.
                                    if (reloadPending) {
                                        onLoadFinished(lastError);
                                        reloadPending = false;
                                    }
                                }
                            });
                        }
                    }
                });
            }
        }
    };

    /**
     * True while the final onLoadFinished is deferred for queued MoPub retries; startTasks clears
     * it and isIdle treats a running strategy in this state as idle.
     */
    boolean reloadPending = false;

    public LoadStrategy(AdConfig.PoolConfig poolConfig, AdConfig.LoadStrategyConfig configuration) {
        super(poolConfig, "AcbAdLoadStrategy");
        retryConfig = configuration;
    }

    public void setLabel(String label) {
        strategyType = label;
    }

    public void updateConfig(AdConfig.PoolConfig poolConfig,
                             AdConfig.LoadStrategyConfig configuration) {
        placementConfig = poolConfig;
        retryConfig = configuration;
    }

    @Override
    public void onGroupLoaded(LoadTaskWrapper wrapper, List<Ad> ads,
                              ErrorInfo errorInfo) {
        if (ads != null && ads.size() != 0) {
            Logger.info("AcbAdLoadStrategy", "SingleVendorLoadTask  onLoadFinish");
            Logger.debug("AcbAdLoadStrategy", (new StringBuilder("load Ad(")).append(wrapper.config.vendor.name).append(") : ").append(ads).toString());
            // Vendors whose names start with ADCAFFE never take part in best-price tracking.
            if (!wrapper.config.vendor.name.startsWith("ADCAFFE")) {
                float w = wrapper.config.cpm;
                // With bestPrice -1 and cpm 0 nothing changes; with bestPrice -1 and cpm 2.5 this
                // config becomes the best, and a later vendor at 1.8 does not replace it.
                if (wrapper.config != null && (bestPrice != -1 || w > 0)) {
                    if (bestPrice < w) {
                        bestPrice = w;
                        this.config = wrapper.config;
                    }
                }
            }

            // Every PriceAd adapter in biddedAds receives the current best config, even when this
            // batch did not raise it.
            for (LoadTaskWrapper adapter : biddedAds) {
                AdItem item = this.config;
                if (adapter.adapter != null && adapter.adapter instanceof PriceAd) {
                    adapter.adapter.updateBestPrice(item);
                }
            }
            notifyAdsLoaded(ads);
        }
        if (errorInfo != null) {
            Context context = this.context;
            // Error code 22 from a vendor whose name contains mopub in any letter case is logged
            // as a MoPub initialization failure, and the same vendor config is queued again.
            if (22 == errorInfo.errorCode
                    && wrapper.config.vendor.name.toLowerCase(Locale.ENGLISH).contains("mopub")) {

                if (!stopped) {
                    Logger.debug("AcbAdLoadStrategy", "mopub initialize failed");
                    // The first such failure creates the group, the handler and the event
                    // subscription together; later failures only add tasks, so one subscription
                    // serves every retry. The plain Handler constructor binds to the calling
                    // thread's Looper.
                    if (loader == null) {
                        loader = new DispatchGroup(1);
                        handler = new Handler();
                        EventBus.subscribe("net.vallara.ads.adadapter.MOPUB_INITIALIZESDK_FINISH", initListener);
                    }
                    // The retry reports back through onGroupLoaded, so a retry that fails again
                    // with code 22 queues another one while the strategy is not stopped.
                    LoadTaskWrapper taskWrapper = new LoadTaskWrapper(context, wrapper.config, requestId);
                    taskWrapper.callback = new LoadTaskWrapper.LoadCallback() {
                        @Override
                        public void onLoaded(LoadTaskWrapper task, List<Ad> ads, ErrorInfo errorInfo) {
                            if (ads == null || ads.size() == 0) {
                                Logger.debug("AcbAdLoadStrategy", (new StringBuilder("load Ad(")).append(task.config.vendor.name).append(") fail : ").append(errorInfo).toString());
                            }
                            onGroupLoaded(task, ads, errorInfo);
                        }
                    };
                    loader.addTask(taskWrapper);
                }
            }
        }
    }

    @Override
    protected boolean startTasks() {
        // Clearing it here keeps a deferral from a previous load from making the new run look
        // idle.
        reloadPending = false;

        vendorConfigs = placementConfig.mixingPool;

        // 初始化dispatchGroups
        dispatchGroups = new ArrayList<>();
        for (int i = 0; i < vendorConfigs.size(); i++)
            dispatchGroups.add(new DispatchGroup(vendorConfigs.get(i).parallelCount));

        boolean flag = false;
        for (int i = 0; i < vendorConfigs.size(); i++) {
            if (addTasks(context, i, vendorConfigs.get(i)))
                flag = true;
        }

        return flag;
    }

    @Override
    protected void onRoundFinished() {
        // For example, with maxExtraRound 2 the check passes at rounds 1 and 2 and fails at round
        // 3, which then finishes the load.
        if (retryConfig != null && retryConfig.maxExtraRound > round - 1 && !stopped) {
            startAfterDelay(retryConfig.roundGapInMillisecond);
        } else {
            // 需要等到重试Task都运行完毕吧
            if (loader != null) {
                // If MoPub retries are still queued, the finish is left to the dispatch callback
                // in initListener instead of firing now.
                if (loader.getTaskCount() != 0) {
                    reloadPending = true;
                    return;
                }
            }
            onLoadFinished(lastError);
        }
    }

    @Override
    protected boolean isIdle() {
        // A running strategy that is only waiting on deferred MoPub retries reports itself idle.
        return getState() == StrategyState.IDLE
                || (getState() == StrategyState.RUNNING && reloadPending);
    }

    @Override
    public void cancelPendingTasks() {
        Logger.debug("AcbAdLoadStrategy", "cleanPendingTask");
        // The unsubscribe sits inside this check because the subscription is made only when loader
        // is created.
        if (loader != null) {
            loader.cancelAll();
            EventBus.unsubscribe(initListener);
        }
        super.cancelPendingTasks();
    }
}
