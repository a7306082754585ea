/*
 * Two empty tasks under the name Test; calling upgrade only sets the stored task index for that
 * name to 2.
 */
package com.norsalix.game.colorfy.upgrade2;

import java.util.ArrayList;
import java.util.List;

public class TestUpgradeHelper extends UpgradeHelper {
    @Override
    protected final List<Runnable> getTasks() {
        ArrayList tasks = new ArrayList();
        tasks.add(new Runnable() {
            @Override
            public final void run() {
            }
        });
        tasks.add(new Runnable() {
            @Override
            public final void run() {
            }
        });
        return tasks;
    }

    @Override
    protected final String getName() {
        return "Test";
    }
}
