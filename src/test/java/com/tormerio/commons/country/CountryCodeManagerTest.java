/*
 * Runs CountryCodeManager against a local server whose file maps the test's own address to "fr".
 * The server's answer, upper-cased, wins over the US default locale. A new manager keeps the
 * stored code when the server is down.
 */
package com.tormerio.commons.country;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.ServicesServer;

@RunWith(RobolectricTestRunner.class)
public class CountryCodeManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServicesServer server;

    @Before
    public void startServer() throws Exception {
        // The file holds a lowercase code, and the manager is expected to expose it upper-cased as
        // "FR".
        Files.write(new File(folder.getRoot(), "ip_country.txt").toPath(),
                "127.0.0.1 fr\n".getBytes(StandardCharsets.UTF_8));
        server = new ServicesServer(folder.getRoot());
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void ipLocaleAnswerWinsOverLocaleAndIsKept() throws Exception {
        // With a US default locale, "FR" can only come from the server.
        Locale.setDefault(Locale.US);
        // without SIM or network country, the start asks the IP-locale server
        CountryCodeManager.instance = null;
        CountryCodeManager manager = CountryCodeManager.getInstance();
        // Polls for at most 400 × 50 ms, about 20 s, idling the main looper each time.
        for (int i = 0; i < 400 && !"FR".equals(manager.countryCode); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("FR", manager.getCountryCode());

        // a new start keeps the stored code while its own detection finds nothing
        server.stop();
        CountryCodeManager.instance = null;
        manager = CountryCodeManager.getInstance();
        // A fixed wait gives the failing lookup time to finish before the stored code is checked.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals("FR", manager.getCountryCode());
        server.start();
    }
}
