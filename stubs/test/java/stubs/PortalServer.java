/*
 * Stand-in for the portal's servers, which can't be had here: one HTTPS server on 127.0.0.1:443
 * for the native push API (portal.example) and the direct update feed and download
 * (staff.example, downloads.vendor.example). The build maps those host names to this machine
 * (jdk.net.hosts.file) and makes the key and the trust store for its certificate. Every answer is
 * computed from what it stored and from the APK it serves.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class PortalServer {
    /** A binding's next self-test is refused for this long after the last one. */
    static final long TEST_INTERVAL_MS = 60_000L;

    private static final class Binding {
        String deviceId, token, packageName;
        boolean enabled;
    }

    private static final class Delivery {
        String bindingId, status, receivedAt, openedAt;
    }

    private static HttpsServer server;
    private static final Map<String, String> secrets = new HashMap<>();
    private static final Map<String, Binding> bindings = new HashMap<>();
    private static final Map<String, Delivery> deliveries = new HashMap<>();
    private static final Map<String, Long> lastTests = new HashMap<>();
    private static String packageName;
    private static long versionCode;
    private static String versionName;
    private static File apk;
    private static Map<String, String> lastSent;

    private PortalServer() {}

    /** Starts the server unless it runs; the update feed offers the build's update.apk. */
    public static synchronized void start() throws Exception {
        feed("ru.kpvz.team", 2, "1.0.1", new File("target/update.apk"));
        if (server != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream("target/server.p12")) { keys.load(input, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        // Under Robolectric Conscrypt is the first provider, and a SunJSSE server fails beside it.
        SSLContext context = SSLContext.getInstance("TLS", "Conscrypt");
        context.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", PortalServer::handle);
        server.start();
    }

    /** Takes the server off the network, as when the portal can't be reached. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** What the update feed announces and serves: the APK, with the package and version given. */
    public static synchronized void feed(String name, long code, String version, File file) {
        packageName = name;
        versionCode = code;
        versionName = version;
        apk = file;
    }

    /** The push token the server holds for a binding, or null when it holds no such binding. */
    public static synchronized String token(String bindingId) {
        Binding binding = bindings.get(bindingId);
        return binding == null ? null : binding.token;
    }

    /** Records a push to a binding and returns its data, as the distributor hands it to the app. */
    public static synchronized Map<String, String> push(String bindingId, String url, String title, String body) {
        return send(bindingId, "SENT", url, title, body);
    }

    /** The data of the last push sent, the self-test's among them. */
    public static synchronized Map<String, String> lastSent() {
        return lastSent;
    }

    private static Map<String, String> send(String bindingId, String status, String url, String title, String body) {
        Delivery delivery = new Delivery();
        delivery.bindingId = bindingId;
        delivery.status = status;
        String id = UUID.randomUUID().toString();
        deliveries.put(id, delivery);
        lastSent = new HashMap<>();
        lastSent.put("bindingId", bindingId);
        lastSent.put("deliveryId", id);
        lastSent.put("url", url);
        lastSent.put("title", title);
        lastSent.put("body", body);
        return lastSent;
    }

    /** The time of a delivery's receipt of the given kind (RECEIVED or OPENED), or null. */
    public static synchronized String receipt(String deliveryId, String kind) {
        Delivery delivery = deliveries.get(deliveryId);
        if (delivery == null) return null;
        return "OPENED".equals(kind) ? delivery.openedAt : delivery.receivedAt;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        byte[] body;
        String type = "application/json";
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/public/app-version") && "GET".equals(exchange.getRequestMethod())) {
                body = manifest().toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/app/download") && "GET".equals(exchange.getRequestMethod())) {
                body = Files.readAllBytes(currentApk().toPath());
                type = "application/vnd.android.package-archive";
            } else if (path.startsWith("/public/native-push/") && "POST".equals(exchange.getRequestMethod())) {
                JSONObject request;
                try (InputStream input = exchange.getRequestBody()) {
                    request = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
                }
                String session = exchange.getRequestHeaders().getFirst("x-web-session");
                body = push(path.substring("/public/native-push/".length()), request, session)
                        .toString().getBytes(StandardCharsets.UTF_8);
            } else {
                throw new Refused(404);
            }
        } catch (Exception e) {
            status = e instanceof Refused ? ((Refused) e).status : 400;
            body = "{}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    private static synchronized File currentApk() { return apk; }

    private static synchronized JSONObject manifest() throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        StringBuilder sha = new StringBuilder();
        for (byte b : digest.digest(Files.readAllBytes(apk.toPath()))) sha.append(String.format("%02x", b & 0xff));
        return new JSONObject().put("android", new JSONObject()
                .put("available", true)
                .put("directApkUpdate", true)
                .put("distributionChannel", "direct")
                .put("url", "https://downloads.vendor.example/app/download")
                .put("packageName", packageName)
                .put("versionCode", versionCode)
                .put("versionName", versionName)
                .put("sha256", sha.toString()));
    }

    private static final class Refused extends Exception {
        final int status;
        Refused(int status) { this.status = status; }
    }

    private static synchronized JSONObject push(String action, JSONObject request, String session) throws Exception {
        String deviceId = request.getString("deviceId"), secret = request.getString("secret");
        String bindingId = request.getString("bindingId");
        if ("register".equals(action)) {
            if (session == null || session.isEmpty()) throw new Refused(401);
            if (deviceId.isEmpty() || secret.isEmpty() || bindingId.isEmpty()) throw new Refused(400);
            if (!secret.equals(secrets.getOrDefault(deviceId, secret))) throw new Refused(403);
            secrets.put(deviceId, secret);
            Binding binding = new Binding();
            binding.deviceId = deviceId;
            binding.token = request.getString("token");
            binding.packageName = request.getString("packageName");
            binding.enabled = request.getBoolean("enabled");
            bindings.put(bindingId, binding);
            return new JSONObject().put("ok", true).put("enabled", binding.enabled);
        }
        if (!secrets.containsKey(deviceId)) throw new Refused(401);
        if (!secrets.get(deviceId).equals(secret)) throw new Refused(403);
        Binding binding = bindings.get(bindingId);
        if ("unregister".equals(action)) {
            if (binding != null && binding.deviceId.equals(deviceId)) bindings.remove(bindingId);
            return new JSONObject().put("ok", true);
        }
        if (binding == null || !binding.deviceId.equals(deviceId)) throw new Refused(403);
        if ("test".equals(action)) {
            long now = System.currentTimeMillis();
            if (now - lastTests.getOrDefault(bindingId, Long.MIN_VALUE / 2) < TEST_INTERVAL_MS) throw new Refused(429);
            lastTests.put(bindingId, now);
            String id = send(bindingId, "ACCEPTED", "https://portal.example/cabinet", "Проверка уведомлений", "Тестовое уведомление").get("deliveryId");
            return status(deliveries.get(id)).put("deliveryId", id);
        }
        Delivery delivery = deliveries.get(request.getString("deliveryId"));
        if (delivery == null || !delivery.bindingId.equals(bindingId)) throw new Refused(404);
        if ("receipt".equals(action)) {
            String kind = request.getString("kind"), now = Instant.now().toString();
            if ("RECEIVED".equals(kind)) {
                if (delivery.receivedAt == null) delivery.receivedAt = now;
            } else if ("OPENED".equals(kind)) {
                if (delivery.openedAt == null) delivery.openedAt = now;
            } else {
                throw new Refused(400);
            }
            return new JSONObject().put("allowDisplay", binding.enabled);
        }
        if ("test-status".equals(action)) return status(delivery);
        throw new Refused(404);
    }

    private static JSONObject status(Delivery delivery) throws Exception {
        return new JSONObject().put("status", delivery.status)
                .put("receivedAt", delivery.receivedAt == null ? JSONObject.NULL : delivery.receivedAt)
                .put("openedAt", delivery.openedAt == null ? JSONObject.NULL : delivery.openedAt);
    }
}
