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

import net.vallara.ads.common.util.s;
import net.vallara.ads.expressad.CClosure2;
import net.vallara.ads.expressad.CClosure8;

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

    public net.vallara.ads.expressad.c adView;
    public FrameLayout container;

    public EventListener networkListener;

    public EventListener sessionListener;

    String eventCategory;
    String eventName;
    String eventValue;

    net.vallara.ads.expressad.c.c_2 loadListener;

    public LoadCallback callback;

    /**
     * Builds the express ad view for the placement and wires impression logging; the public
     * constructor with the unused byte flag is the only way in.
     */
    private BannerAd(final String placement, FrameLayout container) {
        // 记录同时存在的广告对象数
        if (com.tormerio.commons.utils.Logger.isDebugging()) {
            ++ liveCount;
        }

        this.container = container;

        adView = new net.vallara.ads.expressad.c(com.tormerio.app.framework.AppContext.getContext(), placement, "");
        // Passes 3 to the view's auto-switch setting; the unit of this value is not shown here.
        adView.setAutoSwitchAd(3);
        // Color 0 is fully transparent, so the container shows through behind the ad.
        adView.setBackgroundColor(0);

        // Maps the custom layout's view ids to the slots the ad view fills; the title and icon ids
        // come from the support library R, the rest from the app R.
        net.vallara.ads.base.ContainerView.a_2 custom =
                new net.vallara.ads.base.ContainerView.a_2(R.layout.acb_express_ad_custom_layout_1);
        custom.b = android.support.v4.R.id.title;
        custom.c = R.id.action;
        custom.f = android.support.v4.R.id.icon;
        custom.d = R.id.content;
        custom.e = R.id.choice;
        custom.g = R.id.primary;
        adView.setCustomLayout(custom);

        adView.setExpressAdViewListener(new net.vallara.ads.expressad.c.a_2() {
            @Override
            public final void a() {
                // 发送 CG_AD_Banner 事件
                Map<String, String> parameters = new HashMap<>();
                parameters.put("banner", "onAdShown");
                net.vallara.common.analytics.AnalyticsLogger.logEvent("CG_AD_Banner", parameters);

                EventTracker.logEvent("ad_banner_impression");
            }

            @Override
            public final void b() {
                // The extra event is logged only when all three fields are non-empty; leaving any
                // of them null or empty turns it off.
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
     * Skips loading when adView.a() is true, and also while a load is still pending.
     */
    public void load() {
        if (adView.a()) {
            return;
        }

        // A non-null loadListener marks a load in flight, so repeated calls from the session and
        // network listeners don't start a second request.
        if (loadListener != null) {
            return;
        }

        loadListener = new net.vallara.ads.expressad.c.c_2() {
            @Override
            public final void a() {
                if (callback != null) {
                    callback.onFinished(true);
                }
                // Clearing the listener after the result lets the next load() call go ahead.
                loadListener = null;
            }

            @Override
            public final void b() {
                if (callback != null) {
                    callback.onFinished(false);
                }
                loadListener = null;
            }
        };

        net.vallara.ads.expressad.c view = adView;
        net.vallara.ads.expressad.c.c_2 listener = loadListener;
        // Both the view and the listener are captured in locals so the closure keeps the instances
        // from this call even if the fields change later.
        net.vallara.ads.common.h.d.a_2.a();
        net.vallara.ads.common.h.d.a(new CClosure8(view, listener));
    }

    /**
     * Must be called once per banner. It unregisters both broadcast listeners before tearing down
     * the view so neither can call load() on a null adView, and it clears callback first so no
     * late load result reaches the caller.
     */
    public void destroy() {
        callback = null;

        if (sessionListener != null) {
            EventCenter.removeObserver("hs.app.session.SESSION_START", sessionListener);
            sessionListener = null;
        }
        if (networkListener != null) {
            EventCenter.removeObserver("cg_network_changed", networkListener);
            networkListener = null;
        }
        if (adView != null) {
            net.vallara.ads.expressad.c view = adView;
            view.removeAllViews();
            view.c();
            view.a(true);
            view.d_3.b();
            net.vallara.ads.expressad.e visibility = view.d_3;
            if (visibility.b != null) {
                visibility.b = null;
            }
            view.b();
            if (view.c_3 != null) {
                view.c_3.a.release();
                view.c_3.b.animate().setListener(null);
            }
            if (view.f_3 != null) {
                view.f_3.release();
            }
            view.b = null;
            net.vallara.ads.base.b.a_2.b(view.g_3);
            net.vallara.ads.a.f controller =
                    net.vallara.ads.expressad.b_2.a().a(view.getContext(), view.a);
            if (controller != null) {
                // The controller's list is shared, so removal happens under its own lock.
                synchronized (controller.e_3) {
                    controller.e_3.remove(view);
                }
            }
            s.a(new CClosure2(view), "Canary");
            view.e_3 = true;
        }
        // Also empties the host container, so any other children added to it are removed as well.
        if (container != null) {
            container.removeAllViews();
        }

        adView = null;
        container = null;

        // 记录同时存在的广告对象数
        if (com.tormerio.commons.utils.Logger.isDebugging()) {
            -- liveCount;
        }
    }

    /**
     * Receives the outcome of one load() request: true when the ad loaded, false when it failed.
     */
    public interface LoadCallback {
        void onFinished(boolean sucess);
    }
}
