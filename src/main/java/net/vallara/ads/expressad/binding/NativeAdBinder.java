/*
 * Wraps a native ad so it can be shown as an express ad, and wires its views into an ad container.
 * The constructor picks a vendor config for the target placement and routes the native ad's events
 * to handleAdEvent. The public size, bitmap and handler fields are read later, so they must be set
 * before bindViews or before release. bindViews registers each usable view from an AdViewHolder
 * under a container role and then asks the container to fill itself from the ad. doRelease cancels
 * the pending show task, and release frees the wrapped native ad before the base release.
 */
package net.vallara.ads.expressad.binding;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.vallara.ads.base.AcbExpressAd;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.ContainerView.AcbNativeAdIconView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.expressad.UI.FlashBubbleTextView;
import net.vallara.ads.placement.AdConfig;

public final class NativeAdBinder extends AcbExpressAd {

    public final AcbNativeAd nativeAd;

    public NativeAdBinder(AcbNativeAd nativeAd, AdConfig config) {
        // Reuse the ad's vendor config only when it already belongs to this placement
        super(nativeAd.getVendorConfig().placementName.equals(config.placementId) ?
                nativeAd.getVendorConfig() :
                AdItem.copyForPlacement(nativeAd.getVendorConfig().baseConfig, config.placementId, config.vendorConfig));
        this.nativeAd = nativeAd;
        // Assigning the field replaces any listener already set on this native ad, so only this
        // wrapper hears its events from here on.
        this.nativeAd.eventListener = new AcbNativeAd.EventListener() {
            @Override
            public void onAdEvent() {
                handleAdEvent();
            }
        };
    }

    /**
     * A zero or negative size means no target size is set; a size is applied only when both width
     * and height are positive.
     */
    public int iconHeight = 0;
    public int iconWidth = 0;

    public int primaryHeight = 0;
    public int primaryWidth = 0;
    public boolean released;
    public Handler handler;
    /**
     * When this is null, bindViews leaves each image view's own bitmap config as it is.
     */
    public Bitmap.Config bitmapConfig;
    public AcbNativeAdContainerView adContainer;

    public final void bindViews(AcbNativeAdContainerView adContainer, View rootView, AdViewHolder holder, AcbNativeAd ad, String networkName) {
        // The width always matches the parent, and the height wraps content unless the root view
        // already asks to match its parent.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (rootView.getLayoutParams() != null && rootView.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT) {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        adContainer.setLayoutParams(layoutParams);
        // The layout params are set first so the container is sized before the content goes in.
        adContainer.addContentView(rootView);

        // A title slot that is missing or is not a TextView is skipped without error.
        if (holder.titleView instanceof TextView) {
            adContainer.setAdTitleView((TextView) holder.titleView);
        }
        
        // Without a subtitle text, the subtitle slot shows the body instead
        View et = holder.subtitleView;
        if (et instanceof TextView) {
        	// A null, empty or whitespace-only subtitle counts as absent; trim runs only after
        	// isEmpty has ruled out null.
        	if (TextUtils.isEmpty(ad.getSubtitle()) || TextUtils.isEmpty(ad.getSubtitle().trim())) {
                adContainer.setAdBodyView((TextView)et);
            } else {
                adContainer.setAdSubTitleView((TextView) et);
            }
        } else {
            // With no TextView in the subtitle slot, the description view becomes the body, and
            // the body view then plays the subtitle role when subtitle text exists.
            et = holder.descriptionView;
            if (et instanceof TextView) {
                adContainer.setAdBodyView((TextView)et);
            }
            et = holder.bodyView;
            // This runs after the description step, so with a blank subtitle the body view is the
            // last one passed to setAdBodyView.
            if (et instanceof TextView) {
                if (TextUtils.isEmpty(ad.getSubtitle()) || TextUtils.isEmpty(ad.getSubtitle().trim())) {
                    adContainer.setAdBodyView((TextView)et);
                } else {
                    adContainer.setAdSubTitleView((TextView) et);
                }
            }
        }

        if (holder.actionView != null) {
            adContainer.setAdActionView(holder.actionView);
        }

        if (holder.adChoiceView instanceof ViewGroup) {
            adContainer.setAdChoiceView((ViewGroup) holder.adChoiceView);
        }

        View aib = holder.iconView;
        // With no icon URL, the icon view of any type is hidden rather than registered.
        if (TextUtils.isEmpty(ad.getIconUrl())) {
            if (aib != null) {
                aib.setVisibility(View.GONE);
            }
        } else if (aib instanceof AcbNativeAdIconView) {

            if (iconHeight > 0 && iconWidth > 0) {
                ((AcbNativeAdIconView) aib).setTargetSizePX(iconWidth, iconHeight);
            }
            if (bitmapConfig != null) {
                ((AcbNativeAdIconView) aib).setBitmapConfig(bitmapConfig);
            }
            adContainer.setAdIconView((AcbNativeAdIconView) aib);
        }

        View aip = holder.primaryView;
        if (aip instanceof AcbNativeAdPrimaryView) {
            if (primaryWidth > 0 && primaryHeight > 0) {
                ((AcbNativeAdPrimaryView) aip).setTargetSizePX(primaryWidth, primaryHeight);
            }
            if (bitmapConfig != null) {
                ((AcbNativeAdPrimaryView) aip).setBitmapConfig(bitmapConfig);
            }
            // The vendor name is compared ignoring case, and only a match switches the image to
            // FIT_CENTER.
            if (ad.getVendorConfig().vendor.name.equalsIgnoreCase("facebooknative")) {
                ((AcbNativeAdPrimaryView) aip).setImageViewScaleType(ImageView.ScaleType.FIT_CENTER);
            }
            adContainer.setAdPrimaryView((AcbNativeAdPrimaryView) aip);
        }
        // This is read back from the container after registration, so flashBubble is only set when
        // the registered action view has that type; otherwise it keeps its earlier value.
        if (adContainer.getAdActionView() instanceof FlashBubbleTextView) {
            flashBubble = (FlashBubbleTextView)adContainer.getAdActionView();
        }
        // Filling comes last so that every view is already registered when the ad data is applied.
        adContainer.fillNativeAd(ad, networkName);
    }

    @Override
    public final void doRelease() {
        super.doRelease();
        // The flag is set before the callbacks are removed, and the handler is dropped so that
        // later releases skip this block.
        released = true;
        if (handler != null) {
            handler.removeCallbacks(showTask);
            handler = null;
        }
    }

    @Override
    public final void release() {

        if (nativeAd != null) {
            // The wrapped ad is released before the base class release runs.
            nativeAd.release();
        }

        super.release();
    }

    @Override
    public final View createAdView(Context context) {
        // Always returns null; views reach the container through bindViews instead.
        return null;
    }

    int shownCount;
    public Runnable showTask;
    public FlashBubbleTextView flashBubble;

    /**
     * Holds the views of one ad layout by role; bindViews skips any slot that is null or of the
     * wrong view type.
     */
    public static final class AdViewHolder {
        public View titleView;
        public View bodyView;
        public View subtitleView;
        public View descriptionView;
        public View actionView;
        public View primaryView;
        public View iconView;
        public View adChoiceView;
    }
}
