package com.tormerio.commons.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.tormerio.app.utils.AppVersion;
import com.tormerio.commons.utils.Preferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.ServicesServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServicesServer server;
    private final List<Boolean> callbacks = new ArrayList<>();
    private final UpgradeManager.UpgradeListener listener = new UpgradeManager.UpgradeListener() {
        @Override
        public void onUpgrade(boolean forceUpgrade) {
            callbacks.add(forceUpgrade);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new ServicesServer(folder.getRoot());
        server.start();
        UpgradeManager.getInstance().listeners.add(listener);
    }

    @After
    public void tearDown() {
        UpgradeManager.getInstance().listeners.remove(listener);
        server.stop();
    }

    private void serveConfig(int newVersionCode) throws Exception {
        String channel = "{\"NewVersionCode\":" + newVersionCode + ",\"UpgradeUrl\":\"http://127.0.0.1:18082/files/new.apk\","
                + "\"minSDK\":1,\"Proportion\":100,\"WhatIsNew\":[\"Faster\"]}";
        Files.write(new File(folder.getRoot(), "upgrade.json").toPath(),
                ("{\"Upgrade\":{\"Channel\":{\"GooglePlay\":" + channel + "}}}").getBytes(StandardCharsets.UTF_8));
    }

    private Preferences checkUpgrade() {
        Preferences prefs = Preferences.getInstance(RuntimeEnvironment.getApplication(), "framework_app_upgrade");
        new CheckUpgradeRunnable(UpgradeManager.getInstance(), "GooglePlay", prefs).run();
        ShadowLooper.idleMainLooper();
        return prefs;
    }

    @Test
    public void newerServedVersionBringsTheUpgradeCallback() throws Exception {
        serveConfig(AppVersion.getVersionCode() + 1);
        Preferences prefs = checkUpgrade();
        assertEquals(1, callbacks.size());
        assertEquals(false, callbacks.get(0));
        assertEquals("http://127.0.0.1:18082/files/new.apk", prefs.getString("PREF_KEY_NAME_NEW_APK_URL", ""));
        assertEquals("1. Faster\n", UpgradeManager.getWhatIsNew());
    }

    @Test
    public void equalServedVersionBringsNoCallback() throws Exception {
        serveConfig(AppVersion.getVersionCode());
        checkUpgrade();
        assertTrue(callbacks.isEmpty());
    }

    @Test
    public void apkDownloadsWhereTheInstallerLooks() throws Exception {
        byte[] apk = "PK\u0003\u0004 not really an apk".getBytes(StandardCharsets.ISO_8859_1);
        Files.write(new File(folder.getRoot(), "new.apk").toPath(), apk);
        Application app = RuntimeEnvironment.getApplication();
        // where the app's upgrade dialog puts it
        File apkFile = new File(app.getExternalFilesDir("FrameworkDownload"), app.getPackageName() + ".apk");

        new DownloadRunnable(UpgradeManager.getInstance(), "http://127.0.0.1:18082/files/new.apk", apkFile,
                "Downloading", "Download Failed").run();

        assertArrayEquals(apk, Files.readAllBytes(apkFile.toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        Uri uri = install.getData();
        // the provider hands out only files under its configured paths
        assertEquals(app.getPackageName() + ".appUpgradeProvider", uri.getAuthority());
        assertEquals("/framework_download/" + apkFile.getName(), uri.getPath());
    }
}
