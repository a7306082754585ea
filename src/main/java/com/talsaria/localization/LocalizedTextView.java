package com.talsaria.localization;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that shows LocalizedStrings texts.
 */
public class LocalizedTextView extends TextView {

    public LocalizedTextView(Context context) {
        super(context);
    }

    public LocalizedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLocalizedText(String id, String defaultText) {
        setText(LocalizedStrings.getInstance().getString(id, defaultText));
    }

    /**
     * Formats the text of the id with the arguments; the text the view holds is the default
     * format.
     */
    public void setLocalizedFormat(String id, Object[] args) {
        setText(String.format(LocalizedStrings.getInstance().getString(id, getText().toString()), args));
    }
}
