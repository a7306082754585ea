/*
 * Gives the first firstCount adapter positions of a RecyclerView a top offset of firstSpacing;
 * every other offset is spacing, which the constructor fixes at 0.
 */
package com.norsalix.game.colorfy.activities.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int firstCount;
    private int spacing;
    private int firstSpacing;

    public SpacingItemDecoration(int firstCount, int firstSpacing) {
        this.firstCount = firstCount;
        this.spacing = 0;
        this.firstSpacing = firstSpacing;
    }

    @Override
    public final void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerView.State state) {
        super.getItemOffsets(rect, view, recyclerView, state);
        int n = recyclerView.getChildAdapterPosition(view);
        // With firstCount 2 and firstSpacing 16, positions 0 and 1 get 16 pixels on top and
        // position 2 gets 0. A view with no adapter position (-1) also takes firstSpacing whenever
        // firstCount is positive.
        rect.top = n < firstCount ? firstSpacing : spacing;
        rect.left = spacing;
        rect.right = spacing;
    }
}
