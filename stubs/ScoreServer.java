// Stand-in for the game's score server (J2MEHSServlet): not the real service, a small one for
// this machine that keeps taken names and each player's best score in memory while it runs.
// Start: java stubs/ScoreServer.java PORT, then run the game with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ScoreServer {
    private static final Set<String> names = new HashSet<>();
    private static final Map<String, Integer> best = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/hiscore/servlet/J2MEHSServlet", ScoreServer::handle);
        server.start();
        System.out.println("score server on port " + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body = answer(query).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static synchronized String answer(Map<String, String> query) {
        String name = query.get("playername");
        switch (query.getOrDefault("cmd", "")) {
            case "cu":
                return name != null && !name.isEmpty() && names.add(name) ? "1" : "0";
            case "ss":
                best.merge(name, Integer.valueOf(query.get("score")), Math::max);
                int rank = 1;
                for (int score : best.values()) {
                    if (score > best.get(name)) {
                        rank++;
                    }
                }
                return String.valueOf(rank);
            case "s":
                List<Map.Entry<String, Integer>> list = new ArrayList<>(best.entrySet());
                list.sort((a, b) -> b.getValue() - a.getValue());
                StringBuilder lines = new StringBuilder();
                for (Map.Entry<String, Integer> entry : list.subList(0, Math.min(10, list.size()))) {
                    lines.append(entry.getKey()).append('|').append(entry.getValue()).append("|\n");
                }
                return lines.toString();
            default:
                return "";
        }
    }
}
