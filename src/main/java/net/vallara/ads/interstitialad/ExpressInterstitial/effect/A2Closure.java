package net.vallara.ads.interstitialad.ExpressInterstitial.effect;

import android.app.Activity;
import android.view.View;

/**
 * Click listener that closes the activity it was built with.
 */
public final class A2Closure implements View.OnClickListener {
    final Activity activity;

    public A2Closure(Activity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.finish();
    }
}
