/*
 * Presents the download API to a process whose downloads run in a separate service, and chooses
 * per call between the remote service interface and an in-process LocalDownloadManager. The
 * independent-service binder is fetched at construction and given this object as its multi-process
 * API. onServiceConnected stores the remote interface and unbindService clears it, and that
 * volatile field decides the routing branch of most methods. While bound, calls go over IPC, and a
 * RemoteException is printed and turned into a default: null, false, 0, or -1 for getTaskState.
 * While unbound, some calls fall back to the local manager and the rest do nothing or return those
 * defaults. Enqueue, remove, service stop and listener removal go through the binder whether or
 * not the remote interface is set.
 */
package com.ss.android.socialbase.downloader.impls;

import android.app.Notification;
import android.os.IBinder;
import android.os.RemoteException;

import com.ss.android.socialbase.downloader.listener.DownloadListener;
import com.ss.android.socialbase.downloader.listener.DownloadTaskConfig;
import com.ss.android.socialbase.downloader.listener.TaskConfigInfo;
import com.ss.android.socialbase.downloader.listener.TaskDetailInfo;
import com.ss.android.socialbase.downloader.downloader.DownloadApi;
import com.ss.android.socialbase.downloader.downloader.DownloadCacheSync;
import com.ss.android.socialbase.downloader.downloader.DownloadManager;
import com.ss.android.socialbase.downloader.downloader.DownloadRegistry;
import com.ss.android.socialbase.downloader.downloader.DownloadServiceInterface;
import com.ss.android.socialbase.downloader.downloader.IndependentProcessDownloadService;
import com.ss.android.socialbase.downloader.downloader.MultiProcessDownloadApi;
import com.ss.android.socialbase.downloader.downloader.ServiceBinder;
import com.ss.android.socialbase.downloader.model.DownloadChunk;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;
import com.ss.android.socialbase.downloader.util.AidlAdapters;
import com.ss.android.socialbase.downloader.util.DownloadUtils;

import java.util.List;

public class MultiProcessDownloadManager implements DownloadApi, MultiProcessDownloadApi
{
    private static final String TAG = "o";

    /**
     * In-process fallback used while no remote interface is set.
     */
    private DownloadApi localDownloader;

    /**
     * Independent-process binder; it handles enqueue, remove, service stop and listener removal.
     */
    private ServiceBinder<IndependentProcessDownloadService> serviceManager;

    /**
     * Set by onServiceConnected and cleared by unbindService; null means unbound. It is volatile
     * so a binding made on one thread is seen by calls on other threads.
     */
    private volatile DownloadServiceInterface remoteManager;

    public MultiProcessDownloadManager()
    {
        this.localDownloader = new LocalDownloadManager();
        this.serviceManager = DownloadManager.getIndependentServiceBinder();
        serviceManager.setMultiProcessApi(this);
    }

    @Override
    public final int generateTaskId(String downloadUrl, String savePath)
    {
        return DownloadManager.generateTaskId(downloadUrl, savePath);
    }

