/*
 * A mutable holder whose public fields the caller sets before the request runs. Only url is
 * required by the constructor, and every other field starts at the default shown.
 */
package net.vallara.ads.common.http;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.tormerio.commons.http.connection.HttpConnection;

/**
 * What an HttpRequest sends and where its response goes.
 */
public final class RequestConfig {

    public static final class Headers {
        /**
         * Each header name maps to a list, so one name can carry several values.
         */
        public final Map<String, ArrayList<String>> values = new HashMap<>();
    }

    public String url;
    public HttpConnection.HttpMethod method = HttpConnection.HttpMethod.GET;
    public Map<String, String> params;
    public final Headers headers = new Headers();
    public List<MultiPart> multiParts;
    public InputStream bodyStream;
    public File uploadFile;
    public File downloadFile;
    public OutputStream downloadStream;
    public int connectTimeout = 30000;
    public int readTimeout = 30000;
    public int uploadBufferSize = 8192;
    public int downloadBufferSize = 8192;
    public boolean followRedirects = true;
    public boolean useCaches = false;
    /**
     * Taken from the http.agent system property, and null when that property is unset.
     */
    public String userAgent = System.getProperty("http.agent");

    public RequestConfig(String url) {
        this.url = url;
    }
}
