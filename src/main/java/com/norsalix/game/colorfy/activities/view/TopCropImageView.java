/*
 * Scales its drawable to cover the padded view area with the top-left corner anchored, so any
 * overflow is cut from the right or the bottom. Each constructor switches the view to matrix
 * scaling. The scale matrix is recomputed when the frame is set and again after layout.
 */
package com.norsalix.game.colorfy.activities.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class TopCropImageView extends ScaledImageView {
    public TopCropImageView(Context context) {
        super(context);
        super.setScaleType(ScaleType.MATRIX);
    }

    public TopCropImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        super.setScaleType(ScaleType.MATRIX);
    }

    public TopCropImageView(Context context, AttributeSet attributeSet, int n2) {
        super(context, attributeSet, n2);
        super.setScaleType(ScaleType.MATRIX);
    }

    private void updateScaleMatrix() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        Matrix matrix = getImageMatrix();
        int n2 = getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        int n3 = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        int n4 = drawable.getIntrinsicWidth();
        // f2 fits the height and f3 the width, and the cross-multiplied aspect test picks the
        // larger. A 100×200 view with a 100×100 image gives 20000 > 10000, so the scale is 2 and
        // 100 pixels spill off the right. A 100×400 image gives 20000, which is not greater than
        // 40000, so the scale is 1 and the bottom is cut.
        float f2 = (float) n3 / (float) drawable.getIntrinsicHeight();
        float f3 = (float) n2 / (float) n4;
        if (n4 * n3 > n2 * drawable.getIntrinsicHeight()) {
            f3 = f2;
        }
        // setScale replaces the whole matrix and adds no translation, which pins the image to the
        // top-left.
        matrix.setScale(f3, f3);
        this.setImageMatrix(matrix);
    }

    @Override
    protected void onLayout(boolean bl2, int n2, int n3, int n4, int n5) {
        super.onLayout(bl2, n2, n3, n4, n5);
        this.updateScaleMatrix();
    }

    @Override
    protected boolean setFrame(int n2, int n3, int n4, int n5) {
        // This runs before super.setFrame, while getWidth still returns the old size; the onLayout
        // pass that follows recomputes with the new size.
        this.updateScaleMatrix();
        return super.setFrame(n2, n3, n4, n5);
    }
}
