/*
 * Switches ad views with no animation: the old view, if any, is removed at once and the callback
 * runs immediately.
 */
package net.vallara.ads.expressad.transition;

import android.view.View;

import net.vallara.ads.expressad.ExpressAdView;

final class InstantSwitchAnimation implements SwitchAnimation {
    InstantSwitchAnimation() {
    }

    @Override
    public final void animate(ExpressAdView adView, View oldView, View newView, Runnable onDone) {
        if (oldView != null) {
            adView.removeView(oldView);
        }
        onDone.run();
    }
}
