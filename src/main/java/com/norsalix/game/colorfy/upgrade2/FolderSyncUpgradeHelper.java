/*
 * Refreshes on-disk picture resources from the bundled assets. The one-off task deletes the index
 * files under the picture root, and its saved task index keeps it from repeating. The last task
 * runs once per app version code: it syncs the asset resource folder into that root, reloads
 * picture objects and duplicate resources, then rebuilds duplicates for every object id in the
 * database. Finally it hands the categories returned by the sync to the set loader.
 */
package com.norsalix.game.colorfy.upgrade2;

import android.database.Cursor;

import com.norsalix.game.colorfy.model.PictureResourceSync;
import com.norsalix.game.colorfy.model.picture.PictureFiles;
import com.norsalix.game.colorfy.model.set.SetLoader;
import com.norsalix.game.colorfy.model.storage.PixelDbHelper;
import com.norsalix.game.colorfy.sync.FolderSyncManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderSyncUpgradeHelper extends UpgradeHelper {
    @Override
    protected final List<Runnable> getTasks() {
        ArrayList tasks = new ArrayList();
        tasks.add(new Runnable() {
            @Override
            public final void run() {
                new FolderSyncManager().deleteIndexFiles(PictureFiles.getRootDir());
            }
        });
        return tasks;
    }

    @Override
    protected final Runnable getLastTask() {
        return new Runnable() {
            @Override
            public final void run() {
                final List<String> syncedCategories =
                        new FolderSyncManager().sync("file:///android_asset/resource/", PictureFiles.getRootDir(), null, null);
                PictureResourceSync.loadPictureObjects();
                PictureResourceSync.loadDuplicateResources();
                final long startTime = System.currentTimeMillis();
                Cursor cursor = PixelDbHelper.getInstance().database.rawQuery("select ID from PCG_PICTURE_OBJECT_RESOURCE", new String[0]);
                // Every non-null id read from the resource table is marked true, so the rebuild is
                // asked about each id stored there.
                Map<String, Boolean> needRebuild = new HashMap<>();
                while (cursor.moveToNext()) {
                    String path = cursor.getString(0);
                    if (path != null)
                        needRebuild.put(path, true);
                }
                cursor.close();
                PictureResourceSync.rebuildObjectDuplicates(needRebuild);
                SetLoader.onConfigChanged(syncedCategories);
            }
        };
    }

    @Override
    protected final String getName() {
        return "FolderSync";
    }
}
