/*
 * Callback that receives a new width and height as two ints.
 */
package com.norsalix.game.colorfy.f.listener;

public interface SizeChangeListener {

    void onSizeChanged(int width, int height);
}
