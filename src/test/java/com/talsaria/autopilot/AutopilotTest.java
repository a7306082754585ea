/*
 * Checks two things. First, autopilot config lookups return the values shipped with the app for
 * known topic and key pairs, and return the caller's default when the key or the topic is absent.
 * Second, reporting a picture completion time through TopicTracker stores exactly one event in the
 * autopilot event database, and that event's JSON carries the topic id, the event name and the
 * value. Robolectric supplies the Android context the config and the database need.
 */
package com.talsaria.autopilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.norsalix.game.colorfy.stats.TopicTracker;
import com.talsaria.d.AutopilotConfig;

import net.vallara.autopilot.event.Event;
import net.vallara.autopilot.event.EventDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** Experiments: topic values from the shipped autopilot config, topic events into its store. */
@RunWith(RobolectricTestRunner.class)
public class AutopilotTest {
    @Test
    public void topicValueComesFromTheShippedConfigElseTheCallersDefault() {
        AutopilotConfig config = AutopilotConfig.getInstance();
        // A delta of 0 demands an exact match; the caller's default of 1.0 would fail here, so 7.0
        // must come from the config.
        assertEquals(7.0, config.getDouble("topic-74atgcgnl", "bomb_radius_test", 1.0, AutopilotConfig.Scope.LifeTime), 0);
        assertEquals("Level.csv", config.getString("topic-74nv0vppe", "levelup_case", "other.csv", AutopilotConfig.Scope.LifeTime));
        // The topic is known but the key is not, so the caller's default 3.0 comes back unchanged.
        assertEquals(3.0, config.getDouble("topic-74atgcgnl", "absent_key", 3.0, AutopilotConfig.Scope.LifeTime), 0);
        assertEquals(true, config.getBoolean("topic-absent", "pen_progress_bar", true, AutopilotConfig.Scope.LifeTime));
    }

    @Test
    public void topicEventIsKeptInTheAutopilotEventStore() {
        // The third argument is null, and the stored JSON is then expected to have no ad_network
        // field.
        TopicTracker.reportPictureCompleteTime(42, "topic-74nv0vppe", null);

        // Raw SQL reads every stored row, and exactly one is expected, so the store must start
        // empty; Robolectric gives each test fresh application data.
        List<Event> events = new EventDbHelper(RuntimeEnvironment.getApplication()).queryEvents("SELECT EVENT_ID,EVENT_JSON,TIMESTAMP FROM TABLE_EVENTS");
        assertEquals(1, events.size());
        JsonObject json = events.get(0).json;
        assertEquals("topic-74nv0vppe", json.get("topic_id").getAsString());
        assertEquals("picture_complete_time", json.get("name").getAsString());
        // The int 42 is stored as a JSON number and read back as 42.0.
        assertEquals(42.0, json.get("value").getAsDouble(), 0);
        assertFalse(json.has("ad_network"));
    }
}
