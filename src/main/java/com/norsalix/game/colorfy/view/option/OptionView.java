/*
 * Builds a centred text row with 18 sp text, and 14 dp of top and bottom padding converted to
 * pixels for the device's screen density.
 */
package com.norsalix.game.colorfy.view.option;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * One row of the preview panel's options.
 */
public class OptionView extends TextView {

    public OptionView(Context context, String text) {
        super(context);
        setText(text);
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        // At a density of 2.0, 14 dp becomes 28.0, cast to 28 pixels; the cast drops any fraction.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
                context.getResources().getDisplayMetrics());
        setPadding(0, padding, 0, padding);
    }
}
