/*
 * Composites the painting offscreen into a square texture and can copy it back to CPU memory.
 * setTextures must run first: it builds both vertex buffers, the Brush filter that shares this
 * framebuffer, the shader and the output texture. On each render, and only when dirty, the filter
 * first draws queued points into its own texture. The output texture is then reattached and one
 * quad is drawn, mixing the pen, base and mask textures with the intensity uniform. resize queues
 * a point and requests both a redraw and a pixel read, which readPixels performs on its next call.
 */
package com.norsalix.game.colorfy.painting.render;

import android.opengl.GLES20;

import com.art.color.number.coloring.book.cn.R;
import com.selnorex.gl.buffer.Framebuffer;
import com.selnorex.gl.buffer.VertexBuffer;
import com.selnorex.gl.texture.Texture;
import com.norsalix.game.colorfy.model.picture.PixelBuffer;
import com.norsalix.game.colorfy.painting.pen.PaintingRegion;

import java.nio.Buffer;

public final class OutlineRenderer extends Element {
    private Framebuffer framebuffer;
    public Brush filter;
    Texture texture;
    private Texture baseTexture;
    private Texture penTexture;
    private Texture pieceMaskTexture;
    private Texture penMaskTexture;
    private VertexBuffer vertexBuffer;
    private VertexBuffer texCoordBuffer;
    private int height;
    private int width;
    private boolean readRequested;
    private int outlineLoc;
    private int textureLoc;
    private int pieceMaskLoc;
    private int penMaskLoc;
    private int penLoc;
    protected float[] texCoords = {0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f};
    protected float[] vertices = {-1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f};
    /**
     * Texture coordinates with v mirrored against texCoords: corner (-1, -1) samples v 0 here and
     * v 1 there. These are used for the read-back pass.
     */
    protected float[] flippedTexCoords = {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f};
    public boolean dirty = true;
    private int componentCount = 2;
    private int positionLoc;
    private int texCoordLoc;
    /**
     * Sent as the Pen uniform on each outline pass.
     */
    public float intensity = -1.0f;

    public OutlineRenderer(int size) {
        this.height = size;
        this.width = size;
    }

    private void bindVertexAttributes(boolean flipped) {
        if (flipped) {
            this.texCoordBuffer.bindAttribute(this.positionLoc, 2, 8, 0);
            this.texCoordBuffer.bindAttribute(this.texCoordLoc, 2, 8, this.vertices.length * 4);
            return;
        }
        this.vertexBuffer.bindAttribute(this.positionLoc, 2, 8, 0);
        this.vertexBuffer.bindAttribute(this.texCoordLoc, 2, 8, this.vertices.length * 4);
    }

