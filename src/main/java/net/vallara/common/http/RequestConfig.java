/*
 * Holds the mutable settings of one HTTP task. Its package-private fields are set before the task
 * runs, and defaults cover anything left unset.
 */
package net.vallara.common.http;

import com.tormerio.commons.http.connection.HttpConnection;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of one HttpTask.
 */
final class RequestConfig {
    /**
     * Each header name maps to a list of values, so a header can repeat.
     */
    static final class Headers {
        final Map<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
    }

    String url;
    HttpConnection.HttpMethod method = HttpConnection.HttpMethod.GET;
    Map<String, String> params;
    final Headers headers = new Headers();
    /** Connect timeout and whole-task timeout in ms. */
    int timeout = 30 * 1000;
    /**
     * The default of 0 means the request is tried once with no retries.
     */
    int retryCount = 0;
    /**
     * The download and upload buffers are each 8192 bytes by default.
     */
    int bufferSize = 8192;
    int uploadBufferSize = 8192;
    /**
     * A download can target either a file or a stream.
     */
    File downloadFile;
    OutputStream downloadStream;
    File uploadFile;
    InputStream uploadStream;
    List<UploadPart> uploadParts;
    boolean followRedirects = true;
    boolean cacheEnabled = false;
    /**
     * Defaults to the JVM's http.agent property, which is null when that property is unset.
     */
    String userAgent = System.getProperty("http.agent");

    RequestConfig(String url) {
        this.url = url;
    }
}
