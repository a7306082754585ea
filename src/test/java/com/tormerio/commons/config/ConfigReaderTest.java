/*
 * Reads the config shipped with the app through ConfigReader by key path. It checks that empty,
 * missing, or mistyped paths give the default, and that the device random number is drawn once and
 * stays within 0 to 99.
 */
package com.tormerio.commons.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfigReaderTest {

    @Test
    public void readsShippedValuesByPath() {
        assertEquals("Google", ConfigReader.getString("libCommons", "Market", "DefaultMarket"));
        // getInt takes the default first, then the path.
        assertEquals(4, ConfigReader.getInt(0, "Application", "UpgradeAlert", "MaxTime"));
        // The shipped libRtot Tasks list is empty.
        assertTrue(ConfigReader.getList("libRtot", "Tasks").isEmpty());
    }

    @Test
    public void missingEmptyOrMistypedPathGivesTheDefault() {
        assertEquals(12, ConfigReader.getInt(12, new String[]{}));
        assertEquals("d", ConfigReader.getString("d", new String[]{"Application", "no_such_key"}));
        // MaxTime holds a number, so reading it as a string through this form gives the empty
        // string.
        assertEquals("", ConfigReader.getString("Application", "UpgradeAlert", "MaxTime"));
        // The path goes past a string value, so the default 0.5 comes back.
        assertEquals(0.5f, ConfigReader.getFloat(0.5f, "libCommons", "Market", "DefaultMarket", "deeper"), 0f);
        assertFalse(ConfigReader.getBoolean(false, "Application", "UpgradeAlert"));
    }

    @Test
    public void deviceRandomNumberIsDrawnOnceInRange() {
        int number = ConfigReader.getDeviceRandomNumber();
        assertTrue(number >= 0 && number < 100);
        // A second call returns the same number, so it is drawn once and kept.
        assertEquals(number, ConfigReader.getDeviceRandomNumber());
    }
}
