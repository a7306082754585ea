/*
 * State holder for the completion panel: the activity and container it shows in, its listener, the
 * panel's views and the current load of the finished picture. The constructor only stores its
 * three arguments, so the view fields and loadTask start null and are filled elsewhere.
 */
package com.norsalix.game.colorfy.painting;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The completion panel of the drawing screen: the finished picture with share, save and close
 * buttons, shown in the screen's complete container. The screen drops its references on destroy.
 */
public final class CompleteController {
    public LoadTask loadTask;
    public Activity activity;
    public FrameLayout container;
    public Listener listener;
    public View completeView;
    public View pictureView;
    public View shareView;
    public View saveView;
    public View closeView;

    public CompleteController(Activity activity, FrameLayout container, Listener listener) {
        this.activity = activity;
        this.container = container;
        this.listener = listener;
    }

    /**
     * Loading of the finished picture into the panel; a cancelled load leaves the panel alone.
     */
    public static final class LoadTask {
        public boolean cancelled;
    }

    public interface Listener {
    }
}
