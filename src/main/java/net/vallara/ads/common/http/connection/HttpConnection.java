package net.vallara.ads.common.http.connection;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

/**
 * One HTTP exchange over HttpURLConnection: headers, then an optional body (raw bytes, or form
 * fields and file parts as multipart/form-data), then the response.
 */
public class HttpConnection {

    public enum HttpMethod {
        GET, POST, PUT, DELETE, HEAD
    }

    public interface UploadProgressListener {
        void onProgress(long bytesSent);
    }

    /** The request body; counts the bytes written for the progress listener. */
    public final class BodyOutputStream extends FilterOutputStream {
        private long sent;

        BodyOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            sent += length;
            if (progressListener != null) {
                progressListener.onProgress(sent);
            }
        }
    }

    private static final String LINE_END = "\r\n";

    public final HttpURLConnection urlConnection;
    public BodyOutputStream body;
    private String boundary;
    private UploadProgressListener progressListener;

    public HttpConnection(String url, HttpMethod method) throws IOException {
        urlConnection = (HttpURLConnection) validateUrl(url).openConnection();
        urlConnection.setRequestMethod(method.name());
    }

    public static URL validateUrl(String url) throws MalformedURLException {
        URL parsed = new URL(url);
        if (!"http".equals(parsed.getProtocol()) && !"https".equals(parsed.getProtocol())) {
            throw new MalformedURLException("not http: " + url);
        }
        return parsed;
    }

    public static HttpConnection get(String url, Map<String, String> params) throws IOException {
        return new HttpConnection(withQuery(url, params), HttpMethod.GET);
    }

    public static HttpConnection head(String url, Map<String, String> params) throws IOException {
        return new HttpConnection(withQuery(url, params), HttpMethod.HEAD);
    }

    public static HttpConnection delete(String url, Map<String, String> params) throws IOException {
        return new HttpConnection(withQuery(url, params), HttpMethod.DELETE);
    }

    public static HttpConnection post(String url, Map<String, String> params) throws IOException {
        return withForm(new HttpConnection(url, HttpMethod.POST), params);
    }

    public static HttpConnection put(String url, Map<String, String> params) throws IOException {
        return withForm(new HttpConnection(url, HttpMethod.PUT), params);
    }

    private static String withQuery(String url, Map<String, String> params) throws UnsupportedEncodingException {
        return url + (url.contains("?") ? "&" : "?") + encode(params);
    }

    private static HttpConnection withForm(HttpConnection connection, Map<String, String> params) throws IOException {
        connection.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        connection.beginBody();
        connection.body.write(encode(params).getBytes("UTF-8"));
        return connection;
    }

    private static String encode(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (builder.length() > 0) {
                builder.append('&');
            }
            builder.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return builder.toString();
    }

    public final void addHeader(String key, String value) {
        if (value != null) {
            urlConnection.setRequestProperty(key, value);
        }
    }

    public final void setProgressListener(UploadProgressListener listener) {
        progressListener = listener;
    }

    /** Opens the request body; a second call keeps the body already open. */
    public final void beginBody() throws IOException {
        if (body == null) {
            urlConnection.setDoOutput(true);
            body = new BodyOutputStream(urlConnection.getOutputStream());
        }
    }

    private void beginPart(String headers) throws IOException {
        if (boundary == null) {
            boundary = UUID.randomUUID().toString();
            addHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
        }
        beginBody();
        body.write(("--" + boundary + LINE_END + headers + LINE_END).getBytes("UTF-8"));
    }

    public final void addFormField(String name, String value) throws IOException {
        beginPart("Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END);
        body.write(((value == null ? "" : value) + LINE_END).getBytes("UTF-8"));
    }

    public final void addPart(String name, String fileName, String contentType, InputStream input) throws IOException {
        beginPart("Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + LINE_END
                + "Content-Type: " + (contentType == null ? "application/octet-stream" : contentType) + LINE_END);
        byte[] buffer = new byte[8192];
        int len;
        while ((len = input.read(buffer)) != -1) {
            body.write(buffer, 0, len);
        }
        input.close();
        body.write(LINE_END.getBytes("UTF-8"));
    }

    /** Ends the body (closing the multipart) and makes the request. */
    public final void connect() throws IOException {
        if (body != null) {
            if (boundary != null) {
                body.write(("--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
                boundary = null;
            }
            body.close();
            body = null;
        }
        urlConnection.connect();
    }

    public final int getResponseCode() throws IOException {
        connect();
        return urlConnection.getResponseCode();
    }

    public final String getResponseMessage() throws IOException {
        return urlConnection.getResponseMessage();
    }

    /** The response body; for an error status, the error body. */
    public final InputStream getInputStream() throws IOException {
        return urlConnection.getResponseCode() >= 400 ? urlConnection.getErrorStream() : urlConnection.getInputStream();
    }

    public final void disconnect() {
        urlConnection.disconnect();
    }
}
