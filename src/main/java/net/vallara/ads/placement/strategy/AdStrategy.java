/*
 * Runs an ad-loading strategy in rounds for one placement. start moves state from IDLE to RUNNING,
 * resets the per-run fields and makes a new requestId, then calls startRound either at once or
 * after getStartDelay. startRound asks the subclass to fill dispatchGroups through startTasks, and
 * dispatchGroup then runs the groups one after another, each with the timeout at its index in
 * vendorConfigs. A bidder item's winning adapter is inserted into a later group by price through
 * insertAd. After the last group, checkLoadFinish either calls onRoundFinished or ends the run
 * through onLoadFinished; ads reach the listener through notifyAdsLoaded. setPlacement must be
 * called before start.
 */
package net.vallara.ads.placement.strategy;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.crashlytics.android.core.CrashlyticsCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.AcbAdapter;
import net.vallara.ads.base.PriceAd;
import net.vallara.ads.base.analytics.AdChanceLogger;
import net.vallara.ads.common.task.DispatchTask;
import net.vallara.ads.common.task.HandlerTimer;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.placement.AdConfig;

public abstract class AdStrategy {

    /**
     * State moves from IDLE to RUNNING in start. It goes back to IDLE in onLoadFinished, when
     * startTasks adds nothing, or when cancelPendingTasks empties every group. start returns at
     * once while the state is FINISHED.
     */
    public static final class StrategyState {
        public static final int RUNNING = 1; //正在加载广告
        public static final int IDLE = 2;
        public static final int FINISHED = 3;
    }

    /**
     * -1 means there is no run to report. onLoadFinished logs an outcome only when the value
     * differs from -1, then resets it, so each started run logs at most one success or failure
     * event.
     */
    protected long startTime = -1;
    /**
     * Set by notifyAdsLoaded and cleared by start; onLoadFinished uses it to choose between
     * strategy_success and strategy_failed.
     */
    protected boolean loadFinished = false;
    String tag = "AcbAdStrategy";
    protected int state;
    protected AdConfig.PoolConfig placementConfig;
    protected List<AdConfig.MixingPoolItem> vendorConfigs;

    protected Context context;
    protected ErrorInfo lastError;
    /**
     * A negative value makes start run the first round immediately. addTasks skips any item whose
     * cpm is at or below this value, so with a floor of 1.5 an item at cpm 1.5 gets no task.
     */
    protected float floorPrice;
    /**
     * Starts at 0 and is incremented at the top of startRound, so it is 1 during the first round.
     */
    protected int round;
    protected AdConfig placement;
    protected float bestPrice = 0f;
    protected AdItem config;
    /**
     * True before start and again after stopLoad or onLoadFinished. Bid results that arrive while
     * it is true are dropped, and checkLoadFinish ends the run instead of finishing a round.
     */
    protected boolean stopped;
    /**
     * Groups run strictly in list order. The index also selects the timeout in vendorConfigs, and
     * insertAd may append groups while a round is running.
     */
    protected List<DispatchGroup> dispatchGroups;
    protected List<LoadTaskWrapper> biddedAds = new ArrayList<>();
    protected HandlerTimer delayStartTimer;
    protected String strategyType;

    public StrategyListener listener;
    /**
     * Regenerated on every start and passed to every task created in that run.
     */
    protected String requestId;

    /**
     * Starts IDLE and stopped. placement, vendorConfigs and dispatchGroups are not set here;
     * vendorConfigs must be non-null before any group is dispatched.
     */
    protected AdStrategy(AdConfig.PoolConfig placementConfig, String tag) {
        this.tag = tag;
        context = AppContext.getContext();
        this.placementConfig = placementConfig;
        state = StrategyState.IDLE;
        stopped = true;
    }

    /**
     * Returns the configured timeout in milliseconds for group index, or -1 when the index is out
     * of range; DispatchGroup.dispatch treats a negative value as no timeout. For example, a group
     * that insertAd appended past the end of vendorConfigs runs with no deadline.
     */
    protected long getVendorDelay(int index) {
        if (index >= vendorConfigs.size() || index < 0) {
            return -1;
        }
        return vendorConfigs.get(index).loadTimeoutInMillisecond;
    }

