/*
 * Runs once the rate page has faded out after a full rating. It refills the page with the config's
 * title, content and animation, shows the review buttons, hides the close button and fades the
 * page back in. RateDialogNestedAnimationEnd then reports the new page when that fade-in ends.
 */
package com.norsalix.game.colorfy.rate.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

final class RateDialogAnimationEnd extends AnimatorListenerAdapter {
    final RateDialog dialog;

    RateDialogAnimationEnd(RateDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        dialog.titleView.setText(dialog.config.title);
        dialog.contentView.setText(dialog.config.content);
        dialog.starAnimation.setAnimation(dialog.config.animationRes);
        dialog.starAnimation.setRepeatMode(1);
        dialog.starAnimation.playAnimation();

        dialog.negativeButton.setVisibility(View.VISIBLE);
        dialog.positiveButton.setVisibility(View.VISIBLE);

        dialog.closeButton.setVisibility(View.GONE);

        RateDialog.fadeIn(dialog.ratePage, new RateDialogNestedAnimationEnd(this));
    }
}
