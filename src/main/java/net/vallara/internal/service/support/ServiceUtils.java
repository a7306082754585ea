/*
 * Holds small static helpers: a first-non-null choice, a handler for the calling thread, and a
 * cached check of whether the app is debuggable.
 */
package net.vallara.internal.service.support;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public final class ServiceUtils {
    private static Boolean debuggable;

    public static <T> T firstNonNull(T first, T second) {
        // Returns second when first is null, even if second is null too.
        return first != null ? first : second;
    }

    public static Handler currentHandler() {
        // Without a looper on this thread, a handler cannot post back to it, so the main looper is
        // used instead.
        if (Looper.myLooper() == null) {
            return new Handler(Looper.getMainLooper());
        }
        return new Handler(Looper.myLooper());
    }

    private static ServiceConnection emptyConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    public static boolean isDebuggable(Context context) {
        // The flag is read from the first context passed in and then cached for the whole process;
        // later calls return the cached value whatever context they pass.
        if (debuggable != null) return debuggable;

        debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return debuggable;
    }
}
