/*
 * Builds the list of pens shown in the colouring palette, one per colour slot of a PaintModel, and
 * binds each pen to a PaintColorView cell of a fixed size. The list is filled once in the
 * constructor. When animation is enabled, unfinished pens are kept ahead of finished ones. The
 * hosting code reads and writes the public fields: selectedPosition hides the matching cell, and
 * brushPenListener is handed to every view holder when it is created.
 */
package com.norsalix.game.colorfy.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.art.color.number.coloring.book.cn.R;
import com.norsalix.game.colorfy.AnimationConfig;
import com.norsalix.game.colorfy.config.RemoteConfig;
import com.norsalix.game.colorfy.model.paint.PaintModel;
import com.norsalix.game.colorfy.model.picture.PaintSlot;
import com.norsalix.game.colorfy.painting.pen.Pen;
import com.norsalix.game.colorfy.painting.pen.PaintingRegion;
import com.norsalix.game.colorfy.painting.pen.PenFactory;
import com.norsalix.game.colorfy.painting.view.PaintColorView;
import com.norsalix.game.colorfy.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;

public final class ColorPaletteAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public PaintColorView.BrushPenItemListener brushPenListener;
    /**
     * -1 means no pen is selected, so every cell is shown.
     */
    public int selectedPosition = -1;
    /**
     * Filled by populateItems in slot order, except for the animation-driven reordering.
     * findPosition and binding both index into this list.
     */
    public List<Pen> items = new ArrayList<>();
    private Context context;

    private int penWidth;
    private int penHeight;

    public ColorPaletteAdapter(Context context, PaintModel paintModel) {
        this.context = context;
        // Both sizes are read once here and then given to every cell in onCreateViewHolder.
        this.penWidth = context.getResources().getDimensionPixelSize(R.dimen.pen_width);
        this.penHeight = context.getResources().getDimensionPixelSize(R.dimen.pen_height);
        populateItems(paintModel);
    }

    private void populateItems(PaintModel model) {
        List<PaintSlot> slots = model.getColorRegions();
        int slotCount = slots.size();

        ScreenUtils.refreshScreenMetrics();

        int finished = 0;

        for (int i = 0; i < slotCount; i++) {
            PaintingRegion region = PenFactory.create(PaintingRegion.class);
            region.setSlot(slots.get(i));
            // A finished pen always goes to the tail. For example, slots [A done, B open, C open,
            // D done] with animation on give A at 0, then B at 1-1=0, then C at 2-1=1, then D at
            // the tail, so the list is [B, C, A, D].
            if (region.slot.isComplete()) {
                region.finished = true;
                finished++;

                items.add(region);
            } else {
                // With animation off, pens keep plain slot order whether finished or not.
                if (!AnimationConfig.isEnabled()) {
                    items.add(region);
                } else {
                    // keep unfinished pens ahead of the finished ones
                    items.add(items.size() - finished, region);
                }
            }
        }

        RemoteConfig.isTrackingOff();
    }

    /**
     * Scans linearly and returns the index of the first pen whose slot id matches, or -1 when none
     * does. The index reflects the reordered list, not the slot order.
     */
    public int findPosition(int id) {
        for (int i = 0; i < items.size(); i++) {
            Pen cursor = items.get(i);
            if (cursor.slot.id == id) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position is taken from the holder rather than from the parameter, so binding follows
        // the holder's current place in the adapter.
        int pos = holder.getAdapterPosition();
        ColorPaletteViewHolder colorPaletteViewHolder = (ColorPaletteViewHolder) holder;
        Pen cursor = items.get(pos);
        colorPaletteViewHolder.colorView.setPen(cursor);
        // INVISIBLE rather than GONE keeps the selected cell's space, so the other cells do not
        // shift.
        colorPaletteViewHolder.colorView.setVisibility((pos == selectedPosition) ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.coloring_palette_item, parent, false);
        // Forces every cell to the pen_width by pen_height size read in the constructor, whatever
        // the inflated layout declares.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(penWidth, penHeight);
        view.setLayoutParams(params);

        return new ColorPaletteViewHolder(view);
    }

    final class ColorPaletteViewHolder extends RecyclerView.ViewHolder {
        PaintColorView colorView;

        @SuppressLint("ClickableViewAccessibility")
        ColorPaletteViewHolder(View itemView) {
            super(itemView);
            colorView = (PaintColorView) itemView.findViewById(R.id.color_index);
            // The listener is copied when the holder is built. brushPenListener must therefore be
            // set before the RecyclerView creates holders, and later changes do not reach holders
            // that already exist.
            colorView.setBrushPenItemListener(brushPenListener);
        }
    }
}
