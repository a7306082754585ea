/*
 * Runs one HTTP request described by a RequestConfig, either on the calling thread (startSync) or
 * on a new worker thread whose callbacks are posted back through an Android Handler. Builder-style
 * setters fill the config before a start method is called. execute then moves the state from IDLE
 * to RUNNING and hands off to doRequest, which validates the URL, builds an HttpConnection,
 * applies headers, writes an upload body or multipart parts, reads status and headers, and streams
 * the body into memory or a download file. Results reach the ResponseListener through runOnUi,
 * which drops callbacks once the canceled flag is set. In asynchronous mode a delayed runnable
 * fails and cancels the task unless the response code arrives first.
 */
package net.vallara.common.http;

import android.os.Handler;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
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
import java.util.List;
import java.util.Map;

import com.tormerio.commons.http.connection.HttpConnection;

import net.vallara.common.http.RequestConfig;
import net.vallara.common.http.UploadPart;
import net.vallara.common.utils.HttpError;
import net.vallara.common.utils.Logger;

import org.json.JSONObject;

public final class HttpTask {

    public enum State {
        IDLE, RUNNING, SUCCEEDED, FAILED, CANCELED
    }

    public interface ResponseListener {
        void onSuccess(HttpTask task);

        void onFailure(HttpError error);
    }

    public interface ProgressListener {
    }

    public interface DataListener {
    }

    public interface CompleteListener {
    }


    protected RequestConfig config;
    /**
     * Built inside doRequest and always disconnected in its finally block.
     */
    private HttpConnection request;
    /**
     * Set by the start method; makes runOnUi run callbacks inline and makes execute skip the
     * handler timeout.
     */
    private boolean sync = false;
    /**
     * Volatile because cancel and the timeout runnable write it on the handler thread while the
     * worker's upload and download loops read it.
     */
    volatile boolean canceled = false;
    protected HttpError error = null;
    protected State state = State.IDLE;

    /**
     * Assigned only by startWithHandler, so it stays null in sync mode; every use is guarded by
     * sync or by a non-null timeoutTask, which exists only on the async path.
     */
    Handler handler;

    protected ResponseListener listener;
    protected ProgressListener progressListener;
    protected CompleteListener completeListener;
    protected DataListener dataListener;
    /**
     * Stays -1 until getResponseCode succeeds in doRequest.
     */
    public int statusCode = -1;
    public String statusMessage = "";
    public Map<String, String> responseHeaders = new HashMap<>();
    /**
     * Stays empty when the body is streamed to a download file.
     */
    public byte[] responseBody = new byte[0];
    private JSONObject json = null;

    /**
     * Created only on the async path; removed once the response code arrives, when the worker
     * finishes, or on cancel.
     */
    Runnable timeoutTask;

    public final String getUrl() {
        return config.url;
    }

    // states are reported as 1 (idle) to 5 (canceled)
    public final int getState() {
        // For example SUCCEEDED has ordinal 2, so it is reported as 3.
        return state.ordinal() + 1;
    }

    public final boolean isSuccess() {
        // All three must hold, so a succeeded 304 counts as success while a 404 does not, even
        // though both reach SUCCEEDED.
        return (state == State.SUCCEEDED)
                &(error == null)
                &((statusCode >= 200) && (statusCode < 400));
    }

    public final HttpError getError() {
        return error;
    }

    public final void cancel() {
        Logger.debug("SharpLog", "cancel has been invoked");
        // Setting CANCELED also makes a later execute reject the task, because execute only runs
        // from IDLE.
        state = State.CANCELED;
        markCanceled();
    }

    public final HttpTask setTimeout(int timeout) {
        // Zero or negative values are ignored; the value is used in milliseconds, both as the
        // connect timeout and as the handler delay.
        if (timeout > 0)
            config.timeout = timeout;
        return this;
    }

    public final HttpTask setRetryCount(int retry_count) {
        // Negative values are ignored; zero is accepted.
        if (retry_count >= 0)
            config.retryCount = retry_count;
        return this;
    }

    public HttpTask(String url) {
        // Requests made through the public constructor always use GET.
        this(url, HttpConnection.HttpMethod.GET);
    }

    private HttpTask(String url, HttpConnection.HttpMethod method) {
        super();
        state = State.IDLE;
        config = new RequestConfig(url);
        config.method = method;
    }

    public final HttpTask setDownloadFile(File f) {
        config.downloadFile = f;
        return this;
    }

    public final HttpTask addHeader(String key, String value) {
        // Empty keys, null values and Content-Length in any letter case are dropped; values for a
        // repeated key accumulate, so adding Accept=a and then Accept=b is sent as "a;b" by
        // doRequest.
        if (!TextUtils.isEmpty(key) && value != null && !key.equalsIgnoreCase("Content-Length")) {
            ArrayList<String> values = config.headers.map.get(key);
            if (values == null) {
                values = new ArrayList<>(1);
            }
            values.add(value);
            config.headers.map.put(key, values);
        }
        return this;
    }

