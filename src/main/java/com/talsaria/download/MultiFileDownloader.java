/*
 * Builds one Runnable per map entry, each wrapping a FileDownloadTask whose callback feeds
 * onTaskDone. onTaskDone is synchronized on the downloader. It keeps runningTasks and pendingTasks
 * in step and decides when the whole set ends, while finished stops any later notification.
 */
package com.talsaria.download;

import android.os.Handler;
import android.os.Looper;

import net.vallara.common.utils.HttpError;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Downloads a set of URLs to their local paths. The caller starts the first maxConcurrent tasks,
 * each on its own thread, and parks the rest in pendingTasks; every finished task starts the next
 * pending one. The listener hears once, on the main thread: true when every file arrived, false
 * at the first failure, which cancels the rest.
 */
public class MultiFileDownloader {
    public interface Listener {
        void onComplete(boolean isSuccessful);
    }

    /**
     * Only callers read this. Each success here starts at most one pending task, so the running
     * count never exceeds what the caller started.
     */
    public static Integer maxConcurrent = 3;

    public Listener listener;
    public final List<Runnable> tasks = new ArrayList<>();
    public final List<Runnable> runningTasks = new ArrayList<>();
    public final List<Runnable> pendingTasks = new ArrayList<>();
    private final List<FileDownloadTask> downloads = new ArrayList<>();
    private boolean finished;

    /**
     * Keys are URLs and values are local paths, so each URL is downloaded once.
     */
    public MultiFileDownloader(Map<String, String> files) {
        for (Map.Entry<String, String> file : files.entrySet()) {
            final FileDownloadTask download = new FileDownloadTask(file.getKey(), file.getValue());
            downloads.add(download);
            tasks.add(new Runnable() {
                @Override
                public void run() {
                    // The Runnable itself is the key used to remove this task from runningTasks.
                    final Runnable task = this;
                    download.callback = new FileDownloadTask.Callback() {
                        @Override
                        public void onSuccess(boolean isNewCreated) {
                            onTaskDone(task, true);
                        }

                        @Override
                        public void onFailure(HttpError error) {
                            onTaskDone(task, false);
                        }
                    };
                    download.start();
                }
            });
        }
    }

    private synchronized void onTaskDone(Runnable task, boolean success) {
        if (finished) {
            return;
        }
        runningTasks.remove(task);
        if (!success) {
            // cancel() sets finished first, so results from tasks still running are dropped.
            cancel();
            notifyComplete(false);
        } else if (!pendingTasks.isEmpty()) {
            Runnable next = pendingTasks.remove(0);
            runningTasks.add(next);
            new Thread(next).start();
        } else if (runningTasks.isEmpty()) {
            finished = true;
            notifyComplete(true);
        }
    }

    private void notifyComplete(final boolean success) {
        // Posted to the main looper, so the listener runs on the main thread whichever download
        // thread finished last.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onComplete(success);
                }
            }
        });
    }

    public synchronized void cancel() {
        // A direct cancel() ends the set without notifying the listener; only a failed download
        // reports false.
        finished = true;
        pendingTasks.clear();
        for (FileDownloadTask download : downloads) {
            download.cancel();
        }
    }
}
