/*
 * Gives grid cells spacing derived from screen width, with full gaps on the outer edges and
 * quarter gaps elsewhere.
 */
package com.norsalix.game.colorfy.activities.myart;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.norsalix.game.colorfy.util.ScreenUtils;

public final class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int spanCount;
    private int spacing;

    public GridSpacingItemDecoration(int spanCount) {
        this.spanCount = spanCount;
        // On a phone 1080 px wide the scale 28/600 gives (int)(1080 × 0.0467) = 50 px of spacing;
        // the tablet scale gives 60 px at the same width.
        double scale = ScreenUtils.isTablet() ? 0.0556640625 : 28d / 600d;
        this.spacing = (int) (ScreenUtils.getScreenWidth() * scale);
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);

        int top = this.spacing / 4;
        int bottom = this.spacing / 4;
        int left, right;

        // With two columns, column 0 gets the full gap on its left and column 1 on its right, so
        // the inner gap is two quarters. A position of -1 (no adapter position) lands in the last
        // branch.
        if (position % this.spanCount == 0) {
            left = this.spacing;
            right = this.spacing / 4;
        } else if (position % this.spanCount == 1) {
            left = this.spacing / 4;
            right = this.spacing;
        } else {
            left = this.spacing / 4;
            right = this.spacing / 4;
        }

        outRect.top = top;
        outRect.bottom = bottom;
        outRect.left = left;
        outRect.right = right;
    }

}
