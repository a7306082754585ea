/*
 * Handles Google Play in-app purchases once the billing flow returns. A single shared instance
 * takes the pending transaction, records the purchase locally, checks its receipt and reports the
 * outcome to the transaction's notifier. initialize must run before any purchase call, because it
 * creates the billing connection, payment store and logger that the other methods use.
 * handlePurchaseResult is the entry point: it saves the purchase and passes it to
 * verifyTransaction, or, when Google returned no purchase data, first finds it in the inventory
 * cache, loading that cache from the billing service if needed. verifyTransaction may consume the
 * purchase, and verifyDidFinish then updates the store and cache and may run a second,
 * detail-fetching verification.
 */
package net.vallara.internal.service.iap;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.IInAppBillingService;

import net.vallara.common.error.AcbError;
import net.vallara.common.iap.PurchaseData;
import net.vallara.common.iap.PurchaseResult;
import net.vallara.common.iap.PurchaseSupport;
import net.vallara.common.iap.PurchaseSupport.VerifyState;
import net.vallara.internal.service.Services;
import net.vallara.internal.service.support.AcbLogger;
import net.vallara.internal.service.support.ResultCallback;
import net.vallara.internal.service.support.ServiceException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Only one instance exists; the private constructor and the static field below ensure that, and
 * initialize fills in the fields the methods depend on.
 */
public final class IapManager {

    // 保存交易
    final HashMap<String, PurchaseResultNotifier> verifyingTransactions = new HashMap<String, PurchaseResultNotifier>();
    /**
     * 错误
     */
    private Map<String, AcbError> errors = new HashMap<String, AcbError>();

    /**
     * 进行中的交易
     */
    private PurchaseResultNotifier pendingTransaction;
    /**
     * 用于启动交易的Activity的弱引用
     */
    private WeakReference<PurchaseActivity> activityRef;
    /**
     * Billing connection set by initialize and read only through getHelper, which throws while it
     * is still null.
     */
    private BillingConnection dbHelper;
    private int requestCode = -1;
    AcbLogger logger;
    /**
     * Shared cache of owned purchases and subscription details; it also tracks whether a load from
     * Play has completed and which callbacks wait for one.
     */
    final InventoryCache inventory = new InventoryCache();
    /**
     * Persistent payment records with a VerifyState per sku; null until initialize runs, so any
     * purchase handling before that fails.
     */
    PaymentStore storage;
    /**
     * Created eagerly with empty fields; callers must call initialize before using it.
     */
    private static final IapManager instance = new IapManager();

    private IapManager() {
    }

    public static IapManager getInstance() {
        return instance;
    }

    /**
     * Sets up the billing connection and the purchase store; every purchase call needs it first.
     */
    public static void initialize(Context context) {
        BillingConnection connection = new BillingConnection();
        // The application context is kept rather than the caller's, so this long-lived singleton
        // does not hold on to an Activity.
        connection.context = context.getApplicationContext();
        instance.dbHelper = connection;
        instance.storage = new PaymentStore(connection.context);
        instance.logger = new AcbLogger(connection.context, IapManager.class.getSimpleName());
    }

