/*
 * Common base activity. It offers a full-screen helper and a hook, afterCreate, that refreshes the
 * stored screen metrics.
 */
package com.norsalix.game.colorfy.base;

import com.norsalix.game.colorfy.util.ScreenUtils;
import com.tormerio.app.framework.activity.FrameworkActivity;

/**
 * Base of the app's own screens (splash, home, record) on the framework's activity.
 */
public class BaseActivity extends FrameworkActivity {

    /**
     * Hides the status and navigation bars for a full-screen page.
     */
    protected void hideSystemUi() {
        ScreenUtils.applyFullscreen(this);
    }

    /**
     * Called at the end of a subclass's onCreate, once its views are built: reads the screen size
     * the views were laid out for.
     */
    protected void afterCreate() {
        ScreenUtils.refreshScreenMetrics();
    }
}
