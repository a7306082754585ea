/*
 * Builds one HTTP request through chained setters, runs it once through HttpConnection on the
 * caller's thread or on a new worker thread, and reports the outcome to a ResultListener. execute
 * moves state from STATE_IDLE to STATE_CONNECTING and refuses any later run. doRequest opens the
 * connection and applies timeouts and headers. For POST or PUT it writes a raw or multipart body,
 * then reads the response code, headers and body into memory or into a download file. Callbacks go
 * through postToHandler, which runs them inline when synchronous, posts them to handler otherwise,
 * and drops them once canceled is set.
 */
package net.vallara.logevent.request;

import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.tormerio.commons.http.connection.HttpConnection;
import net.vallara.logevent.util.LogError;
import net.vallara.logevent.util.Logger;

public class HttpTask {

    //region call back listeners

    public interface CompleteListener {
    }

    /**
     * Like CompleteListener and ProgressListener, this declares no methods; the fields of these
     * three types are only ever set to null, by the timeout watchdog.
     */
    public interface ErrorListener {
    }

    public interface ProgressListener {
    }

    /**
     * The only callback interface the task invokes: onComplete after the body has been read,
     * onError with the failing LogError; in async mode both run on handler's thread, in sync mode
     * on the caller's.
     */
    public interface ResultListener {
        void onComplete(HttpTask task);

        void onError(LogError err);
    }

    /**
     * Values for the state field: execute moves it from IDLE to CONNECTING, and posted callbacks
     * or the watchdog later set SUCCESS or FAILED.
     */
    public static final class HttpState {
        public static final int STATE_IDLE = 1;
        public static final int STATE_CONNECTING = 2;
        public static final int STATE_SUCCESS = 3;
        public static final int STATE_FAILED = 4;
        public static final int STATE_CANCELED = 5;

        private static final int[] STATES = {STATE_IDLE, STATE_CONNECTING, STATE_SUCCESS, STATE_FAILED, STATE_CANCELED};

        protected HttpState() {
            super();
        }
    }

    //endregion

    private HttpConnection connection;
    /**
     * Carries every request setting; the setters below write into it and doRequest reads it.
     */
    protected HttpRequest request;
    /**
     * When true, doRequest runs on the calling thread and callbacks run inline instead of being
     * posted; executeSync sets it.
     */
    public boolean synchronous = false;
    /**
     * Set by the watchdog on the handler thread and read by the worker's loops; volatile so the
     * worker sees the write. Once true, the upload and download loops stop and postToHandler drops
     * callbacks.
     */
    volatile boolean canceled = false;
    /**
     * Cleared at the start of execute; doRequest returns it, and isSuccess requires it to be null.
     */
    protected LogError error = null;
    /**
     * execute proceeds only from STATE_IDLE, so a task instance runs at most once.
     */
    protected int state = HttpState.STATE_IDLE;
    public int responseCode = -1;
    public String responseMessage = "";

    /**
     * Header name mapped to all its values joined with commas, rebuilt after each response.
     */
    private Map<String, String> responseHeaders = new HashMap<>();
    /**
     * Stays empty when the body is written to request.downloadFile instead of memory.
     */
    private byte[] responseBody = {};
    private JSONObject json = null;

    protected CompleteListener completeListener;
    protected ProgressListener progressListener;
    protected ErrorListener errorListener;
    protected ResultListener listener;
    /**
     * Target for posted callbacks in async mode; execute posts the watchdog on it, so it must be
     * non-null before an async execute.
     */
    public Handler handler;
    Runnable timeoutTask;

    public HttpTask(String url, HttpConnection.HttpMethod method) {
        state = HttpState.STATE_IDLE;
        request = new HttpRequest(url);
        request.method = method;
    }

    /**
     * Takes no argument and always sets 30000 ms; in async mode this value is also the watchdog
     * delay.
     */
    public final HttpTask setConnectTimeout(){
        request.connectTimeout = 30000;
        return this;
    }

