/*
 * Gives one caller a single result per load call. Every path ends in deliver or fail, and both
 * clear the callback before calling out, so a late timer, notify or failure after the first
 * outcome does nothing. While waiting, the adapter sits in the controller's listener set, where
 * notifyChanged lets it pull ads as the pool fills. finish undoes the timer, the registration and
 * the request.
 */
package net.vallara.ads.placement;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.vallara.AppConfig;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.AdErrors;
import net.vallara.ads.common.task.HandlerTimer;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.ThreadHub;

/**
 * Gets ads of one placement for one caller: from the controller's pool when it holds some,
 * otherwise it asks the controller to load and takes them when they arrive. The callback hears
 * onLoaded with the ads, then onFailed once the load has ended (a null error after ads), on the
 * main thread; the debug test modes fake or refuse the ads.
 */
public abstract class AdAdapter implements AdPlacementController.Prioritized {

    public interface AdLoadCallback {
        void onLoaded(List<Ad> ads);

        void onFailed(ErrorInfo error);
    }

    /**
     * Thirty seconds. A waiting load that gets neither ads nor an error by then goes through fail
     * with AdErrors.create(4).
     */
    static final long LOAD_TIMEOUT_MILLIS = 30000;

    /** The placement name. */
    public final String config;
    /** The context the controller is made with. */
    protected final Context cache;
    protected AdPlacementController controller;
    /**
     * Returned by getPriority. ListenerPriorityComparator orders higher values first.
     */
    public int priority;
    /**
     * Non-null only while the caller waits. Clearing it is what marks the load as ended for
     * deliver, fail and notifyChanged.
     */
    private AdLoadCallback callback;
    /**
     * Set only when the pool was empty and a load was posted. notifyChanged passes it to fetchAds,
     * and finish hands it to onStrategyCancelled.
     */
    private AdRequest request;
    private HandlerTimer timeout;
    private int count;

    protected AdAdapter(String placement) {
        this.config = placement;
        this.cache = AppContext.getContext();
    }

    public abstract AdPlacementController getController();

    public abstract Ad createFakeAd();

    public void load(int count, AdLoadCallback callback) {
        this.callback = callback;
        this.count = count;
        // The test flags are checked before the controller is looked up, so they take effect even
        // when getController would return null.
        if (AppConfig.isFlagEnabled("all_fake")) {
            deliver(Collections.singletonList(createFakeAd()));
            return;
        }
        if (AppConfig.isFlagEnabled("all_no_fill")) {
            fail(AdErrors.create(20));
            return;
        }
        controller = getController();
        if (controller == null) {
            fail(AdErrors.create(2));
            return;
        }
        // fetchAds is called with a null request here because none has been made yet. Any ads it
        // returns serve the call at once.
        List<Ad> ads = controller.fetchAds(count, null, config);
        if (!ads.isEmpty()) {
            deliver(ads);
            return;
        }
        // The request's callback sends the controller's result back through deliver and fail, so
        // the single-outcome rule holds for it too.
        request = new AdRequest(config, false, 0, new AdLoadCallback() {
            @Override
            public void onLoaded(List<Ad> ads) {
                deliver(ads);
            }

            @Override
            public void onFailed(ErrorInfo error) {
                fail(error);
            }
        });
        // Registered before the load is posted, so a pool change during that load already reaches
        // notifyChanged.
        synchronized (controller.listeners) {
            controller.listeners.add(this);
        }
        timeout = new HandlerTimer();
        // The timeout runs on the main handler, the same thread the request's failure is delivered
        // on.
        timeout.postDelayedOn(new Runnable() {
            @Override
            public void run() {
                fail(AdErrors.create(4));
            }
        }, ThreadHub.ThreadHubHolder.getInstance().mainHandler, LOAD_TIMEOUT_MILLIS);
        // The load itself runs on the placement handler; this method returns while the caller
        // waits.
        ThreadHub.ThreadHubHolder.getInstance().placementHandler.post(new AddRequestTask(controller, cache, request));
    }

    /** The caller no longer waits: nothing is delivered. */
    public void cancel() {
        callback = null;
        finish();
    }

    @Override
    public int getPriority() {
        return priority;
    }

    /** The pool changed: take what this caller waits for. */
    @Override
    public void notifyChanged() {
        // Ignores notifications after the load has ended, and any that arrive when no controller
        // was reached.
        if (callback == null || controller == null) {
            return;
        }
        List<Ad> ads = controller.fetchAds(count, request, config);
        if (!ads.isEmpty()) {
            deliver(ads);
        }
    }

    /**
     * Clears and finishes before calling out, so a callback that starts a new load on this adapter
     * is not undone afterwards. Ads that arrive after cancel are released, since no caller will
     * take them.
     */
    private void deliver(List<Ad> ads) {
        AdLoadCallback cb = callback;
        callback = null;
        finish();
        if (cb != null) {
            // The caller gets its own copy of the list. The null error that follows marks the end
            // of the load.
            cb.onLoaded(new ArrayList<>(ads));
            cb.onFailed(null);
        } else {
            for (Ad ad : ads) {
                ad.release();
            }
        }
    }

    private void fail(ErrorInfo error) {
        if (callback == null) {
            return;
        }
        // With fake_when_no_fill set, every failure becomes one fake ad, the timeout included.
        if (AppConfig.isFlagEnabled("fake_when_no_fill")) {
            deliver(Collections.singletonList(createFakeAd()));
            return;
        }
        AdLoadCallback cb = callback;
        callback = null;
        finish();
        cb.onFailed(error);
    }

    /**
     * Each step checks its own field first, so a repeat call, or a call made before any controller
     * was set, does nothing further.
     */
    private void finish() {
        if (timeout != null) {
            timeout.cancel();
            timeout = null;
        }
        if (controller != null) {
            synchronized (controller.listeners) {
                controller.listeners.remove(this);
            }
            if (request != null) {
                controller.onStrategyCancelled(request);
            }
        }
        request = null;
    }
}
