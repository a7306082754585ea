/*
 * Lazily creates a single preferences wrapper whose file name includes the current process name,
 * so each process of the app gets its own store.
 */
package net.vallara.ads.common.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import net.vallara.ads.common.util.AppContext;
import net.vallara.ads.common.util.SystemUtils;

public class SharedPrefs {
    private static SharedPrefs instance;
    public final SharedPreferences.Editor editor;
    public final SharedPreferences prefs;

    private SharedPrefs(Context context) {
        this.prefs = context.getSharedPreferences("goldeneye_pre_" + SystemUtils.getProcessName(context), 0);
        this.editor = this.prefs.edit();
    }

    /**
     * AppContext must already hold a context, because the constructor reads its preferences from
     * it.
     */
    public static SharedPrefs getInstance() {
        if (instance == null) {
            synchronized (SharedPrefs.class) {
                if (instance == null) {
                    instance = new SharedPrefs(AppContext.getContext());
                }
            }
        }
        return instance;
    }

    /**
     * Returns 0 when the key is missing.
     */
    public final int getInt(String str) {
        return this.prefs.getInt(str, 0);
    }

    /**
     * All puts go through the one shared Editor; apply writes to disk asynchronously.
     */
    public final void putInt(String str, int i) {
        this.editor.putInt(str, i).apply();
    }
}
