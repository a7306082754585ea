/*
 * Runs one purchase in an activity with no title and no transition animations. onCreate takes the
 * pending item from IapManager and connects to the billing service. It then asks for a buy intent
 * on a shared background thread and launches that intent for a result with request code 10001.
 * onActivityResult checks the returned extras and builds a PurchaseData from them. After the
 * billing connect, every outcome, success or error, goes through deliverResult, which passes it to
 * IapManager and closes the activity. The back key is swallowed, so the user cannot leave before a
 * result arrives.
 */
package net.vallara.internal.service.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Window;

import com.android.vending.billing.IInAppBillingService;

import net.vallara.common.error.AcbError;
import net.vallara.common.iap.PurchaseData;
import net.vallara.internal.service.support.AcbLogger;
import net.vallara.internal.service.support.ResultCallback;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseActivity extends Activity {
    /**
     * Shared by all purchase activities; it is created on first use and created again if the old
     * thread has died.
     */
    static HandlerThread handlerThread;
    AcbLogger logger;
    /**
     * The item being bought, as handed out by IapManager; null means there is nothing to buy.
     */
    PurchaseInfo request;

    /**
     * Pass either purchase data or an error code. A non-null code is wrapped in an AcbError. The
     * result is handed to IapManager before finish, so the activity closes only after the result
     * has been reported.
     */
    final void deliverResult(PurchaseData data, String errorCode) {
        AcbError error = errorCode != null ? new AcbError(errorCode, null, (byte) 0) : null;
        IapManager.getInstance().handlePurchaseResult(data, error);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger = new AcbLogger(getClass().getSimpleName());
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(0, 0);
        // Registers this activity with IapManager before reading the pending item; if no item is
        // pending, the activity closes without reporting a result.
        IapManager.getInstance().setActivity(this);
        request = IapManager.getInstance().getPendingItem();
        if (request == null) {
            finish();
            return;
        }

        final String packageName = getPackageName();
        final String payload = request.getPayload();

        logger.debug("onCreate() purchasing:" + request.sku, "oldSKUs:" + request.tokens, "developerPayload:", payload);

        // onCreate runs on the main thread, so if the service is not yet bound, this callback is
        // later posted to the main looper; if it is already bound, the callback runs right away
        // inside connect.
        IapManager.getInstance().getHelper().connect(new ResultCallback() {
            @Override
            public void onResult(Object o, AcbError error) {
                final IInAppBillingService service = (IInAppBillingService) o;
                logger.debug("serviceConnect error?", error);

                if (error != null) {
                    // Any connect error, such as service_disconnected, is reported to the caller
                    // as service_unavailable.
                    deliverResult(null, "service_unavailable");
                    return;
                }

                // The billing calls below go to another process and can block, so they run on this
                // background thread and not on the main thread.
                if (handlerThread == null || !handlerThread.isAlive()) {
                    handlerThread = new HandlerThread("GooglePurchaseThread");
                    handlerThread.start();
                }
                Handler h = new Handler(handlerThread.getLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        String itemType = request.getSkuType();
                        logger.debug("Constructing buy intent:", request.sku);
                        try {
                            Bundle buyIntentBundle;
                            // with old SKUs, request billing API version 5 to replace them
                            if (request.tokens != null && !request.tokens.isEmpty()) {
                                buyIntentBundle = service.getBuyIntentToReplaceSkus(5, packageName, request.tokens, request.sku, itemType, payload);
                            } else {
                                // Without old SKUs, a plain buy intent is requested at billing API
                                // version 3.
                                buyIntentBundle = service.getBuyIntent(3, packageName, request.sku, itemType, payload);
                            }
                            logger.debug("buyIntentBundle:", buyIntentBundle.toString());
                            // Any response code other than 0 counts as a failure and is turned
                            // into an error message by BillingUtils.
                            int responseCode = BillingUtils.getResponseCode(buyIntentBundle);
                            if (responseCode != 0) {
                                String errorMessage = BillingUtils.getResponseMessage(responseCode);
                                logger.debug("Unable to buy item, Error response:", errorMessage);
                                deliverResult(null, errorMessage);
                                return;
                            }

                            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                            if (pendingIntent == null) {
                                logger.debug("pendingIntent is null:", request.sku);
                                deliverResult(null, "send_intent_failed");
                                return;
                            }
                            IntentSender intentSender = pendingIntent.getIntentSender();
                            logger.debug("Launching buy intent " + intentSender);

                            // The request code 10001 must match the check in onActivityResult; an
                            // empty fill-in intent and zero flags leave the pending intent
                            // unchanged.
                            startIntentSenderForResult(intentSender, 10001, new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                        } catch (IntentSender.SendIntentException e) {
                            logger.debug("SendIntentException while launching purchase flow:", request.sku);
                            deliverResult(null, "send_intent_failed");
                        } catch (RemoteException e) {
                            logger.debug("RemoteException while launching purchase flow:", request.sku);
                            deliverResult(null, "remote_exception_during_initialization");
                        } catch (Exception e) {
                            logger.debug("Exception while launching purchase flow:", request.sku, "err:", e.getMessage());
                            deliverResult(null, "unknown_error");
                        }

                    }
                });
            }
        });
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so the purchase screen cannot be closed before a result is
        // delivered; all other keys keep their default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void finish() {
        super.finish();
        // Turns off the exit animation as well; deliverResult closes the activity through this
        // method.
        overridePendingTransition(0, 0);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        logger.debug("onDestroy");
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        logger.debug("onActivityResult() " + requestCode + "," + resultCode + "," + data);

        // Any other request code cannot belong to the buy flow started above, so it is reported as
        // an error.
        if (requestCode != 10001) {
            deliverResult(null, "request_code_not_match");
            return;
        }

        // With no result intent there are no extras to read, so no response code or purchase data
        // can be checked.
        if (data == null) {
            logger.debug("Null data in IAB activity result.");
            deliverResult(null, "bad_response_received");
            return;
        }

        // The response code comes from the extras, while resultCode is the activity result; both
        // are checked below.
        int responseCode = BillingUtils.getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        logger.debug("onActivityResult() requestCode=" + requestCode + " resultCode=" + resultCode);

        logger.debug("Data Extras:" + data.getExtras());
        logger.debug("- RESPONSE_CODE:", String.valueOf(responseCode));
        logger.debug("- RESPONSE_INAPP_PURCHASE_DATA:", purchaseData);
        logger.debug("- RESPONSE_INAPP_SIGNATURE:", dataSignature);
        // These logging-context extras are only logged here; the account and event id are also
        // passed into PurchaseData on success.
        logger.debug("- KEY_ACCOUNT:" + data.getStringExtra("com.google.android.finsky.analytics.LoggingContext.KEY_ACCOUNT"));
        logger.debug("- KEY_LAST_EVENT_ID:" + data.getLongExtra("com.google.android.finsky.analytics.LoggingContext.KEY_LAST_EVENT_ID", 0L));
        logger.debug("- KEY_USE_DEFAULT_LOGGER:" + data.getStringExtra("com.google.android.finsky.analytics.LoggingContext.KEY_USE_DEFAULT_LOGGER"));
        logger.debug("Expected item type: ", request.getSkuType());

        // Success needs both values. For example, a cancelled flow comes back without RESULT_OK
        // and falls through to the error path, with a message built from whatever response code
        // came back.
        if (resultCode == RESULT_OK
                && responseCode == 0) {
            // Both strings are needed to build a PurchaseData, so a missing one is reported as
            // unknown_error.
            if (purchaseData == null || dataSignature == null) {
                logger.debug("BUG: either purchaseData or dataSignature is null.");
                deliverResult(null, "unknown_error");
                return;
            }

            JSONObject jo;
            try {
                jo = new JSONObject(purchaseData);
            } catch (JSONException e) {
                e.printStackTrace();
                deliverResult(null, "bad_response_received");
                return;
            }
            // PurchaseData gets the expected SKU type, the parsed JSON, the raw JSON string, the
            // signature, the account extra and the event id, which defaults to 0 when absent.
            deliverResult(new PurchaseData(request.getSkuType(), jo, purchaseData, dataSignature, data.getStringExtra("com.google.android.finsky.analytics.LoggingContext.KEY_ACCOUNT"),
                    data.getLongExtra("com.google.android.finsky.analytics.LoggingContext.KEY_LAST_EVENT_ID", 0L)), null);
            return;
        }
        // Reached when resultCode is not RESULT_OK or the response code is non-zero; the message
        // is derived from the response code alone.
        String errorMessage = BillingUtils.getResponseMessage(responseCode);
        logger.debug("Payment failed:", errorMessage);
        deliverResult(null, errorMessage);
    }
}
