/*
 * Builds the ordered list of level picture ids, splices the category ids into it for users flagged
 * as deep-link users, and writes that list to the category display table with an obtain time of 1.
 * It is a single task, so UpgradeHelper runs it at most once per stored task index.
 */
package com.norsalix.game.colorfy.upgrade2;

import com.talsaria.util.SpUtils;
import com.norsalix.game.colorfy.model.level.LevelProgress;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.model.storage.PictureDao;

import java.util.ArrayList;
import java.util.List;

public class DisplayDBUpgradeHelper extends UpgradeHelper {
    @Override
    protected final List<Runnable> getTasks() {
        ArrayList tasks = new ArrayList();
        tasks.add(new Runnable() {
            @Override
            public final void run() {
                LevelProgress.load();
                int levelCount = LevelProgress.getLevelCount();
                LevelProgress.load();
                List<String> levelIds = LevelProgress.getLevelPictureIds(levelCount);
                boolean isDeepLink = SpUtils.getBooleanInFile("deep_link_file", "isDeepLingUser", false);
                if (isDeepLink) {
                    LevelProgress.load();
                    int index = LevelProgress.getDeepLinkInsertIndex();
                    List<String> categoryIds = PictureManager.getInstance().getCategoryIds();
                    // The categories go in at the stored index while that index lies inside the
                    // list. For 10 ids and index 4 they start at position 4, while index 10 or
                    // more appends them after the last id.
                    if (levelIds.size() - index > 0) {
                        levelIds.addAll(index, categoryIds);
                    } else {
                        levelIds.addAll(categoryIds);
                    }
                }
                PictureDao.getInstance().insertCategoryDisplay(levelIds);
                PictureDao.getInstance().updateObtainTime(levelIds, 1L);
            }
        });
        return tasks;
    }

    @Override
    protected final String getName() {
        return "DisplayDBUpgradeHelper";
    }
}
