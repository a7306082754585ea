/*
 * Helpers shared by the Robolectric tests that drive the catalogue's background work. They drain
 * the picture database thread and the main looper, wait for queued picture file saves, and write
 * text files.
 */
package com.norsalix.game.colorfy.model;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.norsalix.game.colorfy.model.storage.PictureDao;
import com.talsaria.util.FileUtils;

import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
        // Work on one looper can post to the other, so three rounds let replies from the previous
        // round run as well.
        for (int i = 0; i < 3; i++) {
            shadowOf(PictureDao.getInstance().dbHandler.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Waits until the picture files' thread has run what was handed to it so far (saves).
     */
    public static void waitForSaves() throws Exception {
        // The thread runs posts in order, so once this marker runs, every save queued before it
        // has run. The await fails the test after ten seconds.
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(PictureFileManager.thread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    public static void write(String path, String text) throws Exception {
        // Without append mode the stream truncates, so any existing content is replaced.
        FileOutputStream out = new FileOutputStream(FileUtils.ensureFile(path));
        out.write(text.getBytes("UTF-8"));
        out.close();
    }
}
