/*
 * Links a GL program from two raw shader resources. The sources are read and compiled through
 * ShaderUtils, then attached, linked and validated, and programId then serves the uniform and
 * attribute lookups.
 */
package com.selnorex.gl.shader;

import android.content.Context;
import android.opengl.GLES20;

public final class ShaderProgram {

    public final int programId;

    public ShaderProgram(Context context, int vertexResId, int fragmentResId) {
        String vertexSource = ShaderUtils.readRawResource(context, vertexResId);
        String fragmentSource = ShaderUtils.readRawResource(context, fragmentResId);
        int program = GLES20.glCreateProgram();
        int vertexShader = ShaderUtils.compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = ShaderUtils.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] linkStatus = new int[1];
        // On failure the program is deleted but its id is still stored in
        // programId.
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == 0) {
            GLES20.glDeleteProgram(program);
        }
        GLES20.glValidateProgram(program);
        // The result is not inspected.
        GLES20.glGetProgramiv(program, GLES20.GL_VALIDATE_STATUS, new int[1], 0);
        // Shaders that are still attached are only flagged for deletion and are freed together
        // with the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        this.programId = program;
    }

    public static void setMatrixUniform(int location, float[] matrix) {
        // Column-major and untransposed, as android.opengl.Matrix produces.
        GLES20.glUniformMatrix4fv(location, 1, false, matrix, 0);
    }

    /**
     * Returns -1 when the name is not an active uniform; getAttribLocation does the same for
     * attributes.
     */
    public final int getUniformLocation(String name) {
        return GLES20.glGetUniformLocation(this.programId, name);
    }

    public final int getAttribLocation(String name) {
        return GLES20.glGetAttribLocation(this.programId, name);
    }
}
