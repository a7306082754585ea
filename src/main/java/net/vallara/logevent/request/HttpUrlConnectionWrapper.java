/*
 * Adapts a java.net HttpURLConnection to the HttpClientConnection interface, and each method
 * forwards to the single connection held in conn. open or openWithProxy must run before any other
 * call, because they create that connection and give it the request method and 60-second connect
 * and read timeouts. Callers then set headers and flags, connect, and read the status, headers or
 * body through the same object. readResponse drains the whole response body and returns it as
 * UTF-8 text.
 */
package net.vallara.logevent.request;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.List;
import java.util.Map;

import com.tormerio.commons.http.connection.HttpConnection;
import com.tormerio.commons.http.connection.HttpConnection.HttpMethod;
import com.tormerio.commons.http2.HttpClientConnection;

final class HttpUrlConnectionWrapper implements HttpClientConnection {

  /**
   * The one connection every method forwards to; it stays null until open or openWithProxy creates
   * it, and each later open replaces it.
   */
  private HttpURLConnection conn;

  @Override
  public final String getHeader(String key) {
    // Reads back a request property set through setHeader, not a response header; response headers
    // come from getHeaderField and getHeaders.
    return conn.getRequestProperty(key);
  }

  @Override
  public final Map<String, List<String>> getHeaders() {
    return conn.getHeaderFields();
  }

  @Override
  public final void setConnectTimeout(int timeout) {
    conn.setConnectTimeout(timeout);
  }

  @Override
  public final void setHeader(String key, String value) {
    conn.setRequestProperty(key, value);
  }

  @Override
  public final void open(String urlStr, HttpMethod method) {
    // An empty host and port 0 fail the proxy test in openWithProxy, so this always opens a direct
    // connection.
    openWithProxy(urlStr, method, "", 0);
  }

  @Override
  public final void openWithProxy(String urlStr, HttpMethod method,
                               String proxyHost, int proxyPort) {
    try {
      URL url = HttpConnection.validateUrl(urlStr);
      if (!TextUtils.isEmpty(proxyHost) && proxyPort > 0) {
        conn = (HttpURLConnection) url
                .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
      } else {
        conn = (HttpURLConnection) url.openConnection();
      }

      conn.setRequestMethod(method.toString());
      // Values are in milliseconds, so 60000 is 60 seconds; callers can change them afterwards
      // with setConnectTimeout and setReadTimeout.
      conn.setConnectTimeout(60000);
      conn.setReadTimeout(60000);
    } catch (Exception ignored) {
    }
  }

  public final void setUseCaches(boolean enabled) {
    conn.setUseCaches(enabled);
  }

  @Override
  public final int getResponseCode() throws IOException {
    return conn.getResponseCode();
  }

  @Override
  public final String getHeaderField(String key) {
    return conn.getHeaderField(key);
  }

  @Override
  public final void setReadTimeout(int timeout) {
    conn.setReadTimeout(timeout);
  }

  public final void setFollowRedirects(boolean foo) {
    conn.setInstanceFollowRedirects(foo);
  }

  @Override
  public final int getIntHeader(String key) {
    // Returns -1 when the header is absent or its value does not parse as an integer.
    return conn.getHeaderFieldInt(key, -1);
  }

  public final String getResponseMessage() throws IOException {
    return conn.getResponseMessage();
  }

  @Override
  public final InputStream getInputStream() throws IOException {
    return conn.getInputStream();
  }

  @Override
  public final InputStream getErrorStream() {
    return conn.getErrorStream();
  }

  @Override
  public final OutputStream getOutputStream() throws IOException {
    return conn.getOutputStream();
  }

  @Override
  public final void setDoOutput(boolean enabled) {
    conn.setDoOutput(enabled);
  }

  @Override
  public final void setDoInput(boolean enabled) {
    conn.setDoInput(enabled);
  }

  @Override
  public final void connect() {
    try {
      conn.connect();
    } catch (IOException ignored) {
    }
  }

  @Override
  public final String readResponse() throws IOException {
    InputStream in = conn.getInputStream();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    byte[] buffer = new byte[4096];
    int count;
    // Reads in 4096-byte chunks until read returns -1 at end of stream, so the whole body sits in
    // memory before decoding.
    while ((count = in.read(buffer)) != -1) {
      body.write(buffer, 0, count);
    }
    in.close();
    // Decoding only after all bytes are collected keeps a multi-byte UTF-8 character that spans
    // two chunks intact.
    return body.toString("UTF-8");
  }

  @Override
  public final void disconnect() {
    conn.disconnect();
  }
}
