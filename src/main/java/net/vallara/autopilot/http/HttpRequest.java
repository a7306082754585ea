/*
 * Performs one HTTP exchange on top of HttpConnection: the builder setters fill a RequestConfig,
 * then executeSync or executeAsync calls start3, which runs performRequest either on the caller's
 * thread or on a new worker thread. performRequest opens the connection, applies timeouts and
 * headers, writes a raw or multipart body, reads the status and headers, then streams the response
 * into memory or into a destination file. Result and progress notifications go through dispatch,
 * which runs them inline in sync mode or posts them to the Handler made by executeAsync, and drops
 * them once canceled is set. The state field starts at IDLE, and start3 refuses to run from any
 * other state.
 */
package net.vallara.autopilot.http;

import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.tormerio.commons.http.connection.HttpConnection;

import net.vallara.autopilot.utils.ErrorInfo;
import net.vallara.autopilot.utils.Logger;

import org.json.JSONObject;

public class HttpRequest {

    /**
     * Int codes 1 to 5 held in the state field; start3 compares against IDLE, and the dispatched
     * notifications and the timeout task write SUCCESS or FAILED.
     */
    public static final class RequestState {
        public static final int IDLE = 1;
        public static final int RUNNING = 2;
        public static final int SUCCESS = 3;
        public static final int FAILED = 4; // has run,success=false
        public static final int CANCELLED = 5;
        private static final int[] VALUES = {IDLE, RUNNING, SUCCESS, FAILED, CANCELLED};

        protected RequestState() {
        }
    }

    /** Register for receiving notifications about the result of request
     */
    public interface ResultCallback {
        /** Invoked when the request has finished
         * @param r the request issued the event
         */
        public void onFailure(HttpRequest r);

        /** Invoked when the request has failed
         * @param error the error info for the failure
         */
        public void onError(final ErrorInfo error);
    }

    /** Start listener used to notify the start of request
     */
    public interface StartListener {
    }


    /** Finish listener used to notify the finish of request
     */
    public interface FinishListener {
    }


    /** Progress listener used to notify the request progress info
     */
    public interface ProgressListener {
        /**
         * Invoked each time a chunk of the response has been received.
         */
        public void onProgress();
    }


    private boolean sync = false;
    /**
     * Written by cancel or the timeout task on the handler thread while the worker thread polls it
     * between upload and download chunks, so writes must be visible across threads.
     */
    volatile boolean canceled = false; //must be thread-safe
    protected RequestConfig request;
    protected ResultCallback callback;
    protected StartListener startListener;
    protected FinishListener finishListener;
    protected ProgressListener progressListener;
    protected ErrorInfo lastError = null;
    /**
     * Set to RUNNING by start3; nothing in this class sets it back to IDLE after a run, so a
     * second start3 call fails with -101.
     */
    protected int state = RequestState.IDLE;

    // response data
    int responseCode = -1;
    String responseMessage = "";
    private HttpConnection connection;
    /**
     * Replaced after the response arrives with one entry per header name, its values joined by
     * commas.
     */
    private Map<String, String> responseHeaders = new HashMap<>();
    /**
     * Stays empty when a destination file receives the body.
     */
    private byte[] responseBody = new byte[0];
    private JSONObject responseJson = null;

    public HttpRequest(String url) {
        this(url, HttpConnection.HttpMethod.GET);
    }

    /**
     * The method can still change later: setMultiParts switches it to POST.
     */
    public HttpRequest(String url, HttpConnection.HttpMethod method) {
        state = RequestState.IDLE;
        request = new RequestConfig(url);
        request.method = method;
    }

    /**
     *  Get the Content-Length of the response.
     *  @return the length, or 0 if it is missing or invalid
     *  @exception none
     */
    private long getContentLength() {
        // HashMap lookup is case-sensitive, so a header stored as "content-length" is not found; a
        // missing value makes parseLong throw and the catch leaves 0. For example "1024" gives
        // 1024 and "abc" gives 0.
        long value = 0;
        try {
            value = Long.parseLong(responseHeaders.get("Content-Length"));
        } catch (Exception e) {
        }
        return value;
    }

