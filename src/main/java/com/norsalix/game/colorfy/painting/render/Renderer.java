/*
 * Draws the finished painting on screen. Each draw first lets its OutlineRenderer refresh the
 * offscreen texture if dirty. It then returns to the default framebuffer at full screen size and
 * draws that texture on a quad transformed by the element matrix. setTextures passes the textures
 * to the outline renderer and then builds this renderer's own program and vertex buffer, so it
 * must run before draw.
 */
package com.norsalix.game.colorfy.painting.render;

import android.opengl.GLES20;

import com.art.color.number.coloring.book.cn.R;
import com.selnorex.gl.GlRenderer;
import com.selnorex.gl.buffer.VertexBuffer;
import com.selnorex.gl.shader.ShaderProgram;
import com.selnorex.gl.texture.Texture;
import com.norsalix.game.colorfy.painting.ZoomPanController;

public final class Renderer extends Element {
    public OutlineRenderer outlineRenderer;
    private Texture texture;
    private VertexBuffer vertexBuffer;
    protected float[] texCoords = {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f};
    protected float[] vertices = {-1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f};
    private int componentCount = 2;
    int textureLoc;
    int positionLoc;
    int texCoordLoc;

    public Renderer(int size) {
        this.outlineRenderer = new OutlineRenderer(size);
    }

    @Override // com.norsalix.game.colorfy.painting.render.Element
    public final void draw() {
        this.outlineRenderer.draw();
        // Unbinding the framebuffer sends output to the screen after the offscreen pass. The
        // viewport is twice the center coordinates, which is the full surface.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, GlRenderer.centerX * 2, GlRenderer.centerY * 2);
        super.draw();
        this.vertexBuffer.bindAttribute(this.positionLoc, 2, 8, 0);
        this.vertexBuffer.bindAttribute(this.texCoordLoc, 2, 8, this.vertices.length * 4);
        ShaderProgram.setMatrixUniform(this.program.getUniformLocation("u_Matrix"), this.matrix);
        this.outlineRenderer.texture.bind(0);
        GLES20.glUniform1i(this.textureLoc, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, this.vertices.length / this.componentCount);
    }

    /**
     * Scales a copy, so the stored vertices stay at ±1 and each call is relative to them: ratio 2
     * applied twice still gives ±2.
     */
    public final void scaleVertices(float ratio) {
        float[] vs = new float[this.vertices.length];
        for (int i = 0; i < this.vertices.length; i++) {
            vs[i] = this.vertices[i] * ratio;
        }
        this.vertexBuffer.updateAll(vs, this.texCoords);
    }

    public final void resize(int x, int y) {
        this.outlineRenderer.resize(x, y);
    }

    public final void setTextures(Texture baseTexture, Texture penTexture, Texture pieceMaskTexture, Texture penMaskTexture) {
        this.outlineRenderer.setTextures(baseTexture, penTexture, pieceMaskTexture, penMaskTexture);
        createProgram(R.raw.layout_combine_texture_vertex, R.raw.layout_combine_texture_fragment);
        this.textureLoc = this.program.getUniformLocation("Texture");
        this.positionLoc = this.program.getAttribLocation("a_Position");
        this.texCoordLoc = this.program.getAttribLocation("a_TexCoord");
        this.texture = penTexture;
        this.vertexBuffer = new VertexBuffer(this.vertices, this.texCoords);
    }

    @Override // com.norsalix.game.colorfy.painting.render.Element
    public final void setRenderTarget(ZoomPanController renderTarget) {
        super.setRenderTarget(renderTarget);
        // Passing the controller down lets OutlineRenderer.resize request redraws.
        this.outlineRenderer.setRenderTarget(renderTarget);
    }

    @Override
    public final void reload() {
        // Forces the next draw to redo the outline pass even when no point was queued.
        this.outlineRenderer.dirty = true;
    }

    @Override // com.norsalix.game.colorfy.painting.render.Element
    public final void release() {
        this.outlineRenderer.release();
        this.vertexBuffer.release();
        super.release();
    }
}
