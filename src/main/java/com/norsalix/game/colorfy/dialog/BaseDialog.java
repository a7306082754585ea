/*
 * Base for full-screen dialog fragments. onCreate applies the full-screen style, and onCreateView
 * strips the title and fills the window with the dialog background color. It then calls the
 * subclass hooks readArguments, bindViews and scheduleShow in that order, so a later hook may use
 * what an earlier one set up. show adds the fragment with a commit that tolerates state loss, and
 * both dismiss and cancel notify the optional DismissListener.
 */
package com.norsalix.game.colorfy.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.art.color.number.coloring.book.cn.R;
import com.talsaria.logging.RecordLogger;
import com.norsalix.game.colorfy.util.ScreenUtils;

public abstract class BaseDialog extends DialogFragment {
    protected DismissListener dismissListener;

    public final void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancelling the dialog comes through here rather than through the dismiss() override
        // below, so the listener is notified here as well.
        super.onCancel(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.FullScreenDialogStyle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // To strip the titleBar in full screen dialog 1.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        // To strip the titleBar in full screen dialog 2.
        Window window = getDialog().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView().setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.dialog_bg_color, null));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        ScreenUtils.adjustDialog(getDialog());


        // Runs before inflation, so a subclass can create state here that scheduleShow needs
        // later.
        readArguments(getArguments());
        View view = inflater.inflate(getLayoutId(), container);
        bindViews(view);
        scheduleShow();
        return view;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction fragmentTransaction = manager.beginTransaction();
            fragmentTransaction.add(this, tag);
            // Allowing state loss avoids an IllegalStateException when showing after the activity
            // has saved its state; any other exception is logged below and the dialog simply does
            // not appear.
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception e) {
            RecordLogger.log("base_dialog_show_exception:" + e.getMessage());
        }
    }

    @Override
    public void dismiss() {
        // Also tolerates state loss, so it can run from animation callbacks after the state has
        // been saved.
        dismissAllowingStateLoss();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    protected abstract void readArguments(Bundle args);

    protected abstract void bindViews(View view);

    protected abstract int getLayoutId();

    protected abstract void scheduleShow();

    public interface DismissListener {
        void onDismiss();
    }
}
