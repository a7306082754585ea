/*
 * Builds the settings screen under Robolectric and clicks its rows in turn through a helper that
 * waits out the click throttle and drains the main looper. It checks that the terms and privacy
 * rows start view intents for the configured pages, and that the feedback row shows a rate dialog
 * instead of starting an activity.
 */
package com.norsalix.game.colorfy.activities.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.art.color.number.coloring.book.cn.R;
import com.norsalix.game.colorfy.rate.dialog.RateDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private SettingsActivity activity;

    /**
     * Returns the next activity start the shadow recorded, or null when the click started none.
     * Idling the main looper first lets work the click posted run before the check.
     */
    private Intent click(int id) throws InterruptedException {
        // the rows share one listener that lets one click through per half second of wall time
        Thread.sleep(510);
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void rowsOpenTheConfiguredPagesAndTheFeedbackDialog() throws Exception {
        activity = Robolectric.setupActivity(SettingsActivity.class);

        Intent terms = click(R.id.terms_of_use);
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://studio.example/terms-of-service.html", terms.getDataString());
        assertEquals("https://studio.example/", click(R.id.privacy_policy).getDataString());

        // The result is ignored because this row starts no activity.
        click(R.id.settings_feedback);
        // The dialog is found by the fragment tag it is shown under.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("setting") instanceof RateDialog);
    }
}
