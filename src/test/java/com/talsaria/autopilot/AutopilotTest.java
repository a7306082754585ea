/*
 * Covers the autopilot experiment layer. Topic values are read from the shipped config, falling
 * back to the caller's default when a topic or key is absent. A topic event is reported through
 * TopicTracker and then read back from the event database. The last two tests cover two JSON
 * helpers: string reads of non-primitive values, and a Gson map deserializer's handling of whole
 * and fractional numbers.
 */
package com.talsaria.autopilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.norsalix.game.colorfy.stats.TopicTracker;
import com.talsaria.d.AutopilotConfig;

import net.vallara.autopilot.core.JsonUtils;
import net.vallara.autopilot.event.Event;
import net.vallara.autopilot.event.EventDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** Experiments: topic values from the shipped autopilot config, topic events into its store. */
@RunWith(RobolectricTestRunner.class)
public class AutopilotTest {
    @Test
    public void topicValueComesFromTheShippedConfigElseTheCallersDefault() {
        AutopilotConfig config = AutopilotConfig.getInstance();
        // A delta of 0 requires an exact match with the shipped value.
        assertEquals(7.0, config.getDouble("topic-74atgcgnl", "bomb_radius_test", 1.0, AutopilotConfig.Scope.LifeTime), 0);
        assertEquals("Level.csv", config.getString("topic-74nv0vppe", "levelup_case", "other.csv", AutopilotConfig.Scope.LifeTime));
        // An absent key inside a present topic, and a wholly absent topic, both return the
        // caller's default.
        assertEquals(3.0, config.getDouble("topic-74atgcgnl", "absent_key", 3.0, AutopilotConfig.Scope.LifeTime), 0);
        assertEquals(true, config.getBoolean("topic-absent", "pen_progress_bar", true, AutopilotConfig.Scope.LifeTime));
    }

    @Test
    public void topicEventIsKeptInTheAutopilotEventStore() {
        // The third argument is null, and the stored JSON is then expected to have no ad_network
        // key.
        TopicTracker.reportPictureCompleteTime(42, "topic-74nv0vppe", null);

        // The query reads every stored row, so a size of exactly 1 shows this report wrote a
        // single event into an empty store.
        List<Event> events = new EventDbHelper(RuntimeEnvironment.getApplication()).queryEvents("SELECT EVENT_ID,EVENT_JSON,TIMESTAMP FROM TABLE_EVENTS");
        assertEquals(1, events.size());
        JsonObject json = events.get(0).json;
        assertEquals("topic-74nv0vppe", json.get("topic_id").getAsString());
        assertEquals("picture_complete_time", json.get("name").getAsString());
        assertEquals(42.0, json.get("value").getAsDouble(), 0);
        assertFalse(json.has("ad_network"));
    }

    @Test
    public void aStringValueThatIsAnObjectReadsAsEmpty() {
        JsonObject json = new JsonObject();
        json.add("value", new JsonObject());
        // A value that is a JSON object, not a primitive, reads as the empty string.
        assertEquals("", JsonUtils.getStringValue(json, "value"));
    }

    @Test
    public void mapsKeepTheFractionOfNegativeNumbers() {
        Map<String, Object> map = new GsonBuilder()
                .registerTypeAdapter(new TypeToken<Map<String, Object>>() {}.getType(), new JsonUtils.MapDeserializerDoubleAsIntFix())
                .create().fromJson("{\"whole\":3.0,\"negative\":-2.5}", new TypeToken<Map<String, Object>>() {}.getType());
        // With the registered deserializer, 3.0 comes back as the Long 3, while -2.5 stays the
        // Double -2.5 and keeps its fraction.
        assertEquals(3L, map.get("whole"));
        assertEquals(-2.5, map.get("negative"));
    }
}
