/*
 * DialogFragment that shows a centred text. After delayMillis it calls readyListener once, through
 * a Handler. The call is scheduled in onStart and cancelled in onDestroyView, so it only fires
 * while the dialog's view exists.
 */
package com.norsalix.game.colorfy.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.art.color.number.coloring.book.cn.R;

/**
 * The short notice before an interstitial: it stays up for its delay, then tells the
 * readyListener, which shows the ad and dismisses the notice once the ad is done.
 */
public class InterstitialDialog extends DialogFragment {

    public interface ReadyListener {
        void onReady();
    }

    public ReadyListener readyListener;
    /**
     * Package-private and set by DialogFactory before the dialog is shown. Zero makes the ready
     * call run on the next pass of the message loop.
     */
    int delayMillis;
    /**
     * Handler() binds to the looper of the thread that creates the dialog.
     */
    private final Handler handler = new Handler();
    private final Runnable readyTask = new Runnable() {
        @Override
        public void run() {
            // With no listener nothing happens, and the notice stays until someone dismisses it.
            if (readyListener != null) {
                readyListener.onReady();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        view.setText(R.string.interstitial_dialog_text);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removing first keeps a restart from queueing a second ready call.
        handler.removeCallbacks(readyTask);
        handler.postDelayed(readyTask, delayMillis);
    }

    @Override
    public void onDestroyView() {
        // Cancelled before the view goes, so the listener is not called for a notice that is gone.
        handler.removeCallbacks(readyTask);
        super.onDestroyView();
    }
}
