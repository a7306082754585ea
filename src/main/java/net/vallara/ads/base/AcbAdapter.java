/*
 * Runs one vendor load. create finds the vendor's adapter class by reflection and asks it whether
 * it can run. load arms a timeout, starts the vendor SDK when needed and calls the subclass's
 * onLoad, which ends in notifyAdsLoaded or onLoadFailed. Every outcome, the timeout included, goes
 * through deliver, which lets only the first result through. The finished flag is shared by the
 * timer, the SDK start callback, cancel and deliver, and it is what keeps a result single.
 */
package net.vallara.ads.base;

import android.app.Application;
import android.content.Context;
import android.os.Handler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.vallara.ads.base.analytics.AdChanceLogger;
import net.vallara.ads.common.task.HandlerTimer;
import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;

/**
 * Base of every vendor adapter: one load of one vendor entry. The adapter of vendor X is
 * net.vallara.ads.adadapter.XAdapter.XAdapter; its static initSDK(Context) tells whether it can
 * run here, its static initializeSDK(Application, Runnable), when it has one, starts the vendor
 * SDK before the first load. The result reaches the listener once, on the thread that called
 * load(), unless the load is cancelled.
 */
public abstract class AcbAdapter {

    public interface AdLoadListener {
        void onResult(List<Ad> ads, ErrorInfo error);
    }

    public final Context context;
    public final AdItem adItem;
    public AdLoadListener listener;
    protected String requestId;
    private Handler resultHandler;
    private HandlerTimer timeoutTimer;
    private boolean finished;

    protected AcbAdapter(Context context, AdItem adItem) {
        this.context = context;
        this.adItem = adItem;
    }

    /**
     * Returns null when the vendor has no adapter or cannot run here.
     */
    public static AcbAdapter create(Context context, AdItem adItem) {
        // For vendor name "Foo" this gives FooAdapter, and the class looked up is
        // net.vallara.ads.adadapter.FooAdapter.FooAdapter.
        String name = adItem.vendor.name + "Adapter";
        try {
            Class<?> cls = Class.forName("net.vallara.ads.adadapter." + name + "." + name);
            Method initSDK = cls.getMethod("initSDK", Context.class);
            // initSDK is static, so it is invoked on null; false means the vendor cannot run here,
            // and no adapter is built.
            if (!(Boolean) initSDK.invoke(null, context)) {
                return null;
            }
            return (AcbAdapter) cls.getConstructor(Context.class, AdItem.class).newInstance(context, adItem);
        } catch (Exception e) {
            Logger.error("AcbInterstitialAdapter", "no adapter for " + adItem.vendor.name + ": " + e);
            return null;
        }
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void load() {
        // A Handler made without a looper argument binds to the calling thread's looper, which is
        // how results return to the thread that called load; that thread needs a looper.
        resultHandler = new Handler();
        // Runs before the timeout is read, so an adapter's cap from setLoadLimits applies to this
        // load's timer.
        configureLoadLimits();
        // A timeout of 0 or less arms no timer. With the default 30 s, the timer fires after 30
        // 000 ms and delivers error 4 unless a result came first.
        if (adItem.loadTimeoutSeconds > 0) {
            timeoutTimer = new HandlerTimer();
            timeoutTimer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    deliver(null, AdErrors.create(4));
                }
            }, adItem.loadTimeoutSeconds * 1000L);
        }
        if (isSdkReady()) {
            onLoad();
            return;
        }
        Method initializeSDK;
        try {
            initializeSDK = getClass().getMethod("initializeSDK", Application.class, Runnable.class);
        } catch (NoSuchMethodException e) {
            onLoadFailed(AdErrors.create(22));
            return;
        }
        try {
            initializeSDK.invoke(null, AppContext.getApplication(), new Runnable() {
                @Override
                public void run() {
                    // The load may have been cancelled or timed out while the SDK was starting;
                    // then onLoad must not run.
                    if (finished) {
                        return;
                    }
                    if (isSdkReady()) {
                        onLoad();
                    } else {
                        onLoadFailed(AdErrors.create(22));
                    }
                }
            });
        } catch (Exception e) {
            onLoadFailed(AdErrors.create(9, "initializeSDK: " + e));
        }
    }

    /**
     * Drops a load in progress: no result is delivered afterwards.
     */
    public void cancel() {
        // Set first, so that a result deliver has already posted is dropped when it runs, and its
        // ads are released.
        finished = true;
        listener = null;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
        }
        onRelease();
    }

    /** Bidding adapters learn the best entry loaded so far. */
    public void updateBestPrice(AdItem best) {
    }

    /** Starts the vendor load; ends in notifyAdsLoaded or onLoadFailed. */
    protected abstract void onLoad();

    /** Caps timeout and count through adItem.setLoadLimits. */
    protected void configureLoadLimits() {
    }

    protected boolean isSdkReady() {
        return true;
    }

    /** Whether the vendor's ads can wait in the pool for later use. */
    public boolean isCacheable() {
        return false;
    }

    protected void onRelease() {
    }

    public void onLoadStarted() {
        Map<String, String> params = AdChanceLogger.buildAdParams(adItem);
        AdChanceLogger.logAdEventRepeated("ad_request", params, 1);
    }

    protected void notifyAdsLoaded(List<? extends Ad> ads) {
        // A null or empty list counts as no fill, error 20. The list is copied, so later changes
        // by the vendor don't reach the listener.
        if (ads == null || ads.isEmpty()) {
            onLoadFailed(AdErrors.create(20));
            return;
        }
        deliver(new ArrayList<Ad>(ads), null);
    }

    protected void onLoadFailed(ErrorInfo error) {
        deliver(null, error);
    }

    private void deliver(final List<Ad> ads, final ErrorInfo error) {
        Runnable result = new Runnable() {
            @Override
            public void run() {
                // A second result lands here, for example the vendor's fill after the timeout; its
                // ads are released so the vendor does not keep holding them.
                if (finished) {
                    if (ads != null) {
                        for (Ad ad : ads) {
                            ad.release();
                        }
                    }
                    return;
                }
                // Marked before the listener runs, so a listener that cancels or causes another
                // result can't get a second call.
                finished = true;
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                }
                AdLoadListener l = listener;
                if (l != null) {
                    l.onResult(ads, error);
                }
            }
        };
        if (resultHandler == null) {
            result.run();
        } else {
            resultHandler.post(result);
        }
    }
}
