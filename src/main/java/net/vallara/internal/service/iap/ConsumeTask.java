/*
 * Consumes a one-time purchase through the billing service. begin records a Handler for the
 * calling thread and the callback, then start runs. start rejects subscriptions, asks the shared
 * BillingConnection to connect, and runs the blocking consume call on the shared worker thread.
 * The outcome is null for success or an AcbError, and it goes back through deliver, which posts to
 * the recorded handler so the callback runs on the thread that called begin. begin is the entry
 * point because start is private and relies on the fields begin sets.
 */
package net.vallara.internal.service.iap;

import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import net.vallara.common.iap.PurchaseData;
import net.vallara.common.error.AcbError;
import net.vallara.internal.service.support.AcbLogger;
import net.vallara.internal.service.support.ResultCallback;

final class ConsumeTask {
    ResultCallback<PurchaseData> callback;
    Handler handler;
    final PurchaseData purchase;

    ConsumeTask(PurchaseData paymentData) {
        this.purchase = paymentData;
    }

    /**
     * try consume purchase.
     *
     * @param purchase purchase to consume
     * @return null when consumed, otherwise the AcbError
     */
    private static AcbError consume(PurchaseData purchase, IInAppBillingService billingService) {
        String token = purchase.token;

        // An empty or null token fails with "missing_token" before the service is contacted.
        if (TextUtils.isEmpty(token)) {
            return new AcbError("missing_token", null);
        }
        try {
            // billing API version 3
            int response = billingService.consumePurchase(3, purchase.packageName, token);

            // Any non-zero code becomes an error keyed by BillingUtils.getResponseMessage; for
            // example 7 gives "item_already_owned", and a code outside 0 to 8 gives
            // "unknown_error".
            if ((response == 0)) {
                return null;
            }
            return new AcbError(BillingUtils.getResponseMessage(response), null);
        }
        catch (RemoteException e) {
            // A RemoteException from the service call is returned as an error carrying its message
            // instead of being thrown.
            return new AcbError("remote_exception_during_initialization", e.getMessage());
        }
    }

    private void start() {
        // Subscriptions cannot be consumed, so they are rejected before any connection is made.
        if (this.purchase.isSubscription()) {
            deliver(new AcbError("invalid_consumption_attempt", "non-consumable"), this.callback);
            return;
        }
        final BillingConnection helper = IapManager.getInstance().getHelper();
        final AcbLogger logger = new AcbLogger(helper.context, getClass().getSimpleName());
        helper.connect(new ResultCallback() {
            public final void onResult(Object data, AcbError acbError) {
                final IInAppBillingService service = (IInAppBillingService) data;
                // Any connection error is reported as "service_unavailable"; the original error is
                // not passed on.
                if (acbError != null) {
                    deliver(new AcbError("service_unavailable", null), callback);
                } else if (handler != null) {
                    new Handler(BillingUtils.getWorkerLooper()).post(new Runnable() {
                        public final void run() {
                            logger.debug("Consuming sku:", purchase.productId, "token:", purchase.token);
                            AcbError error = consume(purchase, service);
                            Object[] logArgs = new Object[1];
                            logArgs[0] = error == null ? "consumed " + purchase.productId : "consume failed " + purchase.productId + ": " + error;
                            logger.debug(logArgs);
                            deliver(error, callback);
                        }
                    });
                } else {
                        // Without a handler the consume runs on whichever thread invoked the
                        // connect callback.
                        logger.debug("Consuming sku:", purchase.productId, "token:", purchase.token);
                        AcbError error = consume(purchase, service);
                        Object[] logArgs = new Object[1];
                        logArgs[0] = error == null ? "consumed " + purchase.productId : "consume failed " + purchase.productId + ": " + error;
                        logger.debug(logArgs);
                        deliver(error, callback);
                }
            }
        });
    }

    /**
     * The callback always receives this task's purchase together with the error, where null means
     * success; a null callback drops the result.
     */
    final void deliver(final AcbError acbError, final ResultCallback<PurchaseData> resultCallback) {
        if (resultCallback != null) {
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    public final void run() {
                        resultCallback.onResult(ConsumeTask.this.purchase, acbError);
                    }
                });
            } else {
                resultCallback.onResult(this.purchase, acbError);
            }
        }
    }

    final void begin(ResultCallback<PurchaseData> resultCallback) {
        // new Handler() binds to the calling thread's Looper, so begin must be called from a
        // thread that has one, and results are delivered on that thread.
        this.handler = new Handler();
        this.callback = resultCallback;
        start();
    }
}
