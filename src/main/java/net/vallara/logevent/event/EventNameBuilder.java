/*
 * Returns the given name when it is non-empty; otherwise joins AppIdentity's suffix onto its
 * primary identifier when consent is granted, or onto its fallback identifier when it is not.
 */
package net.vallara.logevent.event;

import android.content.Context;
import android.text.TextUtils;

import net.vallara.logevent.config.AppIdentity;
import net.vallara.logevent.util.ConsentChecker;

public final class EventNameBuilder {
    public static String build(Context context, String str) {
        return !TextUtils.isEmpty(str) ? str : ConsentChecker.isConsentGranted(context) ? new StringBuilder().append(AppIdentity.get(context).getIdentifierPrimary()).append(AppIdentity.get(context).getSuffix()).toString() : new StringBuilder().append(AppIdentity.get(context).getIdentifierFallback()).append(AppIdentity.get(context).getSuffix()).toString();
    }
}
