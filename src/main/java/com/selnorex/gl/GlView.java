/*
 * Sets up a GLSurfaceView for OpenGL ES 2.0 with a GlRenderer whose callbacks reach three empty
 * protected hooks for subclasses to override, and those hooks run on the GL thread.
 */
package com.selnorex.gl;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

public class GlView extends GLSurfaceView {
    public GlView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        setEGLContextClientVersion(2);
        // false asks for a configuration with no depth buffer.
        setEGLConfigChooser(false);
        GlRenderer renderer = new GlRenderer();
        // Forwards the renderer callbacks to the overridable hooks below
        renderer.listener = new GlRenderer.SurfaceListener() {
            @Override
            public final void onSurfaceCreated() {
                GlView.this.onSurfaceCreated();
            }

            @Override
            public final void onSurfaceChanged(int width, int height) {
                GlView.this.onSurfaceChanged(width, height);
            }

            @Override
            public final void onDrawFrame() {
                GlView.this.onDrawFrame();
            }
        };
        // The context version and config chooser must be set before setRenderer, and setRenderMode
        // only after it.
        setRenderer(renderer);
        // Frames are drawn only after requestRender or a surface change.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    protected void onSurfaceCreated() {
    }

    protected void onSurfaceChanged(int width, int height) {
    }

    protected void onDrawFrame() {
    }
}
