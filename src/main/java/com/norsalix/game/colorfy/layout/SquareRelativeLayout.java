/*
 * A RelativeLayout that makes itself square when one of its dimensions measures zero, by reusing
 * the other dimension's spec for both.
 */
package com.norsalix.game.colorfy.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class SquareRelativeLayout
        extends RelativeLayout
{
    public SquareRelativeLayout(Context paramContext)
    {
        super(paramContext);
    }
    public SquareRelativeLayout(Context paramContext, AttributeSet paramAttributeSet)
    {
        super(paramContext, paramAttributeSet);
    }
    public SquareRelativeLayout(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
    {
        super(paramContext, paramAttributeSet, paramInt);
    }

    /**
     * getDefaultSize returns 0 for an UNSPECIFIED spec or a zero size. In that case the other
     * spec, forced to EXACTLY, is passed for both axes. For example, a 400px width with an
     * unspecified height gives 400 by 400. When both sizes are non-zero, the original specs go
     * through unchanged and the result is not forced square.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        int measuredHeight = getMeasuredHeight();
        int measuredWidth = getMeasuredWidth();
        if (measuredHeight == 0)
        {
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(widthMeasureSpec, View.MeasureSpec.EXACTLY);
            heightMeasureSpec = widthMeasureSpec;
        }
        else if (measuredWidth == 0)
        {
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(heightMeasureSpec, View.MeasureSpec.EXACTLY);
            heightMeasureSpec = widthMeasureSpec;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
