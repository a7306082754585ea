/*
 * Base of every pen. It holds the screen placement the zoom controller writes, the palette slot if
 * there is one, the selection state and the listeners a view binds. A painter calls onTaken when
 * the pen is taken and onTap for each tap in picture units, and the defaults do nothing and report
 * no change. Tool subclasses report their remaining uses through countChanged, and Progress
 * carries paint notifications for each colour.
 */
package com.norsalix.game.colorfy.painting.pen;

import com.norsalix.game.colorfy.model.paint.PaintChangeListener;
import com.norsalix.game.colorfy.model.picture.PaintSlot;
import com.norsalix.game.colorfy.painting.TouchController;

import java.util.ArrayList;
import java.util.List;

/**
 * The pen the user holds: a colour of the palette or a tool. The zoom/pan controller keeps the
 * picture's place on screen in offsetX, offsetY (screen pixels of the picture's corner) and
 * cellSize (screen pixels per picture unit).
 */
public class Pen {
    public float offsetX;
    public float offsetY;
    public float cellSize;
    public PaintSlot slot;
    /**
     * Pen kind code: BombPen sets 1 and HintPen sets 2; for other pens it stays 0.
     */
    public int penType;
    public final Progress progress = new Progress();
    /**
     * A no-op default, so callers can perform it without a null check.
     */
    public Action doubleTapAction = new Action() {
        @Override
        public void perform() {
        }
    };
    private boolean selected;
    private PenChangeListener changeListener;
    private PenBindListener bindListener;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        // The selection is mirrored onto the slot when the pen has one.
        if (slot != null) {
            slot.selected = selected;
        }
        if (changeListener != null) {
            changeListener.onPenStateChanged();
        }
    }

    public int getColor() {
        // Returns 0 for a pen without a slot, such as a tool.
        return slot == null ? 0 : slot.color;
    }

    public PropKind getPropKind() {
        // null marks a pen that is no tool; BombPen and HintPen return their own kind.
        return null;
    }

    public PenChangeListener getChangeListener() {
        return changeListener;
    }

    public void setChangeListener(PenChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public void setBindListener(PenBindListener bindListener) {
        this.bindListener = bindListener;
    }

    /**
     * Tells the bound view the pen's new count of uses.
     */
    protected final void countChanged(int count) {
        // With no view bound, the count is dropped.
        if (bindListener != null) {
            bindListener.onCountChanged(count);
        }
    }

    /**
     * The user tapped the picture at (x, y) in picture space while holding this pen. Returns
     * whether the picture changed.
     */
    public boolean onTap(TouchController controller, int x, int y) {
        return false;
    }

    /**
     * The user took this pen.
     */
    public void onTaken(TouchController controller) {
    }

    /**
     * How far the colour of this pen is painted; listeners hear of every painted cell.
     */
    public static final class Progress {
        public int color;
        PaintSlot slot;
        private final List<PaintChangeListener> listeners = new ArrayList<>();

        public boolean isComplete() {
            // Returns false while no slot is bound.
            return slot != null && slot.isComplete();
        }

        public void addListener(PaintChangeListener listener) {
            listeners.add(listener);
        }

        public void notifyChanged() {
            // Iterates over a copy, so a listener that adds listeners during onChange does not
            // break the loop.
            for (PaintChangeListener listener : new ArrayList<>(listeners)) {
                listener.onChange();
            }
        }
    }

    public interface Action {
        void perform();
    }

    public interface PenChangeListener {
        void onPenRefresh();

        void onPenStateChanged();
    }

    public interface PenBindListener {
        void onCountChanged(int count);
    }
}
