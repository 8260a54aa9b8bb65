// Stand-in for the app's call server, which can't be had here (see README).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's call server, which can't be had here: the part of it that the app calls
 * without its page, and what another user's page does to place a call. It keeps its sessions and
 * calls in memory.
 *
 * <ul>
 *   <li>POST /api/sign-in {"user"}: signs in and sets the session cookie lm_session.
 *   <li>POST /api/calls {"to","from","fromName","kind"}: places a call to a user; answers {"id"}.
 *   <li>POST /api/calls/&lt;id&gt; {"action":"decline"}: ends that call's ringing.
 *   <li>GET /api/events: the signed-in user's server-sent events, one {@code data: {json}} line
 *       each: hello with the calls ringing now, incoming, ring-ended.
 * </ul>
 *
 * Every request but sign-in needs a session; without one the answer is 401.
 * Run alone: {@code java stubs/CallServer.java <port>}.
 */
public final class CallServer {
    private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern COOKIE = Pattern.compile("(?:^|;\\s*)lm_session=([^;]+)");

    /** A placed call; it rings until declined. */
    private static final class Call {
        final String id;
        final String to;
        final String json;

        Call(String id, String to, String json) {
            this.id = id;
            this.to = to;
            this.json = json;
        }
    }

    private final HttpServer http;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Call> ringing = new ConcurrentHashMap<>();
    private final Map<String, List<OutputStream>> streams = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);
    /** Every decline received, by call id, for whoever watches the server. */
    public final List<String> declined = new CopyOnWriteArrayList<>();

    private CallServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/api/sign-in", this::signIn);
        http.createContext("/api/calls", this::calls);
        http.createContext("/api/events", this::events);
    }

    /** Starts the server on the port, or on a free one for 0. */
    public static CallServer start(int port) throws IOException {
        CallServer server = new CallServer(port);
        server.http.start();
        return server;
    }

    public String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        dropStreams();
    }

    /** Whether the user has an event stream open. */
    public boolean listening(String user) {
        List<OutputStream> list = streams.get(user);
        return list != null && !list.isEmpty();
    }

    /** Ends every event stream, as a lost connection does. */
    public void dropStreams() {
        for (List<OutputStream> list : streams.values()) {
            for (OutputStream out : list) close(out);
            list.clear();
        }
    }

    private void signIn(HttpExchange exchange) throws IOException {
        String user = field(body(exchange), "user");
        if (!"POST".equals(exchange.getRequestMethod()) || user == null) {
            answer(exchange, 400, "{\"error\":\"user needed\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        exchange.getResponseHeaders().add("Set-Cookie", "lm_session=" + token + "; Path=/; HttpOnly");
        answer(exchange, 200, "{\"user\":" + quote(user) + "}");
    }

    private void calls(HttpExchange exchange) throws IOException {
        if (user(exchange) == null) {
            answer(exchange, 401, "{\"error\":\"not signed in\"}");
            return;
        }
        String body = body(exchange);
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/api/calls")) {
            String to = field(body, "to");
            if (to == null) {
                answer(exchange, 400, "{\"error\":\"to needed\"}");
                return;
            }
            String id = String.valueOf(nextId.getAndIncrement());
            StringBuilder call = new StringBuilder("{\"id\":").append(quote(id));
            for (String key : new String[] {"from", "fromName", "kind"}) {
                String value = field(body, key);
                if (value != null) call.append(",\"").append(key).append("\":").append(quote(value));
            }
            Call placed = new Call(id, to, call.append('}').toString());
            ringing.put(id, placed);
            send(to, "{\"type\":\"incoming\",\"call\":" + placed.json + "}");
            answer(exchange, 200, "{\"id\":" + quote(id) + "}");
            return;
        }
        String id = path.substring("/api/calls/".length());
        if (!"decline".equals(field(body, "action"))) {
            answer(exchange, 400, "{\"error\":\"unknown action\"}");
            return;
        }
        Call call = ringing.remove(id);
        if (call == null) {
            answer(exchange, 404, "{\"error\":\"no such call\"}");
            return;
        }
        declined.add(id);
        send(call.to, "{\"type\":\"ring-ended\",\"id\":" + quote(id) + "}");
        answer(exchange, 200, "{\"ok\":true}");
    }

    private void events(HttpExchange exchange) throws IOException {
        String user = user(exchange);
        if (user == null) {
            answer(exchange, 401, "{\"error\":\"not signed in\"}");
            return;
        }
        exchange.getResponseHeaders().add("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        List<String> now = new ArrayList<>();
        for (Call call : ringing.values()) {
            if (call.to.equals(user)) now.add(call.json);
        }
        if (!write(out, "{\"type\":\"hello\",\"ringing\":[" + String.join(",", now) + "]}")) return;
        // The stream stays open for the events to come.
        streams.computeIfAbsent(user, u -> new CopyOnWriteArrayList<>()).add(out);
    }

    private void send(String user, String event) {
        List<OutputStream> list = streams.get(user);
        if (list == null) return;
        for (OutputStream out : list) {
            if (!write(out, event)) list.remove(out);
        }
    }

    private static boolean write(OutputStream out, String event) {
        try {
            synchronized (out) {
                out.write(("data: " + event + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            return true;
        } catch (IOException gone) {
            close(out);
            return false;
        }
    }

    private static void close(OutputStream out) {
        try {
            out.close();
        } catch (IOException ignored) {
            // Already closed by the other side.
        }
    }

    private String user(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        Matcher matcher = COOKIE.matcher(cookies == null ? "" : cookies);
        return matcher.find() ? sessions.get(matcher.group(1).trim()) : null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String field(String json, String key) {
        Matcher matcher = FIELD.matcher(json);
        while (matcher.find()) {
            if (matcher.group(1).equals(key)) return matcher.group(2).replaceAll("\\\\(.)", "$1");
        }
        return null;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        CallServer server = start(Integer.parseInt(args.length > 0 ? args[0] : "8787"));
        System.out.println("Call server stand-in on " + server.url());
    }
}
