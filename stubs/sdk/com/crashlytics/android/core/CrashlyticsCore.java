// Stand-in for Crashlytics' CrashlyticsCore (Fabric, discontinued, not served): keeps the
// exceptions it is given in memory and prints them; reports nothing.
package com.crashlytics.android.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class CrashlyticsCore {
    private static final CrashlyticsCore instance = new CrashlyticsCore();
    private final List<Throwable> exceptions = new ArrayList<>();

    public static CrashlyticsCore getInstance() {
        return instance;
    }

    public synchronized void logException(Throwable throwable) {
        exceptions.add(throwable);
        Log.w("CrashlyticsCore", "logException", throwable);
    }

    public synchronized List<Throwable> getLoggedExceptions() {
        return new ArrayList<>(exceptions);
    }
}
