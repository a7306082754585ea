/*
 * Wraps one GL 2D texture id made from a Bitmap, a decoded drawable resource or a raw pixel
 * buffer, where id 0 means no texture was created. bind makes it current on a chosen unit and
 * release deletes it.
 */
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

    public Texture(Bitmap bitmap, byte b) {
        this.textureIds[0] = TextureUtils.createTexture(bitmap);
    }

    public Texture(Context context, int resId, int wrapMode, BitmapFactory.Options options) {
        Bitmap decodeResource = BitmapFactory.decodeResource(context.getResources(), resId, options);
        // A failed decode leaves id 0; otherwise the bitmap is recycled after upload, since GL
        // keeps its own copy.
        this.textureIds[0] = decodeResource == null ? 0 : TextureUtils.createTexture(decodeResource, wrapMode);
        if (decodeResource != null) {
            decodeResource.recycle();
        }
    }

    /**
     * Data is unsigned bytes and edges clamp.
     */
    public Texture(int filter, int internalFormat, int width, int height, int format, Buffer buffer) {
        int[] iArr = this.textureIds;
        int[] iArr2 = new int[1];
        GLES20.glGenTextures(1, iArr2, 0);
        iArr[0] = iArr2[0] == 0 ? 0 : iArr2[0];
        if (this.textureIds[0] != 0) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
            TextureUtils.setParameters(GLES20.GL_CLAMP_TO_EDGE, filter);
            // A null buffer allocates the texture without filling it.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, buffer);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }

    public final void release() {
        // The id stays in textureIds, and GL ignores deleting 0.
        GLES20.glDeleteTextures(1, this.textureIds, 0);
    }

    public final void bind(int unit) {
        // unit is a zero-based texture unit index.
        GLES20.glActiveTexture(unit + GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[0]);
    }
}
