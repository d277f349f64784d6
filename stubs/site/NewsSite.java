/*
 * Stand-in for the site, for tests: its two alert endpoints on an HTTPS server on port 443 of this
 * machine, which answers for both alerts.example and www.news.example.
 *   GET  /api/news-alerts/latest[?after=ID]  the feed of published stories
 *   POST /api/message-alerts/poll            {"deviceId","token","after"}: a device's new messages
 * The test JVM's settings point both host names here (stubs/hosts) and trust stubs/site.p12, this
 * server's self-signed certificate; the server reads its key from that same trust store. Every
 * answer is computed from what the tests published, registered and sent.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NewsSite {
    private static final int NEWS_PAGE = 20, MESSAGE_PAGE = 100;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Story id N stands at index N - 1.
     */
    private final List<JSONObject> stories = new ArrayList<>();
    /**
     * Message id N stands at index N - 1, as {"id","conversationId"}, and its recipient's userId
     * at the same index of recipients.
     */
    private final List<JSONObject> messages = new ArrayList<>();
    private final List<String> recipients = new ArrayList<>();
    /**
     * Registered devices by deviceId, as {"token","userId"}; a revoked device is removed.
     */
    private final Map<String, JSONObject> devices = new HashMap<>();
    private HttpsServer server;

    public synchronized void start() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) { keys.load(in, password); }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/news-alerts/latest", this::news);
        server.createContext("/api/message-alerts/poll", this::poll);
        server.start();
    }

    public synchronized void stop() {
        server.stop(0);
    }

    /**
     * Returns the new story's id.
     */
    public synchronized long publish(String headline, String headlineEs) throws Exception {
        stories.add(new JSONObject().put("storyId", String.valueOf(stories.size() + 1))
                .put("headline", headline).put("headlineEs", headlineEs));
        return stories.size();
    }

    /**
     * Returns the body that the site's page hands to enableMessageAlerts.
     */
    public synchronized String register(String userId, String language) throws Exception {
        String device = hex(), token = hex();
        devices.put(device, new JSONObject().put("token", token).put("userId", userId));
        return new JSONObject().put("deviceId", device).put("token", token).put("notificationKey", hex())
                .put("userId", userId).put("cursor", messages.size()).put("language", language).toString();
    }

    /**
     * Returns the new message's id.
     */
    public synchronized long send(String userId, String conversationId) throws Exception {
        messages.add(new JSONObject().put("id", messages.size() + 1).put("conversationId", conversationId));
        recipients.add(userId);
        return messages.size();
    }

    public synchronized void revoke(String deviceId) {
        devices.remove(deviceId);
    }

    private static String hex() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }

    private synchronized void news(HttpExchange x) throws IOException {
        try {
            String query = x.getRequestURI().getQuery();
            if (query == null) {
                reply(x, 200, new JSONObject().put("cursor", stories.size()).put("events", new JSONArray()));
                return;
            }
            if (!query.startsWith("after=")) throw new IllegalArgumentException(query);
            long after = Long.parseLong(query.substring("after=".length()));
            reply(x, 200, page(stories, null, null, after, NEWS_PAGE));
        } catch (Exception e) {
            reply(x, 400, null);
        }
    }

    private synchronized void poll(HttpExchange x) throws IOException {
        try {
            JSONObject request = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject device = devices.get(request.getString("deviceId"));
            if (!"POST".equals(x.getRequestMethod()) || device == null || !device.getString("token").equals(request.getString("token"))) {
                reply(x, 401, null);
                return;
            }
            reply(x, 200, page(messages, recipients, device.getString("userId"), request.getLong("after"), MESSAGE_PAGE));
        } catch (Exception e) {
            reply(x, 400, null);
        }
    }

    /**
     * The items after the id after, oldest first, at most limit, only those of userId where owners
     * is given; the cursor is the id of the last one given, or after when there is none.
     */
    private static JSONObject page(List<JSONObject> items, List<String> owners, String userId, long after, int limit) throws Exception {
        JSONArray events = new JSONArray();
        long cursor = after;
        for (int i = (int) Math.max(after, 0); i < items.size() && events.length() < limit; i++) {
            if (owners != null && !owners.get(i).equals(userId)) continue;
            events.put(items.get(i));
            cursor = i + 1;
        }
        return new JSONObject().put("cursor", cursor).put("events", events);
    }

    private static void reply(HttpExchange x, int code, JSONObject body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }
}
