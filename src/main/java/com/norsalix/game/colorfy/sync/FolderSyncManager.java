/*
 * Keeps a local folder in step with a source folder, either an http(s) URL or an app assets path.
 * It compares the "Resource" entries of the source's index.json against a stored copy and moves
 * only the entries whose values changed. A remote sync runs in two stages: a background download
 * of the index and the changed files into a folder under cacheDir/temp, with the changed names
 * stored through SpUtils. A later restoreLastSync then copies or unzips those files into the
 * picture root. An asset sync compares and copies in one call. Each sync call stores a
 * SyncListener and a ListCallback; notifyResult reports to both, the callback is nulled after each
 * use, and reset then cancels in-flight downloads.
 */
package com.norsalix.game.colorfy.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.talsaria.download.FileDownloadTask;
import com.talsaria.download.MultiFileDownloader;
import com.talsaria.logging.RecordLogger;
import com.talsaria.util.FileUtils;
import com.talsaria.util.JsonUtils;
import com.talsaria.util.SpUtils;
import com.talsaria.util.ThreadUtils;
import com.tormerio.app.framework.AppContext;
import com.tormerio.app.utils.AppVersion;
import com.tormerio.commons.config.ConfigReader;
import com.norsalix.game.colorfy.model.picture.PictureFiles;
import com.norsalix.game.colorfy.stats.EventLogger;

