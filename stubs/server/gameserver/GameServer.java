// Stand-in for the game server (its API and its storage bucket), for the start and the tests.
// It answers on this machine only and points the app at itself through the "tormetia.baseUrl"
// and "firebase.storage.url" settings.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameServer {

    private final HttpServer server;
    /** The bucket's and the site's files by path, such as "sounds/a.zip" or "img/a.png". */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** Requests served, by path. */
    public final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /** The last request's URI, by path. */
    public final Map<String, String> requests = new ConcurrentHashMap<>();
    /** Resource paths by type id, oldest first. */
    public final Map<Integer, List<String>> resources = new LinkedHashMap<>();
    public final Map<String, String> settings = new LinkedHashMap<>();
    public final List<String> usedParams = new ArrayList<>();
    /** appToken -> userId of the registered users. */
    public final Map<String, String> users = new HashMap<>();
    /** Purchases accepted, as the signedData that was sent. */
    public final List<String> payments = new ArrayList<>();
    private final Map<String, String> answers = new ConcurrentHashMap<>();

    public static GameServer start() throws IOException {
        return new GameServer();
    }

    private GameServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort() + "/";
        System.setProperty("tormetia.baseUrl", base);
        System.setProperty("firebase.storage.url", base + "storage/");
    }

    public void stop() {
        server.stop(0);
    }

    /** Puts a resource zip holding the given entries (name, text) in the bucket, newest of its type. */
    public void addResource(int type, String path, String... entries) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        files.put(path, zip.toByteArray());
        resources.computeIfAbsent(type, k -> new ArrayList<>()).add(path);
    }

    /** Makes the API at that path answer the given body, as another server version would. */
    public void answer(String path, String body) {
        answers.put(path, body);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        hits.merge(path, 1, Integer::sum);
        requests.put(path, exchange.getRequestURI().toString());
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        try {
            if (answers.containsKey(path)) {
                send(exchange, 200, answers.get(path).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("api/resourceMap")) {
                send(exchange, 200, resourceMap(new JSONObject(query.get("ver"))));
            } else if (path.equals("api/usedQueryParameter")) {
                send(exchange, 200, data(new JSONObject().put("usedParamList", new JSONArray(usedParams))));
            } else if (path.equals("submit/google-payment")) {
                send(exchange, 200, payment(exchange));
            } else {
                byte[] file = files.get(path.startsWith("storage/") ? path.substring(8) : path);
                send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file);
            }
        } catch (Exception e) {
            send(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Lists, for each type, the paths newer than the one the app last downloaded. */
    private synchronized byte[] resourceMap(JSONObject versions) throws Exception {
        JSONObject downloads = new JSONObject();
        for (Map.Entry<Integer, List<String>> type : resources.entrySet()) {
            List<String> paths = type.getValue();
            int last = paths.indexOf(versions.optString(String.valueOf(type.getKey()), ""));
            downloads.put(String.valueOf(type.getKey()), new JSONArray(paths.subList(last + 1, paths.size())));
        }
        return data(new JSONObject().put("settings", new JSONObject(settings)).put("downloads", downloads));
    }

    /** Accepts a purchase from a registered user, once per purchase token. */
    private synchronized byte[] payment(HttpExchange exchange) throws Exception {
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        String token = cookie.startsWith("appToken=") ? cookie.substring(9) : "";
        String signedData = form.get("signedData");
        String purchaseToken = new JSONObject(signedData).getString("purchaseToken");
        boolean accepted = users.containsKey(token) && !form.getOrDefault("signature", "").isEmpty()
                && payments.stream().noneMatch(p -> p.contains(purchaseToken));
        if (accepted)
            payments.add(signedData);
        return new JSONObject().put("success", accepted).put("err_code", accepted ? 0 : 1)
                .toString().getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] data(JSONObject data) throws Exception {
        return new JSONObject().put("data", data).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new HashMap<>();
        if (query != null)
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        return map;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
