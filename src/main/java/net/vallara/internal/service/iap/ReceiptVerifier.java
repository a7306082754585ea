/*
 * Checks a purchase receipt with a remote verification service. verifyReceipt records a Handler
 * for the calling thread, then builds a JSON request from the purchase on the shared worker thread
 * and calls sendRequest. sendRequest runs a signed POST synchronously and turns the response into
 * either a VerifyResult or an AcbError. deliver posts that outcome to the recorded handler, so the
 * callback runs on the caller's thread. The detail variant uses a separate endpoint and a smaller
 * request body.
 */
package net.vallara.internal.service.iap;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import net.vallara.common.iap.PurchaseData;
import net.vallara.common.error.AcbError;
import net.vallara.internal.service.Services;
import net.vallara.internal.service.signed.BaseRequest;
import net.vallara.internal.service.signed.SignedRequest;
import com.tormerio.commons.http.connection.HttpConnection.HttpMethod;
import net.vallara.internal.service.support.AcbLogger;
import net.vallara.internal.service.support.ResultCallback;
import net.vallara.internal.service.support.ServiceUtils;

final class ReceiptVerifier {
    ResultCallback<VerifyResult> callback;
    final Context context;
    private Handler handler;
    final AcbLogger logger;
    final PurchaseData purchase;

    /**
     * valid is true for an accepted receipt, with the server's time. A receipt the server calls
     * invalid yields valid false with time 0. extra holds the whole response JSON.
     */
    static final class VerifyResult {
        final JSONObject extra;
        final long time;
        final boolean valid;

        private VerifyResult(boolean valid, long time, JSONObject extra) {
            this.valid = valid;
            this.time = time;
            this.extra = extra;
        }

        public final String toString() {
            return getClass().getSimpleName() + "(valid=" + this.valid + ",on=" + this.time + ",extra=" + this.extra + ")";
        }
    }

    ReceiptVerifier(Context context, PurchaseData paymentData, ResultCallback<VerifyResult> resultCallback) {
        this.context = context;
        this.purchase = paymentData;
        this.callback = resultCallback;
        this.logger = new AcbLogger(context, getClass().getSimpleName());
    }

    static String getVerifyUrl() {
        // A non-empty override wins; otherwise a debuggable app gets the test endpoint and a
        // release build the production one.
        if (TextUtils.isEmpty(Services.getVerifyUrlOverride())) {
            return (ServiceUtils.isDebuggable(Services.getContext())) ? "http://test-service.receipts.example/receipt/verify" : "https://service.receipts.example/receipt/verify";
        } else {
            return Services.getVerifyUrlOverride();
        }
    }

    private void fail(String key, String message, Object o) {
        AcbError acbError = new AcbError(key, message);
        if (o != null) {
            // The response JSON, when given, is attached to the error's user info under "response"
            // so the caller can inspect it.
            acbError.putUserInfo("response", o);
        }
        deliver(null, acbError);
    }

