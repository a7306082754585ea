/*
 * Serves the download API inside the calling process by forwarding each call to one of three
 * collaborators taken from DownloadManager when the object is built. taskStore handles task
 * control and per-task settings, taskRepository holds stored task records and their segment lists,
 * and serviceManager enqueues and removes tasks, shows notifications and applies the policy flag.
 * Every call into taskStore or serviceManager checks for null first and then does nothing or
 * returns null, false or 0. The list getters and the size getter on taskRepository are guarded the
 * same way, and the other repository calls go straight through. Lookups by name and path turn
 * those into an id with DownloadManager.generateTaskId and reuse the id-based methods.
 */
package com.ss.android.socialbase.downloader.impls;

import android.app.Notification;

import com.ss.android.socialbase.downloader.listener.DownloadListener;
import com.ss.android.socialbase.downloader.listener.DownloadTaskConfig;
import com.ss.android.socialbase.downloader.listener.TaskConfigInfo;
import com.ss.android.socialbase.downloader.listener.TaskDetailInfo;
import com.ss.android.socialbase.downloader.downloader.DownloadApi;
import com.ss.android.socialbase.downloader.downloader.DownloadCache;
import com.ss.android.socialbase.downloader.downloader.DownloadManager;
import com.ss.android.socialbase.downloader.downloader.DownloadRegistry;
import com.ss.android.socialbase.downloader.downloader.ServiceBinder;
import com.ss.android.socialbase.downloader.exception.DownloadError;
import com.ss.android.socialbase.downloader.log.DownloadLogger;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;
import com.ss.android.socialbase.downloader.notifier.DownloadCallbackNotifier;
import com.ss.android.socialbase.downloader.util.DownloadUtils;

import java.util.Iterator;
import java.util.List;

public final class LocalDownloadManager implements DownloadApi
{
    /**
     * Task controller used for pause, resume, cancel, status and per-task settings; every use is
     * null-checked.
     */
    private final BaseDownloadCache taskStore;

    /**
     * Store of task records and segment lists; only some callers null-check it before use.
     */
    private final DownloadCache taskRepository;

    /**
     * Binder chosen by the constructor flag; it carries enqueue, remove, notification and policy
     * calls.
     */
    private final ServiceBinder serviceManager;

    public LocalDownloadManager()
    {
        // Defaults to the regular binder rather than the independent-process one.
        this(false);
    }

    public LocalDownloadManager(boolean isIndependentDownloadService)
    {
        // Each collaborator reference is read once and kept in a final field, so a later
        // replacement inside DownloadManager does not reach this instance.
        this.taskStore = DownloadManager.getBaseDownloadCache();
        this.taskRepository = DownloadManager.getDownloadCache();
        // true selects the independent-process binder, false the regular one.
        this.serviceManager = (!isIndependentDownloadService ? DownloadManager.getServiceBinder() : DownloadManager
                .getIndependentServiceBinder());
    }

    @Override
    public final int generateTaskId(String url, String savePath)
    {
        return DownloadManager.generateTaskId(url, savePath);
    }

    @Override
    public final List<DownloadInfo> getTaskInfos(String fileName)
    {
        if (taskRepository != null)
        {
            // The repository result is returned as is.
            return taskRepository.getTaskInfos(fileName);
        }
        return null;
    }

    @Override
    public final void pauseAll()
    {
        if (taskStore != null)
        {
            taskStore.pauseAll();
        }
    }

    @Override
    public final void cancelTask(int downloadId)
    {
        if (taskStore != null)
        {
            taskStore.cancelTask(downloadId);
        }
    }

    @Override
    public final boolean saveTask(DownloadInfo info)
    {
        if (info == null)
        {
            return false;
        }
        // The file check uses the task's status, save path and name. Only when it passes is the
        // task stopped, and the same result is returned. A null info returns false without any
        // check.
        boolean success = DownloadUtils.checkDownloadFile(info.getStatus(), info.savePath, info.name);
        if (success)
        {
            stopTask(info.getId());
        }
        return success;
    }

    @Override
    public final void dispatchEvent(int type, int params)
    {
        // Only event type 1 is forwarded: params goes to each non-null registered listener in list
        // order. Any other type, or a null listener list, does nothing.
        if (DownloadManager.getDownloadListeners() != null && type == 1)
        {
            DownloadListener callback;
            for (Iterator<DownloadListener> it = DownloadManager.getDownloadListeners().iterator(); it
                    .hasNext(); )
            {
                if ((callback = it.next()) != null)
                {
                    callback.onEvent(params);
                }
            }
        }
    }

    @Override
    public final void updateSegment(int downloadId, int preDownloadSize, int curBytes, int
            status)
    {
        taskRepository.updateSegment(downloadId, preDownloadSize, curBytes, status);
    }

