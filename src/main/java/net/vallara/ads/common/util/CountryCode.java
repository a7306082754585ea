/*
 * Caches the device locale's country on the first non-empty read and logs the timing and result to
 * an analytics event. A singleton holder also exposes a TelephonyManager taken from the app
 * context when the holder class first loads.
 */
package net.vallara.ads.common.util;

import android.telephony.TelephonyManager;
import android.text.TextUtils;

import net.vallara.ads.base.analytics.FirebaseEventLogger;

import java.util.Locale;

public final class CountryCode {
    public static String countryCode = "";
    private static String cachedCountry = "";
    /**
     * AppContext must hold a context before getInstance is first called.
     */
    public TelephonyManager telephonyManager = (TelephonyManager) AppContext.getContext().getSystemService("phone");

    static final class CountryCodeHolder {
        private static final CountryCode instance = new CountryCode();
    }

    private CountryCode() {
    }

    public static final CountryCode getInstance() {
        return CountryCodeHolder.instance;
    }

    public static String getCountryCode() {
        long currentTimeMillis = System.currentTimeMillis();
        String country = Locale.getDefault().getCountry();
        Logger.info("AcbCountryCodeManager", "Locale Country Code Start Time : " + System.currentTimeMillis());
        // Once a non-empty country is cached it is kept even if the default locale later changes;
        // an empty locale country leaves the cache empty.
        if (TextUtils.isEmpty(cachedCountry) && !TextUtils.isEmpty(country)) {
            cachedCountry = country;
            Logger.info("AcbCountryCodeManager", "Locale Country Code = " + cachedCountry);
        }
        long currentTimeMillis2 = System.currentTimeMillis();
        Logger.info("AcbCountryCodeManager", "Locale Country Code End Time : " + String.valueOf(currentTimeMillis2));
        FirebaseEventLogger.logEvent("AcbAds_Info_CountryCode_Event", "locale_country_code", "Locale Country Code Implement Time = " + (currentTimeMillis2 - currentTimeMillis) + "Country Code =" + cachedCountry);
        return cachedCountry;
    }
}
