/*
 * Keeps the draw in the goldeneye_sampling preferences file, where -1 means nothing drawn yet.
 * Synchronized, so two first calls cannot store different values.
 */
package net.vallara;

import android.content.SharedPreferences;

import net.vallara.ads.common.util.AppContext;

/**
 * This install's sampling value in [0, 1), drawn once and kept; analytics sample by it.
 */
public final class AcbAdsProvider {
    public static synchronized float getSamplingValue() {
        SharedPreferences prefs = AppContext.getContext().getSharedPreferences("goldeneye_sampling", 0);
        float value = prefs.getFloat("sampling_value", -1f);
        if (value < 0) {
            value = (float) Math.random();
            prefs.edit().putFloat("sampling_value", value).apply();
        }
        return value;
    }
}
