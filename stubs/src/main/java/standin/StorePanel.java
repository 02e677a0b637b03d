package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in of the store panel's plug-in API: hands out paid orders until acknowledged. Only order(…)
 * or the console line "order NICK true|false COMMAND…" adds one.
 * Usage: StorePanel PORT API_KEY STORE_NAME STORE_URL LATEST_PLUGIN_VERSION
 */
public final class StorePanel {
    public final AtomicInteger requests = new AtomicInteger();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final HttpServer http;
    private final String key, name, url, latest;
    private final PrintStream out;
    private int lastId;

    public StorePanel(int port, String key, String name, String url, String latest, PrintStream out) throws IOException {
        this.key = key;
        this.name = name;
        this.url = url;
        this.latest = latest;
        this.out = out;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/api/store/plugin/v1/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    /** A paid order; returns its id. */
    public synchronized String order(String nickname, boolean requireOnline, String command) {
        String id = String.valueOf(++lastId);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("nickname", nickname);
        o.addProperty("command", command);
        o.addProperty("requireOnline", requireOnline);
        orders.put(id, o);
        return id;
    }

    private void handle(HttpExchange x) throws IOException {
        requests.incrementAndGet();
        JsonObject res = new JsonObject();
        int code = 200;
        if (!("Bearer " + key).equals(x.getRequestHeaders().getFirst("Authorization"))) {
            code = 401;
            res.addProperty("error", "invalid api key");
        } else {
            JsonObject body = x.getRequestMethod().equals("POST")
              ? JsonParser.parseReader(new InputStreamReader(x.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject() : null;
            synchronized (this) {
                switch (x.getRequestURI().getPath().substring("/api/store/plugin/v1".length())) {
                    case "/info" -> {
                        JsonObject store = new JsonObject();
                        store.addProperty("name", name);
                        store.addProperty("url", url);
                        res.add("store", store);
                    }
                    case "/queue" -> {
                        JsonArray deliveries = new JsonArray();
                        orders.values().forEach(deliveries::add);
                        res.add("deliveries", deliveries);
                    }
                    case "/ack" -> {
                        out.println("ack " + body);
                        for (JsonElement id : body.getAsJsonArray("done")) orders.remove(id.getAsString());
                        for (JsonElement f : body.getAsJsonArray("failed")) orders.remove(f.getAsJsonObject().get("id").getAsString());
                    }
                    case "/heartbeat" -> {
                        out.println("heartbeat " + body);
                        res.addProperty("update", !latest.equals(body.get("pluginVersion").getAsString()));
                        res.addProperty("latest", latest);
                    }
                    default -> code = 404;
                }
            }
        }
        byte[] bytes = res.toString().getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = x.getResponseBody()) {
            os.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        StorePanel panel = new StorePanel(Integer.parseInt(args[0]), args[1], args[2], args[3], args[4], System.out);
        System.out.println("Store panel stand-in: http://127.0.0.1:" + panel.port() + "/api/store/plugin/v1");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split(" +", 4);
            if (w.length == 4 && w[0].equals("order")) System.out.println("order " + panel.order(w[1], Boolean.parseBoolean(w[2]), w[3]));
        }
        panel.stop();
    }
}
