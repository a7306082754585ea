/*
 * Runs FlurryLogger under Robolectric with the Flurry SDK shadowed, taking the network away to log
 * an event and giving it back to start a session. It reads the logger's own database through its
 * handler and dbHelper fields. ShadowFlurryAgent keeps each logEvent call in a static list.
 * ShadowBuilder keeps the listener FlurryLogger registers, and onStartSession calls that
 * listener's onSessionStarted directly. Both hold static state, so it carries between tests unless
 * cleared.
 */
package net.vallara.common.analytics.events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;
import com.flurry.android.FlurryEventRecordStatus;
import com.tormerio.commons.config.ConfigReader;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Flurry's offline store: an event logged without network is kept in flurry.db and handed to
 * Flurry again when its next session starts. The Flurry SDK itself is replaced by shadows that
 * record what it is given, so nothing leaves the machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FlurryLoggerTest.ShadowFlurryAgent.class, FlurryLoggerTest.ShadowBuilder.class},
        instrumentedPackages = {"com.flurry.android"})
public class FlurryLoggerTest {
    @Implements(FlurryAgent.class)
    public static class ShadowFlurryAgent {
        static final List<String> logged = new ArrayList<>();

        @Implementation
        protected static FlurryEventRecordStatus logEvent(String name, Map<String, String> params) {
            // Stored as the name plus the map's toString, e.g. picture_complete{picture_id=p1},
            // which is the exact string the test counts.
            logged.add(name + params);
            return FlurryEventRecordStatus.kFlurryEventRecorded;
        }

        @Implementation
        protected static void onStartSession(Context context) {
            // If no listener has been captured yet, listener is null here and the call throws
            // NullPointerException.
            ShadowBuilder.listener.onSessionStarted();
        }
    }

    @Implements(FlurryAgent.Builder.class)
    public static class ShadowBuilder {
        static FlurryAgentListener listener;
        @RealObject
        FlurryAgent.Builder real;

        @Implementation
        protected FlurryAgent.Builder withListener(FlurryAgentListener l) {
            listener = l;
            return real;
        }

        /**
         * Left empty, so building with the test key starts nothing of the SDK.
         */
        @Implementation
        protected void build(Context context, String key) {
        }
    }

    @Test
    public void eventLoggedOfflineIsStoredAndReplayedWhenTheSessionStarts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The shipped config has no Flurry key (runs must not reach Flurry); this test gives one.
        ConfigReader.getString("libCommons");
        // The getString call above is made only for its effect and its result is dropped: the
        // static config field read here must already hold the parsed JSON, or the cast and lookups
        // fail.
        Field config = ConfigReader.class.getDeclaredField("config");
        config.setAccessible(true);
        ((JSONObject) config.get(null)).getJSONObject("libCommons").getJSONObject("Analytics").put("FlurryKey", "test-key");
        // Cleared because logged is static and may hold entries from earlier tests.
        ShadowFlurryAgent.logged.clear();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so it can be restored later; setting null makes the device look offline to the
        // logger.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        FlurryLogger logger = new FlurryLogger(context);
        logger.logEvent("picture_complete", Collections.singletonMap("picture_id", "p1"));
        // Runs the work queued on the logger's handler, so the database write is done before
        // counting.
        shadowOf(logger.handler.getLooper()).idle();
        assertEquals(1, storedCount(logger));

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // With the network back, starting the session reaches the captured listener; the idle
        // after it lets the replay and deletion finish.
        logger.startSession(context);
        shadowOf(logger.handler.getLooper()).idle();

        // handed to Flurry when logged, and again from the store when the session starts
        assertEquals(2, Collections.frequency(ShadowFlurryAgent.logged, "picture_complete{picture_id=p1}"));
        assertEquals(0, storedCount(logger));
    }

    /**
     * The events of this test in flurry.db; the app's start logs its own there too.
     */
    private static int storedCount(FlurryLogger logger) {
        int count = 0;
        for (FlurryLogger.FlurryDatabaseHelper.StoredEvent event
                : FlurryLogger.FlurryDatabaseHelper.queryStoredEvents(logger.dbHelper.getDatabase()).values()) {
            count += "picture_complete".equals(event.eventName) ? 1 : 0;
        }
        return count;
    }
}
