/*
 * Receives the outcome of an operation: onSuccess with no data, or onError with an AcbError.
 */
package net.vallara.common.error;

public interface ErrorCallback {
    void onSuccess();
    void onError(AcbError error);
}
