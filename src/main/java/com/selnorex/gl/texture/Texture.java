package com.selnorex.gl.texture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.nio.Buffer;

public final class Texture {

    public int[] textureIds = new int[1];

    public Texture(Bitmap bitmap) {
        this.textureIds[0] = TextureUtils.createTexture(bitmap);
    }

    /**
     * The byte argument is not used; this behaves like the single-argument constructor.
     */
    public Texture(Bitmap bitmap, byte b) {
        this.textureIds[0] = TextureUtils.createTexture(bitmap);
    }

    public Texture(Context context, int i, int i2, BitmapFactory.Options options) {
        Bitmap decodeResource = BitmapFactory.decodeResource(context.getResources(), i, options);
        // A failed decode leaves id 0; the bitmap is recycled after upload since GL keeps its own
        // copy.
        this.textureIds[0] = decodeResource == null ? 0 : TextureUtils.createTexture(decodeResource, i2);
        if (decodeResource != null) {
            decodeResource.recycle();
        }
    }

    /**
     * i is the filter, i2/i5 the internal and pixel formats, i3 x i4 the size; data is unsigned
     * bytes and edges clamp.
     */
    public Texture(int i, int i2, int i3, int i4, int i5, Buffer buffer) {
        int[] iArr = this.textureIds;
        int[] iArr2 = new int[1];
        GLES20.glGenTextures(1, iArr2, 0);
        iArr[0] = iArr2[0] == 0 ? 0 : iArr2[0];
        if (this.textureIds[0] != 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
            TextureUtils.setParameters(GLES20.GL_CLAMP_TO_EDGE, i);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, i2, i3, i4, 0, i5, GLES20.GL_UNSIGNED_BYTE, buffer);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    public final void release() {
        GLES20.glDeleteTextures(1, this.textureIds, 0);
    }

    public final void bind(int i) {
        // i is a zero-based texture unit index.
        GLES20.glActiveTexture(i + GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
    }
}
