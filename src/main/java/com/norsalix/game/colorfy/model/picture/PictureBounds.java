/*
 * Plain holder of a picture's position and size: the offsets can be written directly, while width
 * and height can only be read from outside the package.
 */
package com.norsalix.game.colorfy.model.picture;

final public class PictureBounds {
    public int offsetX;
    public int offsetY;
    protected int width;
    protected int height;

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }
}
