/*
 * Opens pixel.db at schema version 12 and defines its tables. The constructor calls
 * getWritableDatabase at once, so onCreate or onUpgrade runs while the helper is being built. The
 * open connection is kept in a public field that PictureDao copies. onCreate builds the tables of
 * a fresh install, and onUpgrade applies, in order, each schema step whose threshold is above the
 * stored version. The helper is a process singleton; open closes the current one and builds
 * another.
 */
package com.norsalix.game.colorfy.model.storage;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.event.EventCenter;
import com.norsalix.game.colorfy.model.level.TotalExpObserver;
import com.norsalix.game.colorfy.model.level.UserLevel;

public class PixelDbHelper extends SQLiteOpenHelper {

    /**
     * The single writable connection; it is closed when open replaces this helper.
     */
    public SQLiteDatabase database;

    private PixelDbHelper(Context context, String name, int version) {
        super(context, name, null, version);
        database = getWritableDatabase();
    }

    private static PixelDbHelper instance;

    public static PixelDbHelper getInstance() {
        if (instance == null) {
            synchronized (PixelDbHelper.class) {
                if (instance == null) {
                    // Built without the close step that open performs, for callers that run before
                    // open.
                    instance = new PixelDbHelper(AppContext.getContext(), "pixel.db", databaseVersion);
                }
            }
        }
        return instance;
    }

    /**
     * Opens pixel.db of the Application being created; an earlier Application's connection is
     * closed.
     */
    static synchronized void open() {
        if (instance != null) {
            // Closing the helper also closes the database held in its field, so anything still
            // holding it, such as an earlier PictureDao, must be rebuilt.
            instance.close();
        }
        instance = new PixelDbHelper(AppContext.getContext(), "pixel.db", databaseVersion);
    }

    /**
     * Raising this makes installs with a lower stored version run onUpgrade with that version as
     * oldVersion.
     */
    private static final Integer databaseVersion = 12;

    @Override
    public void onCreate(SQLiteDatabase db) {
        createPictureObjectResourceTable(db);
        createPictureDuplicateResourceTable(db);
        createPictureObjectToDuplicateTable(db);
        // PCG_PICTURE_META is created with every column the version 4 step adds, so fresh and
        // upgraded installs share its columns. The insert statement names its columns, so their
        // order here does not matter to it.
        db.execSQL("create table PCG_PICTURE_META (M_ID integer primary key autoincrement, ID varchar(64), IS_UNLOCK Boolean, PAINT_STATUS varchar(64), MODIFY_TIME double," +
                "isObtain Boolean,RED_DOT Boolean,RECOMMEND_METHOD varchar(64),RECOMMEND_FROM varchar(64),RECOMMEND_TYPE varchar(64),OBTAIN_TIME double )");
        createMyArtTable(db);
        createTagTable(db);
        createUserLevelPictureTable(db);
        createRecommendFromTable(db);
        createCategoryDisplayTable(db);
        createSetConfigTable(db);
        createSetResourceTable(db);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only an install at exactly version 1 gets these two columns and the TotalExpObserver,
        // registered with the event center for picture_init_finished.
        if (oldVersion == 1) {
            db.execSQL("alter table PCG_PICTURE_RESOURCE add column EXP integer");
            db.execSQL("alter table PCG_PICTURE_RESOURCE add column LEVEL integer");
            UserLevel userLevel = UserLevel.Instance;
            EventCenter.addObserver("picture_init_finished", new TotalExpObserver(userLevel));
        }
        // From here on each step tests oldVersion < N, so steps are cumulative. An install at
        // version 6 runs the blocks for 7, 9, 10, 11 and 12 in that order; there is no block for
        // 8.
        if (oldVersion < 3) {
            db.execSQL("alter table PCG_PICTURE_RESOURCE add column CONTRAST integer");
            db.execSQL("alter table PCG_PICTURE_RESOURCE add column BRIGHTNESS integer");
        }
        if (oldVersion < 4) {
            db.execSQL("alter table PCG_PICTURE_META add column isObtain Boolean");
            // Rows that exist at upgrade time are marked obtained; rows added later get isObtain
            // from the insert.
            db.execSQL("update PCG_PICTURE_META set isObtain = 1");
            db.execSQL("alter table PCG_PICTURE_META add column OBTAIN_TIME double");
            db.execSQL("alter table PCG_PICTURE_META add column RECOMMEND_METHOD varchar(64)");
            db.execSQL("alter table PCG_PICTURE_META add column RECOMMEND_FROM varchar(64)");
            db.execSQL("alter table PCG_PICTURE_META add column RECOMMEND_TYPE varchar(64)");
            db.execSQL("alter table PCG_PICTURE_RESOURCE add column CLICK_RATE DOUBLE");
        }
        if (oldVersion < 5) {
            createTagTable(db);
            // Concatenating the enum uses its constant name, so this declares the column as text,
            // which gives TEXT affinity in SQLite. The later Int steps get INTEGER affinity the
            // same way.
            db.execSQL("alter table PCG_PICTURE_RESOURCE add column STYLE " + DbSchema.SqlType.text);
            db.execSQL("alter table PCG_PICTURE_RESOURCE add column DIFFICULTY " + DbSchema.SqlType.text);
            db.execSQL("alter table PCG_PICTURE_RESOURCE add column CATEGORY1 " + DbSchema.SqlType.text);
            db.execSQL("alter table PCG_PICTURE_RESOURCE add column CATEGORY2 " + DbSchema.SqlType.text);
            db.execSQL("alter table PCG_PICTURE_RESOURCE add column CATEGORY3 " + DbSchema.SqlType.text);
        }
        if (oldVersion < 6) {
            new MyArtTable();
            MyArtTable.populateMyArt(db);
        }
        if (oldVersion < 7) {
            createUserLevelPictureTable(db);
            createRecommendFromTable(db);
        }
        if (oldVersion < 9) {
            db.execSQL("alter table PCG_PICTURE_RESOURCE add column PIC_VALUE " + DbSchema.SqlType.Int);
            db.execSQL("alter table PCG_PICTURE_RESOURCE add column DIFFICULTY_VALUE " + DbSchema.SqlType.Int);
        }
        if (oldVersion < 10) {
            db.execSQL("alter table PCG_PICTURE_RESOURCE add column CATEGORY_ID integer");
        }
        if (oldVersion < 11) {
            // Creates the tables that insertCategoryDisplay and the set methods of PictureDao read
            // and write.
            createCategoryDisplayTable(db);
            createSetConfigTable(db);
            createSetResourceTable(db);
        }
        if (oldVersion < 12) {
            createPictureObjectResourceTable(db);
            createPictureDuplicateResourceTable(db);
            createPictureObjectToDuplicateTable(db);
        }
    }

