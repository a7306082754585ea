/*
 * Stand-in for the maker's service servers, which can't be had: the app upgrade config and APK,
 * the IP-locale / country lookup, remote task content (rtot), feedback, receipt verification
 * and the push-token upload. Listens on 127.0.0.1:18082, where the app's config points these
 * URLs. It answers from the files in its data folder and from what it is sent, and keeps every
 * request it got for the caller to read:
 *   /files/NAME            the file NAME of the data folder (upgrade config, APK)
 *   /iplocale/, /country/  the country that the data file ip_country.txt (lines "IP CC") gives
 *                          for the caller's address
 *   /rtot/get              the entries of rtot_tasks.json whose "task" the request's capacity names
 *   /rtot/event, /feedback, /token   taken and acknowledged
 *   /receipt/verify[_detail]         every receipt refused as invalid: nothing is verified here
 * Requests carry their JSON in the "content" parameter (query or form body), as the signed
 * requests send it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServicesServer {
    public static final int PORT = 18082;

    private final File dataDir;
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private HttpServer server;

    public ServicesServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The parameters of each request received on path, oldest first. */
    public synchronized List<Map<String, String>> received(String path) {
        List<Map<String, String>> list = received.get(path);
        return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(list);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> params = new HashMap<>();
            parseQuery(exchange.getRequestURI().getRawQuery(), params);
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(body, params);
            }
            synchronized (this) {
                List<Map<String, String>> list = received.get(path);
                if (list == null) {
                    list = new ArrayList<>();
                    received.put(path, list);
                }
                list.add(params);
            }

            if (path.startsWith("/files/")) {
                File file = new File(dataDir, path.substring("/files/".length()));
                if (file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, new byte[0]);
                }
            } else if (path.equals("/iplocale/") || path.equals("/country/")) {
                String country = countryOf(exchange.getRemoteAddress().getAddress().getHostAddress());
                send(exchange, country == null ? answer(404, null) : answer(200, new JSONObject().put("country_code", country)));
            } else if (path.equals("/rtot/get")) {
                JSONArray capacity = new JSONObject(params.get("content")).optJSONArray("capacity");
                JSONArray tasks = new JSONArray(read("rtot_tasks.json"));
                JSONArray answer = new JSONArray();
                for (int i = 0; i < tasks.length(); i++) {
                    JSONObject task = tasks.getJSONObject(i);
                    for (int j = 0; capacity != null && j < capacity.length(); j++) {
                        if (capacity.getString(j).equals(task.optString("task"))) {
                            answer.put(task);
                        }
                    }
                }
                send(exchange, answer(200, answer));
            } else if (path.equals("/rtot/event") || path.equals("/feedback") || path.equals("/token")) {
                send(exchange, answer(200, null));
            } else if (path.startsWith("/receipt/verify")) {
                JSONObject answer = answer(400, null);
                answer.getJSONObject("meta").put("error_type", "ReceiptInvalid");
                send(exchange, answer);
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private String countryOf(String address) throws IOException {
        File file = new File(dataDir, "ip_country.txt");
        if (!file.isFile()) {
            return null;
        }
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 2 && fields[0].equals(address)) {
                return fields[1];
            }
        }
        return null;
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    private static JSONObject answer(int code, Object data) throws Exception {
        JSONObject answer = new JSONObject().put("meta", new JSONObject().put("code", code));
        if (data != null) {
            answer.put("data", data);
        }
        return answer;
    }

    private static void parseQuery(String query, Map<String, String> params) throws IOException {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, JSONObject json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
