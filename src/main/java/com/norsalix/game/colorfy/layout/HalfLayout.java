package com.norsalix.game.colorfy.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class HalfLayout extends RelativeLayout
{
    public HalfLayout(Context paramContext)
    {
        super(paramContext);
    }
    public HalfLayout(Context paramContext, AttributeSet paramAttributeSet)
    {
        super(paramContext, paramAttributeSet);
    }
    public HalfLayout(Context paramContext, AttributeSet paramAttributeSet, int paramInt)
    {
        super(paramContext, paramAttributeSet, paramInt);
    }

    /**
     * Width is forced to exactly half the given height, and the incoming width spec is ignored.
     * For example, a 600px height gives a 300px width.
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(heightMeasureSpec) / 2, View.MeasureSpec.EXACTLY), heightMeasureSpec);
    }
}