    /**
     * Verifies the receipt of a purchase. Purchases that are not valid or whose level is NONE
     * are consumed before the verification is finished.
     */
    private void verifyTransaction(final PurchaseResultNotifier transaction, final PurchaseData purchase) {
        // set up finish callback
        final String sku = transaction.purchaseInfo.sku;
        // Marks the sku as being verified until verifyDidFinish removes it; a second transaction
        // for the same sku replaces the entry.
        verifyingTransactions.put(sku, transaction);

        logger.debug("verify() start, transaction=", transaction.toString());

        Context context = Services.getContext();
        // First pass calls verifyReceipt(false); verifyDidFinish makes a second pass with
        // verifyReceipt(true) for MEDIUM purchases and reads details from it.
        new ReceiptVerifier(context, purchase, new ResultCallback<ReceiptVerifier.VerifyResult>() {
            @Override
            public final void onResult(final ReceiptVerifier.VerifyResult verified, AcbError error) {
                // On a verifier error nothing is consumed; verifyDidFinish then skips every
                // storage change and reports the error.
                if (error != null) {
                    verifyDidFinish(transaction, purchase, verified, error);
                    return;
                }
                // Only a valid receipt on a non-LOW level finishes at once. LOW purchases, valid
                // or not, and invalid receipts are consumed first. For example, a valid LOW
                // purchase is consumed, then removed from cache and store, and still reported as
                // success.
                if (transaction.purchaseInfo.type != PurchaseSupport.Level.LOW && verified.valid) {
                    verifyDidFinish(transaction, purchase, verified, null);
                    return;
                }
                // consume the purchase before finishing the verification
                new ConsumeTask(purchase).begin(new ResultCallback() {
                    @Override
                    public void onResult(Object result, AcbError consumeError) {
                        // A consume error replaces the verify outcome, so a failed consume leaves
                        // the saved record untouched and reaches the transaction as an error.
                        verifyDidFinish(transaction, purchase, verified, consumeError);
                    }
                });
            }
        }).verifyReceipt(false);
    }

    /**
     * Updates the stored payment state after verification and notifies the transaction.
     */
    private void verifyDidFinish(final PurchaseResultNotifier transaction, PurchaseData purchase,
                                 ReceiptVerifier.VerifyResult verified, AcbError purchaseError) {
        final String sku = transaction.purchaseInfo.sku;
        // Storage changes happen only without an error; with one, the SHOULD_VERIFY record saved
        // earlier stays as it was.
        if (purchaseError == null) {
            if (verified.valid && transaction.purchaseInfo.type != PurchaseSupport.Level.LOW) {
                // valid, and need update the state.
                purchase.setPurchaseTime(verified.time);
                this.storage.savePurchase(purchase, VerifyState.VERIFIED);
                logger.debug("verifyDidFinish", "sku:", sku, "update state verified");
            } else {
                // either invalid or no need to update the state
                this.inventory.removePurchase(sku);
                // Reached for LOW purchases, which were consumed, and for invalid receipts, so
                // both the cache and the store drop the sku.
                this.storage.removePurchase(sku);
                logger.debug("verifyDidFinish", "sku:", sku, "delete payment");
            }
            // An invalid receipt becomes an invalid_receipt error that carries the verifier's
            // extra data under "response", even though the record was already deleted.
            if (!verified.valid) {
                purchaseError = new AcbError("invalid_receipt", null);
                purchaseError.putUserInfo("response", verified.extra);
            }
        }
        logger.debug("verifyDidFinish", "sku:", sku, "purchaseError?", purchaseError);

        // Removed before the transaction is notified, whatever the outcome; for MEDIUM purchases
        // this happens before the details pass has returned.
        verifyingTransactions.remove(sku);

        if (purchaseError == null) {  // said verified
            // MEDIUM purchases are reported only after the details pass. The result is still
            // success if fetching details fails, because the details callback always calls
            // onFinished(true).
            if (transaction.purchaseInfo.type == PurchaseSupport.Level.MEDIUM) {
                // need to check details, verify again requiring details
                Context context = Services.getContext();
                final ResultCallback<PurchaseResult> detailsCallback = new ResultCallback<PurchaseResult>() {
                    @Override
                    public void onResult(PurchaseResult result, AcbError error) {
                        // Details go to memory and to the database only when they parsed;
                        // otherwise nothing is stored.
                        if (result != null) {
                            // 将detail写入内存和数据库
                            IapManager.this.inventory.putPurchaseDetails(sku, result);
                            IapManager.this.storage.saveDetail(sku, result);
                        }
                        transaction.onFinished(true);
                    }
                };
                new ReceiptVerifier(context, purchase, new ResultCallback<ReceiptVerifier.VerifyResult>() {
                    @Override
                    public void onResult(ReceiptVerifier.VerifyResult verified, AcbError error) {
                        PurchaseResult result = null;
                        if (verified != null) {
                            // Details are expected as a JSON object under "data" in the verifier's
                            // extra; if it is missing or not an object, the result is
                            // bad_response_received, which only leaves the details unstored.
                            JSONObject resultJson = verified.extra.optJSONObject("data");
                            if (resultJson != null) {
                                result = new PurchaseResult(resultJson);
                                detailsCallback.onResult(result, null);
                            } else {
                                detailsCallback.onResult(null, new AcbError("bad_response_received", "'data' is not object."));
                            }
                        } else {
                            // A null verify result passes the verifier's error on, which also ends
                            // in onFinished(true).
                            detailsCallback.onResult(null, error);
                        }
                    }
                }).verifyReceipt(true);
            } else {
                // Every level other than MEDIUM finishes right away.
                transaction.onFinished(true);
            }
        } else {
            // Verification failures pass false here, while errors that come from Google in
            // handlePurchaseResult pass true.
            transaction.onResult(purchaseError, false);
        }
    }

