package com.selnorex.gl.buffer;

import android.opengl.GLES20;

public final class Framebuffer {

    /**
     * Holds one framebuffer name generated at construction; needs a current GL context.
     */
    public int[] framebufferIds = new int[1];

    // Attaches a 2D texture as the color attachment of the bound framebuffer
    public static void attachTexture(int i) {
        // 36160 is GL_FRAMEBUFFER, 36064 GL_COLOR_ATTACHMENT0 and 3553 GL_TEXTURE_2D, mip level 0.
        GLES20.glFramebufferTexture2D(36160, 36064, 3553, i, 0);
    }

    public Framebuffer() {
        GLES20.glGenFramebuffers(1, this.framebufferIds, 0);
    }

    public final void bind() {
        GLES20.glBindFramebuffer(36160, this.framebufferIds[0]);
    }
}
