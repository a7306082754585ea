/*
 * Keeps one placement's in-memory pool of loaded ads, ordered by descending CPM, and decides which
 * of three load strategies runs to fill it. Broadcasts (screen, connectivity, session) and calls
 * such as requestLoad, fetchAds, addAds and removeFromPool mostly reach updateStrategies through
 * the shared placement handler, which runs the load, higher-CPM and preemption strategies in that
 * order. Strategy results come back through onLoaded and onFailed, which add ads, settle or fail
 * waiting initiative requests and rerun the strategies. Fetch totals are kept in SharedPrefs so
 * the success rate carries across instances.
 */
package net.vallara.ads.placement;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.analytics.AdChanceLogger;
import net.vallara.ads.base.analytics.PerformanceTracer;
import net.vallara.ads.common.prefs.SharedPrefs;
import net.vallara.ads.common.session.SessionManager;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.BroadcastListener;
import net.vallara.ads.common.util.BroadcastRegistrar;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadHub;
import net.vallara.ads.placement.strategy.AdStrategy;
import net.vallara.ads.placement.strategy.HigherCpmStrategy;
import net.vallara.ads.placement.strategy.LoadStrategy;
import net.vallara.ads.placement.strategy.PreemptionStrategy;

/*
 * 这个类是一个 AdPlacement 类，功能包括:
 * 1.管理 Ad 加载策略
  2.管理广告申请流程，先取加载好的广告，如果没有会维护申请队列
  3.管理广告缓存，并且按照广告的 Cpm 值排序
  4.分发广告的数量
  5.检查广告有效性
 * */
public final class AdPlacementController implements AdStrategy.StrategyListener, BroadcastListener {
    /**
     * Receivers registered by other code; onLoaded posts a NotifyListenersTask for them on the
     * main handler.
     */
    public final ArrayList<Prioritized> listeners;
    public AdConfig placement;
    LoadStrategy loadStrategy;
    HigherCpmStrategy higherCpmStrategy;
    PreemptionStrategy preemptionStrategy;
    /**
     * Pending explicit ad requests. While any are present, runLoadStrategy keeps the load strategy
     * running even without a preload quota.
     */
    List<AdRequest> initiativeRequests;
    /**
     * Sorted by descending CPM, and within equal CPM by earliest expiry first, as maintained by
     * addAdsToPool; the head is the best ad.
     */
    LinkedList<Ad> adPool;
    /**
     * Ads still owed by a preload round. It is decremented by the net number of ads added and
     * reset to -1 by resetPreloadState.
     */
    int preloadCount;
    /**
     * Positive only during a higher-CPM round. While positive, runLoadStrategy computes nothing to
     * load and the higher-CPM strategy runs instead.
     */
    float higherCpmThreshold;
    int fetchCount;
    /**
     * Set by markWaitingForSession and consumed once in onFailed.
     */
    boolean waitingForSession;
    /**
     * Set by requestLoad from network availability. Without it, preload alone never starts the
     * load strategy.
     */
    boolean loadPending;
    private ConnectivityManager connectivityManager;
    private Context appContext;
    private PlacementCache callback;
    private List<AdStrategy> strategies;
    private boolean networkConnected;
    private int fetchSuccessCount;
    private boolean released;
    private ErrorInfo lastLoadResult;

