/*
 * Base type holding a context and a name, with a callback that reports success or failure together
 * with the manager that finished.
 */
package net.vallara.logevent.util;

import android.content.Context;

public class BaseManager {
    public static final String TAG = "e";
    public String name;
    public Context context;

    public interface Callback {
        void onResult(boolean success, BaseManager manager);
    }

    public BaseManager(Context context) {
        this.context = context;
    }
}
