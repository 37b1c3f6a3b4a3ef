/*
 * Stand-in for the servers the app talks to, for running and testing here: the app's own API
 * (/v12/...), Qiniu's form upload, the image CDN, Baidu's reverse geocoder and WeChat's OAuth token
 * exchange. One in-memory HTTP server (the JDK's com.sun.net.httpserver); it also answers proxy-form
 * requests, so the plain-http traffic that libraries send to their own hosts reaches it through the
 * JVM's http.proxyHost/http.proxyPort settings. Not the real servers; state is lost when it stops.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {

    /** One API call: the form and query fields, and the signed-in user (null without a valid token). */
    public static class Call {
        public final Map<String, String> params;
        public final JsonObject user;

        Call(Map<String, String> params, JsonObject user) {
            this.params = params;
            this.user = user;
        }

        public String get(String name) {
            return params.get(name);
        }

        public int getInt(String name) {
            String v = params.get(name);
            try {
                return v == null || v.isEmpty() ? 0 : (int) Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public double getDouble(String name) {
            String v = params.get(name);
            try {
                return v == null || v.isEmpty() ? 0 : Double.parseDouble(v);
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public int userId() {
            return user == null ? 0 : user.get("userId").getAsInt();
        }
    }

    public interface Api {
        Object handle(Call call) throws Exception;
    }

    public final Gson gson = new Gson();
    /** users by id, each a JSON object with the fields of the app's UserInfo */
    public final Map<Integer, JsonObject> users = new ConcurrentHashMap<>();
    /** access token -> user id */
    public final Map<String, Integer> tokens = new ConcurrentHashMap<>();
    /** uploaded files by key, served back as the CDN */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** the x: variables each upload was sent with, by key */
    public final Map<String, Map<String, String>> uploadVars = new ConcurrentHashMap<>();
    /** issued upload tokens */
    public final java.util.Set<String> uploadTokens = ConcurrentHashMap.newKeySet();
    /** API calls by path below /v12/ */
    public final Map<String, Api> api = new ConcurrentHashMap<>();
    /** other paths (third-party hosts) by path prefix */
    public final Map<String, Api> paths = new ConcurrentHashMap<>();
    /** statuses by statusesId, each a JSON object with the fields of the app's FriendTimeLine */
    public final Map<Integer, JsonObject> statuses = new ConcurrentHashMap<>();
    /** user id -> the ids of the users that user has blocked */
    public final Map<Integer, java.util.Set<Integer>> blocks = new ConcurrentHashMap<>();
    /** user id -> the ids of that user's friends */
    public final Map<Integer, java.util.Set<Integer>> friends = new ConcurrentHashMap<>();
    private final AtomicInteger nextUserId = new AtomicInteger(10001);
    public final AtomicInteger nextStatusId = new AtomicInteger(1);

    /** each area's calls and its own state */
    public final AccountApi account;
    public final StatusApi status;
    public final HotApi hot;
    public final ProfileApi profile;
    public final ChatApi chat;
    public final GiftApi gift;
    public final MeApi me;

    private HttpServer http;

    public StubServer() {
        signedIn("common/qiniu_token", c -> {
            // Qiniu's SDK checks the form: <access key>:<sign>:<url-safe base64 of the put policy>
            String policy = "{\"scope\":\"once\",\"deadline\":" + (System.currentTimeMillis() / 1000 + 3600) + "}";
            // The middle part of the token is a random UUID. Qiniu instead signs the URL-safe
            // base64 put policy with HMAC-SHA1 under the secret key, so only the token's shape
            // matches Qiniu's here.
            String token = "stubak:" + UUID.randomUUID() + ":"
                    + java.util.Base64.getUrlEncoder().encodeToString(policy.getBytes(StandardCharsets.UTF_8));
            uploadTokens.add(token);
            return ok("token", token);
        });
        account = new AccountApi(this);
        status = new StatusApi(this);
        hot = new HotApi(this);
        profile = new ProfileApi(this);
        chat = new ChatApi(this);
        gift = new GiftApi(this);
        me = new MeApi(this);
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return port();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    /** registers a call that needs a signed-in user: without a valid access token it answers 401 */
    public void signedIn(String path, Api a) {
        api.put(path, c -> c.user == null ? error(401, "invalid access-token") : a.handle(c));
    }

    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("stub server on " + server.url());
    }

    // ---- users ----

    /** a new user with the fields of UserInfo at their starting values */
    public JsonObject newUser() {
        int id = nextUserId.getAndIncrement();
        JsonObject u = new JsonObject();
        u.addProperty("userId", id);
        u.addProperty("sex", 0);
        u.addProperty("age", 0);
        u.addProperty("workTagId", 0);
        u.addProperty("statusesTotal", 0);
        u.addProperty("giftTotal", 0);
        u.addProperty("isVip", false);
        u.addProperty("vipLevel", 0);
        u.addProperty("bindWX", 0);
        u.addProperty("bindQQ", 0);
        u.addProperty("coinTotal", 0);
        u.addProperty("coinBuyTotal", 0);
        u.addProperty("coinUseTotal", 0);
        u.addProperty("hotStatus", false);
        users.put(id, u);
        return u;
    }

    /** a new access token for the user */
    public String signIn(JsonObject user) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.get("userId").getAsInt());
        return token;
    }

    public JsonObject user(int id) {
        return users.get(id);
    }

    /** the user with the given field value (openid, phone...), or null */
    public JsonObject findUser(String field, String value) {
        for (JsonObject u : users.values()) {
            if (has(u, field) && u.get(field).getAsString().equals(value)) {
                return u;
            }
        }
        return null;
    }

    // ---- JSON fields and times ----

    /** whether the object has the field with a value other than null */
    public static boolean has(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull();
    }

    /** the field as an int, 0 when missing, null or not a number */
    public static int intOf(JsonObject o, String name) {
        try {
            return has(o, name) ? o.get(name).getAsInt() : 0;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** the field as a string, "" when missing or null */
    public static String strOf(JsonObject o, String name) {
        return has(o, name) ? o.get(name).getAsString() : "";
    }

    /** the app's time format, "yyyy-MM-dd HH:mm:ss" */
    public static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(millis));
    }

    // ---- answers ----

    public static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errCode", 0);
        m.put("errMsg", "");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return m;
    }

    public static Map<String, Object> error(int code, String msg) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errCode", code);
        m.put("errMsg", msg);
        return m;
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String host = ex.getRequestHeaders().getFirst("Host");
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (path.startsWith("/v12/")) {
                Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
                if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                    params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
                }
                Api a = api.get(path.substring(5));
                Object answer = a == null ? error(404, "no such call") : a.handle(new Call(params, tokenUser(params)));
                send(ex, 200, "application/json", gson.toJson(answer).getBytes(StandardCharsets.UTF_8));
                return;
            }
            for (Map.Entry<String, Api> p : paths.entrySet()) {
                if (path.startsWith(p.getKey())) {
                    Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
                    Object answer = p.getValue().handle(new Call(params, null));
                    send(ex, 200, "application/json", (answer instanceof String ? (String) answer : gson.toJson(answer)).getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            if ("POST".equals(ex.getRequestMethod()) && type != null && type.startsWith("multipart/form-data")) {
                upload(ex, type, body);
                return;
            }
            String key = URLDecoder.decode(path.substring(1), "UTF-8");
            byte[] file = files.get(key);
            if (file == null) {
                send(ex, 404, "text/plain", ("no file " + key + " on " + host).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/octet-stream", file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json", gson.toJson(error(500, String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JsonObject tokenUser(Map<String, String> params) {
        Integer id = params.get("access-token") == null ? null : tokens.get(params.get("access-token"));
        return id == null ? null : users.get(id);
    }

    /** Qiniu form upload: multipart fields token, key, file and x: variables; answers {key, hash} */
    private void upload(HttpExchange ex, String type, byte[] body) throws IOException {
        Map<String, byte[]> parts = multipart(type, body);
        String token = text(parts.get("token"));
        ex.getResponseHeaders().add("X-Reqid", UUID.randomUUID().toString());
        // Only membership in uploadTokens is checked, so a token can be used any number of times
        // and its policy and deadline are never read. Qiniu verifies the signature and refuses a
        // token that is past its deadline.
        if (token == null || !uploadTokens.contains(token) || !parts.containsKey("file")) {
            send(ex, 401, "application/json", "{\"error\":\"bad token\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        // Without a key field, this stub names the file with a random UUID. Qiniu by default uses
        // the file's hash as its key.
        String key = parts.containsKey("key") ? text(parts.get("key")) : UUID.randomUUID().toString();
        byte[] file = parts.get("file");
        files.put(key, file);
        Map<String, String> vars = new LinkedHashMap<>();
        for (Map.Entry<String, byte[]> p : parts.entrySet()) {
            if (p.getKey().startsWith("x:")) {
                vars.put(p.getKey(), text(p.getValue()));
            }
        }
        uploadVars.put(key, vars);
        // The hash here is Java's Arrays.hashCode of the bytes in hex, not Qiniu's etag of the
        // content. It will not match an etag computed from the same file.
        String hash = Integer.toHexString(java.util.Arrays.hashCode(file));
        send(ex, 200, "application/json", gson.toJson(Map.of("key", key, "hash", hash)).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, byte[]> multipart(String type, byte[] body) {
        Map<String, byte[]> parts = new LinkedHashMap<>();
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        byte[] b = boundary.getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, b, 0);
        while (pos >= 0) {
            int start = pos + b.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, b, start);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int n = headers.indexOf("name=\"");
            if (n >= 0) {
                String name = headers.substring(n + 6, headers.indexOf('"', n + 6));
                byte[] value = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
                parts.put(name, value);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String text(byte[] b) {
        return b == null ? null : new String(b, StandardCharsets.UTF_8);
    }

    static Map<String, String> parse(String query) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return m;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            m.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