    /**
     * Takes no argument and always sets 30000 ms, applied to the connection as its read timeout.
     */
    public final HttpTask setReadTimeout(){
        request.readTimeout = 30000;
        return this;
    }

    /**
     * Encodes with the platform default charset; doRequest sends this stream only for POST or PUT,
     * and it takes precedence over a multipart body.
     */
    public final HttpTask setBody(String body) {
        byte[] bytes = body.getBytes();
        if (bytes != null) {
            this.request.inputStream = new ByteArrayInputStream(bytes);
        }
        return this;
    }

    public final HttpTask addHeader(String key, String value) {
        // Content-Length is computed by the connection itself
        if (!TextUtils.isEmpty(key) && !key.equalsIgnoreCase("Content-Length")) {
            // Repeated keys accumulate in one list; doRequest joins them with ';', so
            // addHeader("Accept","a") then addHeader("Accept","b") sends "a;b".
            ArrayList<String> values = this.request.headers.values.get(key);
            if (values == null) {
                values = new ArrayList<>(1);
            }
            values.add(value);
            this.request.headers.values.put(key, values);
        }
        return this;
    }

    /**
     * Switches the method to POST; doRequest uses these parts only when no raw body stream or
     * upload file is set.
     */
    public final HttpTask setMultipartBody(List<FormPart> body) {
        this.request.method = HttpConnection.HttpMethod.POST;
        this.request.multipartBody = body;
        return this;
    }

    /**
     * When non-empty, doRequest builds the connection through the HttpConnection factory for the
     * method, passing these params.
     */
    public HttpTask setParams(Map<String, String> params) {
        request.params = params;
        return this;
    }

