package com.norsalix.game.colorfy.painting.pen;

import com.norsalix.game.colorfy.painting.TouchController;
import com.norsalix.game.colorfy.painting.tool.HintStore;

/**
 * The hint: taking it moves the picture to an unpainted cell of the colour in hand and uses one
 * hint; the colour stays in hand.
 */
public class HintPen extends Cursor2 {
    public HintStore store;

    public HintPen() {
        penType = 2;
    }

    @Override
    public PropKind getPropKind() {
        return PropKind.HINT;
    }

    @Override
    public void onTaken(TouchController controller) {
        PaintingRegion colorPen = controller.colorPen;
        if (colorPen == null || HintStore.getTotalHintCount() <= 0) {
            return;
        }
        long bounds = controller.model.getFreeCellBounds(colorPen.slot.index);
        if (bounds == 0L) {
            return;
        }
        controller.panFromCenter((int) (bounds >> 32), (int) bounds);
        HintStore.addHints(-1);
        countChanged(HintStore.getTotalHintCount());
        controller.takePen(colorPen);
    }
}
