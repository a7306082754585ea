/*
 * Groups the views for native and express ads. An app makes an AcbNativeAdContainerView, adds its
 * content view and hands over its slot views through the setters. fillNativeAd then writes the
 * ad's texts, loads icon and image, registers every slot as clickable and lets the ad wrap the
 * content view. Image slots load their bitmaps through BitmapLoader, and a vendor may replace the
 * primary image with its own view. Layout only carries the app's layout id and slot ids.
 */
package net.vallara.ads.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.vallara.ads.common.bitmap.BitmapCallback;
import net.vallara.ads.common.bitmap.BitmapLoader;

/**
 * The views that show native ads: a container with slots for title, texts, action, icon, image
 * and the vendor's choice mark, and the layout ids an app gives for its own ad layout.
 */
public final class ContainerView {

    /**
     * An app's ad layout and the ids of its slots.
     */
    public static final class Layout {
        public final int layoutId;
        /**
         * The slot ids stay 0 until the app sets them.
         */
        public int titleId;
        public int actionId;
        public int bodyId;
        public int cornerId;
        public int iconId;
        public int coverId;

        public Layout(int layoutId) {
            this.layoutId = layoutId;
        }
    }

    /**
     * Holds one native ad's content view and fills its slots from the ad.
     */
    public static class AcbNativeAdContainerView extends FrameLayout {
        /**
         * Must be added with addContentView before fillNativeAd, or the ad gets no chance to wrap
         * it.
         */
        private View contentView;
        private TextView titleView;
        private TextView bodyView;
        private TextView subTitleView;
        private View actionView;
        private ViewGroup choiceView;
        private AcbNativeAdIconView iconView;
        private AcbNativeAdPrimaryView primaryView;

        public AcbNativeAdContainerView(Context context) {
            super(context);
        }

        public void addContentView(View view) {
            contentView = view;
            addView(view);
        }

        public void setAdTitleView(TextView view) {
            titleView = view;
        }

        public void setAdBodyView(TextView view) {
            bodyView = view;
        }

        public void setAdSubTitleView(TextView view) {
            subTitleView = view;
        }

        public void setAdActionView(View view) {
            actionView = view;
        }

        public View getAdActionView() {
            return actionView;
        }

        /**
         * fillNativeAd does not touch this slot; it is only stored and returned.
         */
        public void setAdChoiceView(ViewGroup view) {
            choiceView = view;
        }

        public ViewGroup getAdChoiceView() {
            return choiceView;
        }

        public void setAdIconView(AcbNativeAdIconView view) {
            iconView = view;
        }

        public void setAdPrimaryView(AcbNativeAdPrimaryView view) {
            primaryView = view;
        }

        public AcbNativeAdPrimaryView getAdPrimaryView() {
            return primaryView;
        }

        /**
         * Fills the slots, lets the ad register its clickable views and wrap the content view,
         * then tells the ad it is bound.
         */
        public void fillNativeAd(AcbNativeAd ad, String adParam) {
            // Missing texts are shown as empty strings, so a reused slot does not keep old text.
            setText(titleView, ad.getTitle());
            setText(bodyView, ad.getBody());
            setText(subTitleView, ad.getSubtitle());
            // The action slot gets text only when it is a TextView; any other action view is only
            // made clickable.
            if (actionView instanceof TextView) {
                setText((TextView) actionView, ad.getCallToAction());
            }
            if (iconView != null) {
                iconView.showImage(ad.getIconUrl());
            }
            if (primaryView != null) {
                // The ad, not the container, fills the primary slot. By default it shows the image
                // url, but a subclass may put its own view there.
                ad.renderPrimaryView(getContext(), primaryView);
            }
            List<View> clickViews = new ArrayList<>();
            // Every slot that is set becomes clickable, the image slots included; slots that are
            // not set are skipped.
            for (View view : new View[]{titleView, bodyView, subTitleView, actionView, iconView, primaryView}) {
                if (view != null) {
                    clickViews.add(view);
                }
            }
            ad.registerViews(this, clickViews);
            if (contentView != null) {
                // The content view is swapped for what wrapContentView returns, by default the
                // same view, so a vendor can put its own wrapper around the layout.
                removeView(contentView);
                addView(ad.wrapContentView(this, getContext(), contentView));
            }
            // Called last, so the ad sees the container with its final children and click views.
            ad.bindContainerView(this);
        }

        private static void setText(TextView view, String text) {
            if (view != null) {
                view.setText(text == null ? "" : text);
            }
        }
    }

    /**
     * An image slot: shows the image at the given url, or a view the vendor gives instead.
     */
    public static class AcbNativeAdImageView extends FrameLayout {
        /**
         * Built in the constructor to fill the slot; setAdView on the primary view removes it.
         */
        private final ImageView imageView;
        private int targetWidth;
        private int targetHeight;
        /**
         * ARGB_8888 unless changed; it is set on the loader at each request.
         */
        private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

        public AcbNativeAdImageView(Context context) {
            this(context, null);
        }

        public AcbNativeAdImageView(Context context, AttributeSet attrs) {
            super(context, attrs);
            imageView = new ImageView(context);
            addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        public void setTargetSizePX(int width, int height) {
            targetWidth = width;
            targetHeight = height;
        }

        public void setBitmapConfig(Bitmap.Config config) {
            bitmapConfig = config;
        }

        public ImageView getNormalImageView() {
            return imageView;
        }

        public void setImageViewScaleType(ImageView.ScaleType scaleType) {
            imageView.setScaleType(scaleType);
        }

        /** An empty url leaves the slot empty. */
        public void showImage(String url) {
            // Null and empty both count as no url, and the slot keeps whatever it showed.
            if (TextUtils.isEmpty(url)) {
                return;
            }
            // A new loader for each request, so size and config changes apply from the next
            // showImage on.
            BitmapLoader loader = new BitmapLoader(getContext());
            loader.setConfig(bitmapConfig);
            // The target size is set on the loader only when both sides are positive.
            if (targetWidth > 0 && targetHeight > 0) {
                loader.setScreenSize(targetWidth, targetHeight);
            }
            loader.request(getContext(), url, null, new BitmapCallback() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    imageView.setImageBitmap(bitmap);
                }

                // A failed load leaves the slot's current image unchanged.
                @Override
                public void onFailure() {
                }
            }, null);
        }
    }

    public static class AcbNativeAdIconView extends AcbNativeAdImageView {
        public AcbNativeAdIconView(Context context) {
            super(context);
        }

        public AcbNativeAdIconView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }
    }

    public static class AcbNativeAdPrimaryView extends AcbNativeAdImageView {
        public AcbNativeAdPrimaryView(Context context) {
            super(context);
        }

        public AcbNativeAdPrimaryView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /** The vendor's own view (a video, an ad view) replaces the image. */
        public void setAdView(View view) {
            // Removes every child, the built-in ImageView included, then adds the vendor's view to
            // fill the slot.
            removeAllViews();
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Holds an express ad's view when it is shown full screen.
     */
    public static class ExpressAdContainer extends FrameLayout {
        public ExpressAdContainer(Context context, View adView) {
            super(context);
            // The ad view fills the container in both directions.
            addView(adView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }
}
