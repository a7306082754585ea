/*
 * Receives the result of a CountryRequest and decides which country code the RegionDetector keeps
 * and saves.
 */
package net.vallara.internal.service.support;

import android.text.TextUtils;

import net.vallara.common.location.CountryRequest;

final class CountryCodeListener implements CountryRequest.CountryCallback {
    final RegionDetector detector;

    CountryCodeListener(RegionDetector detector) {
        this.detector = detector;
    }

    @Override
    public final void onCountryCode(String s) {
        // When the result is empty, the current code is left as it is and only saved. A non-empty
        // result is ignored if it equals the current code. Otherwise it is stored in upper case,
        // but a non-empty telephony country found again right after replaces it.
        if (!TextUtils.isEmpty(s)) {
            if (TextUtils.isEmpty(s) // 对方返回空字符串
                    || TextUtils.equals(s, detector.countryCode)) { // 和 TelephonyManager 获取地区信息一致
                return;
            }
            detector.countryCode = s.toUpperCase();
            String simCountry = RegionDetector.detectTelephonyCountry(detector);
            if (!TextUtils.isEmpty(simCountry)) {
                detector.countryCode = simCountry;
            }
        }
        // saveCountryCode skips empty codes, so an empty current code leaves the saved preference
        // as it was.
        RegionDetector.saveCountryCode(detector.countryCode);
    }
}
