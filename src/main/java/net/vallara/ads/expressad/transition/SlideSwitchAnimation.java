/*
 * Slides the old ad view out to the left while the new one slides in from the right, both over 500
 * ms, measured by the ad view's width. The callback runs when the new view's slide ends.
 */
package net.vallara.ads.expressad.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewPropertyAnimator;

import net.vallara.ads.expressad.ExpressAdView;

final class SlideSwitchAnimation implements SwitchAnimation {
    SlideSwitchAnimation() {
    }

    @Override
    public final void animate(final ExpressAdView adView, final View oldView, View newView, final Runnable onDone) {
        if (oldView != null) {
            // The old view is removed only once its slide has finished, so it stays visible during
            // the move.
            oldView.animate().translationX((float) (-adView.getMeasuredWidth())).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    adView.removeView(oldView);
                }
            }).start();
        }
        // The new view starts one full width to the right; with a width of 720 it moves from 720
        // to 0.
        newView.setTranslationX((float) adView.getMeasuredWidth());
        final ViewPropertyAnimator animator = newView.animate();
        animator.translationX(0.0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                onDone.run();
                // The listener is cleared because animate() returns the view's shared animator,
                // and a later animation on this view would otherwise fire this callback again.
                animator.setListener(null);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animator.setListener(null);
            }
        }).start();
    }
}
