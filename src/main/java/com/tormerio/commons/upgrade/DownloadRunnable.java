/*
 * Downloads the APK at url into file over a blocking HttpRequest, shows progress in a notification
 * and starts installation on success. Each progress chunk is also written through
 * manager.downloadFile, a RandomAccessFile opened on the same file. The manager holds that handle,
 * and finally always closes and clears it. On success it logs an analytics event that buckets
 * network type and elapsed seconds, removes the progress notification and calls
 * UpgradeManager.installApk. On error it puts an error notification under the same id, replacing
 * the progress one.
 */
package com.tormerio.commons.upgrade;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.art.color.number.coloring.book.cn.R;
import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.http.HttpRequest;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.NetworkResponse;

import net.vallara.common.analytics.AnalyticsLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public final class DownloadRunnable implements Runnable {

    final UpgradeManager manager;
    final String title;
    final String url;
    final File file;
    /**
     * Both icons are fixed to the same drawable by the constructor rather than passed in.
     */
    final int smallIcon;
    final String errorTitle;
    final int errorIcon;

    public DownloadRunnable(UpgradeManager manager, String url, File file, String title, String errorTitle) {
        this.manager = manager;
        this.url = url;
        this.file = file;
        this.smallIcon = R.drawable.ic_pixel_launcher;
        this.title = title;
        this.errorIcon = R.drawable.ic_pixel_launcher;
        this.errorTitle = errorTitle;
    }

    @Override
    public final void run() {
        try {
            final HttpRequest hsHttpConnection = new HttpRequest(url);
            hsHttpConnection.withDownloadFile(file);
            // Opened before the request starts so progress callbacks have a handle to write
            // through. Mode "rw" creates the file if it is missing, and writes start at offset 0.
            manager.downloadFile = new RandomAccessFile(file, "rw");
            hsHttpConnection.withProgressListener(new HttpRequest.ProgressListener() {
                @Override
                public void onProgress(byte[] data, long downloaded, long total) {
                    // total is 0 when the server sends no length
                    int progress = total > 0 ? (int) (downloaded * 100 / total) : 0;
                    // The percentage is computed in long before the cast, so large sizes do not
                    // overflow. For example, 512000 of 2048000 bytes gives 25.
                    Logger.debug("HSAppUpgradeMonitor", "progress = " + String.valueOf(progress));
                    try {
                        // Each write continues at the current file pointer, so chunks land in
                        // order. A failed write is only printed, and the download goes on.
                        manager.downloadFile.write(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The notification is rebuilt on every progress callback. With no
                    // NotificationManager, only the notification is skipped, since the chunk has
                    // already been written.
                    NotificationManager nm = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm == null) {
                        return;
                    }

                    NotificationCompat.Builder nmb = new NotificationCompat.Builder(AppContext.getContext(), UpgradeManager.notificationChannelId);
                    nmb.setSmallIcon(smallIcon);
                    nmb.setContentTitle(title).setContentText(progress + "%").setProgress(100, progress, false);
                    // Keeps each update to the same notification id from alerting the user again.
                    nmb.setOnlyAlertOnce(true);

                    // Runs on every callback on O and later, and creating a channel that already
                    // exists with the same values has no effect.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannel = new NotificationChannel(UpgradeManager.notificationChannelId,
                                UpgradeManager.notificationChannelId, NotificationManager.IMPORTANCE_DEFAULT);
                        nm.createNotificationChannel(notificationChannel);
                    }

                    // The fixed id 112440 is shared by progress, cancel and error, so each one
                    // replaces or removes the other.
                    nm.notify(112440, nmb.build());
                }
            });
            // Taken before startSync, so elapsed time covers the whole transfer.
            final long startTime = System.currentTimeMillis();
            hsHttpConnection.withListener(new HttpRequest.ResponseListener() {
                @Override
                public void onSuccess(HttpRequest request) {
                    long endTime = System.currentTimeMillis();
                    long elapsed = endTime - startTime;
                    // When no time has elapsed, analytics is skipped, but cancel and install still
                    // run.
                    if (elapsed > 0) {
                        // Whole seconds, truncated: 15999 ms gives 15, which falls in "0-15s", and
                        // 16000 ms gives 16, which falls in "16-30s".
                        long duration = elapsed / 1000;
                        ConnectivityManager cm = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        // A missing ConnectivityManager is treated the same as having no network.
                        NetworkInfo activeNetworkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
                        // 0 unknown, 1 none, 2 wifi, 3 2G, 4 3G, 5 4G, 6 other connection types
                        int networkStatus;
                        if (activeNetworkInfo == null || !activeNetworkInfo.isAvailable()) {
                            networkStatus = 1;
                        } else {
                            // Type 0 is examined further by subtype, type 1 gives 2 and types 2 to
                            // 8 give 6.
                            switch (activeNetworkInfo.getType()) {
                                case 0:
                                    Logger.debug("AcbNetUtils", "\u624b\u673a\u7f51\u5236\u7c7b\u578b\uff1a" + activeNetworkInfo.getSubtype());
                                    switch (activeNetworkInfo.getSubtype()) {
                                        case 0:
                                            networkStatus = 0;
                                            break;
                                        case 1:
                                        case 2:
                                        case 4:
                                        case 7:
                                        case 11:
                                        case 16:
                                            networkStatus = 3;
                                            break;
                                        case 3:
                                        case 5:
                                        case 6:
                                        case 8:
                                        case 9:
                                        case 10:
                                        case 12:
                                        case 14:
                                        case 15:
                                        case 17:
                                            networkStatus = 4;
                                            break;
                                        case 13:
                                        case 18:
                                            networkStatus = 5;
                                            break;
                                        default:
                                            // Unlisted subtypes fall back to a case-insensitive
                                            // match on the subtype name.
                                            String subtypeName = activeNetworkInfo.getSubtypeName();
                                            if (subtypeName.equalsIgnoreCase("TD-SCDMA")
                                                    || subtypeName.equalsIgnoreCase("WCDMA")
                                                    || subtypeName.equalsIgnoreCase("CDMA2000")) {
                                                networkStatus = 4;
                                            } else {
                                                networkStatus = 0;
                                            }
                                            break;
                                    }
                                    break;
                                case 1:
                                    networkStatus = 2;
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                    networkStatus = 6;
                                    break;
                                default:
                                    networkStatus = 0;
                                    break;
                            }
                        }
                        String[] params;
                        String networkStrategy = null;
                        // Statuses 0 and 6 both report NETWORK_UNKNOWN.
                        switch (networkStatus) {
                            case 1:
                                networkStrategy = "NETWORK_NONE";
                                break;
                            case 3:
                                networkStrategy = "NETWORK_2G";
                                break;
                            case 4:
                                networkStrategy = "NETWORK_3G";
                                break;
                            case 5:
                                networkStrategy = "NETWORK_4G";
                                break;
                            case 2:
                                networkStrategy = "NETWORK_WIFI";
                                break;
                            default:
                                networkStrategy = "NETWORK_UNKNOWN";

                        }
                        // Buckets are inclusive at the top: 30 s gives "16-30s", 31 s gives
                        // "31-45s", and the "45-60s" label covers 46 to 60 s.
                        if (duration <= 15) {
                            params = new String[]{"Network_Status", networkStrategy, "Duration", "0-15s"};
                        } else if (duration <= 30) {
                            params = new String[]{"Network_Status", networkStrategy, "Duration", "16-30s"};
                        } else if (duration <= 45) {
                            params = new String[]{"Network_Status", networkStrategy, "Duration", "31-45s"};
                        } else if (duration <= 60) {
                            params = new String[]{"Network_Status", networkStrategy, "Duration", "45-60s"};
                        } else {
                            params = new String[]{"Network_Status", networkStrategy, "Duration", "Others"};
                        }
                        AnalyticsLogger.logEvent("Download_Duration", params);
                    }
                    NotificationManager nm = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm != null) {
                        // Removes the progress notification before the installer is launched.
                        nm.cancel(112440);
                    }
                    UpgradeManager.installApk(file);
                }

                @Override
                public void onError(NetworkResponse error) {
                    NotificationManager nm = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    if (nm == null) {
                        return;
                    }

                    // Built without a channel id, and on O and later the id is set separately
                    // below.
                    NotificationCompat.Builder nmb = new NotificationCompat.Builder(AppContext.getContext());
                    nmb.setSmallIcon(errorIcon);
                    nmb.setContentTitle(errorTitle);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel notificationChannel = new NotificationChannel(UpgradeManager.notificationChannelId,
                                UpgradeManager.notificationChannelId, NotificationManager.IMPORTANCE_DEFAULT);
                        nm.createNotificationChannel(notificationChannel);
                        nmb.setChannelId(UpgradeManager.notificationChannelId);
                    }

                    nm.notify(112440, nmb.build());
                }
            });
            // Both listeners are registered before this blocking call.
            hsHttpConnection.startSync();
            Logger.debug("HSAppUpgradeMonitor", "hsHttpConnection.isSucceeded() = " + hsHttpConnection.isSuccessful());
        } catch (Exception e) {
            // Failures here, such as the RandomAccessFile failing to open, are only logged, and no
            // error notification is shown on this path.
            Logger.debug("HSAppUpgradeMonitor", "e = " + e.getMessage());
            e.printStackTrace();
        } finally {
            // The field is cleared only when close succeeds, so a later download opens a fresh
            // handle.
            if (manager.downloadFile != null) {
                try {
                    manager.downloadFile.close();
                    manager.downloadFile = null;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
