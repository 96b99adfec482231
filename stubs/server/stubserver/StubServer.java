/*
 * Replacement for the app's server and the publisher SDK's server, on this machine (the JDK's
 * com.sun.net.httpserver on 127.0.0.1, a free port). GET json/data1.json serves stubs/data/data1.json;
 * POST v1/login checks the app's X-Authorization key, then the email and password against the user
 * records in stubs/data/users (one file an email: the server's answer plus the password); POST
 * Offers/sdk_conversion records each identifier and refuses one it has seen.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class StubServer {

    /** The app's api_key string resource. */
    private static final String API_KEY = "pellerel-app-key";

    private final HttpServer server;
    private final Path data;
    private final Set<String> conversions = ConcurrentHashMap.newKeySet();

    public StubServer(Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/json/data1.json", exchange ->
                reply(exchange, 200, Files.readString(data.resolve("data1.json"))));
        server.createContext("/v1/login", this::login);
        server.createContext("/Offers/sdk_conversion", this::conversion);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void login(HttpExchange exchange) throws IOException {
        if (!API_KEY.equals(exchange.getRequestHeaders().getFirst("X-Authorization"))) {
            reply(exchange, 401, "{\"error\":true,\"message\":\"Unauthorized\"}");
            return;
        }
        Map<String, String> form = form(exchange);
        Path record = data.resolve("users").resolve(form.getOrDefault("email", "") + ".json");
        try {
            JSONObject user = Files.isRegularFile(record) ? new JSONObject(Files.readString(record)) : null;
            if (user == null || !user.getString("password").equals(form.get("password"))) {
                reply(exchange, 200, "{\"error\":true,\"message\":\"Wrong email or password\"}");
                return;
            }
            user.remove("password");
            user.put("error", false).put("message", "Signed in");
            reply(exchange, 200, user.toString());
        } catch (JSONException e) {
            reply(exchange, 500, "{\"error\":true,\"message\":\"Bad user record\"}");
        }
    }

    private void conversion(HttpExchange exchange) throws IOException {
        String identifier = form(exchange).get("identifier");
        if (identifier != null && conversions.add(identifier)) {
            reply(exchange, 200, "Conversion recorded");
        } else {
            reply(exchange, 409, "Conversion already recorded");
        }
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
