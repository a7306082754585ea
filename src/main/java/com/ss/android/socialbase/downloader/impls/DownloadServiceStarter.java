/*
 * Starts the download service with a plain startService intent, and on the service's start command
 * marks it started and resumes pending tasks.
 */
package com.ss.android.socialbase.downloader.impls;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.ss.android.socialbase.downloader.downloader.DownloadService;
import com.ss.android.socialbase.downloader.downloader.DownloadServiceBase;
import com.ss.android.socialbase.downloader.logging.DownloadLogger;

public class DownloadServiceStarter extends DownloadServiceBase {
    private static final String TAG = "h";

    /**
     * The service is started, not bound. A failure to start is printed and ignored, so the caller
     * gets no signal.
     */
    @Override // com.ss.android.socialbase.downloader.downloader.DownloadServiceBase
    public final void startService(Context context, ServiceConnection serviceConnection) {
        try {
            context.startService(new Intent(context, DownloadService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The started flag is set before resumePendingTasks runs.
     */
    @Override // com.ss.android.socialbase.downloader.downloader.DownloadServiceBase
    public final void onStartCommand() {
        if (DownloadLogger.isDebug()) {
            DownloadLogger.debug(TAG, "onStartCommand");
        }
        this.serviceStarted = true;
        resumePendingTasks();
    }
}
