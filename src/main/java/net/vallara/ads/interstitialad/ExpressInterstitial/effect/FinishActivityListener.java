/*
 * Click listener that finishes the activity captured at construction, whichever view was clicked.
 * It holds a reference to that activity for as long as the listener lives.
 */
package net.vallara.ads.interstitialad.ExpressInterstitial.effect;

import android.app.Activity;
import android.view.View;

/**
 * Click listener that closes the activity it was built with.
 */
public final class FinishActivityListener implements View.OnClickListener {
    final Activity activity;

    public FinishActivityListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.finish();
    }
}
