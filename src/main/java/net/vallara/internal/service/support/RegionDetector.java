/*
 * Holds the app's current country code in one shared instance. Detection first asks
 * TelephonyManager for the SIM country, then for the network country. If both are empty, a
 * CountryRequest is started and its answer arrives through CountryCodeListener. Found codes are
 * stored in SharedPreferences under region.countrycode.
 */
package net.vallara.internal.service.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import net.vallara.common.location.CountryRequest;
import net.vallara.internal.service.Services;

public final class RegionDetector {

    public Context context;
    /**
     * Written by the worker-thread detection and by the request listener; volatile so each thread
     * reads the latest value.
     */
    public volatile String countryCode;
    /**
     * May be null; detection then finds nothing and returns an empty code.
     */
    public TelephonyManager telephony;
    /**
     * The request currently in flight, if any; starting a new one detaches the listener of the old
     * one.
     */
    CountryRequest locator;

    private RegionDetector() {
    }

    private static RegionDetector instance = new RegionDetector();

    public static synchronized RegionDetector getInstance() {
        return instance;
    }

    public static String getSavedCountryCode() {
        String key = "region.countrycode";
        // Returns an empty string when no code has been saved yet.
        return Services.getPreferences().getString(key, "");
    }

    static void saveCountryCode(String code) {
        // Empty codes are never written, so a failed detection cannot erase a code saved earlier;
        // commit writes synchronously before returning.
        if (!TextUtils.isEmpty(code)) {
            SharedPreferences prefs = Services.getPreferences();
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("region.countrycode", code);
            editor.commit();
        }
    }

    // Country from the SIM, else from the network; saved when found
    static String detectTelephonyCountry(RegionDetector detector) {
        // Stays empty when there is no TelephonyManager or both ISO values are empty; surrounding
        // whitespace is trimmed.
        String countryCode = "";
        if (detector.telephony != null) {
            String simCountry = detector.telephony.getSimCountryIso();
            if (!TextUtils.isEmpty(simCountry)) {
                countryCode = simCountry.trim();
            } else {
                String networkCountry = detector.telephony.getNetworkCountryIso();
                if (!TextUtils.isEmpty(networkCountry)) {
                    countryCode = networkCountry.trim();
                }
            }
        }
        saveCountryCode(countryCode);
        return countryCode;
    }

    static void startCountryRequest(RegionDetector detector) {
        if (detector.locator != null) {
            // detach the previous request so its result is ignored
            detector.locator.callback = null;
        }
        // The new listener is bound to this detector, so its result updates this detector's
        // countryCode.
        detector.locator = new CountryRequest(new CountryCodeListener(detector));
        detector.locator.start();
    }

}
