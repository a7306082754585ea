/*
 * Base of native ads. The subclass supplies texts and image urls, and the container fills its
 * slots from them and registers clickable views. The ad logs clicks and impressions and passes the
 * impression to eventListener. On release it removes the click listeners it set.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.analytics.AdChanceLogger;

/**
 * A native ad: texts and images that the app lays out in an AcbNativeAdContainerView. Its
 * impression is passed on to the eventListener.
 */
public abstract class AcbNativeAd extends Ad {

    public interface EventListener {
        void onAdEvent();
    }

    public EventListener eventListener;
    /**
     * Remembers the views given click listeners, so unregisterViews can clear them again.
     */
    private final List<View> clickViews = new ArrayList<>();

    protected AcbNativeAd(AdItem config) {
        super(config);
    }

    public abstract String getTitle();

    public abstract String getBody();

    public abstract String getSubtitle();

    public abstract String getCallToAction();

    public abstract String getIconUrl();

    public abstract String getImageUrl();

    /** Clicks on the given views count as clicks on the ad. */
    public void registerViews(View adView, List<View> views) {
        for (View view : views) {
            // Any click listener the view already had is replaced. Registering the same view twice
            // only adds it to the list twice, which unregisterViews handles.
            clickViews.add(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyClicked();
                }
            });
        }
    }

    public void unregisterViews() {
        for (View view : clickViews) {
            view.setOnClickListener(null);
        }
        // Clearing the list lets the ad be registered again on a new container.
        clickViews.clear();
    }

    /** The view that goes into the container in place of the content view. */
    public View wrapContentView(AcbNativeAdContainerView containerView, Context context, View view) {
        return view;
    }

    /** Called once the container holds the ad. */
    public void bindContainerView(AcbNativeAdContainerView containerView) {
    }

    /** The default primary view is the ad's image. */
    public void renderPrimaryView(Context context, AcbNativeAdPrimaryView primaryView) {
        primaryView.showImage(getImageUrl());
    }

    public void onAdViewed() {
    }

    /**
     * The default is muted; subclasses may report otherwise.
     */
    public boolean isMuted() {
        return true;
    }

    public void notifyClicked() {
        AdChanceLogger.logAdEventRepeated("ad_click", AdChanceLogger.buildAdParams(config), 1);
    }

    public void onAdImpression() {
        AdChanceLogger.logAdEventRepeated("ad_impression", AdChanceLogger.buildAdParams(config), 1);
        // onAdViewed runs after logging and before the listener, so a subclass's hook gets the
        // first turn.
        onAdViewed();
        if (eventListener != null) {
            eventListener.onAdEvent();
        }
    }

    @Override
    public void doRelease() {
        // Click listeners are removed, so the views no longer report clicks to a released ad.
        unregisterViews();
        eventListener = null;
    }
}