    /**
     * Public, unlike the other create helpers. ID has no unique constraint; addMyArt avoids
     * duplicates by checking isMyArt first.
     */
    public static void createMyArtTable(SQLiteDatabase db) {
        db.execSQL("create table PCG_MY_ART(PICTURE_ID integer primary key autoincrement,ID  varchar(64) )");
    }

    private static void createPictureObjectResourceTable(SQLiteDatabase db) {
        db.execSQL("create table PCG_PICTURE_OBJECT_RESOURCE (" +
                "ID varchar(64) primary key, " +
                "Enable integer," +
                "Is_Reward integer," +
                "Type integer," +
                "Obj_Dir varchar(64)," +
                "Tag1 integer," +
                "Tag2 integer," +
                "Tag3 integer)");
    }

    private static void createPictureDuplicateResourceTable(SQLiteDatabase db) {
        db.execSQL("create table PCG_PICTURE_DUPLICATE_RESOURCE (" +
                "ID varchar(64) primary key, " +
                "Enable integer," +
                "Object_ID varchar(64)," +
                "Rate integer," +
                "Dup_Dir varchar(64))");
    }

    /**
     * Object_ID is the primary key, so each object maps to at most one Duplicate_ID.
     */
    private static void createPictureObjectToDuplicateTable(SQLiteDatabase db) {
        db.execSQL("create table PCG_PICTURE_OBJECT_TO_DUPLICATE_RESOURCE (" +
                "Object_ID varchar(64) primary key, " +
                "Duplicate_ID varchar(64)," +
                "Version integer)");
    }

    private static void createTagTable(SQLiteDatabase db) {
        // TAG_ID is a text primary key, so a second row with the same tag id fails to insert.
        db.execSQL("create table TAG_TABLE(TAG_ID TEXT" +
                " primary key, TAG_TYPE INTEGER" +
                ", TAG_POPULAR INTEGER" +
                ")");
    }

    /**
     * 保存图片的ID和用户升级到对应的级别。
     */
    private static void createUserLevelPictureTable(SQLiteDatabase db) {
        db.execSQL("create table PCG_USER_LEVEL_PICTURE(M_ID integer primary key autoincrement, " +
                "LEVEL INTEGER, " +
                "ID varchar(64))");
    }

    /**
     * 记录图片的来源
     */
    private static void createRecommendFromTable(SQLiteDatabase db) {
        // ID is the primary key, so each source id appears once.
        db.execSQL("create table RECOMMEND_RECOMMEND_FROM_TABLE(" +
                "ID TEXT primary key)");
    }

    /**
     * 动态分类的结果
     */
    private static void createCategoryDisplayTable(SQLiteDatabase db) {
        db.execSQL("create table PCG_CATEGORY_DISPLAY(M_ID integer primary key autoincrement, ID varchar(64) )");
    }

    private static void createSetConfigTable(SQLiteDatabase db) {
        // No key, so inserting a set name twice gives two rows; querySetConfigs reads the columns
        // by index in this order.
        db.execSQL("create table TABLE_SET_CONFIG(SET_NAME varchar(64)" +
                ", TYPE varchar(64)" +
                ", CYCLE varchar(64)" +
                ", FILE_NAME varchar(64)" +
                ") ");
    }

    private static void createSetResourceTable(SQLiteDatabase db) {
        // queryResources reads columns by index in this order; with no key, the same object can be
        // listed twice in a set.
        db.execSQL("create table TABLE_SET_RESOURCE(OBJECT_ID varchar(64), " +
                "SET_NAME varchar(64), " +
                "USED INTEGER " +
                ") ");
    }
}
