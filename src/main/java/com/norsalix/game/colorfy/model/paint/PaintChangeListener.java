/*
 * A single callback with no arguments, telling listeners only that something changed.
 */
package com.norsalix.game.colorfy.model.paint;

public interface PaintChangeListener {
    void onChange();
}
