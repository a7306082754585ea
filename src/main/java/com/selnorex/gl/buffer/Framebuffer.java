package com.selnorex.gl.buffer;

import android.opengl.GLES20;

public final class Framebuffer {

    /**
     * Holds one framebuffer name generated at construction; needs a current GL context.
     */
    public int[] framebufferIds = new int[1];

    // Attaches a 2D texture as the color attachment of the bound framebuffer
    public static void attachTexture(int textureId) {
        // Mip level 0.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
    }

    public Framebuffer() {
        GLES20.glGenFramebuffers(1, this.framebufferIds, 0);
    }

    public final void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferIds[0]);
    }
}
