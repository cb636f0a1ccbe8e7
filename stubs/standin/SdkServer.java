package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the SDK's server, which cannot be had here: a small HTTP server on 127.0.0.1
 * that does the work of each call the SDK makes, from the files of one folder:
 * <ul>
 * <li>GET api/sdk/v1/getConfig: {@code config/<x-client-id>.json}; an unknown key gets 401.</li>
 * <li>GET api/jiny/v1/getSounds: {@code sounds/<locale header>.json}, or {@code {}} if there is none.</li>
 * <li>GET files/&lt;name&gt;: the file {@code files/<name>}; 404 if there is none.</li>
 * <li>POST api/sdk/v1/sendAnalytics, api/sdk/v1/sendAnalyticsParams, api/jiny/exception/sendData:
 * every body is stored with its headers, to be read back with {@link #received(String)}.</li>
 * </ul>
 * A request that carries {@code x-config-compressed: true} gets the compressed form:
 * {@code {"config_data": Base64(gzip(json)), "jiny_languages": [...]}} with the same response header.
 * Every {@code ${base}} in a served JSON file becomes this server's base URL, so sound URLs point here.
 * A key's answer can be set to an error status with {@link #failWith(String, int)}.
 */
public class SdkServer {

    public static final String CONFIG = "/api/sdk/v1/getConfig";
    public static final String SOUNDS = "/api/jiny/v1/getSounds";
    public static final String ANALYTICS = "/api/sdk/v1/sendAnalytics";
    public static final String ANALYTICS_PARAMS = "/api/sdk/v1/sendAnalyticsParams";
    public static final String EXCEPTION = "/api/jiny/exception/sendData";

    /** One request the server received. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> headers;
        public final String body;

        Request(String method, String path, Map<String, String> headers, String body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }
    }

    private final File root;
    private final HttpServer server;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Integer> failures = Collections.synchronizedMap(new HashMap<>());

    public SdkServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers every config and sound request of this api key with the given HTTP status. */
    public void failWith(String apiKey, int status) {
        failures.put(apiKey, status);
    }

    /** All requests received so far on the path (e.g. {@link #ANALYTICS}), oldest first. */
    public List<Request> received(String path) {
        List<Request> result = new ArrayList<>();
        synchronized (requests) {
            for (Request request : requests) {
                if (request.path.equals(path)) result.add(request);
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> headers = new HashMap<>();
            for (Map.Entry<String, List<String>> entry : exchange.getRequestHeaders().entrySet()) {
                headers.put(entry.getKey().toLowerCase(), String.join(",", entry.getValue()));
            }
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            requests.add(new Request(exchange.getRequestMethod(), path, headers, body));

            if ("POST".equals(exchange.getRequestMethod())) {
                boolean known = path.equals(ANALYTICS) || path.equals(ANALYTICS_PARAMS) || path.equals(EXCEPTION);
                send(exchange, known ? 200 : 404, "{}".getBytes(StandardCharsets.UTF_8), null);
                return;
            }
            String key = headers.get("x-client-id");
            Integer failure = key == null ? null : failures.get(key);
            if ((path.equals(CONFIG) || path.equals(SOUNDS)) && failure != null) {
                send(exchange, failure, "{}".getBytes(StandardCharsets.UTF_8), null);
            } else if (path.equals(CONFIG)) {
                File file = new File(root, "config/" + key + ".json");
                if (key == null || !file.isFile()) {
                    send(exchange, 401, "{\"error\":\"unknown client\"}".getBytes(StandardCharsets.UTF_8), null);
                } else {
                    sendJson(exchange, headers, readJson(file), true);
                }
            } else if (path.equals(SOUNDS)) {
                File file = new File(root, "sounds/" + headers.get("locale") + ".json");
                sendJson(exchange, headers, file.isFile() ? readJson(file) : "{}", false);
            } else if (path.startsWith("/files/") && !path.contains("..")) {
                File file = new File(root, path.substring(1));
                if (file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()), "audio/mpeg");
                } else {
                    send(exchange, 404, "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8), null);
                }
            } else {
                send(exchange, 404, "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8), null);
            }
        } catch (JSONException e) {
            send(exchange, 500, String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8), null);
        } finally {
            exchange.close();
        }
    }

    private String readJson(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("${base}", baseUrl());
    }

    private void sendJson(HttpExchange exchange, Map<String, String> headers, String json, boolean config)
            throws IOException, JSONException {
        if (!"true".equalsIgnoreCase(headers.get("x-config-compressed"))) {
            send(exchange, 200, json.getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        JSONObject wrapper = new JSONObject();
        wrapper.put("config_data", Base64.getEncoder().encodeToString(gzip(json)));
        if (config) {
            JSONArray locales = new JSONArray();
            JSONArray languages = new JSONObject(json).optJSONArray("jiny_languages");
            for (int i = 0; languages != null && i < languages.length(); i++) {
                locales.put(languages.getJSONObject(i).optString("locale_id"));
            }
            wrapper.put("jiny_languages", locales);
        }
        exchange.getResponseHeaders().add("x-config-compressed", "true");
        send(exchange, 200, wrapper.toString().getBytes(StandardCharsets.UTF_8), null);
    }

    private static byte[] gzip(String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        Headers headers = exchange.getResponseHeaders();
        headers.add("Content-Type", type != null ? type : "application/json");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
