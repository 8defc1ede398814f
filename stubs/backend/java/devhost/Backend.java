/*
 * Stand-in for the app's server (the host that tortarix.json's context names), which cannot be had
 * here. It listens on 127.0.0.1 only and answers GETs from the files under stubs/backend/data (a file
 * "<name>.headers" beside one adds its "Name: value" lines as reply headers). It sends no ETag of its
 * own, so an If-None-Match is the app's stored md5: a GET whose If-None-Match holds the file's md5
 * gets a 304, and no other request does. Where the app sends something the server must judge,
 * a route in ROUTES computes the answer from what was sent. Like Android's HTTP stack on a device,
 * every reply carries X-Android-Sent-Millis and X-Android-Received-Millis. Used by the tests and by
 * the start command.
 */
package devhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Backend {
    public static final int PORT = 18080;
    public static final String HOST = "http://127.0.0.1:" + PORT;

    /** One request as it arrived. */
    public static class Req {
        public String method;
        public String path;
        public String query;
        public Map<String, String> headers = new HashMap<>();
        public String body;

        public String header(String name) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            return null;
        }
    }

    /** A computed answer: status, body and extra headers. */
    public static class Reply {
        public int status;
        public String body;
        public Map<String, String> headers = new HashMap<>();

        public Reply(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    public interface Route {
        Reply handle(Req req) throws Exception;
    }

    /** Paths whose answer the server works out from the request, not from a file. */
    static final Map<String, Route> ROUTES = new HashMap<>();

    static {
        ROUTES.put("/nebula_mobile/fast_mobile_auth.json", Backend::fastLogin);
        ROUTES.put("/tortarix_catalog/apps/data.json", Backend::catalogData);
        ROUTES.put("/mobile/cache_js.json", Backend::cacheList);
        ROUTES.put("/mobile/native_pages.json", Backend::nativePages);
    }

    /** Checks {login,password} against nebula_mobile/users.json: the user's reply action, else a 404 message. */
    static Reply fastLogin(Req req) throws Exception {
        com.google.gson.JsonObject sent = new com.google.gson.Gson().fromJson(req.body, com.google.gson.JsonObject.class);
        com.google.gson.JsonObject user = new com.google.gson.Gson().fromJson(new String(Files.readAllBytes(
                new File(backend.data, "nebula_mobile/users.json").toPath()), StandardCharsets.UTF_8),
                com.google.gson.JsonObject.class).getAsJsonObject(sent.get("login").getAsString());
        if (user == null || !user.get("password").getAsString().equals(sent.get("password").getAsString())) {
            return new Reply(404, "{\"msg\":\"用户名或密码错误\"}");
        }
        return new Reply(200, user.get("reply").toString());
    }

    /**
     * For each file of DIR, {KEY: name, md5[, CONTENT: text]}; the text only where the device's md5
     * (sent[name]) differs.
     */
    static String listFor(String dir, String prefix, com.google.gson.JsonObject sent, String key, String content,
            boolean mime) throws Exception {
        com.google.gson.JsonArray list = new com.google.gson.JsonArray();
        File[] files = new File(backend.data, dir).listFiles();
        java.util.Arrays.sort(files);
        for (File f : files) {
            byte[] bytes = Files.readAllBytes(f.toPath());
            com.google.gson.JsonObject item = new com.google.gson.JsonObject();
            String name = prefix + f.getName();
            item.addProperty(key, name);
            item.addProperty("md5", md5(bytes));
            if (sent == null || !sent.has(name) || !sent.get(name).getAsString().equals(md5(bytes))) {
                item.addProperty(content, new String(bytes, StandardCharsets.UTF_8));
                if (mime) {
                    item.addProperty("mime", contentType(f.getName()).split(";")[0]);
                }
            }
            list.add(item);
        }
        return list.toString();
    }

    /** cache_js: the device's report {url: md5} against the files of cache/. */
    static Reply cacheList(Req req) throws Exception {
        com.google.gson.JsonObject sent = new com.google.gson.Gson().fromJson(req.body, com.google.gson.JsonObject.class);
        return new Reply(200, listFor("cache", "/cache/", sent, "url", "content", true));
    }

    /** preload_js: {"native_pages": {name: md5, ...}} against native_pages/; replies with a new CSRF. */
    static Reply nativePages(Req req) throws Exception {
        com.google.gson.JsonObject sent = new com.google.gson.Gson().fromJson(req.body, com.google.gson.JsonObject.class)
                .getAsJsonObject("native_pages");
        Reply reply = new Reply(200, listFor("native_pages", "", sent, "name", "source", false));
        reply.headers.put("NativePages-CSRF", "csrf-native-pages");
        return reply;
    }

    /** The catalog (no query) or, for ?node_type=&id=[&shop_id=], tortarix_catalog/apps/nodes/TYPE_ID[_SHOP].json. */
    static Reply catalogData(Req req) throws Exception {
        Map<String, String> q = new HashMap<>();
        for (String kv : req.query == null ? new String[0] : req.query.split("&")) {
            q.put(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        }
        String name = !q.containsKey("id") ? "data.json" : "nodes/" + q.get("node_type") + "_" + q.get("id")
                + (q.containsKey("shop_id") ? "_" + q.get("shop_id") : "") + ".json";
        File f = new File(backend.data, "tortarix_catalog/apps/" + name);
        return f.isFile() ? new Reply(200, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                : new Reply(404, "{\"msg\":\"not found\"}");
    }

    static Backend backend;

    public final File data;
    public final List<Req> requests = Collections.synchronizedList(new ArrayList<Req>());
    HttpServer server;

    public static synchronized Backend start() throws IOException {
        if (backend == null) {
            backend = new Backend(new File(System.getProperty("backend.data", "stubs/backend/data")));
        }
        return backend;
    }

    Backend(File data) throws IOException {
        this.data = data.getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The requests whose path is the given one, oldest first. */
    public List<Req> requestsTo(String path) {
        List<Req> found = new ArrayList<>();
        synchronized (requests) {
            for (Req r : requests) {
                if (r.path.equals(path)) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    void serve(HttpExchange ex) throws IOException {
        long receivedAt = System.currentTimeMillis();
        Req req = new Req();
        req.method = ex.getRequestMethod();
        req.path = ex.getRequestURI().getPath();
        req.query = ex.getRequestURI().getRawQuery();
        for (String name : ex.getRequestHeaders().keySet()) {
            req.headers.put(name, ex.getRequestHeaders().getFirst(name));
        }
        req.body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        requests.add(req);

        Reply reply;
        byte[] body;
        try {
            Route route = ROUTES.get(req.path);
            if (route != null) {
                reply = route.handle(req);
                body = reply.body == null ? new byte[0] : reply.body.getBytes(StandardCharsets.UTF_8);
            } else {
                File f = new File(data, req.path);
                if (!f.isFile() || !f.getCanonicalPath().startsWith(data.getCanonicalPath())) {
                    reply = new Reply(404, "{\"msg\":\"not found\"}");
                    body = reply.body.getBytes(StandardCharsets.UTF_8);
                } else {
                    body = Files.readAllBytes(f.toPath());
                    String md5 = md5(body);
                    String etag = req.header("If-None-Match");
                    boolean same = "GET".equals(req.method) && etag != null && etag.replace("\"", "").equals(md5);
                    reply = new Reply(same ? 304 : 200, null);
                    reply.headers.put("Content-Type", contentType(f.getName()));
                    File extra = new File(f.getPath() + ".headers");
                    if (extra.isFile()) {
                        for (String line : Files.readAllLines(extra.toPath(), StandardCharsets.UTF_8)) {
                            int colon = line.indexOf(':');
                            if (colon > 0) {
                                reply.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            reply = new Reply(500, "{\"msg\":\"" + e + "\"}");
            body = reply.body.getBytes(StandardCharsets.UTF_8);
        }
        if (!reply.headers.containsKey("Content-Type")) {
            reply.headers.put("Content-Type", "application/json; charset=utf-8");
        }
        // Android's HTTP stack stamps both headers on the device: Sent when the request went out,
        // and Received when the reply headers came in. Here the server stamps them instead. Sent
        // is the time this request reached serve, and Received is the time just before the reply
        // headers are written.
        reply.headers.put("X-Android-Sent-Millis", String.valueOf(receivedAt));
        reply.headers.put("X-Android-Received-Millis", String.valueOf(System.currentTimeMillis()));
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        boolean empty = reply.status == 304 || "HEAD".equals(req.method);
        ex.sendResponseHeaders(reply.status, empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
        ex.close();
    }

    public static String md5(byte[] bytes) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(bytes);
        return String.format("%032x", new BigInteger(1, d));
    }

    static String contentType(String name) {
        return name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".html") ? "text/html; charset=utf-8"
                : name.endsWith(".js") ? "application/javascript; charset=utf-8"
                : name.endsWith(".css") ? "text/css; charset=utf-8"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") ? "image/jpeg"
                : "application/octet-stream";
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
