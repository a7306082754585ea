/*
 * Keeps in memory what Google Play reports as owned, keyed by product id, plus subscription
 * details. It also holds the state of a load in progress: the running querier, the subscription
 * verifiers still outstanding and the callbacks waiting for the result. loaded becomes true only
 * after a load ends without a query error.
 */
package net.vallara.internal.service.iap;

import net.vallara.common.iap.PurchaseData;
import net.vallara.common.iap.PurchaseResult;
import net.vallara.internal.service.support.ResultCallback;

import java.util.ArrayList;
import java.util.HashMap;

final class InventoryCache {
    PurchaseQuerier inventoryFetcher;
    boolean loaded = false;
    final HashMap<String, PurchaseData> ownedPurchases = new HashMap<String, PurchaseData>();
    final HashMap<String, PurchaseResult> purchaseDetails = new HashMap<String, PurchaseResult>();

    final HashMap<String, ReceiptVerifier> pendingVerifications = new HashMap<String, ReceiptVerifier>();
    final ArrayList<ResultCallback<InventoryCache>> callbacks = new ArrayList<ResultCallback<InventoryCache>>();

    final ArrayList<PurchaseData> getOwnedPurchases() {
        // Returns a copy, so callers can iterate while the map is cleared or refilled.
        return new ArrayList<PurchaseData>(ownedPurchases.values());
    }

    final PurchaseData getPurchase(String sku) {
        return ownedPurchases.get(sku);
    }

    final void putPurchaseDetails(String sku, PurchaseResult details) {
        purchaseDetails.put(sku, details);
    }

    final void removePurchase(String sku) {
        if (ownedPurchases.containsKey(sku)) {
            ownedPurchases.remove(sku);
        }
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + "(" + ownedPurchases + ")";
    }
}
