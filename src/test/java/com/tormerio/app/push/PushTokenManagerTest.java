/*
 * Checks that the push token from the Application's startup registration is saved in default
 * Preferences under a fixed key and is the same value PushTokenManager.getDeviceToken returns.
 */
package com.tormerio.app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tormerio.commons.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTokenManagerTest {

    @Test
    public void tokenFromTheStartsRegistrationIsStored() {
        // the Application registered with the push service; its token arrives on the main thread
        ShadowLooper.idleMainLooper();
        String stored = Preferences.getDefault().getString("hs.app.umeng.push.device_token", "");
        // The stored value must be the prefix followed by exactly 44 word characters, so the empty
        // default fails; the value itself is the failure message.
        assertTrue(stored, stored.matches("umeng:\\w{44}"));
        assertEquals(stored, PushTokenManager.getDeviceToken());
    }
}