    /**
     *  Mark the request as canceled, drop the listeners and the timeout task.
     *  @return nothing
     *  @exception none
     */
    private void abort() {
        // canceled is set first so that runnables already posted by dispatch see it when they run
        // and do nothing. timeoutTask is only assigned in async mode, so its null check also
        // guards against the null handler of a sync run.
        canceled = true;
        clearListeners();
        if (timeoutTask != null) handler.removeCallbacks(timeoutTask);
    }

    /**
     *  Run the request controller.
     *  @return error info
     *  @exception none
     */
    /*
    executeSync方式：直接运行performRequest()，立即返回执行失败的错误信息（lastError）
        -->在performRequest中会设置lastError并通知失败
    executeAsync方式：
        a.启动一个线程运行performRequest，同时启动一个请求超时的runnable
        --立即返回null
        b.准备释放资源，移除请求超时的runnable
        --当请求超时时通知失败后立即释放资源。
    */
    private ErrorInfo start3() {
        // Cleared so that a result from an earlier call is not reported for this one.
        lastError = null;
        // A request that has already started, finished or been cancelled is rejected with -101; in
        // sync mode the callback hears about it before this returns.
        if (state != RequestState.IDLE) {
            lastError = new ErrorInfo(-101, "Connection has run!");
            notifyFailure(lastError);
            return lastError;
        }
        state = RequestState.RUNNING;
        if (sync) {
            // Sync mode returns performRequest's error, or null when it reached the success path.
            return performRequest();
        }
        else {
            // If this fires first, it sets FAILED and calls onError directly on the handler
            // thread, bypassing dispatch. abort then sets canceled, so the worker stops at its
            // next check and its later notifications are dropped.
            timeoutTask = new Runnable() {
                public final void run() {
                    state = RequestState.FAILED;
                    if (callback != null) callback.onError(new ErrorInfo(-107, "Connect timeout"));
                    abort();
                }
            };
            // connectTimeout bounds the async request here until its response code arrives.
            handler.postDelayed(timeoutTask, request.connectTimeout);
            // The worker removes the timeout once performRequest returns on any path.
            // performRequest also removes it as soon as a response code arrives.
            new Thread(new Runnable() {
                public final void run() {
                    performRequest();
                    handler.removeCallbacks(timeoutTask);
                }
            }).start();
            // Async mode always returns null here; the outcome reaches the caller only through the
            // callback or getError later.
            return null;
        }
    }

    /**
     *  Set all listeners of parameter to null.
     *  @return nothing
     *  @exception none
     */
    private void clearListeners() {
        Logger.infoTagged("SharpLog", "cleanListener");
        callback = null;
        startListener = null;
        finishListener = null;
        progressListener = null;
    }

    /**
     * Takes no argument; always sets 30000 ms, the window start3 also uses for the async timeout
     * task.
     */
    public final HttpRequest setConnectTimeout() {
        request.connectTimeout = 30*1000;
        return this;
    }

    public final HttpRequest setDestination(File dest) {
        request.destination = dest;
        return this;
    }

    /**
     * Encodes with the platform default charset. The resulting stream is sent only for POST or
     * PUT, and uploadFile replaces it if set.
     */
    public final HttpRequest setBody(String dateString) {
        byte[] bytes = dateString.getBytes();
        if (bytes != null) {
            request.body = new ByteArrayInputStream(bytes);
        }
        return this;
    }

    public final HttpRequest addHeader(String name, String value) {
        // Null or empty names and any case of Content-Length are ignored. Repeated names
        // accumulate, and performRequest joins them with ";": adding Accept "a" then "b" sends
        // "Accept: a;b".
        if (!TextUtils.isEmpty(name) && !name.equalsIgnoreCase("Content-Length")) {
            ArrayList<String> list = request.headers.values.get(name);
            if (list == null) {
                list = new ArrayList<>(1);
            }
            list.add(value);
            request.headers.values.put(name, list);
        }
        return this;
    }

    public final HttpRequest setMultiParts(List<FormPart> parts) {
        // Forces POST. Parts are sent only when no body stream is set, since performRequest checks
        // request.body first.
        request.method = HttpConnection.HttpMethod.POST;
        request.multiParts = parts;
        return this;
    }

    public HttpRequest setParams(Map<String, String> params) {
        request.params = params;
        return this;
    }

    public final HttpRequest setCallback(ResultCallback cb) {
        callback = cb;
        return this;
    }

    public final HttpRequest setProgressListener(ProgressListener l) {
        progressListener = l;
        return this;
    }

