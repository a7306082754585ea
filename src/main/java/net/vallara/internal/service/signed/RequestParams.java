/*
 * Holds the mutable settings of one signed request. Its fields are package-private and are filled
 * before the request runs, with defaults for anything left unset.
 */
package net.vallara.internal.service.signed;

import com.tormerio.commons.http.connection.HttpConnection;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of one BaseRequest.
 */
final class RequestParams {
    /**
     * Each header name maps to a list, so a name can carry several values.
     */
    static final class RequestHeaders {
        final Map<String, ArrayList<String>> values = new HashMap<String, ArrayList<String>>();
    }

    String url;
    HttpConnection.HttpMethod method = HttpConnection.HttpMethod.GET;
    /**
     * Query parameters as name/value strings.
     */
    Map<String, String> queryParams;
    final RequestHeaders headers = new RequestHeaders();
    InputStream bodyStream;
    List<NameValuePair> multipartParts;
    /** Connect timeout and whole-request timeout in ms. */
    int timeout = 30 * 1000;
    /**
     * The read timeout, in milliseconds, is 30 seconds by default.
     */
    int readTimeout = 30 * 1000;
    boolean followRedirects = true;
    boolean useCache = false;
    /**
     * Defaults to the JVM's http.agent property, which is null when that property is unset.
     */
    String userAgent = System.getProperty("http.agent");
    /**
     * Uploads name their file by path here, while downloads take a File or an OutputStream.
     */
    String uploadFilePath;
    File downloadFile;
    OutputStream downloadStream;
    /**
     * The copy buffers are 8192 bytes each by default.
     */
    int uploadBufferSize = 8192;
    int downloadBufferSize = 8192;

    RequestParams(String url) {
        this.url = url;
    }
}
