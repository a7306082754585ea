/*
 * Base type that holds a sku, a purchase time and a verify state for its subclasses;
 * isSubscription is true only when the sku itself equals "subs", ignoring case.
 */
package net.vallara.internal.service.iap;

import net.vallara.common.iap.PurchaseSupport;

public abstract class TransactionBase {
    protected String sku;
    protected long purchaseTime;
    protected PurchaseSupport.VerifyState state;

    protected final void setPurchaseTime(long time) {
        this.purchaseTime = time;
    }

    protected final void setState(PurchaseSupport.VerifyState state) {
        this.state = state;
    }

    protected final boolean isSubscription() {
        return "subs".equalsIgnoreCase(this.sku);
    }
}
