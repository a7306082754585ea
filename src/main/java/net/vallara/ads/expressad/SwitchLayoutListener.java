/*
 * Defers the switch animation until the new ad view has been laid out. It then runs the chosen
 * SwitchStyle from the old view to the current one and hands it onDone.
 */
package net.vallara.ads.expressad;

import android.os.Build;
import android.view.ViewTreeObserver;

import net.vallara.ads.expressad.transition.SwitchStyle;

final class SwitchLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    final ExpressAdView owner;
    final SwitchStyle switchStyle;
    final ExpressAdView.ShownAd shownAd;
    /**
     * Passed to the style unchanged; when it runs is up to SwitchStyle.
     */
    final Runnable onDone;

    SwitchLayoutListener(ExpressAdView adView, SwitchStyle style, ExpressAdView.ShownAd shown, Runnable runnable)
    {
        owner = adView;
        switchStyle = style;
        shownAd = shown;
        onDone = runnable;
    }

    @Override
    public final void onGlobalLayout()
    {
        // The listener removes itself so the animation starts once, on the first layout of the new
        // ad view; API 16 renamed the removal method.
        if (Build.VERSION.SDK_INT >= 16)
            owner.currentAd.view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        else
            owner.currentAd.view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        // With no previous ad, the default view is animated out instead.
        switchStyle.animate(owner, shownAd == null ? owner.defaultView : shownAd.view, owner.currentAd.view, onDone);
    }
}
