/*
 * Exercises LocalizedTextView and LocalizedStrings. A view shows the text the caller passes, and
 * it formats its own current text with arguments. A system locale-change broadcast makes
 * LocalizedStrings post "language_changed" through EventCenter.
 */
package com.talsaria.localization;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.tormerio.commons.event.EventCenter;
import com.tormerio.commons.event.EventListener;
import com.tormerio.commons.util.Event;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalizedStringsTest {

    // Each test runs under a new Application; the table's receiver belongs to the one it was made in.
    @Before
    public void setUp() throws Exception {
        // Reflection reaches the private static field; setting it to null makes the next
        // getInstance build a new table.
        java.lang.reflect.Field instance = LocalizedStrings.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void textViewShowsCallersDefaultAndFormatsItsOwnText() {
        LocalizedTextView view = new LocalizedTextView(RuntimeEnvironment.getApplication());
        // The view is expected to show the second argument as given.
        view.setLocalizedText("999998", "Congratulations");
        assertEquals("Congratulations", view.getText().toString());

        // The view's own text acts as the format pattern: "%s pictures" with "3" becomes "3
        // pictures".
        view.setText("%s pictures");
        view.setLocalizedFormat("999999", new Object[]{"3"});
        assertEquals("3 pictures", view.getText().toString());
    }

    @Test
    public void formattingAgainShowsTheNewArguments() {
        LocalizedTextView view = new LocalizedTextView(RuntimeEnvironment.getApplication());
        view.setText("%s pictures");
        view.setLocalizedFormat("999999", new Object[]{"3"});
        // The second call must format the kept pattern again, not the already formatted "3
        // pictures", which has no %s left; otherwise the view would still read "3 pictures"
        // instead of "5 pictures".
        view.setLocalizedFormat("999999", new Object[]{"5"});
        assertEquals("5 pictures", view.getText().toString());
    }

    @Test
    public void localeChangeSendsLanguageChanged() {
        final List<String> received = new ArrayList<>();
        EventListener listener = new EventListener() {
            @Override
            public void onReceive(String eventName, Event event) {
                received.add(eventName);
            }
        };
        // Creating the table first registers its locale receiver, so the broadcast below has a
        // receiver to reach.
        LocalizedStrings.getInstance();
        EventCenter.addObserver("language_changed", listener);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        // The broadcast is delivered on the main looper, which must be idled before counting.
        ShadowLooper.idleMainLooper();
        // Removing the listener before asserting keeps it out of the static EventCenter even if
        // the assertion fails.
        EventCenter.removeObserver(listener);
        assertEquals(1, received.size());
    }
}
