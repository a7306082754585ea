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
     * When one side measures 0, both sides get an EXACTLY spec built from the other side's spec,
     * which keeps the layout square. Otherwise the given specs pass through unchanged.
     */
    protected void onMeasure(int paramInt1, int paramInt2)
    {
        setMeasuredDimension(getDefaultSize(0, paramInt1), getDefaultSize(0, paramInt2));
        int i = getMeasuredHeight();
        int j = getMeasuredWidth();
        if (i == 0)
        {
            paramInt1 = View.MeasureSpec.makeMeasureSpec(paramInt1, View.MeasureSpec.EXACTLY);
            paramInt2 = paramInt1;
        }
        else if (j == 0)
        {
            paramInt1 = View.MeasureSpec.makeMeasureSpec(paramInt2, View.MeasureSpec.EXACTLY);
            paramInt2 = paramInt1;
        }
        super.onMeasure(paramInt1, paramInt2);
    }
}
