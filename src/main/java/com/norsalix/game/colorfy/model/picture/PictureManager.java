/*
 * Keeps the in-memory picture catalogue, built from the picture database, and answers the lookups
 * and category-display updates made through PictureProvider. reloadPictures runs on the database
 * thread. It reads the joined resource, meta, My Art and level tables into a new map and marks the
 * catalogue ready. It then announces "picture_init_finished" on the main thread, reloads tips,
 * seeds the category display from level pictures if it is empty, and on a first launch may apply
 * deep-link pictures. Lookups such as getPicture and getPictures return the default picture or an
 * empty list until that map is ready. Category updates write to the database, persist the affected
 * items and post "category_display_changed" on the main thread.
 */
package com.norsalix.game.colorfy.model.picture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.talsaria.base.AppContext;
import com.talsaria.util.SpUtils;
import com.tormerio.commons.attribution.appsflyer.AttributionManager;
import com.tormerio.commons.event.EventCenter;
import com.norsalix.game.colorfy.model.PictureInfo;
import com.norsalix.game.colorfy.model.TipsManager;
import com.norsalix.game.colorfy.model.level.LevelProgress;
import com.norsalix.game.colorfy.model.loader.LevelPictureLoader;
import com.norsalix.game.colorfy.model.provider.PictureProvider;
import com.norsalix.game.colorfy.model.storage.PictureDao;
import com.norsalix.game.colorfy.stats.EventLogger;
import com.norsalix.game.colorfy.util.ScreenUtils;

