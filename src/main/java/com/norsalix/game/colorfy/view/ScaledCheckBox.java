/*
 * Check box whose text size scales with screen width: a base size written for a design width is
 * multiplied by screen width over design width. Both values come from layout attributes. If either
 * is absent or not positive, the normal text size stays, and the one-argument constructor always
 * keeps it.
 */
package com.norsalix.game.colorfy.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;
import android.util.TypedValue;

import com.norsalix.game.colorfy.ResourceIds;
import com.norsalix.game.colorfy.util.ScreenUtils;

public class ScaledCheckBox extends AppCompatCheckBox {

    private float baseTextSize;
    private float designWidth;

    public ScaledCheckBox(Context context) {
        super(context);
        applyScaledTextSize();
    }

    public ScaledCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ScaledCheckBox);
        // Index 1 holds the base size and index 0 the design width in the ScaledCheckBox styleable
        // array.
        baseTextSize = a.getFloat(1, 0.0f);
        designWidth = a.getFloat(0, 0.0f);
        a.recycle();

        applyScaledTextSize();
    }

    private void applyScaledTextSize() {
        if (baseTextSize > 0.0f && designWidth > 0.0f) {
            float scale = ScreenUtils.getScreenWidth() / designWidth;
            // For base 30 and design width 720 on a screen 1080 pixels wide, the size is 45;
            // COMPLEX_UNIT_PX applies it as raw pixels, not sp.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, baseTextSize * scale);
        }
    }
}
