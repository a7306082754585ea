/*
 * Stand-in for the Play Store's billing service (bound with the action
 * com.android.vending.billing.InAppBillingService.BIND), which can't be had here. Nothing is
 * paid: purchases are refused as billing unavailable and the owned list is empty, unless a
 * test itself adds a purchase with addPurchase. consumePurchase removes an owned purchase by
 * its token.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class InAppBillingService extends IInAppBillingService.Stub {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private final List<String> purchaseData = new ArrayList<>();
    private final List<String> signatures = new ArrayList<>();
    private final List<String> types = new ArrayList<>();

    /** For a test's own use: the store now lists this purchase (JSON as Google sends it) as owned. */
    public synchronized void addPurchase(String type, String purchaseJson, String signature) {
        types.add(type);
        purchaseData.add(purchaseJson);
        signatures.add(signature);
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    /**
     * Unlike Google Play, the bundle has no INAPP_PURCHASE_ITEM_LIST and continuationToken is
     * ignored, so all owned purchases of the type come in one answer.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatureList = new ArrayList<>();
        for (int i = 0; i < purchaseData.size(); i++) {
            if (types.get(i).equals(type)) {
                data.add(purchaseData.get(i));
                signatureList.add(signatures.get(i));
            }
        }
        Bundle bundle = response(RESULT_OK);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatureList);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (int i = 0; i < purchaseData.size(); i++) {
            if (purchaseToken.equals(tokenOf(purchaseData.get(i)))) {
                types.remove(i);
                purchaseData.remove(i);
                signatures.remove(i);
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    private static String tokenOf(String purchaseJson) {
        try {
            JSONObject json = new JSONObject(purchaseJson);
            return json.optString("purchaseToken", json.optString("token"));
        } catch (JSONException e) {
            return null;
        }
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
