package com.selnorex.gl.texture;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

final class TextureUtils {
    static int createTexture(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        // Default wrap mode 33071 is GL_CLAMP_TO_EDGE.
        return createTexture(bitmap, 33071);
    }

    static int createTexture(Bitmap bitmap, int i) {
        int[] iArr = new int[1];
        GLES20.glGenTextures(1, iArr, 0);
        if (iArr[0] == 0) {
            return 0;
        }
        GLES20.glBindTexture(3553, iArr[0]);
        // Filter 9729 is GL_LINEAR for both minification and magnification.
        setParameters(i, 9729);
        GLUtils.texImage2D(3553, 0, bitmap, 0);
        GLES20.glBindTexture(3553, 0);
        return iArr[0];
    }

    // Sets wrap mode and filter of the bound texture and builds its mipmaps
    static void setParameters(int i, int i2) {
        GLES20.glTexParameteri(3553, 10242, i);
        GLES20.glTexParameteri(3553, 10243, i);
        GLES20.glTexParameteri(3553, 10241, i2);
        GLES20.glTexParameteri(3553, 10240, i2);
        // Mipmaps are generated before any image is uploaded, so they hold no image data.
        GLES20.glGenerateMipmap(3553);
    }
}
