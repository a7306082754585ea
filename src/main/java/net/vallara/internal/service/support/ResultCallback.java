/*
 * Callback that takes either a result or an AcbError; the callers shown here pass exactly one of
 * the two as non-null.
 */
package net.vallara.internal.service.support;

import net.vallara.common.error.AcbError;

public interface ResultCallback<T> {
    void onResult(T result, AcbError error);
}
