/*
 * Clips an image view to a rounded rectangle whose four corner radii and inset come from layout
 * attributes. readAttributes fills the radii from each constructor, and onLayout records the view
 * size. onDraw builds the clip path from both before the parent draws the image. No clip is
 * applied until a layout has stored a size large enough for the radii.
 */
package com.norsalix.game.colorfy.activities.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.norsalix.game.colorfy.ResourceIds;

public class RoundImageView extends ScaledImageView {
    private int cornerRadius;
    private int topLeftRadius;
    private int topRightRadius;
    private int bottomRightRadius;
    private int bottomLeftRadius;
    private int strokeWidth;
    private int defaultValue = 0;
    private int defaultStroke = 0;
    private Path clipPath = new Path();
    float viewWidth;
    float viewHeight;

    public RoundImageView(Context context) {
        this(context, null);
        readAttributes(context, null);
    }

    public RoundImageView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
        readAttributes(context, attributeSet);
    }

    public RoundImageView(Context context, AttributeSet attributeSet, int n2) {
        super(context, attributeSet, n2);
        readAttributes(context, attributeSet);
    }

    private void readAttributes(Context context, AttributeSet attributeSet) {
        // Indices into the styleable array: 3 is the shared radius; 2, 5, 4 and 1 are the
        // top-left, top-right, bottom-right and bottom-left radii; 0 is the stroke inset.
        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, ResourceIds.Styleable.RoundImageView);
        cornerRadius = typedArray.getDimensionPixelOffset(3, defaultValue);
        topLeftRadius = typedArray.getDimensionPixelOffset(2, defaultValue);
        topRightRadius = typedArray.getDimensionPixelOffset(5, defaultValue);
        bottomRightRadius = typedArray.getDimensionPixelOffset(4, defaultValue);
        bottomLeftRadius = typedArray.getDimensionPixelOffset(1, defaultValue);
        strokeWidth = typedArray.getDimensionPixelOffset(0, defaultStroke);
        // A corner value equal to the default (0) counts as unset and takes the shared radius, so
        // an explicit 0 on one corner cannot override a nonzero shared radius.
        if (defaultValue == topLeftRadius) {
            topLeftRadius = cornerRadius;
        }
        if (defaultValue == topRightRadius) {
            topRightRadius = cornerRadius;
        }
        if (defaultValue == bottomRightRadius) {
            bottomRightRadius = cornerRadius;
        }
        if (defaultValue == bottomLeftRadius) {
            bottomLeftRadius = cornerRadius;
        }
        typedArray.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Horizontal room the corners need. For example, top-left 20, bottom-left 10, top-right 30
        // and bottom-right 0 need max(20,10) + max(30,0) = 50 pixels; n3 is the same check for
        // height.
        int n2 = Math.max(topLeftRadius, bottomLeftRadius) + Math.max(topRightRadius, bottomRightRadius);
        int n3 = Math.max(topLeftRadius, topRightRadius) + Math.max(bottomLeftRadius, bottomRightRadius);
        // When the corners would overlap at the current size, clipping is skipped and the image is
        // drawn unclipped instead of with a self-crossing path.
        if ((float) n2 <= viewWidth && (float) n3 <= viewHeight) {
            clipPath.reset();
            // The path runs clockwise from the end of the top-left corner, inset by strokeWidth on
            // every side. Each corner is a quadratic curve with its control point at the inset
            // rectangle's corner, which approximates a circular arc rather than tracing one.
            clipPath.moveTo(topLeftRadius + strokeWidth, strokeWidth);
            clipPath.lineTo(viewWidth - topRightRadius - strokeWidth, strokeWidth);
            clipPath.quadTo(viewWidth - strokeWidth, strokeWidth, viewWidth - strokeWidth, topRightRadius + strokeWidth);
            clipPath.lineTo(viewWidth - strokeWidth, viewHeight - bottomRightRadius - strokeWidth);
            clipPath.quadTo(viewWidth - strokeWidth, viewHeight - strokeWidth, viewWidth - bottomRightRadius - strokeWidth, viewHeight - strokeWidth);
            clipPath.lineTo(bottomLeftRadius + strokeWidth, viewHeight - strokeWidth);
            clipPath.quadTo(strokeWidth, viewHeight - strokeWidth, strokeWidth, viewHeight - bottomLeftRadius - strokeWidth);
            clipPath.lineTo(strokeWidth, topLeftRadius + strokeWidth);
            clipPath.quadTo(strokeWidth, strokeWidth, topLeftRadius + strokeWidth, strokeWidth);
            canvas.clipPath(clipPath);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean bl2, int n2, int n3, int n4, int n5) {
        super.onLayout(bl2, n2, n3, n4, n5);
        // Cached as floats for onDraw; both stay 0 until the first layout.
        viewWidth = getWidth();
        viewHeight = getHeight();
    }
}
