/*
 * Base class for GL layers. It holds a shader program, a scale and offset, the matrix built from
 * them, and a controller it can ask for redraws. Subclasses call draw from their own draw to
 * refresh the matrix and select the program before binding their own buffers. They call release to
 * delete the program and mark the element disposed.
 */
package com.norsalix.game.colorfy.painting.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.selnorex.gl.GlRenderer;
import com.selnorex.gl.shader.ShaderProgram;
import com.tormerio.app.framework.AppContext;
import com.norsalix.game.colorfy.painting.ZoomPanController;

public class Element {

    protected ZoomPanController renderTarget;
    public boolean visible = false;
    protected ShaderProgram program;
    public boolean disposed = false;

    protected float baseScale = 1.0f;
    protected float scale = 1.0f;
    protected float offsetX = 0.0f;
    protected float offsetY = 0.0f;
    protected float[] matrix = new float[16];

    /**
     * The result is temp times projection, so a point is projected first and then scaled and
     * translated. With scale 2 and offsetX 0.5, a projected x of 1 becomes 2.5.
     */
    public void draw() {
        float[] tempMatrix = new float[16];

        Matrix.setIdentityM(tempMatrix, 0);
        Matrix.translateM(tempMatrix, 0, this.offsetX, this.offsetY, 0.0f);
        Matrix.scaleM(tempMatrix, 0, this.scale, this.scale, 1.0F);

        Matrix.multiplyMM(this.matrix, 0, tempMatrix, 0, GlRenderer.projectionMatrix, 0);

        if (this.program != null) {
            GLES20.glUseProgram(this.program.programId);
        }
    }

    public void setRenderTarget(ZoomPanController renderTarget) {
        this.renderTarget = renderTarget;
    }

    public void release() {
        if (this.program != null) {
            GLES20.glDeleteProgram(this.program.programId);
        }

        this.disposed = true;
    }

    /**
     * Draws again from scratch on the next frame; elements that keep a finished pass override it.
     */
    public void reload() {
    }

    public final void setScale(float scale) {
        this.scale = scale;
    }

    protected final void createProgram(int vertexShader, int fragmentShader) {
        this.program = new ShaderProgram(AppContext.getContext(), vertexShader, fragmentShader);
    }

    public final void setOffsetX(float offsetX) {
        this.offsetX = offsetX;
    }

    public final void setOffsetY(float offsetY) {
        this.offsetY = offsetY;
    }

    /**
     * Does nothing until setRenderTarget has supplied a controller.
     */
    public final void notifyRenderTarget() {
        if (this.renderTarget != null) {
            this.renderTarget.requestRender();
        }
    }
}
