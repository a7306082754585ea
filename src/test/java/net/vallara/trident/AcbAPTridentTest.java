package net.vallara.trident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.tormerio.commons.event.EventCenter;

import net.vallara.common.analytics.AnalyticsLogger;
import net.vallara.logevent.event.EventDatabase;
import net.vallara.logevent.inner.TridentThread;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;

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
        server = new EventCollectorServer(folder.newFolder()).start();
    }

    /** Runs the store's thread, letting its delayed uploads come due. */
    private static void runStore() {
        for (int i = 0; i < 3; i++) {
            shadowOf(TridentThread.getHandler().getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        }
        shadowOf(TridentThread.getHandler().getLooper()).idle();
    }

    private static int storedEvents() {
        return new EventDatabase(RuntimeEnvironment.getApplication()).countEvents();
    }

    private static boolean hasEvent(JsonObject batch, String name) {
        JsonArray events = batch.getAsJsonArray("events");
        for (int i = 0; i < events.size(); i++) {
            if (name.equals(events.get(i).getAsJsonObject().get("name").getAsString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void eventLoggedByTheAppIsStoredThenUploadedAsOneBatchAndRemoved() throws IOException {
        startServer();
        AcbAPTrident.setGdprConsentGranted(true);
        EventLogger.logAdPlacement("home_banner", "home_banner");
        shadowOf(TridentThread.getHandler().getLooper()).idle();
        assertEquals(2, storedEvents());

        runStore();

        assertEquals(1, server.batches().size());
        JsonObject batch = server.batches().get(0);
        assertEquals(2, batch.get("request_event_count").getAsInt());
        assertTrue(batch.get("gdpr_status").getAsBoolean());
        JsonObject event = batch.getAsJsonArray("events").get(1).getAsJsonObject();
        assertEquals("PixelAds", event.get("name").getAsString());
        assertEquals("Yes", event.get("placement_matched").getAsString());
        assertEquals(0, storedEvents());
    }

    @Test
    public void failedUploadKeepsEventsForTheNextSessionEnd() throws IOException {
        AcbAPTrident.setGdprConsentGranted(true);
        AnalyticsLogger.logEvent("picture_complete", "picture_id", "p1");
        runStore();
        assertEquals(2, storedEvents());

        startServer();
        EventCenter.sendEvent("hs.diverse.session.SESSION_END");
        runStore();

        assertEquals(1, server.batches().size());
        assertTrue(hasEvent(server.batches().get(0), "picture_complete"));
        assertTrue(hasEvent(server.batches().get(0), "session_end"));
        assertEquals(0, storedEvents());
    }

    @Test
    public void nothingIsUploadedBeforeConsentIsRecorded() throws IOException {
        startServer();
        AnalyticsLogger.logEvent("picture_complete", "picture_id", "p1");
        EventCenter.sendEvent("hs.diverse.session.SESSION_END");
        runStore();

        assertEquals(0, server.batches().size());
        assertEquals(2, storedEvents());
    }
}
