/*
 * Adds nothing to UnScrollingViewPage; both constructors hand their arguments straight to it, so
 * layouts can declare the pager by this name.
 */
package com.norsalix.game.colorfy.activities.main;

import android.content.Context;
import android.util.AttributeSet;

import com.norsalix.game.colorfy.layout.UnScrollingViewPage;

public class MainViewPager extends UnScrollingViewPage {
    public MainViewPager(Context context) {
        super(context);
    }

    public MainViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
