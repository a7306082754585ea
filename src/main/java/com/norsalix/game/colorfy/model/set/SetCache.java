/*
 * Hands out pictures from named sets kept in the picture database, and caches the list of set
 * configurations in a static field that is loaded on first use. getPictures reads one set's row
 * from TABLE_SET_CONFIG and passes it to queryPictures. queryPictures takes up to frameNum objects
 * not yet used, marks them used, and turns their ids into pictures through PictureManager. For a
 * set with cycling on, running short resets the set's used marks, reshuffles random sets, and tops
 * up the result with objects other than those just taken.
 */
package com.norsalix.game.colorfy.model.set;

import android.database.Cursor;
import android.text.TextUtils;

import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.model.storage.PictureDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SetCache {
    /**
     * An empty list counts as not loaded, so it is queried again on each call until some
     * configurations exist.
     */
    private static List<SetConfig> sets;

    public static List<SetConfig> getSets() {
        // The fast path reads without locking; only the first load takes the lock.
        if (sets != null && sets.size() > 0) {
            return sets;
        }
        synchronized (SetCache.class) {
            // The check is repeated inside the lock so that concurrent first callers run the query
            // only once.
            if (sets == null || sets.size() == 0) {
                sets = PictureDao.getInstance().querySetConfigs();
            }
        }
        return sets;
    }


    // Takes unused objects of the set; a cycling set is reset and refilled when it runs short.
    private static List<PictureInfo> queryPictures(int frameNum, SetConfig config, ObjectFilter objectFilter) {
        try {
            if (objectFilter == null) {
                // A fresh mutable list is needed because the cycling path adds ids to excludedIds.
                objectFilter = new ObjectFilter(new ArrayList<>());
            }
            String setName = config.setName;
            List<SetObject> objects = PictureDao.getInstance().queryResources(setName, frameNum, 0, objectFilter.toSql());

            // Objects are marked used before any refill, so a shortfall is judged on what was
            // found.
            markSetLoaded(setName, true, objects);
            if (objects.size() < frameNum && config.cycle) {
                // The set's used marks are reset, with no object list passed, before topping up.
                markSetLoaded(setName, false, null);
                // A random set is given a new order by deleting and re-inserting all its rows in
                // shuffled order.
                if (config.type.equals("random")) {
                    List<SetObject> allObjects = PictureDao.getInstance().queryResourcesBySet(setName);
                    Collections.shuffle(allObjects);
                    PictureDao.getInstance().deleteSetResources(setName);
                    PictureDao.getInstance().insertSetResources(allObjects);
                }

                // Excluding the ids just taken stops the top-up from returning them again. For
                // example, with frameNum 10 and 4 found, it asks for 6 more other than those 4.
                objectFilter.excludedIds.addAll(extractIds(objects));

                List<SetObject> subObjects = PictureDao.getInstance().queryResources(setName, frameNum - objects.size(), 0, objectFilter.toSql());
                if (subObjects.size() > 0) {
                    markSetLoaded(setName, true, subObjects);
                    objects.addAll(subObjects);
                }
            }

            return PictureManager.getInstance().getPictures(extractIds(objects));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure gives an empty list rather than a partial one.
        return new ArrayList<>();
    }

    public static List<PictureInfo> getPictures(String setName, int frameNum, ObjectFilter objectFilter) {
        SetConfig targetSetConfig = null;
        if (!TextUtils.isEmpty(setName)) {
            PictureDao dao = PictureDao.getInstance();
            // Columns are read by position, 0 to 3 as name, type, cycle and file name, so this
            // depends on the table's column order.
            Cursor query = dao.database.query("TABLE_SET_CONFIG", null, "SET_NAME=?", new String[]{setName}, null, null, null);
            if (query.moveToNext()) {
                String set = query.getString(0);
                String type = query.getString(1);
                String cycle = query.getString(2);
                String fileName = query.getString(3);
                targetSetConfig = new SetConfig();
                targetSetConfig.setName = set;
                targetSetConfig.type = type;
                // Any cycle value other than "on" means cycling is off.
                targetSetConfig.cycle = cycle.equals("on");
                targetSetConfig.fileName = fileName;
            }
            query.close();
        }

        // An empty set name, or one not in the table, gives an empty list.
        if (targetSetConfig == null) {
            return new ArrayList<>();
        }
        return queryPictures(frameNum, targetSetConfig, objectFilter);
    }


    private static List<String> extractIds(List<SetObject> objects) {
        List<String> strings = new ArrayList<>();
        if (objects != null && objects.size() > 0) {
            for (SetObject object : objects) {
                strings.add(object.objectId);
            }
        }
        return strings;
    }

    private static void markSetLoaded(String setName, boolean isUsed, List<SetObject> objects) {
        PictureDao.getInstance().updateResourceUsed(setName, isUsed, objects);
    }


    /**
     * Unlike getSets, this always replaces the cache, even when it already has entries.
     */
    public static void reloadSets() {
        synchronized (SetCache.class) {
            sets = PictureDao.getInstance().querySetConfigs();
        }
    }
}
