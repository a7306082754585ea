/*
 * Fetches the purchases that Google Play's billing service reports for one item type, page by
 * page, and turns each entry into a PurchaseData. queryPurchases2 blocks, so IapManager runs it on
 * mainHandler and posts the result or error to callback through workerHandler. Any failed page or
 * remote error aborts the whole query with a ServiceException.
 */
package net.vallara.internal.service.iap;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import net.vallara.common.error.AcbError;
import net.vallara.common.iap.PurchaseData;
import net.vallara.internal.service.support.AcbLogger;
import net.vallara.internal.service.support.ResultCallback;
import net.vallara.internal.service.support.ServiceException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

final class PurchaseQuerier {
    Handler mainHandler;
    Handler workerHandler;
    private Context context;
    final AcbLogger logger;
    /**
     * May be null; the code that posts results checks it before each use.
     */
    ResultCallback<ArrayList<PurchaseData>> callback;

    PurchaseQuerier(Context context, ResultCallback<ArrayList<PurchaseData>> callback) {
        this.context = context;
        this.logger = new AcbLogger(context, this.getClass().getSimpleName());
        this.callback = callback;
    }

    /**
     * 同步查询历史购买记录
     */
    final ArrayList<PurchaseData> queryPurchases2(String type, IInAppBillingService billingService) throws ServiceException {
        // The package name tells the billing service whose purchases to list.
        String packageName = this.context.getPackageName();
        final ArrayList<PurchaseData> result = new ArrayList<PurchaseData>();
        // Null asks for the first page. The loop repeats while a response carries a non-empty
        // token, so a page with token "t1" leads to a second call with "t1", and a page without a
        // token ends the loop.
        String continueToken = null;
        do {
            Bundle purchases = null;
            try {
                purchases = billingService.getPurchases(3, packageName, type, continueToken);
                int response = BillingUtils.getResponseCode(purchases);
                // Any non-zero response code aborts the query, and pages already read are lost.
                if (response != 0) {
                    AcbError error = new AcbError(BillingUtils.getResponseMessage(response), "response_code_not_ok");
                    throw new ServiceException(error);
                }
                ArrayList<String> purchaseDataList = null;
                if (purchases.containsKey("INAPP_PURCHASE_DATA_LIST")) {
                    purchaseDataList = purchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                }

                ArrayList<String> signatureList = null;
                if (purchases.containsKey("INAPP_DATA_SIGNATURE_LIST")) {
                    signatureList = purchases.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                }

                // Both lists are required, and the error is logged with them before the query
                // aborts.
                if (purchaseDataList == null || signatureList == null) {
                    AcbError error = new AcbError("bad_response_received", "some_list_is_null");
                    logger.debug("queryPurchases()", error.getMessage(), "purchaseDataList:", purchaseDataList, "signatureList:", signatureList);
                    throw new ServiceException(error);
                }

                if (purchaseDataList.size() > 0) {
                    logger.debug("Querying owned items,", type);
                    for (int i = 0; i < purchaseDataList.size(); i++) {
                        // Data and signatures are paired by index; data entries beyond the
                        // signature list's length are skipped without error.
                        if (signatureList.size() > i) {
                            String response1 = purchaseDataList.get(i);

                            // skip entries that are not valid JSON
                            JSONObject json;
                            try {
                                json = new JSONObject(response1);
                            } catch (JSONException e) {
                                // An entry that is not valid JSON is skipped, and the rest of the
                                // page is still read.
                                continue;
                            }

                            String sig = signatureList.get(i);
                            // The raw string is kept alongside the parsed JSON; the last two
                            // arguments are always "" and 0L here.
                            PurchaseData payment = new PurchaseData(type, json, response1, sig, "", 0L);
                            result.add(payment);
                            logger.debug(String.valueOf(i), payment.toString());
                        }
                    }
                }

                // getString returns null when the key is absent, which ends the loop.
                continueToken = purchases.getString("INAPP_CONTINUATION_TOKEN");
            } catch (RemoteException e) {
                e.printStackTrace();
                // A binder failure becomes a ServiceException carrying bad_response_received.
                throw new ServiceException(new AcbError("bad_response_received", e.getMessage()));
            }
        } while (!TextUtils.isEmpty(continueToken));

        return result;
    }
}
