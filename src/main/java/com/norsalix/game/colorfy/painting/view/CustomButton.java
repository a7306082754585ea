/*
 * Text view button that only passes its constructors through to LocalizedTextView, so its text
 * comes from the localized strings.
 */
package com.norsalix.game.colorfy.painting.view;

import android.content.Context;
import android.util.AttributeSet;

import com.talsaria.localization.LocalizedTextView;

/**
 * A button whose text comes from the localized strings.
 */
public class CustomButton extends LocalizedTextView {

    public CustomButton(Context context) {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
