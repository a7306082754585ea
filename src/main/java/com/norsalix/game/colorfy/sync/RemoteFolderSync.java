/*
 * Starts a sync from the configured server folder into the picture root, and does nothing when no
 * URL is configured. When the sync reports applied files, the work moves to the picture manager's
 * database thread. There, the changed objects and duplicate groups are worked out against the
 * current tables, then the new CSV tables are loaded, the duplicate mapping is updated for the
 * changed keys, the sets reload with the file list, and last the pictures reload.
 */
package com.norsalix.game.colorfy.sync;

import android.text.TextUtils;

import com.norsalix.game.colorfy.model.PictureResourceSync;
import com.norsalix.game.colorfy.model.picture.PictureFiles;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.model.set.SetLoader;
import com.tormerio.commons.config.ConfigReader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps files/resource/ in step with the picture folder on the server (Application.FolderSync_URL)
 * and brings the files a sync applied into the catalogue: the changed objects get a new variant
 * pick, the sets reload, and the pictures are reloaded.
 */
public final class RemoteFolderSync {
    private RemoteFolderSync() {
    }

    public static void start() {
        String folderUrl = ConfigReader.getString("", new String[]{"Application", "FolderSync_URL"});
        if (TextUtils.isEmpty(folderUrl)) {
            return;
        }
        // The callback receives the list of files the sync applied.
        new FolderSyncManager().sync(folderUrl, PictureFiles.getRootDir(), null, new FolderSyncManager.ListCallback() {
            @Override
            public void onResult(final List<String> files) {
                // A null or empty list means nothing changed on the server, so nothing is imported
                // or reloaded.
                if (files == null || files.isEmpty()) {
                    return;
                }
                // Import and reload run on the database thread in this order, so reloadPictures
                // sees the tables importFiles has just loaded.
                PictureManager.getInstance().runInDatabaseThread(new Runnable() {
                    @Override
                    public void run() {
                        importFiles(files);
                        PictureManager.getInstance().reloadPictures();
                    }
                });
            }
        });
    }

    /**
     * The changes are collected against the tables before the CSVs replace them. An object whose
     * earlier variants are not all in the CSV any more is changed as well.
     */
    static void importFiles(List<String> files) {
        // Read before the loads below replace the tables; afterwards the old grouping could no
        // longer be compared.
        Map<String, List<String>> oldGroups = PictureResourceSync.getDuplicateGroups();
        Map<String, Boolean> changed = new HashMap<>();
        PictureResourceSync.collectChangedObjects(oldGroups, changed);
        PictureResourceSync.collectChangedDuplicates(oldGroups, changed);
        // Every old group that is still non-empty after the two collect calls marks its key as
        // changed; empty groups add nothing.
        for (Map.Entry<String, List<String>> group : oldGroups.entrySet()) {
            if (!group.getValue().isEmpty()) {
                changed.put(group.getKey(), true);
            }
        }
        PictureResourceSync.loadPictureObjects();
        PictureResourceSync.loadDuplicateResources();
        // Runs after both loads, so the changed keys are mapped against the new tables.
        PictureResourceSync.updateDuplicateMapping(changed);
        // Sets reload last, with the synced file list, once objects and duplicates are in place.
        SetLoader.onConfigChanged(files);
    }
}
