/*
 * Wraps a ResultCallback so that the interstitial dialog is dismissed before the result is
 * forwarded; a null inner callback is allowed.
 */
package com.talsaria.ads;

import com.norsalix.game.colorfy.dialog.InterstitialDialog;

final class DismissingCallback implements AdManager.ResultCallback {
    final InterstitialDialog dialog;
    final AdManager.ResultCallback callback;

    DismissingCallback(InterstitialDialog dialog, AdManager.ResultCallback callback) {
        this.dialog = dialog;
        this.callback = callback;
    }

    @Override
    public void onResult(boolean success) {
        dialog.dismiss();
        if (callback != null) {
            callback.onResult(success);
        }
    }
}
