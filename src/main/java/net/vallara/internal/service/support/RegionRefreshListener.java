/*
 * On each session start, posts country detection to the worker thread. The telephony result
 * becomes the detector's country code, and only when that is empty is a CountryRequest started.
 */
package net.vallara.internal.service.support;

import android.text.TextUtils;

import net.vallara.internal.service.thread.WorkerThread;

public final class RegionRefreshListener implements SessionManager.SessionListener {
    final RegionDetector detector;

    public RegionRefreshListener(RegionDetector detector) {
        this.detector = detector;
    }

    @Override
    public final void onSessionStart() {
        WorkerThread.handler.post(new Runnable() {
            @Override
            public final void run() {
                // Overwrites the current code with the telephony result, even when that result is
                // empty.
                detector.countryCode = RegionDetector.detectTelephonyCountry(detector);
                if (TextUtils.isEmpty(detector.countryCode)) {
                    RegionDetector.startCountryRequest(detector);
                }
            }
        });
    }
}
