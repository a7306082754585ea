package com.norsalix.game.colorfy.painting.pen;

import com.norsalix.game.colorfy.model.picture.PaintSlot;
import com.norsalix.game.colorfy.painting.TouchController;

/**
 * A colour pen: a tap paints the nearest unpainted cell of its colour.
 */
public class PaintingRegion extends Cursor2 {
    /** Set when a cell was painted or the selected colour changed, until the outline redraws. */
    public static boolean pieceDirty;
    public static boolean penDirty;
    public boolean finished;

    public void setSlot(PaintSlot slot) {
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
        if (cell < 0) {
            return false;
        }
        controller.paint(slot.index, cell);
        return true;
    }

    @Override
    public void onTaken(TouchController controller) {
        controller.colorPen = this;
        controller.showColor(slot.index);
    }
}