    @Override
    public final void updateSegmentProgress(int downloadId, int preProgress, int
            segmentIndex, long progressBytes)
    {
        taskRepository.updateSegmentProgress(downloadId, preProgress, segmentIndex, progressBytes);
    }

    @Override
    public final void updateTaskProgress(int downloadId, int preProgress, long addBytes)
    {
        taskRepository.updateTaskProgress(downloadId, preProgress, addBytes);
    }

    @Override
    public final void showNotification(int notificationId, Notification notification)
    {
        if (serviceManager != null)
        {
            serviceManager.showNotification(notificationId, notification);
        }

    }

    @Override
    public final void setDownloadSetting(int id, DownloadTaskConfig config)
    {
        if (taskStore != null)
        {
            taskStore.setDownloadSetting(id, config);
        }
    }

    @Override
    public final void setTaskDetail(int id, TaskDetailInfo detailInfo)
    {
        if (taskStore != null)
        {
            taskStore.setTaskDetail(id, detailInfo);
        }
    }

    @Override
    public final void setSegments(int id, List<DownloadChunk> contentInfos)
    {
        taskRepository.setSegments(id, contentInfos);
    }

    @Override
    public final void setTaskEnabled(int id, boolean enabled)
    {
        // Enablement is kept in the shared registry singleton, not in taskStore or taskRepository.
        DownloadRegistry.getInstance().setTaskEnabled(id, enabled);
    }

    @Override
    public final void registerCallback(DownloadListener callback)
    {
        DownloadManager.addDownloadListener(callback);
    }


    @Override
    public final void saveSegment(DownloadChunk content)
    {
        taskRepository.saveSegment(content);
    }

    @Override
    public final void enqueueTask(DownloadTask task)
    {
        // Without a binder the task cannot be queued. Its listener instead gets error 1003
        // together with the task's current status, or 0 when the task has no info. A null task is
        // dropped without notice.
        if (serviceManager != null)
        {
            serviceManager.enqueueTask(task);
        }
        else if (task != null)
        {
            DownloadCallbackNotifier.notifyError(task.listener, task.downloadInfo, new
                    DownloadError(1003,
                    "downloadServiceHandler is null"), (task.downloadInfo != null ? task.downloadInfo.getStatus() : 0));
        }
    }

    @Override
    public final void setDownloadUrls(List<String> downloadUrlList)
    {
        if (taskStore != null)
        {
            taskStore.setDownloadUrls(downloadUrlList);
        }
    }

    @Override
    public final void setPolicy(boolean isDbLazy, boolean canceledOnTargetRemove)
    {
        if (serviceManager != null)
        {
            // Only the second flag is passed to the binder.
            serviceManager.setPolicy(canceledOnTargetRemove);
        }
    }

    @Override
    public final DownloadInfo getDownloadInfo(String fileName, String dir)
    {
        // The id is rebuilt from name and directory, so the result matches getTaskInfoById for
        // that id and is read from taskStore, not taskRepository.
        return getTaskInfoById(DownloadManager.generateTaskId(fileName, dir));
    }

    @Override
    public final List<DownloadInfo> getDownloadInfos(String fileName)
    {
        if (taskRepository != null)
        {
            return taskRepository.getDownloadInfos(fileName);
        }
        return null;
    }

    @Override
    public final void resumeTask(int downloadId)
    {
        if (taskStore != null)
        {
            taskStore.resumeTask(downloadId);
        }
    }

    @Override
    public final void unregisterTask(DownloadInfo downloadInfo)
    {
        taskRepository.unregisterTask(downloadInfo);
    }

    @Override
    public final void setTaskSetting(int id, DownloadTaskConfig config)
    {
        if (taskStore != null)
        {
            taskStore.setTaskSetting(id, config);
        }
    }

    @Override
    public final void updateSegments(int downloadId, List<DownloadChunk> content)
    {
        taskRepository.updateSegments(downloadId, content);
    }

    @Override
    public final void removeTask(DownloadTask task)
    {
        if (serviceManager != null)
        {
            serviceManager.removeTask(task);
        }
    }

    @Override
    public final boolean isRunning()
    {
        return DownloadManager.isRunning();
    }

    @Override
    public final List<DownloadInfo> getUnfinishedTasks(String fileName)
    {
        if (taskRepository != null)
        {
            return taskRepository.getUnfinishedTasks(fileName);
        }
        return null;
    }

    @Override
    public final void stopService()
    {
    }

    @Override
    public final boolean isDownloading(int downloadId)
    {
        if (taskStore != null)
        {
            return taskStore.isDownloading(downloadId);
        }
        return false;
    }

    @Override
    public final boolean updateTask(DownloadInfo downloadInfo)
    {
        return taskRepository.updateTask(downloadInfo);
    }