    /**
     * Strategies are added in load, higher-CPM, preemption order; canRunStrategy relies on that
     * order to block later strategies while an earlier one runs. Fetch counters are restored from
     * SharedPrefs. Screen-off is always observed. Connectivity, session and screen-on broadcasts
     * are observed only for app or session preload, and an initial refreshPreloadState is then
     * posted to the placement handler.
     */
    public AdPlacementController(Context context, AdConfig placement, PlacementCache callback) {
        Logger.debug("AcbAdPlacementController  construct  " + this);
        Logger.debug("AcbAdPlacementController  construct  isPreload  " + (placement != null && placement.preload != null));

        this.initiativeRequests = new ArrayList<>();
        this.adPool = new LinkedList<>();
        this.preloadCount = 0;
        this.higherCpmThreshold = -1;
        this.released = false;

        listeners = new ArrayList<>();
        this.placement = placement;
        appContext = context.getApplicationContext();
        this.callback = callback;

        strategies = new ArrayList<>();
        strategies.add(getLoadStrategy());
        strategies.add(getHigherCpmStrategy());
        strategies.add(getPreemptionStrategy());

        fetchSuccessCount = SharedPrefs.getInstance().getInt("fetchSuccessCount");
        fetchCount = SharedPrefs.getInstance().getInt("callFetchCount");

        AdChanceLogger.logDeadAds(placement);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        // Register to connectivityChange only if preload is On
        if (placement.isAppPreload() || placement.isSessionPreload()) {
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            if (placement.isSessionPreload()) {
                filter.addAction("net.acb.diverse.session.SESSION_START");
                filter.addAction("net.acb.diverse.session.SESSION_END");
            }
            if (placement.isAppPreload()) {
                filter.addAction(Intent.ACTION_SCREEN_ON);
            }

            ThreadHub.ThreadHubHolder.getInstance().placementHandler.post(new Runnable() {
                @Override
                public final void run() {
                    refreshPreloadState();
                }
            });
        }

        BroadcastRegistrar.register(this, filter);
    }

    /**
     * Highest cpm among the first vendors of the pool levels
     */
    static float getMaxFirstCpm(AdConfig placement) {
        // Returns 0 when every level is empty. For example, first-item CPMs of 1.5 and 3.0 plus
        // one empty level yield 3.0.
        float maxCpm = 0.0f;
        for (int i = 0; i < placement.poolConfig.mixingPool.size(); i++) {
            if (!placement.poolConfig.mixingPool.get(i).items.isEmpty()) {
                float cpm = placement.poolConfig.mixingPool.get(i).items.get(0).cpm;
                if (cpm > maxCpm) {
                    maxCpm = cpm;
                }
            }
        }
        return maxCpm;
    }

    /**
     * A non-null request is queued as an initiative request. A null request is a preload trigger
     * and sets loadPending only when isNetworkAvailable allows it. Any exception is sent to
     * Crashlytics and swallowed, so the caller never sees a failure.
     */
    static void requestLoad(AdPlacementController controller, AdRequest request) {
        String traceKey = PerformanceTracer.startTrace("load_controller_thread");
        try {
            if (request != null) {
                Logger.debug("AcdAd-Test", request.context + ": initiative request");
                controller.initiativeRequests.add(request);
            } else {
                controller.loadPending = controller.isNetworkAvailable();
            }
            controller.updateStrategies();
        } catch (Exception e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        } finally {
            PerformanceTracer.endTrace(traceKey);
        }
    }

    /**
     * Always returns true. onFailed sees the flag, hands the controller to
     * AdLoadController.waitForSession once and clears it.
     */
    static boolean markWaitingForSession(AdPlacementController controller) {
        controller.waitingForSession = true;
        return true;
    }

