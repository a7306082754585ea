package net.vallara.common.utils;

import com.tormerio.app.framework.AppContext;

import net.vallara.common.config.ConfigManager;
import net.vallara.common.preference.PreferenceStore;

public final class MarketUtils {

    public static String getDefaultMarket() {
        return ConfigManager.getString("Google", new String[]{"libCommons", "Market", "DefaultMarket"}).trim();
    }

    public static String getOriginalMarket() {
        final PreferenceStore preferenceStore = PreferenceStore.getInstance(AppContext.getContext(), AppContext.getContext().getPackageName());
        String ret = preferenceStore.getString("original_market", null);
        if (ret == null) {
            preferenceStore.putString("original_market", getDefaultMarket());
            return getDefaultMarket();
        }
        return ret;
    }

}
