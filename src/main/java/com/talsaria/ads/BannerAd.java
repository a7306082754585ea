/*
 * Wraps one ExpressAdView for a placement, together with the FrameLayout it belongs in, and drives
 * its loading and teardown. The constructor configures the view and hooks up logging for
 * impressions and ready events. load() posts a PrepareAdTask to the main thread and reports the
 * outcome through LoadCallback. destroy() unregisters the session and network listeners stored in
 * the public fields, releases the view's ads and registrations, and nulls the references. The
 * loadListener field acts as the in-flight marker: load() sets it and either outcome clears it, so
 * this class keeps at most one load pending.
 */
package com.talsaria.ads;

import com.tormerio.commons.event.EventListener;
import com.tormerio.commons.event.EventCenter;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.autopilot.EventTracker;
import com.norsalix.game.colorfy.stats.EventLogger;

import java.util.HashMap;
import java.util.Map;

import net.vallara.ads.base.ContainerView;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.util.SystemUtils;
import net.vallara.ads.common.util.ThreadHub;
import net.vallara.ads.expressad.CanaryWatchTask;
import net.vallara.ads.expressad.PrepareAdTask;
import net.vallara.ads.expressad.ExpressAdLoader;
import net.vallara.ads.expressad.ExpressAdView;
import net.vallara.ads.expressad.ExpressVisibilityMonitor;
import net.vallara.ads.placement.AdPlacementController;

/**
 * 广告管理
 */
@SuppressWarnings("unused")
public final class BannerAd {
    /**
     * Number of BannerAd objects alive at once; only counted in debuggable builds
     * (Logger.isDebugging()), and decremented in destroy() under the same check so the two stay balanced.
     */
    public static int liveCount;

    public ExpressAdView adView;
    public FrameLayout container;

    public EventListener networkListener;

    public EventListener sessionListener;

    /**
     * Read only in onReady; the event is logged only when all three are non-empty, so leaving any
     * of them null or empty turns that logging off.
     */
    String eventCategory;
    String eventName;
    String eventValue;

    /**
     * Non-null exactly while a load started by load() is waiting for its outcome; it doubles as
     * the guard against starting a second load.
     */
    ExpressAdView.ShowResultCallback loadListener;

    /**
     * Told true when the ad is shown and false when it is not; destroy() clears it so no outcome
     * is reported after teardown.
     */
    public LoadCallback callback;

    private BannerAd(final String placement, FrameLayout container) {
        // 记录同时存在的广告对象数
        if (com.tormerio.commons.utils.Logger.isDebugging()) {
            ++ liveCount;
        }

        this.container = container;

        adView = new ExpressAdView(com.tormerio.app.framework.AppContext.getContext(), placement, "");
        adView.setAutoSwitchAd(3);
        // A colour int of 0 is fully transparent, so the container shows through around the ad.
        adView.setBackgroundColor(0);

        // Maps each ad element to a view id in the custom layout; the title and icon use the
        // support library's ids rather than the app's own.
        ContainerView.Layout custom =
                new ContainerView.Layout(R.layout.acb_express_ad_custom_layout_1);
        custom.titleId = android.support.v4.R.id.title;
        custom.actionId = R.id.action;
        custom.iconId = android.support.v4.R.id.icon;
        custom.bodyId = R.id.content;
        custom.cornerId = R.id.choice;
        custom.coverId = R.id.primary;
        adView.setCustomLayout(custom);

        adView.setExpressAdViewListener(new ExpressAdView.ExpressAdViewListener() {
            @Override
            public final void onShown() {
                // 发送 CG_AD_Banner 事件
                Map<String, String> parameters = new HashMap<>();
                parameters.put("banner", "onAdShown");
                net.vallara.common.analytics.AnalyticsLogger.logEvent("CG_AD_Banner", parameters);

                EventTracker.logEvent("ad_banner_impression");
            }

            @Override
            public final void onReady() {
                if (!TextUtils.isEmpty(eventCategory)
                        && !TextUtils.isEmpty(eventName)
                        && !TextUtils.isEmpty(eventValue)) {
                    EventLogger.logSingleParamEvent(eventCategory,
                            eventName, eventValue);
                }
            }
        });
    }

    public BannerAd(String placement, FrameLayout container, byte flag) {
        this(placement, container);
    }

    /**
     * Skips loading when the view has an ad shown or ready, and also while a load is still pending.
     */
    public void load() {
        if (adView.isLoaded()) {
            return;
        }

        // A load is already in flight; its callback will report the result, so a second request is
        // dropped.
        if (loadListener != null) {
            return;
        }

        // Both outcomes clear loadListener, which is what lets a later load() call start a new
        // attempt.
        loadListener = new ExpressAdView.ShowResultCallback() {
            @Override
            public final void onShown() {
                if (callback != null) {
                    callback.onFinished(true);
                }
                loadListener = null;
            }

            @Override
            public final void onNotShown() {
                if (callback != null) {
                    callback.onFinished(false);
                }
                loadListener = null;
            }
        };

        // The task is built with the view and listener as they are now, then run on the main
        // thread, so load() returns before any outcome arrives.
        ExpressAdView view = adView;
        ExpressAdView.ShowResultCallback listener = loadListener;
        ThreadHub.ThreadHubHolder.getInstance();
        ThreadHub.runOnMainThread(new PrepareAdTask(view, listener));
    }

    public void destroy() {
        // Cleared first so that a load outcome landing during teardown finds a null callback and
        // reports nothing.
        callback = null;

        // Each listener is removed under the event name it observes and then nulled, so a repeated
        // destroy() skips the removal.
        if (sessionListener != null) {
            EventCenter.removeObserver("hs.app.session.SESSION_START", sessionListener);
            sessionListener = null;
        }
        if (networkListener != null) {
            EventCenter.removeObserver("cg_network_changed", networkListener);
            networkListener = null;
        }
        // Stops refresh and loading before releasing the current and pending ads, then detaches
        // the view from config and placement listeners so nothing calls back into it.
        if (adView != null) {
            ExpressAdView view = adView;
            view.removeAllViews();
            view.cancelRefresh();
            view.cancelLoading(true);
            view.visibilityTracker.dispose();
            ExpressVisibilityMonitor visibility = view.visibilityTracker;
            if (visibility.activity != null) {
                visibility.activity = null;
            }
            view.cancelPreempt();
            if (view.currentAd != null) {
                view.currentAd.ad.release();
                view.currentAd.view.animate().setListener(null);
            }
            if (view.toShowAd != null) {
                view.toShowAd.release();
            }
            view.listener = null;
            AdsConfig.removeListener(view.configListener);
            AdPlacementController controller =
                    ExpressAdLoader.getInstance().getPlacement(view.getContext(), view.placementId);
            if (controller != null) {
                // The controller's listener list is locked while the view is removed from it.
                synchronized (controller.listeners) {
                    controller.listeners.remove(view);
                }
            }
            SystemUtils.runSafely(new CanaryWatchTask(view), "Canary");
            view.destroyed = true;
        }
        if (container != null) {
            container.removeAllViews();
        }

        // load() dereferences adView with no null check, so it must not be called after this
        // point.
        adView = null;
        container = null;

        // 记录同时存在的广告对象数
        if (com.tormerio.commons.utils.Logger.isDebugging()) {
            -- liveCount;
        }
    }

    /**
     * sucess is true from onShown and false from onNotShown.
     */
    public interface LoadCallback {
        void onFinished(boolean sucess);
    }
}
