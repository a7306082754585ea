/*
 * Checks listener removal in EventCenter: removeObserver(listener) drops a listener from every
 * event name and leaves other listeners in place, while removeObserver(name, listener) drops it
 * from that name only.
 */
package com.tormerio.commons.event;

import static org.junit.Assert.assertEquals;

import com.tormerio.commons.util.Event;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EventCenterTest {

    @Test
    public void removingAListenerEverywhereLeavesOtherListeners() {
        final List<String> first = new ArrayList<>();
        final List<String> second = new ArrayList<>();
        EventListener a = new EventListener() {
            @Override
            public void onReceive(String eventName, Event event) {
                first.add(eventName);
            }
        };
        EventListener b = new EventListener() {
            @Override
            public void onReceive(String eventName, Event event) {
                second.add(eventName);
            }
        };
        EventCenter.addObserver("x", a);
        EventCenter.addObserver("y", a);
        EventCenter.addObserver("x", b);

        // Listener a was on both x and y, and this one call removes it from both.
        EventCenter.removeObserver(a);
        EventCenter.sendEvent("x");
        EventCenter.sendEvent("y");
        assertEquals(0, first.size());
        // Only b remains, so it gets x once; y now has no listener.
        assertEquals(1, second.size());

        // Removing b by name leaves x with no listener, so the count stays at 1.
        EventCenter.removeObserver("x", b);
        EventCenter.sendEvent("x");
        assertEquals(1, second.size());
    }
}
