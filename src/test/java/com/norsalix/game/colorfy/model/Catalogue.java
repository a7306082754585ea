package com.norsalix.game.colorfy.model;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;

import com.norsalix.game.colorfy.model.level.LevelProgress;
import com.norsalix.game.colorfy.model.picture.PictureFiles;
import com.norsalix.game.colorfy.model.picture.PictureManager;
import com.norsalix.game.colorfy.model.set.SetCache;
import com.norsalix.game.colorfy.model.storage.ConfigReader;
import com.norsalix.game.colorfy.model.storage.PictureDao;
import com.norsalix.game.colorfy.model.storage.PixelDbHelper;
import com.talsaria.util.FileUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Test support: the catalogue keeps its database, thread and lists in singletons, which outlive
 * one test's Application. reset() drops them with this test's catalogue data; freshStart() then
 * starts the Application again as on a fresh install.
 */
public final class Catalogue {
    private static final String[] PREFS = {"UpgradeVersion", "mysp", "sp", "cg_folder_sync", "file_user_level",
            "deep_link_file", "complete_count_storage_file"};

    private Catalogue() {
    }

    public static void freshStart() throws Exception {
        reset();
        RuntimeEnvironment.getApplication().onCreate();
        settle();
    }

    public static void reset() throws Exception {
        Object dao = get(PictureDao.class, "instance", null);
        if (dao != null) {
            HandlerThread thread = (HandlerThread) get(PictureDao.class, "dbThread", dao);
            thread.quitSafely();
            thread.join();
        }
        ShadowLooper.idleMainLooper();
        PixelDbHelper helper = (PixelDbHelper) get(PixelDbHelper.class, "instance", null);
        if (helper != null) {
            helper.close();
        }
        for (Class<?> type : new Class<?>[]{PictureDao.class, PixelDbHelper.class, PictureManager.class, TipsManager.class}) {
            set(type, "instance", null);
        }
        set(SetCache.class, "sets", null);
        set(ConfigReader.class, "levelConfigCache", null);
        set(LevelProgress.class, "levels", new ArrayList<List<String>>());
        Context context = RuntimeEnvironment.getApplication();
        context.deleteDatabase("pixel.db");
        FileUtils.deleteRecursively(new File(PictureFiles.getRootDir()));
        for (String prefs : PREFS) {
            context.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    /**
     * Lets the database thread and the main looper run until both are idle.
     */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 3; i++) {
            final CountDownLatch done = new CountDownLatch(1);
            new Handler(PictureDao.getInstance().dbHandler.getLooper()).post(new Runnable() {
                @Override
                public void run() {
                    done.countDown();
                }
            });
            done.await(10, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
        }
    }

    public static int count(String table) {
        Cursor cursor = PixelDbHelper.getInstance().database.rawQuery("select count(*) from " + table, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    public static List<String> ids(List<PictureInfo> pictures) {
        List<String> ids = new ArrayList<>();
        for (PictureInfo picture : pictures) {
            ids.add(picture.getId());
        }
        return ids;
    }

    public static void write(String path, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(FileUtils.ensureFile(path));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private static Object get(Class<?> type, String name, Object target) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
