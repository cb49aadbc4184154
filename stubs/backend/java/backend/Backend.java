/*
 * Stand-in for the app's backend servers (no real host is reachable here). One in-memory process on
 * 127.0.0.1 serves every endpoint the app calls, whatever host its URL names: `/Prod/api/<Name>/...`
 * through the routes the *Api classes register, static JSON under `/Help/` from data/static, and a
 * path-style object store (`/<bucket>/<key>`) for the AWS SDK. Seeded from data/seed.json.
 * Run alone: java -cp ... backend.Backend [port]
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Backend {
    /** The header that carries the session token. */
    public static final String TOKEN_HEADER = "Authorization";

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** One request: the path segments after `/api/<Name>`, the query, the JSON body and, for token routes, the parent. */
    public static class Call {
        public String method;
        public List<String> args = new ArrayList<>();
        public Map<String, String> query = new HashMap<>();
        public JsonElement body;
        public String token;
        public JsonObject parent;

        public String arg(int i) {
            return i < args.size() ? args.get(i) : null;
        }

        public JsonObject json() {
            return body != null && body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }

        public String str(String key) {
            JsonElement e = json().get(key);
            return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
    }

    public static class Reply {
        public int status = 200;
        public byte[] body;
        public String type = "application/json";
        public Map<String, String> headers = new LinkedHashMap<>();

        public static Reply json(JsonElement e) {
            Reply r = new Reply();
            r.body = e.toString().getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Reply error(int status, String message) {
            JsonObject o = new JsonObject();
            o.addProperty("status", false);
            o.addProperty("message", message);
            Reply r = json(o);
            r.status = status;
            return r;
        }

        public static Reply bytes(byte[] data, String type) {
            Reply r = new Reply();
            r.body = data;
            r.type = type;
            return r;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private static class Route {
        boolean auth;
        Handler handler;
    }

    public final Gson gson = new Gson();
    public final Path dataDir;
    /** The store: seed.json as parsed, changed in place by the writes. */
    public final JsonObject data;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final Map<String, String> objectTypes = new ConcurrentHashMap<>();
    private HttpServer server;

    public Backend(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.data = JsonParser.parseString(Files.readString(dataDir.resolve("seed.json"))).getAsJsonObject();
        AccountApi.register(this);
        ChangePasswordApi.register(this);
        BillingApi.register(this);
        AlbumsApi.register(this);
        NoticesApi.register(this);
        TransportApi.register(this);
        FeedApi.register(this);
        CalendarApi.register(this);
        RewardsApi.register(this);
        NotificationsApi.register(this);
        NotesApi.register(this);
        ChildApi.register(this);
    }

    /**
     * Registers `/Prod/api/<name>/...` for one method, or the page `/<name>` when the name starts
     * with a slash; an `auth` route needs a token this stand-in issued, in the Authorization header.
     */
    public void route(String method, String name, boolean auth, Handler handler) {
        Route r = new Route();
        r.auth = auth;
        r.handler = handler;
        routes.put(method + " " + name, r);
    }

    public static Backend start(int port) throws IOException {
        Backend b = new Backend(Paths.get(System.getProperty("kriyo.backend.data", "stubs/backend/data")));
        b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        b.server.createContext("/", b::serve);
        b.server.start();
        return b;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // ---- sessions ----

    public String issueToken(String parentId) {
        String t = UUID.randomUUID().toString();
        tokens.put(t, parentId);
        return t;
    }

    public void invalidate(String token) {
        if (token != null) tokens.remove(token);
    }

    public boolean isValid(String token) {
        return token != null && tokens.containsKey(token);
    }

    // ---- store helpers ----

    public JsonArray list(String name) {
        if (!data.has(name)) data.add(name, new JsonArray());
        return data.getAsJsonArray(name);
    }

    /** The first object of `list` whose `key` equals `value`, or null. */
    public JsonObject find(String list, String key, String value) {
        for (JsonElement e : list(list)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(key) && !o.get(key).isJsonNull() && o.get(key).getAsString().equals(value)) return o;
        }
        return null;
    }

    /** The parent's child with this id, at the school when one is named, or null. */
    public JsonObject childOf(JsonObject parent, String childId, String school) {
        JsonObject child = find("children", "_id", childId);
        if (parent == null || child == null || (school != null && !child.get("schoolid").getAsString().equals(school))) return null;
        return child.getAsJsonArray("parentIds").contains(parent.get("_id")) ? child : null;
    }

    /** True when one of the parent's children is at the school, and in the program when one is named. */
    public boolean attends(JsonObject parent, String school, String program) {
        for (JsonElement e : list("children")) {
            JsonObject child = childOf(parent, e.getAsJsonObject().get("_id").getAsString(), school);
            if (child == null) continue;
            if (program == null) return true;
            for (JsonElement p : child.getAsJsonArray("programs")) {
                if (p.getAsJsonObject().get("programname").getAsString().equals(program)) return true;
            }
        }
        return false;
    }

    public static boolean has(JsonArray values, String value) {
        return values != null && values.contains(new JsonPrimitive(value));
    }

    public static JsonObject ok(String key, JsonElement value) {
        JsonObject o = new JsonObject();
        o.addProperty("status", true);
        if (key != null) o.add(key, value);
        return o;
    }

    public String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.error(500, String.valueOf(e));
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
        ex.getResponseHeaders().add("Content-Type", reply.type);
        byte[] body = reply.body == null ? new byte[0] : reply.body;
        ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private Reply dispatch(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String rawPath = ex.getRequestURI().getRawPath();
        List<String> parts = new ArrayList<>();
        for (String p : rawPath.split("/")) if (!p.isEmpty()) parts.add(URLDecoder.decode(p, StandardCharsets.UTF_8));
        byte[] in;
        try (InputStream is = ex.getRequestBody()) {
            in = is.readAllBytes();
        }
        int api = parts.indexOf("api");
        // a page, at /<name>?...
        Route page = parts.size() == 1 ? routes.get(method + " /" + parts.get(0)) : null;
        if (page != null || api >= 0 && api + 1 < parts.size()) {
            Route r = page != null ? page : routes.get(method + " " + parts.get(api + 1));
            if (r == null) return Reply.error(404, "No such endpoint: " + method + " " + parts.get(api + 1));
            Call c = new Call();
            c.method = method;
            c.args = parts.subList(page != null ? 1 : api + 2, parts.size());
            c.query = query(ex.getRequestURI().getRawQuery());
            String text = new String(in, StandardCharsets.UTF_8).trim();
            c.body = text.isEmpty() ? null : JsonParser.parseString(text);
            c.token = ex.getRequestHeaders().getFirst(TOKEN_HEADER);
            if (r.auth) {
                String pid = c.token == null ? null : tokens.get(c.token);
                if (pid == null) return Reply.error(498, "Token expired or invalid");
                c.parent = find("parents", "_id", pid);
            }
            return r.handler.handle(c);
        }
        if (!parts.isEmpty() && parts.get(0).equals("Help")) {
            Path f = dataDir.resolve("static").resolve(String.join("/", parts));
            if (Files.isRegularFile(f)) return Reply.bytes(Files.readAllBytes(f), "application/json");
            return Reply.error(404, "Not found");
        }
        // path-style object store for the AWS SDK: /<bucket>/<key...>
        String key = String.join("/", parts);
        switch (method) {
            case "PUT":
                CountDownLatch held = uploadsHeld;
                if (held != null) held.await(15, TimeUnit.SECONDS);
                objects.put(key, in);
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                objectTypes.put(key, type == null ? "application/octet-stream" : type);
                // The ETag here is the hex of Arrays.hashCode over the body, unlike S3, where a
                // plain single-part upload gets the hex MD5 digest of its content as its ETag.
                return new Reply().header("ETag", "\"" + Integer.toHexString(Arrays.hashCode(in)) + "\"");
            case "DELETE":
                objects.remove(key);
                Reply d = new Reply();
                d.status = 204;
                return d;
            case "GET":
            case "HEAD":
                byte[] b = objects.get(key);
                if (b != null) return Reply.bytes(b, objectTypes.get(key));
                Path f = dataDir.resolve("files").resolve(key);
                if (Files.isRegularFile(f)) return Reply.bytes(Files.readAllBytes(f), Files.probeContentType(f) == null ? "application/octet-stream" : Files.probeContentType(f));
                // A key that was neither uploaded nor found under data/files gets this JSON error
                // body, where S3 answers a missing key with 404 and an XML NoSuchKey error.
                return Reply.error(404, "Not found");
            default:
                return Reply.error(405, "Method not allowed");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private volatile CountDownLatch uploadsHeld;

    /**
     * Object-store uploads get no answer from now until releaseUploads(), as uploads over a real
     * network are still on their way while the app goes on (this one answers at once otherwise).
     */
    public void holdUploads() {
        uploadsHeld = new CountDownLatch(1);
    }

    public void releaseUploads() {
        CountDownLatch held = uploadsHeld;
        uploadsHeld = null;
        if (held != null) held.countDown();
    }

    /** True when the object store holds `bucket/key`. */
    public boolean hasObject(String key) {
        return objects.containsKey(key);
    }

    public static void main(String[] args) throws IOException {
        Backend b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in on " + b.baseUrl() + "  (run the app with -Dkriyo.backend=" + b.baseUrl() + ")");
    }
}
