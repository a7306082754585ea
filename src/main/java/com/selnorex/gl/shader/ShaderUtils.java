/*
 * Compiles GLSL shaders and reads raw resource text for ShaderProgram.
 */
package com.selnorex.gl.shader;

import android.content.Context;
import android.opengl.GLES20;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ShaderUtils {

    // Returns the shader handle, or 0 when creation or compilation fails
    static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        if (shader == 0) {
            // Nothing was created, so there is nothing to delete.
            return 0;
        }
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compileStatus = new int[1];
        // A failed shader is deleted so the handle does not leak.
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);
        if (compileStatus[0] == 0) {
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    static String readRawResource(Context context, int resId) {
        StringBuilder sb = new StringBuilder();
        try {
            InputStream openRawResource = context.getResources().openRawResource(resId);
            // Uses the platform default charset.
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(openRawResource));
            // readLine drops line ends, so a newline is appended after every line, Windows line
            // ends included, and the text always ends in a newline.
            while (true) {
                String readLine = bufferedReader.readLine();
                if (readLine == null) {
                    break;
                }
                sb.append(readLine);
                sb.append("\n");
            }
            bufferedReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
}
