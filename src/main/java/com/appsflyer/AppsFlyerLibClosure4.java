/*
 * Merges attribution results into a shared map, saves it as JSON under "deeplinkAttribution"
 * through AppsFlyerLib.ˏ and passes it on, serving the two callbacks of t.b_2. ॱ reports a failure
 * and ˎ a success, and both save the current map first.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLibClosure4 implements t.b_2 {
    private AppsFlyerLib appsFlyerLib;
    /**
     * Once this reference is cleared, saving is skipped.
     */
    private WeakReference contextReference;
    private Map attributionData;

    AppsFlyerLibClosure4(AppsFlyerLib appsFlyerLib, Map map, WeakReference weakReference) {
        this.appsFlyerLib = appsFlyerLib;
        this.attributionData = map;
        this.contextReference = weakReference;
    }

    // Stores the attribution data as JSON while the context is still alive
    private void saveAttribution(Map<String, String> map) {
        if (this.contextReference.get() != null) {
            JSONObject jSONObject = new JSONObject(map);
            AppsFlyerLib.ˏ((Context) this.contextReference.get(), "deeplinkAttribution", jSONObject.toString());
        }
    }

    @Override
    public final void ॱ(String str) {
        // Without a listener in AppsFlyerLib.ˋॱ the failure is neither saved nor reported.
        if (AppsFlyerLib.ˋॱ != null) {
            saveAttribution(this.attributionData);
            AppsFlyerLib.ˋॱ.onAttributionFailure(str);
        }
    }

    @Override
    public final void ˎ(Map<String, String> map) {
        // Incoming values overwrite same-named keys, so the constructor's map must be mutable.
        for (String str : map.keySet()) {
            this.attributionData.put(str, map.get(str));
        }
        saveAttribution(this.attributionData);
        AppsFlyerLib.access$3000(this.attributionData);
    }
}
