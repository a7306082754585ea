/*
 * Receives the outcome of an asynchronous bitmap load: either the bitmap or a failure.
 */
package net.vallara.ads.common.bitmap;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onLoaded(Bitmap bitmap);

    void onFailure();
}
