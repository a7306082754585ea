/*
 * Keeps download records in an in-memory cache and mirrors changes to persistent storage. Writes
 * go to the database cache directly or, in multi-process mode, through a proxy API when one is
 * returned. The constructor loads stored records on the database executor; once loading finishes,
 * the cache is marked ready and a delayed main-thread message runs flushTasks on the common
 * executor. onStart posts a message keyed by the download id to a background handler thread, whose
 * handleMessage syncs that id and adds it to handledIds, and several partial updates reach storage
 * only for ids in that list. The completed, failed and paused callbacks go through waitForTask so
 * that a queued or running sync for the id is settled before the final save, then drop the id from
 * handledIds.
 */
package com.ss.android.socialbase.downloader.impls;

import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.constants.CacheLoadStatus;
import com.ss.android.socialbase.downloader.db.DownloadCacheLoader;
import com.ss.android.socialbase.downloader.db.DownloadDatabaseCache;
import com.ss.android.socialbase.downloader.db.OnReadyListener;
import com.ss.android.socialbase.downloader.downloader.DownloadApi;
import com.ss.android.socialbase.downloader.downloader.DownloadCache;
import com.ss.android.socialbase.downloader.downloader.DownloadManager;
import com.ss.android.socialbase.downloader.downloader.DownloadNotifier;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.thread.MainThreadHandler;
import com.ss.android.socialbase.downloader.util.DownloadUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

public class DefaultDownloadCache implements Handler.Callback, DownloadCache {
    /**
     * Created lazily by ensureCacheHandler. The message what value is a download id to sync,
     * except 100, which only triggers the wake-up in handleMessage's finally block.
     */
    private Handler cacheHandler;
    /**
     * Set only by the loader's ready callback; until then flushTasks returns without notifying and
     * isCacheReady reports false.
     */
    private volatile boolean cacheReady;
    /**
     * Id whose sync handleMessage is running right now, or 0 when none is; waitForTask compares
     * against it to decide whether to wait.
     */
    private final AtomicInteger runningTaskId;
    /**
     * Thread parked in waitForTask; handleMessage's finally block unparks and clears it.
     */
    private volatile Thread waitingThread;

