/*
 * Checks the Application declared in the manifest: it is an AppContextHolder, it is the instance
 * that HSApplication.get and AppContext.getContext return, and it records a launch time. Session
 * events follow visible activities: they start when the first activity starts, end when the last
 * one stops, and survive a recreate. A connectivity broadcast becomes a "cg_network_changed"
 * event. A recorder listener collects the event names in order, and tearDown removes it from the
 * static EventCenter.
 */
package com.tormerio.app.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.norsalix.game.colorfy.AppContextHolder;
import com.tormerio.app.framework.activity.FrameworkActivity;
import com.tormerio.commons.event.EventCenter;
import com.tormerio.commons.event.EventListener;
import com.tormerio.commons.util.Event;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HSApplicationTest {
    private final List<String> received = new ArrayList<>();
    private final EventListener recorder = new EventListener() {
        @Override
        public void onReceive(String eventName, Event event) {
            received.add(eventName);
        }
    };

    @After
    public void tearDown() {
        EventCenter.removeObserver(recorder);
    }

    @Test
    public void manifestApplicationStartsAndHoldsTheContext() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AppContextHolder);
        // assertSame checks identity: the very instance, not an equal one.
        assertSame(RuntimeEnvironment.getApplication(), HSApplication.get());
        assertSame(RuntimeEnvironment.getApplication(), AppContext.getContext());
        // A positive value shows the launch time was set during application startup.
        assertTrue(AppContextHolder.getLaunchTime() > 0);
    }

    @Test
    public void sessionEventsFireOnFirstStartAndLastStop() {
        EventCenter.addObserver("hs.app.session.SESSION_START", recorder);
        EventCenter.addObserver("hs.diverse.session.SESSION_START", recorder);
        EventCenter.addObserver("hs.diverse.session.SESSION_END", recorder);

        // Two activities start, yet only the first starts a session, so there are 2 events: the
        // app start first, then the diverse start.
        ActivityController<FrameworkActivity> first = Robolectric.buildActivity(FrameworkActivity.class).setup();
        ActivityController<FrameworkActivity> second = Robolectric.buildActivity(FrameworkActivity.class).setup();
        assertEquals(2, received.size());
        assertEquals("hs.app.session.SESSION_START", received.get(0));
        assertEquals("hs.diverse.session.SESSION_START", received.get(1));

        // The second activity is still visible, so no end event yet.
        first.pause().stop();
        assertEquals(2, received.size());
        // The last stop ends the session, which adds the third entry.
        second.pause().stop();
        assertEquals(3, received.size());
        assertEquals("hs.diverse.session.SESSION_END", received.get(2));
    }

    @Test
    public void rotationKeepsTheSession() {
        // The activity is set up before the observers are added, so its own start events are not
        // recorded.
        ActivityController<FrameworkActivity> activity = Robolectric.buildActivity(FrameworkActivity.class).setup();
        EventCenter.addObserver("hs.app.session.SESSION_START", recorder);
        EventCenter.addObserver("hs.diverse.session.SESSION_END", recorder);

        // recreate destroys and rebuilds the activity; the test expects neither an end nor a new
        // start from it.
        activity.recreate();
        assertEquals(0, received.size());
    }

    @Test
    public void connectivityChangePostsNetworkChanged() {
        EventCenter.addObserver("cg_network_changed", recorder);
        // Idling first delivers any network event already queued at startup, and clearing drops
        // it, so the count below reflects only this broadcast.
        ShadowLooper.idleMainLooper();
        received.clear();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(1, received.size());
    }
}