    /**
     * getPackageInfo throws when the package is absent, so a missing app returns false after the
     * exception is logged.
     */
    private static boolean isPackageInstalled(String packagename) {
        PackageManager pm = AppContext.getContext().getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception ex) {
            try {
                CrashlyticsCore.getInstance().logException(ex);
            } catch (Throwable ignored) {
            }
            return false;
        }
    }

    /**
     * Removes ads whose target package is already installed. Ads with no package name are kept.
     */
    private static void filterPackages(List<Ad> ads) {
        Iterator<Ad> iter = ads.iterator();
        while (iter.hasNext()) {
            Ad ad = iter.next();
            if (TextUtils.isEmpty(ad.getPackageName())) {
                continue;
            }
            if (isPackageInstalled(ad.getPackageName())) {
                iter.remove();
                if (Logger.isDebuggable()) {
                    Logger.debug("AcdAd-Test", "Remove ad(packageName=" + ad.getPackageName() + ") due to filterPackage");
                }
            }
        }
    }

    /**
     * SESSION preload loads only while a session is active and the screen is on. APP preload needs
     * only the screen on. When loading stops, the preload state is reset. INITIATIVE placements
     * only reset on screen off. With no preload config nothing changes.
     */
    private void refreshPreloadState() {
        Boolean isScreenOn = isScreenOn();
        if (placement.preload == null) {
            return;
        }
        switch (placement.preload.strategy) {
            case SESSION:
                if (SessionManager.isSessionActive() && isScreenOn) {
                    AdLoadController.start(AdPlacementController.this);
                } else {
                    AdLoadController.stop(AdPlacementController.this);
                    resetPreloadState();
                }
                break;
            case APP:
                if (isScreenOn) {
                    AdLoadController.start(AdPlacementController.this);
                } else {
                    AdLoadController.stop(AdPlacementController.this);
                    resetPreloadState();
                }
                break;
            case INITIATIVE:
                if (!isScreenOn) {
                    resetPreloadState();
                }
                break;
        }
    }

    /**
     * Returns false without preload, when no active connected network exists, or when
     * preloadOnlyInWifi is set and the active network is not Wi-Fi. The ConnectivityManager is
     * looked up once and cached. A lookup error leaves ni null, which counts as offline.
     */
    final boolean isNetworkAvailable() {
        if (!placement.hasPreload()) {
            return false;
        }

        NetworkInfo ni = null;
        try {
            if (connectivityManager == null) {
                connectivityManager = (ConnectivityManager) (AppContext.getContext().getApplicationContext()
                        .getSystemService(Context.CONNECTIVITY_SERVICE));
            }
            ni = connectivityManager.getActiveNetworkInfo();
        } catch (Throwable e) {
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        }

        if (ni == null || !ni.isConnected()) {
            return false;
        }

        // Now check for the type - we should either do preload always
        // or only when on wifi

        if (placement.preloadOnlyInWifi && ni.getType() != ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        return true;
    }

    /**
     * Defaults to false when the PowerManager lookup or call throws.
     */
    static Boolean isScreenOn() {
        Boolean isScreenOn = false;
        PowerManager pm = null;
        try {
            pm = (PowerManager) (AppContext.getContext().getSystemService(Context.POWER_SERVICE));
            isScreenOn = pm.isScreenOn();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        }
        return isScreenOn;
    }

    /**
     * Positive when ad1 ranks higher: a higher CPM wins, and at equal CPM the ad expiring sooner
     * wins. For example, two 2.0 CPM ads expiring at 100 and 200 compare as 1 for the 100 one.
     */
    private static int compareAds(Ad ad1, Ad ad2) {
        if (ad1.getCpmInfo() > ad2.getCpmInfo()) {
            return 1;
        }
        if (ad1.getCpmInfo() < ad2.getCpmInfo()) {
            return -1;
        }
        if (ad1.getExpiredTime() > ad2.getExpiredTime()) {
            return -1;
        }
        if (ad1.getExpiredTime() < ad2.getExpiredTime()) {
            return 1;
        }
        return 0;
    }

    /**
     * Because the pool is CPM-descending, the first unexpired ad holds the highest live CPM.
     * Float.MAX_VALUE is returned when every pooled ad has expired.
     */
    private synchronized Float getMaxCpm() {
        for (Ad ad : adPool) {
            if (!ad.isExpired()) {
                Logger.info("AcbAdPlacementController", "Get Max Cpm In Ad Pool = " + ad.getCpmInfo());
                return ad.getCpmInfo();
            }
        }
        return Float.MAX_VALUE;
    }

    private synchronized boolean isPoolEmpty() {
        return adPool.isEmpty();
    }

    /**
     * Lazily built with this controller as its listener. The constructor calls it first, so this
     * instance is the one held in strategies.
     */
    synchronized LoadStrategy getLoadStrategy() {
        if (loadStrategy == null) {
            loadStrategy = new LoadStrategy(placement.poolConfig, placement.loadStrategy);
            loadStrategy.setPlacement(placement);
            loadStrategy.listener = this;
        }
        return loadStrategy;
    }

    synchronized HigherCpmStrategy getHigherCpmStrategy() {
        if (higherCpmStrategy == null) {
            higherCpmStrategy = new HigherCpmStrategy(placement.poolConfig, placement.loadStrategy);
            higherCpmStrategy.setPlacement(placement);
            higherCpmStrategy.listener = this;
        }
        return higherCpmStrategy;
    }

    synchronized PreemptionStrategy getPreemptionStrategy() {
        if (preemptionStrategy == null) {
            preemptionStrategy = new PreemptionStrategy(placement.poolConfig, placement.preemption);
            preemptionStrategy.setPlacement(placement);
            preemptionStrategy.listener = this;
        }
        return preemptionStrategy;
    }

    /**
     * indexOf returns -1 for an unknown strategy, which skips the loop and allows it to run. The
     * strategy at index 0 is never blocked.
     */
    private boolean canRunStrategy(AdStrategy strategy) {
        int i = 0;
        try{
            i = strategies.indexOf(strategy);
        } catch (Throwable e){
            try {
                CrashlyticsCore.getInstance().logException(e);
            } catch (Throwable ignored) {
            }
        }
        for (int j = 0; j < i; j++) {
            if (strategies.get(j).getState() == AdStrategy.StrategyState.RUNNING) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ends any preload or higher-CPM round and clears the pending flag, then reruns the strategies
     * so they can stop.
     */
    final void resetPreloadState() {
        preloadCount = -1;
        higherCpmThreshold = -1;
        loadPending = false;
        updateStrategies();
    }

    final void updateStrategies() {
        Boolean isScreenOn = isScreenOn();
        runStrategies();
    }

    /**
     * Order matters: the load strategy starts first, so canRunStrategy can then hold back the
     * higher-CPM and preemption strategies while it is RUNNING.
     */
    private void runStrategies() {
        // 先检查 load 请求，再检查 higherloading，再检查 preemption
        runLoadStrategy();
        runHigherCpmStrategy();
        runPreemptionStrategy();
    }

    private void runLoadStrategy() {
        int numToLoad = 0;
        // Preload quota is ignored during a higher-CPM round. Outside a round, an explicit
        // preloadCount wins; otherwise non-initiative placements refill toward inventory, e.g. an
        // inventory of 5 with 2 pooled gives 3.
        if (placement.hasPreload() && !(higherCpmThreshold > 0)) {

            if (preloadCount > 0) {
                numToLoad = preloadCount;
            } else if (!placement.isInitiativePreload()) {
                numToLoad = placement.preload.inventory - adPool.size();
            }

        }

        // Stop loading when there is no preload, no pending load or nothing left to load,
        // unless someone is waiting for an ad.
        boolean shouldStopLoad = false;
        if (placement.preload == null || !loadPending || (loadPending && numToLoad <= 0)) {
            shouldStopLoad = true;
        }

        if (initiativeRequests.size() != 0) {
            shouldStopLoad = false;
        }
        if (shouldStopLoad) {
            // No preload count and no one has requested for an ad.
            getLoadStrategy().stopLoad();
            if (Logger.isDebuggable()) {
                Logger.debug("AdPlacementController", "Stop AdLoad Strategy");
            }
            return;
        }

        // There is an active preload count and we don't have enough ads
        // Or someone is requesting for an ad
        if (!(placement.preload == null || !loadPending || (loadPending && numToLoad <= 0)) || initiativeRequests.size() != 0) {
            // The label records why loading runs: a waiting request takes precedence over a
            // preload quota, which takes precedence over an automatic refill.
            if (initiativeRequests.size() > 0) {
                getLoadStrategy().setLabel("loader");
            } else if (preloadCount > 0) {
                getLoadStrategy().setLabel("preload");
            } else {
                // auto preload, refill
                getLoadStrategy().setLabel("auto");
            }
            // Static, so it counts starts across every controller. onFailed decrements it and
            // clamps it at zero.
            runningStrategyCount++;
            getLoadStrategy().startNow();
            if (Logger.isDebuggable()) {
                Logger.debug("AdPlacementController", "Start AdLoad Strategy");
            }
        }

    }

    private void runHigherCpmStrategy() {
        Logger.debug(getClass().getName(), "higherCPMStrategyModified");

        // higher cpm strategy
        if (placement.hasPreload() && canRunStrategy(getHigherCpmStrategy())) {
            if (preloadCount > 0 && higherCpmThreshold > 0) {
                runningStrategyCount++;
                getHigherCpmStrategy().start(higherCpmThreshold);
            } else {
                getHigherCpmStrategy().stopLoad();
            }
        } else {
            getHigherCpmStrategy().stopLoad();
        }
    }

    private void runPreemptionStrategy() {
        Logger.debug(getClass().getName(), "preemptionStrategyModified");
        // preemption strategy
        // 如果允许抢占 && 前面的策略都没有在运行 && 广告池不为空
        if (placement.preemption.enable && canRunStrategy(getPreemptionStrategy()) && !isPoolEmpty()) {
            runningStrategyCount++;
            getPreemptionStrategy().start(getMaxCpm());
        } else {
            getPreemptionStrategy().stopLoad();
        }
    }


    private synchronized void logPoolContents() {
        if (!Logger.isLoggable()) {
            return;
        }
        StringBuilder builder = new StringBuilder();
        builder.append("Placement—> ").append(placement.placementId).append(", ");
        builder.append("Ad in pool:{ ");
        for (Ad ad : adPool) {
            Logger.logAd("[ad " + ad.getVendorConfig().getName() + " ], ");
        }
        builder.append("} END");

        Logger.logAd(builder.toString());
    }


    static int runningStrategyCount;

    /**
     * Success rate for a call to fetchAds()
     */
    public float getFetchSuccessRate() {
        // Avoids division by zero before the first fetch. For example, 3 successes in 4 calls
        // gives 0.75.
        if (fetchCount == 0) {
            return 0;
        }
        return (float) fetchSuccessCount / (float) fetchCount;
    }

    /**
     * Takes up to count unexpired ads out of the pool
     */
    public synchronized List<Ad> fetchAds(int count, AdRequest strategy, String uiTag) {
        String tarceKey = PerformanceTracer.startTrace("fetchAd");
        // At Integer.MAX_VALUE both counters are halved instead of incremented, which keeps their
        // ratio roughly intact and avoids overflow.
        if (fetchCount == Integer.MAX_VALUE) {
            fetchCount = fetchCount / 2;
            fetchSuccessCount = fetchSuccessCount / 2;
        } else {
            fetchCount++;
        }
        SharedPrefs.getInstance().putInt("callFetchCount", fetchCount);

        try {
            List<Ad> temp = new ArrayList<>();
            List<Ad> expired = new ArrayList<>();
            // A non-positive count still counts as a fetch call and returns an empty list.
            if (count <= 0) {
                return temp;
            }
            for (Ad ad : adPool) {
                if (!ad.isExpired()) {
                    // With loaderDeDuplicate, an ad matching one already picked in this call is
                    // skipped and left in the pool.
                    if (placement.loaderDeDuplicate && NetworkUtils.containsAd(temp, ad)) {
                        if (Logger.isDebuggable()) {
                            Logger.debug("Duplicate ad {" + ad.getAdinfo() + "}");
                        }
                        continue;
                    }
                    // When the request's cancelPendingTasks() is true, ads already recorded in its
                    // round are skipped and each newly picked ad is added to that round.
                    if (strategy != null && strategy.cancelPendingTasks()) {
                        if (strategy.isAdInRound(ad)) {
                            continue;
                        }
                        strategy.round.add(ad);
                    }
                    ad.setUITag(uiTag);
                    temp.add(ad);
                } else {
                    expired.add(ad);
                }

                // Success is counted only when the full count is reached, and scanning stops
                // there. Expired ads after that point stay in the pool for later removal.
                if (temp.size() == count) {

                    if (fetchSuccessCount == Integer.MAX_VALUE) {
                        fetchCount = fetchCount / 2;
                        fetchSuccessCount = fetchSuccessCount / 2;
                    } else {
                        fetchSuccessCount++;
                    }

                    SharedPrefs.getInstance().putInt("fetchSuccessCount", fetchSuccessCount);
                    break;
                }
            }
            // Removal happens after the scan, so the pool is not modified while it is being
            // iterated. Each removal also posts an updateStrategies.
            for (Ad ad : temp) {
                removeFromPool(ad);
            }
            for (Ad ad : expired) {
                removeFromPool(ad);
            }

            // Fetch analytics are logged only for calls without a request. The failure reason
            // depends on whether the load strategy is IDLE or still loading.
            if (strategy == null) {
                Map<String, String> params = new HashMap<>();
                params.put("placement_name", placement.placementId);
                AdChanceLogger.logAdEventRepeated("ad_fetch", params, count);
                AdChanceLogger.logAdEventRepeated("ad_fetch_success", params, temp.size());

                params = new HashMap<>();
                params.put("placement_name", placement.placementId);
                if (getLoadStrategy().getState() == AdStrategy.StrategyState.IDLE) {
                    params.put("reason", "ad_fetch_failed_loading_finished");
                } else {
                    params.put("reason", "ad_fetch_failed_when_loading");
                }
                AdChanceLogger.logAdEventRepeated("ad_fetch_failed", params, count - temp.size());
            }

            ThreadHub.ThreadHubHolder.getInstance().placementHandler.post(new Runnable() {
                @Override
                public final void run() {
                    updateStrategies();
                }
            });

            return temp;

        } finally {
            PerformanceTracer.endTrace(tarceKey);
        }
    }

    /**
     * Removes the given ad, or the first ad of the pool when ad is null
     */
    synchronized void removeFromPool(final Ad ad) {

        Ad removedAd = null;

        if (ad != null) {
            ad.setAdExpireListener(null);
            ad.setAdCacheExpireListener(null);
            adPool.remove(ad);
            removedAd = ad;
        } else if (adPool.size() > 0) {
            removedAd = adPool.get(0);
            removedAd.setAdExpireListener(null);
            removedAd.setAdCacheExpireListener(null);
            adPool.remove(0);
        }

        AdChanceLogger.updateAdsCount(placement, adPool.size());

        if (removedAd != null && removedAd.isExpired()) {
            Map<String, String> params = AdChanceLogger.buildAdParams(removedAd.getVendorConfig());
            params.put("reason", "expired");
            AdChanceLogger.logAdEventRepeated("ad_discard", params, 1);
            removedAd.release();
        }

        if (Logger.isDebuggable()) {
            Logger.debug("AdPlacementController Inventory", "Ad Inventory : " + adPool.size() + "   :removed");
        }

        // Posted rather than run inline, because callers such as fetchAds hold the monitor.
        ThreadHub.ThreadHubHolder.getInstance().placementHandler.post(new Runnable() {
            @Override
            public final void run() {
                updateStrategies();
            }
        });
    }

    @Override
    public final void onBroadcast(final Intent intent) {
        ThreadHub.ThreadHubHolder.getInstance().placementHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (released || intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    boolean oldConnected = NetworkUtils.isConnected(NetworkUtils.getActiveNetwork());
                    if (oldConnected != networkConnected) {
                        refreshPreloadState();
                        networkConnected = oldConnected;
                    }
                } else {
                    if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                        if (!placement.hasPreload()) {
                            // If preload was otherwise off, don't bother checking
                            // anything.
                            return;
                        }
                    } else if (Intent.ACTION_SCREEN_ON.equals(action)
                            || "net.acb.diverse.session.SESSION_START".equals(action)
                            || "net.acb.diverse.session.SESSION_END".equals(action)) {
                    } else {
                        return;
                    }
                    refreshPreloadState();
                }
            }
        });
    }

    /**
     * Pool changes run on the placement handler, then the strategies are reevaluated.
     */
    public final void addAds(final List<Ad> ads) {
        ThreadHub.ThreadHubHolder.getInstance().placementHandler.post(new Runnable() {
            @Override
            public final void run() {
                addAdsToPool(placement.deDuplicate, adPool, ads);
                updateStrategies();
            }
        });
    }

    /**
     * Skips ads whose loading activity is finishing or destroyed; isDestroyed is checked only on
     * API 17 and later. Each ad is inserted before the first pooled ad it ranks at or above,
     * keeping the order compareAds defines. Example: inserting 2.0 into a pool of 3.0, 1.0 gives
     * 3.0, 2.0, 1.0.
     */
    private synchronized void addAdsToPool(boolean deDuplicate, List<Ad> inventory, List<Ad> ads) {
        int oldSize = inventory.size();
        for (int i = 0; i < ads.size(); i++) {
            Ad ad = ads.get(i);

            Activity loadActivity = ad.getLoadActivity();

            boolean isDestroyed = false;
            if (loadActivity != null) {

                isDestroyed = Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1
                        ? loadActivity.isFinishing()
                        : loadActivity.isDestroyed() || loadActivity.isFinishing();
            }

            if (isDestroyed) {
                continue;
            }

            // Expiry callbacks hop to the placement handler before touching the pool.
            ad.setAdExpireListener(new Ad.AdExpireListener() {
                @Override
                public void onExpired(final Ad ad) {
                    ThreadHub.ThreadHubHolder.getInstance().placementHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeFromPool(ad);
                        }
                    });
                }
            });
            ad.setAdCacheExpireListener(new Ad.AdCacheExpireListener() {
                @Override
                public void onCacheExpired(final Ad ad) {
                    ThreadHub.ThreadHubHolder.getInstance().placementHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeFromPool(ad);
                        }
                    });
                }
            });

            // 是否预加载 ICON 和图集
            if (placement.vendorConfig.preCacheIcon) {
                ad.preLoadIcon();
            }
            if (placement.vendorConfig.preCacheImage) {
                ad.preLoadImage();
            }


            // 添加到广告池内部
            int priority = -1;
            for (int j = 0; j < inventory.size(); j++) {
                if (compareAds(ad, inventory.get(j)) >= 0) {
                    priority = j;
                    inventory.add(j, ad);
                    break;
                }
            }
            if (priority == -1) {
                priority = inventory.size();
                inventory.add(ad);
            }

            if (Logger.isDebuggable()) {
                Logger.debug("AcdAd-Test", "add ad(" + ad.getAdinfo() + ") into inventory");
            }

            // Among equal ads, the lower-CPM ad is discarded. At equal CPM, the new ad is kept
            // only if it expires later than the old one. The discarded ad is released and removed.
            // Only the first matching older ad is checked.
            if (deDuplicate) {
                int removeIndex = -1;
                for (int k = 0; k < inventory.size(); k++) {
                    Ad oldAd = inventory.get(k);
                    if (oldAd != ad && ad.equalsAd(oldAd)) {
                        if (ad.getCpmInfo() > oldAd.getCpmInfo()) {
                            removeIndex = k;
                        } else if (ad.getCpmInfo() < oldAd.getCpmInfo()) {
                            removeIndex = priority;
                        } else if (ad.getExpiredTime() > oldAd.getExpiredTime()) {
                            removeIndex = k;
                        } else {
                            removeIndex = priority;
                        }
                        break;
                    }
                }
                if (removeIndex != -1 && inventory.size() > 0) {
                    Ad duplicate = inventory.get(removeIndex);
                    duplicate.setAdExpireListener(null);
                    duplicate.setAdCacheExpireListener(null);
                    duplicate.release();
                    inventory.remove(removeIndex);

                    if (Logger.isDebuggable()) {
                        Logger.debug("AcdAd-Test", "remove ad(" + duplicate.getAdinfo() + ") from inventory");
                    }
                }
            }
        }

        // preloadCount drops by the net growth of the pool, after skips and duplicates. For
        // example, 3 owed with the pool going from 2 to 4 leaves 1 owed. Once it reaches zero or
        // below, the higher-CPM round ends.
        if (placement.hasPreload()) {
            int count = inventory.size() - oldSize;
            preloadCount -= count;
            if (preloadCount <= 0) {
                higherCpmThreshold = -1;
            }
        }

        AdChanceLogger.updateAdsCount(placement, adPool.size());
        logPoolContents();
    }

    @Override
    public final void onLoaded(AdStrategy strategy, List<Ad> ads) {

        Logger.debug(getClass().getName(), (strategy == getLoadStrategy() ? "LoadStrategy" : "PreemptionStrategy")
                + " loaded " + (ads == null ? 0 : ads.size()) + " ads");

        Collections.sort(ads, new PriorityComparator());

        if (placement.packageFilter) {
            filterPackages(ads);
        }

        addAdsToPool(placement.deDuplicate, adPool, ads);
        Iterator<AdRequest> iter = initiativeRequests.iterator();
        while (iter.hasNext()) {
            if (getPoolSize() == 0) {
                break;
            } else {
                AdRequest s = iter.next();
                if (s.getStartDelay() == 0) {
                    iter.remove();
                }
            }
        }
        ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(new NotifyListenersTask(this));

        updateStrategies();
    }

    @Override
    public final void onFailed(AdStrategy strategy, ErrorInfo error) {
        lastLoadResult = error;
        if (strategy == getLoadStrategy()) {
            Iterator<AdRequest> iter = initiativeRequests.iterator();
            while (iter.hasNext()) {
                AdRequest s = iter.next();
                ErrorInfo errorInfo = null;
                if (error != null) {
                    errorInfo = error;
                } else {
                    errorInfo = AdErrors.create(20);
                }
                s.failWithError(errorInfo, 0);
                iter.remove();
            }
        }
        if (strategy == getLoadStrategy() || strategy == getHigherCpmStrategy()) {
            if (placement.hasPreload()) {
                resetPreloadState();
            }
        }

        if (waitingForSession) {
            AdLoadController.waitForSession(this);
            waitingForSession = false;
        }

        if (--runningStrategyCount < 0) {
            runningStrategyCount = 0;
        }

    }

    /**
     * Removal is posted to the placement handler so it runs alongside the other request-list
     * changes.
     */
    final void onStrategyCancelled(final AdRequest strategy) {
        ThreadHub.ThreadHubHolder.getInstance().placementHandler.post(new Runnable() {
            @Override
            public final void run() {
                if (strategy != null) {
                    Logger.debug("AcdAd-Test", strategy.context + ": cancelled");
                    initiativeRequests.remove(strategy);
                    updateStrategies();
                }
            }
        });
    }


    /**
     * Reads the head's CPM without checking expiry. An empty pool yields 0.
     */
    public final synchronized float getTopCpm() {
        if (adPool.isEmpty()) {
            return 0.0f;
        } else {
            return adPool.getFirst().getCpmInfo();
        }
    }

    public final synchronized int getPoolSize() {
        return adPool.size();
    }


    public interface Prioritized {
        public int getPriority();

        public void notifyChanged();
    }

    /**
     * Sorting with this comparator puts ads in ascending rank, lowest CPM first.
     */
    final class PriorityComparator implements Comparator {

        private PriorityComparator() {

        }

        @Override
        public int compare(Object arg1, Object arg2) {
            return compareAds((Ad) arg1, (Ad) arg2);
        }
    }
}
