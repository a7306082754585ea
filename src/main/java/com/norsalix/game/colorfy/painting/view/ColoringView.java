/*
 * GL view that delegates to one painter. It calls prepare when the surface is created, calls
 * drawElements and then onDrawn for each frame, and forwards touches while touch is enabled. After
 * the first frame drawn for a painter, it tells the listener once, on the UI thread.
 */
package com.norsalix.game.colorfy.painting.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.selnorex.gl.GlView;
import com.norsalix.game.colorfy.painting.BasePainter;

/**
 * The GL view a painter draws in: the painter prepares its elements when the surface is
 * created, draws them each frame and, when touch is on, takes the touches.
 */
public class ColoringView extends GlView {
    private BasePainter painter;
    private CompleteListener listener;
    private boolean supportTouch = true;
    private boolean shown;

    public ColoringView(Context context) {
        this(context, null);
    }

    public ColoringView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setPixelRender(BasePainter painter) {
        this.painter = painter;
        // Resetting shown gives a new painter its own first-frame notification.
        this.shown = false;
    }

    public void setListener(CompleteListener listener) {
        this.listener = listener;
    }

    public void setSupportTouch(boolean supportTouch) {
        this.supportTouch = supportTouch;
    }

    @Override
    protected void onSurfaceCreated() {
        if (painter != null) {
            painter.prepare();
        }
    }

    @Override
    protected void onDrawFrame() {
        if (painter == null) {
            return;
        }
        painter.drawElements();
        painter.onDrawn();
        // Only the first frame posts, and the post moves the callback from the GL thread to the UI
        // thread.
        if (!shown) {
            shown = true;
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onColoringComplete();
                    }
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With touch off or no painter, the event is reported as unhandled and passes on.
        return supportTouch && painter != null && painter.onTouchEvent(event);
    }

    /**
     * The painting shows on screen: covers over it can go.
     */
    public interface CompleteListener {
        void onColoringComplete();
    }
}
