/*
 * Stand-in for the desktop daemon that the app talks to, which is not available here: a small
 * HTTP server on 127.0.0.1:15282 with in-memory state. It writes the process's bridge secret to
 * <home>/.config/brasarix/android_bridge_secret and refuses /api/* requests that do not carry it
 * in X-Brasarix-Bridge. What the app pushes (text, image, file) and what is put in through
 * pushText/offerFile becomes the next pending item and the latest item of its slot; file offers
 * wait in /api/file/pending until accepted or declined, and an accepted offer becomes a transfer.
 */
package daemon;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BridgeDaemon {
    public static final int PORT = 15282;
    private static BridgeDaemon instance;

    private final HttpServer server;
    /** The bridge secret, fresh for each process. */
    private static final String secret = newSecret();
    private final File dataDir;
    private JSONObject pending = new JSONObject();
    private final JSONObject latest = new JSONObject();
    private long seq;
    private long nextId = 1;
    private final LinkedHashMap<Long, JSONObject> offers = new LinkedHashMap<>();
    private final ArrayList<JSONObject> transfers = new ArrayList<>();
    public volatile boolean syncEnabled = true;
    /** The last text the app pushed. */
    public volatile String receivedText;

    private static String newSecret() {
        byte[] raw = new byte[16];
        new SecureRandom().nextBytes(raw);
        StringBuilder hex = new StringBuilder();
        for (byte b : raw) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private BridgeDaemon(File home) throws IOException {
        File secretFile = new File(home, ".config/brasarix/android_bridge_secret");
        secretFile.getParentFile().mkdirs();
        Files.write(secretFile.toPath(), secret.getBytes(StandardCharsets.UTF_8));
        dataDir = new File(home, "daemon");
        dataDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("BridgeDaemon: listening on 127.0.0.1:" + PORT);
    }

    /** Starts the daemon once per process, with its files under home; later calls return it. */
    public static synchronized BridgeDaemon start(String home) throws IOException {
        if (instance == null) {
            instance = new BridgeDaemon(new File(home));
        }
        return instance;
    }

    public static synchronized BridgeDaemon get() {
        return instance;
    }

    public static synchronized void stop() {
        if (instance != null) {
            instance.server.stop(0);
            instance = null;
        }
    }

    /** A text copied on a desktop peer: it becomes the app's next pending text. */
    public synchronized void pushText(String text, String from) throws JSONException {
        pending = new JSONObject().put("text", text);
        setLatest("latest", "text", text.length(), from, null, text);
    }

    /** A file offered by a peer; returns its request id. */
    public synchronized long offerFile(String name, long size) throws JSONException {
        long id = nextId++;
        offers.put(id, new JSONObject().put("id", id).put("file_name", name).put("file_size", size));
        return id;
    }

    public synchronized JSONArray transfers() {
        return new JSONArray(transfers);
    }

    private void setLatest(String slot, String kind, long size, String from, String path, String content)
            throws JSONException {
        JSONArray acts = new JSONArray().put("item");
        if (path != null) {
            acts.put("path");
        }
        latest.put(slot, new JSONObject().put("seq", ++seq).put("kind", kind).put("size", size)
                .put("from", from).put("path", path == null ? JSONObject.NULL : path)
                .put("taken", false).put("acts", acts).put("content", content));
    }

    private File store(String name, byte[] bytes) throws IOException {
        File file = new File(dataDir, (++seq) + "-" + new File(name).getName());
        Files.write(file.toPath(), bytes);
        return file;
    }

    private synchronized Object answer(String method, String path, String query, byte[] body, String type)
            throws IOException, JSONException {
        switch (method + " " + path) {
            case "GET /api/sync/status":
                return new JSONObject().put("enabled", syncEnabled);
            case "GET /api/clipboard/android/pending": {
                JSONObject data = pending;
                pending = new JSONObject();
                data.putOpt("latest", latest.optJSONObject("latest"));
                data.putOpt("latest_image", latest.optJSONObject("latest_image"));
                return data;
            }
            case "POST /api/clipboard/android": {
                receivedText = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("text");
                pushText(receivedText, "android");
                return new JSONObject().put("stored", true);
            }
            case "POST /api/clipboard/android/image": {
                File file = store("image." + type.substring(type.indexOf('/') + 1), body);
                pending = new JSONObject().put("image", new JSONObject().put("path", file.getPath()).put("mime", type));
                setLatest("latest_image", "image", body.length, "android", file.getPath(), type);
                return new JSONObject().put("stored", true);
            }
            case "POST /api/clipboard/bridge/file": {
                String name = URLDecoder.decode(query.substring(query.indexOf("name=") + 5), "UTF-8");
                File file = store(name, body);
                pending = new JSONObject().put("file", new JSONObject().put("path", file.getPath())
                        .put("mime", "application/octet-stream").put("name", name));
                setLatest("latest", "file", body.length, "android", file.getPath(), "application/octet-stream");
                return new JSONObject().put("stored", true);
            }
            case "POST /api/clipboard/bridge/take_latest": {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONObject item = latest.optJSONObject(request.optString("slot"));
                if (item == null) {
                    return null;
                }
                item.put("taken", true);
                String kind = item.getString("kind");
                String itemPath = item.optString("path");
                if ("path".equals(request.optString("take_as")) || kind.equals("text")) {
                    pending = new JSONObject().put("text", kind.equals("text") ? item.optString("content") : itemPath);
                } else {
                    pending = new JSONObject().put(kind, new JSONObject().put("path", itemPath).put("mime", item.optString("content")));
                }
                return new JSONObject().put("reason", "taken").put("kind", kind).put("name", new File(itemPath).getName());
            }
            case "GET /api/file/pending":
                return new JSONArray(offers.values());
            case "POST /api/file/accept":
            case "POST /api/file/decline": {
                long id = new JSONObject(new String(body, StandardCharsets.UTF_8)).getLong("request_id");
                JSONObject offer = offers.remove(id);
                if (offer == null) {
                    return null;
                }
                if (path.endsWith("accept")) {
                    long size = offer.getLong("file_size");
                    transfers.add(new JSONObject().put("id", id).put("direction", "incoming").put("peer_name", "desktop")
                            .put("content_type", "file").put("total_bytes", size).put("transferred_bytes", 0)
                            .put("status", "in_progress").put("speed_bytes_per_sec", 0).put("error_message", JSONObject.NULL));
                }
                return new JSONObject().put("request_id", id);
            }
            case "GET /api/transfers":
                return new JSONArray(transfers);
            default:
                return null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getRawQuery());
        int code = 200;
        String reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("/")) {
                reply = "<!doctype html><html><head><title>Brasarix</title></head>"
                        + "<body><h1>Brasarix</h1><p>daemon stand-in</p></body></html>";
            } else if (!secret.equals(exchange.getRequestHeaders().getFirst("X-Brasarix-Bridge"))) {
                code = 401;
                reply = "{\"error\":\"unauthorized\"}";
            } else {
                String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
                Object data = answer(exchange.getRequestMethod(), path, query, body, type);
                code = data == null ? 404 : 200;
                reply = data == null ? "{\"error\":\"not found\"}" : new JSONObject().put("data", data).toString();
            }
        } catch (Exception e) {
            code = 400;
            reply = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
        }
        if (code != 200 || !exchange.getRequestMethod().equals("GET")) {
            System.out.println("BridgeDaemon: " + exchange.getRequestMethod() + " " + path + " -> " + code);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", path.equals("/") ? "text/html" : "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
