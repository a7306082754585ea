/*
 * Ends a pen animation by showing the PenAnimationView and starting its own animation.
 */
package com.norsalix.game.colorfy.activities.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Listener that makes the pen view visible once the animation it is attached to ends.
 */
public final class PenAnimationEndListener extends AnimatorListenerAdapter {
    final PenAnimationView view;

    public PenAnimationEndListener(PenAnimationView penAnimationView) {
        this.view = penAnimationView;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        super.onAnimationEnd(animator);
        // Undoes the INVISIBLE set in setColor.
        this.view.setVisibility(View.VISIBLE);
        // Runs after the view is made visible, so the animation plays on screen.
        this.view.playAnimation();
    }
}
