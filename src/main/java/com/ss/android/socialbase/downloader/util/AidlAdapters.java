/*
 * Converts the download library's local callback types to and from their Binder interfaces, so
 * that a download task and its callbacks can cross an AIDL boundary in either direction. When a
 * local object is exposed, the adapter builds a Binder Stub that forwards each call unchanged.
 * When a Binder interface is wrapped, the adapter catches RemoteException, prints its stack trace
 * and returns a fallback (null, false, 0 or an empty string) instead of throwing. toRemoteTaskInfo
 * and toLocalTaskInfo combine the per-callback adapters to carry a whole DownloadTask, and every
 * factory returns null for a null input, so an absent callback stays absent on the other side. The
 * only shared state is a main-looper Handler, used when download events must reach their listener
 * on the main thread.
 */
package com.ss.android.socialbase.downloader.util;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ss.android.socialbase.downloader.callback.BoolProvider;
import com.ss.android.socialbase.downloader.callback.DownloadListener;
import com.ss.android.socialbase.downloader.callback.DownloadTaskConfig;
import com.ss.android.socialbase.downloader.callback.IBoolProvider;
import com.ss.android.socialbase.downloader.callback.IDownloadListener;
import com.ss.android.socialbase.downloader.callback.IJsonHandler;
import com.ss.android.socialbase.downloader.callback.IRangeProvider;
import com.ss.android.socialbase.downloader.callback.IStatusListener;
import com.ss.android.socialbase.downloader.callback.ITaskChannel;
import com.ss.android.socialbase.downloader.callback.IUriResolver;
import com.ss.android.socialbase.downloader.callback.IValueCalculator;
import com.ss.android.socialbase.downloader.callback.IVoidCallback;
import com.ss.android.socialbase.downloader.callback.JsonHandler;
import com.ss.android.socialbase.downloader.callback.StatusListener;
import com.ss.android.socialbase.downloader.callback.TaskConfigInfo;
import com.ss.android.socialbase.downloader.callback.TaskDetailInfo;
import com.ss.android.socialbase.downloader.exception.DownloadError;
import com.ss.android.socialbase.downloader.model.DownloadInfo;
import com.ss.android.socialbase.downloader.model.DownloadTask;
import com.ss.android.socialbase.downloader.model.ITaskInfo;
import com.ss.android.socialbase.downloader.downloader.RangeProvider;
import com.ss.android.socialbase.downloader.downloader.ValueCalculator;

import org.json.JSONException;
import org.json.JSONObject;

public final class AidlAdapters {

    /**
     * Built from Looper.getMainLooper(), so it works whichever thread loads the class. Every async
     * download callback is posted here, and the callbacks run one after another in posting order
     * on the main thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Exposes a local ValueCalculator as a Binder stub. calculate passes the long through and
     * returns the listener's int unchanged, and nothing here catches an exception thrown by the
     * listener.
     */
    public static IValueCalculator toRemoteEventListener(final ValueCalculator realListener) {
        if (realListener == null) {
            return null;
        }
        return new IValueCalculator.Stub() {
            @Override
            public final int calculate(long value) {
                return realListener.calculate(value);
            }
        };
    }

    /**
     * Forwards all three arguments untouched, including a null DownloadInfo or DownloadError.
     * Among the adapters here, only the wrapper built in toLocalTaskInfo drops calls whose
     * DownloadInfo is null.
     */
    public static IStatusListener toRemoteStatusListener(final StatusListener realListener) {
        if (realListener == null) {
            return null;
        }
        return new IStatusListener.Stub() {
            @Override
            public final void onStatusChanged(DownloadInfo downloadInfo, DownloadError downloadError, int i) {
                realListener.onStatusChanged(downloadInfo, downloadError, i);
            }
        };
    }

    /**
     * Serves the provider's resolveUri over Binder, returning whatever Uri it yields for the two
     * strings, null included.
     */
    public static IUriResolver toRemoteUriResolver(final TaskConfigInfo uriProvider) {
        if (uriProvider == null) {
            return null;
        }
        return new IUriResolver.Stub() {
            @Override
            public final Uri resolveUri(String first, String second) {
                return uriProvider.resolveUri(first, second);
            }
        };
    }