    /**
     * The floor of -1 skips the start delay and lets addTasks accept every item whose cpm is above
     * -1.
     */
    public final void startNow() {
        start(-1);
    }



    /**
     * Begins a new run only when isIdle returns true. While a run is in progress it only replaces
     * floorPrice, which later addTasks calls use. For example, start(2.0) during a round starts
     * nothing new, but later addTasks calls skip items at or below 2.0.
     */
    public final void start(float floorPrice) {
        if (state == StrategyState.FINISHED) {
            return;
        }
        if (isIdle()) {
            state = StrategyState.RUNNING;
            Map<String, String> params = new HashMap<>();
            // Reads placement, so setPlacement must already have been called.
            params.put("placement_name", placement.placementId);
            params.put("strategy_type", strategyType);
            AdChanceLogger.logAdEventRepeated("strategy_start", params, 1);
            // A leftover timer is cancelled here so it cannot start an extra round. Clearing it
            // also avoids the debug assertion in startAfterDelay, which expects the field to be
            // null.
            if (delayStartTimer != null) {
                delayStartTimer.cancel();
                delayStartTimer = null;
            }
            startTime = System.currentTimeMillis();
            loadFinished = false;
            this.floorPrice = floorPrice;
            lastError = null;
            round = 0;
            requestId = UUID.randomUUID().toString();
            // This flag must be cleared before startRound, which ends the run at once if it is
            // still set.
            stopped = false;
            // A non-negative floor goes through startAfterDelay. With the default delay of 0, that
            // method still calls startRound synchronously.
            if (this.floorPrice < 0) {
                startRound();
            } else {
                startAfterDelay(getStartDelay());
            }
        } else {
            this.floorPrice = floorPrice;
        }
    }

    /**
     * Subclasses override this value. Any value of 0 or less makes startAfterDelay start the round
     * without a timer.
     */
    protected long getStartDelay() {
        return 0;
    }

    /**
     * Called through createTaskListener for each load task's result, before lastError is updated
     * with that result's error.
     */
    protected abstract void onGroupLoaded(LoadTaskWrapper task, List<Ad> ads, ErrorInfo error);


    /**
     * start reads placementId and insertAd reads bidPriceMultiplier from this value, so it must be
     * set first.
     */
    public final void setPlacement(AdConfig placement) {
        this.placement = placement;
    }

    /**
     * Adds item.count tasks to dispatchGroups[index] for each item in the group. A bidder item
     * becomes a BidTaskWrapper whose resulting adapter is inserted into a later group. Any other
     * item becomes a LoadTaskWrapper. Returns true if at least one task was added. For example,
     * with a floor of 1.0, an item at cpm 2.0 with count 2 and an item at cpm 0.5 with count 1
     * give two tasks and true.
     */
    protected final synchronized boolean addTasks(Context context, final int index, AdConfig.MixingPoolItem group) {
        DispatchGroup dispatchGroup = dispatchGroups.get(index);
        boolean addTask = false;
        for (AdItem item : group.items) {
                for (int i = 0; i < item.count; ++i) {
                    Logger.logAd("[" + tag + ":addtask] add vendor whose CPM is greater than  " + floorPrice + ": " + item.getDisplayName());
                    // This break leaves only the count loop. Every copy of an item has the same
                    // cpm, so none of that item's copies is added, and later items are still
                    // checked.
                    if (item.cpm <= floorPrice) break;
                    if (item.bidder) {
                        BidTaskWrapper task = new BidTaskWrapper(context, item, requestId);
                        task.callback = new BidTaskWrapper.BidCallback() {
                            @Override
                            public void onBidFinished(final BidTaskWrapper task, ErrorInfo error, AcbAdapter adapter) {
                                // Ignores bids that finish after stopLoad or onLoadFinished, so
                                // nothing is inserted into groups that are being cancelled.
                                if (stopped) {
                                    return;
                                }
                                if (adapter != null) {
                                    // The winning adapter becomes a load task in a group after
                                    // index, with an ordinary load listener.
                                    insertAd(index, adapter, createTaskListener());
                                } else {
                                    Logger.debug(tag, "load Ad(" + task.config.vendor.name + ") fail : " + error);
                                }
                                // lastError is recorded even when an adapter was also returned.
                                if (error != null) {
                                    lastError = error;
                                }
                            }
                        };
                        dispatchGroup.addTask(task);
                    } else {
                        LoadTaskWrapper task = new LoadTaskWrapper(context, item, requestId);
                        task.callback = createTaskListener();
                        dispatchGroup.addTask(task);
                    }
                    addTask = true;
                }
        }
        return addTask;
    }

