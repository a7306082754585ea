/*
 * Localized text view whose text size scales with the screen. The base size is multiplied by
 * screen width over design width, or, when no design width is set, by content height over design
 * height. The values come from layout attributes, so the one-argument constructor leaves the size
 * unchanged.
 */
package com.norsalix.game.colorfy.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.talsaria.localization.LocalizedTextView;
import com.norsalix.game.colorfy.ResourceIds;
import com.norsalix.game.colorfy.util.ScreenUtils;

public class ScaledTextView extends LocalizedTextView {

    private float baseTextSize;
    private float designWidth;
    private float designHeight;

    public ScaledTextView(Context context) {
        super(context);
        applyScaledTextSize();
    }

    public ScaledTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ScaledTextView);
        // Indices 2, 1 and 0 hold the base size, the design width and the design height.
        baseTextSize = a.getFloat(2, 0.0f);
        designWidth = a.getFloat(1, 0.0f);
        designHeight = a.getFloat(0, 0.0F);
        a.recycle();

        applyScaledTextSize();
    }

    private void applyScaledTextSize() {
        if (baseTextSize > 0.0f) {
            float scale = 0.0f;
            // Width takes priority; design height is used only when design width is absent or not
            // positive.
            if (designWidth > 0.0f) {
                scale = ScreenUtils.getScreenWidth() / designWidth;
            } else if (designHeight > 0.0F) {
                // For base 40 and design height 1280 with a content height of 1920, the scale is
                // 1.5 and the size becomes 60 pixels.
                scale = ScreenUtils.getContentHeight() / designHeight;
            }
            setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * scale);
        }
    }
}
