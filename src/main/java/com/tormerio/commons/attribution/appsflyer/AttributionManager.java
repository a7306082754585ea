/*
 * Keeps one shared instance and overwrites its fields from AttributionHelper on every getInstance
 * call, so a caller always sees the currently stored campaign and media source.
 */
package com.tormerio.commons.attribution.appsflyer;

import android.content.Context;
import android.text.TextUtils;

import com.tormerio.app.framework.ConsentManager;
import com.tormerio.commons.config.ConfigReader;

import net.vallara.common.analytics.attribution.AttributionHelper;

/**
 * The install's attribution as the app reads it: the AppsFlyer conversion data once stored, and
 * whether it is still awaited ("hs.app.appsflyer.result" is broadcast when it arrives).
 */
public final class AttributionManager {
    private static AttributionManager instance;

    /** True while AppsFlyer tracks (consent given, key set) and no conversion data came yet. */
    public boolean resultPending;
    public String campaign;
    public String mediaSource;

    /**
     * Synchronized on the class, so the lazy creation gives one instance and two callers cannot
     * interleave their field updates.
     */
    public static synchronized AttributionManager getInstance(Context context) {
        if (instance == null) {
            instance = new AttributionManager();
        }
        AttributionHelper.AttributionInfo info = AttributionHelper.getAttributionInfo(context);
        instance.campaign = info.campaign;
        instance.mediaSource = info.mediaSource;
        // All three must hold: info.isDefault, consent ACCEPTED and a non-empty FlyerKey in the
        // configuration. With consent but an empty key it stays false.
        instance.resultPending = info.isDefault
                && ConsentManager.getConsentState() == ConsentManager.ConsentState.ACCEPTED
                && !TextUtils.isEmpty(ConfigReader.getString("libCommons", "Analytics", "FlyerKey"));
        return instance;
    }
}
