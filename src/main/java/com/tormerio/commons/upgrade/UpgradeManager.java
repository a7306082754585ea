/*
 * Lazily created singleton that holds the state shared by the upgrade runnables: the listener
 * list, a main-thread Handler and the open download file. It also launches the system installer
 * for a downloaded APK and reads back the stored release notes. notificationChannelId is computed
 * from AppContext when the class loads, so AppContext must be ready before the class is first
 * used.
 */
package com.tormerio.commons.upgrade;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.tormerio.app.framework.AppContext;
import com.tormerio.commons.utils.Preferences;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UpgradeManager {

    /**
     * Volatile so that double-checked locking in getInstance never exposes a partly built
     * instance.
     */
    private static volatile UpgradeManager instance = null;

    public static final String notificationChannelId = AppContext.getContext().getPackageName() + ".framework_app_upgrade";

    /**
     * Copy-on-write lets the main thread iterate while other threads add or remove listeners.
     */
    public List<UpgradeListener> listeners = new CopyOnWriteArrayList<>();

    public Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set and cleared by DownloadRunnable, and null when no download is in progress.
     */
    RandomAccessFile downloadFile;

    public static UpgradeManager getInstance() {
        if (instance == null) {
            synchronized (UpgradeManager.class) {
                if (instance == null) {
                    instance = new UpgradeManager();
                }
            }
        }
        return instance;
    }

    private UpgradeManager() {
    }

    public static void installApk(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data;
        if (Build.VERSION.SDK_INT >= 24) {//如果 SDK 版本 >= 24, 即：Build.VERSION.SDK_INT >= 24
            // The authority is the package name plus ".appUpgradeProvider", and FileProvider
            // rejects a file outside the paths configured for that provider.
            data = FileProvider.getUriForFile(AppContext.getContext(), AppContext.getContext().getPackageName() + ".appUpgradeProvider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 给目标应用一个临时授权
        } else { // 否则使用之前的 file://xx.apk
            data = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        AppContext.getContext().startActivity(intent);
    }

    public static String getWhatIsNew() {
        // Returns an empty string when no release notes have been stored.
        Preferences prefs = Preferences.getInstance(AppContext.getContext(), "framework_app_upgrade");
        return prefs.getString("PREF_KEY_NAME_WHAT_IS_NEW", "");
    }

    /**
     * forceUpgrade is true only when the installed version code appears in the config's
     * ForceUpgradeVersion list.
     */
    public interface UpgradeListener {
        void onUpgrade(boolean forceUpgrade);
    }

}
