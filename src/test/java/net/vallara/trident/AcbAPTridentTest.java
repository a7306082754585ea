/*
 * Drives the event store end to end. Events come in through the app's own entry points
 * (EventLogger, AnalyticsLogger, EventCenter) and are written on TridentThread's handler. They
 * then go to an EventCollectorServer in a temporary folder, which keeps each batch as JSON.
 * runStore moves that work forward without real waiting, and storedNames reads the database
 * directly to see what is still kept.
 */
package net.vallara.trident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.tormerio.commons.event.EventCenter;

import net.vallara.common.analytics.AnalyticsLogger;
import net.vallara.logevent.event.EventDatabase;
import net.vallara.logevent.event.EventRecord;
import net.vallara.logevent.inner.TridentThread;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.EventCollectorServer;

/** The event store: events kept in SQLite and sent as signed batches to the collector. */
@RunWith(RobolectricTestRunner.class)
public class AcbAPTridentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private EventCollectorServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private void startServer() throws IOException {
        // start returns the server itself; newFolder gives each server its own directory.
        server = new EventCollectorServer(folder.newFolder()).start();
    }

    /** Runs the store's thread, letting its delayed uploads come due. */
    private static void runStore() {
        // Three rounds of store-thread work, each followed by 300 ms of main-looper time, about
        // 900 ms simulated in all. A final idle of the store thread then runs work posted during
        // the last advance.
        for (int i = 0; i < 3; i++) {
            shadowOf(TridentThread.getHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        shadowOf(TridentThread.getHandler().getLooper()).idle();
    }

    /** Names of the stored events; the app's own start stores some of its own beside the test's. */
    private static List<String> storedNames() {
        List<String> names = new ArrayList<>();
        EventDatabase database = new EventDatabase(RuntimeEnvironment.getApplication());
        for (EventRecord record : database.loadAllEvents()) {
            names.add(new JsonParser().parse(record.eventJson).getAsJsonObject().get("name").getAsString());
        }
        database.close();
        return names;
    }

    /**
     * Gives the first event in the batch's events array with this name, or null when there is
     * none, which assertNotNull then reports.
     */
    private static JsonObject event(JsonObject batch, String name) {
        JsonArray events = batch.getAsJsonArray("events");
        for (int i = 0; i < events.size(); i++) {
            if (name.equals(events.get(i).getAsJsonObject().get("name").getAsString())) {
                return events.get(i).getAsJsonObject();
            }
        }
        return null;
    }

    @Test
    public void eventLoggedByTheAppIsStoredThenUploadedAsOneBatchAndRemoved() throws IOException {
        startServer();
        // Consent is given first, so the batch is expected to carry gdpr_status true and a
        // set_gdpr event.
        AcbAPTrident.setGdprConsentGranted(true);
        EventLogger.logAdPlacement("home_banner", "home_banner");
        // Only the store thread is idled here, so the write is done before the upload rounds of
        // runStore.
        shadowOf(TridentThread.getHandler().getLooper()).idle();
        assertTrue(storedNames().contains("PixelAds"));

        runStore();

        assertEquals(1, server.batches().size());
        JsonObject batch = server.batches().get(0);
        assertTrue(batch.get("gdpr_status").getAsBoolean());
        assertNotNull(event(batch, "set_gdpr"));
        // Both placement arguments are home_banner, and the event records that match as Yes.
        assertEquals("Yes", event(batch, "PixelAds").get("placement_matched").getAsString());
        assertFalse(storedNames().contains("PixelAds"));
    }

    /** "One" ends like the placeholder "none" but is a real model name. */
    @Test
    public void deviceModelIsUploadedAsIs() throws IOException {
        // ShadowBuild sets Build.MODEL for this test only; Robolectric resets it between tests.
        ShadowBuild.setModel("One");
        startServer();
        AcbAPTrident.setGdprConsentGranted(true);
        EventLogger.logAdPlacement("home_banner", "home_banner");
        runStore();

        assertEquals("One", server.batches().get(0).get("device_model").getAsString());
    }

    /** Stored before consent, so the database is made without it; the upload still removes them. */
    @Test
    public void failedUploadKeepsEventsForTheNextSessionEnd() throws IOException {
        AnalyticsLogger.logEvent("picture_complete", "picture_id", "p1");
        runStore();
        AcbAPTrident.setGdprConsentGranted(true);
        runStore();
        // No server is listening yet, so any upload tried in these rounds cannot succeed and the
        // event is still stored.
        assertTrue(storedNames().contains("picture_complete"));

        startServer();
        // The session end event starts the next upload, and the batch it sends is tagged
        // request_reason session_end.
        EventCenter.sendEvent("hs.diverse.session.SESSION_END");
        runStore();

        assertEquals(1, server.batches().size());
        assertNotNull(event(server.batches().get(0), "picture_complete"));
        assertEquals("session_end", server.batches().get(0).get("request_reason").getAsString());
        assertFalse(storedNames().contains("picture_complete"));
        assertFalse(storedNames().contains("session_end"));
    }

    @Test
    public void nothingIsUploadedBeforeConsentIsRecorded() throws IOException {
        startServer();
        AnalyticsLogger.logEvent("picture_complete", "picture_id", "p1");
        EventCenter.sendEvent("hs.diverse.session.SESSION_END");
        runStore();

        // Without recorded consent, even a session end sends no batch, and both events stay
        // stored.
        assertEquals(0, server.batches().size());
        assertTrue(storedNames().containsAll(Arrays.asList("picture_complete", "session_end")));
    }
}
