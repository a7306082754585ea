/*
 * Runs one blocking HTTP GET and calls back at most once when the work ends. The caller sets
 * request headers before start(), which is how conditional fetches are made. cancel() may come
 * from another thread, which is why cancelled and connection are volatile. A cancelled task never
 * calls back.
 */
package com.talsaria.download;

import com.talsaria.util.FileUtils;
import com.talsaria.util.SpUtils;

import net.vallara.common.utils.HttpError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads one URL into a local file on the calling thread. The body is written beside the
 * target and renamed into place only once complete, so a file at localPath is always whole. The
 * answer's validators are kept in "cg_folder_sync" under the URL; a 304 answer to a conditional
 * request leaves the local file as it is and reports success with isNewCreated false.
 */
public class FileDownloadTask {
    public interface Callback {
        void onSuccess(boolean isNewCreated);

        void onFailure(HttpError error);
    }

    public static final class Request {
        private final String url;
        final Map<String, String> headers = new HashMap<>();

        Request(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public void setHeader(String key, String value) {
            headers.put(key, value);
        }
    }

    public final Request request;
    public final String localPath;
    public Callback callback;
    private volatile boolean cancelled;
    /**
     * Published before the request is sent, so cancel() can break a blocked connect or read.
     */
    private volatile HttpURLConnection connection;

    public FileDownloadTask(String url, String localPath) {
        this.request = new Request(url);
        this.localPath = localPath;
    }

    public void start() {
        HttpError error = null;
        boolean created = false;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            connection = conn;
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
            int code = conn.getResponseCode();
            // Any 2xx body replaces the file, and 304 falls through with no error. Every other
            // code becomes a failure carrying the server's code and message, including a 3xx that
            // was not followed.
            if (code >= 200 && code < 300) {
                File part = FileUtils.ensureFile(localPath + ".part");
                InputStream in = conn.getInputStream();
                OutputStream out = new FileOutputStream(part);
                byte[] buffer = new byte[8192];
                int n;
                // The cancel check comes after each read, so a cancel lets at most one more 8 KB
                // buffer be written.
                while ((n = in.read(buffer)) != -1 && !cancelled) {
                    out.write(buffer, 0, n);
                }
                out.close();
                in.close();
                // A cancelled or unrenamable download leaves no .part behind. The code -104 marks
                // this local failure, and -1 below marks any I/O error.
                if (cancelled || !part.renameTo(new File(localPath))) {
                    part.delete();
                    error = new HttpError(-104, "download canceled or not moved into place");
                } else {
                    // Saved only after the rename succeeds, so the stored validators never
                    // describe a file that failed to arrive.
                    saveValidators(conn);
                    created = true;
                }
            } else if (code != HttpURLConnection.HTTP_NOT_MODIFIED) {
                error = new HttpError(code, conn.getResponseMessage());
            }
        } catch (IOException e) {
            // This also cleans up after the IOException that a cancel's disconnect can cause.
            new File(localPath + ".part").delete();
            error = new HttpError(-1, "Exception:" + e.getMessage());
        } finally {
            HttpURLConnection conn = connection;
            if (conn != null) {
                conn.disconnect();
            }
        }
        Callback cb = callback;
        // Checked after all the work, so a cancel at any step silences the callback.
        if (cancelled || cb == null) {
            return;
        }
        if (error == null) {
            cb.onSuccess(created);
        } else {
            cb.onFailure(error);
        }
    }

    public void cancel() {
        cancelled = true;
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    private void saveValidators(HttpURLConnection conn) {
        try {
            JSONObject validators = new JSONObject();
            // Stored under the request-header names a conditional request sends, so they can be
            // passed back through setHeader. A header the answer lacks is dropped, since put with
            // a null value removes the key.
            validators.put("If-Modified-Since", conn.getHeaderField("Last-Modified"));
            validators.put("If-None-Match", conn.getHeaderField("ETag"));
            SpUtils.putStringInFile("cg_folder_sync", request.getUrl(), validators.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
