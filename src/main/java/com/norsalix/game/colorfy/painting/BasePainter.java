/*
 * Base of the painters a ColoringView drives. It wires the painter to its view and activity, and
 * forwards resume and pause to the GL surface. Subclasses build their GL elements in prepare, take
 * touches in onTouchEvent and react after each frame in onDrawn.
 */
package com.norsalix.game.colorfy.painting;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import com.norsalix.game.colorfy.painting.view.ColoringView;

/**
 * A painter drawn in a ColoringView: prepare() runs on the GL thread once the surface exists,
 * and the view hands it its frames and touches.
 */
public abstract class BasePainter extends ZoomPanController {

    protected BasePainter(ColoringView view, Context context) {
        // A null view leaves the painter detached, and only an Activity context is kept as the
        // activity.
        if (view != null) {
            attachView(view);
        }
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    /**
     * Builds the GL elements; runs on the GL thread.
     */
    public abstract void prepare();

    public abstract void setReady(boolean ready);

    public boolean onTouchEvent(MotionEvent motionEvent) {
        // By default the painter ignores touches, so the view reports them as unhandled.
        return false;
    }

    public void onResume() {
        if (getView() instanceof GLSurfaceView) {
            ((GLSurfaceView) getView()).onResume();
        }
        // The GL thread is resumed first, so the requested frame can be drawn.
        requestRender();
    }

    /**
     * Called on the GL thread after each frame.
     */
    public void onDrawn() {
    }

    public void onPause() {
        if (getView() instanceof GLSurfaceView) {
            ((GLSurfaceView) getView()).onPause();
        }
    }
}
