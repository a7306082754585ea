package com.baidu.a.a;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import stubs.sdk.AdPlaceholder;

/**
 * Stand-in for the Baidu ad SDK class that the adapters name a_2 (the native ad loader, listener
 * a_2.a_3); the SDK is not served. A request fills with placeholder responses on the main thread.
 */
public class a_2 {
    private final String placementId;
    private final a_3 listener;

    public interface a_3 {
        void a(d reason);

        void a(List<e> responses);
    }

    public a_2(Context context, String placementId, a_3 listener) {
        this.placementId = placementId;
        this.listener = listener;
    }

    public void a(final f request) {
        AdPlaceholder.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(placementId)) {
                    listener.a(d.LOAD_AD_FAILED);
                    return;
                }
                List<e> responses = new ArrayList<>();
                for (int i = 0; i < Math.max(request.count, 1); i++) {
                    responses.add(new e());
                }
                listener.a(responses);
            }
        });
    }
}