import net.vallara.common.utils.HttpError;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class FolderSyncManager {
    /**
     * Cache root for remote downloads: cacheDir plus "/temp/", resolved once when the class loads;
     * getCachePath appends a per-source folder name.
     */
    private static final String tempDir = AppContext.getContext().getCacheDir() + "/temp/";
    /**
     * Minimum age in seconds of the last remote sync before isSyncExpired reports true; read once
     * from config at class load.
     */
    public static final int folderSyncInterval = ConfigReader.getInt(0, new String[]{"Application", "Description", "Folder_Sync_Interval"});

    /**
     * The in-flight index download and the file downloader are held in fields so a newer sync, or
     * reset, can cancel them before they are replaced.
     */
    FileDownloadTask indexTask;
    /**
     * Set when the first-session timer fires; passed to the SyncListener on every later
     * notifyResult.
     */
    private boolean timedOut;
    private SyncListener syncListener;
    private ListCallback resultCallback;
    MultiFileDownloader fileDownloader;
    private final String cacheFolderName = "CGFile";

    /**
     * Where content is read from: Remote and NULL read plain files on disk, Assets reads from the
     * app's assets; NULL is used for the stored old index.
     */
    enum SourceType {Remote, Assets, NULL}

    /**
     * Receives the file list for a sync; it is cleared after each delivery and may receive null.
     */
    public interface ListCallback {
        void onResult(List<String> files);
    }

    /**
     * Receives the final outcome; timeout reflects whether the first-session timer had already
     * fired.
     */
    public interface SyncListener {
        void onSyncComplete(boolean timeout, boolean success, List<String> fileList);
    }

    /**
     * @param folderUrl assets 目录或 URL，必须以 file:///android_asset/ 或 http(s):// 开头
     */
    public final List<String> sync(String folderUrl, String aliasName, SyncListener syncListener, ListCallback listCallback) {
        // Both listeners are stored before dispatching because the helpers and the asynchronous
        // callbacks report through these fields. The prefix decides the branch; any other scheme
        // reports failure at once and returns null.
        this.syncListener = syncListener;
        this.resultCallback = listCallback;

        List<String> assetFolderList = null;
        if (folderUrl.startsWith("http://") || folderUrl.startsWith("https://")) {
            assetFolderList = syncFolder(folderUrl, aliasName);
        } else if (folderUrl.startsWith("file:///android_asset/")) {
            assetFolderList = syncAssets(folderUrl, aliasName);
        } else {
            notifyResult(false, null);
        }

        return assetFolderList;
    }

    private List<String> syncFolder(final String folderUrl, final String aliasName) {
        List<String> list;
        // On the first session after install there is no earlier sync to replay, so the list stays
        // null and the callback waits for notifyResult or the timer, whichever comes first.
        if (AppVersion.isFirstSessionSinceInstallation()) {
            // 超时后以 null 回调
            int timeout = ConfigReader.getInt(4, new String[]{"Application", "FolderSync_timeout"}) * 1000;
            HandlerThread timerThread = new HandlerThread("timer");
            timerThread.start();
            Handler handler = new Handler(timerThread.getLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The timer runs on its own looper, but the flag change and the callback are
                    // moved to the main thread.
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            timedOut = true;
                            // Nulling the callback after delivery keeps a later notifyResult from
                            // invoking it again.
                            if (resultCallback != null) {
                                resultCallback.onResult(null);
                                resultCallback = null;
                            }
                        }
                    });
                }
            }, timeout);
            list = null;
        } else {
            // 离线回调
            list = restoreLastSync(aliasName);
            // Later sessions first replay the file list that a previous remote sync finished
            // downloading, copying it from the cache into the picture root, and hand the result to
            // the callback right away.
            if (resultCallback != null) {
                resultCallback.onResult(list);
                resultCallback = null;
            }
        }

        // No network work is done when the last recorded sync is newer than folderSyncInterval or
        // when no alias names the local baseline; the listener still gets success with a null
        // list.
        if (!isSyncExpired() || TextUtils.isEmpty(aliasName)) {
            notifyResult(true, null);
            return list;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Cleared before any download so an interrupted sync is not replayed by
                // restoreLastSync; in this class only a completed file download sets it back to
                // true.
                SpUtils.putBoolean("last_folder_sync_finished", false);

                if (indexTask != null) {
                    indexTask.cancel();
                }

                // Example: an alias of "a/b/" downloads folderUrl + "index.json" to
                // cacheDir/temp/b/index.json.
                final String path = getCachePath(aliasName);
                indexTask = new FileDownloadTask(folderUrl + "index.json", path + "index.json");
                // 取出上次保存的 ETag 和 If-Modified-Since 设置到请求头
                FileDownloadTask task = indexTask;
                // Conditional headers saved per index URL let the server answer without a new
                // body. If either key is absent, the JSON read throws and is only logged, so the
                // request may carry just the first header.
                String savedHeaders = SpUtils.getStringInFile("cg_folder_sync", task.request.getUrl(), "");
                if (!TextUtils.isEmpty(savedHeaders)) {
                    try {
                        JSONObject jsonObject = new JSONObject(savedHeaders);
                        task.request.setHeader("If-Modified-Since", jsonObject.getString("If-Modified-Since"));
                        task.request.setHeader("If-None-Match", jsonObject.getString("If-None-Match"));
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
                indexTask.callback = new FileDownloadTask.Callback() {
                    @Override
                    public void onSuccess(boolean isNewCreated) {
                        // A freshly created index means every other cached file is deleted;
                        // otherwise the skip-if-exists check below would keep old copies under
                        // changed names.
                        if (isNewCreated) {
                            FileUtils.deleteFilesMatching(new File(path), new FilenameFilter() {
                                @Override
                                public boolean accept(File dir, String name) {
                                    return !name.equals("index.json");
                                }
                            });
                        }
                        // Compares the cached new index with the local baseline at aliasName +
                        // "index.json", then drops any name that would resolve outside the cache
                        // folder, such as "../x".
                        final ArrayList<String> modifiedFiles = getModifiedFiles(indexTask.localPath, aliasName + "index.json", SourceType.Remote);
                        if (modifiedFiles != null) {
                            for (Iterator<String> it = modifiedFiles.iterator(); it.hasNext(); ) {
                                if (!isInsideFolder(path, it.next())) {
                                    it.remove();
                                }
                            }
                        }
                        // Only missing files are queued, so files already cached by an earlier
                        // partial run are reused, while modifiedFiles still lists every changed
                        // name.
                        if (modifiedFiles != null && modifiedFiles.size() > 0) {
                            final HashMap<String, String> downloads = new HashMap<String, String>();
                            for (String file : modifiedFiles) {
                                String remoteUrl = folderUrl + file;
                                String localPath = path + file;
                                // 缓存中已有的文件不再下载
                                File localFile = new File(localPath);
                                if (!localFile.exists()) {
                                    downloads.put(remoteUrl, localPath);
                                }
                            }

                            // Downloader setup and start happen on the main looper, and a previous
                            // downloader is cancelled before the field is replaced.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (fileDownloader != null) {
                                        fileDownloader.cancel();
                                    }
                                    fileDownloader = new MultiFileDownloader(downloads);
                                    fileDownloader.listener = new MultiFileDownloader.Listener() {
                                        @Override
                                        public void onComplete(boolean isSuccessful) {
                                            // On success the changed names are stored joined with
                                            // "@" and the finished flag is set; restoreLastSync
                                            // reads both later to copy the files out of the cache
                                            // into place.
                                            if (isSuccessful) {
                                                if (modifiedFiles != null && modifiedFiles.size() != 0) {
                                                    StringBuilder builder = new StringBuilder();
                                                    for (String file : modifiedFiles) {
                                                        builder.append(file);
                                                        builder.append("@");
                                                    }
                                                    SpUtils.putString("last_sync_file_list", builder.toString());
                                                    SpUtils.putBoolean("last_folder_sync_finished", true);
                                                }
                                                notifyResult(true, modifiedFiles);
                                            } else {
                                                notifyResult(false, null);
                                            }
                                        }
                                    };
                                    // 前 maxConcurrent 个任务立即开始下载，其余放入等待列表
                                    MultiFileDownloader downloader = fileDownloader;
                                    // Tasks are split by index. With maxConcurrent 3 and five
                                    // tasks, indices 0 to 2 go to runningTasks and each starts on
                                    // its own thread, while 3 and 4 go to pendingTasks. When tasks
                                    // is empty or null, the listener is called with success
                                    // directly, so the list is still recorded.
                                    if (downloader.tasks != null && !downloader.tasks.isEmpty()) {
                                        for (int i = 0; i < downloader.tasks.size(); i++) {
                                            (i < MultiFileDownloader.maxConcurrent.intValue() ? downloader.runningTasks : downloader.pendingTasks).add(downloader.tasks.get(i));
                                        }
                                        for (int i = 0; i < downloader.runningTasks.size(); i++) {
                                            new Thread(downloader.runningTasks.get(i)).start();
                                        }
                                    } else if (downloader.listener != null) {
                                        downloader.listener.onComplete(true);
                                    }
                                }
                            });

                            return;
                        }

                        // Reached when no changed names remain or the new index could not be read:
                        // the cache folder is dropped and success is reported with a null list.
                        FileUtils.deleteFile(path);
                        notifyResult(true, null);
                    }

                    @Override
                    public void onFailure(HttpError error) {
                        // A failed index download reports failure, and the finished flag stays
                        // false.
                        notifyResult(false, null);
                    }
                };
                indexTask.start();
            }
        }).start();

        // Returns at once with the offline list, or null on a first session; the download result
        // arrives only through the listeners.
        return list;
    }

    /**
     * Compares the asset folder's index.json with the copy last stored as aliasName +
     * "index_assets.json", then copies the changed entries from assets into aliasName, all on the
     * calling thread. Returns the changed names only when every copy succeeded, otherwise null.
     */
    private List<String> syncAssets(String assetsUrl, final String aliasName) {
        boolean result = false;
        ArrayList<String> modifiedFiles = new ArrayList<>();
        if (TextUtils.isEmpty(assetsUrl) || TextUtils.isEmpty(aliasName)) {
            RecordLogger.log("Error assets path.");
        } else {
            String assetsFolder = assetsUrl.split("file:///android_asset/")[1];
            String localFolder = aliasName;
            modifiedFiles = getModifiedFiles(assetsFolder + "index.json", localFolder + "index_assets.json", SourceType.Assets);
            if (modifiedFiles != null && modifiedFiles.size() != 0) {
                result = syncFiles(modifiedFiles, assetsFolder, localFolder, SourceType.Assets);
                // Clearing the remote finished flag makes restoreLastSync return null until a
                // later remote download completes.
                SpUtils.putBoolean("last_folder_sync_finished", false);
            }
        }

        // The log text separates an empty or unreadable diff from a failed copy.
        if (!result) {
            RecordLogger.log(modifiedFiles == null || modifiedFiles.size() == 0 ? "sync_assets_fail_because_modify_null" : "sync_assets_fail_because_move_file");
        }
        return result ? modifiedFiles : null;
    }

    /**
     * Order matters. The listener sees the timeout flag first, then a still-pending callback gets
     * the replay of the last remote download for the picture root, then reset drops the listener
     * and cancels downloads.
     */
    private void notifyResult(boolean isSuccess, List<String> fileList) {
        if (syncListener != null) {
            syncListener.onSyncComplete(timedOut, isSuccess, fileList);
        }
        if (resultCallback != null) {
            List<String> offlineModifiedSet = restoreLastSync(PictureFiles.getRootDir());
            resultCallback.onResult(offlineModifiedSet);
            resultCallback = null;
        }
        reset();
    }

    /**
     * resultCallback is not touched here; notifyResult clears it itself after use.
     */
    private void reset() {
        syncListener = null;
        if (indexTask != null) {
            indexTask.cancel();
        }
        if (fileDownloader != null) {
            fileDownloader.cancel();
        }
    }

    private static List<String> restoreLastSync(String sourceFolder) {
        if (!SpUtils.getBoolean("last_folder_sync_finished")) {
            return null;
        }

        boolean result = false;
        List<String> update = null;

        if (SpUtils.getBoolean("last_folder_sync_finished")) {
            String joinFiles = SpUtils.getString("last_sync_file_list", "");
            update = Arrays.asList(joinFiles.split("@"));
        }

        String cachePath = getCachePath(sourceFolder);
        if (update != null && update.size() > 0) {
            result = syncFiles(update, cachePath, PictureFiles.getRootDir(), SourceType.Remote);
            if (result) {
                // After a successful copy the stored list is emptied. A repeat call then splits ""
                // into one empty name, which isInsideFolder rejects, so that call returns null.
                SpUtils.putString("last_sync_file_list", "");
            }
        }

        return result ? update : null;
    }

    /**
     * Moves each named entry from src to dir, then the index, so the index in dir only advances
     * when every entry arrived. A rejected or failed name marks the result false, but the loop
     * continues, so the other entries are still moved. Names are appended to both folder strings
     * directly, so the folders are expected to end with a separator.
     */
    private static boolean syncFiles(List<String> fileArray, String src, String dir,
                                     SourceType type) {
        if (fileArray == null || fileArray.size() == 0) {
            return false;
        }
        boolean result = true;
        for (int i = 0; i < fileArray.size(); i++) {
            String name = fileArray.get(i);
            // Each name must resolve inside both folders, so an index key like "../x" cannot reach
            // outside src or dir.
            if (!isInsideFolder(src, name) || !isInsideFolder(dir, name)) {
                result = false;
                continue;
            }
            boolean transferred = transferFile(src + name, dir + name, type);
            result = result && transferred;
        }

        if (result) {
            result = transferFile(src + "index.json", dir + "index.json", type);
        }

        switch (type) {
            case Remote:
                if (result) {
                    // The timestamp is what isSyncExpired reads to throttle the next remote sync.
                    SpUtils.putLongInFile("cg_folder_sync", "sync_time_remote", System.currentTimeMillis());
                    FileUtils.deleteFile(src);  // 同步完成才删除缓存目录
                }
                break;
            case Assets:
                if (result) {
                    // Stores the asset index as index_assets.json, the baseline the next
                    // syncAssets compares against.
                    result = transferFile(src + "index.json", dir + "index_assets.json", type);
                }
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Entries whose path contains ".zip" are extracted into the parent folder of the destination;
     * other files are copied to the exact destination path.
     */
    private static boolean transferFile(String fromFile, String toFile, SourceType type) {
        switch (type) {
            case Remote:
                if (isZipFile(fromFile)) {
                    try {
                        return FileUtils.unzipFile(fromFile, new File(toFile).getParent());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // 解压失败时继续按 assets 方式处理
                } else {
                    return FileUtils.copyFile(fromFile, toFile);
                }
            case Assets:
                if (isZipFile(fromFile)) {
                    try {
                        return FileUtils.unzipAsset(fromFile, new File(toFile).getParent());
                    } catch (Exception e) {
                        // Asset unzip failures are logged with the exception message and reported
                        // as false rather than thrown.
                        RecordLogger.log("assets_unzip_" + e.getMessage());
                        return false;
                    }
                }
                return FileUtils.copyAssetToFile(fromFile, toFile);
            default:
                return false;
        }
    }

    /**
     * 封装 FileUtil 的 readFile
     */
    private static String readContent(String file, SourceType type) {
        // Remote and NULL both read from disk; only Assets reads through the app context's assets.
        switch (type) {
            case Remote:
            case NULL:
                return FileUtils.readFileText(file);
            case Assets:
                return FileUtils.readAssetText(AppContext.getContext(), file);
            default:
                return null;
        }
    }

    /**
     * 对比新旧索引文件的 Resource，返回有变动的文件列表；新索引读取为空时返回 null
     */
    static ArrayList<String> getModifiedFiles(String newFilePath, String oldFilePath, SourceType type) {
        // A key of the flattened "Resource" object counts as changed when its old value is
        // missing, empty or different. Example: new {a:1,b:2} against old {a:1,b:3} gives [b];
        // keys present only in the old index are not reported.
        String newFile = readContent(newFilePath, type);
        ArrayList<String> modifiedFiles = new ArrayList<>();
        if (TextUtils.isEmpty(newFile)) {
            RecordLogger.log("read_modify_file_empty_" + newFilePath);
            return null;
        }

        // The old index is always read from disk, whatever the source type of the new one.
        String oldFile = readContent(oldFilePath, SourceType.NULL);
        if (!TextUtils.isEmpty(oldFile)) {
            try {
                JSONObject newJo = new JSONObject(newFile).getJSONObject("Resource");
                JSONObject oldJo = new JSONObject(oldFile).getJSONObject("Resource");

                Map<String, String> newMap = JsonUtils.flattenJson(newJo);
                Map<String, String> oldMap = JsonUtils.flattenJson(oldJo);
                for (String key : newMap.keySet()) {
                    if (TextUtils.isEmpty(oldMap.get(key)) || !oldMap.get(key).equals(newMap.get(key))) {
                        modifiedFiles.add(key);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON error yields an empty list rather than null and is logged as an exception
                // event.
                modifiedFiles.clear();
                EventLogger.logException("get_modify_files_converted_json_error_" + type.name());
            }
        } else {
            // Without a stored old index, every key is treated as changed.
            try {
                JSONObject object = new JSONObject(newFile).getJSONObject("Resource");
                modifiedFiles.addAll(JsonUtils.flattenJson(object).keySet());
            } catch (JSONException e) {
                e.printStackTrace();
                modifiedFiles.clear();
                EventLogger.logException("get_modify_files_converted_json_error_" + type.name());
            }
        }

        return modifiedFiles;
    }

    /**
     * Example: a source of "a/b/" or "a/b/index.json" both map to cacheDir/temp/b/.
     */
    private static String getCachePath(String sourceFolder) {
        return tempDir + getFolderName(sourceFolder);
    }

    /**
     * Canonical paths resolve "..", so a name that resolves to the folder itself or outside it
     * fails, and an IOException also fails.
     */
    private static boolean isInsideFolder(String folder, String name) {
        if (name == null) {
            return false;
        }
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(folder + name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * A substring test, so ".zip" may appear anywhere in the path.
     */
    private static boolean isZipFile(String file) {
        return !TextUtils.isEmpty(file) && file.contains(".zip");
    }

    /**
     * A final segment containing a dot is treated as a file, and its parent's name is used
     * instead. Example: "x.json" has no parent, so getParentFile returns null, the call throws,
     * and the md5 of the whole string is used.
     */
    private static String getFolderName(String sourceFile) {
        String fileName;
        try {
            File file = new File(sourceFile);
            if (file.getName().contains(".")) {
                fileName = file.getParentFile().getName() + File.separator;
            } else {
                fileName = file.getName() + File.separator;
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileName = FileUtils.md5(sourceFile) + File.separator;
        }

        return fileName;
    }

    /**
     * Elapsed seconds since the recorded remote sync; with no record the stored time is 0, so the
     * current clock is far past any interval.
     */
    private static boolean isSyncExpired() {
        long lastSyncTime = SpUtils.getLongInFile("cg_folder_sync", "sync_time_remote", 0);
        long currentSyncTime = System.currentTimeMillis();
        long delta = (currentSyncTime - lastSyncTime) / 1000;
        long expiredTime = folderSyncInterval;
        return delta > expiredTime;
    }

    /**
     * Removes both stored baselines in the alias folder, so the next comparison has no old index
     * to diff against.
     */
    public static void deleteIndexFiles(String aliasName) {
        if (TextUtils.isEmpty(aliasName)) {
            return;
        }
        String localFolder = aliasName;
        FileUtils.deleteRecursively(new File(localFolder + "index_assets.json"));
        FileUtils.deleteRecursively(new File(localFolder + "index.json"));
    }
}
