/*
 * Holds one fixed 512 x 512 ARGB_8888 image as raw bytes behind a lock, and copies it into a
 * reused Bitmap only when the dirty flag says the bytes have changed.
 */
package com.norsalix.game.colorfy.model.picture;

import android.graphics.Bitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

final public class PixelBuffer {
    public ByteBuffer buffer = null;
    public boolean dirty = false;
    public Lock lock = null;
    public String name;
    Bitmap bitmap;
    private int width;
    private int height;
    private byte[] pixels;

    PixelBuffer(String name) {
        // 512 x 512 ARGB_8888 pixels
        pixels = new byte[512 * 512 * 4];
        buffer = ByteBuffer.wrap(pixels);
        lock = new ReentrantLock();
        width = 512;
        height = 512;
        this.name = name;
        ((Buffer) buffer).position(0);
    }

    public Bitmap getBitmap() {
        // If dirty has never been set, this returns null because no bitmap has been created yet.
        if (!dirty) {
            return bitmap;
        }
        dirty = false;
        if(bitmap == null) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        try {
            lock.lock();
            ((Buffer) buffer).position(0);
            bitmap.copyPixelsFromBuffer(buffer);
        }finally {
            lock.unlock();
        }
        return bitmap;
    }
}