import net.vallara.common.analytics.AnalyticsLogger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PictureManager implements PictureProvider {
    private static PictureProvider instance;

    /**
     * Both flags are set together, only at the end of a reload; mapReady gates getPicture and
     * getPictures, and initialized is what isInitialized reports.
     */
    private boolean initialized = false;
    private boolean mapReady = false;
    private Map<String, PictureInfo> pictures = new HashMap<>();
    private byte[] key = null;
    /**
     * Holds the value the key getter builds lazily on first call and returns from then on.
     */
    private int selectedIndex = -1;
    private PictureInfo currentPicture = null;
    /**
     * Fallback entry with id "Fantasy_25.png": getPicture returns it before the map is ready, and
     * each reload adds it to the map if the database lacks it.
     */
    private PictureInfo defaultPicture = new PictureItem("Fantasy_25.png", "Fantasy_25.png", true, 100, 0, PictureItem.PaintStatus.NOT_START, true, 0L, false, false, 0L, "", "", "", "", new HashMap<Integer, Integer>());

    private PictureManager() {

    }

    /**
     * Creates the instance lazily under the class lock, but init replaces whatever instance
     * exists, so the object returned here can change after init runs.
     */
    public static PictureProvider getInstance() {
        if (instance == null) {
            synchronized (PictureManager.class) {
                if (instance == null) {
                    instance = new PictureManager();
                }
            }
        }
        return instance;
    }

    /**
     * The catalogue of the Application being created: its database is opened, and its list is
     * empty until reloadPictures has built it.
     */
    public static synchronized void init() {
        // The DAO is initialised before the manager is created, because every query and the
        // database thread used here go through PictureDao.getInstance.
        PictureDao.init();
        instance = new PictureManager();
    }

    @Override
    public final void reloadPictures() {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                long time = System.currentTimeMillis();
                {
                    Map<String, PictureInfo> temp = new HashMap<>();
                    final PictureDao dao = PictureDao.getInstance();
                    Map<String, Boolean> map = new HashMap<>();
                    // Collects the ids listed in the duplicate-resource table; only resources
                    // whose id appears here are kept in the catalogue below.
                    String sql = " select Object_ID from PCG_PICTURE_OBJECT_TO_DUPLICATE_RESOURCE";
                    Cursor cursor = dao.database.rawQuery(sql, new String[]{});
                    while (cursor.moveToNext()) {
                        String ID = cursor.getString(0);
                        map.put(ID, true);
                    }
                    cursor.close();
                    String command = "select PCG_PICTURE_OBJECT_RESOURCE.ID,PCG_PICTURE_OBJECT_RESOURCE.Enable,PCG_PICTURE_OBJECT_RESOURCE.Is_Reward,"
                            + "PCG_USER_LEVEL_PICTURE.LEVEL,PCG_PICTURE_OBJECT_RESOURCE.Type,"
                            + "PCG_PICTURE_OBJECT_RESOURCE.Obj_Dir,PCG_PICTURE_OBJECT_RESOURCE.Tag1,PCG_PICTURE_OBJECT_RESOURCE.Tag2,PCG_PICTURE_OBJECT_RESOURCE.Tag3,"
                            + "PCG_PICTURE_META.PAINT_STATUS,PCG_PICTURE_META.IS_UNLOCK,PCG_PICTURE_META.MODIFY_TIME,"
                            + "PCG_PICTURE_META.RED_DOT,PCG_MY_ART.PICTURE_ID,PCG_PICTURE_META.OBTAIN_TIME,"
                            + "PCG_PICTURE_META.RECOMMEND_METHOD,PCG_PICTURE_META.RECOMMEND_FROM,PCG_PICTURE_META.RECOMMEND_TYPE from "
                            + "((( PCG_PICTURE_OBJECT_RESOURCE left join PCG_PICTURE_META "
                            + "on PCG_PICTURE_OBJECT_RESOURCE.ID=PCG_PICTURE_META.ID) left join PCG_MY_ART on "
                            + "PCG_PICTURE_OBJECT_RESOURCE.ID = PCG_MY_ART.ID) left join PCG_USER_LEVEL_PICTURE on PCG_PICTURE_OBJECT_RESOURCE.ID=PCG_USER_LEVEL_PICTURE.ID)";

                    cursor = dao.database.rawQuery(command, new String[]{});
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(0);
                        // Skips rows whose id is not in the duplicate set, and rows whose Enable
                        // column is anything other than 1.
                        if (map.get(id) == null || cursor.getInt(1) != 1) {
                            continue;
                        }
                        boolean free = cursor.getLong(2) == 1 ? true : false;
                        String name = null;
                        int tag1 = cursor.getInt(6);
                        int tag2 = cursor.getInt(7);
                        int tag3 = cursor.getInt(8);
                        // Tag values are used as both keys and values, so repeated tags collapse:
                        // tags 3, 3 and 5 give the map {3=3, 5=5}.
                        Map<Integer, Integer> tags = new HashMap<>();
                        tags.put(tag1, tag1);
                        tags.put(tag2, tag2);
                        tags.put(tag3, tag3);
                        String status = cursor.getString(9);
                        boolean isUnlock = cursor.getLong(10) > 0 ? true : false;
                        long timeStamp = cursor.getLong(11);
                        boolean reddot = cursor.getLong(12) > 0 ? true : false;
                        // Column 13 comes from a left join on PCG_MY_ART, so it is null and reads
                        // as not favourite when the picture is not in My Art.
                        boolean favorite = cursor.getInt(13) > 0 ? true : false;
                        long obtainTime = cursor.getLong(14);
                        String recommendMethod = cursor.getString(15);
                        if (TextUtils.isEmpty(recommendMethod)) {
                            recommendMethod = "";
                        }
                        String recommendFrom = cursor.getString(16);
                        if (TextUtils.isEmpty(recommendFrom)) {
                            recommendFrom = "";
                        }

                        String recommendType = cursor.getString(17);
                        if (TextUtils.isEmpty(recommendType)) {
                            recommendType = "";
                        }
                        // A null or empty status means NOT_START; any other value must exactly
                        // match a PaintStatus constant name for valueOf to accept it.
                        PictureItem.PaintStatus paintStatus = TextUtils.isEmpty(status) ? PictureItem.PaintStatus.NOT_START : PictureItem.PaintStatus.valueOf(status);
                        PictureInfo item = new PictureItem(id, name, free, 0, cursor.getInt(3), paintStatus, isUnlock, timeStamp, reddot, favorite, obtainTime, recommendMethod, recommendFrom, recommendType, null, tags);
                        temp.put(item.getId(), item);
                    }
                    cursor.close();
                    // The finished map replaces the old one in a single assignment; the default
                    // picture is added to it afterwards.
                    pictures = temp;
                }
                {
                    // Make sure the default Fantasy_25.png picture is always available
                    if (pictures.get(defaultPicture.getId()) == null) {
                        pictures.put(defaultPicture.getId(), defaultPicture);
                    }
                    mapReady = true;
                    initialized = true;
                    // Listeners are notified on the main thread, after both flags have been set,
                    // so they can read the catalogue straight away.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            EventCenter.sendEvent("picture_init_finished");
                        }
                    });
                }
                {

                    final TipsManager tipsManager = TipsManager.getInstance();
                    tipsManager.reloadTips();
                }
                {
                    ScreenUtils.refreshScreenMetrics();

                    final PictureDao pictureDao = PictureDao.getInstance();

                    // If no pictures are in the category display table
                    String sql = "select ID  from PCG_CATEGORY_DISPLAY where ID in ( select ID from PCG_PICTURE_OBJECT_RESOURCE) ";
                    Cursor cursor = pictureDao.database.rawQuery(sql, new String[]{});
                    // Seeds only when no category-display row refers to a known resource, so this
                    // runs until the first seeding succeeds.
                    boolean defaultCategoryExisted = cursor.getCount() > 0;
                    cursor.close();
                    if (!defaultCategoryExisted) {
                        LevelProgress.load();
                        List<PictureInfo> list = LevelPictureLoader.loadPictures(LevelProgress.getLevelPictureIds());
                        addPictures(list, PictureInfo.UnlockSource.CONFIG);

                        LevelProgress.load();
                        int levelPictureCount = list.size();
                        // Stores the current level plus the number of pictures just added; for
                        // example, level 3 with 10 level pictures stores 13.
                        SpUtils.putInt("Add_New_Picture_Count_Key", LevelProgress.getCurrentLevel() + levelPictureCount);
                    }
                    // Deep-link pictures are considered only on the first launch, when the screen
                    // is ready and the user has not been marked as deep-link already.
                    if (AppContext.getLaunchCount() == 0 && ScreenUtils.isScreenReady()) {
                        boolean isDeepUser = getDeepUserPref();
                        if (!isDeepUser) {
                            // If the attribution result is still pending, applying is delayed
                            // until the "hs.app.appsflyer.result" broadcast arrives. Otherwise it
                            // runs now, already on the database thread.
                            if (AttributionManager.getInstance(com.tormerio.app.framework.AppContext.getContext()).resultPending) {
                                final IntentFilter filter = new IntentFilter();
                                filter.addAction("hs.app.appsflyer.result");
                                final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                                    @Override
                                    public void onReceive(Context context, Intent intent) {
                                        PictureManager.getInstance().runInDatabaseThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                applyDeepLinkPictures();
                                            }
                                        });
                                        // The receiver unregisters itself after its first
                                        // delivery, so the deep-link pictures are applied once per
                                        // registration.
                                        com.tormerio.app.framework.AppContext.getContext().unregisterReceiver(this);
                                    }
                                };
                                com.tormerio.app.framework.AppContext.getContext().registerReceiver(broadcastReceiver, filter);
                            } else {
                                applyDeepLinkPictures();
                            }
                        }
                    }
                }

                {
                    EventLogger.logStep1aTime(System.currentTimeMillis() - time);
                }
            }
        };

        PictureDao.getInstance().runOnDbThread(runnable);
    }

    @Override
    public final List<PictureInfo> getMyArtPictures() {
        final PictureDao dao = PictureDao.getInstance();
        List<String> ids = new ArrayList<>();
        // Ids come back newest-first by MODIFY_TIME, and getPictures keeps that order. A My Art
        // row without a meta row yields a null id, which matches no entry and is dropped.
        String sql = "select PCG_PICTURE_META.ID,PCG_PICTURE_META.MODIFY_TIME from PCG_MY_ART left join PCG_PICTURE_META on PCG_MY_ART.ID = PCG_PICTURE_META.ID order by PCG_PICTURE_META.MODIFY_TIME desc";
        Cursor cursor = dao.database.rawQuery(sql, new String[]{});
        while (cursor.moveToNext()) {
            String id = cursor.getString(0);
            ids.add(id);
        }
        cursor.close();
        return getPictures(ids);
    }

    @Override
    public final List<PictureInfo> getCategoryPictures() {
        final PictureDao dao = PictureDao.getInstance();
        List<String> ids = new ArrayList<>();
        String sql = "select ID  from PCG_CATEGORY_DISPLAY where ID in ( select ID from PCG_PICTURE_OBJECT_RESOURCE) order by M_ID desc ";
        Cursor cursor = dao.database.rawQuery(sql, new String[]{});
        while (cursor.moveToNext()) {
            String id = cursor.getString(0);
            ids.add(id);
        }
        cursor.close();
        return getPictures(ids);
    }

    @Override
    public final List<PictureInfo> getAllPictures() {
        final PictureDao dao = PictureDao.getInstance();
        List<String> ids = dao.getDailyChallengeIds();
        return getPictures(ids);
    }

    @Override
    public final int getTotalExperience() {
        final PictureDao dao = PictureDao.getInstance();
        // Sums EXP over pictures whose meta status is FINISHED; the aggregate query returns a
        // single row.
        String sql = "select SUM(a.EXP) as total from PCG_PICTURE_RESOURCE as a left join  PCG_PICTURE_META as b on a.ID=b.ID where  b.PAINT_STATUS = '" +
                PictureItem.PaintStatus.FINISHED.toString() + "'";
        Cursor cursor = dao.database.rawQuery(sql, new String[]{});
        int total = 0;
        if (cursor.moveToFirst()) {
            total = cursor.getInt(cursor.getColumnIndex("total"));
        }
        cursor.close();
        return total;
    }

    @Override
    public final List<String> getCategoryIds() {
        final PictureDao dao = PictureDao.getInstance();
        return dao.getDeepLinkPictureIds();

    }

    @Override
    public final PictureInfo getPicture(String id) {
        // Before the first reload finishes, callers get the default picture instead of null, and
        // an exception event is logged. After that, unknown ids return null.
        if (!mapReady) {
            Map<String, String> params = new HashMap<String, String>();
            params.put(EventLogger.errorParamKey, "get_picture_null_init_not_finished");
            AnalyticsLogger.logEvent(EventLogger.exceptionEventName, params);
            return defaultPicture;
        }
        return pictures.get(id);
    }

    @Override
    public final List<PictureInfo> getPictures(List<String> idList) {
        // A null list gives null, a list passed before the map is ready gives an empty list, and
        // otherwise the result follows the input order, skipping ids with no entry.
        if (idList == null) {
            return null;
        }
        final List<PictureInfo> list = new ArrayList<>();
        if (!mapReady) {
            return list;
        }

        for (int i = 0; i < idList.size(); ++i) {
            PictureInfo item = getPicture(idList.get(i));
            if (item != null)
                list.add(item);
        }
        return list;
    }

    @Override
    public final PictureInfo getDefaultPicture() {
        return defaultPicture;
    }

    @Override
    public final PictureInfo getCurrentPicture() {
        return currentPicture;
    }

    @Override
    public final void setCurrentPicture(PictureInfo picture) {
        this.currentPicture = picture;
    }

    @Override
    public final synchronized byte[] getKey() {
        // Built once under the method's lock into a fixed 16-byte array; the string's encoded
        // bytes fill the start of it, so it must encode to 16 bytes or fewer for arraycopy to
        // succeed.
        if (key == null) {
            ScreenUtils.refreshScreenMetrics();
            byte[] temp = new byte[16];
            byte[] data = null;
            try {
                data = "KEY_PLACEHOLDER".getBytes("utf-8");
                System.arraycopy(data, 0, temp, 0, data.length);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            key = temp;
        }
        return key;
    }

    @Override
    public final void runInDatabaseThread(Runnable runnable) {
        PictureDao.getInstance().runOnDbThread(runnable);
    }

    @Override
    public final void addPictures(List<PictureInfo> pictures, PictureInfo.UnlockSource source) {
        // A null or empty list returns before any database write or event is made.
        if (pictures == null || pictures.size() == 0) {
            return;
        }
        List<String> idList = new ArrayList<>(pictures.size());
        for (PictureInfo item : pictures) {
            String id = item.getId();
            idList.add(id);
        }
        updateCategoryDisplay(idList, source);
    }

    @Override
    public final void updateCategoryDisplay(List<String> ids, PictureInfo.UnlockSource source) {
        // Writes the ids to the category table first. Only ids already in the catalogue reach
        // persistPictures, because getPictures drops unknown ones.
        PictureDao.getInstance().insertCategoryDisplay(ids);
        List<PictureInfo> list = getPictures(ids);
        persistPictures(list, source);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventCenter.sendEvent("category_display_changed");
            }
        });
    }

    @Override
    public final boolean isInitialized() {
        return initialized;
    }

    private static void persistPictures(List<PictureInfo> pictures, PictureInfo.UnlockSource unlockSource) {
        PictureDao.getInstance().notifyPictures(pictures, unlockSource);
    }

    static void applyDeepLinkPictures() {
        // The flag is set before the id list is checked, so even a first launch with no deep-link
        // ids is never retried.
        SpUtils.putBooleanInFile("deep_link_file", "isDeepLingUser", true);
        PictureProvider pictureProvider = PictureManager.getInstance();
        List<String> ids = pictureProvider.getCategoryIds();
        // No list when deep_link.csv cannot be read.
        if (ids != null && ids.size() > 0) {
            pictureProvider.updateCategoryDisplay(ids, PictureInfo.UnlockSource.DEEP_LINK);
            EventLogger.logDeepLinkUser();
        }
    }

    /**
     * 获取用户的深链接属性
     *
     * @return true:是深链接用户，false:不是深链接用户
     */
    private static boolean getDeepUserPref() {
        return SpUtils.getBooleanInFile("deep_link_file", "isDeepLingUser", false);
    }

}