    /**
     * Binder view of a BoolProvider; the matching wrapper in toLocalTaskInfo turns a failed remote
     * call into false.
     */
    public static IBoolProvider toRemoteBoolProvider(final BoolProvider realListener) {
        if (realListener == null) {
            return null;
        }
        return new IBoolProvider.Stub() {
            @Override
            public final boolean getValue() {
                return realListener.getValue();
            }
        };
    }

    /**
     * Wraps a local listener for remote use; when {@code asyncCallback} is set, every
     * callback is posted to the main thread instead of running on the calling thread.
     */
    public static IDownloadListener toRemoteDownloadListener(final DownloadTaskConfig realListener, final boolean asyncCallback) {
        // A deferred callback's Runnable keeps the same DownloadInfo reference rather than a
        // snapshot. Any change made to that object before the main thread runs the callback is
        // therefore what the listener sees.
        if (realListener == null) {
            return null;
        }
        return new IDownloadListener.Stub() {
            @Override
            public final void onPrepare(final DownloadInfo downloadInfo) {
                // Posted callbacks share one looper queue, so an onProgress posted before
                // onSuccess still reaches the listener first. With asyncCallback false the
                // listener runs before this method returns, on whatever thread called the stub.
                if (asyncCallback) {
                    AidlAdapters.mainHandler.post(new Runnable() {
                        public final void run() {
                            realListener.onPrepare(downloadInfo);
                        }
                    });
                } else {
                    realListener.onPrepare(downloadInfo);
                }
            }

            @Override
            public final void onStart(final DownloadInfo downloadInfo) {
                if (asyncCallback) {
                    AidlAdapters.mainHandler.post(new Runnable() {
                        public final void run() {
                            realListener.onStart(downloadInfo);
                        }
                    });
                } else {
                    realListener.onStart(downloadInfo);
                }
            }

            @Override
            public final void onProgress(final DownloadInfo downloadInfo) {
                if (asyncCallback) {
                    AidlAdapters.mainHandler.post(new Runnable() {
                        public final void run() {
                            realListener.onProgress(downloadInfo);
                        }
                    });
                } else {
                    realListener.onProgress(downloadInfo);
                }
            }

            @Override
            public final void onPause(final DownloadInfo downloadInfo) {
                if (asyncCallback) {
                    AidlAdapters.mainHandler.post(new Runnable() {
                        public final void run() {
                            realListener.onPause(downloadInfo);
                        }
                    });
                } else {
                    realListener.onPause(downloadInfo);
                }
            }

            @Override
            public final void onSuccess(final DownloadInfo downloadInfo) {
                if (asyncCallback) {
                    AidlAdapters.mainHandler.post(new Runnable() {
                        public final void run() {
                            realListener.onSuccess(downloadInfo);
                        }
                    });
                } else {
                    realListener.onSuccess(downloadInfo);
                }
            }

            @Override
            public final void onCancel(final DownloadInfo downloadInfo) {
                if (asyncCallback) {
                    AidlAdapters.mainHandler.post(new Runnable() {
                        public final void run() {
                            realListener.onCancel(downloadInfo);
                        }
                    });
                } else {
                    realListener.onCancel(downloadInfo);
                }
            }

            @Override
            public final void onFirstStart(final DownloadInfo downloadInfo) {
                if (asyncCallback) {
                    AidlAdapters.mainHandler.post(new Runnable() {
                        public final void run() {
                            realListener.onFirstStart(downloadInfo);
                        }
                    });
                } else {
                    realListener.onFirstStart(downloadInfo);
                }
            }

            @Override
            public final void onFirstSuccess(final DownloadInfo downloadInfo) {
                if (asyncCallback) {
                    AidlAdapters.mainHandler.post(new Runnable() {
                        public final void run() {
                            realListener.onFirstSuccess(downloadInfo);
                        }
                    });
                } else {
                    realListener.onFirstSuccess(downloadInfo);
                }
            }

            // Failure and retry events carry the DownloadError alongside the info; both references
            // are captured together, so the posted callback gets the same pair.
            @Override
            public final void onFailed(final DownloadInfo downloadInfo, final DownloadError downloadError) {
                if (asyncCallback) {
                    AidlAdapters.mainHandler.post(new Runnable() {
                        public final void run() {
                            realListener.onFailed(downloadInfo, downloadError);
                        }
                    });
                } else {
                    realListener.onFailed(downloadInfo, downloadError);
                }
            }

            @Override
            public final void onRetry(final DownloadInfo downloadInfo, final DownloadError downloadError) {
                if (asyncCallback) {
                    AidlAdapters.mainHandler.post(new Runnable() {
                        public final void run() {
                            realListener.onRetry(downloadInfo, downloadError);
                        }
                    });
                } else {
                    realListener.onRetry(downloadInfo, downloadError);
                }
            }

            @Override
            public final void onRetryDelay(final DownloadInfo downloadInfo, final DownloadError downloadError) {
                if (asyncCallback) {
                    AidlAdapters.mainHandler.post(new Runnable() {
                        public final void run() {
                            realListener.onRetryDelay(downloadInfo, downloadError);
                        }
                    });
                } else {
                    realListener.onRetryDelay(downloadInfo, downloadError);
                }
            }
        };
    }

