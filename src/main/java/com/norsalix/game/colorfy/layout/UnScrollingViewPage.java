/*
 * A ViewPager whose swipe paging is off unless swipeEnabled is set to true.
 */
package com.norsalix.game.colorfy.layout;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class UnScrollingViewPage
        extends ViewPager
{
    /**
     * While false, both touch overrides return false, so the pager neither intercepts nor consumes
     * touches. Pages can still change through ViewPager methods such as setCurrentItem.
     */
    public boolean swipeEnabled = false;

    public UnScrollingViewPage(Context context)
    {
        super(context);
    }
    public UnScrollingViewPage(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        if (!this.swipeEnabled) {
            return false;
        }
        return super.onInterceptTouchEvent(event);
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        if (!this.swipeEnabled) {
            return false;
        }
        return super.onTouchEvent(event);
    }
}
