/*
 * Draws a stroked arc that starts at the top of the view and grows clockwise into a full circle
 * over a 400 ms animation. Each animator tick stores the current angle in sweep and invalidates
 * the view, and onDraw paints the arc from that angle. resetAnimation stops the animator and
 * clears the arc back to nothing.
 */
package com.norsalix.game.colorfy.painting.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * A ring drawn round a point, closing once over its animation.
 */
public class ProgressRing extends View {
    /**
     * Callers set the stroke width and colour on this public paint; onDraw reads the width to
     * inset the arc.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Animates the sweep angle in degrees, 0 to 360. The constructor only sets the duration and
     * the listener; callers start it.
     */
    public final ValueAnimator animator = ValueAnimator.ofFloat(0f, 360f);
    private final RectF bounds = new RectF();
    private float sweep;

    public ProgressRing(Activity activity) {
        super(activity);
        paint.setStyle(Paint.Style.STROKE);
        animator.setDuration(400);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sweep = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
    }

    /**
     * Stroke width in pixels for a stroke level (1 thinnest).
     */
    public static float toStrokeWidth(int level) {
        // Levels below 1 count as 1, so 0 or -3 give 2 px, and level 3 gives 6 px.
        return Math.max(1, level) * 2f;
    }

    public void resetAnimation() {
        animator.cancel();
        sweep = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on its path, so insetting by half its width keeps the whole stroke
        // inside the view: a 6 px stroke on a 100 px view draws its path from 3 to 97.
        float inset = paint.getStrokeWidth() / 2;
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // The start angle -90 is twelve o'clock, and positive sweep runs clockwise; false means no
        // lines are drawn to the centre.
        canvas.drawArc(bounds, -90, sweep, false, paint);
    }
}
