package com.selnorex.gl.buffer;

import android.opengl.GLES20;

import java.nio.FloatBuffer;

public final class VertexBuffer {

    private int[] bufferIds = new int[1];

    private FloatBuffer data;

    private FloatBuffer[] dataParts;

    private int totalLength;

    private boolean released;

    public VertexBuffer(float[] fArr) {
        this.data = BufferUtil.toFloatBuffer(fArr);
        generateBuffer();
        uploadData();
    }

    // Packs the first two arrays one after another into a single buffer
    public VertexBuffer(float[]... fArr) {
        this.dataParts = new FloatBuffer[2];
        this.totalLength = 0;
        for (int i = 0; i < 2; i++) {
            this.totalLength += fArr[i].length;
            this.dataParts[i] = BufferUtil.toFloatBuffer(fArr[i]);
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
        // Allocates the whole store first with no data, then fills each part at its byte offset.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, this.totalLength * 4, null, GLES20.GL_STATIC_DRAW);
        int i2 = 0;
        FloatBuffer[] floatBufferArr = this.dataParts;
        for (FloatBuffer floatBuffer : floatBufferArr) {
            // Parts follow each other: e.g. 8 and 12 floats land at byte 0 and byte 32.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, i2, floatBuffer.capacity() * 4, floatBuffer);
            i2 += floatBuffer.capacity() * 4;
        }
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * After release, update calls are ignored, but bindAttribute would throw since the buffer ids
     * are gone.
     */
    public final void release() {
        if (this.bufferIds != null) {
            GLES20.glDeleteBuffers(1, this.bufferIds, 0);
            this.bufferIds = null;
        }
        this.data = null;
        this.dataParts = null;
        this.released = true;
    }

    public final void bindAttribute(int i, int i2, int i3, int i4) {
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, this.bufferIds[0]);
        // Stride and offset are in bytes.
        GLES20.glVertexAttribPointer(i, i2, GLES20.GL_FLOAT, false, i3, i4);
        GLES20.glEnableVertexAttribArray(i);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    public final void update(float[] fArr) {
        if (this.released) {
            return;
        }
        // A null array or one longer than the existing buffer keeps the old contents, yet they are
        // still re-uploaded.
        if (!(this.data == null || fArr == null || fArr.length > this.data.capacity())) {
            this.data.position(0);
            this.data.put(fArr);
            this.data.position(0);
        }
        uploadData();
    }

    public final void updateAll(float[]... fArr) {
        if (this.released) {
            return;
        }
        // Each part is replaced only if the new array fits its capacity; a shorter array
        // overwrites just the leading floats.
        for (int i = 0; i < this.dataParts.length; i++) {
            if (!(this.dataParts[i] == null || fArr[i] == null || fArr[i].length > this.dataParts[i].capacity())) {
                this.dataParts[i].position(0);
                this.dataParts[i].put(fArr[i]);
                this.dataParts[i].position(0);
            }
        }
        uploadParts();
    }
}
