/*
 * Creates GL 2D textures from bitmaps and sets their sampling parameters, returning 0 when no
 * texture was made; afterwards GL_TEXTURE_2D on the active unit is left unbound.
 */
package com.selnorex.gl.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

final class TextureUtils {
    static int createTexture(Bitmap bitmap) {
        // A null bitmap returns 0 before any GL call, and the default wrap is clamp-to-edge.
        if (bitmap == null) {
            return 0;
        }
        return createTexture(bitmap, GLES20.GL_CLAMP_TO_EDGE);
    }

    static int createTexture(Bitmap bitmap, int wrapMode) {
        int[] iArr = new int[1];
        GLES20.glGenTextures(1, iArr, 0);
        if (iArr[0] == 0) {
            return 0;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, iArr[0]);
        // The same filter for both minification and magnification.
        setParameters(wrapMode, GLES20.GL_LINEAR);
        // Uploads level 0 with border 0, taking format and type from the bitmap.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        return iArr[0];
    }

    // Sets wrap mode and filter of the bound texture and builds its mipmaps
    static void setParameters(int wrapMode, int filter) {
        // S and T share one wrap mode.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapMode);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapMode);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
    }
}
