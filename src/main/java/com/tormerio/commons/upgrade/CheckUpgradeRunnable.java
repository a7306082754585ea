/*
 * Fetches a remote upgrade config over a blocking HTTP call and decides whether this install
 * should be offered an upgrade. The channel's entry under Upgrade/Channel is checked in a fixed
 * order: installed version code, minimum SDK, a percentage rollout, then a list of versions that
 * must upgrade. Along the way it writes the advertised version code, APK URL and numbered release
 * notes into Preferences, so some values are stored even when no listener is told. Listener calls
 * are posted to the manager's main-thread handler, while run itself blocks on the network.
 */
package com.tormerio.commons.upgrade;

import android.os.Build;

import com.tormerio.app.utils.AppVersion;
import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.http.HttpRequest;
import com.tormerio.commons.utils.ConfigParser;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.MapUtils;
import com.tormerio.commons.utils.Preferences;

import java.io.ByteArrayInputStream;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class CheckUpgradeRunnable implements Runnable {
    /**
     * Supplies the listener list and main-thread handler used for notification.
     */
    final UpgradeManager manager;
    /**
     * Key that selects this build's entry under Upgrade/Channel in the config map.
     */
    final String channel;
    final Preferences prefs;

    public CheckUpgradeRunnable(UpgradeManager manager, String channel, Preferences prefs) {
        this.manager = manager;
        this.channel = channel;
        this.prefs = prefs;
    }

    @Override
    public final void run() {
        String mapUrl = ConfigReader.getString("libCommons", "AppUpgrade", "UpgradeConfig");
        Logger.debug("HSAppUpgradeMonitor", "mapUrl = " + mapUrl);

        HttpRequest hsHttpConnection = new HttpRequest(mapUrl);
        hsHttpConnection.startSync();

        // Any non-200 status is treated like a failed connection, even when the request reports
        // success.
        if (hsHttpConnection.isSuccessful() && hsHttpConnection.responseCode == 200) {
            Map<String, Object> configMap = null;
            // A null body leaves configMap null, which ends in the configMap == null log.
            if (hsHttpConnection.responseBody != null) {
                configMap = ConfigParser.parse(new ByteArrayInputStream(hsHttpConnection.responseBody),
                        ConfigParser.getFormat(mapUrl));
            }

            if (configMap != null) {
                // Any exception while reading the map ends the check with only a stack trace, and
                // Preferences writes already made are kept.
                try {
                    int newVersionCode = MapUtils.getInt(configMap, "Upgrade", "Channel", channel, "NewVersionCode");
                    // Stored before the version comparison, so it is recorded even when no upgrade
                    // follows.
                    prefs.putInt("PREF_KEY_NAME_LAST_UPGRADE_CONFIG_VERSION_CODE", newVersionCode);

                    // An equal or newer installed version stops here, so nothing is posted and no
                    // flags are set.
                    if (AppVersion.getVersionCode() >= newVersionCode) {
                        Logger.debug("HSAppUpgradeMonitor", "BuildConfig.VERSION_CODE >= newVersionCode");
                        return;
                    }

                    String newApkUrl = MapUtils.getString(configMap, "Upgrade", "Channel", channel, "UpgradeUrl");
                    // Stored before the SDK and rollout checks, so a URL can be present for a
                    // device that is never notified.
                    prefs.putString("PREF_KEY_NAME_NEW_APK_URL", newApkUrl);
                    Logger.debug("HSAppUpgradeMonitor", "newApkUrl = " + newApkUrl);

                    int minSDK = MapUtils.getInt(configMap, "Upgrade", "Channel", channel, "minSDK");
                    if (android.os.Build.VERSION.SDK_INT < minSDK) {
                        Logger.debug("HSAppUpgradeMonitor", "Build.VERSION.SDK_INT < minSDK");
                        return;
                    }

                    List<String> whatIsNew = MapUtils.getList(configMap, "Upgrade", "Channel", channel, "WhatIsNew");
                    // For example, ["Faster", "Fixes"] becomes "1. Faster\n2. Fixes\n". A null or
                    // empty list leaves any earlier stored text in place.
                    if (whatIsNew != null && !whatIsNew.isEmpty()) {
                        StringBuilder whatIsNewStringBuilder = new StringBuilder();
                        for (int i = 0; i < whatIsNew.size(); i++) {
                            whatIsNewStringBuilder.append(i + 1);
                            whatIsNewStringBuilder.append(". ");
                            whatIsNewStringBuilder.append(whatIsNew.get(i));
                            whatIsNewStringBuilder.append("\n");
                        }
                        prefs.putString("PREF_KEY_NAME_WHAT_IS_NEW", whatIsNewStringBuilder.toString());
                    }

                    int proportion = MapUtils.getInt(configMap, "Upgrade", "Channel", channel, "Proportion");

                    int portion;
                    // The random value is kept per newVersionCode, so repeated checks give this
                    // device the same rollout result for a version, and a new version draws again.
                    // nextInt(100) yields 0 to 99.
                    if (!prefs.contains("PREF_KEY_NAME_RANDOM_VALUE" + newVersionCode)) {
                        portion = new Random().nextInt(100);
                        prefs.putInt("PREF_KEY_NAME_RANDOM_VALUE" + newVersionCode, portion);
                    } else {
                        portion = prefs.getInt("PREF_KEY_NAME_RANDOM_VALUE" + newVersionCode, -1);
                    }

                    // Passes when portion <= proportion. With proportion 30, values 0 to 30 pass,
                    // which is 31 of 100. Proportion 0 still admits portion 0, and 99 or more
                    // admits every device.
                    if (portion > proportion) {
                        Logger.debug("HSAppUpgradeMonitor", "portion > proportion");
                        return;
                    }

                    List<Integer> forceUpgradeVersions = MapUtils.getList(configMap, "Upgrade", "Channel", channel, "ForceUpgradeVersion");
                    if (forceUpgradeVersions != null && !forceUpgradeVersions.isEmpty()) {
                        for (Integer forceUpgradeVersion : forceUpgradeVersions) {
                            // Compares the installed version code, not the new one, so the forced
                            // path applies only to listed installed versions.
                            if (AppVersion.getVersionCode() == forceUpgradeVersion) {
                                // Listeners are read when the posted runnable runs on the main
                                // thread, not when it is posted.
                                manager.mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (UpgradeManager.UpgradeListener listener : manager.listeners) {
                                            listener.onUpgrade(true);
                                        }
                                    }
                                });
                                // The flag is keyed by the new version code, like the random
                                // value.
                                prefs.putBoolean("PREF_KEY_NAME_IS_FORCE_UPGRADE" + newVersionCode, true);
                                return;
                            }
                        }
                    }

                    // The normal, optional upgrade path, reached only after every check above has
                    // passed.
                    manager.mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            for (UpgradeManager.UpgradeListener listener : manager.listeners) {
                                listener.onUpgrade(false);
                            }
                        }
                    });
                    Logger.debug("HSAppUpgradeMonitor", "listener.upgrade(false)");
                    prefs.putBoolean("PREF_KEY_NAME_SHOULD_UPGRADE" + newVersionCode, true);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Logger.debug("HSAppUpgradeMonitor", "configMap == null");
            }
        } else {
            Logger.debug("HSAppUpgradeMonitor",  "connect failed");
        }
    }

}
