/*
 * Singleton that decides when the upgrade dialog may appear and connects to the library's own
 * upgrade manager. checkUpgrade either replays stored upgrade flags through the library's main
 * handler or starts a remote check thread. The library then calls the registered
 * UpgradeDialogListener, which stores the forced flag and shows UpgradeDialog when
 * shouldShowUpgradeAlert allows. Dismissal and per-day counters, the last showing time and version
 * codes live in the appUpgrade preference file; recordShown updates them, and the constructor
 * resets them.
 */
package com.norsalix.game.colorfy.upgrade;

import android.text.TextUtils;
import android.util.Log;

import com.talsaria.util.SpUtils;
import com.tormerio.app.framework.AppContext;
import com.tormerio.app.framework.activity.FrameworkActivity;
import com.tormerio.app.utils.AppVersion;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.Preferences;
import com.tormerio.commons.utils.ValueReader;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.norsalix.game.colorfy.util.ScreenUtils;

import org.json.JSONObject;

public class UpgradeManager {
    private static volatile UpgradeManager instance;
    /**
     * Written by UpgradeDialogListener before the dialog is built; UpgradeDialog reads it to
     * choose the forced layout.
     */
    boolean forceUpgrade;
    public com.tormerio.commons.upgrade.UpgradeManager.UpgradeListener upgradeListener;

    private UpgradeManager() {
        // A fresh install has no stored code: it records the running one, and its counters are
        // still 0.
        boolean newVersion = AppVersion.getVersionCode() == SpUtils.getIntInFile("appUpgrade", "key_new_version_code",
                0);
        // newVersion is true when the stored code matches the running one; otherwise, on a first
        // run or after an update, both counters restart at 0 and the running code is stored.
        if (!newVersion) {
            saveDayCount(0);
            saveDismissCount(0);
            SpUtils.putIntInFile("appUpgrade", "key_new_version_code", AppVersion.getVersionCode());
        }

        int daysBetween = ScreenUtils.daysBetween(getLastShownTime(), System.currentTimeMillis());
        // The per-day count restarts when ScreenUtils.daysBetween reports at least one day since
        // the last showing; with no showing yet, the last time is 0.
        if (daysBetween > 0) {
            saveDayCount(0);
        }
    }

    /**
     * Registers with the library's upgrade manager a listener that shows the upgrade dialog over
     * the given activity, in place of any listener registered before.
     */
    public void setUpgradeListener(FrameworkActivity activity) {
        removeUpgradeListener(this);
        upgradeListener = new UpgradeDialogListener(this, activity);
        com.tormerio.commons.upgrade.UpgradeManager.getInstance().listeners.add(upgradeListener);
    }

    static void removeUpgradeListener(UpgradeManager instance) {
        // Nothing is removed before a listener has been set.
        if (instance.upgradeListener != null) {
            com.tormerio.commons.upgrade.UpgradeManager upgradeManager = com.tormerio.commons.upgrade.UpgradeManager.getInstance();
            com.tormerio.commons.upgrade.UpgradeManager.UpgradeListener listener = instance.upgradeListener;
            upgradeManager.listeners.remove(listener);
        }
    }

    static int getDayCount() {
        return SpUtils.getIntInFile("appUpgrade", "key_new_version_code_in_day", 0);
    }

    /**
     * Double-checked locking; the volatile field makes the constructed instance visible to other
     * threads that skip the lock.
     */
    public static UpgradeManager getInstance() {
        if (instance == null) {
            synchronized (UpgradeManager.class) {
                if (instance == null) {
                    instance = new UpgradeManager();
                }
            }
        }
        return instance;
    }

    private static void saveDismissCount(int dismissedCount) {
        SpUtils.putIntInFile("appUpgrade", "user_dismissed_count", dismissedCount);
    }
    static int getDismissedCount() {
        return SpUtils.getIntInFile("appUpgrade", "user_dismissed_count", 0);
    }
    public static void checkUpgrade() {
        com.tormerio.commons.upgrade.UpgradeManager upgradeManager = com.tormerio.commons.upgrade.UpgradeManager.getInstance();
        String store = ValueReader.getString(AppContext.getContext(), "Store");
        // With no Store value nothing is checked, not even the switch.
        if (!TextUtils.isEmpty(store)) {
            if (!ConfigReader.getBoolean(false, new String[]{"libCommons", "AppUpgrade", "UpgradeSwitch"})) {
                Logger.debug("HSAppUpgradeMonitor", "upgrade switch closed");
                return;
            }
            Preferences preferences = Preferences.getInstance(AppContext.getContext(), "framework_app_upgrade");
            int configVersionCode = preferences.getInt("PREF_KEY_NAME_LAST_UPGRADE_CONFIG_VERSION_CODE", 0);
            // Once the running code reaches the configured code, the flags stored for that code
            // are cleared, so an installed upgrade stops prompting.
            if (AppVersion.getVersionCode() >= configVersionCode) {
                preferences.putBoolean("PREF_KEY_NAME_IS_FORCE_UPGRADE".concat(String.valueOf(configVersionCode)), false);
                preferences.putBoolean("PREF_KEY_NAME_SHOULD_UPGRADE".concat(String.valueOf(configVersionCode)), false);
            }
            // The remote config is fetched at most once every six hours
            if (System.currentTimeMillis() - preferences.getLong("PREF_KEY_NAME_LAST_GET_REMOTE_CONFIG_TIME", 0L) < 21600000L) {
                Logger.debug("HSAppUpgradeMonitor", "not reach get_map_interval_hour");
                if (preferences.getBoolean("PREF_KEY_NAME_IS_FORCE_UPGRADE".concat(String.valueOf(configVersionCode)), false)) {
                    Logger.debug("HSAppUpgradeMonitor", "force upgrade");
                    upgradeManager.mainHandler.post(new com.tormerio.commons.upgrade.NotifyUpgradeTrueRunnable(upgradeManager));
                    return;
                }
                if (preferences.getBoolean("PREF_KEY_NAME_SHOULD_UPGRADE".concat(String.valueOf(configVersionCode)), false)) {
                    Logger.debug("HSAppUpgradeMonitor", "upgrade");
                    upgradeManager.mainHandler.post(new com.tormerio.commons.upgrade.NotifyUpgradeFalseRunnable(upgradeManager));
                }
                return;
            }
            // The fetch time is stored before the thread starts, so a fetch that fails still waits
            // out the interval.
            preferences.putLong("PREF_KEY_NAME_LAST_GET_REMOTE_CONFIG_TIME", System.currentTimeMillis());
            new Thread(new com.tormerio.commons.upgrade.CheckUpgradeRunnable(upgradeManager, store, preferences)).start();
        }
    }
    private static void saveDayCount(int dayCount) {
        SpUtils.putIntInFile("appUpgrade", "key_new_version_code_in_day", dayCount);
    }