    public final HttpTask setResultListener(ResultListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Checks canceled twice, before posting and again when the runnable runs, so a callback queued
     * before the watchdog fired is still dropped. With synchronous false and no handler, the
     * action is discarded.
     */
    final void postToHandler(Runnable action) {
        if (canceled) return;
        Runnable run = new Runnable() {
            @Override
            public final void run() {
                if (canceled) return;
                action.run();
            }
        };
        if (synchronous) {
            run.run();
        } else if (handler != null) {
            handler.post(run);
        }
    }

    /**
     * state becomes STATE_FAILED only when the posted runnable runs, so in async mode it can still
     * read STATE_CONNECTING briefly after the failure.
     */
    protected final void notifyError(final LogError err) {
        postToHandler(new Runnable() {
            @Override
            public final void run() {
                state = HttpState.STATE_FAILED;
                if (listener != null) {
                    listener.onError(err);
                }
            }
        });
    }

    /**
     * The result reaches the caller through the listener or getError, since execute's return value
     * is ignored here.
     */
    public final void executeSync() {
        synchronous = true;
        execute();
    }

    /**
     * All three conditions must hold: a fully read 404 gives false, a 304 with no error gives
     * true.
     */
    public final boolean isSuccess() {
        return state == HttpState.STATE_SUCCESS & error == null & (responseCode >= 200 && responseCode < 400);
    }

    /**
     * Decodes with the platform default charset; empty when the body went to a download file.
     */
    public final String getResponseString() {
        return new String(responseBody);
    }


    public final LogError getError() {
        return error;
    }

    /**
     * A missing header makes parseLong throw and yields 0, as does a repeated one, since "10,10"
     * from the comma join cannot be parsed.
     */
    private long getContentLength() {
        long rst;
        try {
            rst = Long.parseLong(responseHeaders.get("Content-Length"));
        } catch (Exception e) {
            rst = 0;
        }
        return rst;
    }

    /**
     * Returns the error in sync mode or on a repeated run; an async run returns null at once and
     * reports through the listener.
     */
    public final LogError execute() {

        error = null;

        // A second call fails with -101 and leaves state as the first run set it.
        if (state != HttpState.STATE_IDLE) {

            error = new LogError(-101, "Connection has run!");
            notifyError(error);
            return error;
        }
        state = HttpState.STATE_CONNECTING;

        // The sync path starts no watchdog, so only the connection's own timeouts apply.
        if (this.synchronous) {
            return doRequest();
        } else {

            // The watchdog uses the connect timeout until the response code arrives; once it
            // fires it reports -107, sets canceled so every later posted callback is dropped, and
            // detaches all listeners.
            timeoutTask = new Runnable() {
                @Override
                public final void run() {
                    state = HttpState.STATE_FAILED;
                    if (listener != null) {
                        listener.onError(new LogError(-107, "Connect timeout"));
                    }
                    canceled = true;

                    //clean listener
                    Logger.debug("SharpLog", "cleanListener");
                    listener = null;
                    progressListener = null;
                    completeListener = null;
                    errorListener = null;
                    if (timeoutTask != null) {
                        handler.removeCallbacks(timeoutTask);
                    }
                }
            };
            // Fires after connectTimeout ms unless the worker or doRequest removes it first.
            handler.postDelayed(timeoutTask, request.connectTimeout);

            // After doRequest ends the watchdog is removed, covering failures that break out
            // before the response code arrives.
            Thread t = new Thread(new Runnable() {
                @Override
                public final void run() {
                    doRequest();
                    handler.removeCallbacks(timeoutTask);
                }
            });
            t.start();
        }
        return null;
    }

    /**
     * The do/while(false) block lets every failure break to the single return. Each error is also
     * passed to notifyError except the -104 cancel errors, which are only returned.
     */
    protected LogError doRequest() {

        do {

            if (canceled) {
                error = new LogError(-104, "connection is canceled");
                break;
            }

            try {
                HttpConnection.validateUrl(request.url);
            } catch (Exception e) {
                error = new LogError(-103, "URL is invalid:" + e.getMessage());
                notifyError(error);
                break;
            }

            // An upload file replaces any body given through setBody.
            if (request.uploadFilePath != null) {
                try {
                    request.inputStream = new BufferedInputStream(new FileInputStream(request.uploadFilePath));
                } catch (FileNotFoundException e) {
                    error = new LogError(-102, "upload file not found");
                    notifyError(error);
                    break;
                }
            }

            try {
                // Without params the plain constructor is used with the method as given.
                if (request.params != null && request.params.size() > 0) {
                    switch (request.method) {
                        case GET:
                            connection = HttpConnection.get(request.url, request.params);
                            break;
                        case DELETE:
                            connection = HttpConnection.delete(request.url, request.params);
                            break;
                        case HEAD:
                            connection = HttpConnection.head(request.url, request.params);
                            break;
                        case POST:
                            connection = HttpConnection.post(request.url, request.params);
                            break;
                        case PUT:
                            connection = HttpConnection.put(request.url, request.params);
                            break;
                    }
                } else {
                    connection = new HttpConnection(request.url, request.method);
                }

                // Copies the request's redirect, timeout and cache settings onto the underlying
                // connection before anything is sent.
                connection.urlConnection.setInstanceFollowRedirects(request.followRedirects);
                connection.urlConnection.setConnectTimeout(request.connectTimeout);
                connection.urlConnection.setReadTimeout(request.readTimeout);
                connection.urlConnection.setUseCaches(request.useCaches);

                // Set from request.userAgent; user headers named User-Agent in any case are
                // skipped below, so this value is the one sent.
                connection.setHeader("User-Agent", request.userAgent);

                if (request.headers.values != null && !request.headers.values.isEmpty()) {
                    Iterator<Map.Entry<String, ArrayList<String>>> iterator = request.headers.values.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, ArrayList<String>> entry = iterator.next();
                        List<String> values = entry.getValue();
                        if (values != null && values.size() > 0) {
                            String key = entry.getKey();
                            //user agent use default, not change
                            if (key.equalsIgnoreCase("User-Agent")) {
                                continue;
                            }
                            // Values are joined with ';', e.g. ["a","b","c"] becomes "a;b;c".
                            StringBuilder value = new StringBuilder(values.get(0));
                            for (int i = 1; i < values.size(); ++i) {
                                value.append(";");
                                value.append(values.get(i));
                            }
                            connection.setHeader(key, value.toString());
                        }
                    }
                }

                // Only POST and PUT write a body: a raw stream first, otherwise the multipart
                // parts, and multipart only for POST.
                if (request.method == HttpConnection.HttpMethod.POST
                        || request.method == HttpConnection.HttpMethod.PUT) {

                    InputStream inputStream = null;
                    if (request.inputStream != null) {

                        inputStream = new BufferedInputStream(request.inputStream, request.uploadBufferSize);
                        try {
                            connection.openBodyStream();
                            HttpConnection.BodyOutputStream writer = connection.bodyStream;
                            final byte[] buffer = new byte[request.uploadBufferSize];
                            int read;
                            // Stops early when canceled turns true; the chunk just read is then
                            // not written.
                            while ((read = inputStream.read(buffer)) != -1 && !canceled) {
                                writer.write(buffer, 0, read);
                                postToHandler(new Runnable() {
                                    @Override
                                    public final void run() {
                                        // 本地上传暂无进度监听
                                    }
                                });
                            }
                        } catch (IOException e) {
                            error = new LogError(-105, "Upload File Exception:" + e.getMessage());
                            notifyError(error);
                            break;
                        } finally {
                            try {
                                inputStream.close();
                                // Both the buffered wrapper and the source stream are closed;
                                // close failures are ignored.
                                request.inputStream.close();
                            } catch (IOException e) {
                            }
                        }

                    } else if (request.method == HttpConnection.HttpMethod.POST &&
                            request.multipartBody != null && request.multipartBody.size() > 0) {

                        try {

                            Iterator<FormPart> iterator = request.multipartBody.iterator();
                            while (iterator.hasNext()) {
                                final FormPart part = iterator.next();
                                // A part is a file part when it has a stream or a file; a given
                                // stream is used in preference to the file.
                                boolean isStream = (part.stream != null) || (part.file != null);
                                if (!isStream) {
                                    connection.addFormField(part.name, part.value);
                                } else {
                                    // Set again for each file part, so the latest part's listener
                                    // replaces the earlier one.
                                    connection.setUploadProgressListener(new HttpConnection.UploadProgressListener() {
                                        @Override
                                        public final void onUploadProgress(final long written) {
                                            postToHandler(new Runnable() {
                                                @Override
                                                public final void run() {
                                                    // 本地上传暂无进度监听
                                                }
                                            });
                                        }
                                    });
                                    InputStream fileStream = part.stream;
                                    if (fileStream == null) {
                                        try {
                                            fileStream = new BufferedInputStream(new FileInputStream(part.file));
                                        } catch (FileNotFoundException e) {
                                            error = new LogError(-102, "upload file not found");
                                            notifyError(error);
                                            // Returning here still runs the outer finally, so the
                                            // connection is disconnected.
                                            return error;
                                        }
                                    }
                                    connection.addFilePart(part.name, part.fileName, part.contentType, fileStream);
                                }
                            }
                        } catch (IOException e) {
                            error = new LogError(-105, "Upload Multi Parts IO Exception:" + e.getMessage());
                            notifyError(error);
                            break;
                        }
                    }
                    //fall throw
                }

                // Checked again so a cancel during upload skips waiting for the response.
                if (canceled) {
                    error = new LogError(-104, "connection is canceled");
                    break;
                }

                // Once this returns, the watchdog is removed below; the connect timeout therefore
                // bounds only the time until the response code, and the body read is left to the
                // read timeout.
                responseCode = connection.getResponseCode();
                // connected: the timeout no longer runs while the body downloads
                if (timeoutTask != null) {
                    handler.removeCallbacks(timeoutTask);
                }
                responseMessage = connection.getResponseMessage();

                connection.readResponse();
                Map<String, List<String>> fields = connection.urlConnection.getHeaderFields();

                // Each header's values are joined with ',', e.g. two Set-Cookie values become
                // "a,b".
                responseHeaders = new HashMap<>();
                for (Map.Entry<String, List<String>> entry : fields.entrySet()) {
                    String value = TextUtils.join(",", entry.getValue());
                    responseHeaders.put(entry.getKey(), value);
                }

                postToHandler(new Runnable() {
                    @Override
                    public final void run() {
                        // no progress listener
                    }
                });

                FileOutputStream fileOutputStream = null;
                if (request.downloadFile != null) {
                    try {
                        // Only a 206 response keeps the existing file and appends to it; any other
                        // code, such as 200, deletes it so the new body replaces it.
                        if (responseCode != 206) {
                            request.downloadFile.delete();
                        }
                        // 判断是否追加写入，如果是断点续传，需要
                        fileOutputStream = new FileOutputStream(request.downloadFile, (responseCode == 206));
                        request.outputStream = new BufferedOutputStream(fileOutputStream);
                    } catch (Exception e) {
                        error = new LogError(-102, "download file can't access");
                        notifyError(error);
                        break;
                    }
                }
                InputStream inputStream = new BufferedInputStream(connection.getInputStream(), request.downloadBufferSize);
                final byte[] buffer = new byte[request.downloadBufferSize];
                int bytesRead;
                long sum = 0, contentlength = getContentLength();
                ByteArrayOutputStream memoryOutputStream = new ByteArrayOutputStream();

                try {
                    // Each chunk is copied into an exact-length slice and written to the download
                    // file when one is open, otherwise to memory.
                    while ((bytesRead = inputStream.read(buffer)) != -1 && !canceled) {
                        final byte[] slice = new byte[bytesRead];
                        System.arraycopy(buffer, 0, slice, 0, bytesRead);
                        sum += bytesRead;
                        if (request.outputStream != null) {
                            request.outputStream.write(slice);
                        } else {
                            memoryOutputStream.write(slice);
                        }

                        postToHandler(new Runnable() {
                            @Override
                            public final void run() {
                                // no progress listener
                            }
                        });
                    }

                    // responseBody is set only for in-memory reads; after a download it keeps its
                    // earlier empty value.
                    if (request.outputStream == null) {
                        responseBody = memoryOutputStream.toByteArray();
                    }
                } catch (IOException e) {
                    error = new LogError(-105, "Get Response Data Bytes, Exception:" + e.getMessage());
                    notifyError(error);
                    break;
                } finally {
                    // Close and flush failures are ignored, so a body already read still counts as
                    // received.
                    try {
                        inputStream.close();
                        memoryOutputStream.close();
                        if (request.outputStream != null) {
                            request.outputStream.flush();
                            request.outputStream.close();
                        }
                    } catch (IOException e) {
                    }
                }

                // Reached for any response code, e.g. a 500 still moves state to SUCCESS;
                // isSuccess then rejects it by code.
                postToHandler(new Runnable() {
                    @Override
                    public final void run() {
                        state = HttpState.STATE_SUCCESS;
                        if (listener != null) {
                            listener.onComplete(HttpTask.this);
                        }
                    }
                });

            } catch (Exception e) {
                // Any other exception, including from getResponseCode or header reading, is
                // reported as -1 with its message.
                error = new LogError(-1, "Exception:" + e.getMessage());
                notifyError(error);
                break;
            } finally {
                // Runs on every exit, including break and the multipart return.
                if (connection != null) connection.disconnect();
            }

        } while (false);

        // null when the request completed without any failure.
        return error;
    }
}
