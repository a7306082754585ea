/*
 * Saves the session start time in SessionPrefs and logs a session_start event when SessionTracker
 * reports a new session. In debug mode with a known GDPR result, it also logs that result and the
 * country code.
 */
package net.vallara.logevent.inner;

import android.content.Context;

import com.tormerio.commons.country.CountryCodeManager;

import net.vallara.logevent.util.ConsentChecker;
import net.vallara.logevent.util.SessionPrefs;
import net.vallara.logevent.util.Logger;

final class SessionStartListener implements SessionTracker.OnSessionStartListener {
    final EventManager manager;

    SessionStartListener(EventManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSessionStart() {
        Context context = manager.context;
        SessionPrefs.setSessionStartTimeMillis(context, System.currentTimeMillis());
        manager.logEvent(context, "session_start", null);
        if(ConsentChecker.isDebugMode(context) && SessionPrefs.getGdprConsentGranted(context) != null) {
            Logger.debug("Autopilot-GDPR", "result - " + SessionPrefs.getGdprConsentGranted(context));
            Logger.debug("Autopilot-GDPR", "country - " + CountryCodeManager.getInstance().getCountryCode());
        }
    }
}
