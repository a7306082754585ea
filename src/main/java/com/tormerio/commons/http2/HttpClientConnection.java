/*
 * Lists the connection operations the http2 code works with. A connection starts with open or
 * openWithProxy, which take the URL and verb. It is then set up with timeouts, headers and
 * input/output flags, and read back through the response code, headers and streams. The proxy
 * variant takes the proxy as a host and a port.
 */
package com.tormerio.commons.http2;

import com.tormerio.commons.http.connection.HttpConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Abstraction over an HTTP connection; method values come from HttpConnection.HttpMethod, so
 * callers pick the verb before open.
 */
public interface HttpClientConnection {
    void setConnectTimeout(int millis);

    void open(String url, HttpConnection.HttpMethod method);

    void openWithProxy(String url,
                       HttpConnection.HttpMethod method,
                       String proxyHost,
                       int proxyPort);

    /**
     * Sets a single header value; the parameter name suggests several but only one string is
     * passed.
     */
    void setHeader(String key, String values);

    void setDoInput(boolean read);

    int getResponseCode() throws IOException;

    int getIntHeader(String key);

    String readResponse() throws IOException;

    InputStream getInputStream() throws IOException;

    /**
     * Declares no IOException, unlike getInputStream and getResponseCode.
     */
    InputStream getErrorStream();

    /**
     * Gives every header, each name with its list of values; getHeaderField and getHeader give one
     * value for one key.
     */
    Map<String, List<String>> getHeaders();

    String getHeaderField(String key);

    void setReadTimeout(int longTimeout);

    OutputStream getOutputStream() throws IOException;

    void setDoOutput(boolean request);

    void connect();

    String getHeader(String key);

    void disconnect();
}
