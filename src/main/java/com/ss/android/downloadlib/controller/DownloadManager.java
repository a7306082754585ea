/*
 * Declares a chainable contract for driving one download: the setters return the manager itself,
 * start begins tracking, pause and resume act on the download, and removeListener, isRunning and
 * getStopTime expose when tracking ends.
 */
package com.ss.android.downloadlib.controller;

import com.ss.android.download.api.model.DownloadController;
import com.ss.android.download.api.model.DownloadEventConfig;
import com.ss.android.download.api.model.DownloadModel;
import com.ss.android.download.api.model.DownloadStatusListener;

public interface DownloadManager {
    DownloadManager addListener(int id, DownloadStatusListener listener);

    DownloadManager setMonitor(DownloadController monitor);

    DownloadManager setDownloadConfig(DownloadEventConfig downloadConfig);

    DownloadManager setModel(DownloadModel model);

    void start();

    boolean removeListener(int id);

    void pause();

    boolean isRunning();

    long getStopTime();

    void resume();
}
