/*
 * Draws a textured full-screen quad as a background layer, using a drawable bitmap decoded as
 * ARGB_8888. The constructor loads the texture, uploads positions and texture coordinates into one
 * vertex buffer and compiles the shader program. bindLocations must then run before draw. draw
 * takes its transform from Element.draw, binds the texture to unit 0 and issues six vertices.
 */
package com.norsalix.game.colorfy.painting.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import com.art.color.number.coloring.book.cn.R;
import com.selnorex.gl.buffer.VertexBuffer;
import com.selnorex.gl.shader.ShaderProgram;
import com.selnorex.gl.texture.Texture;

public final class BackgroundRenderer extends Element {
    private Texture texture;
    private VertexBuffer vertexBuffer;
    /**
     * Texture coordinates run from 0 to 58 across the quad rather than 0 to 1, so what is sampled
     * depends on the wrap mode given to Texture.
     */
    protected float[] texCoords = {0.0f, 58.0f, 0.0f, 0.0f, 58.0f, 0.0f, 0.0f, 58.0f, 58.0f, 0.0f, 58.0f, 58.0f};
    protected float[] vertices = {-1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f, -1.0f, 1.0f, 1.0f, 1.0f, -1.0f};
    private int componentCount = 2;
    private int bgLoc;
    private int positionLoc;
    private int texCoordLoc;

    public BackgroundRenderer(Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        this.texture = new Texture(context, R.drawable.highlightbg, 10497, options);
        this.vertexBuffer = new VertexBuffer(this.vertices, this.texCoords);
        createProgram(R.raw.layout_bg_texture_vertex, R.raw.layout_bg_texture_fragment);
    }

    @Override // com.norsalix.game.colorfy.painting.render.Element
    public final void draw() {
        System.currentTimeMillis();
        super.draw();
        // Each attribute is two floats with an 8-byte stride. Texture coordinates start after the
        // 12 position floats, at byte 48.
        this.vertexBuffer.bindAttribute(this.positionLoc, 2, 8, 0);
        this.vertexBuffer.bindAttribute(this.texCoordLoc, 2, 8, this.vertices.length * 4);
        ShaderProgram.setMatrixUniform(this.program.getUniformLocation("u_Matrix"), this.matrix);
        this.texture.bind(0);
        GLES20.glUniform1i(this.bgLoc, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, this.vertices.length / this.componentCount);
    }

    /**
     * Scales the stored vertices in place, so calls compound: ratio 2 applied twice leaves the
     * corners at ±4.
     */
    public final void scaleVertices(float ratio) {
        for (int i = 0; i < this.vertices.length; i++) {
            this.vertices[i] = this.vertices[i] * ratio;
        }
        this.vertexBuffer.updateAll(this.vertices, this.texCoords);
    }

    public final void bindLocations() {
        this.bgLoc = this.program.getUniformLocation("Bg");
        this.positionLoc = this.program.getAttribLocation("a_Position");
        this.texCoordLoc = this.program.getAttribLocation("a_TexCoord");
    }

    @Override // com.norsalix.game.colorfy.painting.render.Element
    public final void release() {
        this.texture.release();
        this.vertexBuffer.release();
        super.release();
    }
}
