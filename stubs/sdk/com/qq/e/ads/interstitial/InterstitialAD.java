package com.qq.e.ads.interstitial;

import android.app.Activity;

import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;

/**
 * Stand-in for the GDT (Tencent) ad SDK class of this name, which is not served: only the members
 * the adapters call. Loads and shows as the unified interstitial does; the listener is set after.
 */
public class InterstitialAD extends UnifiedInterstitialAD {

    public InterstitialAD(Activity activity, String appId, String posId) {
        super(activity, appId, posId, null);
    }

    public void setADListener(AbstractInterstitialADListener listener) {
        setListener(listener);
    }
}
