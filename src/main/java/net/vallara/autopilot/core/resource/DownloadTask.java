/*
 * Runs one resource download as a task group. onStart checks the url, points an HttpRequest at a
 * temp file named path plus a fixed suffix, and starts it asynchronously. The request callback
 * then verifies and moves the file. finish cancels any request still in flight before the group's
 * own finish runs. Every error this class raises carries code -1.
 */
package net.vallara.autopilot.core.resource;

import android.text.TextUtils;

import java.io.File;

import net.vallara.autopilot.http.HttpRequest;
import net.vallara.autopilot.task.TaskGroup;
import net.vallara.autopilot.utils.ErrorInfo;
import net.vallara.autopilot.utils.Md5Utils;

/**
 * Downloads one resource to a temp file beside path, checks its md5, then renames it into place.
 * Success is reported through cancelAll and failure through fail.
 */
public final class DownloadTask extends TaskGroup {

    /**
     * Package-private; ResourceTaskWrapper reads resource and path to decide whether two download
     * tasks match.
     */
    Resource resource;
    String path;
    private HttpRequest downloader;

    DownloadTask(Resource resource, String path) {
        this.resource = resource;
        this.path = path;
    }

    @Override
    public final void onStart() {
        // An empty url fails at once and no request is created, so finish later finds a null
        // downloader.
        if (TextUtils.isEmpty(resource.url)) {
            fail(new ErrorInfo(-1, "Resource's url is empty"));
            return;
        }
        downloader = new HttpRequest(resource.url);
        final File tmp = new File(path + ".resource_download_tmp");
        downloader.setDestination(tmp);
        downloader.setCallback(new HttpRequest.ResultCallback() {
            @Override
            public void onFailure(HttpRequest request) {
                ErrorInfo error = null;
                // A null or empty checksum skips verification, as for resources made by
                // Resource.fromUrl, which sets the checksum to "".
                if (!TextUtils.isEmpty(resource.checksum) &&
                    !TextUtils.equals(resource.checksum, Md5Utils.md5OfFile(tmp.getAbsolutePath()))) {
                    error = new ErrorInfo(-1, "The download file's md5 != checksum(" + resource.checksum + ")");
                } else {
                    if (!tmp.renameTo(new File(path))) {
                        error = new ErrorInfo(-1,
                                "Rename from (" + tmp.getAbsolutePath() + ") to (" + path + ") failed");
                    }
                }
                // The temp file is deleted only on error; on success renameTo has already moved it
                // to path.
                if (error != null) {
                    tmp.delete();
                    fail(error);
                } else {
                    cancelAll();
                }
            }

            @Override
            public void onError(ErrorInfo error) {
                fail(error);
            }
        });
        downloader.executeAsync();
    }

    @Override
    public final void finish() {
        if (downloader != null) {
            downloader.cancel();
        }
        super.finish();
    }
}
