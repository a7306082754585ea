/*
 * Base for one-off upgrade steps, tracked in the UpgradeVersion preference file under each
 * helper's name. upgrade runs the subclass's tasks from the stored index onwards, then stores the
 * task count so they are not repeated. An optional last task runs once per app version code.
 */
package com.norsalix.game.colorfy.upgrade2;

import android.content.Context;

import com.norsalix.game.colorfy.util.ScreenUtils;
import com.tormerio.app.utils.AppVersion;

import net.vallara.common.analytics.AnalyticsLogger;

import java.util.List;

public abstract class UpgradeHelper {
    protected Context context;

    /**
     * Stores a task index under the helper's name with a synchronous commit.
     */
    private boolean saveVersion(Integer version) {
        return context.getSharedPreferences("UpgradeVersion", Context.MODE_PRIVATE).edit().putInt(getName(), version).commit();
    }

    protected abstract String getName();

    protected List<Runnable> getTasks() {
        return null;
    }

    protected Runnable getLastTask() {
        return null;
    }

    /**
     * Whether a new install needs the tasks too, although there is nothing to upgrade from.
     */
    protected boolean isNeededOnInstall() {
        return false;
    }

    public final void upgrade(Context context) {
        this.context = context;
        Integer savedVersion = context.getSharedPreferences("UpgradeVersion", Context.MODE_PRIVATE).getInt(getName(), 0);
        List<Runnable> tasks = getTasks();
        context.getSharedPreferences("UpgradeVersion", Context.MODE_PRIVATE).edit().putInt(getName() + "Pre", AppVersion.getVersionCode()).commit();
        // Run only the tasks that were not run yet, starting at the saved index
        if ((isNeededOnInstall() || !ScreenUtils.isUpgradeDisabled()) && tasks != null && tasks.size() != 0 && tasks.size() > savedVersion) {
            // With three tasks and saved index 1, tasks 1 and 2 run. After each task its own index
            // is saved, so if the process dies mid-loop the next call restarts at that task.
            for (int i = savedVersion; i < tasks.size(); i++) {
                try {
                    tasks.get(i).run();
                } catch (Exception e) {
                    AnalyticsLogger.logEvent("CGUpgradeException", "error", i + "_" + getName() + "_" + e.getMessage());
                }
                saveVersion(i);
            }
        }
        // The count is saved even when the tasks were skipped because upgrades were disabled, so
        // those tasks never run on later calls.
        saveVersion(tasks != null ? tasks.size() : 0);
        Runnable lastTask = getLastTask();
        // The last task runs once per app version code
        if (lastTask != null) {
            boolean doneForVersion = context.getSharedPreferences("UpgradeVersion", Context.MODE_PRIVATE).getInt(getName() + "Post", 0) == AppVersion.getVersionCode();
            if (!doneForVersion) {
                try {
                    lastTask.run();
                } catch (Exception e) {
                    AnalyticsLogger.logEvent("CGUpgradeException", "error", "last_" + getName() + "_" + e.getMessage());
                }
            }
        }
        // Post is written whether or not the last task succeeded. A failing last task is therefore
        // logged once and not retried until the version code changes.
        context.getSharedPreferences("UpgradeVersion", Context.MODE_PRIVATE).edit().putInt(getName() + "Post", AppVersion.getVersionCode()).commit();
    }
}
