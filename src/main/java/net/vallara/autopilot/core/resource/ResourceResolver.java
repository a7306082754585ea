/*
 * Downloads and locates resource files in a per-folder cache under the app cache directory,
 * through one shared instance. init must run first: it stores the Context that getResourceDir
 * needs and creates the dispatcher that downloadResources fills with ResourceTaskWrapper tasks
 * tagged with their folder. Each remote resource lives at a path built from the md5 of its url
 * plus the url's extension, so buildLocalPath, getLocalPath and DeleteResourcesTask all arrive at
 * the same file. cancel uses the folder tag to stop that folder's tasks and delete the folder.
 */
package net.vallara.autopilot.core.resource;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.vallara.autopilot.core.MainThread;
import net.vallara.autopilot.task.Task;
import net.vallara.autopilot.task.TaskCallback;
import net.vallara.autopilot.task.TaskDispatcher;
import net.vallara.autopilot.utils.ErrorInfo;
import net.vallara.autopilot.utils.Logger;
import net.vallara.autopilot.utils.Md5Utils;

public final class ResourceResolver {
    @SuppressLint("StaticFieldLeak")
    private static final ResourceResolver instance = new ResourceResolver();
    private String cacheDir = null;
    private Context context = null;
    TaskDispatcher taskQueue = null;

    private ResourceResolver() {
    }

    /**
     * Maps a url to the resource dir, then the folder, then the md5 of the url plus its extension.
     * For example, a url ending in "icon.png" under folder "a" gives .../Resource/a/<md5>.png. An
     * empty md5 gives "".
     */
    String buildLocalPath(String url, String realFolderPath) {
        String name = Md5Utils.md5OfString(url);
        String fileExtension = getFileExtension(url);
        if (TextUtils.isEmpty(name)) {
            return "";
        }
        return new File(new File(getResourceDir(), realFolderPath), name + fileExtension).getAbsolutePath();
    }

    private void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);
        fileOrDirectory.delete();
    }

    /**
     * Queues a download only for remote resources whose file is not yet on disk, and returns
     * without waiting. An empty subDir, or a folder that cannot be created, queues nothing.
     */
    void downloadResources(List resources, final String subDir, final Runnable callback) {
        if (TextUtils.isEmpty(subDir)) {
            return;
        }
        File dir = new File(getResourceDir(), subDir);
        if (dir.exists() || dir.mkdirs()) {
            // Holds the tasks still pending for this call. onCancel is treated as success: it
            // removes its task, and the callback runs when the set empties. onFail leaves its task
            // in the set, so the callback runs only if every queued download succeeds, and not at
            // all when nothing was queued.
            final Set toDownload = new HashSet();
            for (final Object e : resources) {
                final Resource resource = (Resource) e;
                // Local resources are not downloaded
                if (resource.getFilePathType() == 2) {
                    continue;
                }
                final File file = new File(buildLocalPath(resource.url, subDir));
                if (!file.exists()) {
                    final ResourceTaskWrapper task = new ResourceTaskWrapper(resource, file.getPath());
                    task.listener = new TaskCallback() {
                        @Override
                        public final void onCancel() {
                            toDownload.remove(task);
                            if (toDownload.isEmpty()) {
                                if (callback != null) {
                                    callback.run();
                                }
                            }
                            Logger.infoTagged("Autopilot-Resource",
                                    "Download resource(" + resource.url + ") to file(" + file.getPath() + ") succeed");
                        }

                        @Override
                        public final void onFail(ErrorInfo error) {
                            Logger.infoTagged("Autopilot-Resource",
                                    "Download resource(" + resource.url + ") to file(" + file.getPath() + ") failed : " +
                                    error);
                        }
                    };
                    // The tag ties the task to its folder so that cancel(subDir) can find it.
                    task.tag = subDir;
                    toDownload.add(task);
                    taskQueue.enqueue(task);
                }
            }
        }
    }

    /**
     * Computes the app cache dir plus Autopilot/Resource once and caches it. It is synchronized so
     * concurrent first calls agree, and it needs the context set by init.
     */
    synchronized final String getResourceDir() {
        if (cacheDir == null) {
            String autopilotDir = new File(context.getCacheDir().getAbsolutePath(), "Autopilot").getPath();
            cacheDir = new File(autopilotDir, "Resource").getPath();
        }
        return cacheDir;
    }

    private static String getFileExtension(String url) {
        File tmp = new File(url);
        String name = tmp.getName();
        int index = name.lastIndexOf('.');
        return index == -1 ? "" : name.substring(index);
    }

    /**
     * Returns "" when a remote resource's file has not been downloaded yet, so "" means not
     * available.
     */
    public final String getLocalPath(Resource resource, String folder) {
        // Local resources are read from the app's resource folder
        if (resource.getFilePathType() == 2) {
            return "autopilot/resource/" + resource.url;
        }
        String localPath = buildLocalPath(resource.url, folder);
        if (new File(localPath).exists()) {
            return localPath;
        } else {
            return "";
        }
    }

    /**
     * Only the first Context is kept; later calls do nothing.
     */
    public final synchronized void init(Context ctx) {
        if (context != null) { // Already initialized.
            return;
        }
        context = ctx;
        taskQueue = new TaskDispatcher(4);
    }

    public final void cancel(final String key) {
        // The lookup and deletion run on the main thread's handler, so cancel returns before
        // anything is stopped.
        MainThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(key)) {
                    return;
                }
                TaskDispatcher dispatcher = taskQueue;
                List<Task> toRemove = new ArrayList<>();
                for (List<Task> group : dispatcher.running) {
                    for (Task task : group) {
                        if (task.tag != null && task.tag.equals(key)) {
                            toRemove.add(task);
                        }
                    }
                }
                for (List<Task> group : dispatcher.waiting) {
                    for (Task task : group) {
                        if (task.tag != null && task.tag.equals(key)) {
                            toRemove.add(task);
                        }
                    }
                }
                // Tasks from both the running and the waiting lists are completed. The whole
                // folder for key is then removed, including files already downloaded.
                for (Task task : toRemove) {
                    task.complete();
                }
                deleteRecursive(new File(getResourceDir(), key));
            }
        });
    }

    public static ResourceResolver getInstance() {
        return instance;
    }

    public static final class DownloadResourcesTask implements Runnable {
        final ResourceResolver resolver;
        final List resources;
        final String subDir;
        final Runnable callback;

        public DownloadResourcesTask(ResourceResolver resolver, List resources, String subDir, Runnable callback) {
            this.resolver = resolver;
            this.resources = resources;
            this.subDir = subDir;
            this.callback = callback;
        }

        @Override
        public final void run() {
            resolver.downloadResources(resources, subDir, callback);
        }
    }

    /**
     * Removes the downloaded files of the given resources from one folder, recomputing each path
     * with buildLocalPath; the folder itself is kept.
     */
    public static final class DeleteResourcesTask implements Runnable {
        final ResourceResolver resolver;
        final String realFolderPath;
        final Collection resources;

        public DeleteResourcesTask(ResourceResolver resolver, String realFolderPath, Collection resources) {
            this.resolver = resolver;
            this.realFolderPath = realFolderPath;
            this.resources = resources;
        }

        @Override
        public final void run() {
            if (TextUtils.isEmpty(realFolderPath)) {
                return;
            }
            for (final Object e : resources) {
                final Resource resource = (Resource) e;
                // Local resources have no downloaded file
                if (resource.getFilePathType() == 2)
                    continue;
                final File file = new File(resolver.buildLocalPath(resource.url, realFolderPath));
                file.delete();
            }
        }
    }
}
