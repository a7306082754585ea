/*
 * Keeps one JSON config per process in the Holder singleton, loaded by init and read by getters
 * that all lock the same instance. Before init the config is an empty object, so getAutopilotCode
 * returns 0 and getValue returns null. init replaces the whole object, so a later call discards
 * the earlier config.
 */
package net.vallara.autopilot.core;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

/**
 * The autopilot engine: holds the topic configuration shipped in assets/autopilot/config.json,
 * {"autopilot_code": n, "topics": {topicId: {member: value}}}.
 */
public final class AutopilotManager {
    public static final class Holder {
        public static final AutopilotManager INSTANCE = new AutopilotManager();
    }

    public Context context;
    public String customerUserId;
    private JsonObject config = new JsonObject();

    public synchronized void init(Context context) {
        // Stores the application context, so an activity passed in is not held.
        this.context = context.getApplicationContext();
        config = JsonUtils.loadJsonFromAssets(this.context, "autopilot/config.json");
    }

    public synchronized int getAutopilotCode() {
        JsonElement code = config.get("autopilot_code");
        // A missing code reads as 0. A value that cannot be read as an int makes getAsInt throw.
        return code == null ? 0 : code.getAsInt();
    }

    /** The member's value in the topic, or null when the topic or the member is absent. */
    public synchronized JsonElement getValue(String topicId, String memberName) {
        JsonObject topics = config.getAsJsonObject("topics");
        JsonObject topic = topics == null ? null : topics.getAsJsonObject(topicId);
        return topic == null ? null : topic.get(memberName);
    }

    /** The entries of an object-valued member (e.g. a text per language) as Members. */
    public synchronized Members getMembers(String topicId, String memberName) {
        // A missing or non-object member gives an empty Members, never null.
        Members members = new Members(topicId, memberName);
        JsonElement value = getValue(topicId, memberName);
        if (value != null && value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : value.getAsJsonObject().entrySet()) {
                // Each entry value is read as a string. For example, {"en":"Hi","fr":"Salut"}
                // gives two entries, keyed en and fr.
                members.putString(entry.getKey(), entry.getValue().getAsString());
            }
        }
        return members;
    }

    public synchronized String dump() {
        return JsonUtils.toJsonString(config);
    }
}