    private void deliver(final VerifyResult result, final AcbError error) {
        // Every call in this class passes exactly one non-null argument: a result or an error.
        if (this.callback != null) {
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    public final void run() {
                        callback.onResult(result, error);
                    }
                });
            } else {
                this.callback.onResult(result, error);
            }
        }
    }

    final void sendRequest(String url, JSONObject requestJson) {
        this.logger.debug("connecting with", url, "(", requestJson, ") sku:", this.purchase.productId, Thread.currentThread().getName());
        SignedRequest signedRequest = new SignedRequest(url, HttpMethod.POST, requestJson);
        // executeSync blocks, which is why verifyReceipt runs this method on the worker thread.
        signedRequest.executeSync();
        if (signedRequest.getState() == BaseRequest.State.SUCCESS) {
            JSONObject responseJson = signedRequest.getJson();

            if (responseJson == null) {
                fail("bad_response_received", signedRequest.statusMessage + " Server Response Json is null", null);
                return;
            }

            this.logger.debug("connection succeeded, body:", responseJson.toString());
            int metaCode;
            JSONObject metaObject;
            try {
                // A body without a "meta" object or an integer "code" is reported as
                // "bad_response_received" with the body attached.
                metaObject = responseJson.getJSONObject("meta");
                metaCode = metaObject.getInt("code");
            } catch (JSONException e) {
                fail("bad_response_received", signedRequest.statusMessage + "Server Response Json exception:" + e.getMessage(), responseJson);
                return;
            }

            this.logger.debug("meta code:", String.valueOf(metaCode));
            // For example, a meta of {"code":200} has an empty success_type, which is not
            // "NeedRetry", so the receipt counts as valid. Only a success_type of "NeedRetry", in
            // any case, becomes an error.
            if (metaCode == 200) {
                String successType = metaObject.optString("success_type");
                this.logger.debug("response:", successType);
                if (!"NeedRetry".equalsIgnoreCase(successType)) {
                    deliver(new VerifyResult(true, signedRequest.getServerTime(), responseJson), null);
                    return;
                } else {
                    fail("bad_response_received", successType, responseJson);
                    return;
                }
            } else if (metaCode == 400) {
                String errorType = metaObject.optString("error_type");
                if ("ParameterError".equalsIgnoreCase(errorType)) {
                    fail("developer_error", errorType, responseJson);
                    return;
                } else if ("ReceiptInvalid".equalsIgnoreCase(errorType)) {
                    deliver(new VerifyResult(false, 0L, responseJson), null);
                    return;
                } else {
                    fail("bad_response_received", "meta=400 Server Response Error:" + errorType, responseJson);
                    return;
                }
            } else if (metaCode == 500) {
                fail("bad_response_received", "meta=500 Server Internal error", responseJson);
                return;
            }
        } else if (signedRequest.getState() == BaseRequest.State.FAILED) {
            // A failed request passes on its own error, falling back to "bad_response_received"
            // with the status message when it has none.
            AcbError error = signedRequest.getError();
            this.logger.debug("connection failed: " + error);
            if (error == null) {
                error = new AcbError("bad_response_received", signedRequest.statusMessage);
            }
            deliver(null, error);
        }
    }

    final void verifyReceipt(final boolean detail) {
        // Bound to the calling thread's Looper, so verifyReceipt must be called from a thread that
        // has one; results come back there.
        this.handler = new Handler();
        new Handler(BillingUtils.getWorkerLooper()).post(new Runnable() {
            public final void run() {
                String url;
                if (detail) {
                    ReceiptVerifier receiptVerifier = ReceiptVerifier.this;
                    // The detail endpoint is the base URL with "_detail" appended, and its body
                    // carries only platform, source, receipt and bundle id.
                    url = getVerifyUrl() + "_detail";
                    Map<String, Object> receiptMap = new HashMap<>();
                    receiptMap.put("receipt_data", receiptVerifier.purchase.signedData);
                    receiptMap.put("product_id", receiptVerifier.purchase.productId);
                    receiptMap.put("receipt_signature", receiptVerifier.purchase.signature);
                    JSONObject request = new JSONObject();
                    try {
                        request.put("platform", "Android");
                        request.put("source", "google");
                        request.put("receipt", new JSONObject(receiptMap));
                        request.put("bundle_id", receiptVerifier.context.getPackageName());
                    } catch (JSONException e) {
                        // A JSONException from put is only logged, so the request is still sent
                        // with whatever fields were added before the failure.
                        receiptVerifier.logger.debug("err:" + e.getMessage());
                    }
                    receiptVerifier.sendRequest(url, request);
                    return;
                }

                ReceiptVerifier receiptVerifier2 = ReceiptVerifier.this;
                url = getVerifyUrl();
                Map<String, Object> receiptMap2 = new HashMap<>();
                receiptMap2.put("receipt_data", receiptVerifier2.purchase.signedData);
                receiptMap2.put("product_id", receiptVerifier2.purchase.productId);
                receiptMap2.put("receipt_signature", receiptVerifier2.purchase.signature);
                JSONObject receipt = new JSONObject(receiptMap2);
                JSONObject request2 = new JSONObject();
                try {
                    // The full request adds an empty device_id, the account and event id,
                    // user_info when present, and customer_user_id only when that feature is
                    // enabled and an id is set.
                    request2.put("device_id", "");
                    request2.put("google_account", receiptVerifier2.purchase.extra);
                    request2.put("google_event_id", receiptVerifier2.purchase.receivedTime);
                    request2.put("platform", "Android");
                    request2.put("source", "google");
                    request2.put("receipt", receipt);
                    request2.put("bundle_id", receiptVerifier2.context.getPackageName());
                    if (receiptVerifier2.purchase.getUserInfo() != null) {
                        request2.put("user_info", receiptVerifier2.purchase.getUserInfo());
                    }
                    if (Services.isCustomerUserIdEnabled() && Services.getCustomerUserId() != null) {
                        request2.put("customer_user_id", Services.getCustomerUserId());
                    }
                } catch (JSONException e2) {
                    receiptVerifier2.logger.debug("err:" + e2.getMessage());
                }
                receiptVerifier2.sendRequest(url, request2);
            }
        });
    }
}
