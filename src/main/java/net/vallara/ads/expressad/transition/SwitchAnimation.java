/*
 * Contract for replacing an old ad view with a new one, running the runnable afterwards.
 */
package net.vallara.ads.expressad.transition;

import android.view.View;

import net.vallara.ads.expressad.ExpressAdView;

interface SwitchAnimation {
    void animate(ExpressAdView expressAdView, View view, View view2, Runnable runnable);
}
