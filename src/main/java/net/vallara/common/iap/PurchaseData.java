/*
 * Holds one purchase record built from a purchase JSON object, its signed data, signature and
 * extra string, and the time it was received. Individual fields are copied out of the JSON, and
 * the full object is kept for toString. getUserInfo reads a nested "userInfo" object from the
 * developer payload.
 */
package net.vallara.common.iap;

import android.text.TextUtils;

import net.vallara.internal.service.iap.TransactionBase;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseData extends TransactionBase {

    public String signature;
    public String extra;

    public long receivedTime = 0;

    private JSONObject json;

    private String orderId;
    public String packageName;
    public String productId;
    private long purchaseTime2;
    public int purchaseState;
    private String developerPayload;
    public String token;
    private boolean autoRenewing;
    public String signedData;

    public PurchaseData(String type, JSONObject purchaseJson, String signedData, String signature, String extra, long triggerTimestamp) {
        // The type argument is kept in the inherited sku field, which getType returns.
        this.sku = type;
        this.json = purchaseJson;
        this.signedData = signedData;
        // optString returns an empty string, not null, for a missing key, so absent fields read as
        // "" (or 0 or false for the numeric and boolean fields).
        this.orderId = purchaseJson.optString("orderId");
        this.packageName = purchaseJson.optString("packageName");
        this.productId = purchaseJson.optString("productId");
        this.purchaseTime2 = purchaseJson.optLong("purchaseTime");
        this.purchaseState = purchaseJson.optInt("purchaseState");
        this.developerPayload = purchaseJson.optString("developerPayload");
        // Prefers "token" and falls back to "purchaseToken" when "token" is missing.
        this.token = purchaseJson.optString("token", purchaseJson.optString("purchaseToken"));
        this.autoRenewing = purchaseJson.optBoolean("autoRenewing");
        this.signature = signature;
        this.extra = extra;
        // Set from the caller's triggerTimestamp, not from the purchase JSON.
        this.receivedTime = triggerTimestamp;
    }

    public final String getType() {
        return this.sku;
    }

    public final long getVerifiedTime() {
        return this.purchaseTime;
    }

    /**
     * Returns null when the payload is empty, is not valid JSON, or has no "userInfo" object. For
     * example, the payload {"userInfo":{"id":7}} gives {"id":7}.
     */
    public final JSONObject getUserInfo() {
        JSONObject userInfo = null;
        final String payload = this.developerPayload;
        if (TextUtils.isEmpty(payload)) {
            return null;
        }
        try {
            userInfo = new JSONObject(payload).optJSONObject("userInfo");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return userInfo;
    }

    @Override
    public final String toString() {
        return this.getClass().getSimpleName() + "(type:" + this.sku + ",verified on:" + this.purchaseTime + "):" + this.json;
    }

    /**
     * Integer constants 1 to 3; the class is not meant to be instantiated by other callers.
     */
    public static final class Category
    {
        public static final int ONE = 1;
        public static final int TWO = 2;
        public static final int THREE = 3;
        private static final int[] ALL = new int[] {ONE, TWO, THREE};

        protected Category() {}
    }
}
