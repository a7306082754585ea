/*
 * Callback that receives the event name with its payload, so one listener can serve several names.
 */
package com.tormerio.commons.event;

import com.tormerio.commons.util.Event;

public interface EventListener {
    void onReceive(String eventName, Event event);
}
