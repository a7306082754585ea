/*
 * Describes a purchase request: the sku, its tokens, a type level, and optional user info, which
 * getPayload wraps into a JSON payload string.
 */
package net.vallara.internal.service.iap;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import net.vallara.common.iap.PurchaseSupport;

public final class PurchaseInfo implements Serializable {
    public String sku;
    ArrayList<String> tokens;
    int type;
    public JSONObject userInfo;

    final String getSkuType() {
        // Only PurchaseSupport.Level.HIGH maps to "subs"; every other type value gives "inapp".
        return BillingUtils.skuTypeFor(this.type == PurchaseSupport.Level.HIGH);
    }

    final String getPayload() {
        // With no userInfo the payload is "{}"; otherwise it is a single "userInfo" entry holding
        // that object.
        JSONObject json = new JSONObject();
        try {
            if (this.userInfo != null) {
                json.put("userInfo", this.userInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
