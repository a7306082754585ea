package com.baidu.mobads;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import stubs.sdk.AdPlaceholder;

/**
 * Stand-in for the Baidu ad SDK class that the adapters name c_2 (its banner ad view); the SDK is not
 * served. It loads once a listener is set: ready with the placeholder, shown when first attached,
 * clicked when tapped.
 */
public class c_2 extends FrameLayout {
    private d_2 listener;
    private final String placementId;

    public final Destroyer b = new Destroyer();

    /** What the adapter reaches through field b. */
    public final class Destroyer {
        public void p() {
            listener = null;
        }
    }

    public c_2(Activity activity, String placementId) {
        super(activity);
        this.placementId = placementId;
        View view = AdPlaceholder.view(activity);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.b();
                }
            }
        });
        addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        AdPlaceholder.onFirstAttach(this, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.a();
                }
            }
        });
    }

    public void setListener(d_2 adListener) {
        this.listener = adListener;
        AdPlaceholder.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (TextUtils.isEmpty(placementId)) {
                    listener.c();
                } else {
                    listener.a(c_2.this);
                }
            }
        });
    }
}
