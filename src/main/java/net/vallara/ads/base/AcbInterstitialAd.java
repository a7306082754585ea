/*
 * Base of full-screen ads. show checks the activity and hands it to the subclass's showAd. The
 * subclass, or showInDialog for views the SDK shows itself, turns vendor events into
 * onAdDisplayed, onAdClicked and onAdClosed, which log the event and forward it to listener.
 */
package net.vallara.ads.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import net.vallara.ads.base.analytics.AdChanceLogger;
import net.vallara.ads.common.util.ErrorInfo;

/**
 * A full-screen ad shown over an activity. The vendor subclass shows it in showAd and reports
 * through onAdDisplayed, onAdClicked and onAdClosed.
 */
public abstract class AcbInterstitialAd extends Ad {

    public interface InterstitialAdListener {
        void onAdDisplayed();

        void onAdClicked();

        void onAdClosed();

        void onAdFailed(ErrorInfo error);
    }

    public InterstitialAdListener listener;

    protected AcbInterstitialAd(AdItem config) {
        super(config);
    }

    public final void show(Activity activity) {
        // Without an activity the ad is not shown, and the listener, if one is set, gets error 23
        // instead.
        if (activity == null) {
            if (listener != null) {
                listener.onAdFailed(AdErrors.create(23));
            }
            return;
        }
        showAd(activity);
    }

    protected abstract void showAd(Activity activity);

    /**
     * For ads the SDK shows itself (native and express fills): the view full screen over the
     * activity, closed with the back key.
     */
    protected final void showInDialog(Activity activity, View view) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(view);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The dialog's own show and dismiss events stand for the ad's display and close,
                // so a dismissal by the back key also reports onAdClosed.
                onAdDisplayed();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                onAdClosed();
            }
        });
        dialog.show();
    }

    /**
     * Logged as ad_show even when no listener is set.
     */
    public void onAdDisplayed() {
        AdChanceLogger.logAdEventRepeated("ad_show", AdChanceLogger.buildAdParams(config), 1);
        if (listener != null) {
            listener.onAdDisplayed();
        }
    }

    /**
     * Only logged; the listener has no impression callback.
     */
    public void onAdImpression() {
        AdChanceLogger.logAdEventRepeated("ad_impression", AdChanceLogger.buildAdParams(config), 1);
    }

    public void onAdClicked() {
        AdChanceLogger.logAdEventRepeated("ad_click", AdChanceLogger.buildAdParams(config), 1);
        if (listener != null) {
            listener.onAdClicked();
        }
    }

    /**
     * Closing is forwarded but not logged.
     */
    public void onAdClosed() {
        if (listener != null) {
            listener.onAdClosed();
        }
    }
}
