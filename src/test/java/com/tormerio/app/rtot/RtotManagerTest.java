/*
 * Runs RtotManager against a local ServicesServer that serves a task list from a temporary folder,
 * with the loaded config changed by reflection. A session start makes the manager fetch content
 * and post "rtot_get_task_content_finished"; the content is then readable per task. reportEvent
 * sends events only for the task that has content, and a session end clears that content. The
 * helper await polls the counter while idling the main looper.
 */
package com.tormerio.app.rtot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tormerio.commons.config.ConfigReader;
import com.tormerio.commons.event.EventCenter;
import com.tormerio.commons.event.EventListener;
import com.tormerio.commons.util.Event;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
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
public class RtotManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServicesServer server;
    private Field configField;

    @Before
    public void setUp() throws Exception {
        // Two tasks are served: tips, with t1, c1 and a text, and banner, with t2 and c2.
        Files.write(new File(folder.getRoot(), "rtot_tasks.json").toPath(), ("["
                + "{\"task\":\"tips\",\"test_id\":\"t1\",\"content\":{\"content_id\":\"c1\",\"text\":\"hello\"}},"
                + "{\"task\":\"banner\",\"test_id\":\"t2\",\"content\":{\"content_id\":\"c2\"}}]")
                .getBytes(StandardCharsets.UTF_8));
        server = new ServicesServer(folder.getRoot());
        server.start();
        // every device asks, for the one task this app can show
        ConfigReader.getString("libRtot", "ServerURL");
        configField = ConfigReader.class.getDeclaredField("config");
        configField.setAccessible(true);
        // The loaded JSON is edited in place, so later ConfigReader reads see these values.
        JSONObject rtot = ((JSONObject) configField.get(null)).getJSONObject("libRtot");
        rtot.put("RequestPercentage", 100);
        // The list replaces the shipped Tasks, which ConfigReaderTest finds empty.
        rtot.put("Tasks", new JSONArray().put("tips"));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // Clearing the field makes the next read load the config again, without these edits.
        configField.set(null, null);
    }

    /**
     * Waits at most 100 × 50 ms, about 5 s, running callbacks posted to the main looper; on
     * timeout it returns quietly and leaves the assertion to fail.
     */
    private static void await(AtomicInteger count, int expected) throws InterruptedException {
        for (int i = 0; i < 100 && count.get() < expected; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void sessionStartFetchesTaskContentAndEventsAreReported() throws Exception {
        final AtomicInteger finished = new AtomicInteger();
        EventCenter.addObserver("rtot_get_task_content_finished", new EventListener() {
            @Override
            public void onReceive(String name, Event event) {
                finished.incrementAndGet();
            }
        });
        // Creating the manager first lets it observe the session start sent next.
        RtotManager.getInstance();
        EventCenter.sendEvent("hs.diverse.session.SESSION_START");
        await(finished, 1);

        assertEquals("hello", RtotManager.getTaskContent("tips").optString("text"));
        // The server keeps each request; its content field holds JSON whose capacity lists only
        // the configured task.
        JSONObject asked = new JSONObject(server.received("/rtot/get").get(0).get("content"));
        assertEquals("[\"tips\"]", asked.getJSONArray("capacity").toString());

        RtotManager.reportEvent("tips", "shown");
        // Banner's content was never fetched, so this event is expected not to be sent.
        RtotManager.reportEvent("banner", "shown");
        AtomicInteger events = new AtomicInteger();
        for (int i = 0; i < 100 && events.get() < 1; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            events.set(server.received("/rtot/event").size());
        }
        // The extra wait gives a second event time to arrive, so the count of 1 really rules out
        // banner.
        Thread.sleep(200);
        assertEquals(1, server.received("/rtot/event").size());
        JSONObject event = new JSONObject(server.received("/rtot/event").get(0).get("content"));
        // The event carries the test and content ids of the fetched tips task.
        assertEquals("t1", event.getString("test_id"));
        assertEquals("c1", event.getString("content_id"));
        assertEquals("shown", event.getString("action"));

        // the content lives for one session
        EventCenter.sendEvent("hs.diverse.session.SESSION_END");
        // After the session ends the result is expected to be an empty object, since length() is
        // called on it directly.
        assertTrue(RtotManager.getTaskContent("tips").length() == 0);
    }
}