    public static String getUpgradeMessage() {
        com.tormerio.commons.upgrade.UpgradeManager.getInstance();
        return com.tormerio.commons.upgrade.UpgradeManager.getWhatIsNew();
    }

    /**
     * Called for both dialog buttons, so the dismissed count counts any answer, including update.
     */
    public static void recordShown() {
        SpUtils.putLongInFile("appUpgrade", "key_last_showed_time", System.currentTimeMillis());

        saveDismissCount(getDismissedCount() + 1);
        saveDayCount(getDayCount() + 1);
    }

    public static void logVersionChange() {
        int appVersion = AppVersion.getVersionCode();
        // -1 marks a value that was never stored.
        int firstVersion = SpUtils.getIntInFile("appUpgrade", "key_first_version_code", -1);
        int lastVersion = SpUtils.getIntInFile("appUpgrade", "key_last_version_code", -1);
        Log.d("AppUpgrade", appVersion + "->" + firstVersion + "->" + lastVersion);

        if (firstVersion == -1) {
            SpUtils.putIntInFile("appUpgrade", "key_first_version_code", appVersion);
        }

        // True on a first run too, since last is then -1; the event then carries first_version -1,
        // because firstVersion was read before it was stored.
        if (appVersion != lastVersion) {
            JSONObject data = new JSONObject();
            try {
                data.put("first_version", firstVersion);
                data.put("current_version", appVersion);
                data.put("last_version", lastVersion);
            } catch (Exception e) {
                Log.d("AppUpgrade", e.getMessage());
            }
            Log.d("AppUpgrade", "Code " + appVersion);
            SpUtils.putIntInFile("appUpgrade", "key_last_version_code", appVersion);
            EventLogger.logEventWithCommonParams("app_upgrade", data);
        }
    }
    /**
     * Example with configured values 3, 2 and 4: shown 2 h ago gives false; shown 5 h ago but
     * already twice today gives false; otherwise true while dismissals are at most 4.
     */
    static boolean shouldShowUpgradeAlert() {
        // check the time interval
        boolean timeIntervalValid = System.currentTimeMillis() - getLastShownTime() <
                ConfigReader.getInt(3, new String[]{"Application", "UpgradeAlert", "TimeIntervalInHour"}) * 3600 * 1000;

        // check if block by time interval
        if (timeIntervalValid) {
            return false;
        }

        // check if it happens too much in the same day.
        boolean isDayCountMax = getDayCount() >= ConfigReader.getInt(2, new String[]{"Application", "UpgradeAlert", "DisplayCountLimit"});
        if (isDayCountMax) {
            return false;
        }

        // check the dismiss by times
        return getDismissedCount() <= ConfigReader.getInt(4, new String[]{"Application", "UpgradeAlert", "MaxTime"});
    }
    static long getLastShownTime() {
        return SpUtils.getLongInFile("appUpgrade", "key_last_showed_time", 0L);
    }

    static final class UpgradeDialogListener implements com.tormerio.commons.upgrade.UpgradeManager.UpgradeListener {
        final UpgradeManager manager;
        final FrameworkActivity activity;

        public UpgradeDialogListener(UpgradeManager manager, FrameworkActivity activity) {
            this.manager = manager;
            this.activity = activity;
        }

        @Override
        public final void onUpgrade(boolean forceUpgrade) {
            // With no activity nothing can be shown, so the listener only unregisters.
            if (this.activity != null) {
                // The library's flag is stored as forceUpgrade, which UpgradeDialog uses to select the
                // mandatory layout.
                this.manager.forceUpgrade = forceUpgrade;
                UpgradeManager.getInstance();
                if (UpgradeManager.shouldShowUpgradeAlert()) {
                    UpgradeDialog dialog = new UpgradeDialog();
                    // Not cancelable, so the back press cannot close it; only its buttons do.
                    dialog.setCancelable(false);
                    dialog.show(this.activity.getSupportFragmentManager(), "");
                    // Unregistered only once a dialog is shown; when the alert is suppressed, the
                    // listener stays registered for later notifications.
                    UpgradeManager.removeUpgradeListener(this.manager);
                }
                return;
            }
            UpgradeManager.removeUpgradeListener(this.manager);
        }
    }
}
