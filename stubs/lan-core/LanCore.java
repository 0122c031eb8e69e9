// Small working replacement for the cashier's LAN core (a server on the store's network that can't
// be had here), with only the endpoints that the waiter app calls: pairing sessions, waiter
// registration, the peer list, peer approval and scan events. State lives in memory.
//
//   java stubs/lan-core/LanCore.java [port]     (default 9275, bound to 127.0.0.1)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LanCore {
    private static final long SESSION_MILLIS = 10 * 60 * 1000;
    private static final Pattern FIELD =
            Pattern.compile("\"(\\w+)\"\\s*:\\s*(?:\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+))");
    private static final Set<String> NUMBERS = Set.of("port", "expiresAt");
    private static final Set<String> STATUSES = Set.of("pending_approval", "approved", "revoked");

    private Map<String, String> session;
    private final Map<String, Map<String, String>> peers = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9275;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        LanCore core = new LanCore();
        server.createContext("/", exchange -> {
            try {
                core.handle(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 400, "{\"error\":" + quote(String.valueOf(e.getMessage())) + "}");
            }
        });
        server.start();
        System.out.println("LAN core on http://127.0.0.1:" + port);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> body = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (method.equals("POST") && path.equals("/lan/pairing/session")) {
            if (body.getOrDefault("pin", "").isEmpty() || body.getOrDefault("token", "").isEmpty()) {
                throw new IllegalArgumentException("pin and token required");
            }
            session = new LinkedHashMap<>(body);
            session.put("expiresAt", String.valueOf(System.currentTimeMillis() + SESSION_MILLIS));
            reply(exchange, 200, json(session));
        } else if (method.equals("GET") && path.equals("/pair/waiter")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            boolean open = session != null && Long.parseLong(session.get("expiresAt")) > System.currentTimeMillis();
            if (!open || !session.get("pin").equals(query.get("pin")) || !session.get("token").equals(query.get("token"))) {
                reply(exchange, 403, "{\"error\":\"pairing refused\"}");
                return;
            }
            String id = query.getOrDefault("device_id", "");
            if (id.isEmpty()) throw new IllegalArgumentException("device_id required");
            String host = query.getOrDefault("client_host", "");
            Map<String, String> peer = new LinkedHashMap<>();
            peer.put("peerId", id);
            peer.put("role", "waiterTerminal");
            peer.put("host", host.isEmpty() ? exchange.getRemoteAddress().getAddress().getHostAddress() : host);
            peer.put("port", session.getOrDefault("port", "9275"));
            peer.put("name", query.getOrDefault("name", id));
            peer.put("status", "pending_approval");
            peers.put(id, peer);
            System.out.println("waiter registered: " + json(peer));
            reply(exchange, 200, json(peer));
        } else if (method.equals("GET") && path.equals("/lan/pairing/peers")) {
            StringBuilder list = new StringBuilder();
            for (Map<String, String> peer : peers.values()) list.append(list.length() > 0 ? "," : "").append(json(peer));
            reply(exchange, 200, "{\"peers\":[" + list + "]}");
        } else if (method.equals("POST") && path.startsWith("/lan/pairing/peers/")) {
            Map<String, String> peer = peers.get(URLDecoder.decode(path.substring(19), StandardCharsets.UTF_8));
            if (peer == null) {
                reply(exchange, 404, "{\"error\":\"unknown peer\"}");
                return;
            }
            String status = body.getOrDefault("status", "");
            if (!STATUSES.contains(status)) throw new IllegalArgumentException("unknown status");
            peer.put("status", status);
            reply(exchange, 200, json(peer));
        } else if (method.equals("POST") && path.equals("/lan/monitoring/scan-events")) {
            System.out.println("scan event: " + json(body));
            reply(exchange, 200, "{\"ok\":true}");
        } else {
            reply(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    /** The string and number fields of a flat JSON object. */
    private static Map<String, String> fields(String json) {
        Map<String, String> out = new LinkedHashMap<>();
        Matcher m = FIELD.matcher(json);
        while (m.find()) {
            out.put(m.group(1), m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3));
        }
        return out;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static String json(Map<String, String> fields) {
        StringBuilder out = new StringBuilder("{");
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (out.length() > 1) out.append(',');
            String v = e.getValue();
            out.append(quote(e.getKey())).append(':').append(NUMBERS.contains(e.getKey()) ? v : quote(v));
        }
        return out.append('}').toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