    /**
     *  Dispatch runnable object to the handler's thread or the current thread.
     *  @param r a runable object
     *  @return nothing
     *  @exception none
     */
    final void dispatch(Runnable r) {
        // canceled is checked both before posting and again when the posted runnable runs, so a
        // cancel that lands in between still suppresses the notification. In async mode with no
        // handler, nothing runs.
        if (canceled) return;
        Runnable r2 = new Runnable() {
            public final void run() {
                if (canceled) return;
                r.run();
            }
        };
        if (sync) {
            r2.run();
        }
        else {
            if (handler != null) {
                handler.post(r2);
            }
        }
    }

    /**
     *  Mark the request as failed and pass the error to the callback.
     *  @param error error info
     *  @return nothing
     *  @exception none
     */
    protected final void notifyFailure(final ErrorInfo error) {
        dispatch(new Runnable() {
            public final void run() {
                // FAILED is set inside the dispatched runnable, so after a cancel neither the
                // state nor the callback is touched.
                state = RequestState.FAILED;
                if (callback != null) callback.onError(error);
            }
        });
    }

    public final HttpRequest setReadTimeout() {
        request.readTimeout = 30*1000;
        return this;
    }

    public final void executeSync() {
        // Runs on the caller's thread and blocks through the whole transfer; callbacks fire
        // inline, and the result can also be read with getError and isSuccess.
        sync = true;
        start3();
    }

    Handler handler;
    Runnable timeoutTask;
    public final void executeAsync() {
        // Android's no-argument Handler binds to the calling thread's Looper, so this must be
        // called on a Looper thread. Callbacks, progress and the timeout all run there.
        Handler h = new Handler();
        sync = false;
        handler = h;
        start3();
    }

    public final String getUrl() {
        return request.url;
    }

    public final boolean isSuccess() {
        // All three terms are evaluated because of the non-short-circuit &. SUCCESS with code 304
        // gives true, and 404 gives false. In async mode SUCCESS is set only once the handler runs
        // the posted runnable.
        return (state == RequestState.SUCCESS & lastError == null & (responseCode >= 200 && responseCode < 400));
    }

    public final String getResponseString() {
        // Decodes with the platform default charset; it is empty if the body was written to a
        // destination file or the download failed.
        return new String(responseBody);
    }

    public final ErrorInfo getError() {
        return lastError;
    }

    public final void cancel() {
        Logger.infoTagged("SharpLog", "cancel has been invoked");
        // abort removes the pending timeout and makes dispatch drop every later notification, so
        // no callback follows a cancel and the running worker ends with -104 or a truncated
        // transfer.
        state = RequestState.CANCELLED;
        abort();
    }

