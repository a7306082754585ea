/*
 * Renders frames for a GLSurfaceView. Each surface change resets the viewport, the blend mode and
 * an orthographic projection and publishes the surface geometry in static fields, and then every
 * callback is passed on to an optional SurfaceListener. The static fields are shared by all
 * instances and written on the GL thread, so they hold the last surface seen and have meaning only
 * after the first onSurfaceChanged.
 */
package com.selnorex.gl;

import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public final class GlRenderer implements GLSurfaceView.Renderer {

    /**
     * Recorded in onSurfaceCreated and null until a surface exists.
     */
    public static Thread glThread;

    public static Point center;

    public static float halfShortSide;

    public static int centerX;

    public static int centerY;

    public static float[] projectionMatrix = {1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f};

    /**
     * Set on each drawn frame and never cleared here.
     */
    public static boolean frameDrawn = false;

    SurfaceListener listener;

    public interface SurfaceListener {
        void onSurfaceCreated();

        void onSurfaceChanged(int width, int height);

        void onDrawFrame();
    }

    @Override
    public final void onDrawFrame(GL10 gl10) {
        frameDrawn = true;
        GLES20.glClearColor(251.0f, 251.0f, 251.0f, 1.0f);
        // Depth and stencil are not cleared.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        if (this.listener != null) {
            this.listener.onDrawFrame();
        }
    }

    @Override
    public final void onSurfaceChanged(GL10 gl10, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        // Integer halves, so odd sizes round down: width 1081 gives centerX 540.
        centerX = width / 2;
        centerY = height / 2;
        // For 1080x1920 aspect = 1920/1080 ≈ 1.78 and halfShortSide = 540.
        float longSide = (float) (width > height ? width : height);
        float shortSide = (float) (width > height ? height : width);
        float aspect = longSide / shortSide;
        halfShortSide = shortSide / 2.0f;
        center = new Point(centerX, centerY);
        Matrix.setIdentityM(projectionMatrix, 0);
        // The short side spans [-1, 1], the long side is stretched by the aspect ratio
        if (width > height) {
            Matrix.orthoM(projectionMatrix, 0, -aspect, aspect, -1.0f, 1.0f, -1.0f, 1.0f);
        } else {
            Matrix.orthoM(projectionMatrix, 0, -1.0f, 1.0f, -aspect, aspect, -1.0f, 1.0f);
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        // Source colour is added unscaled, so drawn colours are expected to be premultiplied by
        // alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Runs last so the listener sees the new viewport, projection and centre values.
        if (this.listener != null) {
            this.listener.onSurfaceChanged(width, height);
        }
    }

    @Override
    public final void onSurfaceCreated(GL10 gl10, EGLConfig eGLConfig) {
        glThread = Thread.currentThread();
        if (this.listener != null) {
            this.listener.onSurfaceCreated();
        }
    }
}
