package com.qq.e.ads.splash;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.qq.e.comm.util.AdError;

import stubs.sdk.AdPlaceholder;

/**
 * Stand-in for the GDT (Tencent) ad SDK class of this name, which is not served: only the members
 * the adapters call. Fetches and shows at once: the
 * placeholder goes into the container and closes by itself after fetchDelay ms (5 s when 0).
 */
public class SplashAD {
    public SplashAD(Activity activity, final ViewGroup container, final String appId, final String posId,
                    final SplashADListener listener, int fetchDelay) {
        // Here fetchDelay sets how long the ad stays up, while in the GDT SDK it is the fetch
        // timeout, and onADTick, which counts down there, is never called here.
        final long showMillis = fetchDelay > 0 ? fetchDelay : AdPlaceholder.SPLASH_MILLIS;
        AdPlaceholder.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(posId)) {
                    listener.onNoAD(new AdError(-1, "empty app id or position id"));
                    return;
                }
                final View view = AdPlaceholder.view(container.getContext());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onADClicked();
                    }
                });
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                listener.onADPresent();
                listener.onADExposure();
                AdPlaceholder.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        container.removeView(view);
                        listener.onADDismissed();
                    }
                }, showMillis);
            }
        });
    }
}
