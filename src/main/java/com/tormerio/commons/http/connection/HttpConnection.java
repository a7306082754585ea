/*
 * Wraps one HttpURLConnection, opened in the constructor. The factories put GET, HEAD and DELETE
 * parameters into the query string. For POST and PUT they hold the parameters as a form body until
 * the body stream opens. Multipart parts are written straight into bodyStream; the first part
 * picks the boundary and opens the stream. Every response getter calls readResponse first, which
 * ends and drops the body, so all body writing must come before any response getter.
 */
package com.tormerio.commons.http.connection;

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

/**
 * One HTTP exchange over HttpURLConnection: query or form-encoded parameters, a raw body written
 * through bodyStream, or a multipart body built from form fields and file parts.
 */
public class HttpConnection {

    public enum HttpMethod {
        GET, POST, PUT, HEAD, DELETE
    }

    public interface UploadProgressListener {
        void onUploadProgress(long count);
    }

    /**
     * Request body stream; counts the bytes written through it.
     */
    public static final class BodyOutputStream extends FilterOutputStream {
        /**
         * Running total of body bytes. FilterOutputStream.write(byte[]) calls the three-argument
         * write below, so whole-array writes are counted too; single-byte write(int) is not
         * counted.
         */
        long count;

        BodyOutputStream(OutputStream out) {
            super(out);
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            // Writes the whole range in one call, where FilterOutputStream's own version writes it
            // byte by byte.
            out.write(buffer, offset, length);
            count += length;
        }
    }

    private static final String LINE_END = "\r\n";

    public final HttpURLConnection urlConnection;
    public BodyOutputStream bodyStream;

    private String boundary;
    private byte[] formBody;
    private UploadProgressListener uploadProgressListener;

    public HttpConnection(String url, HttpMethod method) throws IOException {
        // openConnection does not connect yet, which is why the method can still be set here.
        urlConnection = (HttpURLConnection) validateUrl(url).openConnection();
        urlConnection.setRequestMethod(method.name());
    }

    public static URL validateUrl(String url) throws MalformedURLException {
        return new URL(url);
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

    private static String withQuery(String url, Map<String, String> params) {
        return url + (url.contains("?") ? "&" : "?") + encode(params);
    }

    /**
     * The form is written as the body once the request is sent (or a body stream is opened).
     */
    private static HttpConnection withForm(HttpConnection connection, Map<String, String> params) throws IOException {
        connection.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
        connection.formBody = encode(params).getBytes("UTF-8");
        return connection;
    }

    private static String encode(Map<String, String> params) {
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (query.length() > 0) {
                    query.append('&');
                }
                // Keys and values are URL-encoded as UTF-8, so a space becomes +. A null value is
                // sent empty, e.g. {q: null} gives "q=". A null map throws NullPointerException.
                query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not reached.
            throw new AssertionError(e);
        }
        return query.toString();
    }

    public final void setHeader(String key, String value) {
        urlConnection.setRequestProperty(key, value);
    }

    public final void setUploadProgressListener(UploadProgressListener listener) {
        this.uploadProgressListener = listener;
    }

    /**
     * Opens the request body; needed before bodyStream is written.
     */
    public final void openBodyStream() throws IOException {
        if (bodyStream == null) {
            // setDoOutput must come before getOutputStream. getOutputStream connects, so headers
            // set after this point no longer reach the request.
            urlConnection.setDoOutput(true);
            bodyStream = new BodyOutputStream(urlConnection.getOutputStream());
            if (formBody != null) {
                // A pending form body is written first and then cleared, so readResponse does not
                // write it a second time.
                bodyStream.write(formBody);
                formBody = null;
            }
        }
    }

    public final void addFormField(String name, String value) throws IOException {
        writePartHeader(name, null, null);
        writeString(value + LINE_END);
    }

    public final void addFilePart(String name, String fileName, String contentType, InputStream input) throws IOException {
        // A null or empty content type becomes application/octet-stream.
        writePartHeader(name, fileName, contentType == null || contentType.isEmpty() ? "application/octet-stream" : contentType);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) {
                bodyStream.write(buffer, 0, count);
                if (uploadProgressListener != null) {
                    // After each chunk, reports the byte count of the whole body so far, including
                    // part headers and earlier parts.
                    uploadProgressListener.onUploadProgress(bodyStream.count);
                }
            }
        } finally {
            // The input is closed here even when a write fails, so the caller must not reuse it.
            input.close();
        }
        writeString(LINE_END);
    }

    private void writePartHeader(String name, String fileName, String contentType) throws IOException {
        if (boundary == null) {
            // Chosen once from the current time in hex, so every part and the closing delimiter
            // use the same boundary.
            boundary = "----" + Long.toHexString(System.currentTimeMillis()) + Long.toHexString(System.nanoTime());
            setHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
            // The multipart Content-Type has to be set before openBodyStream connects.
            openBodyStream();
        }
        StringBuilder header = new StringBuilder("--").append(boundary).append(LINE_END)
                .append("Content-Disposition: form-data; name=\"").append(name).append('"');
        if (fileName != null) {
            header.append("; filename=\"").append(fileName).append('"');
        }
        header.append(LINE_END);
        if (contentType != null) {
            header.append("Content-Type: ").append(contentType).append(LINE_END);
        }
        // The extra LINE_END makes the blank line that separates the part headers from the part
        // content.
        writeString(header.append(LINE_END).toString());
    }

    private void writeString(String text) throws IOException {
        bodyStream.write(text.getBytes("UTF-8"));
    }

    /**
     * Ends the request body (a multipart body gets its closing boundary), so the response can be
     * read. Safe to call more than once.
     */
    public final void readResponse() throws IOException {
        // A form that was never opened is written now, so a POST or PUT that has only parameters
        // still sends them.
        if (formBody != null) {
            openBodyStream();
        }
        if (bodyStream != null) {
            if (boundary != null) {
                // Only multipart bodies get the closing delimiter; other bodies are just closed.
                writeString("--" + boundary + "--" + LINE_END);
            }
            bodyStream.close();
            // Once bodyStream is null, later calls do nothing here, so all parts must be added
            // before any response getter runs.
            bodyStream = null;
        }
    }

    public final int getResponseCode() throws IOException {
        readResponse();
        return urlConnection.getResponseCode();
    }

    public final String getResponseMessage() throws IOException {
        readResponse();
        return urlConnection.getResponseMessage();
    }

    public final InputStream getInputStream() throws IOException {
        readResponse();
        // HttpURLConnection.getInputStream throws IOException when the response status is an
        // error.
        return urlConnection.getInputStream();
    }

    public final void disconnect() {
        urlConnection.disconnect();
    }
}
