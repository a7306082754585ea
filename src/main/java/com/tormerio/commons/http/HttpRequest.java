/*
 * Runs one HTTP request whose settings are built through chained calls into a RequestConfig,
 * either on the calling thread (startSync) or on a new background thread whose results are posted
 * to an Android Handler (start). performRequest opens an HttpConnection, sends headers and, for
 * POST and PUT, a stream, file or multipart body. It then reads the response headers and body into
 * memory or a download file, reporting each chunk to the progress listener. Results reach the
 * ResponseListener through postToMainThread, which drops every callback it is given once canceled
 * is set. execute moves state away from IDLE, so a second run of the same instance reports error
 * -101.
 */
package com.tormerio.commons.http;

import android.os.Handler;
import android.text.TextUtils;

import com.tormerio.commons.http.connection.HttpConnection;
import com.tormerio.commons.http.connection.HttpConnection.BodyOutputStream;
import com.tormerio.commons.http.connection.HttpConnection.HttpMethod;
import com.tormerio.commons.http.connection.HttpConnection.UploadProgressListener;
import com.tormerio.commons.utils.Logger;
import com.tormerio.commons.utils.NetworkResponse;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest
{
	/**
	 * Values held in state: IDLE until execute runs, RUNNING during the request, SUCCESS when
	 * success is delivered, TIMEOUT from the timeout task and from notifyError, CANCELED from
	 * cancel.
	 */
	public static final class State {
		protected State() {}

        public static final int IDLE = 1;
		public static final int RUNNING = 2;
		public static final int SUCCESS = 3;
		public static final int TIMEOUT = 4;
		public static final int CANCELED = 5;
		
		private static final int[] ALL_STATES = {
			IDLE,
			RUNNING,
			SUCCESS,
			TIMEOUT,
			CANCELED,
		};
	}
	
	public interface StartListener {
	}
	
	public interface FinishListener {
	}
	
	/**
	 * onSuccess receives the request itself so the caller can read responseCode and the body; both
	 * methods run on the handler's thread in async mode and on the caller's thread in sync mode.
	 */
	public interface ResponseListener {
		public void onSuccess(HttpRequest request);
		public void onError(NetworkResponse error);
	}
	
	/**
	 * data is a private copy of the chunk just read, current is the running byte count, and total
	 * is the Content-Length header or 0 when it is absent or unparsable.
	 */
	public interface ProgressListener {
		public void onProgress(byte[] data, long current, long total);
	}

	/**
	 * Decides whether postToMainThread runs callbacks inline or posts them to handler.
	 */
	private boolean sync = false;
	/**
	 * Volatile because cancel and the timeout task write it on the handler's thread while the
	 * worker thread reads it between upload and download chunks.
	 */
	volatile boolean canceled = false;
	
	protected ResponseListener listener;
	protected ProgressListener progressListener;
	protected StartListener startListener;
	protected FinishListener finishListener;
	protected NetworkResponse error = null;
	/**
	 * Set only by startWithHandler, so it stays null for startSync.
	 */
	Handler handler;
	
	protected RequestConfig config;
	protected int state = State.IDLE;
	
	private HttpConnection connection;
	Runnable timeoutTask;
	
	/**
	 * Stays -1 until the server's status line has been read.
	 */
	public int responseCode = -1;
	private String responseMessage = "";
	
	private Map<String, String> responseHeaders = new HashMap<String, String>();
	/**
	 * Stays empty when a download file is set, because the bytes go to the file instead.
	 */
	public byte[] responseBody = new byte[0];
	
	private JSONObject jsonBody = null;

	public HttpRequest(final String url) {
		this(url, HttpMethod.GET);
	}

	public HttpRequest(final String url, HttpMethod method) {
		state = State.IDLE;
		config = new RequestConfig(url);
		config.method = method;
	}

	private void startWithHandler(Handler handler) {
		sync = false;
		this.handler = handler;
		execute();
	}

	/**
	 * A missing or non-numeric Content-Length gives 0 instead of throwing. Header names are
	 * matched ignoring case, as servers may send "content-length".
	 */
	private long getContentLength() {
		long contentLength = 0;
		try {
			for (Map.Entry<String, String> header : responseHeaders.entrySet()) {
				if ("Content-Length".equalsIgnoreCase(header.getKey())) {
					// Values were joined with "," when the headers were stored, so a repeated
					// header such as "10" and "10" becomes "10,10", fails to parse and yields 0.
					contentLength = Long.parseLong(header.getValue());
				}
			}
		} catch (Exception e) {
		}
		return contentLength;
	}

	/**
	 * The flag is set first so the worker's loops stop; the listeners are cleared so that later
	 * callbacks find nothing to call.
	 */
	private void abort() {
		canceled = true;

		clearListeners();
		// timeoutTask is only created in async mode, where handler is non-null.
		if (timeoutTask != null) {
			handler.removeCallbacks(timeoutTask);
		}
	}
	
	/**
	 * In sync mode the result of performRequest is returned; in async mode this returns null and
	 * the outcome arrives only through the listener.
	 */
	private NetworkResponse execute() {
		error = null;
		
		if (state != State.IDLE) {
			error = new NetworkResponse(-101, "Connection has run!");
			notifyError(error);
			return error;
		}
		
		state = State.RUNNING;
		
		if (sync) {
			return performRequest();
		} else {
			// Runs on the handler's thread after config.timeout ms and calls the listener
			// directly, before abort clears it.
			timeoutTask = new Runnable() {
				@Override
				public void run() {
					state = State.TIMEOUT;

					if (listener != null) {
						listener.onError(new NetworkResponse(-107, "Connect timeout"));
					}

					abort();
				}
			};
			// A timeout of zero or less schedules no overall limit; the connect and read timeouts
			// still apply.
			if (config.timeout > 0)
				handler.postDelayed(timeoutTask, config.timeout);
			
			new Thread(new Runnable() {
                @Override
                public void run() {
                    performRequest();
                    // Removed after performRequest returns, whether it succeeded or failed, so a
                    // finished request does not later report a timeout.
                    handler.removeCallbacks(timeoutTask);
                }
			}).start();
			return null;
		}
	}
	
	private void clearListeners() {
		Logger.debug("SharpLog", "cleanListener");
        this.listener = null;
        this.startListener = null;
        this.finishListener = null;
        this.progressListener = null;
	}

    public final HttpRequest withDefaultTimeout() {
        // Sets 30000 ms for the connect timeout only; the read timeout is unchanged.
        config.connectTimeout = 30 * 1000;
        return this;
    }

    public final HttpRequest withReadTimeout(int readTimeout) {
        RequestConfig _config = this.config;
        // A value of zero or less is ignored and the existing read timeout is kept.
        if (readTimeout > 0)
            _config.readTimeout = readTimeout;
        return this;
    }
	
	public final HttpRequest withListener(ResponseListener listener) {
		this.listener = listener;
		return this;
	}
	
	public final HttpRequest withProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
		return this;
	}
	
	public final HttpRequest withDownloadFile(File file) {
        this.config.downloadFile = file;
		return this;
	}
	
	public final HttpRequest withBody(String body) {
		RequestConfig _config = this.config;
		// Encoded with the platform default charset; the stream is only sent for POST and PUT.
		byte[] data = body.getBytes();
		if (data != null)
			_config.inputStream = new ByteArrayInputStream(data);
		return this;
	}
	
	public final HttpRequest addHeader(String key, String value) {
		RequestConfig.Headers _headers = this.config.headers;
		// Content-Length is never stored here; the connection computes it from the body.
		if (TextUtils.isEmpty(key) || key.equalsIgnoreCase("Content-Length"))
			return this;
		// Repeated keys collect values that performRequest joins with ";", so adding Accept "a"
		// and then Accept "b" sends "Accept: a;b".
		ArrayList<String> values = _headers.map.get(key);
		if (values == null) {
			values = new ArrayList<String>(1);
		}
		values.add(value);
		_headers.map.put(key, values);
		return this;
	}
	
	public final HttpRequest withMultipartParts(List<NameValuePair> parts) {
		RequestConfig _config = this.config;
		// Forces POST; the parts are skipped when a body stream or upload file is also set.
		_config.method = HttpMethod.POST;
		_config.parts = parts;
		return this;
	}
	
	public HttpRequest withParams(Map<String, String> params) {
		this.config.params = params;
		return this;
	}

    /**
     * Returns null rather than throwing when the body is not valid JSON.
     */
    protected JSONObject parseJson(byte[] body) {
        String jsonStr = new String(body);
        try {
            return new JSONObject(jsonStr);
        } catch (JSONException ex) {
            if (Logger.isDebugging())
                Logger.error(ex.toString());
            return null;
        }
    }
	
	protected final void notifyError(final NetworkResponse error) {
		// Posted like other callbacks, so it is dropped once the request is canceled.
		postToMainThread(new Runnable() {
			@Override
			public void run() {
				state = State.TIMEOUT;

				if (listener != null) {
					listener.onError(error);
				}
			}
		});
	}

    final void postToMainThread(final Runnable runnable) {
		// canceled is checked both when posting and when running, so a cancel between the two
		// still suppresses the callback.
		if (canceled) return;
		Runnable runInHandler = new Runnable() {
			@Override
			public void run() {
				if (canceled) return;
				runnable.run();
			}
		};
		
		if (sync) {
			runInHandler.run();
		} else {
			// Without a handler in async mode the callback is silently dropped.
			if(handler!=null)
			{
				handler.post(runInHandler);
			}
		}
	}
	
	/**
	 * Blocks the calling thread for the whole request and runs listeners inline; no timeout task
	 * is scheduled.
	 */
	public final void startSync() {
		sync = true;
		execute();
	}
	
	public final void start()
    {
		// new Handler() binds to the current thread's Looper, so start must be called from a
		// thread that has one.
		startWithHandler(new Handler());
	}
	
	public final boolean isSuccessful() {
		// Redirect codes count: 304 gives true, 404 gives false; state becomes SUCCESS only inside
		// the posted success runnable.
		return (error == null & state == State.SUCCESS) && (responseCode >= 200 && responseCode < 400);
	}
	
	public final String getResponseString() {
		return new String(responseBody);
	}
	
	public final JSONObject getResponseJson() {
		// An unparsable body leaves jsonBody null, so it is parsed again on each call.
		if (jsonBody == null && responseBody != null) {
			jsonBody = parseJson(responseBody);
		}
		return jsonBody;
	}
	
	public final NetworkResponse getError() {
		return error;
	}
	
	public final void cancel() {
        Logger.debug("SharpLog", "cancel has been invoked");
		this.state = State.CANCELED;
		abort();
	}

	/**
	 * Returns null on success and the NetworkResponse otherwise: -104 canceled, -103 bad URL, -102
	 * file access, -105 stream I/O, -1 any other exception.
	 */
	protected NetworkResponse performRequest() {
		// A request canceled before running returns without notifying, as the listeners were
		// already cleared.
		if (canceled) {
			error = new NetworkResponse(-104, "connection is canceled");
			return error;
		}
 
		try {
			HttpConnection.validateUrl(config.url);
		} catch (Exception e) {
			error = new NetworkResponse(-103, "URL is invalid:" + e.getMessage());
			notifyError(error);
			return error;
		}

        if (config.uploadFile != null) {
            try {
                // An upload file replaces any stream set by withBody.
                config.inputStream = new BufferedInputStream(new FileInputStream(config.uploadFile));
            } catch (FileNotFoundException e) {
                error = new NetworkResponse(-102, "upload file not found");
                notifyError(error);
                return error;
            }
        }

		try {
			// With params, the HttpConnection factory for the method is used; otherwise the plain
			// constructor takes only the URL and method.
			if (config.params != null && config.params.size() > 0)
			{
				switch (config.method)
				{
					case GET:
						connection = HttpConnection.get(config.url, config.params);
						break;
					case DELETE:
						connection = HttpConnection.delete(config.url, config.params);
						break;
					case HEAD:
						connection = HttpConnection.head(config.url, config.params);
						break;
					case POST:
						connection = HttpConnection.post(config.url, config.params);
						break;
					case PUT:
						connection = HttpConnection.put(config.url, config.params);
						break;
				}
			}
			else
				connection = new HttpConnection(config.url, config.method);
			
			connection.urlConnection.setInstanceFollowRedirects(config.followRedirects);
			connection.urlConnection.setReadTimeout(config.readTimeout);
			connection.urlConnection.setConnectTimeout(config.connectTimeout);
			connection.urlConnection.setUseCaches(config.useCaches);
			connection.setHeader("User-Agent", config.userAgent);
			
			Map<String, ArrayList<String>> headers = config.headers.map;
			if (headers != null && !headers.isEmpty()) {
				for (Map.Entry<String, ArrayList<String>> headerEntry : headers.entrySet()) {
					List<String> values = headerEntry.getValue();
					if (values == null || values.size() <= 0) {
						continue;
					}
					String key = headerEntry.getKey();
					// Skipped so the configured user agent set above is not overwritten by a user
					// header.
					if(key.equalsIgnoreCase("User-Agent")) {
						continue;
					}
					StringBuilder value = new StringBuilder(values.get(0));
					for (int i = 1; i < values.size(); i++) {
						value.append(";");
						value.append(values.get(i));
					}
					connection.setHeader(key, value.toString());
				}
			}
			
			if (config.method == HttpMethod.POST || config.method == HttpMethod.PUT) {
				int countOfParts = 0;
				
				// A raw body stream takes precedence over multipart parts; only one kind of body
				// is sent.
				if (config.inputStream != null) { // Upload Stream or File
					InputStream bodyInputStream = new BufferedInputStream(config.inputStream, config.uploadBufferSize);
					try {
						connection.openBodyStream(); // openBodyStream() needs to be called before bodyStream is used.
						BodyOutputStream osBody = connection.bodyStream;
						byte[] buffer = new byte[config.uploadBufferSize];
												
						// Upload File or InputStream
						int c = 0;
						// A cancel stops writing mid-body; the download-side check below then
						// returns -104.
						while ((c = bodyInputStream.read(buffer)) != -1) {
							if (canceled) {
								break;
							}
							osBody.write(buffer, 0, c);
														
							// no upload progress callback is invoked
							postToMainThread(new Runnable() {
								@Override
								public void run() {
								}
							});
						}
					} catch (IOException e) {
						error = new NetworkResponse(-105, "Upload File Exception:" + e.getMessage());
						notifyError(error);
						return error;
					} finally {
						try {
							bodyInputStream.close();
							// Both the buffered wrapper and the source stream are closed so an
							// upload file handle is released even on failure.
							config.inputStream.close();
						} catch (IOException e) {
						}
					}
				} else if (config.method == HttpMethod.POST && config.parts != null && config.parts.size() > 0) {	// multipart form
					countOfParts = config.parts.size();
				}
				if (countOfParts > 0) {
					try {
						for (NameValuePair part : config.parts) {
							// Parts with neither a stream nor a file are sent as plain form
							// fields.
							boolean isStreamingUpload = part.inputStream != null || part.file != null;
							if (!isStreamingUpload) {
								connection.addFormField(part.name, part.value);
								continue;
							}
							
							connection.setUploadProgressListener(new UploadProgressListener() {		
								@Override
								public void onUploadProgress(long count) {
									// no upload progress callback is invoked
									postToMainThread(new Runnable() {
										@Override
										public void run() {
										}
									});
								}
							});
							
							InputStream is = part.inputStream;
							// A file part's stream is opened only when it is reached; a missing
							// file aborts the whole request with -102.
							if (is == null)
							{
								try {
									is = new BufferedInputStream(new FileInputStream(part.file));
								} catch (FileNotFoundException e) {
									error = new NetworkResponse(-102, "upload file not found");
									notifyError(error);
									return error;
								}
							}
							connection.addFilePart(part.name, part.fileName, part.contentType, is);
						}
					} catch (IOException e) {
						error = new NetworkResponse(-105, "Upload Multi Parts IO Exception:" + e.getMessage());
						notifyError(error);
						return error;
					}
				}
			}
			
			// Download
			if (canceled) {
				error = new NetworkResponse(-104, "connection is canceled");
				return error;
			}
			
			responseCode = connection.getResponseCode();
			responseMessage = connection.getResponseMessage();
			
			HttpConnection conn = connection;
			conn.readResponse();
			// Headers with several values are joined with ",", which getContentLength then reads.
			Map<String, List<String>> headerMap = conn.urlConnection.getHeaderFields();
			this.responseHeaders = new HashMap<String, String>();
			for (Map.Entry<String, List<String>> e : headerMap.entrySet()) {
				String value = TextUtils.join(",", e.getValue());
				this.responseHeaders.put(e.getKey(),  value);
			}
			
			// no callback is invoked when the response headers arrive
			postToMainThread(new Runnable() {
				@Override
				public void run() {
				}
			});
			
			// Download to OutputStream or File.
			if (config.downloadFile != null) {
				// File
				try {
					// A 206 partial response appends to the existing file for resuming; any other
					// code deletes it and writes from the start.
					if (responseCode != 206) {
						config.downloadFile.delete();
					}
					FileOutputStream os = new FileOutputStream(config.downloadFile, responseCode == 206 ? true : false);
					config.outputStream = new BufferedOutputStream(os);
				} catch (Exception e) {
					error = new NetworkResponse(-102, "download file can't access");
					notifyError(error);
					return error;
				}
			}

            InputStream responseInputStream = new BufferedInputStream(connection.getInputStream(), config.downloadBufferSize);
            byte[] buffer = new byte[config.downloadBufferSize];
            int c;
            long downloadCount = 0;
            long contentLength = getContentLength();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try
            {
    		    // canceled is checked after each read, so a cancel keeps whatever was already
    		    // written and skips the success callback.
    		    while ((c = responseInputStream.read(buffer)) != -1 && !canceled) {
    			    // Copied because buffer is reused by the next read while the progress runnable
    			    // may run later on the handler.
    			    final byte[] data = new byte[c];
    			    System.arraycopy(buffer, 0, data, 0, c);
    			
    			    downloadCount += c;
    			    final long downloadCountF = downloadCount;
    			
    				if (config.outputStream != null) {
    					config.outputStream.write(data);
    				}
                    else {
                        baos.write(data);
                    }
		
    				postToMainThread(new Runnable() {
    					public void run() {
    						if (progressListener != null)
    							progressListener.onProgress(data, downloadCountF, contentLength);
    					}
    				});
    		    }

			    // Only the in-memory path fills responseBody; a download file leaves it empty.
			    if (config.outputStream == null) {
				    responseBody = baos.toByteArray();
			    }
            } catch (IOException e) {
                error = new NetworkResponse(-105, "Get Response Data Bytes, Exception:" + e.getMessage());
                notifyError(error);
                return error;
            } finally {
                try
                {
                    responseInputStream.close();
                    baos.close();
                    // The file stream is flushed and closed here so the file is complete before
                    // success is posted.
                    if (config.outputStream != null) {
                        config.outputStream.flush();
                        config.outputStream.close();
                    }
                }
                catch (IOException ignore) { }
            }
			
			// State becomes SUCCESS on the handler's thread just before onSuccess, and not at all
			// if the request was canceled first.
			postToMainThread(new Runnable() {
				@Override
				public void run() {
					state = State.SUCCESS;
					if (listener != null) 
					{
						listener.onSuccess(HttpRequest.this);
					}
				}
			});
			return null;

		} catch (Exception e) {
			// Catches failures from opening the connection, reading the status or opening the
			// response stream.
			error = new NetworkResponse(-1, "Exception:" + e.getMessage());
			notifyError(error);
			
		} finally {
			// Runs on every path, including the early returns inside the try block.
			if (connection != null)
				connection.disconnect();
		}
		
		// Reached only after the general exception handler above.
		return error;
	}
}