    @Override
    public final List<DownloadInfo> getTaskInfos(String taskKey)
    {
        if (remoteManager == null)
        {
            return localDownloader.getTaskInfos(taskKey);
        }
        try
        {
            return remoteManager.getTaskInfos(taskKey);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final void pauseAll()
    {
        // No local fallback: while unbound, pausing all tasks is a no-op, and cancelTask below
        // behaves the same way.
        if (remoteManager == null)
        {
            return;
        }

        try
        {
            remoteManager.pauseAll();
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void cancelTask(int downloadId)
    {
        if (remoteManager == null)
        {
            return;
        }
        try
        {
            remoteManager.cancelTask(downloadId);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean saveTask(DownloadInfo downloadInfo)
    {

        if (remoteManager == null)
        {
            // While unbound, the local downloader's result is returned. When bound, the remote
            // result is returned, or false if the remote call throws.
            return localDownloader.saveTask(downloadInfo);
        }
        try
        {
            // The remote result is passed on
            return remoteManager.saveTask(downloadInfo);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }

        return false;
    }

    @Override
    public final void dispatchEvent(int eventCode, int params)
    {
        // Events go only to the remote side and are dropped while unbound.
        if (remoteManager != null)
        {
            try
            {
                remoteManager.dispatchEvent(eventCode, params);
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void updateSegment(int downloadId, int curBytes, int endBytes, int status)
    {
        // Segment and progress writes are applied to the local repository while unbound, and go
        // over IPC otherwise.
        if (remoteManager == null)
        {
            localDownloader.updateSegment(downloadId, curBytes, endBytes, status);
            return;
        }
        try
        {
            remoteManager.updateSegment(downloadId, curBytes, endBytes, status);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void updateSegmentProgress(int downloadId, int preProgress, int segmentIndex, long progressBytes)
    {
        if (remoteManager == null)
        {
            localDownloader.updateSegmentProgress(downloadId, preProgress, segmentIndex, progressBytes);
            return;
        }
        try
        {
            remoteManager.updateSegmentProgress(downloadId, preProgress, segmentIndex, progressBytes);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void updateTaskProgress(int downloadId, int segmentIndex, long addBytes)
    {
        if (remoteManager == null)
        {
            localDownloader.updateTaskProgress(downloadId, segmentIndex, addBytes);
            return;
        }
        try
        {
            remoteManager.updateTaskProgress(downloadId, segmentIndex, addBytes);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void showNotification(int notificationId, Notification notification)
    {
        if (remoteManager == null)
        {
            localDownloader.showNotification(notificationId, notification);
            return;
        }
        try
        {
            remoteManager.showNotification(notificationId, notification);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void setDownloadSetting(int downloadId, DownloadTaskConfig config)
    {
        if (remoteManager == null)
        {
            return;
        }
        try
        {

            // AidlAdapters converts the config into a form the binder interface accepts before it
            // crosses the process boundary. While unbound, the setting is not applied anywhere.
            remoteManager.setDownloadSetting(downloadId, AidlAdapters.toRemoteDownloadListener(config, true));
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void setTaskDetail(int processKey, TaskDetailInfo detailInfo)
    {
        if (remoteManager != null)
        {
            try
            {
                // TaskDetailInfo is likewise converted before the remote call.
                remoteManager.setTaskDetail(processKey, AidlAdapters.toRemoteTaskChannel(detailInfo));
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void setSegments(int processKey, List<DownloadChunk> contents)
    {
        if (remoteManager == null)
        {
            return;
        }
        try
        {
            // Unlike saveSegment and updateSegments, setSegments has no local fallback.
            remoteManager.setSegments(processKey, contents);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void setTaskEnabled(int taskId, boolean enabled)
    {
        if (remoteManager == null)
        {
            return;
        }
        try
        {
            remoteManager.setTaskEnabled(taskId, enabled);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void onServiceConnected(IBinder service)
    {
        // The field is assigned before the listener below is registered. registerCallback forwards
        // only when remoteManager is non-null, so without this order the listener would be
        // dropped.
        remoteManager = DownloadServiceInterface.Stub.asInterface(service);
        if (DownloadUtils.shouldSyncSegments())
        {
            // When segment syncing is enabled, a listener is registered with the remote service so
            // that each event carrying a task id triggers a resync of that task.
            this.registerCallback(new DownloadListener()
            {
                @Override
                public final void onEvent(int processKey)
                {
                    // For each reported id, the sync helper is initialised with the main
                    // downloader cache and the id is synced before the segment copy. A null
                    // in-process list skips the copy. The list is converted with
                    // DownloadUtils.convertChunks before it is written.
                    DownloadCacheSync.init(DownloadManager.getMainDownloaderCache());
                    DownloadCacheSync.sync(processKey);
                    // Hand the in-process segment list over to the independent process handler
                    List<DownloadChunk> segmentContents = SegmentCache.getDownloadApi(false).getSegmentList(processKey);
                    if (segmentContents != null) {
                        List<DownloadChunk> segmentContents1 = DownloadUtils.convertChunks(segmentContents);
                        SegmentCache.getDownloadApi(true).setSegments(processKey, segmentContents1);
                    }
                }
            });
        }
    }

    @Override
    public final void registerCallback(DownloadListener callback)
    {
        if (remoteManager != null)
        {
            try
            {
                // The local listener is wrapped for IPC. While unbound, the registration is
                // dropped, not queued.
                remoteManager.registerCallback(AidlAdapters.toLocalVoidCallback(callback));
            } catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void saveSegment(DownloadChunk contentInfo)
    {
        if (remoteManager == null)
        {
            localDownloader.saveSegment(contentInfo);
            return;
        }

        try
        {
            remoteManager.saveSegment(contentInfo);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void enqueueTask(DownloadTask task)
    {
        // A null task is ignored. Enqueueing goes through the binder, so it works before the
        // remote interface is set.
        if (task == null) return;
        if (serviceManager != null)
        {
            serviceManager.enqueueTask(task);
        }
    }

    @Override
    public final void setDownloadUrls(List<String> contents)
    {
        if (remoteManager == null)
        {
            localDownloader.setDownloadUrls(contents);
            return;
        }
        try
        {
            remoteManager.setDownloadUrls(contents);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void setPolicy(boolean supportCache, boolean concurrent)
    {
        if (remoteManager == null)
        {
            // The local manager gets both flags; the remote call takes only the second.
            localDownloader.setPolicy(supportCache, concurrent);
            return;
        }
        try
        {
            remoteManager.setPolicy(concurrent);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final DownloadInfo getDownloadInfo(String fileName, String filePath)
    {
        // The id is rebuilt from name and path, and the lookup then follows getTaskInfoById's
        // routing.
        return getTaskInfoById(DownloadManager.generateTaskId(fileName, filePath));
    }

    @Override
    public final List<DownloadInfo> getDownloadInfos(String fileName)
    {
        if (remoteManager == null)
        {
            return localDownloader.getDownloadInfos(fileName);
        }
        try
        {
            return remoteManager.getDownloadInfos(fileName);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final void resumeTask(int downloadId)
    {
        if (remoteManager == null)
        {
            localDownloader.resumeTask(downloadId);
            return;
        }
        try
        {
            remoteManager.resumeTask(downloadId);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void unregisterTask(DownloadInfo downloadInfo)
    {
    }

    @Override
    public final void setTaskSetting(int id, DownloadTaskConfig config)
    {
        if (remoteManager == null)
        {
            return;
        }
        try
        {
            remoteManager.setTaskSetting(id, AidlAdapters.toRemoteDownloadListener(config, true));
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void updateSegments(int downloadId, List<DownloadChunk> contentList)
    {
        if (remoteManager == null)
        {
            localDownloader.updateSegments(downloadId, contentList);
            return;
        }
        try
        {
            remoteManager.updateSegments(downloadId, contentList);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void removeTask(DownloadTask task)
    {
        if (task == null) return;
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
        if (remoteManager == null)
        {
            return localDownloader.getUnfinishedTasks(fileName);
        }
        try
        {
            return remoteManager.getUnfinishedTasks(fileName);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final void stopService()
    {
        if (serviceManager != null)
        {
            // Stopping the service is delegated to the binder, not to the remote interface.
            serviceManager.stopService();
        }
    }

    @Override
    public final boolean isDownloading(int downloadId)
    {
        if (remoteManager == null)
        {
            // While unbound, this reports false rather than asking the local manager.
            return false;
        }
        try
        {
            return remoteManager.isDownloading(downloadId);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final boolean updateTask(DownloadInfo downloadInfo)
    {
        if (remoteManager == null)
        {
            return localDownloader.updateTask(downloadInfo);
        }
        try
        {
            return remoteManager.updateTask(downloadInfo);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final boolean hasActiveTask()
    {
        if (remoteManager == null)
        {
            return localDownloader.hasActiveTask();
        }
        try
        {
            return remoteManager.hasActiveTask();
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final List<DownloadInfo> getCompletedTasks(String fileName)
    {
        if (remoteManager == null)
        {
            // Returns null while unbound; there is no local fallback.
            return null;
        }
        try
        {
            return remoteManager.getCompletedTasks(fileName);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final void deleteTask(int downloadId)
    {
        if (remoteManager == null)
        {
            return;
        }
        try
        {
            remoteManager.deleteTask(downloadId);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void clearAll()
    {
        if (remoteManager == null)
        {
            localDownloader.clearAll();
            return;
        }
        try
        {
            remoteManager.clearAll();
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void restartTask(int downloadId)
    {
        if (remoteManager == null)
        {
            return;
        }
        try
        {
            remoteManager.restartTask(downloadId);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final long getTaskSize(int downloadId)
    {
        if (remoteManager == null)
        {
            // Returns 0 while unbound, without the local manager's chunk summing.
            return 0;
        }
        try
        {
            return remoteManager.getTaskSize(downloadId);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public final boolean isServiceBound()
    {
        // True exactly when a remote interface is set.
        return remoteManager != null;
    }

    @Override
    public final int getTaskStatus(int downloadId)
    {
        if (remoteManager == null)
        {
            return 0;
        }
        try
        {
            return remoteManager.getTaskStatus(downloadId);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public final void unbindService()
    {
        // Only clears the reference, so later calls take their unbound branch.
        this.remoteManager = null;
    }

    @Override
    public final boolean isTaskPaused(int key)
    {
        if (remoteManager == null)
        {
            return false;
        }
        try
        {
            return remoteManager.isTaskPaused(key);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return false;
    }


    @Override
    public final DownloadInfo getTaskInfoById(int key)
    {
        if (remoteManager == null)
        {
            // While unbound, this reads the local manager's taskStore.
            return localDownloader.getTaskInfoById(key);
        }
        try
        {
            return remoteManager.getTaskInfoById(key);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final List<DownloadChunk> getSegmentList(int id)
    {
        if (remoteManager == null)
        {
            return localDownloader.getSegmentList(id);
        }
        try
        {
            return remoteManager.getSegmentList(id);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final void stopTask(int downloadId)
    {
        if (remoteManager == null)
        {
            localDownloader.stopTask(downloadId);
            return;
        }
        try
        {
            remoteManager.stopTask(downloadId);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void pauseTask(int downloadId)
    {
        if (remoteManager == null)
        {
            localDownloader.pauseTask(downloadId);
            return;
        }
        try
        {
            remoteManager.pauseTask(downloadId);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void retryTask(int downloadId)
    {
        if (remoteManager == null)
        {
            return;
        }
        try
        {
            remoteManager.retryTask(downloadId);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void restoreTask(int downloadId)
    {
        if (remoteManager == null)
        {
            return;
        }
        try
        {
            remoteManager.restoreTask(downloadId);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void removeServiceListener(int key)
    {
        if (serviceManager != null)
        {
            // Listener removal goes to the binder regardless of binding state.
            serviceManager.removeServiceListener(key);
        }
    }

    @Override
    public final boolean isTaskInProgress(int downloadId)
    {
        if (remoteManager == null)
        {
            return false;
        }
        try
        {
            return remoteManager.isTaskInProgress(downloadId);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final int getTaskState(int downloadId)
    {
        if (remoteManager == null)
        {
            // While unbound, the state comes from the registry's record for the independent
            // process. A failed remote call returns -1, unlike the 0 that getTaskStatus uses.
            return DownloadRegistry.getInstance().getIndependentTaskState(downloadId);
        }
        try
        {
            return remoteManager.getTaskState(downloadId);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return -1;
    }

    @Override
    public final boolean isTaskSuccessful(int downloadId)
    {
        if (remoteManager == null)
        {
            return localDownloader.isTaskSuccessful(downloadId);
        }
        try
        {
            return remoteManager.isTaskSuccessful(downloadId);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final void removeSegments(int downloadId)
    {
        if (remoteManager == null)
        {
            localDownloader.removeSegments(downloadId);
            return;
        }
        try
        {
            remoteManager.removeSegments(downloadId);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final boolean isTaskExisting(int downloadId)
    {
        if (remoteManager == null)
        {
            return localDownloader.isTaskExisting(downloadId);
        }
        try
        {
            return remoteManager.isTaskExisting(downloadId);
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final TaskDetailInfo getTaskSetting(int key)
    {
        if (remoteManager == null)
        {
            return null;
        }
        try
        {
            // The remote result is converted back to the local type. It is null while unbound or
            // when the call fails.
            return AidlAdapters.toLocalTaskInfo(remoteManager.getTaskSetting(key));
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final TaskConfigInfo getTaskConfig(int key)
    {
        if (remoteManager == null)
        {
            return null;
        }
        try
        {
            // Converted back the same way as getTaskSetting, with null for the unbound and failure
            // cases.
            return AidlAdapters.toLocalTaskConfig(remoteManager.getTaskConfig(key));
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
        return null;
    }

}
