/*
 * Stores the GDPR consent state as an enum name in the default preferences and notifies listeners
 * of every real change. The alert's buttons call setConsentState, the only place the state is
 * written. The alert's message ends with a clickable link that opens GdprConsentReadActivity with
 * the policy URL. Listeners sit in a static list, so they stay registered until removed, and they
 * are called on the thread that changed the state.
 */
package com.tormerio.app.framework;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tormerio.commons.utils.Preferences;
import com.tormerio.resources.AppResources;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's GDPR consent: kept in the default preferences, asked for with the consent alert, and
 * announced to the listeners whenever it changes.
 */
public final class ConsentManager {
    /**
     * The stored value is a ConsentState name, and valueOf throws for any other text. Renaming a
     * constant makes values stored under the old name unreadable.
     */
    private static final String PREF_KEY_CONSENT_STATE = "hs.app.gdpr.PREF_KEY_CONSENT_STATE";

    /**
     * Guarded by its own lock in add, remove and the copy made before notifying.
     */
    private static final List<ConsentStateListener> listeners = new ArrayList<>();

    public enum ConsentState {
        TO_BE_CONFIRMED,
        ACCEPTED,
        DECLINED
    }

    /**
     * AGREE_STYLE asks the user to agree or decline; CONTINUE_STYLE only informs and goes on.
     */
    public enum AlertStyle {
        AGREE_STYLE,
        CONTINUE_STYLE
    }

    public interface ConsentStateListener {
        void onConsentStateChanged(ConsentState oldConsentState, ConsentState newConsentState);
    }

    private ConsentManager() {
    }

    /**
     * Until the user has answered the alert, the state is TO_BE_CONFIRMED.
     */
    public static ConsentState getConsentState() {
        String state = Preferences.getDefault().getString(PREF_KEY_CONSENT_STATE, ConsentState.TO_BE_CONFIRMED.name());
        return ConsentState.valueOf(state);
    }

    private static void setConsentState(ConsentState newState) {
        // A repeated answer, such as ACCEPTED after ACCEPTED, writes nothing and notifies no one.
        ConsentState oldState = getConsentState();
        if (oldState == newState) {
            return;
        }
        // Written before notifying, so a listener that calls getConsentState already sees the new
        // state.
        Preferences.getDefault().putString(PREF_KEY_CONSENT_STATE, newState.name());
        // Listeners are called on a copy taken under the lock but run outside it. A listener can
        // then add or remove listeners during its callback without a
        // ConcurrentModificationException or a lock held while it runs.
        List<ConsentStateListener> copy;
        synchronized (listeners) {
            copy = new ArrayList<>(listeners);
        }
        for (ConsentStateListener listener : copy) {
            listener.onConsentStateChanged(oldState, newState);
        }
    }

    public static void addConsentStateListener(ConsentStateListener listener) {
        synchronized (listeners) {
            // Adding a listener twice is ignored, so each listener hears each change once.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeConsentStateListener(ConsentStateListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Shows the consent alert: its message ends with a link that opens the privacy policy page at
     * privacyUrl; agree or continue accepts, no declines.
     */
    public static void showConsentAlert(final Activity activity, AlertStyle style, final String privacyUrl) {
        // Inflated with a null parent because setView makes the dialog its container.
        View view = activity.getLayoutInflater().inflate(AppResources.GdprConsentIds.gdpr_consent_alert, null);
        TextView messageView = view.findViewById(AppResources.ViewIds.tv_message);
        Button continueButton = view.findViewById(AppResources.ViewIds.button_continue);
        Button noButton = view.findViewById(AppResources.ViewIds.button_no);

        boolean agreeStyle = style == AlertStyle.AGREE_STYLE;
        SpannableStringBuilder message = new SpannableStringBuilder(activity.getString(agreeStyle
                ? AppResources.GdprAlertIds.gdpr_alert_content_agree : AppResources.GdprAlertIds.gdpr_alert_content_continue));
        // The space separates the message from the link text appended after it.
        message.append(' ');
        // The span runs from here to the final length, so only the appended link text is
        // clickable.
        int linkStart = message.length();
        message.append(activity.getString(AppResources.GdprAlertIds.gdpr_alert_button_read));
        message.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Starts the policy page on top of the activity; the dialog is not dismissed and
                // still waits for an answer.
                activity.startActivity(new Intent(activity, GdprConsentReadActivity.class)
                        .putExtra(GdprConsentReadActivity.EXTRA_URL, privacyUrl));
            }
        }, linkStart, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        messageView.setText(message);
        // Without LinkMovementMethod the ClickableSpan would be drawn but would not respond to
        // taps.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        continueButton.setText(agreeStyle ? AppResources.GdprAlertIds.gdpr_alert_button_agree : AppResources.GdprAlertIds.gdpr_alert_button_continue);
        // In CONTINUE_STYLE the no button is hidden, so accepting is the only way to close the
        // alert.
        noButton.setVisibility(agreeStyle ? View.VISIBLE : View.GONE);

        // Not cancelable, so back or a tap outside cannot close it without an answer.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(AppResources.GdprAlertIds.gdpr_alert_title)
                .setView(view)
                .setCancelable(false)
                .create();
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed first; then the state is stored and listeners are told.
                dialog.dismiss();
                setConsentState(ConsentState.ACCEPTED);
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setConsentState(ConsentState.DECLINED);
            }
        });
        dialog.show();
    }
}
