/*
 * Checks the launch bookkeeping in AppVersion and AppContext. It seeds shared preferences with
 * earlier launch info and session counters, then calls AppLaunchTracker.initLaunchInfo and runs
 * activity sessions. It covers a fresh install, an upgrade from a lower version code, and a
 * suffixed version name with no version code, which does not count as an upgrade. It also checks
 * install-day counting from the package's first install time.
 */
package com.tormerio.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import com.talsaria.base.AppContext;
import com.tormerio.app.framework.activity.FrameworkActivity;

import net.vallara.common.utils.AppLaunchTracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AppVersionTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * One full start-to-stop of a FrameworkActivity counts as one session.
     */
    private void runSession() {
        Robolectric.buildActivity(FrameworkActivity.class).setup().pause().stop();
    }

    @Test
    public void firstLaunchIsFreshAndOnlyItsFirstSessionCounts() {
        // Nothing is stored yet, so this launch counts as the first.
        AppLaunchTracker.initLaunchInfo(app);
        assertTrue(AppVersion.isFreshSession());
        assertFalse(AppVersion.isUpgraded());
        assertEquals(0, AppContext.getLaunchCount());

        assertTrue(AppVersion.isFirstSessionSinceInstallation());
        runSession();
        // One finished session still counts as the first session; only after the second does the
        // check turn false.
        assertTrue(AppVersion.isFirstSessionSinceInstallation());
        // A fresh install is not an upgrade, so it is never the first session since one.
        assertFalse(AppVersion.isFirstSessionSinceUpgrade());
        runSession();
        assertFalse(AppVersion.isFirstSessionSinceInstallation());
    }

    @Test
    public void launchAfterAnOlderVersionIsAnUpgrade() {
        // The earlier launch has launchId 3 and version code 0, below the app's own code.
        String oldLaunch = "{\"launchId\":3,\"appVersionCode\":0,\"appVersion\":\"0.9\",\"osVersion\":\"14\"}";
        // This file name is Android's default preferences file for the package.
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("hs.app.application.first_launch_info", oldLaunch)
                .putString("hs.app.application.last_launch_info", oldLaunch)
                .commit();
        // Session counters recorded under version code 0.
        app.getSharedPreferences("framework_session", Context.MODE_PRIVATE).edit()
                .putInt("session_count", 5).putInt("version_session_count", 5).putInt("session_version_code", 0)
                .commit();

        AppLaunchTracker.initLaunchInfo(app);
        assertTrue(AppVersion.isUpgraded());
        assertFalse(AppVersion.isFreshSession());
        // The launch count is expected to come from the stored launchId, 3.
        assertEquals(3, AppContext.getLaunchCount());

        runSession();
        assertTrue(AppVersion.isFirstSessionSinceUpgrade());
        assertFalse(AppVersion.isFirstSessionSinceInstallation());
        runSession();
        assertFalse(AppVersion.isFirstSessionSinceUpgrade());
    }

    @Test
    public void versionNameWithASuffixIsNoUpgrade() {
        // This launch info has no appVersionCode, only a suffixed name; the test expects no
        // upgrade.
        String oldLaunch = "{\"launchId\":3,\"appVersion\":\"1.0.0-beta\",\"osVersion\":\"14\"}";
        app.getSharedPreferences(app.getPackageName() + "_preferences", Context.MODE_PRIVATE).edit()
                .putString("hs.app.application.first_launch_info", oldLaunch)
                .putString("hs.app.application.last_launch_info", oldLaunch)
                .commit();

        AppLaunchTracker.initLaunchInfo(app);
        assertFalse(AppVersion.isUpgraded());
    }

    @Test
    public void dayIndexCountsCalendarDaysFromInstall() {
        Calendar install = Calendar.getInstance();
        // The shadow package info lets the test set firstInstallTime directly.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = install.getTimeInMillis();
        assertEquals(0, AppContext.getInstallDays());
        // Two calendar days back gives 2.
        install.add(Calendar.DAY_OF_MONTH, -2);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime = install.getTimeInMillis();
        assertEquals(2, AppContext.getInstallDays());
    }
}
