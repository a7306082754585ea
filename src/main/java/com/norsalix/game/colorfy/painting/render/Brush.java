/*
 * Renders queued pen positions into an offscreen texture used by OutlineRenderer. Callers queue
 * x,y pairs with addPoint. draw drains the pairs under the object lock and, for each pair, draws a
 * full-screen quad into sourceTexture through a framebuffer that must be assigned from outside.
 * Each pass sets the pair as the Pen and Piece uniforms and samples the two mask textures.
 * bindLocations creates sourceTexture, queues one (-1, -1) pass and must run before the first
 * draw.
 */
package com.norsalix.game.colorfy.painting.render;

import android.opengl.GLES20;

import com.art.color.number.coloring.book.cn.R;
import com.selnorex.gl.buffer.BufferUtil;
import com.selnorex.gl.buffer.Framebuffer;
import com.selnorex.gl.buffer.VertexBuffer;
import com.selnorex.gl.texture.Texture;

import java.nio.FloatBuffer;
import java.util.ArrayList;

public final class Brush extends Element {
    Texture sourceTexture;
    public Framebuffer framebuffer;
    private int width;
    private int height;
    private VertexBuffer vertexArray;
    private Texture texture;
    private Texture penTexture;
    protected float[] vertices = {-1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f};
    protected float[] texCoords = {0.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 1.0f, 1.0f, 0.0f};
    float penY = -1.0f;
    float penX = -1.0f;
    boolean dirty = true;
    /**
     * A flat list of alternating x and y values. Pairs are always added and removed together under
     * the object lock.
     */
    ArrayList<Integer> pendingPoints = new ArrayList<>();
    private int componentCount = 2;
    private int penLoc;
    private int pieceLoc;
    private int pieceMaskLoc;
    private int penMaskLoc;
    public boolean clearPending = true;
    protected FloatBuffer texCoordBuffer = BufferUtil.toFloatBuffer(this.texCoords);
    protected FloatBuffer vertexBuffer = BufferUtil.toFloatBuffer(this.vertices);

    /**
     * pieceTexture is sampled as PieceMask on unit 0, and penTexture as PenMask on unit 1.
     */
    public Brush(Texture penTexture, Texture pieceTexture, int size) {
        this.texture = pieceTexture;
        this.penTexture = penTexture;
        this.width = size;
        this.height = size;
        this.vertexArray = new VertexBuffer(this.vertices, this.texCoords);
        createProgram(R.raw.matrix_filter_vertex, R.raw.matrix_filter_fragment);
    }

    @Override
    public final void draw() {
        // When nothing has been queued since the last draw, the texture keeps its previous
        // contents and no GL work is done.
        if (!this.dirty) {
            return;
        }
        synchronized (this) {
            while (this.pendingPoints.size() != 0) {
                this.penX = this.pendingPoints.remove(0).intValue();
                this.penY = this.pendingPoints.remove(0).intValue();
                this.framebuffer.bind();
                Framebuffer.attachTexture(this.sourceTexture.textureIds[0]);
                GLES20.glViewport(0, 0, this.width, this.height);

                // Only the first pass after clearPending is set clears the target, so later pairs
                // draw over earlier results.
                if (this.clearPending) {
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
                    this.clearPending = false;
                }


                super.draw();
                int positionLoc = this.program.getAttribLocation("a_Position");
                int texCoordLoc = this.program.getAttribLocation("a_TexCoord");
                this.vertexArray.bindAttribute(positionLoc, 2, 8, 0);
                this.vertexArray.bindAttribute(texCoordLoc, 2, 8, this.vertices.length * 4);
                this.texture.bind(0);
                GLES20.glUniform1i(this.pieceMaskLoc, 0);
                this.penTexture.bind(1);
                GLES20.glUniform1i(this.penMaskLoc, 1);
                GLES20.glUniform1f(this.penLoc, this.penX);
                GLES20.glUniform1f(this.pieceLoc, this.penY);
                GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, this.vertices.length / this.componentCount);
            }
        }
        this.dirty = false;
    }

    public final void addPoint(int x, int y) {

        synchronized (this) {
            this.pendingPoints.add(x);
            this.pendingPoints.add(y);
        }
        this.dirty = true;
    }

    public final void bindLocations() {
        // The target is a width-by-height RGBA texture with nearest filtering and no initial data.
        // Queuing (-1, -1) makes the next draw clear it and run one pass.
        this.sourceTexture = new Texture(GLES20.GL_NEAREST, GLES20.GL_RGBA, this.width, this.height, GLES20.GL_RGBA, null);
        this.penMaskLoc = this.program.getUniformLocation("PenMask");
        this.pieceMaskLoc = this.program.getUniformLocation("PieceMask");
        this.penLoc = this.program.getUniformLocation("Pen");
        this.pieceLoc = this.program.getUniformLocation("Piece");
        addPoint(-1, -1);
    }

    @Override // com.norsalix.game.colorfy.painting.render.Element
    public final void release() {
        this.sourceTexture.release();
        this.vertexArray.release();
        this.vertexBuffer = null;
        this.texCoordBuffer = null;
        super.release();
    }


}
