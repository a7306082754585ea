/*
 * Copies the level-to-picture mapping from the config reader into the database and stamps those
 * pictures with the current time as their obtain time. Each level's ids go to the DAO's
 * runOnDbThread as one SaveLevelTask. Because isNeededOnInstall returns true, UpgradeHelper runs
 * this task even when ScreenUtils reports upgrades as disabled.
 */
package com.norsalix.game.colorfy.upgrade2;

import android.database.sqlite.SQLiteDatabase;

import com.norsalix.game.colorfy.config.RemoteConfig;
import com.norsalix.game.colorfy.model.storage.ConfigReader;
import com.norsalix.game.colorfy.model.storage.PictureDao;
import com.norsalix.game.colorfy.model.storage.PixelDbHelper;
import com.norsalix.game.colorfy.model.storage.SaveLevelTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LevelConfigToDBUpgradeHelper extends UpgradeHelper {
    @Override
    protected final List<Runnable> getTasks() {
        ArrayList tasks = new ArrayList();
        tasks.add(new Runnable() {
            @Override
            public final void run() {
                // Users in the recommend test group skip the copy entirely. The task index is
                // still saved afterwards, so the task is not run again if the group changes later.
                if (!RemoteConfig.isRecommendTestGroup()) {
                    SQLiteDatabase db = PixelDbHelper.getInstance().database;
                    db.beginTransaction();
                    Map<Integer, List<String>> levels = ConfigReader.getLevelIdsByLevel();
                    Iterator iterator = levels.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry) iterator.next();
                        int level = (Integer) entry.getKey();
                        List levelIds = (List) entry.getValue();
                        PictureDao dao = PictureDao.getInstance();
                        dao.runOnDbThread(new SaveLevelTask(dao, levelIds, level));
                        // Each level's ids get the current millis as their obtain time inside the
                        // open transaction, which is committed only after the last level.
                        PictureDao.getInstance().updateObtainTime(levelIds, System.currentTimeMillis());
                    }
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            }
        });
        return tasks;
    }

    /**
     * The level table is where the catalogue reads each picture's level from, on a new install as
     * well.
     */
    @Override
    protected final boolean isNeededOnInstall() {
        return true;
    }

    @Override
    protected final String getName() {
        return "LevelConfigToDBUpgrade";
    }
}
