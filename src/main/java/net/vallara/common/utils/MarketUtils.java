/*
 * Resolves the configured default market and pins the first value seen as the original market, in
 * preferences named after the package.
 */
package net.vallara.common.utils;

import com.tormerio.app.framework.AppContext;

import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.utils.Preferences;

public final class MarketUtils {

    public static String getDefaultMarket() {
        return ConfigReader.getString("Google", new String[]{"libCommons", "Market", "DefaultMarket"}).trim();
    }

    public static String getOriginalMarket() {
        final Preferences preferenceStore = Preferences.getInstance(AppContext.getContext(), AppContext.getContext().getPackageName());
        String ret = preferenceStore.getString("original_market", null);
        // On the first call the default is stored, so later calls keep returning it even if the
        // configured default changes.
        if (ret == null) {
            preferenceStore.putString("original_market", getDefaultMarket());
            return getDefaultMarket();
        }
        return ret;
    }

}