    // replaces any values already set for the given keys
    public final HttpTask addHeaders(Map<String, String> headers) {
        if (!headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!TextUtils.isEmpty(key) && value != null && !key.equalsIgnoreCase("Content-Length")) {
                    ArrayList<String> values = new ArrayList<>(1);
                    values.add(value);
                    config.headers.map.put(key, values);
                }
            }
        }
        return this;
    }

    public final HttpTask setListener(ResponseListener listener) {
        this.listener = listener;
        return this;
    }

    public final void startSync() {
        // The error returned by doRequest is discarded here; callers in sync mode read it through
        // getError or the listener.
        sync = true;
        execute();
    }

    public final void startWithNewHandler() {
        // The new Handler binds to the calling thread's Looper, so this must be called on a thread
        // that has one, and all callbacks then run on that thread.
        startWithHandler(new Handler());
    }

    private void startWithHandler(Handler h) {
        sync = false;
        this.handler = h;
        execute();
    }

    /**
     * FAILED is set inside the posted runnable, so the state changes only when the callback is
     * delivered; if the task was canceled meanwhile, the runnable is dropped and the state is left
     * as it was.
     */
    private void notifyError(final HttpError failure) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                state = State.FAILED;
                if (listener != null) {
                    listener.onFailure(failure);
                }
            }
        });
    }

    /**
     * A missing or unparsable header yields 0, because Long.parseLong rejects null and bad text
     * and the exception is swallowed; the lookup uses the exact key "Content-Length".
     */
    private long getContentLength() {
        String contentLengthStr = responseHeaders.get("Content-Length");
        long contentLengthLong = 0;
        try {
            contentLengthLong = Long.parseLong(contentLengthStr);
        }catch (Exception ignore) {

        }
        return contentLengthLong;
    }

    /**
     * Removing the timeout keeps it from firing a second failure after the task has already been
     * canceled.
     */
    private void markCanceled() {
        canceled = true;
        clearListeners();
        if (timeoutTask != null) {
            handler.removeCallbacks(timeoutTask);
        }
    }

    private HttpError execute() {
        error = null;

        // Guards against starting a task twice; the rejection goes through notifyError like any
        // other failure.
        if (this.state != State.IDLE) {
            this.error = new HttpError(-101, "Connection has run!");
            notifyError(this.error);
            return this.error;
        }

        state = State.RUNNING;

        // The sync path has no handler timeout, so only the connection's own connect timeout
        // limits it.
        if (sync) {
            return doRequest();
        }

        // Runs on the handler thread after config.timeout milliseconds; it calls onFailure
        // directly rather than through runOnUi, then cancels, which clears listeners and stops the
        // worker's loops at their next check.
        timeoutTask = new Runnable() {
            @Override
            public void run() {
                state = State.FAILED;
                if (listener != null) {
                    listener.onFailure(new HttpError(-107, "Connect timeout"));
                }
                markCanceled();
            }
        };

        handler.postDelayed(timeoutTask, config.timeout);

        new Thread(new Runnable() {
            @Override
            public void run() {
                doRequest();
                // Covers the early-return paths in doRequest that exit before the timeout is
                // removed after the response code.
                handler.removeCallbacks(timeoutTask);
            }
        }).start();

        // The async path returns null at once; any error is reported only through the listener.
        return null;
    }


    private void clearListeners() {
        Logger.debug("SharpLog", "cleanListener");
        listener = null;
        progressListener = null;
        completeListener = null;
        dataListener = null;
    }

    final void runOnUi(final Runnable task) {
        // Checked before posting and again when the wrapper runs, because cancel can happen while
        // the runnable waits in the handler queue.
        if (canceled) {
            return;
        }
        Runnable runnableWrapper = new Runnable() {
            @Override
            public void run() {
                if (canceled) {
                    return;
                }
                task.run();
            }
        };

        // With no handler in async mode the task is silently dropped.
        if (sync) {
            runnableWrapper.run();
        } else if (handler != null) {
            handler.post(runnableWrapper);
        }
    }

    protected final HttpError doRequest() {

        // No notification is sent here because cancellation has already cleared the listeners.
        if (canceled) {
            error = new HttpError(-104, "connection is canceled");
            return error;
        }

        try {
            HttpConnection.validateUrl(config.url);
        } catch (Exception e) {
            error = new HttpError(-103, "URL is invalid:" + e.getMessage());
            notifyError(error);
            return error;
        }

        // Opening the file into uploadStream lets a file upload go through the same stream path as
        // a caller-supplied stream below.
        if (config.uploadFile != null) {
            try {
                config.uploadStream = new BufferedInputStream(new FileInputStream(config.uploadFile));
            } catch (FileNotFoundException e) {
                error = new HttpError(-102, "upload file not found");
                notifyError(error);
                return error;
            }
        }

        try {
            // Without params a plain connection is made for the method; otherwise the
            // HttpConnection factory for that method receives the params.
            if (config.params == null || config.params.size() <= 0) {
                this.request = new HttpConnection(config.url, config.method);
            } else {
                switch (config.method) {
                    case GET:
                        this.request = HttpConnection.get(config.url, config.params);
                        break;
                    case POST:
                        this.request = HttpConnection.post(config.url, config.params);
                        break;
                    case PUT:
                        this.request = HttpConnection.put(config.url, config.params);
                        break;
                    case DELETE:
                        this.request = HttpConnection.delete(config.url, config.params);
                        break;
                    case HEAD:
                        this.request = HttpConnection.head(config.url, config.params);
                        break;
                    default:
                        break;
                }
            }

            // The connect timeout reuses the same millisecond value as the handler timeout.
            this.request.urlConnection.setInstanceFollowRedirects(this.config.followRedirects);
            this.request.urlConnection.setConnectTimeout(this.config.timeout);
            this.request.urlConnection.setUseCaches(this.config.cacheEnabled);
            this.request.setHeader("User-Agent", this.config.userAgent);

            if (config.headers.map != null && !config.headers.map.isEmpty()) {
                for (Map.Entry<String, ArrayList<String>> header : config.headers.map.entrySet()) {
                    List<String> values = header.getValue();
                    if (values != null && values.size() > 0) {
                        String key = header.getKey();

                        // User-Agent entries from the header map are skipped so the value from
                        // config.userAgent set above is the one sent.
                        if (key.equalsIgnoreCase("User-Agent"))
                            continue;

                        // Multiple values for one key are joined with ";", for example [a, b, c]
                        // becomes "a;b;c".
                        StringBuilder sb = new StringBuilder(values.get(0));
                        for (int i = 1; i < values.size(); i++) {
                            sb.append(";").append(values.get(i));
                        }
                        this.request.setHeader(key, sb.toString());
                    }
                }
            }

            // Only POST and PUT carry a body; a stream takes precedence over parts, and parts are
            // only sent for POST.
            if (config.method == HttpConnection.HttpMethod.POST || config.method == HttpConnection.HttpMethod.PUT) {

                boolean uploadSources = false;
                // from input stream
                if (config.uploadStream != null) {
                    InputStream in = new BufferedInputStream(config.uploadStream, config.uploadBufferSize);
                    uploadSources = true;
                    try {
                        request.openBodyStream();
                        HttpConnection.BodyOutputStream os = this.request.bodyStream;
                        byte[] buffer = new byte[config.uploadBufferSize];
                        int count;
                        // The loop ends at end of stream or on cancellation; a cancellation is
                        // then caught by the check after the upload block.
                        while ((count = in.read(buffer)) != -1 && !canceled) {
                            os.write(buffer, 0, count);
                            runOnUi(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    } catch (IOException exception) {
                        error = new HttpError(-105, "Upload File Exception:" + exception.getMessage());
                        notifyError(error);
                        return error;
                    } finally {
                        // Both the buffering wrapper and the underlying config stream are closed,
                        // whether the copy finished, failed or was canceled.
                        try {
                            in.close();
                            config.uploadStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }

                // from parts
                if (!uploadSources && config.method == HttpConnection.HttpMethod.POST && config.uploadParts != null && config.uploadParts.size() > 0) {
                    uploadSources = true;
                    try {
                        for (UploadPart part : config.uploadParts) {
                            // A part with a stream or a file becomes a file part, with the stream
                            // preferred; a part with neither is sent as a form field.
                            boolean hasBuffer = false;
                            if (part.stream != null) {
                                hasBuffer = true;
                            } else if (part.file != null) {
                                hasBuffer = true;
                            }
                            if (hasBuffer) {
                                // The listener is set again for each file part, so the one set for
                                // the last file part is what the connection keeps.
                                this.request.setUploadProgressListener(new HttpConnection.UploadProgressListener() {
                                    @Override
                                    public void onUploadProgress(long bytesWritten) {
                                        runOnUi(new Runnable() {
                                            @Override
                                            public void run() {
                                            }
                                        });
                                    }
                                });
                                InputStream in;
                                if (part.stream != null) {
                                    // the part carries its own stream
                                    in = part.stream;
                                } else {
                                    try {
                                        in = new BufferedInputStream(new FileInputStream(part.file));
                                    } catch (FileNotFoundException exception) {
                                        error = new HttpError(-102, "upload file not found");
                                        notifyError(error);
                                        return error;
                                    }
                                }
                                this.request.addFilePart(part.name, part.fileName, part.contentType, in);
                            } else {
                                // neither stream nor file: plain form field
                                this.request.addFormField(part.name, part.value);
                            }
                        }
                    } catch (IOException e) {
                        error = new HttpError(-105, "Upload Multi Parts IO Exception:" + e.getMessage());
                        notifyError(error);
                        return error;
                    }
                }

            }

            // Checked after the upload so a cancellation during it stops before the response is
            // requested.
            if (canceled) {
                error = new HttpError(-104, "connection is canceled");
                return error;
            }

            // Reading the response code sends the request; an IOException here falls through to
            // the outer catch as error -1.
            this.statusCode = this.request.getResponseCode();
            // connected: the timeout no longer runs while the body downloads
            if (timeoutTask != null) {
                handler.removeCallbacks(timeoutTask);
            }
            this.statusMessage = this.request.getResponseMessage();

            this.request.readResponse();
            // The map from HttpURLConnection also holds the status line under a null key, which
            // HashMap accepts; multiple values are joined with ",".
            Map<String, List<String>> resHeaders = this.request.urlConnection.getHeaderFields();
            this.responseHeaders = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : resHeaders.entrySet()) {
                List<String> value = entry.getValue();
                String key = entry.getKey();
                this.responseHeaders.put(key, TextUtils.join(",", value));
            }

            runOnUi(new Runnable() {
                @Override
                public void run() {
                }
            });

            // get response
            if (config.downloadFile != null) {
                try {
                    // on partial content the existing file is appended to
                    if (this.statusCode != HttpURLConnection.HTTP_PARTIAL) {
                        // Any other status deletes the file and opens it fresh, while 206 opens it
                        // in append mode so resumed bytes follow the existing content.
                        config.downloadFile.delete();
                    }
                    FileOutputStream downloadFileStream = new FileOutputStream(config.downloadFile, this.statusCode == HttpURLConnection.HTTP_PARTIAL);
                    config.downloadStream = new BufferedOutputStream(downloadFileStream);
                } catch (Exception e) {
                    error = new HttpError(-102, "download file can't access");
                    notifyError(error);
                    return error;
                }
            }

            InputStream in = new BufferedInputStream(this.request.getInputStream(), config.bufferSize);
            byte[] buffer = new byte[config.bufferSize];
            long contentLengthLong = getContentLength();
            long totalLengthNow = 0;
            ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();
            int readLength = -1;

            try {
                while ((readLength = in.read(buffer)) != -1 && !canceled) {

                    // Copying the chunk writes exactly readLength bytes, for example 100 bytes
                    // read into an 8192-byte buffer gives a 100-byte array.
                    byte []readData = new byte[readLength];
                    System.arraycopy(buffer,0,readData,0,readLength);
                    totalLengthNow += readLength;


                    if (config.downloadStream != null) {
                        config.downloadStream.write(readData);
                    } else {
                        bufferStream.write(readData);
                    }

                    runOnUi(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
                // On cancellation the loop exits early, so the bytes received up to that point are
                // kept as the body.
                if (config.downloadStream == null) {
                    this.responseBody = bufferStream.toByteArray();
                }
            } catch (IOException e) {
                error = new HttpError(-105, "Get Response Data Bytes, Exception:" + e.getMessage());
                notifyError(error);
            } finally {
                try {
                    in.close();
                    bufferStream.close();
                    if (config.downloadStream != null) {
                        config.downloadStream.flush();
                        config.downloadStream.close();
                    }
                } catch (IOException ignored) {
                }
                // Returning here after a read failure skips the success callback below, since
                // notifyError has already reported it.
                if (error != null) {
                    return error;
                }
            }

            // Success is posted only after the whole body is read, and SUCCEEDED is set only when
            // that callback is delivered.
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    state = State.SUCCEEDED;

                    if (listener != null) {
                        listener.onSuccess(HttpTask.this);
                    }
                }
            });

        } catch (Exception e) {
            // Any other exception, including those from building the connection or reading
            // headers, is reported as error -1 with its message.
            error = new HttpError(-1, "Exception:" + e.getMessage());
            notifyError(error);
        } finally {
            // Disconnecting in finally releases the connection on every path past URL validation,
            // including early returns from inside the try.
            try {
                if (this.request != null) {
                    this.request.disconnect();
                }
            } catch (Exception ignored) {
            }
        }

        // In async mode this value is ignored by the worker thread; in sync mode it is returned
        // from execute.
        if (error != null) {
            return error;
        }
        return null;
    }

}
