/*
 * Runs a callback once the pre-exit dialogs are done. None are queued, so it calls the callback
 * directly on the caller's thread.
 */
package com.norsalix.game.colorfy.helper;

import android.support.v4.app.FragmentManager;

/**
 * Shows the dialogs due before leaving a screen, then reports done.
 */
public final class DialogUtils {

    private DialogUtils() {
    }

    /**
     * No dialog is queued for the drawing screen's exit, so the callback runs at once.
     */
    public static void showThen(FragmentManager fragmentManager, Callback callback) {
        // The callback runs before this method returns; a null callback throws.
        callback.onDone();
    }

    public interface Callback {
        void onDone();
    }
}
