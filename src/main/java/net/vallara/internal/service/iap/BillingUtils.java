/*
 * Shared helpers for the billing code. They read a response code out of a service Bundle, turn a
 * code into a short error key and pick the sku type string. They also lazily start one background
 * worker thread, whose Looper the consume and verify tasks use for their blocking work.
 */
package net.vallara.internal.service.iap;

import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;

public final class BillingUtils {
    private static HandlerThread workerThread;

    /**
     * A missing key counts as success (0). A null bundle, or a value that is neither Integer nor
     * Long, yields 6, which getResponseMessage maps to "fatal_error". A Long is narrowed to int by
     * a cast.
     */
    static int getResponseCode(Bundle bundle) {
        if (bundle != null) {
            Object obj = bundle.get("RESPONSE_CODE");
            if (obj == null) {
                return 0;
            }
            if (obj instanceof Integer) {
                return ((Integer) obj).intValue();
            }
            if (obj instanceof Long) {
                return (int) ((Long) obj).longValue();
            }
        }
        return 6;
    }

    static Looper getWorkerLooper() {
        // The thread is created on the first call and reused afterwards; getLooper waits until the
        // started thread has prepared its Looper.
        if (workerThread == null) {
            workerThread = new HandlerThread("IAPWorker");
            workerThread.start();
        }
        return workerThread.getLooper();
    }

    static String getResponseMessage(int responseCode) {
        switch (responseCode) {
            case 0:
                return "ok";
            case 1:
                return "cancelled";
            case 2:
                return "network_connection_broken";
            case 3:
                return "service_unavailable";
            case 4:
                return "item_unavailable";
            case 5:
                return "developer_error";
            case 6:
                return "fatal_error";
            case 7:
                return "item_already_owned";
            case 8:
                return "item_not_owned";
            default:
                return "unknown_error";
        }
    }

    static String skuTypeFor(boolean subscription) {
        return subscription ? "subs" : "inapp";
    }
}
