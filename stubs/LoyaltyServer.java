// A stand-in for the loyalty backend, which cannot be had here. It listens on 127.0.0.1 and answers
// the SDK's calls from the JSON files in DATA_DIR (shops, couponsets, coupons, pacing) and its own
// state: the current token and the orders it has taken. Paths under /user/ need the current token.
// Run: java stubs/LoyaltyServer.java PORT DATA_DIR
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class LoyaltyServer {

    private static Path dataDir;
    private static volatile String token;
    private static final AtomicInteger orders = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        dataDir = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", LoyaltyServer::handle);
        server.start();
        System.out.println("Loyalty backend stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    private static String data(String file) throws IOException {
        return Files.readString(dataDir.resolve(file));
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String route = exchange.getRequestMethod() + " " + path;
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        int code = 200;
        String answer = "";
        if (path.startsWith("/user/") && (token == null || !("Bearer " + token).equals(authorization))) {
            code = 401;
        } else {
            switch (route) {
                case "GET /shops" -> answer = "{\"status\":1,\"context\":{\"MAPP_SHOPS\":{\"result\":" + data("shops.json") + "}}}";
                case "GET /couponsets" -> answer = "{\"status\":1,\"context\":{\"MAPP_COUPON\":" + data("couponsets.json") + "}}";
                case "GET /user/coupons" -> answer = "{\"status\":1,\"result\":" + data("coupons.json") + "}";
                case "POST /user/coupons/unified" -> answer = "{\"status\":1,\"result\":{\"coupons\":" + data("coupons.json") + "}}";
                case "POST /user/orders" -> {
                    String compact = body.replaceAll("\\s", "");
                    answer = compact.isEmpty() || compact.equals("{}") ? "{\"status\":2}"
                            : "{\"status\":1,\"result\":{\"id\":" + orders.incrementAndGet() + ",\"order\":" + body + "}}";
                }
                case "POST /auth/refresh" -> {
                    token = UUID.randomUUID().toString();
                    answer = "{\"status\":1,\"access_token\":\"" + token + "\"}";
                }
                case "GET /user/pacing" -> answer = "{\"status\":1,\"result\":" + data("pacing.json") + "}";
                default -> code = 404;
            }
        }
        System.out.println(route + " -> " + code);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
