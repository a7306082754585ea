package com.selnorex.gl.shader;

import android.content.Context;
import android.opengl.GLES20;

public final class ShaderProgram {

    public final int programId;

    /**
     * Reads vertex and fragment GLSL from the two raw resource ids; needs a current GL context.
     */
    public ShaderProgram(Context context, int i, int i2) {
        String str = ShaderUtils.readRawResource(context, i);
        String str2 = ShaderUtils.readRawResource(context, i2);
        int glCreateProgram = GLES20.glCreateProgram();
        int vertexShader = ShaderUtils.compileShader(GLES20.GL_VERTEX_SHADER, str);
        int fragmentShader = ShaderUtils.compileShader(GLES20.GL_FRAGMENT_SHADER, str2);
        GLES20.glAttachShader(glCreateProgram, vertexShader);
        GLES20.glAttachShader(glCreateProgram, fragmentShader);
        GLES20.glLinkProgram(glCreateProgram);
        int[] iArr = new int[1];
        // On failure the program is deleted but its id is still stored in
        // programId.
        GLES20.glGetProgramiv(glCreateProgram, GLES20.GL_LINK_STATUS, iArr, 0);
        if (iArr[0] == 0) {
            GLES20.glDeleteProgram(glCreateProgram);
        }
        GLES20.glValidateProgram(glCreateProgram);
        // The result is not inspected.
        GLES20.glGetProgramiv(glCreateProgram, GLES20.GL_VALIDATE_STATUS, new int[1], 0);
        // Shaders can be flagged for deletion once linked; the program keeps them alive.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        this.programId = glCreateProgram;
    }

    public static void setMatrixUniform(int i, float[] fArr) {
        GLES20.glUniformMatrix4fv(i, 1, false, fArr, 0);
    }

    public final int getUniformLocation(String str) {
        return GLES20.glGetUniformLocation(this.programId, str);
    }

    public final int getAttribLocation(String str) {
        return GLES20.glGetAttribLocation(this.programId, str);
    }
}