    @Override
    public final boolean hasActiveTask()
    {
        return taskRepository.hasActiveTask();
    }

    @Override
    public final List<DownloadInfo> getCompletedTasks(String fileName)
    {
        // Completed tasks are read from taskStore, while the other list getters read
        // taskRepository.
        if (taskStore != null)
        {
            return taskStore.getCompletedTasks(fileName);
        }
        return null;
    }

    @Override
    public final void deleteTask(int downloadId)
    {
        if (taskStore != null)
        {
            taskStore.deleteTask(downloadId);
        }
    }

    @Override
    public final void clearAll()
    {
        taskRepository.clearAll();
    }

    @Override
    public final void restartTask(int downloadId)
    {
        if (taskStore != null)
        {
            taskStore.restartTask(downloadId);
        }
    }

    @Override
    public final long getTaskSize(int downloadId)
    {
        // Returns 0 when the repository or the task record is missing.
        if (taskRepository == null) return 0;
        DownloadInfo downloadInfo = taskRepository.getDownloadInfo(downloadId);
        if (downloadInfo == null) return 0;
        int chunkCount = downloadInfo.chunkCount;
        // With zero or one chunk, the record's own downloaded byte count is the answer.
        if (chunkCount <= 1)
        {
            return downloadInfo.getDownloadedBytes();
        }
        // Multi-chunk tasks are summed only when every chunk is known
        List<DownloadChunk> chunkList = taskRepository.getSegmentList(downloadId);
        // For example, chunkCount 3 with three stored segments sums all three. If only two are
        // stored, the size is reported as 0 rather than as a partial sum.
        if (chunkList != null && chunkList.size() == chunkCount)
        {
            return DownloadUtils.sumDownloadedBytes(chunkList);
        }
        return 0;
    }

    @Override
    public final boolean isServiceBound()
    {
        // The in-process manager has no remote binding; the multi-process manager reports its own
        // binding state instead.
        return false;
    }

    @Override
    public final int getTaskStatus(int downloadId)
    {
        // 0 is returned both for a missing store and for an unknown id.
        if (taskStore == null) return 0;
        DownloadInfo downloadInfo = taskStore.getTaskInfoById(downloadId);
        if (downloadInfo == null) return 0;
        return downloadInfo.getStatus();
    }

    @Override
    public final boolean isTaskPaused(int downloadId)
    {
        if (taskStore != null)
        {
            return taskStore.isTaskPaused(downloadId);
        }
        return false;
    }

    @Override
    public final DownloadInfo getTaskInfoById(int downloadId)
    {
        if (taskStore != null)
        {
            return taskStore.getTaskInfoById(downloadId);
        }
        return null;
    }

    @Override
    public final List<DownloadChunk> getSegmentList(int downloadId)
    {
        return taskRepository.getSegmentList(downloadId);
    }

    @Override
    public final void stopTask(int downloadId)
    {
        if (taskStore != null)
        {
            taskStore.stopTask(downloadId);
        }
    }

    @Override
    public final void pauseTask(int downloadId)
    {
        if (taskStore != null)
        {
            taskStore.pauseTask(downloadId);
        }
    }

    @Override
    public final void retryTask(int downloadId)
    {
        if (taskStore != null)
        {
            taskStore.retryTask(downloadId);
        }
    }

    @Override
    public final void restoreTask(int downloadId)
    {
        if (taskStore != null)
        {
            taskStore.restoreTask(downloadId);
        }
    }

    @Override
    public final void removeServiceListener(int listenerId)
    {
        DownloadLogger.log(listenerId);
    }

    @Override
    public final boolean isTaskInProgress(int downloadId)
    {
        if (taskStore != null)
        {
            return taskStore.isTaskInProgress(downloadId);
        }
        return false;
    }

    @Override
    public final int getTaskState(int downloadId)
    {
        // Task state comes from the process-wide registry, not from taskStore.
        return DownloadRegistry.getInstance().getTaskState(downloadId);
    }

    @Override
    public final boolean isTaskSuccessful(int downloadId)
    {
        return taskRepository.isTaskSuccessful(downloadId);
    }

    @Override
    public final void removeSegments(int downloadId)
    {
        taskRepository.removeSegments(downloadId);
    }

    @Override
    public final boolean isTaskExisting(int downloadId)
    {
        return taskRepository.isTaskExisting(downloadId);
    }

    @Override
    public final TaskDetailInfo getTaskSetting(int id)
    {
        if (taskStore != null)
        {
            return taskStore.getTaskSetting(id);
        }
        return null;
    }

    @Override
    public final TaskConfigInfo getTaskConfig(int id)
    {
        if (taskStore != null)
        {
            return taskStore.getTaskConfig(id);
        }
        return null;
    }
}
