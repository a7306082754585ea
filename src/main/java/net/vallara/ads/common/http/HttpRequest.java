package net.vallara.ads.common.http;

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
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import com.tormerio.commons.http.connection.HttpConnection;
import net.vallara.ads.common.util.ErrorInfo;
import net.vallara.ads.common.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The common http request impl class
 *
 */

public class HttpRequest {

    /**
     * Request Running States.
     */
    public static final class RequestState {

        public static final int IDLE = 1;

        public static final int RUNNING = 2;

        public static final int SUCCESS = 3;

        public static final int FAILED = 4;

        public static final int CANCELLED = 5;

        private static final int[] ALL = {
        };

    }

    protected RequestConfig config;
    private HttpConnection connection;
    private boolean synchronous = false;
    private volatile boolean canceled = false;
	private Handler handler;
    protected ErrorInfo error = null;

	private static ThreadPoolExecutor threadPool;

    protected int state = RequestState.IDLE;
    public int responseCode = -1;
    public String responseMessage = "";
    public Map<String, String> responseHeaders = new HashMap<>();
    public byte[] responseBody = new byte[0];

    private Runnable timeoutTask;
    private Runnable executeTask = new Runnable() {
	    @Override
	    public void run() {
		    handler.postDelayed(timeoutTask, config.connectTimeout);
		    performRequest();
		    handler.removeCallbacks(timeoutTask);
	    }
    };

    /**
     * <p>Constructs a new {@code HttpRequest} that connects to {@code url} using th GET method</p>
     * 
     * @param url
     *            the URL for this request.
     *            
     */
    public HttpRequest(String url) {
        this(url, HttpConnection.HttpMethod.GET);
    }

    /**
     * <p>Constructs a new {@code HttpRequest} that connects to {@code url} using the given method</p>
     *
     * @param url
     *            the URL for this request.
     *
     * @param method
     *            choose{@code method}as request method
     */

    public HttpRequest(String url, HttpConnection.HttpMethod method) {
        super();
        state = RequestState.IDLE;
        this.config = new RequestConfig(url);
        this.config.method = method;
    }


    private void postSafely(final Runnable task) {
        if (this.canceled) {
            return;
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (!HttpRequest.this.canceled)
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
     * Get Response Content Length
     * @return Content Length
     */
    private long getContentLength() {
        long length;
        try {
            String value = responseHeaders.get("Content-Length");
            length = Long.parseLong(value);
        } catch (Exception e) {
            length = 0;
        }
        return length;
    }

    /**
     * Call this when the request is aborted.
     */
    private void abort() {
        canceled = true;
        clearListeners();
	    if (timeoutTask != null)
            handler.removeCallbacks(timeoutTask);
    }

    /**
     * start the request from IDEL state before to Running
     * connect to url address
     *
     * @return null, or ErrorInfo if any error has occurred
     */
    private ErrorInfo startRequest() {
        error = null;
        if (this.state != RequestState.IDLE) {
            error = new ErrorInfo(-101, "Connection has run!");
            reportError(error);
            return error;
        }

        this.state = RequestState.RUNNING;
        if (synchronous) {
            return performRequest();
        } else {
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    state = RequestState.FAILED;
                    if (listener != null) {
                        listener.onFailure(HttpRequest.this, new ErrorInfo(-107, "Connect timeout"));
                    }
                    abort();
                }
            };
            synchronized (HttpRequest.class) {
                if (threadPool == null) {
                    threadPool = new ThreadPoolExecutor(1, 4 ,1 , TimeUnit.SECONDS,
                            new ArrayBlockingQueue<Runnable>(4), new ThreadPoolExecutor.DiscardOldestPolicy());
                }
            }
            threadPool.execute(executeTask);
            return null;
        }
    }

    protected Listener listener;
    protected StartListener startListener;
    protected ProgressListener progressListener;
    protected FinishListener finishListener;

    /**
     * Drops all listeners of this request.
     */
    private void clearListeners() {
        Logger.debug("SharpLog", "cleanListener");
        listener = null;
        finishListener = null;
        startListener = null;
        progressListener = null;
    }

	/**
	 * Returns the URL that this connection is based on.
	 * 
	 * @return the URL that is the origin of this connection.
	 */
    public final String getUrl() {
        return config.url;
    }
    /**
     * setting the connection timeout
     * 
     * @param connectTimeout
     * 			The timeout in milliseconds, values of 0 or less are ignored.
     * 
     */
    public final HttpRequest setConnectTimeout(int connectTimeout) {
        if (connectTimeout > 0) {
            config.connectTimeout = connectTimeout;
        }
        return this;
    }
    /**
     * setting the read timeout
     * 
     * @param readTimeout
     * 			The timeout in milliseconds, negative values are ignored.
     * 
     */
    public final HttpRequest setReadTimeout(int readTimeout) {
        if (readTimeout >= 0) {
            config.readTimeout = readTimeout;
        }
        return this;
    }
    /**
     * setting the Params for http request
     * 
     * @param params
     *            the request parameters
     */
    public HttpRequest setParams(Map<String, String> params) {
        config.params = params;
        return this;
    }

