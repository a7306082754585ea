/*
 * Holds one request's settings, with these defaults: GET, 30-second connect and read timeouts,
 * redirects followed, caches off, the system http.agent as user agent and 8192-byte buffers.
 * Package code sets the fields directly.
 */
package com.tormerio.commons.http;

import com.tormerio.commons.http.connection.HttpConnection.HttpMethod;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of one HttpRequest.
 */
final class RequestConfig {
    static final class Headers {
        /**
         * Each header name maps to a list, so one name can carry several values.
         */
        final Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
    }

    String url;
    HttpMethod method = HttpMethod.GET;
    /** Whole-request timeout in ms; zero or less sets none. */
    int timeout = 0;
    int connectTimeout = 30 * 1000;
    int readTimeout = 30 * 1000;
    boolean followRedirects = true;
    boolean useCaches = false;
    /**
     * System.getProperty gives null when http.agent is not set.
     */
    String userAgent = System.getProperty("http.agent");
    final Headers headers = new Headers();
    Map<String, String> params;
    List<NameValuePair> parts;
    InputStream inputStream;
    OutputStream outputStream;
    File uploadFile;
    File downloadFile;
    int uploadBufferSize = 8192;
    int downloadBufferSize = 8192;

    RequestConfig(String url) {
        this.url = url;
    }
}
