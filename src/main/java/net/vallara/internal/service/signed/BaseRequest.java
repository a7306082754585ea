/*
 * A single-use HTTP request that gathers options through chained setters and then runs once
 * through execute or executeSync. In asynchronous mode execute schedules a timeout runnable on the
 * handler and runs doRequest on a new thread; in synchronous mode doRequest runs on the caller's
 * thread. doRequest opens the connection, applies headers, writes a body stream or multipart
 * parts, reads the status and headers, then streams the response into memory or a download file.
 * Results and errors reach the listener through postIfActive, which drops callbacks once canceled
 * is set and otherwise runs them inline or on the handler.
 */
package net.vallara.internal.service.signed;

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
import java.util.List;
import java.util.Map;

import com.tormerio.commons.http.connection.HttpConnection;

import net.vallara.common.error.AcbError;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseRequest {
    /**
     * Integer constants for the state field: execute sets RUNNING, and the error and success
     * callbacks set FAILED and SUCCESS when they actually run.
     */
    public static final class State {
        public static final int IDLE = 1;
        public static final int RUNNING = 2;
        public static final int SUCCESS = 3;
        public static final int FAILED = 4;
        public static final int CANCELED = 5;
        private static final int[] VALUES = {IDLE, RUNNING, SUCCESS, FAILED, CANCELED};

        protected State() {
        }
    }

    /**
     * Marker type with no methods; the cancellable field of this type is cleared when the timeout
     * fires.
     */
    public interface Cancellable {
    }

    /**
     * Marker type with no methods; the responseSink field is cleared when the timeout fires.
     */
    public interface ResponseSink {
    }

    /**
     * Marker type with no methods; the progressSink field is cleared when the timeout fires.
     */
    public interface ProgressSink {
    }

    /**
     * HttpRequest Listener
     */
    public interface HttpRequestListener {
        /**
         * @param error error
         */
        void onError(AcbError error);

        /**
         * @param connection connection
         */
        void onComplete(BaseRequest connection);
    }

    /**
     * Http Request Parameters
     */
    protected RequestParams params;
    /**
     * Called only through postIfActive or the timeout task; the timeout task sets it to null so
     * that later callbacks from the worker thread reach nobody.
     */
    protected HttpRequestListener listener;
    /**
     * Decides both where doRequest runs (caller's thread or a new thread) and whether postIfActive
     * runs callbacks inline or posts them to the handler.
     */
    public boolean synchronous = false;
    /**
     * Volatile because the timeout task sets it on the handler's thread while the worker thread
     * polls it in the upload and download loops.
     */
    volatile boolean canceled = false;
    /**
     * Created anew inside each doRequest run and disconnected in that run's finally block.
     */
    private HttpConnection connection;
    protected ResponseSink responseSink;
    protected ProgressSink progressSink;
    protected Cancellable cancellable;

    /**
     * Reset at the start of execute; holds the last AcbError produced, so callers of executeSync
     * can read it through getError.
     */
    protected AcbError error = null;

    /**
     * HttpRequest status
     */
    protected int state = State.IDLE;

    /**
     * HttpRequest response status code
     */
    public int statusCode = -1;

    /**
     * HttpRequest response status message
     */
    public String statusMessage = "";

    /**
     * HttpRequest response headers
     */
    Map<String, String> responseHeaders = new HashMap<String, String>();

    /**
     * HttpRequest response body bytes
     */
    private byte[] responseBytes = new byte[0];

    /**
     * HttpRequest response JSON
     */
    private JSONObject responseJson = null;

    /**
     * Thread Handler for Callback
     */
    public Handler handler;

    /**
     * Only the URL and method are set here; every other option keeps the default that
     * RequestParams gives it.
     */
    public BaseRequest(String url, HttpConnection.HttpMethod method) {
        this.state = State.IDLE;
        params = new RequestParams(url);
        params.method = method;
    }

    /**
     * Decodes with the platform default charset; returns null rather than throwing when the text
     * is not a JSON object.
     */
    private static JSONObject parseJson(byte[] jsonBytes) {
        try {
            return new JSONObject(new String(jsonBytes));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * getContentLength
     *
     * @return ContentLength
     */
    private long getContentLength() {
        // Falls back to 0 when the header is absent (parseLong on null throws) or not numeric; the
        // map lookup is case-sensitive, so a header keyed "content-length" also yields 0, while
        // "Content-Length: 512" yields 512.
        long cl = 0;
        try {
            String cs = responseHeaders.get("Content-Length");
            cl = Long.parseLong(cs);
        } catch (Exception ignored) {
        }

        return cl;
    }

    /**
     * Encodes with the platform default charset and replaces any earlier body stream; doRequest
     * sends it only for POST or PUT, and an uploadFilePath overrides it there.
     */
    public final BaseRequest setBody(String body) {
        RequestParams params = this.params;
        byte[] bs = body.getBytes();
        if (bs != null) {
            params.bodyStream = new ByteArrayInputStream(body.getBytes());
        }
        return this;
    }

    public final BaseRequest addHeader(String name, String value) {
        RequestParams.RequestHeaders heads = params.headers;
        // Empty names and Content-Length in any letter case are ignored; repeated names accumulate
        // values in a list, so adding "Accept" with "x" then "y" stores ["x", "y"].
        if (!TextUtils.isEmpty(name) && !name.equalsIgnoreCase("Content-Length")) {
            ArrayList<String> vl = heads.values.get(name);

            if (vl == null) {
                vl = new ArrayList<String>(1);
            }

            vl.add(value);
            heads.values.put(name, vl);
        }
        return this;
    }

    /**
     * Forces the method to POST; doRequest sends these parts only when no body stream has been
     * set.
     */
    public final BaseRequest setMultipartParts(List<NameValuePair> parts) {
        RequestParams params = this.params;
        params.method = HttpConnection.HttpMethod.POST;
        params.multipartParts = parts;
        return this;
    }

    /**
     * Replaces the whole query map; when it is non-empty, doRequest builds the connection through
     * the HttpConnection factory for the method instead of the plain constructor.
     */
    public BaseRequest setParams(Map<String, String> param) {
        params.queryParams = param;
        return this;
    }

    public final BaseRequest setListener(HttpRequestListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * The flag must be set before execute so that doRequest runs on this thread and callbacks run
     * inline; the outcome is then read through getError and getState.
     */
    public final void executeSync() {
        this.synchronous = true;
        execute();
    }

    /**
     * The state changes to FAILED only inside the posted runnable, so if the request is canceled
     * or no handler exists in asynchronous mode, state stays as it was.
     */
    protected final void notifyError(final AcbError error) {
        postIfActive(new Runnable() {
            @Override
            public void run() {
                state = State.FAILED;
                if (listener != null) {
                    listener.onError(error);
                }
            }
        });
    }

    public final int getState() {
        return state;
    }

    /**
     * Created only by asynchronous execute; removed from the handler after doRequest ends and
     * again as soon as a status code arrives.
     */
    Runnable timeoutTask;

    /**
     * Empty until a download into memory finishes, and stays empty when a download file is used,
     * since responseBytes is then never assigned.
     */
    public final String getResponseBody() {
        return new String(responseBytes);
    }

    /**
     * Caches the first successful parse; when the body is not a JSON object the result stays null
     * and the parse is retried on each call.
     */
    public final JSONObject getJson() {
        if (responseJson == null && responseBytes != null) {
            responseJson = parseJson(responseBytes);
        }

        return responseJson;
    }

    public final AcbError getError() {
        return error;
    }

    /**
     * Checks canceled twice: once before scheduling and again when the runnable runs, because the
     * timeout can fire between posting and running; in asynchronous mode with no handler the task
     * is dropped.
     */
    final void postIfActive(Runnable task) {
        if (canceled) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (canceled) {
                    return;
                }
                task.run();
            }
        };

        if (synchronous) {
            runnable.run();
        } else {
            if (handler != null) {
                handler.post(runnable);
            }
        }
    }

    /**
     * Runs at most once: any call after the state leaves IDLE produces error -101 and notifies it.
     * The asynchronous path returns null at once and uses handler directly, so handler must be set
     * before calling.
     */
    public final AcbError execute() {
        this.error = null;
        if (this.state != State.IDLE) {
            error = new AcbError(
                    -101,
                    "Connection has run!"
            );
            notifyError(error);
            return error;
        }

        this.state = State.RUNNING;
        if (synchronous) {
            return doRequest();
        } else {
            // Fires after params.timeout milliseconds: reports -107 directly to the listener, then
            // sets canceled and clears the listener and sinks so the worker's loops stop and its
            // later callbacks are dropped.
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    state = State.FAILED;
                    if (listener != null) {
                        listener.onError(
                                new AcbError(-107, "Connect timeout")
                        );
                    }

                    canceled = true;
                    listener = null;
                    responseSink = null;
                    progressSink = null;
                    cancellable = null;

                    if (timeoutTask != null) {
                        handler.removeCallbacks(timeoutTask);
                    }
                }
            };
            // Uses the same params.timeout value that doRequest applies as the connect timeout.
            handler.postDelayed(timeoutTask, params.timeout);

            // The worker removes the timeout after doRequest returns, so a request that finishes
            // in time never reports -107.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    doRequest();
                    handler.removeCallbacks(timeoutTask);
                }
            });
            thread.start();
            return null;
        }
    }

    /**
     * Returns null on success, otherwise the AcbError, also stored in error. Codes: -103 bad URL,
     * -102 file missing or inaccessible, -105 I/O during upload or download, -104 canceled, -1 any
     * other exception. Cancellation errors are returned without notifying the listener.
     */
    protected AcbError doRequest() {
        if (canceled) {
            error = new AcbError(-104, "connection is canceled");
            return error;
        } else {
            try {
                HttpConnection.validateUrl(params.url);
            } catch (Exception e) {
                error = new AcbError(-103, "URL is invalid:" + e.getMessage());
                notifyError(error);
                return error;
            }

            // A file path wins over setBody, because its stream overwrites bodyStream.
            if (params.uploadFilePath != null) {
                try {
                    InputStream burs = new BufferedInputStream(new FileInputStream(params.uploadFilePath));
                    params.bodyStream = burs;
                } catch (FileNotFoundException e) {
                    error = new AcbError(-102, "upload file not found");
                    notifyError(error);
                    return error;
                }
            }
            try {
                // With a non-empty query map, the factory matching the method builds the
                // connection; otherwise the constructor is used without query parameters.
                if (params.queryParams != null && params.queryParams.size() > 0) {
                    switch (params.method) {
                        case GET:
                            this.connection = HttpConnection.get(params.url, params.queryParams);
                            break;
                        case POST:
                            this.connection = HttpConnection.post(params.url, params.queryParams);
                            break;
                        case PUT:
                            this.connection = HttpConnection.put(params.url, params.queryParams);
                            break;
                        case DELETE:
                            this.connection = HttpConnection.delete(params.url, params.queryParams);
                            break;
                        case HEAD:
                            this.connection = HttpConnection.head(params.url, params.queryParams);
                            break;
                    }
                } else {
                    this.connection = new HttpConnection(params.url, params.method);
                }

                this.connection.urlConnection.setUseCaches(params.useCache);
                this.connection.urlConnection.setConnectTimeout(params.timeout);
                this.connection.urlConnection.setReadTimeout(params.readTimeout);
                this.connection.urlConnection.setInstanceFollowRedirects(params.followRedirects);

                // The configured user agent is set first, and the header loop below skips any
                // User-Agent added through addHeader, so params.userAgent always wins.
                this.connection.setHeader("User-Agent", params.userAgent);
                // headers
                Map<String, ArrayList<String>> headers = params.headers.values;
                if (headers != null && !headers.isEmpty()) {
                    for (Map.Entry<String, ArrayList<String>> entry : headers.entrySet()) {
                        List<String> values = entry.getValue();
                        if (values != null && values.size() > 0) {
                            String name = entry.getKey();

                            if (!name.equalsIgnoreCase("User-Agent")) {
                                // Joins repeated values with ";", so ["x", "y"] is sent as "x;y".
                                StringBuilder builder = new StringBuilder(values.get(0));
                                for (int i = 1; i < values.size(); i++) {
                                    builder.append(";");
                                    builder.append(values.get(i));
                                }
                                this.connection.setHeader(name, builder.toString());
                            }
                        }
                    }
                }

                // write body data
                if ((params.method == HttpConnection.HttpMethod.POST || params.method == HttpConnection.HttpMethod.PUT)
                        && (params.bodyStream != null
                        || (params.method == HttpConnection.HttpMethod.POST && params.multipartParts != null
                        && params.multipartParts.size() > 0))) {
                    // Copies the body in uploadBufferSize chunks until end of stream or
                    // cancellation; both the buffered wrapper and the original stream are closed
                    // in finally on every outcome.
                    if (params.bodyStream != null) {
                        InputStream bufferedIs = new BufferedInputStream(params.bodyStream, params
                                .uploadBufferSize);

                        try {
                            this.connection.openBodyStream();
                            HttpConnection.BodyOutputStream writer = this.connection.bodyStream;
                            byte[] buffer = new byte[params.uploadBufferSize];
                            int nBytesRead = 0;
                            // read from stream
                            while ((nBytesRead = bufferedIs.read(buffer)) != -1 && (!canceled)) {
                                writer.write(buffer, 0, nBytesRead);
                                // progress notification hook, currently a no-op
                                postIfActive(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });

                            }
                        } catch (IOException e) {
                            error = new AcbError(-105, "Upload File Exception:" + e
                                    .getMessage());
                            notifyError(error);
                            return error;
                        } finally {
                            try {
                                bufferedIs.close();
                                params.bodyStream.close();
                            } catch (IOException ignored) {
                            }
                        }

                    } else if (params.method == HttpConnection.HttpMethod.POST && params.multipartParts != null) {
                        // Each part with a stream or file is sent as a file part, the stream
                        // taking precedence over the file; parts with neither are sent as plain
                        // form fields.
                        int partsSize = params.multipartParts.size();
                        if (partsSize > 0) {
                            // multipart form
                            try {
                                for (NameValuePair part : params.multipartParts) {
                                    // The upload progress listener is installed again for every
                                    // file part.
                                    boolean isFileOrStream = part.stream != null || part.file != null;
                                    if (isFileOrStream) {
                                        this.connection.setUploadProgressListener(new HttpConnection.UploadProgressListener() {
                                            @Override
                                            public void onUploadProgress(final long bytes) {
                                                // progress notification hook, currently a no-op
                                                postIfActive(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                    }
                                                });
                                            }
                                        });

                                        InputStream stream;
                                        if (part.stream != null) {
                                            stream = part.stream;
                                        } else {
                                            FileInputStream fileIs;
                                            try {
                                                fileIs = new FileInputStream(part.file);
                                                stream = new BufferedInputStream(fileIs);
                                            } catch (FileNotFoundException e) {
                                                error = new AcbError(-102, "upload " +
                                                        "file not found");
                                                notifyError(error);
                                                return error;
                                            }
                                        }
                                        this.connection.addFilePart(part.name, part.fileName, part.contentType, stream);
                                    } else {
                                        this.connection.addFormField(part.name, part.value);
                                    }
                                }
                            } catch (IOException e) {
                                error = new AcbError(-105, "Upload Multi Parts IO Exception:"
                                        + e.getMessage());
                                notifyError(error);
                                return error;
                            }
                        }
                    }
                }

                // Checked before getResponseCode so that a request already timed out does not wait
                // for a response; no callback is sent because the timeout already reported its
                // error.
                if (canceled) {
                    error = new AcbError(-104, "connection is canceled");
                    return error;
                }

                this.statusCode = this.connection.getResponseCode();
                // connected: the timeout no longer runs while the body downloads
                if (timeoutTask != null) {
                    handler.removeCallbacks(timeoutTask);
                }
                this.statusMessage = this.connection.getResponseMessage();

                this.connection.readResponse();
                // Each header's value list is joined with ",", so two values "a" and "b" become
                // "a,b"; the map replaces any headers from earlier.
                Map<String, List<String>> fields = this.connection.urlConnection.getHeaderFields();
                this.responseHeaders = new HashMap<String, String>();
                for (Map.Entry<String, List<String>> entry : fields.entrySet()) {
                    String value = TextUtils.join(",", entry.getValue());
                    this.responseHeaders.put(entry.getKey(), value);
                }

                postIfActive(new Runnable() {
                    @Override
                    public void run() {
                    }
                });


                // Status 206 opens the file in append mode to continue a partial download; any
                // other status deletes the file first, so a 200 rewrites it from the start.
                if (params.downloadFile != null) {
                    try {
                        if (statusCode != 206) {
                            params.downloadFile.delete();
                        }
                        params.downloadStream = new BufferedOutputStream(new FileOutputStream(params.downloadFile,
                                statusCode == 206));
                    } catch (Exception e) {
                        error = new AcbError(-102, "download file can't access");
                        notifyError(error);
                        return error;
                    }
                }

                // Each chunk is copied into an exact-size array and written either to the download
                // file or to an in-memory buffer.
                final InputStream rs = new BufferedInputStream(this.connection.getInputStream(), params.downloadBufferSize);
                byte[] buffer = new byte[params.downloadBufferSize];
                long totalReadBytes = 0;
                long contentLength = getContentLength();

                ByteArrayOutputStream byteResult = new ByteArrayOutputStream();
                try {
                    // Read until the end of the stream
                    int nBytesRead = 0;
                    while ((nBytesRead = rs.read(buffer)) != -1 && (!canceled)) {
                        byte[] newBuffer = new byte[nBytesRead];
                        System.arraycopy(buffer, 0, newBuffer, 0, nBytesRead);
                        totalReadBytes += nBytesRead;
                        if (params.downloadStream != null) {
                            params.downloadStream.write(newBuffer);
                        } else {
                            byteResult.write(newBuffer);
                        }
                        // progress notification hook, currently a no-op
                        postIfActive(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }

                    // If cancellation stops the loop early, the partial bytes are still stored,
                    // but the success callback below is then dropped by postIfActive.
                    if (params.downloadStream == null) {
                        responseBytes = byteResult.toByteArray();
                    }
                } catch (IOException e) {
                    error = new AcbError(-105, "Get Response Data Bytes, Exception:" + e
                            .getMessage());
                    notifyError(error);
                    return error;
                } finally {
                    // The download stream is flushed and closed here on every outcome, so the file
                    // is complete before the success callback runs.
                    try {
                        rs.close();
                        byteResult.close();
                        if (params.downloadStream != null) {
                            params.downloadStream.flush();
                            params.downloadStream.close();
                        }
                    } catch (IOException ignored) {
                    }
                }
                // After a cancellation this callback is dropped, yet doRequest still returns null.
                postIfActive(new Runnable() {
                    @Override
                    public void run() {
                        state = State.SUCCESS;
                        if (listener != null) {
                            listener.onComplete(BaseRequest.this);
                        }
                    }
                });
            } catch (Exception e) {
                // Any other exception, including network failures while reading the status, is
                // reported as -1 with the exception message.
                error = new AcbError(-1, "Exception:" + e.getMessage());
                notifyError(error);
                return error;
            } finally {
                // Runs on every path once the connection is built, including the early returns
                // inside the try block.
                if (this.connection != null) {
                    this.connection.disconnect();
                }
            }

            return null;
        }
    }
}
