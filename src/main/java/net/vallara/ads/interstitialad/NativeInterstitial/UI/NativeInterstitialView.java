/*
 * Builds a vertical, centered column of primary view, title, body and action button and adds it as
 * the container's content. Each child is then registered with its matching setter before the views
 * are filled from the ad.
 */
package net.vallara.ads.interstitialad.NativeInterstitial.UI;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.vallara.ads.base.AcbNativeAd;
import net.vallara.ads.base.ContainerView;

/**
 * A native ad laid out to fill the screen: image, title, text and action.
 */
public final class NativeInterstitialView extends ContainerView.AcbNativeAdContainerView {
    public NativeInterstitialView(Context context, AcbNativeAd ad) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        ContainerView.AcbNativeAdPrimaryView primary = new ContainerView.AcbNativeAdPrimaryView(context);
        TextView title = new TextView(context);
        TextView body = new TextView(context);
        Button action = new Button(context);
        // Height 0 with weight 1 makes the primary view take all the height the three text rows
        // leave.
        content.addView(primary, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        content.addView(title);
        content.addView(body);
        content.addView(action);
        addContentView(content);
        setAdPrimaryView(primary);
        setAdTitleView(title);
        setAdBodyView(body);
        setAdActionView(action);
        // Runs last, after every view is registered, so the fill finds each target view. The
        // second argument is an empty string.
        fillNativeAd(ad, "");
    }
}
