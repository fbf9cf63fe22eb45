/*
 * A stand-in for the app's backend, which is not part of the project. It is written from what the
 * app sends and reads (its network client, socket service and request/response models) and keeps
 * all state in memory. HTTP: JSON calls under /api/, uploads and documents; WebSockets: SocketHub.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import backend.Store.Session;
import backend.Store.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Start with {@code new BackendServer().start(0)} (free ports) or {@link #start(int, int)}; OTP and
 * email codes are printed and kept for {@link #lastCode(String)}.
 */
public final class BackendServer {
    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final Charset LATIN_1 = Charset.forName("ISO-8859-1");
    private static final Pattern PART_NAME = Pattern.compile("(?i)content-disposition:[^\\r\\n]*;\\s*name=\"([^\"]*)\"");

    private final Store store = new Store();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private HttpServer http;
    private ExecutorService executor;
    private SocketHub hub;
    private Api api;
    private volatile boolean maintenance;
    private volatile String minVersionName = "1.0";

    /** 0 picks free ports for both servers; any other port p serves HTTP on p and WebSockets on p + 1. */
    public void start(int port) throws IOException {
        start(port, port == 0 ? 0 : port + 1);
    }

    public synchronized void start(int httpPort, int webSocketPort) throws IOException {
        if (http != null) {
            throw new IllegalStateException("Already started");
        }
        hub = new SocketHub(store, webSocketPort);
        hub.startAndWait();
        api = new Api(store, hub);
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        } catch (IOException e) {
            stopSockets();
            throw e;
        }
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "backend-http");
                thread.setDaemon(true);
                return thread;
            }
        });
        http.setExecutor(executor);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        http.start();
        System.out.println("[backend] HTTP on 127.0.0.1:" + httpPort() + ", WebSockets on 127.0.0.1:" + webSocketPort());
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
        stopSockets();
    }

    private void stopSockets() {
        if (hub != null) {
            try {
                hub.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            hub = null;
        }
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    public int webSocketPort() {
        return hub.getPort();
    }

    /** While on, every /api/ call answers 502. */
    public void setMaintenance(boolean on) {
        maintenance = on;
    }

    public boolean isMaintenance() {
        return maintenance;
    }

    /** The oldest app version that /static/force_update.json lets run without an update (default 1.0). */
    public void setMinVersionName(String versionName) {
        minVersionName = versionName;
    }

    /** Lifetime of auth tokens issued from now on (default one hour). */
    public void setTokenLifetimeMillis(long millis) {
        synchronized (store) {
            store.tokenLifetimeMillis = millis;
        }
    }

    /** Makes every auth token of this user expire now; its refresh token keeps working. */
    public void expireAuthTokens(String mobile) {
        synchronized (store) {
            for (Session session : store.sessions.values()) {
                if (session.user.mobile.equals(mobile)) {
                    session.expiresAt = System.currentTimeMillis();
                }
            }
        }
    }

    /** The last OTP or email code sent to this mobile number or email address, or null. */
    public String lastCode(String mobileOrEmail) {
        synchronized (store) {
            return store.lastCodes.get(mobileOrEmail.trim().toLowerCase());
        }
    }

    /** The push token this user's device last sent (device/fingerprint), or null. */
    public String fcmKey(String mobile) {
        synchronized (store) {
            User user = store.users.get(mobile);
            return user == null ? null : user.fcmKey;
        }
    }

    /** How many keep-alive pings this user's event sockets have sent. */
    public int pings(String mobile) {
        synchronized (store) {
            User user = store.users.get(mobile);
            return user == null ? 0 : user.pings;
        }
    }

    /** Every code sent so far, as logged ("OTP for 91-9876543210: 123456"). */
    public List<String> codeLog() {
        synchronized (store) {
            return new ArrayList<String>(store.codeLog);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            byte[] raw = readAll(exchange.getRequestBody());
            if (path.equals("/admin/maintenance")) {
                JsonObject body = parseObject(raw);
                maintenance = body != null && Boolean.TRUE.equals(Api.bool(body, "on"));
                JsonObject out = new JsonObject();
                out.addProperty("success", true);
                out.addProperty("on", maintenance);
                reply(exchange, 200, out);
            } else if (path.equals("/static/force_update.json") && method.equals("GET")) {
                JsonObject app = new JsonObject();
                app.addProperty("minVersionName", minVersionName);
                JsonObject out = new JsonObject();
                out.add("com.pelririx.app", app);
                reply(exchange, 200, out);
            } else if (!path.startsWith("/api/")) {
                details(exchange, 404, "Not found");
            } else if (maintenance) {
                details(exchange, 502, "Under maintenance");
            } else if (!method.equals("POST") && !method.equals("GET")) {
                details(exchange, 405, "Method not allowed");
            } else {
                call(exchange, path.substring("/api/".length()), method, raw);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            details(exchange, 500, "Internal server error");
        }
    }

    private void call(HttpExchange exchange, String call, String method, byte[] raw) throws IOException {
        if (call.startsWith("document/") && !call.equals("document/upload")) {
            serveDocument(exchange, call.substring("document/".length()));
            return;
        }
        if (!Api.CALLS.contains(call)) {
            details(exchange, 404, "Unknown call " + call);
            return;
        }
        User caller = null;
        if (!Api.NO_AUTH.contains(call)) {
            String header = exchange.getRequestHeaders().getFirst("Authorization");
            String token = header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : null;
            synchronized (store) {
                caller = store.userForValidToken(token);
            }
            if (caller == null) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Bearer");
                details(exchange, 401, "Token expired");
                return;
            }
        }
        if (call.equals("document/upload")) {
            byte[] file = uploadedFile(exchange.getRequestHeaders().getFirst("Content-Type"), raw);
            if (file == null) {
                details(exchange, 400, "A multipart/form-data body with an uploadedFile part is required");
            } else {
                reply(exchange, 200, api.upload(caller, file));
            }
            return;
        }
        JsonObject body = method.equals("GET") || raw.length == 0 ? new JsonObject() : parseObject(raw);
        if (body == null) {
            details(exchange, 400, "The body must be a JSON object");
            return;
        }
        JsonObject answer;
        try {
            answer = api.call(call, caller, body);
        } catch (Api.ApiError e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            answer = new JsonObject();
            answer.addProperty("success", false);
            JsonArray errors = new JsonArray();
            errors.add(error);
            answer.add("errors", errors);
        }
        reply(exchange, 200, answer);
    }

    private void serveDocument(HttpExchange exchange, String fileId) throws IOException {
        byte[] content;
        synchronized (store) {
            content = store.files.get(fileId);
        }
        if (content == null) {
            details(exchange, 404, "No such document");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(content));
        exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
        OutputStream out = exchange.getResponseBody();
        out.write(content);
        out.close();
    }

    /** Guesses the type from the first bytes. */
    private static String contentType(byte[] b) {
        if (startsWith(b, 0, 0xFF, 0xD8, 0xFF)) {
            return "image/jpeg";
        } else if (startsWith(b, 0, 0x89, 'P', 'N', 'G')) {
            return "image/png";
        } else if (startsWith(b, 0, 'G', 'I', 'F', '8')) {
            return "image/gif";
        } else if (startsWith(b, 0, 'R', 'I', 'F', 'F') && startsWith(b, 8, 'W', 'E', 'B', 'P')) {
            return "image/webp";
        } else if (startsWith(b, 0, 'B', 'M')) {
            return "image/bmp";
        } else if (startsWith(b, 4, 'f', 't', 'y', 'p')) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }

    private static boolean startsWith(byte[] bytes, int offset, int... expected) {
        if (bytes.length < offset + expected.length) {
            return false;
        }
        for (int i = 0; i < expected.length; i++) {
            if ((bytes[offset + i] & 0xFF) != expected[i]) {
                return false;
            }
        }
        return true;
    }

    /** The content of the "uploadedFile" part of a multipart/form-data body, or null. */
    static byte[] uploadedFile(String contentType, byte[] body) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/form-data")) {
            return null;
        }
        Matcher m = Pattern.compile("(?i)boundary=(\"([^\"]+)\"|[^;\\s]+)").matcher(contentType);
        if (!m.find()) {
            return null;
        }
        String boundary = m.group(2) != null ? m.group(2) : m.group(1);
        byte[] delimiter = ("--" + boundary).getBytes(LATIN_1);
        byte[] nextDelimiter = ("\r\n--" + boundary).getBytes(LATIN_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int headersStart = pos + delimiter.length;
            if (headersStart + 1 < body.length && body[headersStart] == '-' && body[headersStart + 1] == '-') {
                return null;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(LATIN_1), headersStart);
            if (headersEnd < 0) {
                return null;
            }
            int dataStart = headersEnd + 4;
            int dataEnd = indexOf(body, nextDelimiter, dataStart);
            if (dataEnd < 0) {
                return null;
            }
            Matcher name = PART_NAME.matcher(new String(body, headersStart, headersEnd - headersStart, LATIN_1));
            if (name.find() && name.group(1).equals("uploadedFile")) {
                return Arrays.copyOfRange(body, dataStart, dataEnd);
            }
            pos = dataEnd + 2;
        }
        return null;
    }

    private static int indexOf(byte[] haystack, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static JsonObject parseObject(byte[] raw) {
        try {
            JsonElement element = JsonParser.parseString(new String(raw, UTF_8));
            return element.isJsonObject() ? element.getAsJsonObject() : element.isJsonNull() ? new JsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private void details(HttpExchange exchange, int status, String details) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("details", details);
        reply(exchange, status, body);
    }

    private void reply(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Arguments: [httpPort [webSocketPort]], default 18080 and 18081. Runs until killed. */
    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int webSocketPort = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
        final BackendServer server = new BackendServer();
        if (args.length > 2) {
            server.setMinVersionName(args[2]);
        }
        server.start(httpPort, webSocketPort);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        new CountDownLatch(1).await();
    }
}