    private void renderOutline(boolean flipped, int viewportWidth, int viewportHeight) {
        if (this.dirty) {
            boolean wasPieceDirty = PaintingRegion.pieceDirty;
            boolean wasPenDirty = PaintingRegion.penDirty;
            this.dirty = false;
            this.framebuffer.bind();
            // The filter attaches its own texture to the shared framebuffer and sets its own
            // viewport. Attaching the output texture and resetting the viewport must therefore
            // come after it.
            this.filter.draw();
            Framebuffer.attachTexture(this.texture.textureIds[0]);
            GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
            super.draw();
            bindVertexAttributes(flipped);
            // Texture units: pen texture on 0 as Texture, base on 1 as Outline, filter output on 2
            // as PieceMask, and pieceMaskTexture on 3 as PenMask.
            this.penTexture.bind(0);
            GLES20.glUniform1i(this.textureLoc, 0);
            this.baseTexture.bind(1);
            GLES20.glUniform1i(this.outlineLoc, 1);
            this.filter.sourceTexture.bind(2);
            GLES20.glUniform1i(this.pieceMaskLoc, 2);
            this.pieceMaskTexture.bind(3);
            GLES20.glUniform1i(this.penMaskLoc, 3);
            GLES20.glUniform1f(this.penLoc, this.intensity);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, this.vertices.length / this.componentCount);
            // The shared PaintingRegion flags are reset once an outline pass has drawn.
            if (PaintingRegion.pieceDirty) {
                PaintingRegion.pieceDirty = false;
            }
            if (PaintingRegion.penDirty) {
                PaintingRegion.penDirty = false;
            }
        }
    }

    @Override // com.norsalix.game.colorfy.painting.render.Element
    public final void draw() {
        renderOutline(false, this.width, this.height);
    }

    /**
     * The point goes to the filter and is drawn on the next render. readRequested makes the
     * following readPixels call copy the result.
     */
    public final void resize(int x, int y) {
        this.filter.addPoint(x, y);
        this.dirty = true;
        this.readRequested = true;
        notifyRenderTarget();
    }

    public final void setTextures(Texture baseTexture, Texture penTexture, Texture pieceMaskTexture, Texture penMaskTexture) {
        this.baseTexture = baseTexture;
        this.penTexture = penTexture;
        this.pieceMaskTexture = pieceMaskTexture;
        this.penMaskTexture = penMaskTexture;
        this.vertexBuffer = new VertexBuffer(this.vertices, this.texCoords);
        this.texCoordBuffer = new VertexBuffer(this.vertices, this.flippedTexCoords);
        this.filter = new Brush(this.pieceMaskTexture, this.penMaskTexture, this.width);
        createProgram(R.raw.layout_art_texture_vertex, R.raw.layout_art_texture_fragment);
        this.filter.bindLocations();
        this.outlineLoc = this.program.getUniformLocation("Outline");
        this.textureLoc = this.program.getUniformLocation("Texture");
        this.penMaskLoc = this.program.getUniformLocation("PenMask");
        this.pieceMaskLoc = this.program.getUniformLocation("PieceMask");
        this.penLoc = this.program.getUniformLocation("Pen");
        this.positionLoc = this.program.getAttribLocation("a_Position");
        this.texCoordLoc = this.program.getAttribLocation("a_TexCoord");
        this.framebuffer = new Framebuffer();
        this.texture = new Texture(GLES20.GL_LINEAR, GLES20.GL_RGBA, this.width, this.height, GLES20.GL_RGBA, null);
        this.framebuffer.bind();
        Framebuffer.attachTexture(this.texture.textureIds[0]);
        // Rebinding framebuffer 0 returns drawing to the screen after the output texture is
        // attached.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        this.filter.framebuffer = this.framebuffer;
        this.dirty = true;
    }

    public final boolean readPixels(PixelBuffer pixelBuffer) {
        if (!this.readRequested) {
            return false;
        }
        this.dirty = true;
        // Forcing dirty re-renders with the mirrored coordinates at 512 by 512. The framebuffer
        // stays bound, so glReadPixels reads the output texture.
        renderOutline(true, 512, 512);
        // If another thread holds the lock, false is returned and readRequested stays set, so a
        // later call renders and tries again.
        if (!pixelBuffer.lock.tryLock()) {
            return false;
        }
        try {
            ((Buffer) pixelBuffer.buffer).position(0);
            // The buffer must hold 512 × 512 × 4 = 1,048,576 bytes of RGBA.
            GLES20.glReadPixels(0, 0, 512, 512, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer.buffer);
            pixelBuffer.dirty = true;
        } finally {
            pixelBuffer.lock.unlock();
        }
        this.readRequested = false;
        return true;
    }

    @Override // com.norsalix.game.colorfy.painting.render.Element
    public final void release() {
        this.filter.release();
        this.penTexture.release();
        this.baseTexture.release();
        this.pieceMaskTexture.release();
        this.penMaskTexture.release();
        this.texture.release();
        this.vertexBuffer.release();
        GLES20.glDeleteFramebuffers(1, this.framebuffer.framebufferIds, 0);
        super.release();
    }
}
