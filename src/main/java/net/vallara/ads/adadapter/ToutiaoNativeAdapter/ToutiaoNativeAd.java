/*
 * Presents a Toutiao feed ad through the base native-ad interface. The text, icon and image
 * getters read from the held TTFeedAd and return "" when the ad has been released.
 * renderPrimaryView uses the SDK's own view for image mode 5 and for draw ads, and falls back to
 * the base image rendering for everything else. registerViews hands the clickable views to the SDK
 * and turns its click and show callbacks into notifyClicked and onAdImpression. bindContainerView
 * fills the ad-choice slot with a bundled icon.
 */
package net.vallara.ads.adadapter.ToutiaoNativeAdapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.bytedance.sdk.openadsdk.TTDrawFeedAd;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.adadapter.res.R;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;

public final class ToutiaoNativeAd extends AcbNativeAd {

    /**
     * feed ads
     */
    private TTFeedAd feedAd;

    /**
     * The SDK-supplied view is cached on first use, so later renderPrimaryView calls reuse the
     * same view instead of fetching a new one.
     */
    private View adView;

    public ToutiaoNativeAd(AdItem adItem, TTFeedAd ad) {
        super(adItem);
        this.feedAd = ad;
    }

    @Override
    public String getTitle() {
        if (feedAd == null) {
            return "";
        }
        return feedAd.getTitle();
    }

    @Override
    public String getBody() {
        if (feedAd == null) {
            return "";
        }
        return feedAd.getDescription();
    }

    @Override
    public String getCallToAction() {
        if (feedAd == null) {
            return "";
        }
        String action = feedAd.getButtonText();
        // Both a null and an empty button text become "".
        if (TextUtils.isEmpty(action)) {
            return "";
        }
        return action;
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public String getIconUrl() {
        if (feedAd == null) {
            return "";
        }
        TTImage ttImage = feedAd.getIcon();
        // A missing icon gives "" instead of a null dereference.
        if (ttImage == null) {
            return "";
        }
        return ttImage.getImageUrl();
    }

    @Override
    public String getImageUrl() {
        if (feedAd == null) {
            return "";
        }


        // Mode 5 takes the view-based path in renderPrimaryView, so no static image URL is offered
        // for it.
        if (feedAd.getImageMode() == 5) {
            return "";
        }


        List<TTImage> ttImages = feedAd.getImageList();
        if (ttImages == null || ttImages.isEmpty()) {
            return "";
        }

        // get the first one
        final TTImage ttImage = ttImages.get(0);
        final String imageUrl = ttImage.getImageUrl();
        // An image entry whose URL is null still gives "" rather than null.
        if (imageUrl == null) {
            return "";
        }
        return imageUrl;
    }

    @Override
    public void renderPrimaryView(Context context, AcbNativeAdPrimaryView primaryView) {

        // video and draw ads supply their own view
        if ((feedAd != null && feedAd.getImageMode() == 5) || feedAd instanceof TTDrawFeedAd) {
            if (adView == null) {

                adView = feedAd.getAdView();
            }
            if (adView == null) {
                return;
            }
            // A view can have only one parent, so it is detached from any earlier container before
            // being given to primaryView. Adding it again while still attached would throw an
            // IllegalStateException.
            final ViewParent parent = adView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                final ViewGroup viewGroup = (ViewGroup) parent;
                viewGroup.removeView(adView);
            }
            primaryView.setAdView(adView);
        } else {
            super.renderPrimaryView(context, primaryView);
            // FIT_XY stretches the image to fill the view without keeping its aspect ratio.
            final ImageView imageView = primaryView.getNormalImageView();
            if (imageView != null) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }
        }
    }

    @Override
    public void registerViews(View parentView, List<View> clickableViews) {
        if (feedAd == null) {
            return;
        }
        List<View> otherViews = new ArrayList<>();
        otherViews.add(parentView);
        List<View> cView = new ArrayList<>();
        // A copy of the caller's list is passed to the SDK as both the clickable list and the
        // creative list.
        cView.addAll(clickableViews);

        feedAd.registerViewForInteraction((ViewGroup) parentView, cView, cView, new TTNativeAd.AdInteractionListener() {
            @Override
            public void onAdClicked(View view, TTNativeAd tpNativeAd) {
                // Each callback forwards an event only when the SDK passes a non-null ad.
                if (tpNativeAd != null) {
                    notifyClicked();
                }
            }

            @Override
            public void onAdCreativeClick(View view, TTNativeAd tpNativeAd) {
                if (tpNativeAd != null) {
                    notifyClicked();
                }
            }

            @Override
            public void onAdShow(TTNativeAd tpNativeAd) {
                if (tpNativeAd != null) {
                    onAdImpression();
                }
            }


        });
    }

    @Override
    public void bindContainerView(AcbNativeAdContainerView containerView) {
        super.bindContainerView(containerView);
        // The ad-choice slot is cleared first, so binding the same container again leaves one
        // icon, not several.
        final ViewGroup adChoice = containerView.getAdChoiceView();
        if (adChoice != null) {
            adChoice.removeAllViews();
            adChoice.setVisibility(View.VISIBLE);

            Context context = containerView.getContext();
            ImageView m_adChoiceIv = new ImageView(context);
            m_adChoiceIv.setImageResource(R.drawable.tt_choice_ic);

            adChoice.addView(m_adChoiceIv,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void doRelease() {
        super.doRelease();
        // After this the text and image getters return "", and registerViews does nothing.
        if (feedAd != null) {
            feedAd = null;
        }
    }

    /**
     * Impressions are reported from the SDK's onAdShow callback in registerViews, not from here.
     */
    @Override
    public void onAdViewed() {

    }

    @Override
    public String getPackageName() {
        return "";
    }
}
