/*
 * Keeps the SQLite picture tables in step with two CSV files, one of picture objects and one of
 * their variants, and gives each picture object one variant picked at random with weights. The
 * load methods replace PCG_PICTURE_OBJECT_RESOURCE and PCG_PICTURE_DUPLICATE_RESOURCE wholesale.
 * The collect methods compare the CSVs with the rows still in those tables, using the grouping
 * from getDuplicateGroups, and add the ids of new or changed objects to one shared changedObjects
 * map. Because of that comparison they must run before the tables are replaced.
 * rebuildObjectDuplicates or updateDuplicateMapping then pick a variant for each changed object
 * and write PCG_PICTURE_OBJECT_TO_DUPLICATE_RESOURCE, leaving out ids found in PCG_MY_ART.
 */
package com.norsalix.game.colorfy.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.talsaria.util.FileUtils;
import com.talsaria.util.JsonUtils;
import com.tormerio.app.framework.AppContext;
import com.norsalix.game.colorfy.model.picture.PictureFiles;
import com.norsalix.game.colorfy.model.storage.PixelDbHelper;
import com.norsalix.game.colorfy.util.ScreenUtils;
import com.norsalix.game.colorfy.stats.EventLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class PictureResourceSync {

    /**
     * Returns an empty list when the file cannot be read, after logging a "move_picture_to_db_error"
     * analytics event. Callers go on to call size() on the result.
     */
    private static List<Map<String, String>> loadCsvRows(String path) {
        List<Map<String, String>> rows = null;
        try {
            rows = FileUtils.readCsvFileSkippingRows(path);
        } catch (IOException e) {
            e.printStackTrace();
            Map<String, String>  stringStringMap = new HashMap<>();
            stringStringMap.put(EventLogger.errorParamKey, "move_picture_to_db_error");
            net.vallara.common.analytics.AnalyticsLogger.logEvent(EventLogger.exceptionEventName, stringStringMap);
            return new ArrayList<>();
        }
        return rows;
    }

    /**
     * Groups variant ids (column 0) by their object id (column 2) of
     * PCG_PICTURE_DUPLICATE_RESOURCE, keeping table order within each list; an empty table yields
     * an empty map. The lists are mutable, and collectChangedDuplicates removes entries from them.
     */
    public static Map<String, List<String>> getDuplicateGroups() {
        Map<String, List<String>> oldMap = new HashMap();
        Cursor cursor = PixelDbHelper.getInstance().database.rawQuery("select *  from PCG_PICTURE_DUPLICATE_RESOURCE", new String[0]);
        while (cursor.moveToNext()) {
            String id = cursor.getString(0);
            String object = cursor.getString(2);
            if (oldMap.get(object) == null) {
                List<String> oldDuplicates = new ArrayList<>();
                oldDuplicates.add(id);
                oldMap.put(object, oldDuplicates);
            } else {
                oldMap.get(object).add(id);
            }
        }
        cursor.close();
        return oldMap;
    }

    /**
     * Replaces the whole mapping table inside one transaction: every row is deleted, then rows are
     * inserted from objectToDuplicates. Rows whose Duplicate_ID is null are skipped, so an object
     * that got no variant ends with no mapping row.
     */
    private static void saveObjectDuplicates(List<Map<String, String>> objectToDuplicates) {
        SQLiteDatabase database = PixelDbHelper.getInstance().database;
        SQLiteStatement statement = database.compileStatement("insert into PCG_PICTURE_OBJECT_TO_DUPLICATE_RESOURCE(Object_ID,Duplicate_ID,Version)values(?,?,?)");
        database.beginTransaction();
        database.execSQL("delete from PCG_PICTURE_OBJECT_TO_DUPLICATE_RESOURCE");

        // Only on a phone, and only the first time this runs (the UpgradeVersion flag starts true
        // and is set false here), each PCG_MY_ART id is also mapped to its own id plus "_0", e.g.
        // art "a12" to "a12_0", at the current index version.
        boolean needTransitionAdd = false;
        if (!ScreenUtils.isTablet()) {
            // set first time flag
            boolean isFirst = AppContext.getContext().getSharedPreferences("UpgradeVersion", Context.MODE_PRIVATE).getBoolean("update_to_duplicate_first_time", true);
            if (isFirst) {
                SharedPreferences.Editor editor = AppContext.getContext().getSharedPreferences("UpgradeVersion", Context.MODE_PRIVATE).edit();
                editor.putBoolean("update_to_duplicate_first_time", false);
                editor.apply();

                needTransitionAdd = true;
            }
        }

        if (needTransitionAdd) {
            List<String> myArts = new ArrayList<>();
            Cursor cursor = PixelDbHelper.getInstance().database.rawQuery("select ID from PCG_MY_ART", new String[0]);
            while (cursor.moveToNext()) {
                myArts.add(cursor.getString(0));
            }
            cursor.close();
            int version = JsonUtils.readIndexVersion();
            if (myArts.size() != 0) {
                for (String artId : myArts) {
                    statement.clearBindings();
                    statement.bindString(1, artId);
                    statement.bindString(2, artId + "_0");
                    statement.bindLong(3, version);
                    statement.executeInsert();
                }
            }
        }

        for (int i = 0; i < objectToDuplicates.size(); i++) {
            Map<String, String> map = objectToDuplicates.get(i);
            String objectId = map.get("Object_ID");
            String duplicateId = map.get("Duplicate_ID");
            if (duplicateId != null) {
                String version = map.get("Version");
                statement.clearBindings();
                statement.bindString(1, objectId);
                statement.bindString(2, duplicateId);
                // Integer.valueOf throws NumberFormatException for a null or non-numeric Version;
                // rows built by rebuildObjectDuplicates always carry String.valueOf of an int.
                statement.bindLong(3, Integer.valueOf(version).intValue());
                statement.executeInsert();
            }
        }
        statement.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Rebuilds the mapping for the given objects from scratch. Because saveObjectDuplicates first
     * deletes every mapping row, objects missing from changedObjects lose their mapping, apart
     * from the one-time my-art rows.
     */
    public static void rebuildObjectDuplicates(Map<String, Boolean> changedObjects) {
        long start = System.currentTimeMillis();

        List<Map<String, String>> result = new ArrayList<>();
        int version = JsonUtils.readIndexVersion();
        // pickDuplicateForObjects removes owned-art ids from changedObjects itself, so the key
        // list built next already leaves them out. An object with no enabled variant has no entry
        // in choosedObjects and gets a null Duplicate_ID, which saveObjectDuplicates skips.
        Map<String, String> choosedObjects = pickDuplicateForObjects(changedObjects);
        List<String> keyList = new ArrayList<>();
        keyList.addAll(changedObjects.keySet());
        for (String objectId : keyList) {
            String duplicateId = choosedObjects.get(objectId);
            Map<String, String> map = new HashMap<>();
            map.put("Object_ID", objectId);
            map.put("Duplicate_ID", duplicateId);
            map.put("Version", String.valueOf(version));
            result.add(map);
        }
        saveObjectDuplicates(result);
    }

    /**
     * Adds to changedObjects the id of every CSV object that is new (has no group in oldMap) or
     * whose Enable value differs from the stored row. Ids already present are left as they are, so
     * running it with collectChangedDuplicates merges both results into one map. An object with a
     * group in oldMap must also have a row in PCG_PICTURE_OBJECT_RESOURCE, or unboxing the missing
     * Integer throws.
     */
    public static void collectChangedObjects(Map<String, List<String>> oldMap, Map<String, Boolean> changedObjects) {
        // A read failure yields an empty list, so no ids are added.
        List<Map<String, String>> objects = loadCsvRows(PictureFiles.getPictureObjectCsvPath());
        SQLiteDatabase database = PixelDbHelper.getInstance().database;

        Map<String, Integer> enableMap = new HashMap<>();
        Cursor cursor = database.rawQuery(" select ID,Enable from PCG_PICTURE_OBJECT_RESOURCE", new String[0]);
        while (cursor.moveToNext()) {
            enableMap.put(cursor.getString(0), cursor.getInt(1));
        }
        cursor.close();

        for (int i = 0; i < objects.size(); i++) {
            Map<String, String> map = objects.get(i);
            String object_id = map.get("ID");

            // oldMap is keyed by object id, so a hit means the object had at least one variant in
            // the stored table.
            if (oldMap.get(object_id) != null) {
                int newEnable = Integer.parseInt(map.get("Enable"));
                int oldEnable = enableMap.get(object_id).intValue();
                if (newEnable != oldEnable && changedObjects.get(object_id) == null) {
                    changedObjects.put(object_id, true);
                }
            } else {
                if (changedObjects.get(object_id) == null) {
                    changedObjects.put(object_id, true);
                }
            }
        }
    }

    /**
     * Replaces PCG_PICTURE_OBJECT_RESOURCE with the rows of the object CSV in one transaction. If
     * the file cannot be read, an analytics event is logged and the table is left untouched.
     */
    public static void loadPictureObjects() {
        long start = System.currentTimeMillis();

        List<Map<String, String>> objects = null;
        try {
            objects = FileUtils.readCsvFileSkippingRows(PictureFiles.getPictureObjectCsvPath());
        } catch (IOException e) {
            e.printStackTrace();
            Map<String, String> stringStringMap = new HashMap<>();
            stringStringMap.put(EventLogger.errorParamKey, "move_picture_to_db_error");
            net.vallara.common.analytics.AnalyticsLogger.logEvent(EventLogger.exceptionEventName, stringStringMap);
            return;
        }

        SQLiteDatabase database = PixelDbHelper.getInstance().database;
        SQLiteStatement statement = database.compileStatement("insert into PCG_PICTURE_OBJECT_RESOURCE(ID,Enable,Is_Reward,Type,Obj_Dir,Tag1,Tag2,Tag3)values(?,?,?,?,?,?,?,?)");

        database.beginTransaction();
        try {
            database.execSQL("delete from PCG_PICTURE_OBJECT_RESOURCE");
            for (int i = 0; i < objects.size(); i++) {
                Map<String, String> map = objects.get(i);
                String id = map.get("ID");
                // Every numeric column must parse. A NumberFormatException here escapes before
                // setTransactionSuccessful, so the delete is rolled back.
                int enable = Integer.parseInt(map.get("Enable"));
                int isReward = Integer.parseInt(map.get("Is_Reward"));
                int type = Integer.parseInt(map.get("Type"));
                String objDir = map.get("Obj_Dir");
                int tag1 = Integer.parseInt(map.get("Tag1"));
                int tag2 = Integer.parseInt(map.get("Tag2"));
                int tag3 = Integer.parseInt(map.get("Tag3"));

                statement.clearBindings();
                statement.bindString(1, id);
                statement.bindLong(2, enable);
                statement.bindLong(3, isReward);
                statement.bindLong(4, type);
                statement.bindString(5, objDir);
                statement.bindLong(6, tag1);
                statement.bindLong(7, tag2);
                statement.bindLong(8, tag3);
                statement.executeInsert();

            }
            database.setTransactionSuccessful();
        } finally {
            statement.close();
            database.endTransaction();
        }
    }

    /**
     * Updates the mapping only for the given objects and leaves other rows in place: for each
     * object that got a variant, it updates the existing row or inserts a new one. Owned-art ids
     * are removed from the caller's map. Objects with no enabled variant have their row deleted
     * inside pickDuplicateForObjects, before this transaction begins, and are skipped here.
     */
    public static void updateDuplicateMapping(Map<String, Boolean> changedObjects) {
        long start = System.currentTimeMillis();

        changedObjects = excludeOwnedArt(changedObjects);
        int version = JsonUtils.readIndexVersion();
        Map<String, String> choosedObjects = pickDuplicateForObjects(changedObjects);

        SQLiteDatabase database = PixelDbHelper.getInstance().database;
        database.beginTransaction();
        for (String objectId : changedObjects.keySet()) {
            String duplicateId = choosedObjects.get(objectId);
            if (duplicateId != null) {
                String querySql = "select Object_ID from PCG_PICTURE_OBJECT_TO_DUPLICATE_RESOURCE where Object_ID=?";
                Cursor cursor = PixelDbHelper.getInstance().database.rawQuery(querySql, new String[]{objectId});
                // The cursor only tests whether a mapping row already exists for this object,
                // which decides between update and insert.
                if (cursor != null && cursor.getCount() > 0) {
                    database.execSQL(" update PCG_PICTURE_OBJECT_TO_DUPLICATE_RESOURCE set Duplicate_ID = ? , Version = ? where Object_ID=?",
                            new Object[]{duplicateId, String.valueOf(version), objectId});
                } else {
                    SQLiteStatement statement = database.compileStatement("insert into PCG_PICTURE_OBJECT_TO_DUPLICATE_RESOURCE(Object_ID,Duplicate_ID,Version)values(?,?,?)");
                    statement.clearBindings();
                    statement.bindString(1, objectId);
                    statement.bindString(2, duplicateId);
                    statement.bindLong(3, version);
                    statement.executeInsert();
                }
                cursor.close();
            }
        }
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Adds to changedObjects the object id of every CSV variant that is new, belongs to an object
     * with no old group, or has a changed Enable value. Each variant found unchanged is removed
     * from its list in oldDuplicateGroups, so afterwards those lists hold only old variants not
     * found unchanged in the CSV. It reads stored Enable values, so it must run before
     * loadDuplicateResources replaces the table.
     */
    public static void collectChangedDuplicates(Map<String, List<String>> oldDuplicateGroups, Map<String, Boolean> changedObjects) {
        List<Map<String, String>> duplicates = loadCsvRows(PictureFiles.getDuplicateCsvPath());
        SQLiteDatabase database = PixelDbHelper.getInstance().database;

        Map<String, Integer> enableMap = new HashMap<>();
        Cursor cursor = database.rawQuery(" select ID,Enable from PCG_PICTURE_DUPLICATE_RESOURCE", new String[0]);
        while (cursor.moveToNext()) {
            enableMap.put(cursor.getString(0), cursor.getInt(1));
        }
        cursor.close();

        for (int i = 0; i < duplicates.size(); i++) {
            Map<String, String> map = duplicates.get(i);
            String duplicate_id = map.get("ID");
            String object_id = map.get("Object_ID");

            List<String> oldDuplicates = oldDuplicateGroups.get(object_id);
            // index is the position of this variant in the object's old list, or -1 if the list
            // lacks it.
            int index = -1;
            if (oldDuplicates != null) {
                for (int j = 0; j < oldDuplicates.size(); j++) {
                    String id = oldDuplicates.get(j);
                    if (id.equals(duplicate_id)) {
                        index = j;
                        break;
                    }
                }

                if (index != -1) {
                    int newEnable = Integer.parseInt(map.get("Enable"));
                    int oldEnable = enableMap.get(duplicate_id).intValue();
                    if (newEnable != oldEnable) {
                        if (changedObjects.get(object_id) != null) {
                            // Each continue here only skips re-marking an object already in
                            // changedObjects; the outcome is the same as falling through.
                            continue;
                        } else {
                            changedObjects.put(object_id, true);
                        }
                    } else {
                        // remove(int) drops by position, e.g. list [d1, d2] with d1 unchanged
                        // becomes [d2].
                        oldDuplicates.remove(index);
                    }
                } else {
                    if (changedObjects.get(object_id) != null) {
                        continue;
                    } else {
                        changedObjects.put(object_id, true);
                    }
                }
            } else {
                if (changedObjects.get(object_id) != null) {
                    continue;
                } else {
                    changedObjects.put(object_id, true);
                }
            }
        }
    }

    /**
     * Picks one enabled variant per object at random, weighted by Rate, from the current
     * PCG_PICTURE_DUPLICATE_RESOURCE rows, whose columns are read as ID, Enable, Object_ID, Rate.
     * Owned-art ids are first dropped from the caller's map. Objects whose enabled rates add up to
     * zero get no entry in the result and have any existing mapping row deleted right away.
     */
    private static Map<String, String> pickDuplicateForObjects(Map<String, Boolean> changedObjects) {
        changedObjects = excludeOwnedArt(changedObjects);
        Map<String, List<String>> objectToDuplicates = new HashMap<>();
        Map<String, Integer> enableMap = new HashMap<>();
        Map<String, Integer> rateMap = new HashMap<>();

        Cursor cursor = PixelDbHelper.getInstance().database.rawQuery("select *  from PCG_PICTURE_DUPLICATE_RESOURCE", new String[0]);
        while (cursor.moveToNext()) {
            String duplicate_id = cursor.getString(0);
            int enable = cursor.getInt(1);
            String object = cursor.getString(2);
            int rate = cursor.getInt(3);
            enableMap.put(duplicate_id, enable);
            rateMap.put(duplicate_id, rate);
            if (objectToDuplicates.get(object) == null) {
                List<String> duplicates = new ArrayList<>();
                duplicates.add(duplicate_id);
                objectToDuplicates.put(object, duplicates);
            } else {
                objectToDuplicates.get(object).add(duplicate_id);
            }
        }
        cursor.close();

        Map<String, String> result = new HashMap<>();
        Random random = new Random();
        List<String> keyList = new ArrayList<>();
        keyList.addAll(changedObjects.keySet());
        for (String objectId : keyList) {
            List<String> duplicates = objectToDuplicates.get(objectId);
            // An object left without variants is handled like one whose variants are all disabled.
            if (duplicates == null) {
                duplicates = new ArrayList<>();
            }
            // weights holds running totals over enabled variants only; a disabled variant keeps 0
            // in its slot and has no depositIdMap entry. Example: rates 3 (enabled), 4 (disabled),
            // 5 (enabled) give weights [3,0,8] and totalWeight 8.
            int[] weights = new int[duplicates.size()];
            Map<Integer, String> depositIdMap = new HashMap<>();
            int totalWeight = 0;
            for (int i = 0; i < duplicates.size(); i++) {
                String duplicate_id = duplicates.get(i);
                // Both maps are filled from the same rows as objectToDuplicates, so every listed
                // variant id has a rate and an enable entry.
                int rate = rateMap.get(duplicate_id).intValue();
                int enable = enableMap.get(duplicate_id).intValue();
                if (enable != 0) {
                    totalWeight += rate;
                    weights[i] = totalWeight;
                    depositIdMap.put(i, duplicate_id);
                }
            }

            // if totalWeight == 0, don't deposit picture in db
            if (totalWeight == 0) {
                // update database
                String querySql = "select Object_ID from PCG_PICTURE_OBJECT_TO_DUPLICATE_RESOURCE where Object_ID=?";
                Cursor cursor1 = PixelDbHelper.getInstance().database.rawQuery(querySql, new String[]{objectId});
                if (cursor1 != null && cursor1.getCount() > 0) {
                    PixelDbHelper.getInstance().database.delete("PCG_PICTURE_OBJECT_TO_DUPLICATE_RESOURCE", "Object_ID = ?", new String[]{objectId});
                }
                cursor1.close();
                continue;
            }
            // index is uniform in 0..totalWeight-1. The scan skips zero slots, and because its
            // condition comes down to index < weights[i], it stops at the first running total
            // above index: with weights [3,0,8], index 0-2 picks the first variant and 3-7 the
            // third, giving chances of 3/8 and 5/8.
            int index = random.nextInt(totalWeight);
            String chooseId = null;
            for (int i = 0; i < weights.length; i++) {
                if (weights[i] == 0) {
                    continue;
                }
                //set chooseId
                if (i - 1 < 0) {
                    if (index < weights[0]) {
                        chooseId = depositIdMap.get(i);
                        break;
                    }
                } else {
                    if (index < weights[i - 1] || (index >= weights[i - 1] && index < weights[i])) {
                        chooseId = depositIdMap.get(i);
                        break;
                    }
                }
            }

            result.put(objectId, chooseId);
        }
        return result;
    }

    /**
     * Replaces PCG_PICTURE_DUPLICATE_RESOURCE with the variant CSV rows in one transaction. A row
     * with a non-numeric Enable or Rate throws before setTransactionSuccessful, so the old rows
     * are kept. If the file cannot be read, an analytics event is logged and nothing changes.
     */
    public static void loadDuplicateResources() {
        long start = System.currentTimeMillis();
        List<Map<String, String>> duplicates = null;
        try {
            duplicates = FileUtils.readCsvFileSkippingRows(PictureFiles.getDuplicateCsvPath());
        } catch (IOException e) {
            e.printStackTrace();
            Map<String, String> stringStringMap = new HashMap<>();
            stringStringMap.put(EventLogger.errorParamKey, "move_picture_to_db_error");
            net.vallara.common.analytics.AnalyticsLogger.logEvent(EventLogger.exceptionEventName, stringStringMap);
            return;
        }

        SQLiteDatabase database = PixelDbHelper.getInstance().database;
        SQLiteStatement statement = database.compileStatement("insert into PCG_PICTURE_DUPLICATE_RESOURCE(ID,Enable,Object_ID,Rate,Dup_Dir)values(?,?,?,?,?)");

        database.beginTransaction();
        try {
            database.execSQL("delete from PCG_PICTURE_DUPLICATE_RESOURCE");
            for (int i = 0; i < duplicates.size(); i++) {
                Map<String, String> map = duplicates.get(i);
                String id = map.get("ID");
                int enable = Integer.parseInt(map.get("Enable"));
                String object = map.get("Object_ID");
                int rate = Integer.parseInt(map.get("Rate"));
                String dupDir = map.get("Dup_Dir");

                statement.clearBindings();
                statement.bindString(1, id);
                statement.bindLong(2, enable);
                statement.bindString(3, object);
                statement.bindLong(4, rate);
                statement.bindString(5, dupDir);
                statement.executeInsert();

            }
            database.setTransactionSuccessful();
        } finally {
            statement.close();
            database.endTransaction();
        }
    }

    /**
     * Removes from objects, in place, every id that appears in PCG_MY_ART and returns the same
     * map, so the caller's map shrinks too.
     */
    private static Map<String, Boolean> excludeOwnedArt(Map<String, Boolean> objects) {
        Cursor cursor = PixelDbHelper.getInstance().database.rawQuery("select ID from PCG_MY_ART", new String[0]);
        Map<String, Boolean> ownMap = new HashMap<>();
        while (cursor.moveToNext()) {
            ownMap.put(cursor.getString(0), true);
        }
        cursor.close();

        List<String> keyList = new ArrayList<>();
        keyList.addAll(ownMap.keySet());
        for (String id : keyList) {
            if (objects.get(id) != null) {
                objects.remove(id);
            }
        }

        return objects;
    }
}
