/*
 * A plain mutable palette entry built by create, where id starts out equal to index and delta
 * holds how many cells are painted.
 */
package com.norsalix.game.colorfy.model.picture;

/**
 * One colour of the palette: its colour, how many cells it has and how many are painted.
 */
public final class PaintSlot {
    public int index;
    public int id;
    public int color;
    public short count;
    public short delta;
    public boolean selected;

    public static PaintSlot create(int index, int color, short count) {
        PaintSlot slot = new PaintSlot();
        slot.index = index;
        slot.id = index;
        slot.color = color;
        slot.count = count;
        return slot;
    }

    public void setDelta(short delta) {
        this.delta = delta;
    }

    public boolean isComplete() {
        // Compared with >=, so a colour with zero cells is complete from the start.
        return delta >= count;
    }
}