    protected ErrorInfo performRequest() {
        // Cancelled before any work: the error is returned without notifying the callback.
        if (canceled) {
            lastError = new ErrorInfo(-104, "connection is canceled");
        } else {
            try {
                HttpConnection.validateUrl(request.url);
            } catch (Exception e) {
                lastError = new ErrorInfo(-103, "URL is invalid:" + e.getMessage());
                notifyFailure(lastError);
                return lastError;
            }

            // A configured upload file replaces any body given through setBody.
            if (request.uploadFile != null) {
                try {
                    request.body = new BufferedInputStream(new FileInputStream(request.uploadFile));
                } catch (FileNotFoundException e) {
                    lastError = new ErrorInfo(-102, "upload file not found");
                    notifyFailure(lastError);
                    return lastError;
                }
            }

            try {
                Map<String, String> params = request.params;
                // With non-empty params, the static factory matching the method builds the
                // connection; methods not listed leave the connection field unchanged. Without
                // params, the plain constructor is used.
                if (params != null && request.params.size() > 0) {
                    switch (request.method) {
                        case POST:
                            connection = HttpConnection.post(request.url, request.params);
                            break;
                        case PUT:
                            connection = HttpConnection.put(request.url, request.params);
                            break;
                        case GET:
                            connection = HttpConnection.get(request.url, request.params);
                            break;
                        case HEAD:
                            connection = HttpConnection.head(request.url, request.params);
                            break;
                        case DELETE:
                            connection = HttpConnection.delete(request.url, request.params);
                            break;
                        default:
                            break;
                    }
                } else {
                    connection = new HttpConnection(request.url, request.method);
                }
                HttpConnection conn = connection;
                conn.urlConnection.setInstanceFollowRedirects(request.followRedirects);
                conn.urlConnection.setConnectTimeout(request.connectTimeout);

                conn.urlConnection.setReadTimeout(request.readTimeout);
                conn.urlConnection.setUseCaches(request.useCaches);
                // The header loop below skips User-Agent, so addHeader cannot override this value.
                conn.setHeader("User-Agent", request.userAgent);

                Map<String, ArrayList<String>> headers = request.headers.values;
                if (headers != null && !headers.isEmpty()) {
                    Iterator<Map.Entry<String, ArrayList<String>>> iterator_headers = headers.entrySet().iterator();
                    while (iterator_headers.hasNext()) {
                        Map.Entry<String, ArrayList<String>> entry = iterator_headers.next();
                        List<String> val = entry.getValue();
                        if (val == null || val.size() <= 0) continue;
                        String key = entry.getKey();
                        if (key.equalsIgnoreCase("User-Agent")) continue;
                        // Multiple values for one name go out as a single header separated by ";".
                        StringBuilder sb = new StringBuilder(val.get(0));
                        for (int i = 1; i < val.size(); ++i) {
                            sb.append(";");
                            sb.append(val.get(i));
                        }
                        conn.setHeader(key, sb.toString());
                    }
                }

                //upload
                if (request.method == HttpConnection.HttpMethod.POST || request.method == HttpConnection.HttpMethod.PUT) {
                    //upload data
                    InputStream is = request.body;
                    // A raw body takes precedence over multipart parts; parts are considered only
                    // when no body stream exists.
                    if (is != null) {
                        InputStream bis = new BufferedInputStream(is, request.uploadBufferSize);
                        try {
                            conn.openBodyStream();
                        HttpConnection.BodyOutputStream rout = conn.bodyStream;

                        byte[] buffer = new byte[request.uploadBufferSize];
                        int len = -1;
                        // A chunk already read when cancel is noticed is discarded rather than
                        // written.
                        while ((len = bis.read(buffer)) != -1) {
                            if (canceled) {
                                break;
                            }
                            rout.write(buffer, 0, len);
                            dispatch(new Runnable() {
                                public final void run() {
                                }
                            });
                        }
                        } catch (IOException e) {
                            lastError = new ErrorInfo(-105, "Upload File Exception:" + e.getMessage());
                            notifyFailure(lastError);
                            return lastError;
                        } finally {
                            try {
                                bis.close();
                                // Runs on both the normal and the error path. It closes the buffer
                                // and the body stream it wraps, and ignores close failures.
                                request.body.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                    //upload multi-part
                    else if (request.method == HttpConnection.HttpMethod.POST) {
                        if(request.multiParts != null && request.multiParts.size() > 0) {
                            try {
                                Iterator<FormPart> parts = request.multiParts.iterator();
                                while (parts.hasNext()) {
                                    FormPart p = parts.next();
                                    // A part with a stream or a file becomes a file part, with the
                                    // stream preferred over the file; any other part becomes a
                                    // plain form field.
                                    if (p.stream != null || p.file != null) {
                                        conn.setUploadProgressListener(new HttpConnection.UploadProgressListener() {
                                            public final void onUploadProgress(long uploaded) {
                                                dispatch(new Runnable() {
                                                    public void run() {
                                                    }
                                                });
                                            }
                                        });
                                        is = p.stream;
                                        if (is == null) {
                                            try {
                                                is = new BufferedInputStream(new FileInputStream(p.file));
                                            } catch (FileNotFoundException e) {
                                                lastError = new ErrorInfo(-102, "upload file not found");
                                                notifyFailure(lastError);
                                                return lastError;
                                            }
                                        }
                                        // Streams opened here from part files are handed to the
                                        // connection and are not closed in this method.
                                        conn.addFilePart(p.name, p.fileName, p.contentType, is);
                                    } else {
                                        // add form field
                                        conn.addFormField(p.name, p.value);
                                    }
                                }
                            } catch (IOException e) {
                                lastError = new ErrorInfo(-105, "Upload Multi Parts IO Exception:" + e.getMessage());
                                notifyFailure(lastError);
                                return lastError;
                            }
                        }
                    }
                }

                // check request after upload
                if (canceled) {
                    // Cancelled during upload: -104 is returned without a callback, and the outer
                    // finally still disconnects.
                    lastError = new ErrorInfo(-104, "connection is canceled");
                    return lastError;
                }

                // recv response
                responseCode = conn.getResponseCode();
                // connected: the timeout no longer runs while the body downloads
                if (timeoutTask != null) handler.removeCallbacks(timeoutTask);
                // responseCode is read before this, and the timeout is cleared between them, so a
                // slow body download cannot trigger the connect timeout.
                responseMessage = conn.getResponseMessage();
                conn.readResponse();
                Map<String, List<String>> requestHeaders = conn.urlConnection.getHeaderFields();
                // HttpURLConnection may list the status line under a null key, which HashMap
                // accepts. Multiple values join with ",", so two Set-Cookie lines become one
                // comma-separated string.
                responseHeaders = new HashMap<>();
                for (Map.Entry<String, List<String>> entry : requestHeaders.entrySet()) {
                    String joinedValue = TextUtils.join(",", entry.getValue());
                    responseHeaders.put(entry.getKey(), joinedValue);
                }

                dispatch(new Runnable() {
                    public final void run() {
                    }
                });

                // check destination
                if (request.destination != null) {
                    try {
                        // 206 Partial Content appends to the existing file as a resumed download.
                        // Any other code deletes the file first: a 200 replaces it, a 206 extends
                        // it.
                        if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                            request.destination.delete(); // always overwrite
                        }
                        request.outputStream = new BufferedOutputStream(new FileOutputStream(request.destination, responseCode == HttpURLConnection.HTTP_PARTIAL));
                    } catch (Exception e) {
                        lastError = new ErrorInfo(-102, "download file can't access");
                        notifyFailure(lastError);
                        return lastError;
                    }
                }

                // download response
                final InputStream is = new BufferedInputStream(conn.getInputStream(), request.downloadBufferSize);
                // One reusable read buffer; each chunk is copied out of it below before being
                // written.
                byte[] buffer = new byte[request.downloadBufferSize];
                final long totalBytes = getContentLength();
                long done = 0;
                int len = -1;
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                try {
                    while ((len = is.read(buffer)) != -1) {
                        if (canceled) {
                            break;
                        }
                        // Copies exactly len bytes so only the filled part of the buffer is
                        // written.
                        byte bytes[] = new byte[len];
                        System.arraycopy(buffer, 0, bytes, 0, len);
                        done += len;
                        if (request.outputStream == null) {
                            bo.write(bytes);
                        } else {
                            request.outputStream.write(bytes);
                        }
                        // One progress notification per chunk read; in async mode these queue on
                        // the handler thread and may run after the download has finished.
                        dispatch(new Runnable() {
                            public final void run() {
                                if (progressListener != null) {
                                    progressListener.onProgress();
                                }
                            }
                        });
                    }
                    // The in-memory body is kept only when no destination file was opened.
                    if (request.outputStream == null) {
                        responseBody = bo.toByteArray();
                    }
                } catch (IOException ioException) {
                    lastError = new ErrorInfo(-105, "Get Response Data Bytes, Exception:" + ioException.getMessage());
                    notifyFailure(lastError);
                    return lastError;
                } finally {
                    try {
                        is.close();
                        bo.close();
                        if (request.outputStream != null) {
                            // Flushed before close so buffered file bytes are written; close
                            // errors are ignored.
                            request.outputStream.flush();
                            request.outputStream.close();
                        }
                    } catch (IOException ignored) {
                    }
                }

                // Also reached when a cancel broke the download loop, but dispatch then drops this
                // runnable, so SUCCESS is not set. On success the callback's onFailure method
                // receives this request; onError is used for errors.
                dispatch(new Runnable() {
                    public final void run() {
                        state = RequestState.SUCCESS;
                        if (callback != null) {
                            callback.onFailure(HttpRequest.this);
                        }
                    }
                });
                return null;
            } catch (Exception ex) {
                // Any other exception, including one thrown by HttpConnection calls, is reported
                // with code -1 and the exception message.
                lastError = new ErrorInfo(-1, "Exception:" + ex.getMessage());
                notifyFailure(lastError);
                return lastError;
            } finally {
                // Runs on every return inside the try once a connection exists, including the
                // upload and download error paths.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // Reached only when the request was already cancelled before performRequest started.
        return lastError;
    }
}
