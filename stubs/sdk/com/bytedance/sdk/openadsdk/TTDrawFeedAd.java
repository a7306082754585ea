package com.bytedance.sdk.openadsdk;

import android.content.Context;

/**
 * Stand-in for the Pangle (Toutiao) ad SDK class of this name, which is not served: only the
 * members the adapters call.
 */
public class TTDrawFeedAd extends TTFeedAd {
    TTDrawFeedAd(Context context) {
        super(context);
    }

    /**
     * Empty in this stub; Pangle uses it to let a tap pause the video.
     */
    public void setCanInterruptVideoPlay(boolean canInterrupt) {
    }
}
