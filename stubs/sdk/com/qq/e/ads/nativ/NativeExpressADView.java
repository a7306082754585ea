package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import stubs.sdk.AdPlaceholder;

/**
 * Stand-in for the GDT (Tencent) ad SDK class of this name, which is not served: only the members
 * the adapters call. Holds the placeholder: exposed when
 * first attached, clicked when tapped.
 */
public class NativeExpressADView extends FrameLayout {
    private NativeExpressAD.NativeExpressADListener listener;

    NativeExpressADView(Context context, NativeExpressAD.NativeExpressADListener adListener) {
        super(context);
        this.listener = adListener;
        View view = AdPlaceholder.view(context);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onADClicked(NativeExpressADView.this);
                }
            }
        });
        addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        AdPlaceholder.onFirstAttach(this, new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onADExposure(NativeExpressADView.this);
                }
            }
        });
    }

    /**
     * Reports success at once without rendering, unlike the GDT SDK, which renders asynchronously
     * and can call onRenderFail.
     */
    public void render() {
        if (listener != null) {
            listener.onRenderSuccess(this);
        }
    }

    public void destroy() {
        listener = null;
    }
}
