/*
 * Migrates an old user's painting state into the picture database. The task first moves painting
 * files found in subfolders of the app files dir into the pictures folder and marks each one as
 * painted. It then merges three preference sources into pictureInfos: finished flags from
 * per-picture JSON meta, the unlocked id list and the my-art list. The save step writes one meta
 * row per entry plus the my-art list inside a single transaction, then drops both collections.
 */
package com.norsalix.game.colorfy.upgrade2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talsaria.util.FileUtils;
import com.talsaria.util.SpUtils;
import com.tormerio.app.framework.AppContext;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.norsalix.game.colorfy.model.picture.PictureItem;
import com.norsalix.game.colorfy.model.storage.PictureDao;
import com.norsalix.game.colorfy.model.storage.PixelDbHelper;

import net.vallara.common.analytics.AnalyticsLogger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadOldUserPictureInfoUpgradeHelper extends UpgradeHelper {
    /**
     * Maps a picture id to its four migration fields. Every entry is created by newPictureInfo, so
     * savePictureStates can unbox all four without a null check; the map is set to null after
     * saving.
     */
    HashMap<String, HashMap<String, Object>> pictureInfos = new HashMap();
    private String finishedKey = "finished";
    private final String isFinishedKey = "is_finished";
    /**
     * Ids from the stored my-art list, in their stored order; stays null when that list is empty.
     */
    List<String> myArtIds;
    private String unlockKey = "unlock";
    private String myArtIndexKey = "my_art_index";
    String paintKey = "paint";

    @Override
    protected final List<Runnable> getTasks() {
        ArrayList tasks = new ArrayList();
        tasks.add(new Runnable() {
            @Override
            public final void run() {
                // Move painting files from the old sub folders into the pictures folder
                File[] dirs = AppContext.getContext().getFilesDir().listFiles(new FileFilter() {
                    @Override
                    public final boolean accept(File file) {
                        return file.isDirectory();
                    }
                });
                int dirCount = dirs.length;

                for (int i = 0; i < dirCount; ++i) {
                    File[] children = dirs[i].listFiles();
                    int childCount = children.length;

                    for (int j = 0; j < childCount; ++j) {
                        File file = children[j];
                        if (!file.isDirectory()) {
                            String name;
                            // A .png file keeps its name and a name_Sequence.txt file maps to
                            // name.png. Both kinds for one picture therefore share a single info
                            // entry and the same target path, and other files are skipped.
                            if (file.getName().endsWith(".png")) {
                                name = file.getName();
                            } else {
                                if (!file.getName().endsWith("_Sequence.txt")) {
                                    continue;
                                }

                                name = file.getName().replace("_Sequence.txt", ".png");
                            }

                            HashMap info = (HashMap) LoadOldUserPictureInfoUpgradeHelper.this.pictureInfos.get(name);
                            HashMap pictureInfo;
                            if (info == null) {
                                pictureInfo = LoadOldUserPictureInfoUpgradeHelper.this.newPictureInfo();
                                LoadOldUserPictureInfoUpgradeHelper.this.pictureInfos.put(name, pictureInfo);
                            } else {
                                pictureInfo = info;
                            }

                            pictureInfo.put(LoadOldUserPictureInfoUpgradeHelper.this.paintKey, true);
                            StringBuilder pathBuilder = new StringBuilder();
                            File target = new File(pathBuilder.append(AppContext.getContext().getFilesDir()).append("/pictures").append("/").append(name).toString());

                            // A failed move is logged as an exception event carrying the target
                            // name, and the loop continues; the picture stays marked as painted.
                            try {
                                FileUtils.moveFile(file, target);
                            } catch (IOException e) {
                                e.printStackTrace();
                                HashMap params = new HashMap();
                                params.put(EventLogger.errorParamKey, "update_OldSequence_Error" + target.getName());
                                AnalyticsLogger.logEvent(EventLogger.exceptionEventName, params);
                            }
                        }
                    }
                }

                // Each loader sets only its own field and keeps the others, so a picture named in
                // several sources ends up with all of its flags whatever order creates the entry.
                LoadOldUserPictureInfoUpgradeHelper.this.loadMetaFromPrefs();
                LoadOldUserPictureInfoUpgradeHelper.this.loadUnlockedIds();
                LoadOldUserPictureInfoUpgradeHelper.this.loadMyArts();
                SQLiteDatabase db = PixelDbHelper.getInstance().database;
                // Meta rows and my-art rows commit together. If either save throws, endTransaction
                // in the finally block rolls both back, and the exception reaches the task loop in
                // UpgradeHelper, which logs it.
                db.beginTransaction();

                try {
                    LoadOldUserPictureInfoUpgradeHelper.this.savePictureStates();
                    LoadOldUserPictureInfoUpgradeHelper.this.saveMyArts();
                    LoadOldUserPictureInfoUpgradeHelper.this.pictureInfos = null;
                    LoadOldUserPictureInfoUpgradeHelper.this.myArtIds = null;
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        });
        return tasks;
    }

    @Override
    protected final String getName() {
        return "LoadOldUserPictureInfoUpgradeHelper";
    }

    final void savePictureStates() {
        if (this.pictureInfos.size() == 0) {
            return;
        }

        SQLiteStatement statement = PictureDao.getInstance().compilePictureMetaInsert();
        Iterator iterator = this.pictureInfos.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String pictureId = (String) entry.getKey();
            HashMap info = (HashMap) entry.getValue();
            boolean finished = ((Boolean) info.get(this.finishedKey)).booleanValue();
            boolean unlocked = ((Boolean) info.get(this.unlockKey)).booleanValue();
            boolean painted = ((Boolean) info.get(this.paintKey)).booleanValue();
            PictureItem.PaintStatus status;
            // Finished wins over painted: a picture that is both is stored as FINISHED, one that
            // is only painted as PAINTING, and any other as NOT_START. The unlock flag is stored
            // separately.
            if (finished) {
                status = PictureItem.PaintStatus.FINISHED;
            } else if (painted) {
                status = PictureItem.PaintStatus.PAINTING;
            } else {
                status = PictureItem.PaintStatus.NOT_START;
            }

            int myArtIndex = ((Integer) info.get(this.myArtIndexKey)).intValue();
            PictureDao.getInstance();
            // Writes one meta row through the shared compiled statement, passing the unlock flag
            // and my-art index with fixed values for the remaining columns.
            PictureDao.insertPictureMeta(statement, pictureId, unlocked, status, myArtIndex, false, "", "", "", 1L);
        }

        statement.close();
    }

    final void loadMetaFromPrefs() {
        // Only the private preference file mysp is scanned. Every key containing Meta_ is treated
        // as a per-picture meta entry whose value is a JSON string.
        for (Map.Entry entry : AppContext.getContext().getSharedPreferences("mysp", Context.MODE_PRIVATE).getAll().entrySet()) {
            String key = (String) entry.getKey();
            if (key.contains("Meta_")) {
                String[] parts = key.split("_");
                if (parts.length > 0) {
                    // The picture id is everything after the second "_"
                    StringBuilder builder = new StringBuilder();
                    // For Meta_x_cat_12 the parts are Meta, x, cat and 12, and the id rebuilds as
                    // cat_12, restoring the underscores the split removed.
                    for (int i = 2; i < parts.length; i++) {
                        builder.append(parts[i]);
                        if (i != parts.length - 1) {
                            builder.append("_");
                        }
                    }
                    try {
                        JSONObject object = new JSONObject(entry.getValue().toString());
                        // Entries without is_finished, and values that do not parse as JSON, leave
                        // pictureInfos untouched.
                        if (object.has("is_finished")) {
                            String pictureId = builder.toString();
                            boolean finished = (Boolean) object.get("is_finished");
                            HashMap<String, Object> info = pictureInfos.get(pictureId);
                            // A new entry gets the finished flag and is stored. The continue only
                            // skips the update below, which is meant for an existing entry.
                            if (info == null) {
                                HashMap<String, Object> newInfo = newPictureInfo();
                                newInfo.put(finishedKey, finished);
                                pictureInfos.put(pictureId, newInfo);
                                continue;
                            }
                            info.put(finishedKey, finished);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * The defaults are not finished, locked, my-art index 0 and not painted. Index 0 marks a
     * picture absent from the my-art list, because listed ones get 1 or more.
     */
    final HashMap<String, Object> newPictureInfo() {
        HashMap info = new HashMap();
        info.put(this.finishedKey, Boolean.FALSE);
        info.put(this.unlockKey, Boolean.FALSE);
        info.put(this.myArtIndexKey, 0);
        info.put(this.paintKey, Boolean.FALSE);
        return info;
    }

    final void loadUnlockedIds() {
        // UNLOCKED_IDS holds ids separated by @. Each id gets unlock set to true, with a default
        // entry created when it has none.
        String[] split = SpUtils.getString("UNLOCKED_IDS", "").split("@");
        int count = split.length;

        for (int i = 0; i < count; ++i) {
            String pictureId = split[i];
            HashMap info = (HashMap) pictureInfos.get(pictureId);
            if (info == null) {
                HashMap newInfo = newPictureInfo();
                newInfo.put(this.unlockKey, Boolean.TRUE);
                pictureInfos.put(pictureId, newInfo);
            } else {
                info.put(this.unlockKey, Boolean.TRUE);
            }
        }
    }

    final void loadMyArts() {
        // MY_ARTS_KEY holds ids separated by commas. An empty value skips this step and leaves
        // myArtIds null.
        String string2 = SpUtils.getString("MY_ARTS_KEY", "");
        if (string2 != null && string2.length() != 0) {
            String[] split = string2.split(",");
            myArtIds = new ArrayList(split.length);
            int i = 0;

            while (i < split.length) {
                String pictureId = split[i];
                myArtIds.add(pictureId);
                // Earlier entries get higher indexes
                int myArtIndex = split.length - i;
                HashMap<String, Object> info = (HashMap) pictureInfos.get(pictureId);
                HashMap pictureInfo;
                if (info == null) {
                    pictureInfo = newPictureInfo();
                    pictureInfos.put(pictureId, pictureInfo);
                } else {
                    pictureInfo = info;
                }

                pictureInfo.put(myArtIndexKey, myArtIndex);
                ++i;
            }
        }
    }

    final void saveMyArts() {
        // Null means there was no stored my-art list, so there is nothing to add.
        if (myArtIds == null) {
            return;
        }
        Iterator iterator = myArtIds.iterator();

        // Ids are added in their stored order, inside the transaction the task opened.
        while (iterator.hasNext()) {
            PictureDao.getInstance().addMyArt((String) iterator.next());
        }
    }
}
