/*
 * Adapts one NativeUnifiedADData from the GDT SDK to the framework's AcbNativeAd. The text getters
 * read from adData and return "" when it is null. getCallToAction builds a label from the
 * app-install status. Only click events are forwarded, through notifyClicked. registerViews stores
 * the clickable views, and renderPrimaryView creates a MediaView for video ads (pattern type 2).
 * wrapContentView then places the content view inside a NativeAdContainer, binds the ad to it with
 * those stored views and, for video, binds the stored MediaView.
 */
package net.vallara.ads.adadapter.GdtNativeAdapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

import java.util.List;

import net.vallara.ads.base.AdItem;
import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.config.AdsConfig;
import net.vallara.ads.base.ContainerView.AcbNativeAdPrimaryView;
import net.vallara.ads.base.ContainerView.AcbNativeAdContainerView;

public final class GdtNativeAd extends AcbNativeAd {
    private final NativeUnifiedADData adData;
    private List<View> clickableViews;
    private MediaView mediaView;
    /**
     * Every callback is empty. The listener exists only to be passed to bindMediaView.
     */
    private NativeADMediaListener mediaListener = new NativeADMediaListener() {
        @Override
        public final void onVideoInit() {
        }

        @Override
        public final void onVideoLoading() {
        }

        @Override
        public final void onVideoReady() {
        }

        @Override
        public final void onVideoLoaded(int i) {
        }

        @Override
        public final void onVideoStart() {
        }

        @Override
        public final void onVideoPause() {
        }

        @Override
        public final void onVideoResume() {
        }

        @Override
        public final void onVideoCompleted() {
        }

        @Override
        public final void onVideoError(AdError adError) {
        }
    };

    public GdtNativeAd(AdItem adConfig, NativeUnifiedADData adData) {
        super(adConfig);
        this.adData = adData;
        // Exposure, status and error events are ignored; a click is the only event the base class
        // hears about.
        this.adData.setNativeAdEventListener(new NativeADEventListener() {
            @Override
            public final void onADExposed() {
            }

            @Override
            public final void onADStatusChanged() {
            }

            @Override
            public final void onADError(AdError adError) {
            }

            @Override
            public final void onADClicked() {
                GdtNativeAd.this.notifyClicked();
            }
        });
    }

    @Override
    public final View wrapContentView(AcbNativeAdContainerView containerView, Context context, View view) {
        AdsConfig.getBoolean(false, new String[0]);
        NativeAdContainer nativeAdContainer = new NativeAdContainer(context);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Keeps the content view's size: -2 is ViewGroup.LayoutParams.WRAP_CONTENT, and it is used
        // for both dimensions when the view has no layout params.
        nativeAdContainer.addView(view, layoutParams == null ? -2 : layoutParams.width, layoutParams == null ? -2 : layoutParams.height);
        // clickableViews is whatever registerViews last stored, or null if it was never called.
        this.adData.bindAdToView(context, nativeAdContainer, null, this.clickableViews);
        // Pattern type 2 is a video ad, which plays in the media view.
        if (containerView.getAdPrimaryView() != null && this.adData.getAdPatternType() == 2) {
            NativeUnifiedADData nativeUnifiedADData = this.adData;
            MediaView mediaView = this.mediaView;
            VideoOption.Builder builder = new VideoOption.Builder();
            builder.setAutoPlayPolicy(1);
            // Muting follows the base class's isMuted setting.
            builder.setAutoPlayMuted(isMuted());
            // mediaView is the one renderPrimaryView created for this video ad.
            nativeUnifiedADData.bindMediaView(mediaView, builder.build(), this.mediaListener);
        }
        return nativeAdContainer;
    }

    @Override
    public final void registerViews(View view, List<View> list) {
        if (this.adData != null) {
            this.clickableViews = list;
        }
    }

    @Override
    public final void bindContainerView(AcbNativeAdContainerView containerView) {
        super.bindContainerView(containerView);
    }

    @Override
    public final String getBody() {
        return this.adData == null ? "" : this.adData.getDesc();
    }

    @Override
    public final String getTitle() {
        return this.adData == null ? "" : this.adData.getTitle();
    }

    @Override
    public final String getSubtitle() {
        return "";
    }

    @Override
    public final String getImageUrl() {
        return this.adData == null ? "" : this.adData.getImgUrl();
    }

    @Override
    public final String getPackageName() {
        // Unlike the other getters, this returns null rather than "".
        return null;
    }

    @Override
    public final String getIconUrl() {
        return this.adData == null ? "" : this.adData.getIconUrl();
    }

    /**
     * Non-app ads get an empty label. App ads get a label chosen by getAppStatus.
     */
    @Override
    public final String getCallToAction() {
        if (this.adData == null) {
            return "……";
        }
        if (!this.adData.isAppAd()) {
            return "";
        }
        switch (this.adData.getAppStatus()) {
            case 0:
                return "";
            case 1:
                return "";
            case 2:
                return "";
            case 4:
                // Shows the download progress once it is known.
                int progress = this.adData.getProgress();
                if (progress > 0) {
                    return "" + progress + "%";
                }
                return "";
            case 8:
                return "";
            case 16:
                return "下载失败,点击重试";
            default:
                return "";
        }
    }

    @Override
    public final void unregisterViews() {
    }

    @Override
    public final void renderPrimaryView(Context context, AcbNativeAdPrimaryView primaryView) {
        // Non-video ads use the base rendering, and the image is stretched with FIT_XY to fill its
        // view.
        if (this.adData == null || this.adData.getAdPatternType() != 2) {
            super.renderPrimaryView(context, primaryView);
            ImageView normalImageView = primaryView.getNormalImageView();
            if (normalImageView != null) {
                normalImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                return;
            }
            return;
        }
        // A video ad replaces the primary content with a new MediaView. The view is kept so that
        // wrapContentView can bind video playback to it.
        this.mediaView = new MediaView(context);
        primaryView.setAdView(this.mediaView);
    }
}
