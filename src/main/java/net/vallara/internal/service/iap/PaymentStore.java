/*
 * Persists purchases and their detail results in a local SQLite database with two tables keyed by
 * sku. payment holds the signed purchase data, its verify state and timestamps, and payment_detail
 * holds a PurchaseResult as a JSON string. savePurchase and saveDetail overwrite any existing row
 * for the same sku, and removePurchase deletes from both tables. loadPurchases rebuilds
 * PurchaseData objects from the payment rows. Writes are serialized on a private lock object;
 * loadPurchases does not take it.
 */
package net.vallara.internal.service.iap;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import net.vallara.common.iap.PurchaseData;
import net.vallara.common.iap.PurchaseResult;
import net.vallara.common.iap.PurchaseSupport;
import net.vallara.internal.service.support.ServiceUtils;

final class PaymentStore {
    SQLiteOpenHelper dbHelper;
    private Object lock = new Object();

    PaymentStore(Context context) {
        dbHelper = new SQLiteOpenHelper(context, "iap_payment.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The positional REPLACE INTO statements in savePurchase and saveDetail depend on
                // this column order, so adding or reordering columns means changing their argument
                // arrays too.
                db.execSQL("CREATE TABLE `payment` (`sku` TEXT PRIMARY KEY, `state` TEXT, `item_type` TEXT,"
                        + " `purchase_info` TEXT, `signature` TEXT, `google_account` TEXT,"
                        + " `google_event_id` INTEGER, `last_verify_time` INTEGER)");
                db.execSQL("CREATE TABLE `payment_detail` (`sku` TEXT PRIMARY KEY, `detail` TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * load from database
     * @return purchases stored in the database
     */
    final ArrayList<PurchaseData> loadPurchases() {
        SQLiteDatabase db = this.dbHelper.getReadableDatabase();

        String query =
                "SELECT * FROM `payment`";

        String[] args = new String[0];
        Cursor c = db.rawQuery(query, args);

        ArrayList<PurchaseData> payments = new ArrayList<PurchaseData>();;

        // Each row becomes a PurchaseData. Rows whose purchase_info does not parse as JSON are
        // printed and skipped, and the state column must hold a name that VerifyState.valueOf
        // accepts, as written by savePurchase.
        if (c.moveToFirst()) {
            while (true) {
                try {
                    String sigData = c.getString(c.getColumnIndex("purchase_info"));

                    JSONObject json = new JSONObject(sigData);

                    PurchaseData data = new PurchaseData(c.getString(c.getColumnIndex("item_type")), json, sigData,
                            c.getString(c.getColumnIndex("signature")),
                            c.getString(c.getColumnIndex("google_account")),
                            c.getLong(c.getColumnIndex("google_event_id"))
                    );

                    // last_verify_time, written from getVerifiedTime in savePurchase, is read back
                    // into the purchase time.
                    data.setPurchaseTime(c.getLong(c.getColumnIndex("last_verify_time")));
                    data.setState(PurchaseSupport.VerifyState.valueOf(c.getString(c.getColumnIndex("state"))));
                    payments.add(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!c.moveToNext()) {
                    break;
                }
            }
        }

        c.close();
        return payments;
    }

    /**
     * remove the purchase and its detail
     * @param sku the purchase
     */
    final void removePurchase(String sku) {
        // Both deletes run under the lock, so no save in this class can interleave with them, but
        // they are separate statements rather than one transaction.
        synchronized (lock) {
            String[] sqls = new String[] {
                    "DELETE FROM `payment` WHERE `sku`=?",
                    "DELETE FROM `payment_detail` WHERE `sku`=?"
            };
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();

            for (String sql : sqls) {
                SQLiteStatement sqLiteStatement = sqLiteDatabase.compileStatement(sql);
                sqLiteStatement.bindString(1, sku);
                sqLiteStatement.executeUpdateDelete();
            }
        }
    }

    final void saveDetail(String sku, PurchaseResult purchaseResult) {
        Object[] args = new Object[] {
                sku,
                purchaseResult.toJsonString(),
        };
        synchronized (lock) {
            // REPLACE INTO swaps out any row with the same sku primary key, so each sku keeps only
            // its latest detail.
            dbHelper.getWritableDatabase().execSQL("REPLACE INTO `payment_detail` VALUES(?,?)", args);
        }
    }

    final void savePurchase(PurchaseData purchaseData, PurchaseSupport.VerifyState state) {
        // Values follow the table's column order: sku, state, item_type, purchase_info, signature,
        // google_account (taken from extra), google_event_id (from receivedTime),
        // last_verify_time. Null text fields are stored as empty strings.
        Object[] args = new Object[] {
                purchaseData.productId,
                state.toString(),
                purchaseData.getType(),
                ServiceUtils.firstNonNull(purchaseData.signedData, ""),
                ServiceUtils.firstNonNull(purchaseData.signature, ""),
                ServiceUtils.firstNonNull(purchaseData.extra, ""),
                purchaseData.receivedTime,
                purchaseData.getVerifiedTime()
        };
        synchronized (lock) {
            dbHelper.getWritableDatabase().execSQL("REPLACE INTO `payment` VALUES(?,?,?,?,?,?,?,?)", args);
        }
    }

}
