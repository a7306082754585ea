/*
 * Hint tool pen that acts as soon as it is taken. For the colour pen last in hand, it asks the
 * model for the bounds of a free cell, pans there, uses one hint and puts the colour pen back in
 * the painter's hand. Without a colour pen, a hint left or a free cell of that colour, nothing
 * happens and no hint is used.
 */
package com.norsalix.game.colorfy.painting.pen;

import com.norsalix.game.colorfy.painting.ToolStats;
import com.norsalix.game.colorfy.painting.prop.PropType;
import com.norsalix.game.colorfy.painting.TouchController;
import com.norsalix.game.colorfy.painting.tool.HintStore;

/**
 * The hint: taking it moves the picture to an unpainted cell of the colour in hand and uses one
 * hint; the colour stays in hand.
 */
public class HintPen extends Pen implements HintStore.HintCountListener {
    public HintStore store;

    public HintPen() {
        penType = 2;
    }

    /**
     * The store's count changed (used here or granted by a reward): the bound view shows it.
     */
    @Override
    public void onHintCountChanged(int count) {
        countChanged(count);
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
        // The high 32 bits of bounds become the first argument and the low 32 bits the second; a
        // value of 0 means no free cell.
        controller.panFromCenter((int) (bounds >> 32), (int) bounds);
        HintStore.addHints(-1);
        ToolStats.logEvent("tooluse", "tool_use", ToolStats.getPropName(PropType.HINT));
        countChanged(HintStore.getTotalHintCount());
        // This step comes last: taking the colour pen again makes it the pen in hand and shades
        // its colour again.
        controller.takePen(colorPen);
    }
}
