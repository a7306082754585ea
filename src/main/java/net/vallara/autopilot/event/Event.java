/*
 * Event record built from a table row: an id, a timestamp and its JSON text, parsed into an object
 * at construction.
 */
package net.vallara.autopilot.event;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Event {
    public final long eventId;
    public final JsonObject json;
    public final long timestamp;

    public Event(long eventId, String json, long timeStamp) {
        this.eventId = eventId;
        this.timestamp = timeStamp;
        // Malformed or non-object JSON throws here.
        this.json = new JsonParser().parse(json).getAsJsonObject();
    }

    @Override
    public final boolean equals(Object o) {
        return super.equals(o) ? true : (o instanceof Event) && this.eventId == ((Event) o).eventId;
    }
}