    /**
     * Add the body string
     *
     * @param body the string to add
     *
     * @return this request
     */
    public final HttpRequest setBody(String body) {
        byte[] bytes = body.getBytes();
        if (bytes != null) {
            config.bodyStream = new ByteArrayInputStream(bytes);
        }
        return this;
    }

    /**
     * add a custom header value to the http header.
     * 
     * @param key 
     *            the key of header-field 
     * @param value
     *            the value of header-field 
     * @return this request
     */
    public final HttpRequest addHeader(String key, String value) {
        if (!TextUtils.isEmpty(key) && !key.equalsIgnoreCase("Content-Length")) {
            ArrayList<String> list = config.headers.values.get(key);
            if (list == null) {
                list = new ArrayList<>(1);
            }
            list.add(value);
            config.headers.values.put(key, list);
        }
        return this;
    }

    /**
     * add a custom headers values to the http header.
     * 
     * @param headers
     *            the header-field  map to add
     * @return this request
     */
    public final HttpRequest addHeaders(Map<String, String> headers) {
        if (!headers.isEmpty()) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!TextUtils.isEmpty(key) && value != null && !key.equalsIgnoreCase("Content-Length")) {
                    ArrayList<String> list = new ArrayList<>(1);
                    list.add(value);
                    config.headers.values.put(key, list);
                }
            }
        }
        return this;
    }

    /**
     * add the Upload FIles, switching the method to POST
     * 
     * @param parts
     * @return this request
     */
    public final HttpRequest setMultiParts(List<MultiPart> parts) {
        config.method = HttpConnection.HttpMethod.POST;
        config.multiParts = parts;
        return this;
    }
    /**
     * callbacks for success or failure.
     * 
     * @param listener
     * @return this request
     */
    public final HttpRequest setListener(Listener listener) {
        this.listener = listener;
        return this;
    }
    /**
     * callbacks for progress.
     * 
     * @param listener
     * @return this request
     */
    public final HttpRequest setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
        return this;
    }

    private JSONObject jsonCache = null;
    
    /**
     * <p>
     * Parses the given bytes as a JSON object.
     * </p>
     * 
     * @return the parsed JSON object, or null if the data is not valid JSON.
     */
    
    protected JSONObject parseJson(byte[] data) {
        try {
            return new JSONObject(new String(data));
        } catch (JSONException e) {
            if (Logger.isLoggable()) {
                Logger.debug(e.toString());
            }
            return null;
        }
    }

    public final void start(Handler handler) {
        this.synchronous = false;
	    this.handler = handler;
        startRequest();
    }

    /**
     * abnormal Error report
     * @param info
     */
    protected final void reportError(final ErrorInfo info) {
        postSafely(new Runnable() {
            
            @Override
            public void run() {
                HttpRequest.this.state = RequestState.FAILED;
                if (listener != null) {
                    listener.onFailure(HttpRequest.this, info);
                }
            }
        });
    }

    /**
     * Returns this request' state
     *
     * @return an Request State
     */
    public final int getState() {
        return state;
    }

    /**
     * get Error Info
     * 
     * @return error
     */
    public final ErrorInfo getError() {
        return error;
    }
    /**
     * <p>
     * Callback for handling success or failure of an operation.
     * </p>
     */
    public static interface Listener {
        /**
         * <p>
         * Called when an operation has been successfully performed.
         * </p>
         * 
         * @param request
         *            the instance on which this callback was called
         */
        void onSuccess(HttpRequest request);

        /**
         * <p>
         * Called when an operation has failed to be performed.
         * </p>
         * 
         * @param request
         *            the instance on which this callback was called
         * @param error
         *            error information about the failure
         */
        void onFailure(HttpRequest request, ErrorInfo error);
    }

    public static interface ProgressListener {
        void onProgress();
    }

    public static interface StartListener{
    }

    public static interface FinishListener{
    }

    protected ErrorInfo performRequest() {
        InputStream uploadStream;

        // 0. Before the request is initiated, let's stop whenever even possible
        if (this.canceled) {
            this.error = new ErrorInfo(-104, "connection is canceled");
            return this.error;
        }

        // 1. Validate the url
        try {
            HttpConnection.validateUrl(this.config.url);;
        } catch (Exception e) {
            this.error = new ErrorInfo(-103, "URL is invalid:" + e.getMessage());
            reportError(this.error);
            return this.error;
        }
        if (this.config.uploadFile != null) {
            try {
                this.config.bodyStream = new BufferedInputStream(new FileInputStream(this.config.uploadFile));
            } catch (FileNotFoundException e) {
                this.error = new ErrorInfo(-102, "upload file not found");
                reportError(this.error);
                return this.error;
            }
        }
        // 2. Setup a connection and make a request
        try {
            // 2.1 Setup a connection
            if (config.params != null && config.params.size() > 0) {
                switch (config.method) {
                    case GET:
                        this.connection = HttpConnection.get(config.url, config.params);
                        break;
                    case POST:
                        this.connection = HttpConnection.post(this.config.url, this.config.params);
                        break;
                    case PUT:
                        this.connection = HttpConnection.put(this.config.url, this.config.params);
                        break;
                    case DELETE:
                        this.connection = HttpConnection.delete(this.config.url, this.config.params);
                        break;
                    case HEAD:
                        this.connection = HttpConnection.head(this.config.url, this.config.params);
                        break;
                }
            } else {
                this.connection = new HttpConnection(this.config.url, this.config.method);
            }
            this.connection.urlConnection.setUseCaches(config.useCaches);
            this.connection.urlConnection.setConnectTimeout(config.connectTimeout);
	        this.connection.urlConnection.setReadTimeout(config.readTimeout);
            this.connection.urlConnection.setInstanceFollowRedirects(config.followRedirects);
            this.connection.setHeader("User-Agent", this.config.userAgent);
            //add custom headers
            Map<String, ArrayList<String> > map = this.config.headers.values;
            if (map != null && !map.isEmpty()) {
                for (Map.Entry<String, ArrayList<String>> headers : map.entrySet()) {
                    List value = headers.getValue();
                    if (value != null && value.size() > 0) {
                        String key = headers.getKey();
                        if (key.equalsIgnoreCase("User-Agent")) {
                            continue;
                        }
                        StringBuilder sb = new StringBuilder((String)value.get(0));
                        for (int i =1; i < value.size(); i++) {
                            sb.append(";");
                            sb.append((String)value.get(i));
                        }
                        this.connection.setHeader(key, sb.toString());
                    }
                }
            }

            // 2.2.1 When the method is not POST or PUT, no need to upload body data
            if (config.method == HttpConnection.HttpMethod.POST || config.method == HttpConnection.HttpMethod.PUT) {
                if (config.bodyStream != null) {
                    uploadStream = new BufferedInputStream(config.bodyStream, config.uploadBufferSize);
                    // 2.2.3 Upload the data stream with caching
                    try {
                        this.connection.openBodyStream();
                        HttpConnection.BodyOutputStream body = this.connection.bodyStream;
                        byte[] buffer = new byte[config.uploadBufferSize];
                        int len;
                        while ((len = uploadStream.read(buffer)) != -1) {
                            if (this.canceled)
                                break;
                            body.write(buffer, 0, len);
                            postSafely(new Runnable() {

                                @Override
                                public void run() {
                                }
                            });
                        }
                    } catch (IOException e) {
                        this.error = new ErrorInfo(-105, "Upload File Exception:" + e.getMessage());
                        reportError(this.error);
                        return this.error;
                    } finally {
                        try {
                            uploadStream.close();
                            this.config.bodyStream.close();
                        } catch (IOException e) {
                            // ignored
                        }
                    }
                } else if (config.method == HttpConnection.HttpMethod.POST) {
                    if (config.multiParts != null && config.multiParts.size() > 0) {
                        try {
                            for (MultiPart param : config.multiParts) {
                                boolean postFile = param.inputStream != null || param.file != null;
                                if (postFile) {
                                    // upload UI update Listener
                                    this.connection.setUploadProgressListener(new HttpConnection.UploadProgressListener() {
                                        @Override
                                        public void onUploadProgress(long bytesSent) {
                                            postSafely(new Runnable() {
                                                @Override
                                                public void run() {
                                                }
                                            });
                                        }
                                    });
                                    uploadStream = param.inputStream;
                                    if (uploadStream == null) {
                                        // no stream given, open the local file
                                        try {
                                            uploadStream = new BufferedInputStream(new FileInputStream(param.file));
                                        } catch (FileNotFoundException e) {
                                            this.error = new ErrorInfo(-102, "upload file not found");
                                            reportError(this.error);
                                            return error;
                                        }
                                    }

                                    this.connection.addFilePart(param.name, param.fileName, param.contentType, uploadStream);

                                } else {
                                    this.connection.addFormField(param.name, param.value);
                                }
                            }
                        } catch (IOException e) {
                            this.error = new ErrorInfo(-105, "Upload Multi Parts IO Exception:" + e.getMessage());
                            reportError(this.error);
                            return this.error;
                        }
                    }
                }
            }

            // 2.2.2 When the request is canceled in the above upload block, let's stop whenever even possible
            if (this.canceled) {
                this.error = new ErrorInfo(-104, "connection is canceled");
                return this.error;
            }

            // 2.2 fetch the response data
            this.responseCode = this.connection.getResponseCode();
            // connected: the timeout no longer runs while the body downloads
            if (timeoutTask != null)
                handler.removeCallbacks(timeoutTask);
            this.responseMessage = this.connection.getResponseMessage();

            this.connection.readResponse();
            // 2.2 Cache all headers into a new Map
            Map<String, List<String>> map1 = this.connection.urlConnection.getHeaderFields();
            this.responseHeaders = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : map1.entrySet()) {
                String values = TextUtils.join(",", entry.getValue());
                if (entry.getKey() != null) {
                    this.responseHeaders.put(entry.getKey(), values);
                }
            }
                
            postSafely(new Runnable() {

                @Override
                public void run() {
                }
            });

            // 2.3 Save the response data
            if (config.downloadFile != null) {
                try {
                    // append to existing file for partial content download
                    // delete existing file for other count
                    if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                        config.downloadFile.delete();
                    }
                    FileOutputStream os = new FileOutputStream(config.downloadFile, responseCode == HttpURLConnection.HTTP_PARTIAL ? true : false);
                    config.downloadStream = new BufferedOutputStream(os);
                } catch (Exception e) {
                    this.error = new ErrorInfo(-102, "download file can't access");
                    reportError(this.error);
                    return this.error;
                }
            }
            // 2.3.1 Download the data stream with caching
            InputStream responseStream = new BufferedInputStream(this.connection.getInputStream(), config.downloadBufferSize);
            ByteArrayOutputStream responseCache = new ByteArrayOutputStream();
            byte[] buffer = new byte[config.downloadBufferSize];
            long totalLength = getContentLength();
            long totalRead = 0;
            int len = 0;
            try {
                while ((len = responseStream.read(buffer)) != -1 && !this.canceled) {
                    byte[] shouldFlush = new byte[len];
                    System.arraycopy(buffer, 0,shouldFlush,0, len);
                    totalRead += len;

                    if (config.downloadStream != null) {
                        config.downloadStream.write(shouldFlush);
                    } else {
                        responseCache.write(shouldFlush);
                    }

                    postSafely(new Runnable() {

                        @Override
                        public void run() {
                            if (progressListener != null) {
                                progressListener.onProgress();
                            }
                        }
                    });

                }
                if (config.downloadStream == null) {
                    this.responseBody = responseCache.toByteArray();
                }
            } catch (IOException e) {
                this.error = new ErrorInfo(-105, "Get Response Data Bytes, Exception:" + e.getMessage());
                reportError(this.error);
                return this.error;
            } finally {
                try {
                    responseStream.close();
                    responseCache.close();
                    if (config.downloadStream != null) {
                        config.downloadStream.flush();
                        config.downloadStream.close();
                    }
                } catch (IOException e) {
                    // ignored
                }
            }
            postSafely(new Runnable() {
                @Override
                public void run() {
                    HttpRequest.this.state = RequestState.SUCCESS;
                    if (HttpRequest.this.listener != null) {
                        HttpRequest.this.listener.onSuccess(HttpRequest.this);
                    }
                }
            });

        } catch (Exception e) {
            this.error = new ErrorInfo(-1, "Exception:" + e.getMessage());
            reportError(this.error);
            return this.error;
        } finally {
            try {
                if (this.connection != null) {
                    this.connection.disconnect();
                }
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * cancel this request
     */
    public final void cancel() {
        Logger.debug("SharpLog", "cancel has been invoked");
        this.state = RequestState.CANCELLED;
        abort();
    }

    /**
     * Return 'true' if the request has finished successfully.
     */
    public final boolean isSuccess() {
        boolean success = state == RequestState.SUCCESS;
        success &= error == null;
        success &= (responseCode >= 200 && responseCode < 400);
        return success;
    }


    /**
     * Returns a String representation of the response body,
     * decoded with the platform's default charset.
     * 
     * @return A String representation of the the response body.
     */
    public final String getBodyString()  {
        return new String(responseBody);
    }

    /**
     * <p>
     * Returns a JSON Object by parsing the server response body.
     * </p>
     * 
     * @return a JSON object containing the server response.
     */
    public final JSONObject getJson() {
        if (jsonCache == null && responseBody != null) {
            jsonCache = parseJson(responseBody);
        }
        return jsonCache;
    }
}
