/*
 * Keeps the process-wide Application in a static field; getContext throws until setApplication has
 * stored one, and setApplication returns false when given the same instance again.
 */
package net.vallara.logevent.inner;

import android.app.Application;
import android.content.Context;

public final class AppContextHolder {
    private static Application application;

    public static synchronized Context getContext() {
        if (application == null) {
            throw new RuntimeException("Please call AcbAPTrident.initialize() before use any function.");
        }
        return application;
    }

    public static synchronized boolean setApplication(Application app) {
        // The check is by identity, so only the exact stored Application is rejected; a different
        // one replaces it.
        if (application != null && application == app) {
            return false;
        } else {
            application = app;
            return true;
        }
    }
}
