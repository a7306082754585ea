/*
 * Draws a white stroked ring at the view's centre. Animation.play runs a zoom animator that drives
 * progress and redraws the view, then a fade animator that lowers the view's alpha. The ring's
 * size comes from innerRadius, outerRadius and progress, and borderWidth sets the stroke width.
 */
package com.norsalix.game.colorfy.painting.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * A ring that grows over the touched point and then fades.
 */
public class Magnifier extends View {
    public ValueAnimator zoomAnimator;
    public ValueAnimator fadeAnimator;
    public float outerRadius;
    public float innerRadius;
    public float borderWidth;
    public final Animation animation = new Animation();
    private float progress;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Magnifier(Activity activity) {
        super(activity);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
    }

    /**
     * Null-safe cancel, for animators that were never created.
     */
    public static void cancel(Animator animator) {
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStrokeWidth(borderWidth);
        // Example: inner 10, outer 30 and progress 0.5 give a radius of 20, drawn at 20 * 0.5 = 10
        // pixels; at progress 1 the ring reaches 30.
        float radius = innerRadius + (outerRadius - innerRadius) * progress;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * progress, paint);
    }

    public final class Animation {
        public void play(ZoomUpdateListener listener) {
            // Full alpha is restored, so a replay after a fade is visible.
            setAlpha(1f);
            zoomAnimator = ValueAnimator.ofFloat(0f, 1f);
            zoomAnimator.addUpdateListener(listener);
            zoomAnimator.setDuration(200);
            fadeAnimator = ValueAnimator.ofFloat(1f, 0f);
            fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setAlpha((Float) animation.getAnimatedValue());
                }
            });
            // The fade waits out the 200 ms zoom and lasts 300 ms, so the effect ends about 500 ms
            // after play.
            fadeAnimator.setStartDelay(200);
            fadeAnimator.setDuration(300);
            zoomAnimator.start();
            fadeAnimator.start();
        }
    }

    public final class ZoomUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            progress = (Float) animation.getAnimatedValue();
            invalidate();
        }
    }
}
