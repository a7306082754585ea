package com.baidu.mobads;

import android.app.Activity;
import android.text.TextUtils;

import stubs.sdk.AdPlaceholder;

/**
 * Stand-in for the Baidu ad SDK class that the adapters name h_2 (its interstitial ad); the SDK is not
 * served. Field c is the listener; field b loads (q), tells readiness (v) and shows (a) the
 * placeholder full screen; a() destroys.
 */
public class h_2 {
    public i c;
    public final Loader b = new Loader();
    private final String placementId;
    private boolean ready;

    /** What the adapter reaches through field b. */
    public final class Loader {
        public void q() {
            AdPlaceholder.post(new Runnable() {
                @Override
                public void run() {
                    if (c == null) {
                        return;
                    }
                    if (TextUtils.isEmpty(placementId)) {
                        c.e();
                    } else {
                        ready = true;
                        c.a();
                    }
                }
            });
        }

        public boolean v() {
            return ready;
        }

        public void a(Activity activity) {
            ready = false;
            AdPlaceholder.show(activity, new Runnable() {
                @Override
                public void run() {
                    if (c != null) {
                        c.b();
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (c != null) {
                        c.c();
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    if (c != null) {
                        c.d();
                    }
                }
            });
        }
    }

    public h_2(Activity activity, String placementId) {
        this.placementId = placementId;
    }

    public void a() {
        c = null;
        ready = false;
    }
}