    /**
     * Handles the purchase data returned from Google: stores it, then verifies the receipt.
     */
    final void handlePurchaseResult(final PurchaseData purchase, AcbError purchaseError) {
        // The activity reference is cleared first, even when no transaction is pending.
        setActivity(null);

        // A result that arrives with no pending transaction is dropped without any storage change.
        if (pendingTransaction == null) {
            return;
        }

        // keep the pending transaction, then set to null
        final PurchaseResultNotifier transaction = pendingTransaction;
        // Cleared before any asynchronous work, so getPendingItem returns null and a repeated
        // result for the same purchase is ignored.
        pendingTransaction = null;

        // if gets `item already owned response`, treat it as success
        if (purchaseError != null && purchaseError.getKey().equals("item_already_owned")) {
            // With the error cleared, an already owned item continues with purchase usually null
            // and is looked up in the inventory below.
            purchaseError = null;
        }

        if (purchaseError != null) {
            // A Google error ends the flow here, before anything is saved.
            transaction.onResult(purchaseError, true);
            return;
        }

        // Got purchase data from Google, now, verify the receipt, to make sure <purchase state> updates (persisted)

        // save purchase first
        if (purchase != null) {
            // Saved as SHOULD_VERIFY before checking, so the record exists even if verification
            // never completes; the cache is keyed by productId.
            this.storage.savePurchase(purchase, VerifyState.SHOULD_VERIFY);
            this.inventory.ownedPurchases.put(purchase.productId, purchase);
        }
        // 走到verify逻辑，说明已经支付完成
        transaction.onFinished(false);

        // The transaction has already received onFinished(false) before any receipt check. With no
        // purchase data, the purchase must come from the inventory.
        if (purchase == null) {  // already owned case: look the purchase up in the inventory
            final String sku = transaction.purchaseInfo.sku;
            // Registered under the transaction's sku, the same way verifyTransaction does.
            verifyingTransactions.put(sku, transaction);

            logger.debug("verify() requesting payment, transaction=", transaction.toString());
            // After the inventory is ready, looks the sku up in the cache. If it is absent, the
            // result is item_not_owned; otherwise the purchase is saved as SHOULD_VERIFY and
            // verified. On errors verifyDidFinish gets null purchase and result, which it never
            // reads on that path.
            final ResultCallback<ArrayList<PurchaseData>> verifyCallback = new ResultCallback<ArrayList<PurchaseData>>() {
                @Override
                public final void onResult(ArrayList<PurchaseData> ownedPurchases, AcbError error) {
                    if (error != null) {
                        verifyDidFinish(transaction, null, null, error);
                        return;
                    }

                    PurchaseData purchase = inventory.getPurchase(sku);
                    if (purchase == null) {
                        verifyDidFinish(transaction, null, null, new AcbError("item_not_owned", null));
                        return;
                    }

                    storage.savePurchase(purchase, VerifyState.SHOULD_VERIFY);
                    verifyTransaction(transaction, purchase);
                }
            };
            // inventory already loaded
            if (inventory.loaded) {
                // The already loaded cache is used without querying Play.
                verifyCallback.onResult(inventory.getOwnedPurchases(), null);
            } else {
                // query owned items
                final Context context = Services.getContext();
                // Reconciles the freshly loaded inventory with the local store, broadcasts the
                // update, then continues through verifyCallback.
                ResultCallback<InventoryCache> inventoryCallback = new ResultCallback<InventoryCache>() {
                    @Override
                    public final void onResult(InventoryCache newInventory, AcbError error) {
                        if (newInventory != null) {
                            ArrayList<PurchaseData> purchases = newInventory.getOwnedPurchases();
                            for (PurchaseData purchase : purchases) {
                                String productId = purchase.productId;
                                // map the purchase state
                                int state;
                                // States 1 and 2 map to ONE and TWO, and any other value to THREE;
                                // only THREE purchases are kept below.
                                switch (purchase.purchaseState) {
                                    case 1:
                                        state = PurchaseData.Category.ONE;
                                        break;
                                    case 2:
                                        state = PurchaseData.Category.TWO;
                                        break;
                                    default:
                                        state = PurchaseData.Category.THREE;
                                }
                                // then, check local records for paid state
                                if (state != PurchaseData.Category.THREE) {   // may either be consumed or failed.
                                    // A purchase not in THREE leaves both the cache and the store;
                                    // non-subscriptions are also consumed, with no callback.
                                    inventory.removePurchase(purchase.productId);
                                    storage.removePurchase(purchase.productId);
                                    // consume non-subscription purchases
                                    if (!purchase.isSubscription()) {
                                        new ConsumeTask(purchase).begin(null);
                                    }
                                } else {
                                    // check local database for its state
                                    VerifyState localState = null;
                                    // Reads the stored state straight from the payment table
                                    // through the store's helper. valueOf throws
                                    // IllegalArgumentException if the stored name matches no
                                    // VerifyState constant.
                                    SQLiteDatabase db = storage.dbHelper.getReadableDatabase();
                                    Cursor cursor = db.rawQuery("SELECT `state` FROM `payment` WHERE `sku`=?", new String[]{productId});
                                    if (cursor.moveToFirst()) {
                                        String stateName = cursor.getString(cursor.getColumnIndex("state"));
                                        localState = VerifyState.valueOf(stateName);
                                    }
                                    // The cursor is closed before anything else touches the store.
                                    cursor.close();

                                    // A purchase with no local record or with state NONE is stored
                                    // for verification; one already known only gets its
                                    // subscription details persisted.
                                    if (localState == null || localState == VerifyState.NONE) {
                                        // unknown locally, store it to be verified
                                        storage.savePurchase(purchase, VerifyState.SHOULD_VERIFY);
                                    } else {
                                        // if is subscription, get details
                                        if (purchase.isSubscription()) {
                                            // Details exist only if the subscription's receipt
                                            // check during the load returned a "data" object.
                                            PurchaseResult details = inventory.purchaseDetails.get(productId);
                                            if (details != null) {
                                                // persist
                                                storage.saveDetail(productId, details);
                                            }
                                        }
                                    }
                                }
                            }

                            // compare local payments with owning payment list, if does not match, delete unmatched
                            List<PurchaseData> localPurchases = storage.loadPurchases();
                            // Each stored purchase whose productId is no longer in the cache is
                            // deleted, including those just removed above.
                            for (PurchaseData purchase : localPurchases) {
                                String productId = purchase.productId;
                                PurchaseData delegatePurchase = inventory.getPurchase(productId);
                                if (delegatePurchase == null) {   // not owned in Google Play Store, so delete it
                                    storage.removePurchase(productId);
                                }
                            }

                            // send notification that the inventory has been updated
                            Intent intent = new Intent("net.vallara.service.iap.inventory_did_update");
                            // The update is broadcast only inside the app, and only when an
                            // inventory arrived.
                            LocalBroadcastManager.getInstance(Services.getContext()).sendBroadcast(intent);
                        }
                        if (verifyCallback != null) {
                            // On a failed load the list is null and the error is passed on, so
                            // verifyCallback reports it.
                            verifyCallback.onResult((newInventory == null) ? null : newInventory.getOwnedPurchases(), error);
                        }
                    }
                };
                // If the cache is already loaded, the reconciliation runs at once instead of
                // waiting.
                if (inventory.loaded) {
                    inventoryCallback.onResult(inventory, null);
                } else {
                    // Each caller queues its callback, but a fetch starts only when none is
                    // running; every queued callback then receives the same result and the list is
                    // cleared.
                    inventory.callbacks.add(inventoryCallback);
                    if (inventory.inventoryFetcher == null) {
                        inventory.inventoryFetcher = new PurchaseQuerier(context, new ResultCallback<ArrayList<PurchaseData>>() {
                            @Override
                            public void onResult(ArrayList<PurchaseData> purchaseDatas, final AcbError error) {
                                // This logger is built without a context, unlike the others.
                                new AcbLogger(InventoryCache.class.getSimpleName()).debug("inventory did query:" + purchaseDatas, "error:" + error);
                                if (purchaseDatas != null) {
                                    // The map's contents are replaced as a whole while its own
                                    // lock is held.
                                    synchronized (inventory.ownedPurchases) {
                                        inventory.ownedPurchases.clear();
                                        for (PurchaseData purchase : purchaseDatas) {
                                            inventory.ownedPurchases.put(purchase.productId, purchase);
                                        }
                                    }

                                    // Each subscription gets a ReceiptVerifier stored under its
                                    // productId. The verifiers are started only after this loop,
                                    // so an early reply cannot find the map empty and dispatch too
                                    // soon.
                                    for (PurchaseData purchase : purchaseDatas) {
                                        // query details for subscription
                                        if (purchase.isSubscription()) {
                                            final String productId = purchase.productId;
                                            inventory.pendingVerifications.put(productId, new ReceiptVerifier(context, purchase, new ResultCallback<ReceiptVerifier.VerifyResult>() {
                                                @Override
                                                public void onResult(ReceiptVerifier.VerifyResult verifyResult, AcbError verifyError) {
                                                    if (verifyResult != null) {
                                                        JSONObject data = verifyResult.extra.optJSONObject("data");
                                                        PurchaseResult result = (data == null) ? null : new PurchaseResult(data);
                                                        // add details to inventory
                                                        if (result != null) {
                                                            inventory.putPurchaseDetails(productId, result);
                                                        }
                                                    }

                                                    // Each verifier removes itself, and the last one to
                                                    // finish dispatches. For two subscriptions, the
                                                    // first reply leaves one pending and the second
                                                    // clears the fetcher and runs the callbacks.
                                                    inventory.pendingVerifications.remove(productId);
                                                    if (inventory.pendingVerifications.isEmpty()) {
                                                        inventory.inventoryFetcher = null;
                                                        // loaded depends on the query error from the
                                                        // enclosing callback; a failed detail check only
                                                        // leaves that subscription without details.
                                                        if (error == null) {
                                                            inventory.loaded = true;
                                                        }
                                                        // dispatch if has callback
                                                        if (!inventory.callbacks.isEmpty()) {
                                                            for (ResultCallback<InventoryCache> callback : inventory.callbacks) {
                                                                callback.onResult(inventory, error);
                                                            }
                                                            inventory.callbacks.clear();
                                                        }
                                                    }
                                                }
                                            }));
                                        }
                                    }
                                }

                                // Also reached when the query failed and purchaseDatas is null. In
                                // that case loaded stays false, so the next caller fetches again.
                                if (inventory.pendingVerifications.isEmpty()) {   // means it doesn't have any subscription purchases
                                    inventory.inventoryFetcher = null;
                                    if (error == null) {
                                        inventory.loaded = true;
                                    }
                                    // dispatch if has callback
                                    if (!inventory.callbacks.isEmpty()) {
                                        for (ResultCallback<InventoryCache> callback : inventory.callbacks) {
                                            callback.onResult(inventory, error);
                                        }
                                        inventory.callbacks.clear();
                                    }
                                } else {
                                    // The detail checks for all subscriptions start together, and
                                    // dispatch waits for the last reply.
                                    for (ReceiptVerifier pendingVerification : inventory.pendingVerifications.values()) {
                                        pendingVerification.verifyReceipt(true);
                                    }
                                    // waiting for other responses
                                }
                            }
                        });

                        // 开启异步执行
                        final PurchaseQuerier querier = inventory.inventoryFetcher;

                        // mainHandler runs on BillingUtils' worker looper, where the blocking
                        // getPurchases calls happen. workerHandler uses the calling thread's
                        // looper, so new Handler() needs one there, and results are delivered back
                        // on that thread.
                        querier.mainHandler = new Handler(BillingUtils.getWorkerLooper());
                        querier.workerHandler = new Handler();

                        // Connects to the billing service; a null service with no error is
                        // reported as service_unavailable.
                        instance.getHelper().connect(new ResultCallback<IInAppBillingService>() {
                            @Override
                            public void onResult(final IInAppBillingService service, AcbError error) {
                                if (service == null) {
                                    final AcbError finalError = (error == null) ? new AcbError("service_unavailable", "Billing Service Unavailable") : error;
                                    if (querier.callback != null) {
                                        querier.workerHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                querier.callback.onResult(null, finalError);
                                            }
                                        });
                                    }
                                } else {
                                    // The query runs on the worker looper, not on the thread that
                                    // started it.
                                    querier.mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            final ArrayList<PurchaseData> result = new ArrayList<PurchaseData>();
                                            // Both "inapp" and "subs" are queried. The first
                                            // failure abandons the whole query, so items already
                                            // gathered for "inapp" are discarded.
                                            String[] itemTypes = new String[]{
                                                    "inapp", "subs"
                                            };
                                            for (String itemType : itemTypes) {
                                                try {
                                                    result.addAll(querier.queryPurchases2(itemType, service));
                                                } catch (ServiceException e) {
                                                    querier.logger.debug("Exception:", e.error);
                                                    final AcbError finalError = e.error;
                                                    // 通知失败
                                                    if (querier.callback != null) {
                                                        querier.workerHandler.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                querier.callback.onResult(null, finalError);
                                                            }
                                                        });
                                                    }
                                                    return;
                                                }
                                            }
                                            // 通知成功
                                            querier.logger.debug("query succeeded:", String.valueOf(result.size()));
                                            // On success the merged list is posted back to the
                                            // callback.
                                            if (querier.callback != null) {
                                                querier.workerHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        querier.callback.onResult(result, null);
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }
        } else {
            // When Google returned purchase data, it is verified directly.
            verifyTransaction(transaction, purchase);
        }
    }

    final void setActivity(PurchaseActivity activity) {
        // A weak reference lets the activity be collected while the singleton lives on; null
        // clears it.
        activityRef = (activity == null) ? null : (new WeakReference<PurchaseActivity>(activity));
    }

    final BillingConnection getHelper() {
        // Any purchase handling that reaches the connection before initialize fails here with a
        // RuntimeException.
        if (this.dbHelper == null) {
            throw new RuntimeException("Please call initialize of IAP first.");
        }
        return this.dbHelper;
    }

    final PurchaseInfo getPendingItem() {
        // Gives the item info of the pending transaction, or null when none is pending.
        return (pendingTransaction == null) ? null : pendingTransaction.purchaseInfo;
    }
}
