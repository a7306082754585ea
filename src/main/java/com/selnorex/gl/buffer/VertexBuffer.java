/*
 * Owns one GL array buffer and client-side float copies of its contents, built from one array or
 * from two arrays packed back to back. Construction generates the buffer and uploads at once.
 * bindAttribute points an attribute at the buffer, update and updateAll overwrite the copies and
 * upload again, and release deletes the buffer, after which updates return early. Each upload
 * binds the buffer and rebinds 0 afterwards.
 */
package com.selnorex.gl.buffer;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public final class VertexBuffer {

    private int[] bufferIds = new int[1];

    private FloatBuffer data;

    private FloatBuffer[] dataParts;

    private int totalLength;

    private boolean released;

    public VertexBuffer(float[] values) {
        this.data = BufferUtil.toFloatBuffer(values);
        generateBuffer();
        uploadData();
    }

    // Packs the first two arrays one after another into a single buffer
    public VertexBuffer(float[]... parts) {
        // parts needs at least two arrays, and any beyond two are ignored; arrays of 8 and 12
        // floats give totalLength 20.
        this.dataParts = new FloatBuffer[2];
        this.totalLength = 0;
        for (int i = 0; i < 2; i++) {
            this.totalLength += parts[i].length;
            this.dataParts[i] = BufferUtil.toFloatBuffer(parts[i]);
        }
        generateBuffer();
        uploadParts();
    }

    private void generateBuffer() {
        GLES20.glGenBuffers(this.bufferIds.length, this.bufferIds, 0);
    }

    private void uploadData() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.bufferIds[0]);
        // Size is in bytes (floats x 4).
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, this.data.capacity() * 4, this.data, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    private void uploadParts() {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.bufferIds[0]);
        // Allocates totalLength * 4 empty bytes, then copies each part at a growing byte offset:
        // for 8 and 12 floats, at 0 and 32 into 80 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, this.totalLength * 4, null, GLES20.GL_STATIC_DRAW);
        int offset = 0;
        FloatBuffer[] floatBufferArr = this.dataParts;
        for (FloatBuffer floatBuffer : floatBufferArr) {
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, offset, floatBuffer.capacity() * 4, floatBuffer);
            offset += floatBuffer.capacity() * 4;
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public final void release() {
        if (this.bufferIds != null) {
            GLES20.glDeleteBuffers(1, this.bufferIds, 0);
            // Cleared so a second release deletes nothing; bindAttribute reads it and so must come
            // before release.
            this.bufferIds = null;
        }
        this.data = null;
        this.dataParts = null;
        this.released = true;
    }

    public final void bindAttribute(int location, int size, int stride, int offset) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.bufferIds[0]);
        // Stride and offset are in bytes.
        GLES20.glVertexAttribPointer(location, size, GLES20.GL_FLOAT, false, stride, offset);
        GLES20.glEnableVertexAttribArray(location);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public final void update(float[] values) {
        if (this.released) {
            return;
        }
        // Arrays that are too long are skipped, yet the old data is uploaded again; shorter ones
        // replace only a prefix, so 8 values into capacity 12 leave the last 4.
        if (!(this.data == null || values == null || values.length > this.data.capacity())) {
            this.data.position(0);
            this.data.put(values);
            this.data.position(0);
        }
        // Only for buffers from the single-array constructor, since data stays null otherwise;
        // updateAll likewise needs the two-array form.
        uploadData();
    }

    public final void updateAll(float[]... parts) {
        if (this.released) {
            return;
        }
        for (int i = 0; i < this.dataParts.length; i++) {
            if (!(this.dataParts[i] == null || parts[i] == null || parts[i].length > this.dataParts[i].capacity())) {
                this.dataParts[i].position(0);
                this.dataParts[i].put(parts[i]);
                this.dataParts[i].position(0);
            }
        }
        uploadParts();
    }
}
