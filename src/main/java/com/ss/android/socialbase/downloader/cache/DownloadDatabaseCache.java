/*
 * Stores download tasks and their chunks in the SQLite tables "downloader" and "downloadChunk",
 * acting as the DownloadCache backed by the database. Most write methods queue a Runnable on
 * DownloadManager's executor and return before the write runs. Reads, removeDownloadInfo and
 * updateChunkCount run on the calling thread. Most entry points first call ensureDatabase, which
 * lazily opens one process-wide database and builds the prepared-statement tables, and they
 * quietly do nothing if that fails. Shared SQLiteStatement objects are locked for each use,
 * syncDownloadInfos rewrites many tasks inside one transaction, and errors are printed rather than
 * thrown.
 */
package com.ss.android.socialbase.downloader.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ss.android.socialbase.downloader.constants.DownloadTableSchema;
import com.ss.android.socialbase.downloader.downloader.DownloadCache;
import com.ss.android.socialbase.downloader.downloader.DownloadManager;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.util.DownloadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * 数据库缓存
 */
public class DownloadDatabaseCache implements DownloadCache {

    /**
     * Static, so every instance of this class shares the one open database; volatile so the
     * double-checked open in ensureDatabase publishes it to other threads.
     */
    static volatile SQLiteDatabase database;
    /**
     * Wraps the "downloader" table and hands out its prepared insert, update and delete
     * statements; set only by the ensureDatabase call that opens the database.
     */
    DatabaseTable taskTable;
    private DatabaseTable chunkTable;
    volatile boolean initialized = false;

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * 更新不需要返回的值
     * @param id
     * @param cv
     */
    private void updateDownloaderRow(final int id, final ContentValues cv) {
        // Opens the database if needed, then queues the update; the caller's ContentValues are
        // written later on the executor thread, so the call returns before the row changes and
        // gives no result.
        ensureDatabase();
        if (database == null) return;
        Executor executor = DownloadManager.getExecutor();
        if (executor == null) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    //有可能正在执行事务
                    int psot = 10;
                    // Polls at most 10 times, 5 ms apart, so it waits about 50 ms at most; the
                    // update then runs whether or not the check still holds.
                    while (database.isDbLockedByCurrentThread() && --psot >= 0) {
                         try {
                             Thread.sleep(5);
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                    }
                    try {
                        // Only the columns in cv change; a missing row matches nothing and the
                        // update quietly does nothing.
                        database.update("downloader", cv,
                                "_id = ? ", new String[]{String.valueOf(id)});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public DownloadDatabaseCache() {}

    /**
     * 以下是专门直接调用数据库更新的方法
     */

    private static void deleteByIdStatement(int id, SQLiteStatement sqLiteStatement) {
        if (sqLiteStatement == null) return;
        // The statement object is shared between threads, so binding and executing happen under
        // its lock; otherwise another thread could rebind parameters between bindLong and execute.
        try {
            //防止其他线程已经在执行中的导致错误
            synchronized (sqLiteStatement) {
                sqLiteStatement.bindLong(1, id);
                sqLiteStatement.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void updateTaskStatement(DownloadInfo info, SQLiteStatement sqLiteStatement) {
        if (info == null || sqLiteStatement == null) return;
        try {
            //防止其他线程已经在执行中的导致错误
            synchronized (sqLiteStatement) {
                // bindToStatement fills the column parameters; the id goes one position past
                // info.paramCount, so the statement's final parameter is the task id.
                info.bindToStatement(sqLiteStatement);
                sqLiteStatement.bindLong(info.paramCount + 1, (long) info.getId());
                sqLiteStatement.execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void insertTaskStatement(DownloadInfo info, SQLiteStatement sqLiteStatement) {
        if (info == null || sqLiteStatement == null) return;
        try {
            //防止其他线程已经在执行中的导致错误
            synchronized (sqLiteStatement) {
                // Same binding as the update path but with no trailing id parameter; executeInsert
                // adds a new row.
                info.bindToStatement(sqLiteStatement);
                sqLiteStatement.executeInsert();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 在一个事务中重写指定任务及其chunk, 并收集缓存任务的chunk
     */
    void syncDownloadInfos(List<?> removedIds, SparseArray<DownloadInfo> infos,
                           SparseArray<DownloadInfo> cachedInfos, SparseArray<List<DownloadChunk>> chunkMap) {
        // A null infos throws here, before the try, so the exception reaches the caller; a null
        // removedIds or a null entry instead throws inside the transaction and rolls it back.
        int size = infos.size();
        if (size < 0 || database == null) return;
        // Locking on the shared database object stops two callers from interleaving their
        // transactions through this method.
        synchronized (database) {
            try {
                database.beginTransaction();
                // Builds one placeholder per id, e.g. removedIds [3, 7] gives "_id IN (?, ?)" with
                // args {"3", "7"}, and removes those tasks from both tables.
                if (!removedIds.isEmpty()) {
                    String[] idArgs = new String[removedIds.size()];
                    for (int i = 0; i < idArgs.length; i++) {
                        idArgs[i] = String.valueOf(removedIds.get(i));
                    }
                    String placeholders = TextUtils.join(", ", Collections.nCopies(idArgs.length, "?"));
                    database.delete("downloader", "_id IN (" + placeholders + ")", idArgs);
                    database.delete("downloadChunk", "_id IN (" + placeholders + ")", idArgs);
                }
                for (int i = 0; i < size; i++) {
                    int id = infos.keyAt(i);
                    DownloadInfo info = infos.get(id);
                    // Deleting and then inserting replaces the whole row, so columns not put below
                    // are dropped rather than kept from the old row.
                    database.delete("downloader", "_id = ?", new String[]{String.valueOf(id)});
                    ContentValues cv = new ContentValues();
                    cv.put("_id", info.id);
                    cv.put("url", info.url);
                    cv.put("savePath", info.savePath);
                    cv.put("tempPath", info.tempPath);
                    cv.put("name", info.name);
                    cv.put("chunkCount", info.chunkCount);
                    cv.put("status", info.getStatus());
                    cv.put("curBytes", info.getCurBytes());
                    cv.put("totalBytes", info.totalBytes);
                    cv.put("eTag", info.eTag);
                    cv.put("onlyWifi", info.onlyWifi ? 1 : 0);
                    cv.put("force", info.force ? 1 : 0);
                    cv.put("retryCount", info.retryCount);
                    cv.put("extra", info.extra);
                    cv.put("mimeType", info.mimeType);
                    cv.put("title", info.title);
                    cv.put("notificationEnable", info.notificationEnable ? 1 : 0);
                    cv.put("notificationVisibility", info.notificationVisibility);
                    cv.put("isFirstDownload", info.isFirstDownload ? 1 : 0);
                    cv.put("isFirstSuccess", info.isFirstSuccess ? 1 : 0);
                    cv.put("needHttpsToHttpRetry", info.needHttpsToHttpRetry ? 1 : 0);
                    cv.put("downloadTime", info.downloadTime);
                    cv.put("packageName", info.packageName);
                    cv.put("md5", info.md5);
                    cv.put("retryDelay", info.retryDelay ? 1 : 0);
                    cv.put("curRetryTime", info.curRetryTime);
                    cv.put("retryDelayStatus", info.retryDelayStatus);
                    cv.put("defaultHttpServiceBackUp", info.defaultHttpServiceBackUp ? 1 : 0);
                    cv.put("chunkRunnableReuse", info.chunkRunnableReuse ? 1 : 0);
                    database.insert("downloader", null, cv);
                    // Chunk rows are rewritten only for tasks split into more than one chunk; they
                    // are read back from the table inside the same transaction, so the same thread
                    // sees any uncommitted deletes made above.
                    if (info.chunkCount > 1) {
                        List<DownloadChunk> chunks = getDownloadChunks(id);
                        if (chunks.size() > 0) {
                            database.delete("downloadChunk", "_id = ?", new String[]{String.valueOf(id)});
                            for (DownloadChunk chunk : chunks) {
                                // Each rewritten chunk takes the id from info.getId(), not the
                                // SparseArray key, so both tables stay keyed by the same id.
                                chunk.downloadId = info.getId();
                                ContentValues chunkCv = new ContentValues();
                                chunkCv.put("_id", chunk.downloadId);
                                chunkCv.put("chunkIndex", chunk.chunkIndex);
                                chunkCv.put("startOffset", chunk.startOffset);
                                chunkCv.put("curOffset", chunk.getCurOffset());
                                chunkCv.put("endOffset", chunk.endOffset);
                                chunkCv.put("chunkContentLen", chunk.chunkContentLen);
                                chunkCv.put("hostChunkIndex", chunk.getHostChunkIndex());
                                database.insert("downloadChunk", null, chunkCv);
                            }
                        }
                    }
                }
                // Runs only when both are given; for each cached task it reads that task's chunks,
                // merges them with DownloadUtils.mergeChunks and stores the result in chunkMap,
                // skipping tasks whose merged list is null or empty.
                if (cachedInfos != null && chunkMap != null) {
                    synchronized (cachedInfos) {
                        int cachedSize = cachedInfos.size();
                        for (int i = 0; i < cachedSize; i++) {
                            int downloadId = cachedInfos.valueAt(i).getId();
                            List<DownloadChunk> chunks = DownloadUtils.mergeChunks(getDownloadChunks(downloadId));
                            if (chunks != null && chunks.size() > 0) {
                                chunkMap.put(downloadId, chunks);
                            }
                        }
                    }
                }
                // Reached only if nothing above threw; otherwise endTransactionSafely ends the
                // transaction without success, so every delete and insert in this call is rolled
                // back together.
                database.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                endTransactionSafely();
            }
        }
    }

    /**
     * Synchronized on this instance so two save calls cannot both see the task as missing and both
     * take the new-task path.
     */
    private synchronized void saveTask(DownloadInfo info) {
        if (info == null) return;
        //直接不存在, 防止重复
        if (!exists(info.getId())) {
            ensureDatabase();
            if (database == null) {
                return;
            }
            if (taskTable == null) {
                return;
            }
            Executor executor = DownloadManager.getExecutor();
            if (executor == null) {
                return;
            }
            // A new task is handed to SaveTaskRunnable as a further executor task, so its row
            // appears only after that task runs.
            executor.execute(new SaveTaskRunnable(this, info));
            return;
        }

        if (taskTable == null) {
            return;
        }
        try {
            // An existing task is updated in place through the shared update statement, keyed by
            // its id.
            SQLiteStatement sqLiteStatement = taskTable.getUpdateStatement();
            updateTaskStatement(info, sqLiteStatement);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 确保数据库初始化完毕
     */
    final void ensureDatabase() {
        // Double-checked locking on the class: the first check avoids locking once the database is
        // open, and the second stops two threads from both opening it.
        if (database == null) {
            synchronized (DownloadDatabaseCache.class) {
                if (database == null) {
                    try {
                        DatabaseHelper db = DatabaseHelper.getInstance();
                        // database is assigned before the tables, so if building a table throws,
                        // the database stays open while taskTable or chunkTable stays null; if
                        // opening throws, database stays null and the next call tries again.
                        database = db.getWritableDatabase();
                        taskTable = new DatabaseTable(database, "downloader", DownloadTableSchema.downloaderColumns, DownloadTableSchema.downloaderTypes);
                        chunkTable = new DatabaseTable(database, "downloadChunk", DownloadTableSchema.chunkColumns, DownloadTableSchema.chunkTypes);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 安全关闭事务
     */
    static void endTransactionSafely() {
        try {
            // Ending is skipped when no transaction is open, so callers can run this in finally
            // blocks even when beginTransaction itself failed.
            if (database != null && database.inTransaction()) {
                database.endTransaction();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized void clearAll() {
        try {
            // Both tables are emptied in one transaction, so either both clear or neither does.
            database.beginTransaction();
            database.delete("downloader", null, null);
            database.delete("downloadChunk", null, null);
            database.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafely();
        }
    }

    private boolean exists(int id) {
        boolean exists = false;
        try {
            // Returns true only when a row with this id could be read; any error reading it yields
            // false.
            exists = (getDownloadInfo(id) != null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exists;
    }

    /**
     * 删除任务下所有的Chunk记录
     * @param id
     */
    @Override
    public void removeAllDownloadChunks(final int id) {
        // Checks for the database and chunk table on the caller's thread, then deletes every chunk
        // row for the id on the executor; the call returns before the delete runs.
        ensureDatabase();
        if (database == null) return;
        if (chunkTable == null) return;
        Executor executor = DownloadManager.getExecutor();
        if (executor == null) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SQLiteStatement stat = chunkTable.getDeleteStatement();
                    deleteByIdStatement(id, stat);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public void updateDownloadInfo(DownloadInfo firstInfo) {
    }

    @Override
    public List<DownloadInfo> getDownloadInfosByTag(String tag) {
        return null;
    }

    @Override
    public List<DownloadInfo> getDownloadInfosByMd5(String md5) {
        return null;
    }

    @Override
    public List<DownloadInfo> getDownloadInfosByName(String name) {
        return null;
    }

    /**
     * 清空所有数据
     */
    @Override
    public void clearData() {
        // Clearing runs later on the executor; the null check here means clearAll only runs once
        // the database has been opened.
        ensureDatabase();
        if (database == null)  return;
        Executor executor = DownloadManager.getExecutor();
        if (executor == null) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                clearAll();
            }
        });
    }

    /**
     * 异步保存downloadInfo, 已提交返回true
     * @param downloadInfo
     */
    @Override
    public boolean saveDownloadInfo(final DownloadInfo downloadInfo) {
        // Returns true as soon as the save is queued, not when it is written; it returns false for
        // a null info, an unopened database or no executor.
        ensureDatabase();
        if (downloadInfo == null || database == null) return false;
        Executor executor = DownloadManager.getExecutor();
        if (executor == null) return false;
        executor.execute(new Runnable() {
            @Override
            public void run() {
               saveTask(downloadInfo);
            }
        });
        return true;
    }

    /**
     * 查询单任务的信息
     * @param id
     * @return
     */
    @Override
    public DownloadInfo getDownloadInfo(int id) {
        ensureDatabase();
        if (database == null) return null;
        DownloadInfo downloadInfo = null;
        Cursor cursor = null;
        try {
            // Reads the task row on the calling thread; only the first matching row is used.
            cursor = database.rawQuery(String.format("SELECT * FROM %s WHERE %s = ?", "downloader", "_id"),
                    new String[]{Integer.toString(id)});
            if (cursor.moveToNext()) {
                // The early return still runs the finally block, so the cursor is closed on every
                // path.
                downloadInfo = new DownloadInfo(cursor);
                return downloadInfo;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached when no row matched or the query failed; callers cannot tell these apart.
        return null;
    }

    /**
     * 删除downloader数据
     * @param downloadId
     */
    @Override
    public boolean removeDownloadInfo(final int downloadId) {
        // Deletes on the calling thread, unlike most writes here; it returns true whenever the
        // task table exists, because deleteByIdStatement catches its own errors.
        ensureDatabase();
        if (database == null) return false;
        if (taskTable == null) return false;
        try {
            deleteByIdStatement(downloadId, taskTable.getDeleteStatement());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 删除任务
     * @param downloadId
     * @return
     */
    @Override
    public boolean removeDownloadTaskData(final int downloadId) {
        Executor executor = DownloadManager.getExecutor();
        if (executor == null) return false;
        // The task row is deleted inside this executor task, while removeAllDownloadChunks queues
        // a further task, so the chunk rows go later still; true means only that the work was
        // queued.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                removeDownloadInfo(downloadId);
                removeAllDownloadChunks(downloadId);
            }
        });
        return true;
    }

    @Override
    public void replaceDownloadChunks(int downloadId, List<DownloadChunk> chunks) {
        try {
            // The delete and each insert below are separate executor tasks submitted in this
            // order; the old rows are gone before the new ones are added only if the executor runs
            // tasks in submission order.
            removeAllDownloadChunks(downloadId);
            if (chunks != null && chunks.size() > 0) {
                Iterator<DownloadChunk> iterator = chunks.iterator();
                while (iterator.hasNext()) {
                    DownloadChunk chunk = iterator.next();
                    if (chunk != null) {
                        addDownloadChunk(chunk);
                        //存储子chunk
                        if (chunk.hasSubChunks()) {
                            // Sub-chunks are stored right after their host chunk, one level deep;
                            // sub-chunks of sub-chunks are not visited.
                            Iterator<DownloadChunk> it = chunk.subChunks.iterator();
                            while (it.hasNext()) {
                                addDownloadChunk(it.next());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addDownloadChunk(final DownloadChunk chunk) {
        // Nothing is inserted for a null chunk; that check happens on the executor, so the call
        // itself still queues a task.
        ensureDatabase();
        if (database == null) return;
        if (chunkTable == null) return;
        Executor executor = DownloadManager.getExecutor();
        if (executor == null) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SQLiteStatement sqLiteStatement = chunkTable.getInsertStatement();
                    if (chunk != null && sqLiteStatement != null) {
                        try {
                            //防止其他线程已经在执行中的导致错误
                            synchronized (sqLiteStatement) {
                                if (sqLiteStatement != null) {
                                    // bindIndex is reset and pre-incremented, so the seven values
                                    // take positions 1 to 7 in the order downloadId, chunkIndex,
                                    // startOffset, curOffset, endOffset, chunkContentLen,
                                    // hostChunkIndex.
                                    chunk.bindIndex = 0;
                                    // Clearing first means no value bound for an earlier chunk can
                                    // carry into this insert.
                                    sqLiteStatement.clearBindings();
                                    sqLiteStatement.bindLong(++chunk.bindIndex, (long) chunk.downloadId);
                                    sqLiteStatement.bindLong(++chunk.bindIndex, (long) chunk.chunkIndex);
                                    sqLiteStatement.bindLong(++chunk.bindIndex, chunk.startOffset);
                                    sqLiteStatement.bindLong(++chunk.bindIndex, chunk.getCurOffset());
                                    sqLiteStatement.bindLong(++chunk.bindIndex, chunk.endOffset);
                                    sqLiteStatement.bindLong(++chunk.bindIndex, chunk.chunkContentLen);
                                    sqLiteStatement.bindLong(++chunk.bindIndex, (long) chunk.getHostChunkIndex());
                                }
                                sqLiteStatement.executeInsert();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public DownloadInfo findDownloadInfo(int id) {
        return null;
    }

    @Override
    public DownloadInfo updateChunkCount(int id, int chunkCount) {
        // Runs on the calling thread; it uses the same bounded wait of at most 10 polls, 5 ms
        // apart, as updateDownloaderRow, then changes only chunkCount.
        ensureDatabase();
        if (database == null) return null;
        try {
            int post = 10;
            while (database.isDbLockedByCurrentThread() && --post >= 0) {
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            ContentValues cv = new ContentValues();
            cv.put("chunkCount", chunkCount);
            database.update("downloader", cv, "_id = ? ", new String[]{Integer.toString(id)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Always returns null, also after a successful update, so callers get no updated info
        // back.
        return null;
    }

    @Override
    public DownloadInfo onDownloadRetry(int downloadId) {
        ContentValues cv = new ContentValues();
        // Each of these status callbacks writes a fixed status code plus any byte counts through
        // updateDownloaderRow, asynchronously, and returns null; here status 5 is written and
        // isFirstDownload is cleared.
        cv.put("status", 5);
        cv.put("isFirstDownload", 0);
        updateDownloaderRow(downloadId, cv);
        return null;
    }

    @Override
    public DownloadInfo onDownloadPrepare(int downloadId) {
        ContentValues cv = new ContentValues();
        cv.put("status", 1);
        updateDownloaderRow(downloadId, cv);
        return null;
    }

    @Override
    public DownloadInfo onDownloadProgress(int id, long curBytes) {
        ContentValues cv = new ContentValues();
        cv.put("status", 4);
        // Progress writes both the status and the current byte count in one update, so the two
        // stay consistent in the row.
        cv.put("curBytes", curBytes);
        updateDownloaderRow(id, cv);
        return null;
    }

    @Override
    public DownloadInfo onDownloadWaiting(int downloadId) {
        ContentValues cv = new ContentValues();
        cv.put("status", -7);
        updateDownloaderRow(downloadId, cv);
        return null;
    }

    @Override
    public DownloadInfo onDownloadConnected(int downLoadId, long totalBytes, String eTag, String name) {
        ContentValues cv = new ContentValues();
        cv.put("status", 3);
        cv.put("totalBytes", totalBytes);
        cv.put("eTag", eTag);
        // name is written only when non-empty, so a connect without a name keeps whatever name the
        // row already holds.
        if (!TextUtils.isEmpty(name)) {
            cv.put("name", name);
        }
        updateDownloaderRow(downLoadId, cv);
        return null;
    }

    @Override
    public DownloadInfo onDownloadError(int downloadId, long curBytes) {
        ContentValues cv = new ContentValues();
        cv.put("status", -1);
        cv.put("curBytes", curBytes);
        // isFirstDownload is cleared only when some bytes arrived; an error at 0 bytes leaves it
        // as stored.
        if (curBytes > 0) {
            cv.put("isFirstDownload", 0);
        }
        updateDownloaderRow(downloadId, cv);
        return null;
    }

    @Override
    public DownloadInfo onDownloadCompleted(int downloadId, long curBytes) {
        ContentValues cv = new ContentValues();
        // Completion clears both isFirstDownload and isFirstSuccess together with the final byte
        // count.
        cv.put("status", -3);
        cv.put("curBytes", curBytes);
        cv.put("isFirstDownload", 0);
        cv.put("isFirstSuccess", 0);
        updateDownloaderRow(downloadId, cv);
        return null;
    }

    @Override
    public DownloadInfo onDownloadPaused(int downloadId, long curBytes) {
        ContentValues cv = new ContentValues();
        cv.put("status", -2);
        cv.put("curBytes", curBytes);
        updateDownloaderRow(downloadId, cv);
        return null;
    }

    @Override
    public void updateDownloadChunks(int downloadId, List<DownloadChunk> chunks) {
    }

    @Override
    public List<DownloadChunk> getDownloadChunks(int downloadId) {
        // The list is created before any check, so callers always get a list and never null: empty
        // when the database is missing or no rows match, and partly filled if reading fails
        // midway.
        List<DownloadChunk> rs = new ArrayList<DownloadChunk>();
        ensureDatabase();
        if (database == null) return rs;
        Cursor cursor = null;
        DownloadChunk chunk = null;
        try {
            cursor = database.rawQuery(String.format("SELECT * FROM %s WHERE %s = ?", "downloadChunk", "_id"),
                    new String[]{Integer.toString(downloadId)});
            // Every row with this download id is returned, host chunks and sub-chunks alike, in
            // the order the query yields them.
            while (cursor.moveToNext()) {
                chunk = new DownloadChunk(cursor);
                rs.add(chunk);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return rs;
    }

    @Override
    public void saveDownloadChunk(final DownloadChunk chunk) {
        addDownloadChunk(chunk);
    }

    /**
     * 更新chunk偏移位置
     * @param downloadId
     * @param index
     * @param curOffset
     */
    @Override
    public void updateChunkOffset(final int downloadId, final int index, final long curOffset) {
        ensureDatabase();
        // Calls with id 0, a negative index or a negative offset are dropped without effect, as is
        // any call made before the database and chunk table exist.
        if (downloadId == 0 || index < 0 || curOffset < 0 || database == null || chunkTable == null) return;
        Executor executor = DownloadManager.getExecutor();
        if (executor == null) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SQLiteStatement sqLiteStatement = chunkTable.getUpdateStatement();
                    //防止其他线程已经在执行中的导致错误
                    synchronized (sqLiteStatement) {
                        ContentValues cv = new ContentValues();
                        cv.put("curOffset", curOffset);
                        // The match is on id and chunkIndex only, so every row with that pair gets
                        // the new offset whatever its hostChunkIndex; the statement lock just
                        // serializes this with other users of the same statement.
                        database.update("downloadChunk", cv, "_id = ? AND chunkIndex = ?", new String[]{Integer.toString(downloadId), Integer.toString(index)});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void updateSubChunkOffset(final int downloadId, final int index, final int hostChunkIndex, final long curOffset) {
        ensureDatabase();
        // Same guards as updateChunkOffset plus a non-negative hostChunkIndex; sub-chunk rows are
        // matched by all three keys.
        if (downloadId == 0 || index < 0 || hostChunkIndex < 0 || curOffset < 0 || database == null || chunkTable == null) return;
        Executor executor = DownloadManager.getExecutor();
        if (executor == null) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SQLiteStatement sqLiteStatement = chunkTable.getUpdateStatement();
                    //防止其他线程已经在执行中的导致错误
                    synchronized (sqLiteStatement) {
                        ContentValues cv = new ContentValues();
                        cv.put("curOffset", curOffset);
                        database.update("downloadChunk", cv, "_id = ? AND chunkIndex = ? AND hostChunkIndex = ?"
                                , new String[]{Integer.toString(downloadId), Integer.toString(index), Integer.toString(hostChunkIndex)});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void updateSubChunkIndex(final int downloadId, final int oldIndex, final int hostChunkIndex, final int newIndex) {
        ensureDatabase();
        // A call that would not change the index, or would set a negative one, is dropped;
        // oldIndex itself is not range-checked.
        if (downloadId == 0 || hostChunkIndex < 0 || newIndex == oldIndex || newIndex < 0 || database == null || chunkTable == null) return;
        Executor executor = DownloadManager.getExecutor();
        if (executor == null) return;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    SQLiteStatement sqLiteStatement = chunkTable.getUpdateStatement();
                    //防止其他线程已经在执行中的导致错误
                    synchronized (sqLiteStatement) {
                        ContentValues cv = new ContentValues();
                        cv.put("chunkIndex", newIndex);
                        // For example (downloadId 12, oldIndex 2, hostChunkIndex 0, newIndex 5)
                        // sets chunkIndex to 5 on the row keyed 12, 2, 0; if no row matches,
                        // nothing changes.
                        database.update("downloadChunk", cv, "_id = ? AND chunkIndex = ? AND hostChunkIndex = ?"
                                , new String[]{Integer.toString(downloadId), Integer.toString(oldIndex), Integer.toString(hostChunkIndex)});
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