    /**
     * Must fill dispatchGroups and report whether any task was added. A false result makes
     * startRound end the run with error code 3.
     */
    protected abstract boolean startTasks();

    /**
     * Called by checkLoadFinish after the last group has been dispatched, but only when the run
     * has not been stopped.
     */
    protected abstract void onRoundFinished();

    /**
     * If the bid came from the last group, the adapter's task is appended as a new one-task group.
     * dispatchGroup re-reads the list size in its callback, so that new group still runs.
     * Otherwise each later group is scanned in order. The task goes ahead of the first waiting
     * task whose positive price is at or below the bid price times bidPriceMultiplier. Only the
     * first group that accepts it receives it. Example: bid 3.0, multiplier 1.0, waiting prices
     * [4, 2.5, 1] gives [4, bid, 2.5, 1].
     */
    protected final void insertAd(int index, AcbAdapter adapter, LoadTaskWrapper.LoadCallback callback) {
        final boolean lastGroup = index == dispatchGroups.size() - 1;
        LoadTaskWrapper adTask = new LoadTaskWrapper(adapter);
        adTask.callback = callback;

        if (lastGroup) {
            final DispatchGroup group = new DispatchGroup(1);
            group.addTask(adTask);
            dispatchGroups.add(group);
            return;
        }
    LOOP:
        for (int i = index + 1; i < dispatchGroups.size(); ++i) {
            final DispatchGroup group = dispatchGroups.get(i);
            final List<DispatchTask> tasksInGroup = group.getWaitingTasks();
            final int n = tasksInGroup.size() - 1;
            DispatchTask lastTask = null;
            // lastTask stays null when the group holds zero or one waiting task, because n is then
            // -1 or 0.
            if (n > 0) {
                lastTask = tasksInGroup.get(n);
            }
            boolean lastGroupInList = i == dispatchGroups.size() - 1;
            int pos = 0;
            boolean shouldInsert = false;

            for (int j = 0; j < tasksInGroup.size(); j++) {
                DispatchTask task = tasksInGroup.get(j);
                try {
                    // Waiting prices come from release(): a bid adapter's price, or otherwise the
                    // item's cpm. A price of zero or less never places the bid ahead of that task.
                    // With a multiplier of 1.2 and a bid of 2.0, the threshold is 2.4, so a task
                    // priced 2.3 ends up behind the bid.
                    if (((LoadTaskWrapper) task).release() > 0 && ((LoadTaskWrapper) task).release() <= ((PriceAd) adapter).getPrice() * placement.bidPriceMultiplier) {
                        shouldInsert = true;
                        break;
                    }
                } catch (ClassCastException e) {
                    try {
                        CrashlyticsCore.getInstance().logException(e);
                    } catch (Throwable ignore) {}

                    if (Logger.isDebuggable()) {
                        throw new AssertionError("check ad config: ID #" + j + " of group #" + i + " is NOT expected to be a bidder ID");
                    }
                }
                pos += 1;
            }

            // With no cheaper task found, the bid still goes to the end of the last group, or of
            // any group holding at most one waiting task.
            if (!shouldInsert && (lastGroupInList || (lastTask == null))) {
                shouldInsert = true;
            }
            if (shouldInsert) {
                // The waiting list is cleared and every task is re-added in the new order, so the
                // dispatcher runs the bid at its chosen position.
                group.waitingGroups.clear();
                /**
                 * 把竞价胜出者插入到pos的位置
                 */
                tasksInGroup.add(pos, adTask);
                if (adTask.config.vendor.name.startsWith("ADCAFFE")) {
                    biddedAds.add(adTask);
                }

                for (DispatchTask task : tasksInGroup) {
                    group.addTask(task);
                }
                break LOOP;
            }
        }
    }

