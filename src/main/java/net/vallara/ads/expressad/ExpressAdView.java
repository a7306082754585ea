/*
 * Hosts express ads for one placement inside a RelativeLayout: it loads ads through an adapter,
 * holds the next ad in toShowAd and the on-screen ad in currentAd, and swaps between them with an
 * animated transition. Timed, visibility-driven or explicit refreshes pass through refreshAd and
 * shouldSwitch into switchAd, which either reuses a ready ad or starts one load whose completion
 * runs finishSwitch and then performSwitch. Separately, the placement controller calls
 * notifyChanged when its pool changes, which arms a delayed preemption that can fetch a higher-CPM
 * ad and switch to it directly. The switching flag, loader and the pending switchReason and
 * refreshSource ranks are shared across these paths and decide whether a new attempt proceeds.
 */
package net.vallara.ads.expressad;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.vallara.ads.R;
import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.Ad;
import net.vallara.ads.base.ContainerView;
import net.vallara.ads.base.analytics.FirebaseEventLogger;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.common.task.HandlerTimer;
import net.vallara.ads.common.util.BroadcastRegistrar;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;
import net.vallara.ads.common.util.ThreadHub;
import net.vallara.ads.expressad.binding.NativeAdBinder;
import net.vallara.ads.expressad.transition.SwitchStyle;
import net.vallara.ads.placement.AdConfig;
import net.vallara.ads.placement.AdPlacementController;
import net.vallara.ads.placement.AdType;
import net.vallara.ads.placement.ListenerPriorityComparator;
import net.vallara.goldeneye.config.ConfigChangeListener;
import net.vallara.record.AdRecorder;

/**
 * Implements Prioritized so the placement controller can order this view among its listeners, and
 * VisibilityListener so the monitor can report visibility through onVisibilityChanged.
 */
public final class ExpressAdView extends RelativeLayout implements AdPlacementController.Prioritized, ExpressVisibilityMonitor.VisibilityListener {

    public final String placementId;


    /**
     * Non-null only while a preemption attempt is pending; notifyChanged checks it to avoid arming
     * a second timer. It is cleared when the task fires or when cancelPreempt runs.
     */
    private HandlerTimer preemptTimer = null;
    /**
     * The ad waiting to be shown next. It comes from a finished load or a preemption fetch, and it
     * is cleared when performSwitch moves it into currentAd or when it is released.
     */
    public AcbExpressAd toShowAd;
    /**
     * The ad now on screen together with its wrapping layout; it stays null until the first
     * successful switch.
     */
    public ShownAd currentAd;
    /**
     * Non-null only while a load is in flight. switchAd starts a new load only when it is null,
     * and notifyChanged and the preemption task skip their work while it is set.
     */
    private ExpressAdAdapter loader;
    private HandlerTimer refreshTimer;
    /**
     * Keyed by lowercased vendor name, with "default" as the fallback in performSwitch;
     * setCustomLayout writes only the "default" key.
     */
    private Map<String, ContainerView.Layout> customLayouts = new HashMap<>();
    private AdConfig adConfig;
    private int gravity = Gravity.CENTER;
    /**
     * Pending reason for the next switch. It is only raised to a higher rank, never lowered, until
     * finishSwitch resets it to None.
     */
    private SwitchReason switchReason = SwitchReason.None;
    /**
     * Pending origin of the refresh, kept at the highest rank seen. While it is App,
     * cancelLoading(false) leaves the load running.
     */
    private RefreshSource refreshSource = RefreshSource.None;
    public boolean destroyed;
    /**
     * Guards performSwitch against re-entry. It is set at entry and cleared by resetSwitching,
     * which the early exits call.
     */
    private boolean switching = false;
    private int priority;

    /**
     * Bit 1 enables the timed refresh and bit 2 enables a refresh when the view becomes visible.
     * Zero means only an InitiativeSwitch can replace the ad.
     */
    private int autoSwitchFlags = 0;
    private ShowCallback showCallback;
    /**
     * One-shot callback that is told whether an ad was ready when a switch finished, then dropped.
     */
    ShowResultCallback switchCallback = null;
    View defaultView;
    /**
     * Becomes true once any ad is shown; after that setDefaultView only stores the view, which the
     * switch animation uses as the outgoing view.
     */
    private boolean defaultViewAttached;

