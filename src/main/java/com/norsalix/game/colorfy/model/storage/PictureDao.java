/*
 * Singleton data access for pixel.db, plus static helpers that read picture config CSVs, some
 * through ConfigReader. The connection is taken from PixelDbHelper when an instance is built, and
 * each instance starts its own HandlerThread. upsertPictureMeta and addMyArt go through
 * runOnDbThread onto that thread, while the other instance methods run on the caller's thread.
 * Batch writes wrap their inserts in a transaction, reusing one compiled statement per row. Tag
 * names and tag ids are parsed once and cached in fields guarded by the instance lock, and after
 * PixelDbHelper is reopened, init must rebuild the instance so it holds the new connection.
 */
package com.norsalix.game.colorfy.model.storage;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.attribution.appsflyer.AttributionManager;
import com.talsaria.logging.RecordLogger;
import com.talsaria.util.FileUtils;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.picture.PictureFiles;
import com.norsalix.game.colorfy.model.picture.PictureItem;
import com.norsalix.game.colorfy.model.set.SetConfig;
import com.norsalix.game.colorfy.model.set.SetObject;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PictureDao {

    /**
     * Replaced wholesale by init; getInstance only creates it when none exists.
     */
    private static PictureDao instance;
    /**
     * Read once from the helper at construction, so this instance keeps that connection; init
     * opens the helper first and then builds a new instance so the field picks up the new one.
     */
    public SQLiteDatabase database = PixelDbHelper.getInstance().database;
    private HandlerThread dbThread = new HandlerThread("pixel_db_thread");
    /**
     * Posts work to dbThread's looper; set in the constructor once the thread is running.
     */
    public Handler dbHandler;

    private PictureDao() {
        // The thread must be started first, because HandlerThread.getLooper returns null for a
        // thread that is not alive.
        dbThread.start();
        dbHandler = new Handler(dbThread.getLooper());
    }

    /**
     * Returns the exp_to_levelup value of the given level's config row, or 400 when the config
     * could not be read or has no row for that level. Example: with a row level=3,
     * exp_to_levelup=650, getExpToLevelUp(3) returns 650 and getExpToLevelUp(99) returns 400.
     */
    public static int getExpToLevelUp(int level) {
        Map<Integer, Map<String, String>> configMap = ConfigReader.getLevelConfigMap();
        if (configMap == null) {
            return 400;
        }

        Map<String, String> levelConfig = configMap.get(level);
        if (levelConfig == null) {
            return 400;
        }
        // A row without a numeric exp_to_levelup makes parseInt throw NumberFormatException to the
        // caller.
        int exp = Integer.parseInt(levelConfig.get("exp_to_levelup"));

        return exp;
    }

    /**
     * Binds in the column order of the statement from compilePictureMetaInsert: ID, IS_UNLOCK,
     * PAINT_STATUS, MODIFY_TIME, RED_DOT, isObtain, OBTAIN_TIME, RECOMMEND_METHOD, RECOMMEND_FROM,
     * RECOMMEND_TYPE. Booleans become 1 or 0, and isObtain is always 1. SQLiteStatement.bindString
     * rejects null, so id, the two paths and recommendSource must be non-null. Returns the new row
     * id, or -1 if the insert failed.
     */
    public static long insertPictureMeta(SQLiteStatement statement, String id, boolean isUnlock, PictureItem.PaintStatus paintStatus, long modifyTime, boolean redDot, String thumbnailPath
            , String imagePath, String recommendSource, long obtainTime) {
        // Clearing earlier bindings lets batch callers reuse one compiled statement across rows.
        statement.clearBindings();
        statement.bindString(1, id);
        statement.bindLong(2, isUnlock ? 1 : 0);
        statement.bindString(3, paintStatus.toString());
        statement.bindLong(4, modifyTime);
        statement.bindLong(5, redDot ? 1 : 0);
        statement.bindLong(6, 1);
        statement.bindLong(7, obtainTime);
        statement.bindString(8, thumbnailPath);
        statement.bindString(9, imagePath);
        statement.bindString(10, recommendSource);
        return statement.executeInsert();
    }

    public static PictureDao getInstance() {
        // Creates the instance lazily under the class lock when init has not run yet.
        if (instance == null) {
            synchronized (PictureDao.class) {
                if (instance == null) {
                    instance = new PictureDao();
                }
            }
        }
        return instance;
    }

    /**
     * Made anew when the Application is created: its pixel.db and a database thread of its own;
     * an earlier Application's thread is ended.
     */
    public static synchronized void init() {
        if (instance != null) {
            // Quitting the old looper drops any writes still queued on it; the old thread ends
            // after its current task.
            instance.dbThread.quit();
        }
        // Must come before the constructor, whose database field initializer reads
        // PixelDbHelper.getInstance().
        PixelDbHelper.open();
        instance = new PictureDao();
    }

    /**
     * 设置图片来自哪个模块
     *
     * @param pictures 图片
     */
    public static void notifyPictures(List<PictureInfo> pictures, PictureInfo.UnlockSource source) {
        // A null or empty list is a no-op; otherwise every picture gets the same source.
        if (pictures == null || pictures.size() == 0) {
            return;
        }
        for (PictureInfo picture : pictures)
            picture.setSource(source);
    }

    public static List<String> getDailyChallengeIds() {
        return ConfigReader.getDailyChallengeIds();
    }


    public static boolean isLevelPicture(String PictureId) {
        return ConfigReader.containsPictureId(PictureId);
    }

    public static List<String> getDeepLinkPictureIds() {
        try {
            // The config value picks which attribution field to match: exactly "campaign" compares
            // against the attribution campaign, and any other value against the media source.
            String campaign = com.tormerio.commons.config.ConfigReader.getString("campaign", new String[]{"Application", "attribution_info_type"});
            String deepLink;
            if (campaign.equals("campaign")) {
                deepLink = AttributionManager.getInstance(AppContext.getContext()).campaign;
            } else {
                deepLink = AttributionManager.getInstance(AppContext.getContext()).mediaSource;
            }
            String csvPath = PictureFiles.getConfigDir() + "deep_link.csv";
            List<Map<String, String>> list = FileUtils.readCsvFileSimple(csvPath);
            List<String> dailyPictures = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
                String deepLinkInfo = list.get(i).get("deep_link_info");
                // Rows are matched by exact, case-sensitive equality. Every matching row adds its
                // picture_id in file order, so the list may be empty.
                if (deepLinkInfo != null && deepLinkInfo.equals(deepLink)) {
                    dailyPictures.add(list.get(i).get("picture_id"));
                }
            }
            return dailyPictures;
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // Only reached on an IOException; callers get null rather than an empty list.
        return null;
    }

    /**
     * Reads rows of TABLE_SET_RESOURCE for one set. A negative used matches any USED value, and a
     * count of zero or less means no limit. condition is appended to the WHERE clause as is, so it
     * must start with its own connector such as " and ". Example: ("s", 5, 0, null) runs
     * SET_NAME=? and USED=0 with limit 5.
     */
    public final List<SetObject> queryResources(String setName, int count, int used, String condition) {
        List<SetObject> objects = new ArrayList<>();
        String selection = "SET_NAME=?";
        if (used >= 0) {
            selection = "SET_NAME=? and USED=" + used;
        }
        if (!TextUtils.isEmpty(condition)) {
            selection += condition;
        }
        String[] args = new String[]{setName};
        String limit = null;
        if (count > 0) {
            limit = String.valueOf(count);
        }
        Cursor cursor = database.query("TABLE_SET_RESOURCE", null, selection, args, null, null, null, limit);
        while (cursor.moveToNext()) {
            SetObject object = new SetObject();
            // Columns are read by index, relying on the creation order OBJECT_ID, SET_NAME, USED
            // in createSetResourceTable.
            object.objectId = cursor.getString(0);
            object.setName = cursor.getString(1);
            object.used = cursor.getInt(2);
            objects.add(object);
        }
        cursor.close();
        return objects;
    }

    /**
     * 图片状态的变化
     */
    public final void upsertPictureMeta(final PictureInfo picture) {
        // Runs on the db thread. It updates the row with this picture's ID and, when no row
        // matched, inserts one through insertPictureMeta with the same values and isObtain set to
        // 1. The update leaves isObtain and M_ID untouched on existing rows.
        runOnDbThread(new Runnable() {
            @Override
            public final void run() {
                ContentValues values = new ContentValues();
                values.put("PAINT_STATUS", picture.getState().toString());
                values.put("IS_UNLOCK", Boolean.valueOf(picture.isHidden()));
                values.put("MODIFY_TIME", Long.valueOf(picture.getSize()));
                values.put("RED_DOT", Boolean.valueOf(picture.isEnabled()));
                values.put("OBTAIN_TIME", Long.valueOf(picture.getStartTime()));
                values.put("RECOMMEND_METHOD", picture.getThumbnailPath());
                values.put("RECOMMEND_FROM", picture.getImagePath());
                values.put("RECOMMEND_TYPE", picture.getSource().value);
                int affectedRaw = PictureDao.this.database.update("PCG_PICTURE_META", values, "ID= ?", new String[]{"" + picture.getId()});
                // affectedRaw counts matched rows, so the insert only runs for a picture with no
                // meta row yet.
                if (affectedRaw == 0) {
                    // A fresh statement is compiled for this single insert and closed right after
                    // it.
                    SQLiteStatement statement = PictureDao.this.compilePictureMetaInsert();
                    insertPictureMeta(statement, picture.getId(), picture.isHidden(), picture.getState(), picture.getSize(), picture.isEnabled(), picture.getThumbnailPath(), picture.getImagePath(), picture.getSource().value, picture.getStartTime());
                    statement.close();
                }
            }
        });
    }

    /**
     * Runs the task inline when already on the db thread, so a task that calls another db-thread
     * method executes it immediately and in order instead of queueing it behind itself. Otherwise
     * the task is posted, and a null runnable is ignored.
     */
    public final void runOnDbThread(Runnable runnable) {
        if (runnable != null) {
            if (Looper.myLooper() == this.dbThread.getLooper()) {
                runnable.run();
            } else {
                this.dbHandler.post(runnable);
            }
        }
    }

    /**
     * 将图片添加到我的艺术
     */
    public final void addMyArt(final String id) {
        // The check and the insert run together on the single db thread, so concurrent addMyArt
        // calls for one id cannot both insert; PCG_MY_ART itself has no unique constraint on ID.
        runOnDbThread(new Runnable() {
            @Override
            public final void run() {
                if (!PictureDao.this.isMyArt(id)) {
                    ContentValues values = new ContentValues();
                    values.put("ID", id);
                    PictureDao.this.database.insert("PCG_MY_ART", null, values);
                }
            }
        });
    }

    /**
     * Sets USED for rows of a set. With objects, only rows whose OBJECT_ID is listed change; with
     * a null or empty list, every row of the set changes. Example: objects x and y give SET_NAME=?
     * and OBJECT_ID in (?,?) with arguments set, x, y. Placeholders and arguments are added in the
     * same loop, so their counts match.
     */
    public final void updateResourceUsed(String setName, boolean used, List<SetObject> objects) {
        StringBuilder where = new StringBuilder();
        List<String> whereParam = new ArrayList<>();
        where.append("SET_NAME=?");
        whereParam.add(setName);
        if (objects != null && objects.size() > 0) {
            List<String> ids = new ArrayList<>();
            for (SetObject object : objects) {
                ids.add("?");
                whereParam.add(object.objectId);
            }
            Object[] idsArray = ids.toArray();
            String idStr = null;
            if (idsArray != null) {
                idStr = StringUtils.join(idsArray, ",", 0, idsArray.length);
            }
            where.append(" and ");
            where.append("OBJECT_ID");
            where.append(" in (");
            where.append(idStr);
            where.append(")");
        }
        ContentValues values = new ContentValues();
        values.put("USED", used ? 1 : 0);
        database.update("TABLE_SET_RESOURCE", values, where.toString(), whereParam.toArray(new String[whereParam.size()]));
    }

    /**
     * Inserts each id as its own row in one transaction; duplicates stay as separate rows since
     * only M_ID is a key. An empty list commits an empty transaction.
     */
    public final void insertCategoryDisplay(List<String> ids) {
        database.beginTransaction();
        SQLiteStatement insertStatement = database.compileStatement("INSERT INTO PCG_CATEGORY_DISPLAY( ID)VALUES(?)");
        int count = ids.size();
        for (int i = 0; i < count; i++) {
            String id = ids.get(i);
            insertStatement.clearBindings();
            insertStatement.bindString(1, id);
            insertStatement.executeInsert();
        }
        insertStatement.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }


    /**
     * 设置用户已经获得的图片的获得时间，没有记录的图片会插入新记录
     */
    public final void updateObtainTime(List<String> ids, long obtainTime) {
        database.beginTransaction();
        ContentValues contentValues = new ContentValues();
        // One compiled insert is reused for every id that has no row yet, and it is closed after
        // the loop.
        SQLiteStatement insertStatement = compilePictureMetaInsert();
        for (String id : ids) {
            contentValues.clear();
            contentValues.put("OBTAIN_TIME", obtainTime);
            int affectedRaw = database.update("PCG_PICTURE_META", contentValues, "ID=?", new String[]{id});
            if (affectedRaw == 0) {
                // New rows start locked, NOT_START and without red dot, with MODIFY_TIME equal to
                // obtainTime. Their text fields are empty strings, which bindString accepts where
                // null would be refused.
                insertPictureMeta(insertStatement, id, false, PictureItem.PaintStatus.NOT_START, obtainTime, false, "", "", "", obtainTime);
            }
        }
        insertStatement.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Each call compiles a new statement, which the caller must close.
     */
    public final SQLiteStatement compilePictureMetaInsert() {
        return database.compileStatement("INSERT INTO PCG_PICTURE_META( ID,IS_UNLOCK,PAINT_STATUS,MODIFY_TIME,RED_DOT,isObtain,OBTAIN_TIME,RECOMMEND_METHOD,RECOMMEND_FROM,RECOMMEND_TYPE)VALUES(?,?,?,?,?,?,?,?,?,?)");
    }

    public final void insertSetConfigs(List<SetConfig> configs) {
        database.beginTransaction();
        SQLiteStatement insertStatement = database.compileStatement("insert into TABLE_SET_CONFIG(SET_NAME,TYPE,CYCLE,FILE_NAME) values(?,?,?,?)");
        for (SetConfig config : configs) {
            insertStatement.clearBindings();
            insertStatement.bindString(1, config.setName);
            insertStatement.bindString(2, config.type);
            // cycle is stored as the text on or off; querySetConfigs maps it back, treating only
            // on as true.
            insertStatement.bindString(3, config.cycle ? "on" : "off");
            insertStatement.bindString(4, config.fileName);
            insertStatement.executeInsert();
        }
        insertStatement.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * 检查这个图片是否被用户添加到我的艺术中。
     *
     * @param id 图片ID
     */
    public final boolean isMyArt(String id) {
        // String.valueOf turns a null id into the text null, so a null id matches only a row
        // stored with that text.
        Cursor cursor = database.rawQuery("select * from PCG_MY_ART where ID=?", new String[]{String.valueOf(id)});
        // Any matching row, duplicates included, yields true.
        boolean exist = cursor.getCount() > 0;
        cursor.close();
        return exist;
    }

    public final void insertSetResources(List<SetObject> objects) {
        database.beginTransaction();
        SQLiteStatement insertStatement = database.compileStatement("insert into TABLE_SET_RESOURCE(OBJECT_ID,SET_NAME, USED)values(?,?,?)");
        for (SetObject object : objects) {
            insertStatement.clearBindings();
            insertStatement.bindString(1, object.objectId);
            insertStatement.bindString(2, object.setName);
            insertStatement.bindLong(3, object.used);
            insertStatement.executeInsert();
        }
        insertStatement.close();
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Removes every resource row of the set, whatever its USED value.
     */
    public final void deleteSetResources(String setName) {
        String[] whereArgs = new String[]{setName};
        database.delete("TABLE_SET_RESOURCE", "SET_NAME=?", whereArgs);
    }

    public final List<SetObject> queryResourcesBySet(String setName) {
        // Passing -1 for count and used means no limit and any USED value.
        return queryResources(setName, -1, -1, null);
    }

    /**
     * Maps tag_id to tag_name_id from tag_resource.csv, cached after the first call. The field is
     * assigned before rows are parsed, so if a row fails this call returns null but later calls
     * return the partly filled map. A repeated tag_id keeps its last name.
     */
    public final synchronized Map<Integer, String> getTagNames() {
        try {
            if (tagNames != null) {
                return tagNames;
            }
            String csvPath = PictureFiles.getConfigDir() + "tag_resource.csv";
            List<Map<String, String>> list = FileUtils.readCsvFileSimple(csvPath);
            tagNames = new HashMap<>();
            for (Map<String, String> item : list) {
                int tagId = Integer.parseInt(item.get("tag_id"));
                String nameId = item.get("tag_name_id");
                tagNames.put(tagId, nameId);
            }
            return tagNames;
        } catch (Exception e) {
            e.printStackTrace();
            RecordLogger.log("getCategoryResource=" + e.getMessage());
        }
        return null;
    }

    /**
     * Lists the tag_ids from tag_show.csv, in file order, that also have a name in getTagNames.
     * Both methods lock this instance, and the nested call reenters the same lock. If getTagNames
     * returns null, containsKey throws and this call returns null, while the list cached so far is
     * what later calls get.
     */
    public final synchronized List<Integer> getTagIds() {
        try {
            if (tagIds != null) {
                return tagIds;
            }
            String csvPath = PictureFiles.getConfigDir() + "tag_show.csv";
            List<Map<String, String>> list = FileUtils.readCsvFileSimple(csvPath);
            tagIds = new ArrayList<>();
            Map<Integer, String> tagNames = getTagNames();
            for (Map<String, String> item : list) {
                int tagId = Integer.parseInt(item.get("tag_id"));
                if (tagNames.containsKey(tagId)) {
                    tagIds.add(tagId);
                }
            }
            return tagIds;
        } catch (Exception e) {
            e.printStackTrace();
            RecordLogger.log("getCategoryIdList=" + e.getMessage());
        }
        return null;
    }

    public final List<SetConfig> querySetConfigs() {
        List<SetConfig> configs = new ArrayList<>();
        Cursor cursor = database.query("TABLE_SET_CONFIG", null, null, null, null, null, null);
        // Columns are read by index in the order of createSetConfigTable: SET_NAME, TYPE, CYCLE,
        // FILE_NAME.
        while (cursor.moveToNext()) {
            String setName = cursor.getString(0);
            String type = cursor.getString(1);
            String cycle = cursor.getString(2);
            String fileName = cursor.getString(3);
            SetConfig config = new SetConfig();
            config.setName = setName;
            config.type = type;
            config.cycle = cycle.equals("on");
            config.fileName = fileName;
            configs.add(config);
        }
        cursor.close();
        return configs;
    }

    /**
     * Lazy caches for getTagNames and getTagIds, guarded by the instance lock and never cleared,
     * so a new instance built by init reads the CSVs again.
     */
    private Map<Integer, String> tagNames;
    private List<Integer> tagIds;

}
