/*
 * Text view that fills itself from LocalizedStrings by id, either as plain text or as a format
 * string filled with arguments. When the id is missing, it falls back to the caller's default or
 * to the text it already shows.
 */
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

    private String mDefaultFormat;
    private String mFormattedText;

    /**
     * Formats the text of the id with the arguments; the text the view held before it was
     * formatted is the default format.
     */
    public void setLocalizedFormat(String id, Object[] args) {
        String current = getText().toString();
        // The current text becomes the default format only on the first call, or when something
        // else has changed the text since the last format. Otherwise the view is showing its own
        // output. Example: "Level %d" is shown and the id has no entry. Formatting 3 shows "Level
        // 3". A second call sees "Level 3" equal to mFormattedText and keeps "Level %d", so
        // formatting 4 gives "Level 4".
        if (mDefaultFormat == null || !current.equals(mFormattedText)) {
            mDefaultFormat = current;
        }
        // String.format uses the default locale and throws when the arguments don't fit the
        // format.
        mFormattedText = String.format(LocalizedStrings.getInstance().getString(id, mDefaultFormat), args);
        setText(mFormattedText);
    }
}
