/*
 * Starts listening in the constructor, so there is no separate start call, and stop ends it at
 * once. The ETag is the quoted hex MD5 of the file's bytes, worked out again on each request, and
 * any path that resolves outside the root or to no regular file gets a 404 answer.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stands in for the picture folder server (the app config's Application.FolderSync_URL and
 * Application.picture_server_URL): serves the files under one local folder over HTTP on
 * 127.0.0.1:18081, with an ETag and Last-Modified on each file and a 304 answer to a request whose
 * If-None-Match still matches. Each request is kept in requests as its path and answer code, e.g.
 * "/resource/index.json 304".
 */
public final class PictureFolderServer {
    public static final int PORT = 18081;

    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final File root;
    private final HttpServer server;

    public PictureFolderServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(root, path);
        if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
            requests.add(path + " 404");
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        String etag = "\"" + md5(body) + "\"";
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        exchange.getResponseHeaders().set("ETag", etag);
        exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(file.lastModified())));
        if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
            requests.add(path + " 304");
            exchange.sendResponseHeaders(304, -1);
            exchange.close();
            return;
        }
        requests.add(path + " 200");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
