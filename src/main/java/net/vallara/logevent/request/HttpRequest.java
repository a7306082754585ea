/*
 * Holds the mutable settings of one HTTP task. Its fields are package-private and are set before
 * the task runs, with defaults for the rest.
 */
package net.vallara.logevent.request;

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
final class HttpRequest {
    /**
     * Each header name maps to a list, so a header can repeat.
     */
    static final class Headers {
        final Map<String, ArrayList<String>> values = new HashMap<String, ArrayList<String>>();
    }

    String url;
    HttpConnection.HttpMethod method = HttpConnection.HttpMethod.GET;
    Map<String, String> params;
    final Headers headers = new Headers();
    /**
     * The body comes from a stream, from multipart parts or from a file path.
     */
    InputStream inputStream;
    List<FormPart> multipartBody;
    String uploadFilePath;
    File downloadFile;
    OutputStream outputStream;
    /** Connect timeout and whole-task timeout in ms. */
    int connectTimeout = 30 * 1000;
    /**
     * The read timeout, in milliseconds, is 30 seconds by default.
     */
    int readTimeout = 30 * 1000;
    boolean followRedirects = true;
    boolean useCaches = false;
    /**
     * Defaults to the JVM's http.agent property, which is null when that property is unset.
     */
    String userAgent = System.getProperty("http.agent");
    /**
     * The copy buffers are 8192 bytes each by default.
     */
    int uploadBufferSize = 8192;
    int downloadBufferSize = 8192;

    HttpRequest(String url) {
        this.url = url;
    }
}
