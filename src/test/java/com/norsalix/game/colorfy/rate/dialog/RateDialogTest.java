/*
 * Drives the rating dialog inside a Robolectric settings screen against a local services server.
 * Each test opens the dialog, taps a star through rate, then checks which page follows. A rating
 * below five switches to the feedback page, whose checked option and typed text must reach the
 * server's /feedback endpoint before the dialog goes away. A five-star rating shows the store
 * button, which must start the market intent registered with the shadow package manager.
 */
package com.norsalix.game.colorfy.rate.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.art.color.number.coloring.book.cn.R;
import com.norsalix.game.colorfy.activities.navigation.ActivityLauncher;
import com.norsalix.game.colorfy.activities.settings.SettingsActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubs.ServicesServer;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ServicesServer server;
    private SettingsActivity activity;
    private RateDialog dialog;

    /**
     * Order matters: the server starts before the activity so any request has somewhere to go, and
     * the main looper is idled after showFeedbackDialog because fragment transactions commit
     * asynchronously, so findFragmentByTag would otherwise return null. The lookup relies on the
     * dialog being added under the same "setting" string passed to showFeedbackDialog.
     */
    @Before
    public void showDialog() throws Exception {
        server = new ServicesServer(folder.getRoot());
        server.start();
        activity = Robolectric.setupActivity(SettingsActivity.class);
        ActivityLauncher.showFeedbackDialog(activity, "setting");
        ShadowLooper.idleMainLooper();
        dialog = (RateDialog) activity.getSupportFragmentManager().findFragmentByTag("setting");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Stars are the children of star_container in order, so star n is child n - 1 (rate(3) clicks
     * child 2). Idling the main looper for two seconds lets work that the click posts with a delay
     * run before the assertions.
     */
    private void rate(int stars) {
        LinearLayout row = dialog.getView().findViewById(R.id.star_container);
        row.getChildAt(stars - 1).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void underFiveStarsLeadsToFeedbackThatIsPostedToTheServer() throws Exception {
        rate(3);
        View box = dialog.getView().findViewById(R.id.cg_evaluation_id_feedback_box);
        assertEquals(View.GONE, dialog.ratePage.getVisibility());
        // The feedback box's parent is the page container, so its visibility shows whether the
        // feedback page replaced ratePage.
        assertEquals(View.VISIBLE, ((View) box.getParent()).getVisibility());

        LinearLayout options = dialog.getView().findViewById(R.id.cg_evaluation_id_feedback_option);
        ((CheckBox) options.getChildAt(1)).setChecked(true);
        ((EditText) box).setText("The brush is slow");
        dialog.getView().findViewById(R.id.cg_evaluation_id_feedback_submit_button).performClick();
        // The request reaches the server independently of the main looper, so the test polls up to
        // 100 times at 50 ms, about five seconds; if nothing arrives, get(0) below fails.
        for (int i = 0; i < 100 && server.received("/feedback").isEmpty(); i++) {
            Thread.sleep(50);
        }

        JSONObject sent = new JSONObject(server.received("/feedback").get(0).get("content"));
        // The expected content joins the checked option's text (child 1) and the typed text with a
        // newline, option first.
        assertEquals("Too many ads\nThe brush is slow", sent.getJSONObject("feedback").getString("content"));
        // Dismissal after the post is delivered on the main looper, so it is idled before isAdded
        // is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isAdded());
    }

    @Test
    public void fiveStarsOfferTheStoreAndOpenTheMarketLink() {
        // Registering a resolver for this exact market URI lets the shadow package manager resolve
        // the intent to an activity.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "StoreActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, store);

        rate(5);
        assertEquals(View.VISIBLE, dialog.positiveButton.getVisibility());
        assertEquals(activity.getString(R.string.rate_five_stars_title), dialog.titleView.getText().toString());
        dialog.positiveButton.performClick();

        // Only the data URI is compared, so the intent's flags or target component may differ
        // without failing the test.
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