    /**
     * Runs on the main looper, where what 1 is posted by scheduleSync. The flush is handed to the
     * common executor so the scan of all infos and the notifier call run off the main thread, and
     * any exception is printed rather than thrown on the executor's thread.
     */
    private MainThreadHandler.MessageHandler messageCallback = new MainThreadHandler.MessageHandler() {
        @Override // com.ss.android.socialbase.downloader.thread.MainThreadHandler.MessageHandler
        public final void onMessage(Message message) {
            if (message.what == 1) {
                DownloadManager.getCommonExecutor().execute(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            DefaultDownloadCache.this.flushTasks();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };
    private MainThreadHandler mainHandler = null;
    /**
     * All reads are answered from this cache, and the loader fills its infos and chunks arrays
     * directly at startup.
     */
    public final MemoryDownloadCache memoryCache;
    public final DownloadDatabaseCache databaseCache;
    /**
     * Ids whose record handleMessage has synced. isPending reads it from callers' threads while
     * the handler thread adds ids and the terminal callbacks remove them, which a
     * CopyOnWriteArrayList allows without extra locking.
     */
    private final List<Integer> handledIds;

    public DefaultDownloadCache() {
        this.runningTaskId = new AtomicInteger();
        this.memoryCache = new MemoryDownloadCache();
        this.databaseCache = new DownloadDatabaseCache();
        this.handledIds = new CopyOnWriteArrayList<>();
        this.cacheReady = false;
        this.mainHandler = new MainThreadHandler(Looper.getMainLooper(), this.messageCallback);
        // LOADING is set before the loader is submitted; only the ready callback changes it to
        // LOADED.
        DownloadManager.setCacheStatus(CacheLoadStatus.LOADING);
        try {
            // loads the stored downloads into the memory cache
            DownloadCacheLoader downloadCacheLoader = new DownloadCacheLoader(this.databaseCache, this.memoryCache.infos, this.memoryCache.chunks, new OnReadyListener() {
                @Override // com.ss.android.socialbase.downloader.db.OnReadyListener
                public final void onReady() {
                    // cacheReady is set before scheduleSync so that the flush it triggers passes
                    // flushTasks' ready check.
                    DefaultDownloadCache.this.cacheReady = true;
                    DefaultDownloadCache.this.scheduleSync();
                    DownloadManager.setCacheStatus(CacheLoadStatus.LOADED);
                }
            });
            Executor executor = DownloadManager.getDbExecutor();
            // Without a database executor the loader never runs, so cacheReady stays false and the
            // status stays LOADING.
            if (executor != null) {
                executor.execute(downloadCacheLoader);
            }
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * A null info writes nothing. In single-process mode every call writes to the database cache.
     * In multi-process mode an unforced save (only onProgress passes false) is dropped until the
     * id is in handledIds; for example, progress for id 7 before the handler has synced 7 writes
     * nothing. Otherwise the proxy gets the info, or the database cache does when no proxy is
     * returned.
     */
    private void dispatchSave(DownloadInfo downloadInfo, boolean force) {
        if (downloadInfo == null) {
            return;
        }
        if (DownloadUtils.isMultiProcess()) {
            if (!force && !isPending(downloadInfo.getId())) {
                return;
            }
            DownloadApi proxy = DownloadProxyFactory.getProxy(true);
            if (proxy != null) {
                proxy.updateInfo(downloadInfo);
                return;
            } else {
                this.databaseCache.updateInfo(downloadInfo);
                return;
            }
        }
        this.databaseCache.updateInfo(downloadInfo);
    }

    /**
     * Double-checked lazy start of the handler thread. The lock is the class object, shared by
     * every instance, and the second null check stops two racing callers from starting two threads
     * for one instance.
     */
    private void ensureCacheHandler() {
        if (this.cacheHandler == null) {
            synchronized (DefaultDownloadCache.class) {
                if (this.cacheHandler == null) {
                    HandlerThread handlerThread = new HandlerThread("DefaultDownloadCache");
                    handlerThread.start();
                    this.cacheHandler = new Handler(handlerThread.getLooper(), this);
                }
            }
        }
    }

    /**
     * True only when the id is in handledIds; an empty list answers false without the contains
     * scan.
     */
    private boolean isPending(int id) {
        return this.handledIds != null && this.handledIds.size() > 0 && this.handledIds.contains(Integer.valueOf(id));
    }

    /**
     * First removes any still-queued sync message for the id. If handleMessage is syncing this id
     * right now, the caller parks until the sync finishes and false is returned, so the caller
     * saves the info itself. Otherwise the sync runs on the calling thread and true is returned,
     * and the caller skips its save because syncTask has already written the info and chunks.
     */
    private boolean waitForTask(int id) {
        ensureCacheHandler();
        Handler handler = this.cacheHandler;
        if (handler != null) {
            handler.removeMessages(id);
        }
        if (this.runningTaskId.get() == id) {
            this.waitingThread = Thread.currentThread();
            Handler handler2 = this.cacheHandler;
            if (handler2 != null) {
                // The sync may finish between the runningTaskId check and the setting of
                // waitingThread, leaving nothing to unpark. Message 100 runs handleMessage's
                // finally block again after that, so the parked thread is still woken.
                handler2.sendEmptyMessage(100);
            }
            // If the unpark already happened, LockSupport keeps the permit and park returns at
            // once.
            LockSupport.park();
            return false;
        }
        syncTask(id, null);
        return true;
    }

    /**
     * Saves with force, then posts a sync for the id 5 ms later; a terminal callback for the same
     * id removes that message if it has not run yet.
     */
    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final DownloadInfo onStart(int id) {
        DownloadInfo downloadInfo = this.memoryCache.onStart(id);
        dispatchSave(downloadInfo, true);
        ensureCacheHandler();
        Handler handler = this.cacheHandler;
        if (handler != null) {
            handler.sendEmptyMessageDelayed(id, 5L);
        }
        return downloadInfo;
    }

    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final DownloadInfo updateStatus(int id, int status) {
        DownloadInfo downloadInfo = this.memoryCache.updateStatus(id, status);
        dispatchSave(downloadInfo, true);
        return downloadInfo;
    }

    /**
     * The save is unforced, so in multi-process mode progress reaches storage only after the id
     * has been synced.
     */
    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final DownloadInfo onProgress(int id, long currentBytes) {
        DownloadInfo downloadInfo = this.memoryCache.onProgress(id, currentBytes);
        dispatchSave(downloadInfo, false);
        return downloadInfo;
    }

    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final DownloadInfo onConnected(int id, long totalBytes, String etag, String fileName) {
        DownloadInfo downloadInfo = this.memoryCache.onConnected(id, totalBytes, etag, fileName);
        dispatchSave(downloadInfo, true);
        return downloadInfo;
    }

    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final List<DownloadInfo> getInfosByUrl(String url) {
        return this.memoryCache.getInfosByUrl(url);
    }

    /**
     * Memory is cleared first. A SQLiteException there is printed and storage is still cleared,
     * through the proxy in multi-process mode when one is returned, otherwise through the database
     * cache.
     */
    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final void clearAll() {
        try {
            this.memoryCache.clearAll();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        if (DownloadUtils.isMultiProcess()) {
            DownloadApi proxy = DownloadProxyFactory.getProxy(true);
            if (proxy != null) {
                proxy.clearAll();
                return;
            }
        }
        this.databaseCache.clearAll();
    }

    /**
     * Neither touches memory nor checks handledIds, so the index always goes to storage.
     */
    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final void updateSubChunkIndex(int id, int chunkIndex, int subChunkIndex, int newIndex) {
        if (DownloadUtils.isMultiProcess()) {
            DownloadApi proxy = DownloadProxyFactory.getProxy(true);
            if (proxy != null) {
                proxy.updateSubChunkIndex(id, chunkIndex, subChunkIndex, newIndex);
                return;
            }
        }
        this.databaseCache.updateSubChunkIndex(id, chunkIndex, subChunkIndex, newIndex);
    }

    /**
     * Persisted only once the id is in handledIds, and memory is not updated here.
     */
    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final void updateSubChunkOffset(int id, int chunkIndex, int subChunkIndex, long offset) {
        if (!isPending(id)) {
            return;
        }
        if (!DownloadUtils.isMultiProcess()) {
            this.databaseCache.updateSubChunkOffset(id, chunkIndex, subChunkIndex, offset);
            return;
        }
        DownloadApi proxy = DownloadProxyFactory.getProxy(true);
        if (proxy != null) {
            proxy.updateSubChunkOffset(id, chunkIndex, subChunkIndex, offset);
        } else {
            this.databaseCache.updateSubChunkOffset(id, chunkIndex, subChunkIndex, offset);
        }
    }

    /**
     * Memory always takes the offset, but storage takes it only after the id has been synced.
     */
    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final void updateChunkOffset(int id, int chunkIndex, long offset) {
        this.memoryCache.updateChunkOffset(id, chunkIndex, offset);
        if (!isPending(id)) {
            return;
        }
        if (!DownloadUtils.isMultiProcess()) {
            this.databaseCache.updateChunkOffset(id, chunkIndex, offset);
            return;
        }
        DownloadApi proxy = DownloadProxyFactory.getProxy(true);
        if (proxy != null) {
            proxy.updateChunkOffset(id, chunkIndex, offset);
        } else {
            this.databaseCache.updateChunkOffset(id, chunkIndex, offset);
        }
    }

    /**
     * A null or empty list changes nothing. Storage is written only when chunk saving is enabled,
     * and then straight to the database cache, without the proxy used elsewhere in multi-process
     * mode.
     */
    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final void addChunks(int id, List<DownloadChunk> list) {
        if (list == null || list.size() == 0) {
            return;
        }
        this.memoryCache.addChunks(id, list);
        if (DownloadUtils.isChunkSaveEnabled()) {
            this.databaseCache.syncTask(id, list);
        }
    }

    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final void addChunk(DownloadChunk downloadChunk) {
        this.memoryCache.addChunk(downloadChunk);
        if (!DownloadUtils.isMultiProcess()) {
            this.databaseCache.addChunk(downloadChunk);
            return;
        }
        DownloadApi proxy = DownloadProxyFactory.getProxy(true);
        if (proxy != null) {
            proxy.addChunk(downloadChunk);
        } else {
            this.databaseCache.addChunk(downloadChunk);
        }
    }

    /**
     * A null info returns false without touching either store. Otherwise the result comes from the
     * memory cache and the save is always forced.
     */
    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final boolean updateInfo(DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return false;
        }
        boolean updated = this.memoryCache.updateInfo(downloadInfo);
        dispatchSave(downloadInfo, true);
        return updated;
    }

    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final DownloadInfo getInfo(int id) {
        return this.memoryCache.getInfo(id);
    }

    /**
     * waitForTask returning true means syncTask already wrote the record, so the save runs only on
     * false. Removing the id afterwards makes later unforced and pending-only writes for it skip
     * storage until the id is synced again.
     */
    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final DownloadInfo onCompleted(int id, long totalBytes) {
        DownloadInfo downloadInfo = this.memoryCache.onCompleted(id, totalBytes);
        if (!waitForTask(id)) {
            dispatchSave(downloadInfo, true);
        }
        this.handledIds.remove(Integer.valueOf(id));
        return downloadInfo;
    }

    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final List<DownloadInfo> getFailedInfos(String key) {
        return this.memoryCache.getFailedInfos(key);
    }

    /**
     * Writes the info through updateInfo, which also stores it in memory and forces a save, then
     * writes the chunks, taking them from memory when the list is null. Every exception is printed
     * and swallowed, so handleMessage and waitForTask never see a failed sync.
     */
    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final void syncTask(int id, List<DownloadChunk> list) {
        try {
            updateInfo(this.memoryCache.getInfo(id));
            if (list == null) {
                list = this.memoryCache.getChunks(id);
            }
            if (!DownloadUtils.isMultiProcess()) {
                this.databaseCache.syncTask(id, list);
                return;
            }
            DownloadApi proxy = DownloadProxyFactory.getProxy(true);
            if (proxy != null) {
                proxy.syncTask(id, list);
            } else {
                this.databaseCache.syncTask(id, list);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like addChunk but writes to storage only; the memory cache is not updated.
     */
    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final void saveChunk(DownloadChunk downloadChunk) {
        if (!DownloadUtils.isMultiProcess()) {
            this.databaseCache.addChunk(downloadChunk);
            return;
        }
        DownloadApi proxy = DownloadProxyFactory.getProxy(true);
        if (proxy != null) {
            proxy.addChunk(downloadChunk);
        } else {
            this.databaseCache.addChunk(downloadChunk);
        }
    }

    /**
     * Updates memory only and saves nothing to storage; a null info is ignored.
     */
    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final void cacheInfo(DownloadInfo downloadInfo) {
        if (downloadInfo == null) {
            return;
        }
        this.memoryCache.updateInfo(downloadInfo);
    }

    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final boolean isCacheReady() {
        return this.cacheReady;
    }

    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final List<DownloadChunk> getChunks(int id) {
        return this.memoryCache.getChunks(id);
    }

    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final List<DownloadInfo> getCompletedInfos(String key) {
        return this.memoryCache.getCompletedInfos(key);
    }

    /**
     * Same wait-then-save sequence and id removal as onCompleted, as does onPaused below.
     */
    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final DownloadInfo onFailed(int id, long currentBytes) {
        DownloadInfo downloadInfo = this.memoryCache.onFailed(id, currentBytes);
        if (!waitForTask(id)) {
            dispatchSave(downloadInfo, true);
        }
        this.handledIds.remove(Integer.valueOf(id));
        return downloadInfo;
    }

    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final DownloadInfo onPaused(int id, long currentBytes) {
        DownloadInfo downloadInfo = this.memoryCache.onPaused(id, currentBytes);
        if (!waitForTask(id)) {
            dispatchSave(downloadInfo, true);
        }
        this.handledIds.remove(Integer.valueOf(id));
        return downloadInfo;
    }

    /**
     * Memory chunks are always cleared, but stored chunks only once the id has been synced.
     */
    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final void clearChunks(int id) {
        this.memoryCache.clearChunks(id);
        if (!isPending(id)) {
            return;
        }
        if (!DownloadUtils.isMultiProcess()) {
            this.databaseCache.clearChunks(id);
            return;
        }
        DownloadApi proxy = DownloadProxyFactory.getProxy(true);
        if (proxy != null) {
            proxy.clearChunks(id);
        } else {
            this.databaseCache.clearChunks(id);
        }
    }

    /**
     * Storage is cleared first. A SQLiteException is printed and the memory record is still
     * removed, and the return value comes only from the memory cache.
     */
    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final boolean removeInfo(int id) {
        try {
            if (DownloadUtils.isMultiProcess()) {
                DownloadApi proxy = DownloadProxyFactory.getProxy(true);
                if (proxy != null) {
                    proxy.removeInfo(id);
                } else {
                    this.databaseCache.removeInfo(id);
                }
            } else {
                this.databaseCache.removeInfo(id);
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return this.memoryCache.removeInfo(id);
    }

    /**
     * Unlike removeInfo, storage errors are not caught here; the return value comes from the
     * memory cache.
     */
    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final boolean removeChunks(int id) {
        if (DownloadUtils.isMultiProcess()) {
            DownloadApi proxy = DownloadProxyFactory.getProxy(true);
            if (proxy != null) {
                proxy.removeChunks(id);
            } else {
                this.databaseCache.removeChunks(id);
            }
        } else {
            this.databaseCache.removeChunks(id);
        }
        return this.memoryCache.removeChunks(id);
    }

    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final DownloadInfo onPrepare(int id) {
        DownloadInfo downloadInfo = this.memoryCache.onPrepare(id);
        dispatchSave(downloadInfo, true);
        return downloadInfo;
    }

    /**
     * Saved only when the id is in handledIds, and onRetry below follows the same rule.
     */
    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final DownloadInfo onIntercept(int id) {
        DownloadInfo downloadInfo = this.memoryCache.onIntercept(id);
        if (isPending(id)) {
            dispatchSave(downloadInfo, true);
        }
        return downloadInfo;
    }

    @Override // com.ss.android.socialbase.downloader.downloader.DownloadCache
    public final DownloadInfo onRetry(int id) {
        DownloadInfo downloadInfo = this.memoryCache.onRetry(id);
        if (isPending(id)) {
            dispatchSave(downloadInfo, true);
        }
        return downloadInfo;
    }

    /**
     * Runs on the cache handler thread. For a download id it marks the id running, syncs it, then
     * adds it to handledIds. For example, 5 ms after onStart(42), runningTaskId becomes 42,
     * syncTask(42) writes the record, 42 joins handledIds, and runningTaskId returns to 0. The
     * finally block runs even when the sync throws, so a thread parked in waitForTask is always
     * unparked. Returning false lets the Handler's own handleMessage see the message too.
     */
    @Override // android.os.Handler.Callback
    public boolean handleMessage(Message message) {
        int id = message.what;
        try {
            // message 100 only wakes up a thread parked in waitForTask
            if (id != 100) {
                this.runningTaskId.set(id);
                syncTask(id, null);
                // Added only after syncTask returns, so pending-only writes for the id start after
                // its first sync.
                this.handledIds.add(Integer.valueOf(id));
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (id != 100) {
                this.runningTaskId.set(0);
            }
            if (this.waitingThread != null) {
                LockSupport.unpark(this.waitingThread);
                this.waitingThread = null;
            }
        }
        return false;
    }

    /**
     * Posts message 1 to the main handler, delayed 1000 ms on API 23 and up and 5000 ms below;
     * messageCallback then runs flushTasks on the common executor.
     */
    public final void scheduleSync() {
        Message messageObtainMessage;
        MainThreadHandler mainThreadHandler;
        long j;
        if (Build.VERSION.SDK_INT >= 23) {
            messageObtainMessage = this.mainHandler.obtainMessage(1);
            mainThreadHandler = this.mainHandler;
            j = 1000;
        } else {
            messageObtainMessage = this.mainHandler.obtainMessage(1);
            mainThreadHandler = this.mainHandler;
            j = 5000;
        }
        mainThreadHandler.sendMessageDelayed(messageObtainMessage, j);
    }

    /**
     * Returns early when the cache isn't ready, there is no notifier, the notifier lists no MIME
     * types, or infos is null. Otherwise it collects infos that have a nonzero key, a MIME type in
     * the notifier's list and a status other than -3 or -2, and passes them to the notifier only
     * if any matched.
     */
    public final void flushTasks() {
        if (!this.cacheReady) {
            return;
        }
        DownloadNotifier notifier = DownloadManager.getNotifier();
        if (notifier == null) {
            return;
        }
        List<String> mimeTypes = notifier.getMimeTypes();
        if (mimeTypes.isEmpty()) {
            return;
        }
        SparseArray<DownloadInfo> sparseArray = this.memoryCache.infos;
        if (sparseArray == null) {
            return;
        }
        ArrayList arrayList = new ArrayList();
        // The array's monitor is held only for the scan; notifyTasks is called after it is
        // released.
        synchronized (sparseArray) {
            for (int i = 0; i < sparseArray.size(); i++) {
                int key = sparseArray.keyAt(i);
                if (key != 0) {
                    DownloadInfo downloadInfo = sparseArray.get(key);
                    if (downloadInfo != null && mimeTypes.contains(downloadInfo.mimeType) && downloadInfo.getStatus() != -3 && downloadInfo.getStatus() != -2) {
                        arrayList.add(downloadInfo);
                    }
                }
            }
        }
        if (arrayList.isEmpty()) {
            return;
        }
        notifier.notifyTasks(arrayList);
    }
}
