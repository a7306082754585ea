/*
 * Runs download tasks on an executor and tracks them by download id in a DownloadQueue. startTask
 * registers a DownloadTaskRunnable in the queue's task map before submitting it, so pause and
 * cancel can find it at once. Those two set its status, stop its worker, notify its listeners,
 * release it and drop it from the map, all under the queue's lock. The queue is static and
 * replaced by each constructor call, so all instances share the most recently built one.
 */
package com.ss.android.socialbase.downloader.impls;

import com.ss.android.socialbase.downloader.callback.DownloadCallbackNotifier;
import com.ss.android.socialbase.downloader.constants.DownloadStatus;
import com.ss.android.socialbase.downloader.downloader.DownloadManager;
import com.ss.android.socialbase.downloader.exception.DownloadError;
import com.ss.android.socialbase.downloader.model.DownloadTask;
import com.ss.android.socialbase.downloader.thread.DownloadQueue;
import com.ss.android.socialbase.downloader.thread.DownloadTaskRunnable;
import com.ss.android.socialbase.downloader.thread.TaskListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public final class TaskDispatcher extends BaseDownloadCache {
    /**
     * Sized by DownloadManager.getMaxTaskCount each time a TaskDispatcher is constructed.
     */
    private static DownloadQueue downloadQueue;

    public TaskDispatcher() {
        downloadQueue = new DownloadQueue(DownloadManager.getMaxTaskCount());
    }

    /**
     * Blocks until every callable has finished and discards the results; does nothing without a
     * common executor.
     */
    public static void invokeAllTasks(List<Callable<Object>> list) throws InterruptedException {
        ExecutorService executorService = DownloadManager.getCommonExecutor();
        if (executorService != null) {
            executorService.invokeAll(list);
        }
    }

    @Override // com.ss.android.socialbase.downloader.impls.BaseDownloadCache
    public final List<Integer> getRunningIds() {
        return downloadQueue.getRunningIds();
    }

    /**
     * A null task is ignored. Uses the download executor, or DownloadQueue.defaultExecutor when
     * none is set. A submission exception or an OutOfMemoryError is reported to the task's
     * listener as error 1003 with the info's status, or 0 when there is no info.
     */
    @Override // com.ss.android.socialbase.downloader.impls.BaseDownloadCache
    public final void startTask(DownloadTask downloadTask) {
        if (downloadTask == null) {
            return;
        }
        DownloadQueue downloadQueue2 = downloadQueue;
        DownloadTaskRunnable downloadTaskRunnable = new DownloadTaskRunnable(downloadTask, this.callback);
        downloadTaskRunnable.monitor.start();
        synchronized (downloadQueue2) {
            downloadQueue2.tasks.put(downloadTaskRunnable.info.getId(), downloadTaskRunnable);
        }
        try {
            ExecutorService executorService = DownloadManager.getDownloadExecutor();
            if (executorService != null) {
                executorService.execute(downloadTaskRunnable);
            } else {
                DownloadQueue.defaultExecutor.execute(downloadTaskRunnable);
            }
        } catch (Exception e) {
            DownloadTask downloadTask2 = downloadTaskRunnable.task;
            if (downloadTask2 != null) {
                DownloadCallbackNotifier.notifyError(downloadTask2.listener, downloadTask2.info, new DownloadError(1003, e), downloadTask2.info != null ? downloadTask2.info.getStatus() : 0);
            }
            e.printStackTrace();
        } catch (OutOfMemoryError e2) {
            DownloadTask downloadTask3 = downloadTaskRunnable.task;
            if (downloadTask3 != null) {
                DownloadCallbackNotifier.notifyError(downloadTask3.listener, downloadTask3.info, new DownloadError(1003, "execute OOM"), downloadTask3.info != null ? downloadTask3.info.getStatus() : 0);
            }
            e2.printStackTrace();
        }
        // Once addCount has reached 500, this start purges finished tasks and resets the count to
        // 0; otherwise it only increments. Counting from 0, the purge therefore runs on every
        // 501st start.
        if (downloadQueue2.addCount >= 500) {
            downloadQueue2.removeFinishedTasks();
            downloadQueue2.addCount = 0;
        } else {
            downloadQueue2.addCount++;
        }
    }

    @Override // com.ss.android.socialbase.downloader.impls.BaseDownloadCache
    public final boolean isRunning(int id) {
        return downloadQueue.isRunning(id);
    }

    /**
     * Finished tasks are purged first. The map entry is removed even when no runnable was found,
     * and a listener exception is printed without stopping the release.
     */
    @Override // com.ss.android.socialbase.downloader.impls.BaseDownloadCache
    public final void pause(int id) {
        if (downloadQueue == null) {
            return;
        }
        DownloadQueue downloadQueue2 = downloadQueue;
        downloadQueue2.removeFinishedTasks();
        // This locks on the queue instance, as startTask and cancel do, so these blocks exclude
        // each other.
        synchronized (downloadQueue2) {
            DownloadTaskRunnable downloadTaskRunnable = downloadQueue2.tasks.get(id);
            if (downloadTaskRunnable != null) {
                downloadTaskRunnable.status = DownloadStatus.PAUSED;
                if (downloadTaskRunnable.worker != null) {
                    downloadTaskRunnable.worker.pause();
                }
                try {
                    // Iterating a clone keeps a listener that changes the list from breaking the
                    // loop.
                    for (TaskListener listener : (ArrayList<TaskListener>) downloadTaskRunnable.listeners.clone()) {
                        if (listener != null) {
                            listener.onPause();
                        }
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                DownloadQueue.release(downloadTaskRunnable);
            }
            downloadQueue2.tasks.remove(id);
        }
    }

    /**
     * Same sequence as pause, with CANCELED status, worker.cancel and onCancel.
     */
    @Override // com.ss.android.socialbase.downloader.impls.BaseDownloadCache
    protected final void cancel(int id) {
        if (downloadQueue == null) {
            return;
        }
        DownloadQueue downloadQueue2 = downloadQueue;
        downloadQueue2.removeFinishedTasks();
        synchronized (downloadQueue2) {
            DownloadTaskRunnable downloadTaskRunnable = downloadQueue2.tasks.get(id);
            if (downloadTaskRunnable != null) {
                downloadTaskRunnable.status = DownloadStatus.CANCELED;
                if (downloadTaskRunnable.worker != null) {
                    downloadTaskRunnable.worker.cancel();
                }
                try {
                    for (TaskListener listener : (ArrayList<TaskListener>) downloadTaskRunnable.listeners.clone()) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
                DownloadQueue.release(downloadTaskRunnable);
            }
            downloadQueue2.tasks.remove(id);
        }
    }
}
