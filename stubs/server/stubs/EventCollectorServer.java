// Stand-in for the maker's event collecting server (Trident upload), which can't be had: accepts
// the signed form POST of net.vallara.logevent (content = the batch as JSON, signature, sig_kv,
// cten), keeps each batch in memory and as a JSON file in its folder, and answers
// {"meta":{"code":200}}. Listens on 127.0.0.1:18080.
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EventCollectorServer {
    public static final int PORT = 18080;

    private final HttpServer server;
    private final File folder;
    private final List<JsonObject> batches = new ArrayList<>();

    public EventCollectorServer(File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
    }

    public EventCollectorServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The batches received so far, oldest first. */
    public synchronized List<JsonObject> batches() {
        return new ArrayList<>(batches);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code;
        String answer;
        Map<String, String> form = parseForm(read(exchange.getRequestBody()));
        if (!"POST".equals(exchange.getRequestMethod()) || form.get("content") == null || form.get("signature") == null) {
            code = 400;
            answer = "{\"meta\":{\"code\":400,\"message\":\"signed content expected\"}}";
        } else {
            JsonObject batch = new JsonParser().parse(form.get("content")).getAsJsonObject();
            synchronized (this) {
                batches.add(batch);
                try (OutputStream out = new FileOutputStream(new File(folder, "batch-" + batches.size() + ".json"))) {
                    out.write(batch.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            code = 200;
            answer = "{\"meta\":{\"code\":200}}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    /** Runs the collector alone, keeping batches in the folder given (default target/event-collector). */
    public static void main(String[] args) throws IOException {
        new EventCollectorServer(new File(args.length > 0 ? args[0] : "target/event-collector")).start();
        System.out.println("event collector on 127.0.0.1:" + PORT);
    }
}
