package com.baidu.mobads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import stubs.sdk.AdPlaceholder;

/**
 * Stand-in for the Baidu ad SDK class that the adapters name k (its splash ad); the SDK is not served.
 * Shows at once: the placeholder goes into the container and closes by itself after 5 s.
 */
public class k {
    public k(Activity activity, final ViewGroup container, final l listener, final String placementId) {
        AdPlaceholder.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(placementId)) {
                    listener.a("empty placement id");
                    return;
                }
                final View view = AdPlaceholder.view(container.getContext());
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.c();
                    }
                });
                container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                listener.a();
                AdPlaceholder.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        container.removeView(view);
                        listener.b();
                    }
                }, AdPlaceholder.SPLASH_MILLIS);
            }
        });
    }
}
