/*
 * Tracks one download for a bound model and passes its progress to registered listeners on the
 * main thread. Callers configure it with setModel, setMonitor and setDownloadConfig, which forward
 * to a lazily created DownloadSession. start() runs a DownloadQueryTask that looks up any existing
 * download for the model's URL; its onPostExecute stores the result in downloadInfo, attaches the
 * main-thread listener and pushes the first status. Later progress arrives through the WeakHandler
 * as what 3 messages, which handleMessage maps onto listener callbacks. resume() opens a link,
 * acts on an existing download, or builds a new task after a storage permission check, and
 * removing the last listener resets the shared state.
 */
package com.ss.android.downloadlib.controller;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.ss.android.ad.api.model.AdDownloadModel;
import com.ss.android.ad.api.model.DefaultDownloadController;
import com.ss.android.ad.api.record.AdDownloadRecord;
import com.ss.android.download.api.callback.PermissionResultCallback;
import com.ss.android.download.api.info.DeepLinkInfo;
import com.ss.android.download.api.info.DownloadStatusInfo;
import com.ss.android.download.api.model.DefaultEventConfig;
import com.ss.android.download.api.model.DownloadController;
import com.ss.android.download.api.model.DownloadEventConfig;
import com.ss.android.download.api.model.DownloadModel;
import com.ss.android.download.api.model.DownloadStatusListener;
import com.ss.android.downloadlib.AdDataStore;
import com.ss.android.downloadlib.controller.record.FinishedDownloadRecorder;
import com.ss.android.downloadlib.util.PermissionUtils;
import com.ss.android.downloadlib.util.ToolUtils;
import com.ss.android.downloadlib.util.WeakHandler;
import com.ss.android.downloadlib.util.async.AsyncTaskExecutor;
import com.ss.android.socialbase.appdownloader.AppDownloadUtils;
import com.ss.android.socialbase.appdownloader.AppDownloader;
import com.ss.android.socialbase.appdownloader.AppTaskBuilder;
import com.ss.android.socialbase.appdownloader.handler.DownloadActionHandler;
import com.ss.android.socialbase.downloader.depend.DownloadTaskConfig;
import com.ss.android.socialbase.downloader.downloader.Downloader;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.HttpHeader;
import com.ss.android.socialbase.downloader.notification.DownloadNotificationManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class DownloadManagerImpl implements DownloadManager, WeakHandler.MessageHandler {
    private static final String EMPTY_STRING = "";
    /**
     * Bound to the main looper, so handleMessage always runs on the main thread. Field
     * initializers run in order, so this must stay above downloadListener, which captures it.
     */
    final WeakHandler handler = new WeakHandler(Looper.getMainLooper(), this);
    /**
     * Keyed by the caller's id. A put with an existing id replaces the old listener, and
     * removeListener(0) clears them all.
     */
    Map<Integer, DownloadStatusListener> listeners = new ConcurrentHashMap<>();
    /**
     * Downloader callback that posts updates to the handler. It is attached per download id with
     * setMainThreadListener and detached with removeMainThreadListener.
     */
    DownloadTaskConfig downloadListener = new DownloadSession.MainThreadListener(this.handler);
    /**
     * Every model passed to setModel is stored by its getId(). resume only looks up key 0L, and
     * the map is emptied when the last listener is removed.
     */
    private Map<Long, DownloadModel> pendingModels = new ConcurrentHashMap<>();
    private long lastModelId = -1;
    /**
     * Zero until the last listener is removed; after that it holds the time of that removal in
     * milliseconds.
     */
    private long stopTime;
    DownloadModel currentModel = null;
    private DownloadEventConfig downloadConfig = null;
    private DownloadController monitor = null;
    /**
     * Set by start() and cleared when the last listener goes. handleMessage drops every message
     * while it is false.
     */
    private boolean running;
    /**
     * True when the effective event config's intercept flag is 0. It blocks the deep-link attempt
     * in resume and limits the installed-app branch to a click event.
     */
    private boolean silent;
    /**
     * At most one query is kept. start() cancels an unfinished one, so a stale result cannot
     * overwrite state, because onPostExecute returns early once it has been cancelled.
     */
    private DownloadQueryTask queryTask;
    DownloadSession session;
    /**
     * Last known state of the download. It is written by the query task and by every what 3
     * message, and it is cleared on teardown or when the query finds no usable download.
     */
    DownloadInfo downloadInfo;
    /**
     * Reused for every message so listeners see one status object. Teardown sets it to null, so
     * the next getNotifier call builds a fresh one.
     */
    private DownloadStatusInfo notifier;

    /**
     * Every setter goes through here. handleMessage, resume and the query task read this.session
     * directly, so one of the setters must have run before them.
     */
    private DownloadSession getSession() {
        if (this.session == null) {
            this.session = new DownloadSession();
        }
        return this.session;
    }

    /**
     * When no config is set, each call returns a new DefaultEventConfig instead of caching one.
     * Changes made to that returned default are therefore not kept between calls.
     */
    final DownloadEventConfig getDownloadConfig() {
        return this.downloadConfig == null ? new DefaultEventConfig() : this.downloadConfig;
    }

    /**
     * Like getDownloadConfig, an unset monitor yields a new DefaultDownloadController on every
     * call.
     */
    final DownloadController getMonitor() {
        return this.monitor == null ? new DefaultDownloadController() : this.monitor;
    }

    private DownloadStatusInfo getNotifier() {
        if (this.notifier == null) {
            this.notifier = new DownloadStatusInfo();
        }
        return this.notifier;
    }

    @Override
    public final DownloadManager addListener(int id, DownloadStatusListener listener) {
        // A null listener is ignored, and the manager is still returned for chaining.
        if (listener != null) {
            this.listeners.put(id, listener);
        }
        return this;
    }

    @Override
    public final DownloadManager setMonitor(DownloadController monitor) {
        this.monitor = monitor;
        // Passing null hands the session a default controller rather than null.
        getSession().setController(this.getMonitor());
        return this;
    }

    @Override
    public final DownloadManager setDownloadConfig(DownloadEventConfig downloadConfig) {
        this.downloadConfig = downloadConfig;
        // silent is computed from the effective config, so a null argument takes the intercept
        // flag from DefaultEventConfig.
        this.silent = getDownloadConfig().getInterceptFlag() == 0;
        getSession().eventConfig = this.getDownloadConfig();
        return this;
    }

    @Override
    public final DownloadManager setModel(DownloadModel model) {
        // A null model leaves the previous current model and session model in place.
        if (model == null) {
            return this;
        }
        this.pendingModels.put(model.getId(), model);
        this.currentModel = model;
        // Ad models get their modelType set to 3 before the session receives them, so the session
        // sees the updated value.
        if (DownloadHelper.isAdDownloadModel(this.currentModel)) {
            ((AdDownloadModel) this.currentModel).modelType = 3L;
        }

        this.getSession().setModel(this.currentModel);
        return this;
    }

    @Override
    public final void start() {
        // running is set before the query is launched, so messages that arrive as soon as the
        // listener is attached are not dropped.
        this.running = true;
        if (queryTask != null && queryTask.getStatus() != AsyncTask.Status.FINISHED) {
            queryTask.cancel(true);
        }

        queryTask = new DownloadQueryTask();

        // The model's URL is the only argument. Without a model it is null, so doInBackground
        // returns null and onPostExecute returns early because currentModel is null.
        AsyncTaskExecutor.execute(queryTask, new String[]{currentModel == null ? null : currentModel.getDownloadUrl()});
    }

    @Override
    public final void handleMessage(Message msg) {
        // Messages are ignored after teardown or when nobody listens, so late downloader updates
        // cause no callbacks.
        if (msg == null) {
            return;
        } else if (!this.running) {
            return;
        }

        if (this.listeners.isEmpty()) {
            return;
        }

        if (msg.what == 3) {
            // Every what 3 message replaces the cached info, including the placeholder failure
            // posted by resume. A message whose obj is null sets it to null.
            this.downloadInfo = (DownloadInfo) msg.obj;
        }

        DownloadSession currentSession = this.session;
        Context context = GlobalInfo.getContext();
        DownloadStatusInfo statusInfo = this.getNotifier();
        Map<Integer, DownloadStatusListener> listenerMap = this.listeners;
        if (listenerMap != null && !listenerMap.isEmpty() && msg.obj != null && msg.what == 3) {
            DownloadInfo info = (DownloadInfo) msg.obj;
            int percent = 0;
            statusInfo.update(info);
            // The raw status is first mapped to a UI status, where 1 leads to active, 2 to paused
            // and 3 to a further split on the raw status. Any other value notifies nobody.
            int uiStatus = AppDownloadUtils.getUiStatus(info.getStatus());
            // percent stays 0 when the total size is unknown, which avoids dividing by zero. For
            // example, 250 of 1000 bytes gives 250*100/1000 = 25, and the multiply is done in
            // long.
            if (info.totalBytes > 0L) {
                percent = (int) (info.getCurBytes() * 100L / info.totalBytes);
            }
            for (DownloadStatusListener listener : listenerMap.values()) {
                switch (uiStatus) {
                    case 1:
                        // The session's info callback fires once, on the first active update with
                        // a known size. It is then nulled so it never fires again, and
                        // removeListener fires it with the last info if it is still pending.
                        if (currentSession.downloadInfoCallback != null && info.totalBytes > 0L) {
                            currentSession.downloadInfoCallback.onDownloadInfoReady(info);
                            currentSession.downloadInfoCallback = null;
                        }
                        listener.onDownloadActive(statusInfo, percent);
                        break;
                    case 2:
                        listener.onDownloadPaused(statusInfo, percent);
                        break;
                    case 3:
                        // Under UI status 3, raw -4 reports idle, -1 reports failure, and -3
                        // reports installed or finished; other raw values notify nobody.
                        if (info.getStatus() == -4) {
                            listener.onIdle();
                        } else if (info.getStatus() == -1) {
                            listener.onDownloadFailed(statusInfo);
                        } else if (info.getStatus() == -3) {
                            // Whether the app is installed is checked by the model's package name
                            // at message time. The download is recorded in
                            // FinishedDownloadRecorder only when the controller asks for download
                            // management.
                            if (ToolUtils.isPackageInstalled(context, currentSession.model.getPackageName())) {
                                listener.onInstalled(statusInfo);
                            } else {
                                if (currentSession.controller != null && currentSession.controller.isAddToDownloadManage()) {
                                    FinishedDownloadRecorder.getInstance().record(info.getId(), currentSession.model.getId(),
                                            currentSession.model.getExtraValue(), currentSession.model.getPackageName(),
                                            currentSession.model.getName(), currentSession.model.getLogExtra(), info.getSavePath());
                                }
                                listener.onDownloadFinished(statusInfo);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final boolean removeListener(int id) {
        // An id of 0 removes every listener rather than one entry. The method returns true only
        // when no listeners remain and teardown has run.
        if (id == 0) {
            this.listeners.clear();
        } else {
            this.listeners.remove(id);
        }

        if (this.listeners.isEmpty()) {
            this.running = false;
            this.stopTime = System.currentTimeMillis();
            Context appContext = GlobalInfo.getContext();
            if (appContext != null && this.downloadInfo != null) {
                // Detaching the main-thread listener stops the downloader from posting further
                // updates for this id.
                Downloader.getInstance(appContext);
                Downloader.removeMainThreadListener(downloadInfo.getId());
            }

            if (queryTask != null && queryTask.getStatus() != AsyncTask.Status.FINISHED) {
                queryTask.cancel(true);
            }

            DownloadSession currentSession = this.session;
            DownloadInfo lastInfo = this.downloadInfo;
            // Resetting this flag lets the next query task send the file_status event again.
            currentSession.fileStatusReported = false;
            if (currentSession.downloadInfoCallback != null) {
                // A pending info callback is completed with the last known info, which may be
                // null, so its caller is not left waiting.
                currentSession.downloadInfoCallback.onDownloadInfoReady(lastInfo);
                currentSession.downloadInfoCallback = null;
            }
            // Passing null removes every queued message, so no update already in the queue reaches
            // listeners after teardown.
            this.handler.removeCallbacksAndMessages(null);
            this.notifier = null;
            this.downloadInfo = null;
            this.pendingModels.clear();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void pause() {
        // Does nothing without an application context or a known download. Otherwise it lets the
        // app-level action handler react first, then cancels the download's notification and
        // pauses it by id.
        Context appContext = GlobalInfo.getContext();
        if (appContext == null) {
            return;
        }

        if (this.downloadInfo != null) {
            DownloadActionHandler downloadHandler = AppDownloader.getInstance().downloadHandler;
            if (downloadHandler != null) {
                downloadHandler.handlePause(this.downloadInfo);
            }

            DownloadNotificationManager.getInstance().cancelNotification(this.downloadInfo.getId());
            Downloader.getInstance(appContext);
            Downloader.pause(this.downloadInfo.getId());
        }
    }

    @Override
    public final boolean isRunning() {
        return this.running;
    }

    @Override
    public final long getStopTime() {
        return this.stopTime;
    }

    @Override
    public final void resume() {
        Context appContext = GlobalInfo.getContext();
        // The || short-circuits. In open-URL mode the link is tried first, and the deep link is
        // tried only when that fails or the mode is not open-URL, the manager is not silent and
        // linkMode is 2. Either success ends resume there.
        boolean openUrlMode = DownloadHelper.isOpenUrlMode(this.session.linkMode);
        boolean handled = openUrlMode && this.session.tryOpenLink(appContext)
                || !this.silent && this.session.linkMode == 2 && this.session.tryOpenDeepLink(appContext);
        if (!handled) {
            // A model stored under id 0 replaces the current one and is pushed to the session
            // before the checks below read session.model.
            DownloadModel model = this.pendingModels.get(0L);
            if (model != null) {
                this.currentModel = model;
                this.lastModelId = 0L;
                this.getSession().setModel(this.currentModel);
            }

            // When the app is already installed, open-URL mode is off and the manager is silent,
            // only a click event of type 1 is sent and no download work happens.
            boolean needGoDetail = ToolUtils.isAppInstalled(this.session.model)
                    && !DownloadHelper.isOpenUrlMode(this.session.linkMode);
            if (needGoDetail && this.silent) {
                this.session.sendClickEventWithType(1L);
                GlobalInfo.getActionListener();
                GlobalInfo.getContext();
                this.getMonitor();
                this.getDownloadConfig();
            } else {
                boolean handledExisting = false;
                if (downloadInfo != null) {
                    // An existing download is acted on when its status is -3 or the downloader
                    // still knows its id. It is then handed to handleStatusClick and the
                    // main-thread listener is reattached, except for id 0.
                    boolean needResume = downloadInfo.getStatus() == -3;
                    if (!needResume) {
                        Downloader.getInstance(GlobalInfo.getContext());
                        needResume = Downloader.isDownloadExists(downloadInfo.getId());
                    }

                    if (needResume) {
                        session.sendClickEvent(downloadInfo);
                        AppDownloader.getInstance();
                        AppDownloader.handleStatusClick(GlobalInfo.getContext(), downloadInfo.getId(), downloadInfo.getStatus());
                        if (downloadInfo.getId() != 0 && downloadListener != null) {
                            Downloader.getInstance(GlobalInfo.getContext());
                            Downloader.setMainThreadListener(downloadInfo.getId(), downloadListener);
                        }
                        if (downloadInfo.getStatus() == -3) {
                            DownloadSession currentSession = session;
                            // remember which ad the not yet installed package belongs to
                            if (DownloadHelper.isAdDownloadModel(currentSession.model)
                                    && !ToolUtils.isAppInstalled(currentSession.model)) {
                                DownloadCache downloadCache = DownloadCache.getInstance();
                                String packageName = currentSession.model.getPackageName();
                                long adId = currentSession.model.getId();
                                if (!TextUtils.isEmpty(packageName)) {
                                    downloadCache.getPackageAdIdMap().put(packageName, String.valueOf(adId));
                                } else {
                                    downloadCache.getPackageAdIdMap().remove(packageName);
                                }
                            }
                        }
                        handledExisting = true;
                    }
                }

                // This is reached when there is no cached info, or when the cached download is
                // neither status -3 nor known to the downloader. A click event of type 2 is sent
                // only when there is no cached info.
                if (!handledExisting) {
                    if (downloadInfo == null) {
                        this.session.sendClickEventWithType(2L);
                    }

                    final DownloadSession tempSession = session;
                    // The task is built only in onGranted. onDenied does nothing, so a refused
                    // permission leaves no task and no listener callback.
                    final PermissionResultCallback callback = new PermissionResultCallback() {
                        @Override
                        public final void onGranted() {
                            // Listeners hear onDownloadStart before the task is built, so they are
                            // told even when the task later fails to be added.
                            for (DownloadStatusListener listener : listeners.values()) {
                                listener.onDownloadStart(currentModel, getMonitor());
                            }

                            Context context = GlobalInfo.getContext();
                            DownloadTaskConfig taskListener = downloadListener;
                            int downloadId;
                            // downloadId stays 0 when there is no context or the URL is empty.
                            // Zero is the failure signal that the branch below checks.
                            if (context == null) {
                                downloadId = 0;
                            } else {
                                // Header map entries become HttpHeader objects in map order, and
                                // null entries are skipped.
                                Map<String, String> headerMap = tempSession.model.getHeaders();
                                List<HttpHeader> headers = new ArrayList<>();
                                if (headerMap != null) {
                                    for (Map.Entry<String, String> entry : headerMap.entrySet()) {
                                        if (entry != null) {
                                            headers.add(new HttpHeader(entry.getKey(), entry.getValue()));
                                        }
                                    }
                                }
                                AppTaskBuilder builder = new AppTaskBuilder(context, tempSession.model.getDownloadUrl());
                                builder.name = tempSession.model.getName();
                                builder.extraJson = DownloadHelper.buildExtraJson(String.valueOf(tempSession.model.getId()),
                                        tempSession.model.getExtraValue(), tempSession.model.getLogExtra(),
                                        tempSession.controller != null && tempSession.controller.isAddToDownloadManage());
                                builder.mimeType = tempSession.model.getMimeType();
                                builder.headers = headers;
                                builder.showNotification = tempSession.model.isShowNotification();
                                builder.onlyWifi = tempSession.model.isNeedWifi();
                                builder.savePath = tempSession.model.getFilePath();
                                builder.listener = taskListener;
                                builder.mimeType = "application/vnd.android.package-archive";
                                builder.autoInstall = tempSession.model.isAutoInstall();
                                builder.downloadSettings = tempSession.model.getDownloadSettings();
                                builder.md5 = tempSession.model.getMd5();
                                builder.packageName = tempSession.model.getPackageName();
                                builder.minProgressTimeMsInterval = 1000;
                                builder.maxProgressCount = 100;
                                builder.autoResume = true;
                                builder.showNotificationForAutoResumed = true;
                                // Each settings flag is on only when its value is exactly 1. A
                                // missing key defaults to 0, which turns it off.
                                builder.needRetryDelay = GlobalInfo.getSettings().optInt("need_retry_delay", 0) == 1;
                                builder.needReuseRunnable = GlobalInfo.getSettings().optInt("need_reuse_runnable", 0) == 1;
                                builder.eventListener = tempSession.new TaskEventListener();
                                boolean showToast = tempSession.model.isShowToast();
                                // The manage hint requires an ad model with a positive id, a
                                // non-empty name and URL, and a controller that allows the manage
                                // toast. The toast text is picked from this, and the toast is
                                // shown only when the model asks for one.
                                boolean showManageHint = tempSession.model != null && tempSession.model.isAd()
                                        && tempSession.model.getId() > 0L
                                        && !TextUtils.isEmpty(tempSession.model.getName())
                                        && !TextUtils.isEmpty(tempSession.model.getDownloadUrl())
                                        && tempSession.controller != null && tempSession.controller.shouldShowManageToast();
                                JSONObject extra = tempSession.model.getExtra();
                                // The task is added only with a non-empty URL and a context. The
                                // label event goes out first when the extra JSON has a label, and
                                // its exceptions are swallowed so they cannot block adding the
                                // task.
                                if (!TextUtils.isEmpty(builder.url) && builder.context != null) {
                                    if (builder.context != null && extra != null) {
                                        try {
                                            String label = extra.optString("label");
                                            JSONObject labelExtra = extra.optJSONObject("");
                                            if (!TextUtils.isEmpty(label)) {
                                                DownloadHelper.sendAppDownloadEvent("", "app_download", label, labelExtra);
                                            }
                                        } catch (Exception ignored) {
                                        }
                                    }
                                    downloadId = AppDownloader.getInstance().addDownloadTask(builder);
                                    if (showToast) {
                                        GlobalInfo.getToastHelper().showToast(builder.context,
                                                showManageHint
                                                        ? "\u5df2\u5f00\u59cb\u4e0b\u8f7d\uff0c\u53ef\u5728\"\u6211\u7684\"\u91cc\u67e5\u770b\u7ba1\u7406"
                                                        : "", null, 0);
                                    }
                                } else {
                                    downloadId = 0;
                                }
                                // The start event is sent whenever events are enabled and a
                                // context exists, whether or not the task was added.
                                if (tempSession.eventConfig != null && tempSession.eventConfig.isEnableEvent()) {
                                    DownloadHelper.sendStartEvent(tempSession.model, tempSession.eventConfig);
                                }
                            }

                            // A non-zero id means the task was added. A first start, with no
                            // cached info, also sends the download start event, in its URL form
                            // when DownloadHelper says the model needs it, and a record is saved
                            // only when the config asks.
                            if (downloadId != 0) {
                                if (downloadInfo == null) {
                                    if (DownloadHelper.isStartEventWithUrl(currentModel)) {
                                        tempSession.sendDownloadStartEventWithUrl((String) null);
                                    } else {
                                        tempSession.sendDownloadStartEvent();
                                    }
                                }

                                tempSession.sendClickEvent(downloadInfo);

                                if (getDownloadConfig().needSaveRecord()) {
                                    AdDataStore.getInstance().addRecord(new AdDownloadRecord(currentModel));
                                }

                            } else {
                                // On failure a placeholder DownloadInfo with status -1 is posted
                                // as a what 3 message, so listeners learn of the failure through
                                // handleMessage like any real update. A failed event follows,
                                // using embeded_ad and download_failed when the tag or label is
                                // empty.
                                DownloadInfo mockInfo = new DownloadInfo.Builder(currentModel.getDownloadUrl()).build();
                                mockInfo.setStatus(-1);
                                Message msg = Message.obtain();
                                msg.what = 3;
                                msg.obj = mockInfo;
                                handler.sendMessage(msg);
                                if (tempSession.eventConfig != null && tempSession.eventConfig.isEnableEvent()) {
                                    String tag = tempSession.eventConfig.getTag();
                                    String label = tempSession.eventConfig.getFailedLabel();
                                    DownloadHelper.sendEvent(TextUtils.isEmpty(tag) ? "embeded_ad" : tag,
                                            TextUtils.isEmpty(label) ? "download_failed" : label,
                                            tempSession.eventConfig.getExtraEventObject(), tempSession.model);
                                }
                            }

                            if (downloadInfo == null && tempSession.controller != null
                                    && tempSession.controller.getDownloadMode() == 1) {
                                GlobalInfo.getActionListener();
                                GlobalInfo.getContext();
                                getMonitor();
                                getDownloadConfig();
                            }
                        }

                        @Override
                        public final void onDenied(String permission) {
                        }
                    };
                    // StartCallback wraps the callback above. It runs at once when write storage
                    // permission is held; otherwise the URL, event config and controller are
                    // stored in the shared DownloadCache before the permission request.
                    final PermissionResultCallback startCallback = tempSession.new StartCallback(callback);
                    if (PermissionUtils.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                        startCallback.onGranted();
                    } else {
                        DownloadCache.PermissionRequestInfo permissionBuilder = DownloadCache.getInstance().getPermissionRequestInfo();
                        permissionBuilder.url = tempSession.model.getDownloadUrl();
                        permissionBuilder.eventConfig = tempSession.eventConfig;
                        permissionBuilder.controller = tempSession.controller;
                        PermissionUtils.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                tempSession.new StoragePermissionListener(startCallback));
                    }
                }

                // This runs after either download path but not after the installed-app shortcut.
                // For link mode 1 or 2 with a deep link, the info is cached by package name, or
                // the entry is removed when openUrl is empty, and then the deeplink_url_true event
                // is sent.
                final DownloadSession session = this.session;
                if ((session.linkMode == 2 || session.linkMode == 1) && session.deepLink != null) {
                    DeepLinkInfo cache = new DeepLinkInfo();
                    cache.adId = session.model.getId();
                    cache.extValue = session.model.getExtraValue();
                    cache.openUrl = session.deepLink.openUrl;
                    cache.logExtra = session.model.getLogExtra();
                    DeepLinkCache deepLinkCache = DeepLinkCache.getInstance();
                    String packageName = session.model.getPackageName();
                    if (!TextUtils.isEmpty(cache.openUrl)) {
                        deepLinkCache.deepLinkInfos.put(packageName, cache);
                    } else {
                        deepLinkCache.deepLinkInfos.remove(packageName);
                    }

                    // Any exception from sending the event is printed and dropped so that resume
                    // can still return normally.
                    try {
                        if (session.model != null && session.eventConfig != null) {
                            DownloadHelper.sendAdEvent(session.eventConfig.getDeepLinkTag(), "deeplink_url_true", session.model.isAd(),
                                    session.model.getId(), session.model.getLogExtra(), session.model.getExtraValue(),
                                    session.model.getExtra(), 1);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Looks up an existing download off the main thread and applies it on the main thread. Results
     * are ignored once start() or removeListener has cancelled the task.
     */
    final class DownloadQueryTask extends AsyncTask<String, Void, DownloadInfo> {
        @Override
        protected final DownloadInfo doInBackground(String[] adId) {
            // A null, empty or missing URL yields null. With a model file path the lookup uses
            // both URL and path; otherwise AppDownloader searches by URL alone.
            if (adId != null && adId.length > 0 && !TextUtils.isEmpty(adId[0])) {
                String dLink = adId[0];
                if (currentModel != null && !TextUtils.isEmpty(currentModel.getFilePath())) {
                    Downloader.getInstance(GlobalInfo.getContext());
                    return Downloader.getDownloadInfo(dLink, currentModel.getFilePath());
                } else {
                    AppDownloader.getInstance();
                    return AppDownloader.getDownloadInfo(GlobalInfo.getContext(), dLink);
                }
            }
            return null;
        }

        @Override
        protected final void onPostExecute(DownloadInfo downloadInfo) {
            super.onPostExecute(downloadInfo);
            if (isCancelled()) {
                return;
            }

            if (currentModel == null) {
                return;
            }

            try {
                boolean needTrackDeeplink = ToolUtils.isAppInstalled(currentModel);
                boolean needOpenApp = false;
                // The found download counts as absent when it is null, has id 0, or, while the app
                // is not installed, the downloader reports its file missing.
                if (downloadInfo == null || downloadInfo.getId() == 0) {
                    needOpenApp = true;
                } else if (!needTrackDeeplink) {
                    Downloader.getInstance(GlobalInfo.getContext());
                    if (Downloader.isDownloadFileMissing(downloadInfo)) {
                        needOpenApp = true;
                    }
                }

                // With no usable download, the old listener is detached. An installed app gets a
                // placeholder info with status -3 if none is cached, and it is pushed to
                // listeners; otherwise every listener gets onIdle and the cache is cleared.
                if (needOpenApp) {
                    if (DownloadManagerImpl.this.downloadInfo != null) {
                        Downloader.getInstance(GlobalInfo.getContext());
                        Downloader.removeMainThreadListener(DownloadManagerImpl.this.downloadInfo.getId());
                    }
                    if (needTrackDeeplink) {

                        if (DownloadManagerImpl.this.downloadInfo == null) {
                            DownloadManagerImpl.this.downloadInfo = (new DownloadInfo.Builder(DownloadManagerImpl.this.currentModel.getDownloadUrl())).build();
                            DownloadManagerImpl.this.downloadInfo.setStatus(-3);
                        }
                        DownloadSession installedSession = DownloadManagerImpl.this.session;
                        GlobalInfo.getContext();
                        installedSession.updateStatus(DownloadManagerImpl.this.downloadInfo, DownloadManagerImpl.this.getNotifier(), DownloadManagerImpl.this.listeners);
                    } else {
                        if (!DownloadManagerImpl.this.listeners.isEmpty()) {

                            DownloadStatusListener listener;
                            // The update clause of this for statement calls onIdle on each
                            // listener after the body has fetched it.
                            for (Iterator<DownloadStatusListener> iterator = DownloadManagerImpl.this.listeners.values().iterator(); iterator.hasNext(); listener.onIdle()) {
                                listener = iterator.next();
                            }
                        }

                        DownloadManagerImpl.this.downloadInfo = null;
                    }
                } else {
                    Downloader.getInstance(GlobalInfo.getContext());
                    // The listener is detached from the found download id first. A cached info
                    // with status -4 or -1 is then dropped; otherwise the found download is
                    // adopted and the main-thread listener is attached to it.
                    Downloader.removeMainThreadListener(downloadInfo.getId());
                    if (DownloadManagerImpl.this.downloadInfo != null
                            && (DownloadManagerImpl.this.downloadInfo.getStatus() == -4 || DownloadManagerImpl.this.downloadInfo.getStatus() == -1)) {
                        DownloadManagerImpl.this.downloadInfo = null;
                    } else {
                        DownloadManagerImpl.this.downloadInfo = downloadInfo;
                        Downloader.getInstance(GlobalInfo.getContext());
                        Downloader.setMainThreadListener(DownloadManagerImpl.this.downloadInfo.getId(), DownloadManagerImpl.this.downloadListener);
                    }
                    DownloadSession activeSession = DownloadManagerImpl.this.session;
                    GlobalInfo.getContext();
                    // Listeners receive the found info here even when the cached copy was just
                    // dropped.
                    activeSession.updateStatus(downloadInfo, DownloadManagerImpl.this.getNotifier(), DownloadManagerImpl.this.listeners);
                }

                final DownloadSession session = DownloadManagerImpl.this.session;
                final DownloadStatusInfo notifier = DownloadManagerImpl.this.getNotifier();

                // For ad models, file_status is sent once until teardown resets the flag: 1 when
                // the notifier's filePath exists, otherwise 2. The stored ad record is then
                // updated with the model's ext_value and force_update 1.
                if (session.model.isAd() && DownloadHelper.isAdDownloadModel(session.model)) {
                    if (!session.fileStatusReported) {
                        DownloadHelper.sendAdEvent(GlobalInfo.getDefaultEventTag(), "file_status", true, session.model.getId(), session.model.getLogExtra(),
                                notifier != null && ToolUtils.isFileExists(notifier.filePath) ? 1L : 2L, session.model.getExtra(), 2);
                        session.fileStatusReported = true;
                    }

                    ContentValues cv = new ContentValues();
                    cv.put("ext_value", session.model.getExtraValue());
                    cv.put("force_update", 1);
                    AdDataStore.getInstance();
                    AdDataStore.updateRecord(String.valueOf(session.model.getId()), cv);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
