/*
 * Maps a dialog type to the notice shown before an interstitial.
 */
package com.norsalix.game.colorfy.dialog;

/**
 * Makes the dialog of a given type that goes before an interstitial; type 0 is none.
 */
public final class DialogFactory {
    public static final int TYPE_NONE = 0;
    public static final int TYPE_NOTICE = 1;

    /** Null for a type without a dialog. */
    public static InterstitialDialog create(int type, int delayMillis) {
        // Every type other than TYPE_NOTICE gives null, TYPE_NONE and unknown values alike. For
        // example, create(1, 800) returns a notice with an 800 ms delay.
        if (type != TYPE_NOTICE) {
            return null;
        }
        InterstitialDialog dialog = new InterstitialDialog();
        dialog.delayMillis = delayMillis;
        return dialog;
    }
}
