/*
 * Holds a PurchaseInfo, a Handler and a Listener, and posts a runnable to the handler for a result
 * or finish only when a listener is set. toString summarizes the sku, its sku type and the
 * payload.
 */
package net.vallara.internal.service.iap;

import android.os.Handler;

import net.vallara.common.iap.PurchaseSupport;
import net.vallara.common.error.AcbError;

public class PurchaseResultNotifier {
    protected PurchaseInfo purchaseInfo;
    private Handler handler;
    private PurchaseSupport.Listener listener;

    final void onResult(final AcbError acbError, final boolean success) {
        // The handler is used only when a listener is present, so both must be set together.
        if (this.listener != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    // the error key is checked, but no listener callback is made
                    "cancelled".equals(acbError.getKey());
                }
            });
        }
    }

    final void onFinished(final boolean success) {
        if (this.listener != null) {
            this.handler.post(new Runnable() {
                public final void run() {
                    // no listener callback is made
                }
            });
        }
    }

    public String toString() {
        // Requires purchaseInfo to be set; the type prints as "subs" or "inapp" through
        // getSkuType.
        return getClass().getSimpleName() + "(sku=" + this.purchaseInfo.sku + ",type=" + this.purchaseInfo.getSkuType() + ",payload=" + this.purchaseInfo.getPayload() + ")";
    }
}
