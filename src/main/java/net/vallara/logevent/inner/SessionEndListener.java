/*
 * Logs a session_end event when SessionTracker reports the end of a session, passing the elapsed
 * session time in whole seconds. In debug mode with a known GDPR result, it also logs that result
 * and the country code.
 */
package net.vallara.logevent.inner;

import android.content.Context;

import com.tormerio.commons.country.CountryCodeManager;

import net.vallara.logevent.util.ConsentChecker;
import net.vallara.logevent.util.SessionPrefs;
import net.vallara.logevent.util.Logger;

final class SessionEndListener implements SessionTracker.OnSessionEndListener {
    final EventManager manager;
    SessionEndListener(EventManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSessionEnd() {
        Context context = manager.context;
        long sessionElapsedMillis = SessionPrefs.getSessionElapsedMillis(context);
        // Integer division truncates before the cast, so 125,400 ms becomes 125 and then 125.0.
        manager.logEvent(context, "session_end", (double)(sessionElapsedMillis / 1000L));
        if(ConsentChecker.isDebugMode(context) && SessionPrefs.getGdprConsentGranted(context) != null) {
            Logger.debug("Autopilot-GDPR", "result - " + SessionPrefs.getGdprConsentGranted(context));
            Logger.debug("Autopilot-GDPR", "country - " + CountryCodeManager.getInstance().getCountryCode());
        }
    }
}