    /**
     * A positive delay posts startRound on a HandlerTimer; any other value runs startRound before
     * this method returns. Debug builds assert that no earlier timer is still pending.
     */
    protected final void startAfterDelay(long delay) {
        if (delayStartTimer != null) {
            if (Logger.isDebuggable()) {
                throw new AssertionError("DelayStartRoundTimer should be null in delayStartPreemptionRound");
            }
            delayStartTimer.cancel();
        }
        if (delay > 0) {
            delayStartTimer = new HandlerTimer();
            delayStartTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The field is cleared before startRound, so a startAfterDelay call made
                    // during that round sees null and does not trip the assertion.
                    delayStartTimer = null;
                    startRound();
                }
            }, delay);
        } else {
            startRound();
        }
    }

    /**
     * Sets loadFinished so that the later onLoadFinished logs success. State and stopped are left
     * unchanged.
     */
    protected final void notifyAdsLoaded(List<Ad> ads) {
        loadFinished = true;
        if (ads != null) {
            for (Ad ad : ads) {
                Map<String, String> params = AdChanceLogger.buildAdParams(ad.getVendorConfig());
                // round is already incremented for the current round, so the first round logs 0.
                params.put("current_round", String.valueOf(round - 1));
                AdChanceLogger.logAdEventRepeated("strategy_ad_loaded", params, 1);
            }
        }
        if (listener != null) {
            listener.onLoaded(this, ads);
        }
    }

    protected final void startRound() {
        // Reached when the run was stopped before this round began. It ends the run with error
        // code 0, and debug builds assert instead.
        if (stopped) {
            if (Logger.isDebuggable()) {
                throw new AssertionError("should not be stopped");
            }
            onLoadFinished(AdErrors.create(0, "StopLoad has been called"));
            return;
        }
        ++round;
        Logger.debug(tag, "Start one round : " + round);
        // If no task was added, state returns to IDLE. The failure is posted to a Handler, so the
        // listener's onFailed runs after the current call returns rather than inside start.
        if (!startTasks()) {
            Logger.debug(tag, "No load task started");
            state = StrategyState.IDLE;
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    onLoadFinished(AdErrors.create(3));
                }
            });
            return;
        }
        dispatchGroup(0);
    }

    /**
     * Runs group index with its timeout. When that group reports it is done, the next one is
     * chained; the size is read at callback time, so groups appended by insertAd are included.
     */
    protected final void dispatchGroup(final int index) {
        long timeout = getVendorDelay(index);
        dispatchGroups.get(index).dispatch(timeout, new DispatchGroup.DispatchCallback() {
            @Override
            public void onDispatched() {
                Logger.info(tag, "onDispacherFinished   " + index + "   dispatcherList size   " + dispatchGroups.size());
                if (index + 1 < dispatchGroups.size()) {
                    dispatchGroup(index + 1);
                } else {
                    checkLoadFinish();
                }
            }
        });
    }


    /**
     * Runs once the final group has dispatched. A stopped run ends here with the last recorded
     * error; otherwise the subclass decides what follows.
     */
    protected final void checkLoadFinish() {
        Logger.debug(tag, "adLoadFinish : " + lastError);
        if (Logger.isDebuggable()) {
            Logger.debug(tag, "adLoadFinish : " + lastError);
        }
        if (stopped) {
            onLoadFinished(lastError);
        } else {
            onRoundFinished();
        }
    }

    /**
     * Each task gets its own callback. onGroupLoaded runs before lastError is replaced, so during
     * that call it still sees the previous error. A successful result never clears lastError.
     */
    final LoadTaskWrapper.LoadCallback createTaskListener() {
        return new LoadTaskWrapper.LoadCallback() {
            @Override
            public void onLoaded(final LoadTaskWrapper task, List<Ad> ads, ErrorInfo error) {
                if (ads == null || ads.size() == 0) {
                    Logger.debug(tag, "load Ad(" + task.config.vendor.name + ") fail : " + error);
                }
                onGroupLoaded(task, ads, error);
                if (error != null) {
                    lastError = error;
                }
            }
        };
    }

    /**
     * Ends the run: sets stopped, returns state to IDLE, logs the outcome once for each started
     * run, and then calls listener.onFailed whether or not ads were delivered earlier. The error
     * passed there may be null.
     */
    protected final void onLoadFinished(final ErrorInfo error) {
        Logger.debug(tag, "onAdLoadFinished : " + (error == null ? null : error.errorMessage));
        stopped = true;
        state = StrategyState.IDLE;
        if (startTime != -1) {
            String actionName = "";
            Map<String, String> params = new HashMap<>();
            if (loadFinished) {
                actionName = "strategy_success";
                params.put("placement_name", placement.placementId);
                params.put("elapsed_time", AdChanceLogger.formatShortDuration(System.currentTimeMillis() - startTime));
                params.put("strategy_type", strategyType);
            } else {
                actionName = "strategy_failed";
                params.put("placement_name", placement.placementId);
                params.put("elapsed_time", AdChanceLogger.formatShortDuration(System.currentTimeMillis() - startTime));
                // A reason is logged only when the error has a non-empty message.
                if (error != null && !TextUtils.isEmpty(error.errorMessage)) {
                    params.put("reason", AdErrors.toReason(error));
                }
                params.put("strategy_type", strategyType);
            }
            AdChanceLogger.logAdEventRepeated(actionName, params, 1);
            startTime = -1;
        }
        if (listener != null) {
            listener.onFailed(this, error);
        }
    }

    /**
     * start begins a run only when this returns true.
     */
    protected boolean isIdle() {
        return state == StrategyState.IDLE;
    }

    /**
     * Cancels the waiting tasks of every group. For the first non-empty group whose first task has
     * a known config, it logs one strategy_cancel event. State returns to IDLE only if every group
     * reports zero tasks afterwards; with no groups at all, it returns to IDLE directly.
     */
    public void cancelPendingTasks() {
        Logger.debug(tag, "cleanPendingTask");
        if (dispatchGroups == null) {
            state = StrategyState.IDLE;
            return;
        }
        boolean allCanceled = true;
        boolean canceled = true;

        for (int i = 0; i < dispatchGroups.size(); ++i) {
            List<DispatchTask> tasks = dispatchGroups.get(i).getWaitingTasks();
            if (!tasks.isEmpty()) {
                if (canceled) {
                    DispatchTask task = tasks.get(0);
                    AdItem config = null;
                    if (task instanceof LoadTaskWrapper) {
                        LoadTaskWrapper loadTask = (LoadTaskWrapper) task;
                        config = loadTask.config;
                    }
                    if (task instanceof BidTaskWrapper) {
                        BidTaskWrapper bidTask = (BidTaskWrapper) task;
                        config = bidTask.config;
                    }
                    if (config != null) {
                        Map<String, String> params = AdChanceLogger.buildAdParams(config);
                        AdChanceLogger.logAdEventRepeated("strategy_cancel", params, config.priority);
                        // Clearing this flag limits each call to one strategy_cancel event.
                        canceled = false;
                    }
                }
                dispatchGroups.get(i).cancelAll();
            }
            // If any group still reports tasks after cancelAll, the state is left unchanged.
            if (dispatchGroups.get(i).getTaskCount() != 0) {
                allCanceled = false;
            }
        }

        if (allCanceled) {
            state = StrategyState.IDLE;
        }
    }

    /**
     * Does not call onLoadFinished itself. If a group later reports it has dispatched,
     * checkLoadFinish sees stopped and ends the run. Cancelling the pending delay timer keeps a
     * delayed round from starting.
     */
    public final void stopLoad() {
        Logger.debug(tag, "stopLoad");

        cancelPendingTasks();

        stopped = true;

        if (delayStartTimer != null) {
            delayStartTimer.cancel();
            delayStartTimer = null;
        }
    }

    public final int getState() {
        return state;
    }

    /******************** Interfaces **************************/

    public interface StrategyListener {
        void onLoaded(AdStrategy strategy, List<Ad> ads);

        void onFailed(AdStrategy strategy, ErrorInfo error);
    }
}
