/*
 * A flash is two chained view-property animations: scaling to 1.1 over 200 ms, then back to 1 over
 * 200 ms. The listener is called once the second one ends. The bubble is drawn in onDraw only
 * while needBubble is set.
 */
package net.vallara.ads.expressad.UI;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A call-to-action text that flashes (a short pulse) to draw the eye, optionally with a bubble
 * dot in its corner; the listener hears the end of each flash.
 */
public class FlashBubbleTextView extends TextView {

    public interface OnFlashListener {
        void onFlashEnd();
    }

    private final Paint bubblePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean needBubble;
    private OnFlashListener listener;

    public FlashBubbleTextView(Context context) {
        this(context, null);
    }

    public FlashBubbleTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // needBubble starts false, so the red dot stays hidden until setNeedBubble(true).
        bubblePaint.setColor(Color.RED);
    }

    public void setNeedBubble(boolean needBubble) {
        this.needBubble = needBubble;
        invalidate();
    }

    public void setAnimationStateListener(OnFlashListener listener) {
        this.listener = listener;
    }

    /** The first flash. */
    public void play() {
        flash();
    }

    public void flash() {
        // Cancels a flash still running so the new one starts from the current scale.
        animate().cancel();
        animate().scaleX(1.1f).scaleY(1.1f).setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The view's animator keeps its listener for later animations, so it is cleared at
                // the end of each phase. Otherwise any later animate() call on this view would
                // fire these callbacks again.
                animate().setListener(null);
                animate().scaleX(1f).scaleY(1f).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        animate().setListener(null);
                        if (listener != null) {
                            listener.onFlashEnd();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (needBubble) {
            // For a height of 40 the radius is 5 and the centre is (width − 5, 5), so the circle
            // touches the top and right edges.
            float radius = getHeight() / 8f;
            canvas.drawCircle(getWidth() - radius, radius, radius, bubblePaint);
        }
    }
}
