/*
 * Image view that darkens itself while pressed: on touch-down a translucent black filter is laid
 * over the drawn image, and on release or cancel it is removed.
 */
package com.norsalix.game.colorfy.painting.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ImageButtonView extends AppCompatImageView {
    public ImageButtonView(Context context) {
        super(context);
    }

    public ImageButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Alpha 0x99 is 153 of 255, about 60% black; SRC_ATOP limits the tint to the
                // image's own opaque pixels.
                setColorFilter(0x99000000, PorterDuff.Mode.SRC_ATOP);
                break;
            case MotionEvent.ACTION_UP:
                clearColorFilter();
                break;
            case MotionEvent.ACTION_CANCEL:
                clearColorFilter();
                break;
        }
        // Every event still goes to the default handling, so normal click behaviour keeps working.
        return super.onTouchEvent(event);
    }
}
