/*
 * Wraps a JSON purchase result in the JsonModel base class; toString shows the class name followed
 * by the stored JSON.
 */
package net.vallara.common.iap;

import net.vallara.internal.service.iap.JsonModel;

import org.json.JSONObject;

public final class PurchaseResult extends JsonModel {

    public PurchaseResult(final JSONObject json) {
        super(json);
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + ": " + this.json;
    }
}
