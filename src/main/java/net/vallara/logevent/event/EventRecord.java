/*
 * Holds one stored event row: its database id, its JSON text and its timestamp. Two records are
 * equal when their eventId values match, whatever their JSON or time.
 */
package net.vallara.logevent.event;

public final class EventRecord {
    public long eventId = 0;
    public String eventJson = "";
    public long timestamp = 0;

    public EventRecord(long eventId, String eventJson, long timestamp) {
        this.eventJson = eventJson;
        this.eventId = eventId;
        this.timestamp = timestamp;
    }

    @Override
    public final boolean equals(Object obj) {
        if (super.equals(obj)) {
            return true;
        }
        return !(obj instanceof EventRecord) ? false : this.eventId == ((EventRecord) obj).eventId;
    }
}
