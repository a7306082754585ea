/*
 * State of the drawing screen's tips toast, shared by the code that shows and hides it: the toast
 * view, a handler whose posted task hides the toast, whether the toast is showing, and its running
 * animator.
 */
package com.norsalix.game.colorfy.tips;

import android.animation.Animator;

import com.talsaria.util.ToastView;
import com.talsaria.util.WeakHandler;

/**
 * The tips toast of the drawing screen: the toast view, the timer that hides it and its
 * animation.
 */
public final class TipsController {
    public WeakHandler hideTimer = new WeakHandler();
    public boolean showing;
    public ToastView toastView;
    public Animator tipAnimator;

    public TipsController(ToastView toastView) {
        this.toastView = toastView;
    }
}
