/*
 * Drives the consent alert inside a FrameworkActivity. It shows the alert in AGREE or CONTINUE
 * style, reads the message, the button texts and their visibility, clicks the buttons, and checks
 * both the state ConsentManager keeps and the changes it reports to a listener. Another test
 * follows the message's link into GdprConsentReadActivity and checks that its WebView loads the
 * page address handed to the alert. The listener is added in setUp and removed in tearDown, so the
 * static listener list holds no stale listeners between tests.
 */
package com.tormerio.app.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.tormerio.app.framework.activity.FrameworkActivity;
import com.tormerio.resources.AppResources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConsentManagerTest {
    /**
     * The alert receives this as the policy page address, and the read test expects the WebView to
     * load exactly this string.
     */
    private static final String URL = "http://127.0.0.1/privacy.html";

    /**
     * Each entry is an {old, new} pair, kept in the order the notifications arrive.
     */
    private final List<ConsentManager.ConsentState[]> changes = new ArrayList<>();
    private final ConsentManager.ConsentStateListener listener = new ConsentManager.ConsentStateListener() {
        @Override
        public void onConsentStateChanged(ConsentManager.ConsentState oldState, ConsentManager.ConsentState newState) {
            changes.add(new ConsentManager.ConsentState[]{oldState, newState});
        }
    };
    private FrameworkActivity activity;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the activity can host a dialog.
        activity = Robolectric.buildActivity(FrameworkActivity.class).setup().get();
        ConsentManager.addConsentStateListener(listener);
    }

    @After
    public void tearDown() {
        ConsentManager.removeConsentStateListener(listener);
    }

    private AlertDialog show(ConsentManager.AlertStyle style) {
        ConsentManager.showConsentAlert(activity, style, URL);
        // Robolectric records the last dialog shown; the test reaches the alert through that
        // record.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void agreeAlertShowsItsStringsAndAgreeAcceptsForGood() {
        // Before any answer, each test starts in TO_BE_CONFIRMED.
        assertEquals(ConsentManager.ConsentState.TO_BE_CONFIRMED, ConsentManager.getConsentState());
        AlertDialog dialog = show(ConsentManager.AlertStyle.AGREE_STYLE);

        String message = ((TextView) dialog.findViewById(AppResources.ViewIds.tv_message)).getText().toString();
        assertTrue(message.startsWith(activity.getString(AppResources.GdprAlertIds.gdpr_alert_content_agree)));
        // The message ends with the read-button text, which the third test finds as the clickable
        // span.
        assertTrue(message.endsWith(activity.getString(AppResources.GdprAlertIds.gdpr_alert_button_read)));
        Button agree = dialog.findViewById(AppResources.ViewIds.button_continue);
        assertEquals(activity.getString(AppResources.GdprAlertIds.gdpr_alert_button_agree), agree.getText().toString());
        // AGREE style shows the No button.
        assertEquals(View.VISIBLE, dialog.findViewById(AppResources.ViewIds.button_no).getVisibility());

        agree.performClick();
        assertEquals(ConsentManager.ConsentState.ACCEPTED, ConsentManager.getConsentState());
        assertEquals(1, changes.size());
        assertEquals(ConsentManager.ConsentState.TO_BE_CONFIRMED, changes.get(0)[0]);
        assertEquals(ConsentManager.ConsentState.ACCEPTED, changes.get(0)[1]);
        // Clicking Agree also dismisses the dialog.
        assertTrue(!dialog.isShowing());

        // Answering the same again is no change and notifies nobody.
        show(ConsentManager.AlertStyle.CONTINUE_STYLE).findViewById(AppResources.ViewIds.button_continue).performClick();
        assertEquals(1, changes.size());
    }

    @Test
    public void noDeclinesAndContinueStyleOffersNoRefusal() {
        // Clicking No in AGREE style gives DECLINED, which is the first recorded change.
        show(ConsentManager.AlertStyle.AGREE_STYLE).findViewById(AppResources.ViewIds.button_no).performClick();
        assertEquals(ConsentManager.ConsentState.DECLINED, ConsentManager.getConsentState());

        AlertDialog dialog = show(ConsentManager.AlertStyle.CONTINUE_STYLE);
        // CONTINUE style hides No with GONE, so continuing is the only answer offered.
        assertEquals(View.GONE, dialog.findViewById(AppResources.ViewIds.button_no).getVisibility());
        Button proceed = dialog.findViewById(AppResources.ViewIds.button_continue);
        assertEquals(activity.getString(AppResources.GdprAlertIds.gdpr_alert_button_continue), proceed.getText().toString());
        proceed.performClick();
        assertEquals(ConsentManager.ConsentState.ACCEPTED, ConsentManager.getConsentState());
        // Two changes in all: TO_BE_CONFIRMED to DECLINED, then DECLINED to ACCEPTED.
        assertEquals(2, changes.size());
    }

    @Test
    public void readLinkOpensThePolicyPage() {
        TextView message = show(ConsentManager.AlertStyle.AGREE_STYLE).findViewById(AppResources.ViewIds.tv_message);
        Spanned text = (Spanned) message.getText();
        // The first ClickableSpan in the message is the read link, and clicking it with the
        // TextView starts an activity.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(message);

        // Robolectric captures the started intent instead of launching anything.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GdprConsentReadActivity.class.getName(), started.getComponent().getClassName());
        // The read activity is built from that exact intent, so it sees whatever the alert put in
        // it.
        GdprConsentReadActivity read = Robolectric.buildActivity(GdprConsentReadActivity.class, started).setup().get();
        WebView webView = read.findViewById(AppResources.ViewIds.webView);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        // Opening the policy page does not answer the alert, so the state stays unchanged.
        assertEquals(ConsentManager.ConsentState.TO_BE_CONFIRMED, ConsentManager.getConsentState());
    }
}