    public ExpressVisibilityMonitor visibilityTracker;
    private ErrorInfo loadResult;
    private AdChanceListener adChanceListener;
    public ExpressAdViewListener listener;
    public ConfigChangeListener configListener = new ConfigChangeListener() {
        @Override
        public void onConfigChanged() {
            // Config change notifications are marshalled onto the main handler, so adConfig is
            // only replaced on the main thread where the rest of this view reads it.
            ThreadHub.ThreadHubHolder.getInstance().mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    initAdConfig(placementId);
                }
            });
        }

    };
    private String adParam;

    public interface ExpressAdViewListener {
        void onShown();

        void onReady();
    }

    public interface AdChanceListener {

    }

    public interface ShowCallback {

    }

    public interface ShowResultCallback {
        void onShown();
        void onNotShown();
    }

    public ExpressAdView(Context context, String placementId, String adParam) {
        super(context);
        // The view fills its parent and centers content by default; setGravity also records the
        // value for ad layouts created later.
        this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.setGravity(Gravity.CENTER);
        this.adParam = adParam;
        this.placementId = placementId;

        // adConfig must exist before the monitor or any refresh logic runs, because
        // scheduleRefresh and shouldSwitch read it.
        initAdConfig(placementId);
        autoSwitchFlags = 0;
        visibilityTracker = new ExpressVisibilityMonitor(this, this);
        priority = 0;
        // Keeps adConfig current when the remote config changes, through configListener.
        AdsConfig.addListener(configListener);

        // Joins the placement controller's listener list so pool changes reach notifyChanged. The
        // list is re-sorted with ListenerPriorityComparator while holding the list's lock, so
        // concurrent additions do not interleave with the sort.
        AdPlacementController controller = ExpressAdLoader.getInstance().getPlacement(getContext(), placementId);
        if (controller != null) {
            synchronized (controller.listeners) {
                controller.listeners.add(this);
                Collections.sort(controller.listeners, new ListenerPriorityComparator(controller));
            }
        }
        Logger.debug("AcbExpressAdView", "new AcbExpressAdView");
    }

    private void initAdConfig(String placementId) {
        // Reads the config map under the path of the express list name and then the placement id,
        // and builds a fresh AdConfig from it.
        Map stringKeyValues = AdsConfig.getMap(new String[]{AdType.EXPRESS.listName, placementId});
        adConfig = AdConfig.create(AdType.EXPRESS.tag, placementId, stringKeyValues);
    }

    /**
     * The owning activity can only be resolved once the view is attached, so the monitor's
     * activity reference is refreshed on every attach.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.visibilityTracker.activity = ExpressVisibilityMonitor.findActivity(visibilityTracker.owner);
    }

    public void setAdChanceListener(AdChanceListener listener) {
        this.adChanceListener = listener;
    }

    /**
     * Setting the same flags again does nothing. For example, a value of 3 enables both the timed
     * refresh and the visibility refresh, while a value of 0 cancels the timer and disposes the
     * monitor. The in-flight load is cancelled first unless an app-initiated refresh is pending.
     */
    public void setAutoSwitchAd(int autoSwitchFlag) {
        if (this.autoSwitchFlags == autoSwitchFlag) {
            return;
        }
        this.autoSwitchFlags = autoSwitchFlag;
        cancelLoading(false);
        if ((this.autoSwitchFlags & 1) == 0) {
            cancelRefresh();
        } else {
            scheduleRefresh();
        }
        if (autoSwitchFlag == 0) {
            this.visibilityTracker.dispose();
        } else {
            ExpressVisibilityMonitor visibilityTracker = this.visibilityTracker;
            visibilityTracker.enabled = true;
            // The pre-draw listener is removed before it is added, so that repeated enabling never
            // registers it twice.
            visibilityTracker.owner.getViewTreeObserver().removeOnPreDrawListener(visibilityTracker.preDrawListener);
            visibilityTracker.owner.getViewTreeObserver().addOnPreDrawListener(visibilityTracker.preDrawListener);
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.USER_PRESENT");
            filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            filter.addAction("android.intent.action.SCREEN_ON");
            filter.addAction("android.intent.action.SCREEN_OFF");
            // Screen on/off, unlock and system-dialog broadcasts, together with the activity
            // lifecycle callbacks re-registered after this call, feed the monitor's visibility
            // decision.
            BroadcastRegistrar.register(visibilityTracker, filter);
            ((Application) visibilityTracker.owner.getContext().getApplicationContext()).unregisterActivityLifecycleCallbacks(visibilityTracker.lifecycleCallbacks);
            ((Application) visibilityTracker.owner.getContext().getApplicationContext()).registerActivityLifecycleCallbacks(visibilityTracker.lifecycleCallbacks);
        }
    }

    /**
     * Set up custom layout into ExpressAdView
     */
    public void setCustomLayout(ContainerView.Layout layout) {
        customLayouts.put("default", layout);
    }

    /**
     * Before any ad has been shown, each call adds the given view as a full-size child. After an
     * ad is shown, the view is only kept as the animation's outgoing view for the first switch.
     */
    public void setDefaultView(View view) {
        defaultView = view;
        if (!defaultViewAttached) {
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            ExpressAdView.this.addView(view);
        }
    }

    /**
     * AcbExpressAdView Listener
     */
    public void setExpressAdViewListener(ExpressAdViewListener listener) {
        this.listener = listener;
    }

    /**
     * Overridden so that the chosen gravity is also applied to the per-ad layouts that
     * performSwitch creates.
     */
    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        this.gravity = gravity;
    }

    /**
     * Merges the request into the pending reason and source by rank. For example, with
     * AutoSwitch(1) pending, an InitiativeSwitch(3) raises it, and a later VisibilityChange(2)
     * leaves it at InitiativeSwitch.
     */
    void switchAd(RefreshSource refreshSource, SwitchReason reason) {
        if (reason.outranks(switchReason)) {
            switchReason = reason;
        }
        if (refreshSource.rank > this.refreshSource.rank) {
            this.refreshSource = refreshSource;
        }

        final Runnable finishSwitch = new Runnable() {
            // The callbacks are notified before performSwitch runs, so they report whether an ad
            // was ready, not whether the view actually changed. The reason and source are reset
            // only after the switch, so requests merged during the load are honoured.
            @Override
            public void run() {
                notifySwitchCallback();
                notifyShowCallback();
                performSwitch(switchReason);
                switchReason = SwitchReason.None;
                ExpressAdView.this.refreshSource = RefreshSource.None;
            }
        };

        // An unexpired ready ad skips loading. finishSwitch is posted on a Handler bound to the
        // calling thread's looper instead of running inline. An expired ready ad is released and a
        // new load is started instead.
        if (toShowAd != null && !toShowAd.isExpired()) {
            Handler mainHandler = new Handler();
            mainHandler.post(finishSwitch);
            return;
        } else if (toShowAd != null && toShowAd.isExpired()) {
            toShowAd.release();
            toShowAd = null;
        }

        // Only one load runs at a time. While loading, a call merely raises the pending reason and
        // source, which the pending load's completion then uses.
        if (loader == null) {
            ExpressAdLoader.getInstance();
            loader = ExpressAdLoader.createAdapter(placementId);
            Logger.debug("AcbExpressAdView", "start load ad");
            // Ads accumulate through onLoaded. The load's completion arrives through onFailed,
            // which takes the first collected ad as toShowAd; any further ads are not used here.
            final List<AcbExpressAd> loadedAds = new ArrayList<>();
            ExpressAdAdapter.ExpressCallback callback = new ExpressAdAdapter.ExpressCallback() {
                @Override
                public void onLoaded(List<AcbExpressAd> ads) {
                    loadedAds.addAll(ads);
                }

                // Clearing loader here re-enables new loads and preemption. finishSwitch still
                // runs when nothing loaded, so callbacks receive onNotShown and performSwitch
                // resets through its null-ad path.
                @Override
                public void onFailed(ErrorInfo error) {
                    Logger.debug("AcbExpressAdView", "load ad finished : " + error);
                    loadResult = error;
                    loader = null;
                    if (!loadedAds.isEmpty()) {
                        if (Logger.isDebuggable() && toShowAd != null) {
                            throw new AssertionError("toShowExpressAd should be null");
                        }
                        toShowAd = loadedAds.get(0);
                        logShownAd();
                    }

                    finishSwitch.run();
                }
            };
            ThreadHub.ThreadHubHolder.getInstance();
            ThreadHub.runOnMainThread(new ExpressAdLoadTask(loader, callback));

        }
    }

    /**
     * With nothing shown, any CPM may preempt. Otherwise the new CPM must exceed the current one
     * and also reach current times preemptCpmRatio. For example, at a current CPM of 2.0 and a
     * ratio of 1.5, a new CPM of 2.5 is refused and 3.0 is accepted.
     */
    private boolean canPreemptShow(float newCpm) {
        if (currentAd == null) {
            return true;
        }
        Logger.info("AcbExpressAdView", "Can Preempt Show Ad = " + currentAd.ad.getCpmInfo());
        if (currentAd.ad.getCpmInfo() < newCpm && currentAd.ad.getCpmInfo() * currentAd.ad.getVendorConfig().preemptCpmRatio <= newCpm) {
            return true;
        }

        Logger.debug("AcbExpressAdView", "Can not preempt show because CPM is not high enough");

        return false;
    }

    /**
     * Checks run in a fixed order: a destroyed view never switches; without auto-switch flags only
     * InitiativeSwitch passes; with flags an invisible view passes only for InitiativeSwitch; an
     * empty view always switches.
     */
    private boolean shouldSwitch(SwitchReason switchReason) {
        if (destroyed) {
            Logger.debug("AcbExpressAdView", "Already Destroyed, should NOT.");
            return false;
        }

        if (autoSwitchFlags == 0
            && switchReason != SwitchReason.InitiativeSwitch) {
            Logger.debug("AcbExpressAdView", "Not InitiativeRefreshAd, should NOT.");
            return false;
        }

        if ((autoSwitchFlags != 0 && !visibilityTracker.isVisible())
                && switchReason != SwitchReason.InitiativeSwitch) {
            Logger.debug("AcbExpressAdView", "Not visible, should NOT.");
            return false;
        }

        if (currentAd == null) {
            Logger.debug("AcbExpressAdView", "No Ads showing, should SWITCH.");
            return true;
        }

        // When minimum show time is not strict, VisibilityChange or InitiativeSwitch may replace
        // the ad early. AutoSwitch must always wait until isRefreshDue.
        if ((adConfig != null && !adConfig.strictMinShowTime && switchReason.outranks(SwitchReason.AutoSwitch))
            || currentAd.isRefreshDue()) {
            Logger.debug("AcbExpressAdView", "ShownLongEnough, should SWITCH.");
            return true;
        }
        Logger.debug("AcbExpressAdView", "Not ShownLongEnough, should NOT.");
        return false;
    }


    private void unregisterAutoSwitch() {
        if (autoSwitchFlags != 0) {
            ExpressAdLoader manager = ExpressAdLoader.getInstance();
            manager.display(1, placementId);
        }
    }

    /**
     * Called on every early exit of performSwitch, so that a failed attempt unlocks switching and
     * re-arms the timed refresh.
     */
    void resetSwitching() {
        switching = false;
        resetAutoSwitch();
    }

    /**
     * Does nothing unless both the config's auto refresh and bit 1 of the flags are on. Any
     * existing timer is cancelled first, so at most one refresh is pending.
     */
    private void scheduleRefresh() {
        if (adConfig == null || !adConfig.autoRefresh.enable) {
            return;
        }
        if ((autoSwitchFlags & 1) == 0) {
            return;
        }

        cancelRefresh();

        refreshTimer = new HandlerTimer();
        refreshTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The flags are checked again when the timer fires, because setAutoSwitchAd may
                // have cleared bit 1 after the timer was armed.
                if ((autoSwitchFlags & 1) == 0) {
                    return;
                }
                refreshAd(RefreshSource.Auto, SwitchReason.AutoSwitch);
            }
        }, getRefreshIntervalInMs());

    }

    private int getRefreshIntervalInMs() {
        // Converts the configured seconds to milliseconds, so an interval of 30 gives 30000, and a
        // missing config gives 0.
        return adConfig == null ? 0 : adConfig.autoRefresh.interval * 1000;
    }

    private void notifySwitchCallback() {
        // Fires at most once per assignment: onShown if a ready ad exists, otherwise onNotShown,
        // after which the callback is cleared.
        if (switchCallback != null) {
            if (toShowAd != null) {
                toShowAd.getCpmInfo();
                switchCallback.onShown();
            } else {
                switchCallback.onNotShown();
            }
            switchCallback = null;
        }
    }

    private void notifyShowCallback() {
        if (showCallback != null) {
            if (toShowAd != null) {
                toShowAd.getCpmInfo();
            }
            showCallback = null;
        }
    }

    private void logShownAd() {
        // Skipped entirely unless logging is debuggable, so release builds never format the vendor
        // and CPM strings.
        if (!Logger.isDebuggable()) {
            return;
        }
        String currentAdInfo = "Showing ad : " + (currentAd == null ? "" : String.format("(vendor = %s, CPM = %f)", currentAd.ad.getVendor().name, currentAd.ad.getCpmInfo()));
        Logger.debug("AcbExpressAdView", currentAdInfo);
        String toShowAdInfo = "toShow ad : " + (toShowAd == null ? "" : String.format("(vendor = %s, CPM = %f)", toShowAd.getVendor().name, toShowAd.getCpmInfo()));
        Logger.debug("AcbExpressAdView", toShowAdInfo);
    }

    private void resetAutoSwitch() {
        unregisterAutoSwitch();
        scheduleRefresh();
    }

    private boolean hasPreemptionConfig() {
        // Preemption requires a pool config whose showPreemption flag is enabled; a missing config
        // or pool config counts as disabled.
        return adConfig != null && adConfig.poolConfig != null && adConfig.poolConfig.showPreemption.enable;
    }

    private boolean canPreemptCurrent() {
        AdPlacementController keeper = ExpressAdLoader.getInstance().getPlacement(getContext(), placementId);
        // Without a placement controller the top CPM is taken as 0, which canPreemptShow accepts
        // only when nothing is shown or the current CPM is negative.
        float topCpm = keeper == null ? 0 : keeper.getTopCpm();
        return canPreemptShow(topCpm);
    }

    /**
     * Turns toShowAd into the on-screen ad. It bails out through resetSwitching if another switch
     * is in progress, no ad is ready, shouldSwitch refuses, or no view can be built.
     */
    private void performSwitch(SwitchReason switchReason) {
        if (!switching) {
            switching = true;
        } else {
            return;
        }

        if (toShowAd == null) {
            resetSwitching();
            return;
        }
        if (!shouldSwitch(switchReason)) {
            resetSwitching();
            return;
        }

        // Smaller bitmaps and image bounds for native ads
        if (adConfig != null && adConfig.needCompressImage && toShowAd instanceof NativeAdBinder) {
            ((NativeAdBinder) toShowAd).bitmapConfig = Bitmap.Config.RGB_565;
            // When compression is configured for native ads, images are requested as RGB_565 at
            // reduced sizes. For example, at density 2.0 and a width of 1080 px, the icon is
            // 160x160 and the primary image is 1080x568 (1080 / 1.9 truncated).
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int widthPixels = displayMetrics.widthPixels;
            int iconSize = (int) (displayMetrics.density * 80.0F);
            NativeAdBinder nativeExpressAd = (NativeAdBinder) toShowAd;
            nativeExpressAd.iconHeight = iconSize;
            nativeExpressAd.iconWidth = iconSize;
            nativeExpressAd.primaryWidth = widthPixels;
            nativeExpressAd.primaryHeight = (int) (widthPixels / 1.9);
        }

        View newAdView;
        if (toShowAd instanceof NativeAdBinder) {
            // Layout lookup tries the vendor's lowercased name first and then "default"; when
            // neither is found, the bundled native layout is inflated instead.
            ContainerView.Layout layout = customLayouts.get(toShowAd.getVendor().name.toLowerCase(Locale.ENGLISH));
            if (layout == null) {
                layout = customLayouts.get("default");
            }
            NativeAdBinder nativeExpressAd = (NativeAdBinder) toShowAd;
            Context context = getContext();
            // An ad whose container was built earlier is reused as is, so views are bound only
            // once per native ad.
            if (nativeExpressAd.adContainer == null) {
                if (nativeExpressAd.nativeAd != null) {
                    ContainerView.AcbNativeAdContainerView container = new ContainerView.AcbNativeAdContainerView(context);
                    View view;
                    NativeAdBinder.AdViewHolder holder;
                    if (layout == null) {
                        Logger.debug(nativeExpressAd.getClass().getName(), "AcbContentLayout null, try default view");
                        // The parent argument here is adContainer, which is null in this branch,
                        // so no layout parameters from a parent are applied while inflating.
                        view = LayoutInflater.from(context).inflate(R.layout.acb_expressad_native_layout, nativeExpressAd.adContainer, false);
                        if (view != null) {
                            holder = new NativeAdBinder.AdViewHolder();
                            holder.iconView = view.findViewById(R.id.ad_icon);
                            holder.titleView = view.findViewById(R.id.ad_title);
                            holder.subtitleView = view.findViewById(R.id.ad_subtitle);
                            holder.actionView = view.findViewById(R.id.ad_call_to_action);
                            holder.primaryView = view.findViewById(R.id.ad_cover_img);
                            holder.adChoiceView = view.findViewById(R.id.ad_conner);
                            nativeExpressAd.bindViews(container, view, holder, nativeExpressAd.nativeAd, adParam);
                            nativeExpressAd.adContainer = container;
                            newAdView = nativeExpressAd.adContainer;
                        } else {
                            Logger.debug(nativeExpressAd.getClass().getName(), "create contentView fail");
                            newAdView = null;
                        }
                    } else {
                        view = LayoutInflater.from(context).inflate(layout.layoutId, container, false);
                        if (view != null) {
                            holder = new NativeAdBinder.AdViewHolder();
                            holder.actionView = view.findViewById(layout.actionId);
                            holder.bodyView = view.findViewById(layout.bodyId);
                            holder.iconView = view.findViewById(layout.iconId);
                            holder.primaryView = view.findViewById(layout.coverId);
                            holder.titleView = view.findViewById(layout.titleId);
                            holder.adChoiceView = view.findViewById(layout.cornerId);
                            nativeExpressAd.bindViews(container, view, holder, nativeExpressAd.nativeAd, adParam);
                            nativeExpressAd.adContainer = container;
                            newAdView = nativeExpressAd.adContainer;
                        } else {
                            Logger.debug(nativeExpressAd.getClass().getName(), "create contentView fail");
                            newAdView = null;
                        }
                    }
                } else {
                    Logger.debug(nativeExpressAd.getClass().getName(), "nativeAd is null");
                    newAdView = null;
                }
            } else {
                newAdView = nativeExpressAd.adContainer;
            }
        } else {
            newAdView = toShowAd.createAdView(getContext());
        }

        // Any ad that fails to produce a view is released and dropped, so the next attempt has to
        // load or fetch again.
        if (newAdView == null) {
            toShowAd.release();
            toShowAd = null;
            resetSwitching();
            return;
        }

        RelativeLayout adLayout;
        // The loader-wide flag selects a TouchKeyLayout built from the vendor config instead of a
        // plain RelativeLayout as the wrapper.
        if (ExpressAdLoader.getInstance().useVendorAdLayout) {
            adLayout = new TouchKeyLayout(getContext(), toShowAd.getVendorConfig());
        } else {
            adLayout = new RelativeLayout(getContext());
        }
        adLayout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        adLayout.setGravity(gravity);
        adLayout.addView(newAdView);
        addView(adLayout);
        // The previous ad stays referenced so the switch animation can transition from its view
        // and SwitchDoneTask can receive it.
        ShownAd previousAd = currentAd;
        currentAd = new ShownAd(toShowAd, adLayout);
        List<Ad> shownAds = new ArrayList<>();
        shownAds.add(toShowAd);
        AdRecorder.getInstance().record(placementId, shownAds);
        // The shown ad reports its events back to this view through ExpressShowCallback, and
        // toShowAd is cleared so the next load or preemption starts empty.
        currentAd.ad.adListener = new ExpressShowCallback(this);
        toShowAd = null;
        logShownAd();
        if (Logger.isDebuggable()) {
            Toast.makeText(getContext(), "ExpressAd Switching:[" + placementId + "]", Toast.LENGTH_SHORT).show();
        }
        String vendorName = currentAd.ad.getVendor().name.toLowerCase(Locale.ENGLISH);
        if (!TextUtils.isEmpty(vendorName) && (vendorName.endsWith("express") || vendorName.endsWith("banner"))) {
            new HashMap<>().put(currentAd.ad.getVendorConfig().key, "");
        }
        // A new ShownAd always starts at -1, so this stamps the show time from which isRefreshDue
        // and notifyChanged measure.
        if (currentAd.shownAtMs == -1) {
            currentAd.shownAtMs = System.currentTimeMillis();
        }
        defaultViewAttached = true;
        SwitchDoneTask onSwitched = new SwitchDoneTask(this, previousAd);
        SwitchStyle switchStyle = SwitchStyle.parse(adConfig != null ? adConfig.switchAnimationStyle : null);
        // Animating needs a measured size, so before the first layout the transition is deferred
        // to a global layout listener.
        if (getMeasuredWidth() > 0 && getMeasuredHeight() > 0) {
            switchStyle.animate(this, previousAd == null ? defaultView : previousAd.view, currentAd.view, onSwitched);
        } else {
            getViewTreeObserver().addOnGlobalLayoutListener(new SwitchLayoutListener(this, switchStyle, previousAd, onSwitched));
        }
    }

    /**
     * Cancel auto loading
     *
     * @param fromApp if false, nothing is cancelled while an app-initiated refresh is pending
     */
    public void cancelLoading(boolean fromApp) {
        // A request with fromApp set to false leaves the load running while an app-originated
        // refresh is pending. A load that is cancelled also runs unregisterAutoSwitch.
        if (fromApp == false && refreshSource == RefreshSource.App) {
            return;
        }
        if (loader != null) {
            loader.cancel();
            loader = null;
            unregisterAutoSwitch();
        }
    }

    public boolean hasReadyAd() {
        // An expired ready ad counts as not ready even though it is still held in toShowAd.
        return toShowAd != null && !toShowAd.isExpired();
    }

    /**
     * An ad is shown or ready to show.
     */
    public boolean isLoaded() {
        return currentAd != null || hasReadyAd();
    }

    public void cancelPreempt(){
        if (preemptTimer != null) {
            preemptTimer.cancel();
            preemptTimer = null;
        }
    }

    /**
     * The timer is cancelled but the field keeps its reference; scheduleRefresh replaces it on the
     * next arm.
     */
    public void cancelRefresh(){
        if (refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    /**
     * On becoming visible, bit 2 requests a VisibilityChange refresh, while bit 1 re-arms the
     * timer and loads at once if nothing is shown. On becoming hidden, the timer, any non-app load
     * and the pending preemption are all stopped.
     */
    @Override
    public void onVisibilityChanged() {
        if (visibilityTracker.isVisible()) {
            if ((autoSwitchFlags & 2) == 2) {
                refreshAd(RefreshSource.Auto, SwitchReason.VisibilityChange);
            }

            if ((autoSwitchFlags & 1) == 1) {
                scheduleRefresh();
                if (currentAd == null) {
                    refreshAd(RefreshSource.Auto, SwitchReason.AutoSwitch);
                }
            }
        } else {
            cancelRefresh();
            cancelLoading(false);
            cancelPreempt();
        }
    }

    /**
     * Refresh current ad
     */
    private void refreshAd(RefreshSource refreshSource, SwitchReason switchReason) {
        // A switch that is refused still re-arms the timed refresh through resetAutoSwitch, so
        // auto refresh keeps cycling.
        if (shouldSwitch(switchReason)) {
            FirebaseEventLogger.logEvent("AcbAds_Info_ExpressAdViewRefresh", "refresh", placementId + "$&" + switchReason.toString());
            Logger.debug("AcbExpressAdView", "start switchAd");
            switchAd(refreshSource, switchReason);
        } else {
            resetAutoSwitch();
        }
    }

    /**
     * Arms one delayed preemption attempt. The delay is the remaining minimum show time of the
     * current ad. For example, with a minimum of 30 s and 12 s already shown, the delay is 18000
     * ms; with no ad, or when a refresh is already due, it is 0.
     */
    @Override
    public void notifyChanged() {
        if (loader != null) {
            Logger.debug("AcbExpressAdView", "is loading ad\uff0cso not showPreemption");
            return;
        }

        if (destroyed) {
            Logger.debug("AcbExpressAdView", "The expressAdView is destroyed, so not showPreemption");
            return;
        }

        if (preemptTimer != null) {
            Logger.debug("AcbExpressAdView", "already delay showPreemption");
            return;
        }

        int timeLeftToShowPreemption = 0;
        if (currentAd != null && !currentAd.isRefreshDue()) {
            if (currentAd.shownAtMs == -1) {
                timeLeftToShowPreemption = currentAd.ad.getVendor().getMinShowSeconds() * 1000;
            } else {
                timeLeftToShowPreemption = (int) ((currentAd.ad.getVendor().getMinShowSeconds() * 1000) - (System.currentTimeMillis() - currentAd.shownAtMs));
            }

        }
        Logger.debug("AcbExpressAdView", "delay " + timeLeftToShowPreemption + "ms to preemptShow");

        preemptTimer = new HandlerTimer();
        preemptTimer.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.debug("AcbExpressAdView", "try showPreemption");
                // The field is cleared at the start of the task so a later pool change can arm
                // another attempt. Conditions are re-checked here because loading, visibility or
                // currentAd may have changed during the delay.
                preemptTimer = null;
                if (loader == null
                        && ((currentAd == null && visibilityTracker.isVisible())
                        || (hasPreemptionConfig() && shouldSwitch(SwitchReason.AutoSwitch) && canPreemptCurrent()))) {
                    AdPlacementController controller = ExpressAdLoader.getInstance().getPlacement(getContext(), placementId);
                    boolean ableToShow = true;
                    List<Ad> ads = null;

                    if (controller != null) {
                        ads = controller.fetchAds(1, null, placementId);
                    }

                    if (ads == null || ads.isEmpty()) {
                        ableToShow = false;
                    }

                    if (ableToShow) {
                        notifyShowCallback();

                        // Only the first fetched ad is converted, using the controller's
                        // placement.
                        AcbExpressAd newAd = ExpressAdAdapter.toExpressAd(ads.get(0), controller.placement);
                        Logger.debug("AcbExpressAdView", "Fetch Ad from controller and try showPreemption");
                        Logger.debug("AcbExpressAdView", "On New Ads Loaded = " + newAd.getCpmInfo());
                        if (currentAd == null || canPreemptShow(newAd.getCpmInfo())) {
                            Logger.debug("AcbExpressAdView", "Do showPreemption");
                            // A still-valid ready ad is handed back to the pool rather than
                            // dropped, while an expired one is released before newAd takes its
                            // place.
                            if (toShowAd != null) {
                               if (toShowAd.isExpired()){
                                   toShowAd.release();
                               }else {
                                   controller.addAds(Collections.singletonList(toShowAd));
                               }
                            }
                            toShowAd = newAd;
                            logShownAd();
                            performSwitch(SwitchReason.AutoSwitch);
                        } else {
                            Logger.debug("AcbExpressAdView", "Put ad back into pool");
                            // An ad whose CPM is too low goes back to the pool, so another
                            // listener or a later attempt can still use it.
                            controller.addAds(ads);
                        }
                    }
                }
            }
        }, timeLeftToShowPreemption);
    }

    @Override
    public int getPriority() {
        return priority;
    }

    /**
     * Ranks order the reasons so that switchAd keeps the strongest pending one; InitiativeSwitch
     * also bypasses the visibility and auto-switch checks in shouldSwitch.
     */
    enum SwitchReason {
        None(0),
        AutoSwitch(1),
        VisibilityChange(2),
        InitiativeSwitch(3);

        private int rank;

        SwitchReason(int rank) {
            this.rank = rank;
        }

        final boolean outranks(SwitchReason other) {
            return this.rank > other.rank;
        }
    }

    /**
     * Represents where the switch originated from
     */
    enum RefreshSource {
        /**
         * App outranks Auto, so an app-initiated refresh is not downgraded by automatic requests
         * that arrive before it finishes.
         */
        None(0),
        Auto(1),
        App(2);

        int rank;

        RefreshSource(int rank) {
            this.rank = rank;

        }
    }

    /**
     * Pairs a shown ad with its wrapping layout and records when it appeared, so minimum show time
     * can be enforced.
     */
    public final class ShownAd {
        public AcbExpressAd ad;
        public View view;
        boolean forceRefresh = false;
        long shownAtMs;

        private ShownAd(AcbExpressAd expressAd, View view) {
            this.ad = expressAd;
            this.view = view;
            shownAtMs = -1;
        }

        /**
         * Before the show time is stamped the ad is never due. After that, forceRefresh or elapsed
         * time decides. For example, with a minimum of 30 s, the ad is not due at 29999 ms and is
         * due at 30000 ms.
         */
        final boolean isRefreshDue() {
            if (shownAtMs == -1) {
                return false;
            }
            return forceRefresh || (System.currentTimeMillis() - shownAtMs) >= ad.getVendor().getMinShowSeconds() * 1000;
        }
    }

}
