/*
 * Round-trips a VersionInfo through toString and fromJson, then probes partial input. A missing
 * appVersionCode falls back to -1, while a missing appVersion, text that is not JSON, or an empty
 * string gives null.
 */
package net.vallara.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VersionInfoTest {

    @Test
    public void launchRecordParsesBackAndRejectsIncompleteJson() {
        VersionInfo info = new VersionInfo();
        info.appVersionCode = 42;
        info.appVersion = "1.4.2";
        info.osVersion = "15";
        // toString gives the JSON form that fromJson reads back.
        VersionInfo back = VersionInfo.fromJson(info.toString());
        assertEquals(42, back.appVersionCode);
        assertEquals("1.4.2", back.appVersion);
        assertEquals("15", back.osVersion);

        assertEquals(-1, VersionInfo.fromJson("{\"appVersion\":\"1\",\"osVersion\":\"2\"}").appVersionCode);
        assertNull(VersionInfo.fromJson("{\"appVersionCode\":3,\"osVersion\":\"2\"}"));
        assertNull(VersionInfo.fromJson("not json"));
        assertNull(VersionInfo.fromJson(""));
    }
}
