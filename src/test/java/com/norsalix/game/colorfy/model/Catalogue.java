package com.norsalix.game.colorfy.model;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.norsalix.game.colorfy.model.storage.PictureDao;
import com.talsaria.util.FileUtils;

import java.io.FileOutputStream;

/**
 * Test support for the catalogue the Application starts.
 */
public final class Catalogue {
    private Catalogue() {
    }

    /**
     * Lets the database thread and the main looper run until both are idle.
     */
    public static void settle() {
        for (int i = 0; i < 3; i++) {
            shadowOf(PictureDao.getInstance().dbHandler.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void write(String path, String text) throws Exception {
        FileOutputStream out = new FileOutputStream(FileUtils.ensureFile(path));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
