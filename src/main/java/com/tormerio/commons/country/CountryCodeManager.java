/*
 * Keeps one process-wide country code, seeded from preferences and refreshed from the SIM or
 * network on a background thread. When the telephony values are empty, the code is looked up by IP
 * through IpLocaleManager. Each session-start event asks for that lookup again while the code is
 * still empty, and the IP result arrives through countryCodeCallback on the main-looper handler.
 * Detected and looked-up codes are written back to the same preference key, so the next launch
 * starts from them. getCountryCode falls back to the device locale when every source is empty.
 */
package com.tormerio.commons.country;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.event.EventCenter;
import com.tormerio.commons.event.EventListener;
import com.tormerio.commons.util.Event;
import com.tormerio.commons.utils.Preferences;
import com.tormerio.commons.iplocale.IpLocaleManager;

import java.util.Locale;

public final class CountryCodeManager {
    public static CountryCodeManager instance;

    /**
     * Main-looper handler handed to the IP lookup, so countryCodeCallback runs on the main thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    IpLocaleManager.Callback countryCodeCallback = new IpLocaleManager.Callback() {
        @Override
        public void onResult(boolean isSuccess) {
            if (!isSuccess) {
                return;
            }

            String ipLocaleCountryCode = IpLocaleManager.getCachedCountryCode();
            // The IP code is taken only when it is non-empty and differs from the current value.
            // Even then, a SIM or network code that exists now still wins over it, and whichever
            // code is chosen is stored.
            if (!TextUtils.isEmpty(ipLocaleCountryCode) && !TextUtils.equals(ipLocaleCountryCode, countryCode)) {
                countryCode = ipLocaleCountryCode.toUpperCase();
                String detectedCode = detectCountryCode();
                if (!TextUtils.isEmpty(detectedCode)) {
                    countryCode = detectedCode;
                }
                saveCountryCode(countryCode);
            }
        }
    };

    /**
     * Volatile because the detection thread, the constructing thread and the main-thread callback
     * all write it, and any caller may read it.
     */
    volatile String countryCode;
    private TelephonyManager telephonyManager;

    IpLocaleManager ipLocaleManager;

    /********************************************* constructor *************************************************/

    public static synchronized CountryCodeManager getInstance() {
        // The method is synchronized so that two threads can't each build an instance, which would
        // start a second detection thread and register a second listener.
        if (instance == null) {
            instance = new CountryCodeManager();
        }
        return instance;
    }

    /**
     * Empty codes are never written, so a failed detection does not wipe a code stored earlier.
     */
    static void saveCountryCode(String code) {
        if (!TextUtils.isEmpty(code)) {
            Preferences.getDefault().putString("hs.app.countrycode.PREF_KEY_COUNTRYCODE", code);
        }
    }

    private CountryCodeManager() {
        Context applicationContext = AppContext.getContext();
        telephonyManager = (TelephonyManager) applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
        ipLocaleManager = new IpLocaleManager(applicationContext);

        // The empty default means no code has been saved yet.
        countryCode = Preferences.getDefault().getString("hs.app.countrycode.PREF_KEY_COUNTRYCODE", "");
        new Thread() {
            @Override
            public void run() {
                // A SIM or network code replaces the stored one; without one the stored code stays
                // and the IP lookup is asked. This write races with the upper-casing below on the
                // constructing thread, which is why getCountryCode upper-cases again.
                String detectedCode = detectCountryCode();
                if (!TextUtils.isEmpty(detectedCode)) {
                    countryCode = detectedCode;
                } else {
                    ipLocaleManager.fetchCountryCode(countryCodeCallback, handler);
                }
            }
        }.start();

        if (!TextUtils.isEmpty(countryCode)) {
            countryCode = countryCode.toUpperCase();
        }

        EventCenter.addObserver("hs.diverse.session.SESSION_START", sessionListener);
    }

    /********************************************* public *************************************************/
    public String getCountryCode() {
        // When nothing is known yet, detection is retried synchronously on the caller's thread;
        // detectCountryCode also saves a non-empty result.
        if (TextUtils.isEmpty(countryCode)) {
            countryCode = detectCountryCode();
        }

        if (TextUtils.isEmpty(countryCode)) {
            // This is the last fallback. A default locale of en_GB yields "GB", while a
            // language-only locale such as "en" yields the empty string.
            return Locale.getDefault().getCountry().trim().toUpperCase();
        }

        // The code is upper-cased on every read because SIM and network values are stored as
        // reported, so "de" is returned as "DE".
        return countryCode.toUpperCase();
    }

    /**
     * The SIM country is preferred over the network country, and either one is trimmed but keeps
     * its case. If neither is available, or there is no telephony service, the result is the empty
     * string and nothing is saved.
     */
    public String detectCountryCode() {
        String countryCode = "";
        if (telephonyManager != null) {
            if (!TextUtils.isEmpty(telephonyManager.getSimCountryIso())) {
                countryCode = telephonyManager.getSimCountryIso().trim();
            } else if (!TextUtils.isEmpty(telephonyManager.getNetworkCountryIso())) {
                countryCode = telephonyManager.getNetworkCountryIso().trim();
            }
        }
        saveCountryCode(countryCode);
        return countryCode;

    }

    /*************************************************** Listener **********************************************************/

    private EventListener sessionListener = new EventListener() {
        @Override
        public void onReceive(String eventName, Event event) {
            if ("hs.diverse.session.SESSION_START".equals(eventName)) {
                // Only an empty code triggers another IP lookup, so once any source has produced a
                // value, later sessions make no request.
                if (TextUtils.isEmpty(countryCode)) {
                    ipLocaleManager.fetchCountryCode(countryCodeCallback, handler);
                }
            }
        }
    };
}
