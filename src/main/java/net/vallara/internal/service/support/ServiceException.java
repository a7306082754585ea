/*
 * Checked exception that carries an AcbError in its public error field.
 */
package net.vallara.internal.service.support;

import net.vallara.common.error.AcbError;

public final class ServiceException extends Exception {
    public final AcbError error;

    public ServiceException(AcbError error) {
        this.error = error;
    }
}
