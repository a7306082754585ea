/*
 * Gets a picture's art pack onto disk: when a file already lies at the pack path it reports
 * success at once, otherwise a background thread downloads it from a URL built from the same three
 * picture fields. Every outcome is posted to the main looper and dropped there if cancel ran
 * first. cancel and the download thread coordinate through two volatile fields, so the download
 * either never starts or gets cancelled.
 */
package com.norsalix.game.colorfy.model;

import android.os.Handler;
import android.os.Looper;

import com.talsaria.download.FileDownloadTask;
import com.norsalix.game.colorfy.model.picture.PictureFiles;
import com.norsalix.game.colorfy.model.picture.PictureManager;

import net.vallara.common.utils.HttpError;

import java.io.File;

/**
 * Makes a picture's art pack ready on disk: the pack the bundle synced in, or else one fetched
 * from the picture server. The listener hears on the main thread, unless cancelled before.
 */
public final class PictureLoader {
    private final String pictureId;
    private final PictureLoadListener listener;
    /**
     * Every result goes through this handler, even the immediate one from start.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled;
    /**
     * Written by the download thread and read by cancel; volatile so that each side sees the
     * other's write.
     */
    private volatile FileDownloadTask task;

    public PictureLoader(String pictureId, PictureLoadListener listener) {
        this.pictureId = pictureId;
        this.listener = listener;
    }

    /**
     * Where the picture's art pack lies: Pictures/Obj_Dir/Dup_Dir/Duplicate_ID.pak.
     */
    public static String getPackPath(String pictureId) {
        PictureInfo info = PictureManager.getInstance().getPicture(pictureId);
        return PictureFiles.getPakPath(info.getName(), info.getDescription(), info.getTitle());
    }

    private static String getPackUrl(String pictureId) {
        PictureInfo info = PictureManager.getInstance().getPicture(pictureId);
        // Joins the server base with name, description and title, the same fields in the same
        // order as the pack path.
        return PictureFiles.getServerUrl() + info.getName() + "/" + info.getDescription() + "/"
                + info.getTitle() + ".pak";
    }

    public void start() {
        final String path = getPackPath(pictureId);
        // An existing file counts as loaded without a download, so downloaded is false; its
        // contents are not checked.
        if (new File(path).exists()) {
            report(true, false);
            return;
        }
        final String url = getPackUrl(pictureId);
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileDownloadTask download = new FileDownloadTask(url, path);
                download.callback = new FileDownloadTask.Callback() {
                    @Override
                    public void onSuccess(boolean isNewCreated) {
                        report(true, true);
                    }

                    @Override
                    public void onFailure(HttpError error) {
                        report(false, false);
                    }
                };
                // The task is published before cancelled is read, while cancel sets cancelled
                // before reading task; with both volatile, at least one side sees the other's
                // write, so a cancel during setup either stops the start or cancels the started
                // task.
                task = download;
                if (!cancelled) {
                    download.start();
                }
            }
        }, "PictureLoader").start();
    }

    /**
     * Any thread may call this, and calling it again changes nothing more.
     */
    public void cancel() {
        cancelled = true;
        FileDownloadTask download = task;
        if (download != null) {
            download.cancel();
        }
    }

    private void report(final boolean loaded, final boolean downloaded) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the main thread at delivery, so a result queued before cancel is
                // still dropped.
                if (cancelled) {
                    return;
                }
                if (loaded) {
                    // downloaded is true only after a fresh download finished.
                    listener.onLoaded(pictureId, downloaded);
                } else {
                    listener.onLoadFailed(pictureId);
                }
            }
        });
    }

    public interface PictureLoadListener {
        void onLoaded(String pictureId, boolean downloaded);

        void onLoadFailed(String pictureId);
    }
}
