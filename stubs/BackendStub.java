/*
 * BackendStub: a stand-in for the SOZO backend server, which cannot be had here. It serves only the
 * four endpoints SozoApiClient calls, written from the client's calls, and keeps what it receives
 * in memory:
 *   POST /api/v2/devices/{id}/count-events  bearer token checked; stores each event by its eventId
 *                                           and answers {"acceptedEventIds":[...]} from what it stored
 *   POST /api/v2/devices/{id}/heartbeat     bearer token checked; keeps the latest heartbeat
 *   POST /api/v1/counts                     keeps each snapshot (the client sends x-api-key)
 *   POST /api/v1/heartbeat                  keeps the latest legacy heartbeat
 * A wrong or missing bearer token gets 401, so the client's v1 fallback runs. Every request is logged
 * to stdout. Plain JDK (com.sun.net.httpserver), listening on 127.0.0.1 only.
 *
 * Run:   java stubs/BackendStub.java PORT TOKEN      (then set the device's server URL to http://127.0.0.1:PORT)
 * Tests: BackendStub(0, token) starts it in-process on a free port; port() tells which; stop() ends it.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendStub {
    private static final Pattern EVENT_ID = Pattern.compile("\"eventId\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final HttpServer server;
    private final String token;
    /** eventId -> the event's JSON text as received; the first copy of an id is kept. */
    public final Map<String, String> events = Collections.synchronizedMap(new LinkedHashMap<>());
    public final List<String> v1Snapshots = Collections.synchronizedList(new ArrayList<>());
    /** One line per request: "METHOD path -> status". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    public volatile String heartbeat;
    public volatile String v1Heartbeat;

    public BackendStub(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean bearerOk = ("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"));
        int status = 200;
        String reply = "{\"ok\":true}";
        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            reply = "{\"error\":\"POST only\"}";
        } else if (path.matches("/api/v2/devices/[^/]+/(count-events|heartbeat)") && !bearerOk) {
            status = 401;
            reply = "{\"error\":\"invalid device token\"}";
        } else if (path.matches("/api/v2/devices/[^/]+/count-events")) {
            List<String> accepted = new ArrayList<>();
            for (String event : eventObjects(body)) {
                Matcher id = EVENT_ID.matcher(event);
                if (!id.find()) continue;
                events.putIfAbsent(id.group(1), event);
                accepted.add("\"" + id.group(1) + "\"");
            }
            reply = "{\"acceptedEventIds\":[" + String.join(",", accepted) + "]}";
            if (!accepted.isEmpty()) System.out.println("BackendStub: accepted " + accepted.size() + " event(s) " + accepted);
        } else if (path.matches("/api/v2/devices/[^/]+/heartbeat")) {
            heartbeat = body;
        } else if (path.equals("/api/v1/counts")) {
            v1Snapshots.add(body);
        } else if (path.equals("/api/v1/heartbeat")) {
            v1Heartbeat = body;
        } else {
            status = 404;
            reply = "{\"error\":\"not found\"}";
        }
        String line = exchange.getRequestMethod() + " " + path + " -> " + status;
        requests.add(line);
        System.out.println("BackendStub: " + line);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("content-type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The objects of the top-level "events" array, as text. The client's events are flat JSON
     * objects, so only strings and brackets need tracking.
     */
    static List<String> eventObjects(String body) {
        List<String> objects = new ArrayList<>();
        int start = body.indexOf("\"events\":[");
        if (start < 0) return objects;
        int depth = 0;
        int objectStart = -1;
        boolean inString = false;
        for (int i = start + "\"events\":[".length(); i < body.length(); i++) {
            char c = body.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                if (depth++ == 0) objectStart = i;
            } else if (c == '}' || c == ']') {
                if (depth == 0) break;
                if (--depth == 0 && c == '}') objects.add(body.substring(objectStart, i + 1));
            }
        }
        return objects;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java stubs/BackendStub.java PORT TOKEN");
            System.exit(2);
        }
        BackendStub stub = new BackendStub(Integer.parseInt(args[0]), args[1]);
        System.out.println("BackendStub (stand-in for the SOZO backend) on http://127.0.0.1:" + stub.port());
    }
}
