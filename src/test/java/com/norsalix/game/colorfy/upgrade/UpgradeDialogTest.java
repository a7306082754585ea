/*
 * Checks the in-app upgrade flow from start to finish. A local services server serves an upgrade
 * file from a temporary folder, and the main activity is then polled until the upgrade dialog
 * fragment appears, with its texts checked. A second test builds UpgradeManager twice through
 * reflection, bumping the package version code in between, to show that the dialog's shown count
 * starts again at zero after an update. Each test gets its own server rooted at a fresh temporary
 * folder, and teardown unregisters the manager's listener so later tests start without it.
 */
package com.norsalix.game.colorfy.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.art.color.number.coloring.book.cn.R;
import com.norsalix.game.colorfy.activities.MainActivity;
import com.tormerio.app.utils.AppVersion;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.ServicesServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeDialogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServicesServer server;

    @Before
    public void startServer() throws Exception {
        // The server is rooted at the rule's folder, so a file written there before the activity
        // starts is what the upgrade check downloads.
        server = new ServicesServer(folder.getRoot());
        server.start();
    }

    @After
    public void stopServer() {
        // The singleton stays registered as its own listener across tests unless it is removed
        // here.
        UpgradeManager.removeUpgradeListener(UpgradeManager.getInstance());
        server.stop();
    }

    @Test
    public void newerServedVersionBringsUpTheUpgradeDialog() throws Exception {
        // NewVersionCode is one above the running build, so the served version is always newer.
        // Proportion 100 and minSDK 1 keep the check from filtering this device out.
        String channel = "{\"NewVersionCode\":" + (AppVersion.getVersionCode() + 1)
                + ",\"UpgradeUrl\":\"http://127.0.0.1:18082/files/new.apk\",\"minSDK\":1,\"Proportion\":100,"
                + "\"WhatIsNew\":[\"Faster\"]}";
        Files.write(new File(folder.getRoot(), "upgrade.json").toPath(),
                ("{\"Upgrade\":{\"Channel\":{\"GooglePlay\":" + channel + "}}}").getBytes(StandardCharsets.UTF_8));
        // The home screen starts the check as it opens.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        UpgradeDialog dialog = null;
        // Polls for up to 100 × 50 ms, about 5 seconds. Each pass idles the main looper so that
        // results posted back from the network thread get to run.
        for (int i = 0; i < 100 && dialog == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            // The dialog is looked up by the empty tag, which the test expects it to be added
            // under.
            dialog = (UpgradeDialog) activity.getSupportFragmentManager().findFragmentByTag("");
        }

        assertNotNull(dialog);
        TextView tips = dialog.getView().findViewById(R.id.tv_tips);
        // The single WhatIsNew entry comes out numbered from 1, with a trailing newline.
        assertEquals("1. Faster\n", tips.getText().toString());
        // English texts from en.json, not the code's Chinese fallbacks
        assertEquals("A New Version Is Here", ((TextView) dialog.getView().findViewById(R.id.tv_title)).getText().toString());
        assertEquals("Try It Now", ((TextView) dialog.getView().findViewById(R.id.btn_update)).getText().toString());
    }

    @Test
    public void anUpdateStartsTheDialogsCountersAfresh() throws Exception {
        // The constructor is private. Invoking it by reflection stands for one app start, without
        // going through getInstance.
        Constructor<UpgradeManager> start = UpgradeManager.class.getDeclaredConstructor();
        start.setAccessible(true);
        Field cachedCode = AppVersion.class.getDeclaredField("cachedVersionCode");
        cachedCode.setAccessible(true);
        // a fresh install's first start, whose user is then shown the dialog
        start.newInstance();
        // After one recordShown, getDismissedCount reads 1.
        UpgradeManager.recordShown();
        assertEquals(1, UpgradeManager.getDismissedCount());
        // the next start, after an update to the next version code
        Context app = RuntimeEnvironment.getApplication();
        // Robolectric's mutable PackageInfo is edited in place, so later reads of the package's
        // version code see the bump.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.versionCode++;
        // AppVersion caches the code in a static field. Writing -1 there is how the test gets the
        // next read to use the bumped package info instead of the cached value.
        cachedCode.setInt(null, -1);
        try {
            start.newInstance();
            assertEquals(0, UpgradeManager.getDismissedCount());
        } finally {
            info.versionCode--;
            cachedCode.setInt(null, -1);
        }
    }
}