    /**
     * JSON crosses this stub as text: getJson passes the handler's string straight out, and
     * setJson turns the incoming string back into a JSONObject before handing it over.
     */
    public static IJsonHandler toRemoteJsonHandler(final JsonHandler handler) {
        if (handler == null) {
            return null;
        }
        return new IJsonHandler.Stub() {
            @Override
            public final String getJson() {
                return handler.getJson();
            }

            @Override
            public final void setJson(String json) {
                // A null or empty string is ignored, so the handler is not called at all. A string
                // that fails to parse is logged and dropped, for example "{" throws JSONException
                // and setJson on the handler never runs.
                if (!TextUtils.isEmpty(json)) {
                    try {
                        handler.setJson(new JSONObject(json));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
    }

    /**
     * Local TaskConfigInfo backed by a remote IUriResolver; a RemoteException during resolveUri is
     * logged and yields a null Uri.
     */
    public static TaskConfigInfo toLocalUriResolver(final IUriResolver realListener) {
        if (realListener == null) {
            return null;
        }
        return new TaskConfigInfo() {
            @Override
            public final Uri resolveUri(String first, String second) {
                try {
                    return realListener.resolveUri(first, second);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        };
    }

    /**
     * Local DownloadTaskConfig that relays each of its eleven events to a remote
     * IDownloadListener, making the call on the thread that raised the event. A failed delivery is
     * logged and not retried, so the download code never sees a RemoteException from a listener.
     */
    public static DownloadTaskConfig toLocalDownloadListener(final IDownloadListener realListener) {
        if (realListener == null) {
            return null;
        }
        return new DownloadTaskConfig() {
            @Override
            public final void onPrepare(DownloadInfo downloadInfo) {
                // Only RemoteException is caught; any other runtime exception thrown by the proxy
                // still propagates to whoever raised the event.
                try {
                    realListener.onPrepare(downloadInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public final void onStart(DownloadInfo downloadInfo) {
                try {
                    realListener.onStart(downloadInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public final void onProgress(DownloadInfo downloadInfo) {
                try {
                    realListener.onProgress(downloadInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public final void onPause(DownloadInfo downloadInfo) {
                try {
                    realListener.onPause(downloadInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public final void onSuccess(DownloadInfo downloadInfo) {
                try {
                    realListener.onSuccess(downloadInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public final void onCancel(DownloadInfo downloadInfo) {
                try {
                    realListener.onCancel(downloadInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public final void onFirstStart(DownloadInfo downloadInfo) {
                try {
                    realListener.onFirstStart(downloadInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public final void onFirstSuccess(DownloadInfo downloadInfo) {
                try {
                    realListener.onFirstSuccess(downloadInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public final void onFailed(DownloadInfo downloadInfo, DownloadError downloadError) {
                try {
                    realListener.onFailed(downloadInfo, downloadError);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public final void onRetry(DownloadInfo downloadInfo, DownloadError downloadError) {
                try {
                    realListener.onRetry(downloadInfo, downloadError);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public final void onRetryDelay(DownloadInfo downloadInfo, DownloadError downloadError) {
                try {
                    realListener.onRetryDelay(downloadInfo, downloadError);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Binder stub over a TaskDetailInfo; query, getDetail and notifyEvent pass their arguments and
     * results through unchanged.
     */
    public static ITaskChannel toRemoteTaskChannel(final TaskDetailInfo taskChannel) {
        if (taskChannel == null) {
            return null;
        }
        return new ITaskChannel.Stub() {
            @Override
            public final boolean query(boolean flag) {
                return taskChannel.query(flag);
            }

            @Override
            public final String getDetail() {
                return taskChannel.getDetail();
            }

            // The int code, the DownloadInfo and both strings reach the local implementation
            // exactly as received.
            @Override
            public final void notifyEvent(int i, DownloadInfo downloadInfo, String first, String second) {
                taskChannel.notifyEvent(i, downloadInfo, first, second);
            }
        };
    }

    /**
     * Local TaskDetailInfo backed by a remote ITaskChannel. If the remote call fails, query
     * answers false, getDetail returns null and notifyEvent drops the event, so the caller gets a
     * negative or empty answer instead of an exception.
     */
    public static TaskDetailInfo toLocalTaskChannel(final ITaskChannel realListener) {
        if (realListener == null) {
            return null;
        }
        return new TaskDetailInfo() {
            @Override
            public final boolean query(boolean flag) {
                try {
                    // false doubles as the failure value, so a caller cannot tell a refused query
                    // from a lost connection.
                    return realListener.query(flag);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            public final String getDetail() {
                try {
                    return realListener.getDetail();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            public final void notifyEvent(int i, DownloadInfo downloadInfo, String first, String second) {
                try {
                    realListener.notifyEvent(i, downloadInfo, first, second);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Builds a Binder stub from a local RangeProvider, which is the direction toRemoteTaskInfo
     * needs for getRangeProvider. getRange returns the provider's long unchanged.
     */
    public static IRangeProvider toLocalRangeProvider(final RangeProvider realListener) {
        if (realListener == null) {
            return null;
        }
        return new IRangeProvider.Stub() {
            @Override
            public final long getRange(int first, int second) {
                return realListener.getRange(first, second);
            }
        };
    }

    /**
     * Builds a Binder stub over a local DownloadListener, forwarding its single int callback
     * unchanged.
     */
    public static IVoidCallback toLocalVoidCallback(final DownloadListener realListener) {
        if (realListener == null) {
            return null;
        }
        return new IVoidCallback.Stub() {
            @Override
            public final void onCallback(int i) {
                realListener.onCallback(i);
            }
        };
    }

    /**
     * Local DownloadListener backed by a remote IVoidCallback; a failed onCallback is logged and
     * otherwise ignored.
     */
    public static DownloadListener toRemoteVoidCallback(final IVoidCallback realListener) {
        if (realListener == null) {
            return null;
        }
        return new DownloadListener() {
            @Override
            public final void onCallback(int i) {
                try {
                    realListener.onCallback(i);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Each getter reads the task's field when it is called and wraps it afresh. A field replaced
     * after this stub was made is therefore still picked up, and each call returns a new wrapper,
     * or null while the field is null.
     */
    public static ITaskInfo toRemoteTaskInfo(final DownloadTask task) {
        if (task == null) {
            return null;
        }
        return new ITaskInfo.Stub() {
            @Override
            public final DownloadInfo getDownloadInfo() {
                // The DownloadInfo is handed out as the same object, with no adapter around it.
                return task.downloadInfo;
            }

            @Override
            public final IValueCalculator getValueCalculator() {
                return AidlAdapters.toRemoteEventListener(task.valueCalculator);
            }

            @Override
            public final IDownloadListener getMainThreadListener() {
                // mainThreadListener and extraListener are exported with asyncCallback true, so
                // their events are posted to this process's main thread. directListener, exported
                // with false, runs on the thread that invokes the stub.
                return AidlAdapters.toRemoteDownloadListener(task.mainThreadListener, true);
            }

            @Override
            public final IDownloadListener getDirectListener() {
                return AidlAdapters.toRemoteDownloadListener(task.directListener, false);
            }

            @Override
            public final IDownloadListener getExtraListener() {
                return AidlAdapters.toRemoteDownloadListener(task.extraListener, true);
            }

            @Override
            public final ITaskChannel getTaskChannel() {
                return AidlAdapters.toRemoteTaskChannel(task.taskDetailInfo);
            }

            @Override
            public final IBoolProvider getBoolProvider() {
                return AidlAdapters.toRemoteBoolProvider(task.boolProvider);
            }

            @Override
            public final IStatusListener getStatusListener() {
                return AidlAdapters.toRemoteStatusListener(task.statusListener);
            }

            @Override
            public final IJsonHandler getJsonHandler() {
                return AidlAdapters.toRemoteJsonHandler(task.jsonHandler);
            }

            @Override
            public final IUriResolver getUriResolver() {
                return AidlAdapters.toRemoteUriResolver(task.taskConfigInfo);
            }

            @Override
            public final IRangeProvider getRangeProvider() {
                // Uses the local-to-Binder adapter, so the remote side receives an IRangeProvider
                // stub around task.rangeProvider.
                return AidlAdapters.toLocalRangeProvider(task.rangeProvider);
            }
        };
    }

    /**
     * Rebuilds a DownloadTask by fetching the DownloadInfo and then each callback from the
     * ITaskInfo once, wrapping every non-null result in a local adapter. If any of these fetches
     * throws RemoteException, the partly built task is discarded and null is returned.
     */
    public static DownloadTask toLocalTaskInfo(final ITaskInfo realListener) {
        if (realListener == null) {
            return null;
        }
        try {
            // The DownloadInfo comes first because the constructor needs it; every callback slot
            // is filled in afterwards.
            final DownloadTask task = new DownloadTask(realListener.getDownloadInfo());
            final IValueCalculator valueCalculator = realListener.getValueCalculator();
            // The null check keeps an absent calculator null on the local task instead of wrapping
            // a null proxy; a failed calculate call falls back to 0.
            task.valueCalculator = valueCalculator == null ? null : new ValueCalculator() {
                @Override
                public final int calculate(long value) {
                    try {
                        return valueCalculator.calculate(value);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            };
            // The three listener slots are rebuilt the same way and relay straight to their remote
            // listeners. The remote stub decides the thread: a task exported by toRemoteTaskInfo
            // posts main-thread and extra listener events to the main thread but runs direct
            // listener events inline.
            task.mainThreadListener = AidlAdapters.toLocalDownloadListener(realListener.getMainThreadListener());
            task.directListener = AidlAdapters.toLocalDownloadListener(realListener.getDirectListener());
            task.extraListener = AidlAdapters.toLocalDownloadListener(realListener.getExtraListener());
            task.taskDetailInfo = AidlAdapters.toLocalTaskChannel(realListener.getTaskChannel());
            final IBoolProvider boolProvider = realListener.getBoolProvider();
            // A failed remote getValue reads as false.
            task.boolProvider = boolProvider == null ? null : new BoolProvider() {
                @Override
                public final boolean getValue() {
                    try {
                        return boolProvider.getValue();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            };
            final IStatusListener statusListener = realListener.getStatusListener();
            task.statusListener = statusListener == null ? null : new StatusListener() {
                @Override
                public final void onStatusChanged(DownloadInfo downloadInfo, DownloadError downloadError, int i) {
                    // A status change with a null DownloadInfo is dropped before any remote call,
                    // while a null DownloadError is still forwarded.
                    if (downloadInfo != null) {
                        try {
                            statusListener.onStatusChanged(downloadInfo, downloadError, i);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            final IJsonHandler jsonHandler = realListener.getJsonHandler();
            // getJson returns "" when the remote call fails. setJson skips null and sends
            // json.toString(), so an empty JSONObject goes out as "{}", which passes the remote
            // side's empty-string check and is parsed back into an empty object.
            task.jsonHandler = jsonHandler == null ? null : new JsonHandler() {
                @Override
                public final String getJson() {
                    try {
                        return jsonHandler.getJson();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        return "";
                    }
                }

                @Override
                public final void setJson(JSONObject json) {
                    if (json != null) {
                        try {
                            jsonHandler.setJson(json.toString());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
            // URI resolution goes through toLocalUriResolver, so a failed remote call yields a
            // null Uri.
            task.taskConfigInfo = AidlAdapters.toLocalUriResolver(realListener.getUriResolver());
            final IRangeProvider rangeProvider = realListener.getRangeProvider();
            // getRange falls back to 0 when the remote call fails.
            task.rangeProvider = rangeProvider == null ? null : new RangeProvider() {
                @Override
                public final long getRange(int first, int second) {
                    try {
                        return rangeProvider.getRange(first, second);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            };
            // Every slot has now been set, each to either an adapter or null.
            return task;
        } catch (RemoteException e) {
            e.printStackTrace();
            return null;
        }
    }
}
