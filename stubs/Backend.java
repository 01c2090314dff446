/*
 * Stand-in for VolumeUp's backend and its visit counter, for runs on this machine; JDK only.
 * Start: java stubs/Backend.java 8080
 *
 * POST /unlock: the backend takes vouchers, a billing service that is not rebuilt here, so this
 * stand-in reads the JSON body and always answers unpaid: 402 with {"ok": false, "error": ...}.
 * POST /api/visit: a small working replacement of the visit counter. It parses each JSON body,
 * counts the visits of each page, prints one line a visit and answers 204; a body that is not a
 * JSON object gets 400. Any other path gets 404.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    static final String VALUE = "\"((?:[^\"\\\\]|\\\\.)*)\"|(-?\\d+(?:\\.\\d+)?(?:[eE][-+]?\\d+)?|true|false|null)";
    static final Pattern MEMBER = Pattern.compile("\\G\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(?:" + VALUE + ")\\s*(,|$)");
    static final Map<String, Integer> visits = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Backend::handle);
        server.start();
        System.out.println("VolumeUp backend stand-in on http://127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean post = exchange.getRequestMethod().equals("POST");
        String path = exchange.getRequestURI().getPath();
        if (post && path.equals("/unlock")) {
            answer(exchange, 402, "{\"ok\": false, \"error\": \"Not enough vouchers to unlock. Nothing was taken.\"}");
        } else if (post && path.equals("/api/visit")) {
            Map<String, String> json = parse(body);
            if (json == null) {
                answer(exchange, 400, "{\"error\": \"not JSON\"}");
                return;
            }
            String page = json.getOrDefault("page", "");
            int count = visits.merge(page, 1, Integer::sum);
            System.out.println("visit id=" + json.get("id") + " page=" + page + " seconds=" + json.get("seconds")
                    + " visits of this page=" + count);
            answer(exchange, 204, null);
        } else {
            answer(exchange, 404, "{\"ok\": false, \"error\": \"Not found.\"}");
        }
    }

    /** A flat JSON object's members as text, or null when the body is not one. */
    static Map<String, String> parse(String body) {
        String inside = body.strip();
        if (!inside.startsWith("{") || !inside.endsWith("}")) return null;
        inside = inside.substring(1, inside.length() - 1);
        Map<String, String> members = new HashMap<>();
        if (inside.isBlank()) return members;
        Matcher m = MEMBER.matcher(inside);
        while (m.find()) {
            members.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
            if (m.group(4).isEmpty()) return members;
        }
        return null;
    }

    static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("content-type", "application/json");
        exchange.sendResponseHeaders(status, json == null ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
