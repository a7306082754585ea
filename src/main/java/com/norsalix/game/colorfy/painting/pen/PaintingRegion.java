/*
 * Colour pen for one palette slot. A tap hit-tests the model, at the current zoom, for an
 * unpainted cell of the slot's colour at the picture point and paints it through the painter.
 * Taking the pen records the painter, makes this pen the painter's colour pen for the hint, and
 * shades its colour.
 */
package com.norsalix.game.colorfy.painting.pen;

import android.view.MotionEvent;

import com.norsalix.game.colorfy.model.picture.PaintSlot;
import com.norsalix.game.colorfy.painting.TouchController;

/**
 * A colour pen: a tap paints the nearest unpainted cell of its colour.
 */
public class PaintingRegion extends Pen {
    /** Set when a cell was painted or the selected colour changed, until the outline redraws. */
    public static boolean pieceDirty;
    /**
     * Shared by all pens, and set on every selection change.
     */
    public static boolean penDirty;
    public boolean finished;
    /** The painter that took this pen last. */
    private TouchController controller;

    public void setSlot(PaintSlot slot) {
        // The progress is bound to the same slot, so its completion follows this colour.
        this.slot = slot;
        this.progress.slot = slot;
        this.progress.color = slot.id;
    }

    @Override
    public void setSelected(boolean selected) {
        penDirty = true;
        super.setSelected(selected);
    }

    @Override
    public boolean onTap(TouchController controller, int x, int y) {
        int cell = controller.model.hitTestColor(x, y, slot.index, controller.getZoom());
        // A negative result means no cell of this colour is there, so nothing is painted.
        if (cell < 0) {
            return false;
        }
        controller.paint(slot.index, cell);
        return true;
    }

    /**
     * The unpainted cell of this colour at a screen point, or -1 when there is none or the pen is
     * not in a painter's hand.
     */
    public int indexAt(float screenX, float screenY) {
        if (controller == null || cellSize <= 0) {
            return -1;
        }
        // Uses the same screen-to-picture conversion as the painter's tap, but with this pen's own
        // offset and cell size.
        int x = (int) ((screenX - offsetX) / cellSize);
        int y = (int) ((screenY - offsetY) / cellSize);
        return controller.model.hitTestColor(x, y, slot.index, controller.getZoom());
    }

    /**
     * Paints with this pen where the touch is, as a tap on the picture does.
     */
    public void handleTouch(MotionEvent event) {
        if (controller != null) {
            controller.tap(event.getX(), event.getY());
        }
    }

    @Override
    public void onTaken(TouchController controller) {
        this.controller = controller;
        controller.colorPen = this;
        controller.showColor(slot.index);
    }
}
