/*
 * Reports onFiveStarsPageShown to the rate dialog's listener once the rebuilt rate page has
 * finished fading in. It reaches the dialog through the RateDialogAnimationEnd that started that
 * fade.
 */
package com.norsalix.game.colorfy.rate.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

final class RateDialogNestedAnimationEnd extends AnimatorListenerAdapter {
    final RateDialogAnimationEnd outer;

    RateDialogNestedAnimationEnd(RateDialogAnimationEnd animationEnd) {
        outer = animationEnd;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        if (outer.dialog.listener != null) {
            outer.dialog.listener.onFiveStarsPageShown();
        }
    }
}
