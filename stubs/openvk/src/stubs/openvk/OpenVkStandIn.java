// A stand-in for an OpenVK instance for local runs and tests, not a real server.
// It serves POST /token, GET /method/NAME and the PNG images at /img/... on 127.0.0.1 only,
// from in-memory state seeded from stubs/openvk/seed.json (system property openvk.seed overrides).
package stubs.openvk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a small HTTP server whose single handler routes each request by path prefix to the token,
 * API-method or image code, always closes the exchange, and tries to answer any uncaught throwable
 * with a VK-style error of code 10 and status 500. The password grant checks the lowercased login,
 * the password and, where the account has one, a second-factor code, then maps a fresh
 * 48-hex-digit random token to the account's user id; API calls other than the one no-auth method
 * must send that token in a Bearer header. Because eight pool threads serve requests, every read
 * or write of the shared store happens while holding its lock. Images are generated only for known
 * ids at listed sizes; anything else gets a plain-text 404.
 */
public final class OpenVkStandIn {
    private static final String DEFAULT_SEED = "stubs/openvk/seed.json";
    private static final Pattern AVATAR = Pattern.compile("/img/([ug])(\\d+)_(\\d+)\\.png");
    private static final Pattern PHOTO = Pattern.compile("/img/p(\\d+)_(\\d+)x(\\d+)\\.png");

    private final HttpServer server;
    private final ExecutorService pool;
    private final Store store;
    private final Methods methods;
    private final String baseUrl;
    private final SecureRandom random = new SecureRandom();

    private OpenVkStandIn(int port, Path seed) throws IOException, JSONException {
        if (!Files.isRegularFile(seed)) {
            throw new IOException("OpenVK stand-in seed not found: " + seed.toAbsolutePath()
                + " (run from the project root or set -Dopenvk.seed=PATH)");
        }
        String text = new String(Files.readAllBytes(seed), StandardCharsets.UTF_8);
        store = new Store(new JSONObject(text), System.currentTimeMillis() / 1000L);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 64);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        methods = new Methods(store, baseUrl);
        pool = Executors.newFixedThreadPool(8);
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1 at the given port (0 = any free port) with the default seed file. */
    public static OpenVkStandIn start(int port) {
        return start(port, Paths.get(System.getProperty("openvk.seed", DEFAULT_SEED)));
    }

    public static OpenVkStandIn start(int port, Path seed) {
        try {
            return new OpenVkStandIn(port, seed);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException("Bad OpenVK stand-in seed " + seed + ": " + e.getMessage(), e);
        }
    }

    /** For example http://127.0.0.1:8080, with no trailing slash. */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
        try {
            pool.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) {
        OpenVkStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0].trim()) : 0);
        System.out.println("OpenVK stand-in: " + standIn.baseUrl());
        System.out.flush();
        // The server's worker threads keep the JVM running until it is killed.
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/method/")) {
                api(ex, path.substring("/method/".length()));
            } else if (path.equals("/token")) {
                token(ex);
            } else if (path.startsWith("/img/")) {
                image(ex, path);
            } else {
                sendJson(ex, 404, vkError(404, "Not found: " + path, path));
            }
        } catch (Throwable t) {
            try {
                sendJson(ex, 500, vkError(10, "Internal server error: " + t, ""));
            } catch (Throwable ignored) {
                // the connection is gone
            }
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, String method) throws IOException, JSONException {
        Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            params.putAll(parseForm(readBody(ex)));
        }
        JSONObject answer;
        synchronized (store) {
            try {
                long me = 0;
                if (!Methods.NO_AUTH_METHOD.equals(method)) {
                    me = authorise(ex);
                }
                answer = new JSONObject().put("response", methods.call(method, params, me));
            } catch (Methods.ApiError e) {
                answer = vkError(e.code, e.getMessage(), method);
            }
        }
        sendJson(ex, 200, answer);
    }

    private long authorise(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        String token = "";
        if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
            token = header.substring(7).trim();
        }
        Long userId = store.tokens.get(token);
        if (token.isEmpty() || userId == null || !store.users.containsKey(userId)) {
            throw new Methods.ApiError(5, "User authorization failed");
        }
        return userId;
    }

    private void token(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> form = parseForm(ex.getRequestURI().getRawQuery());
        if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
            form.putAll(parseForm(readBody(ex)));
        }
        String login = form.getOrDefault("username", "").trim().toLowerCase(Locale.ROOT);
        String password = form.getOrDefault("password", "");
        String code = form.getOrDefault("code", "").trim();
        if (!"password".equals(form.getOrDefault("grant_type", ""))) {
            sendJson(ex, 400, oauthError("unsupported_grant_type", "Only grant_type=password is supported"));
            return;
        }
        JSONObject answer;
        synchronized (store) {
            Store.Account account = store.accounts.get(login);
            if (account == null || !account.password.equals(password)) {
                answer = oauthError("invalid_client", "Invalid login or password");
            } else if (!account.code.isEmpty() && code.isEmpty()) {
                answer = oauthError("need_validation", "Two-factor code required (2fa): send the code");
            } else if (!account.code.isEmpty() && !account.code.equals(code)) {
                answer = oauthError("invalid_client", "Invalid 2fa code");
            } else {
                byte[] bytes = new byte[24];
                random.nextBytes(bytes);
                StringBuilder token = new StringBuilder();
                for (byte b : bytes) {
                    token.append(String.format("%02x", b));
                }
                store.tokens.put(token.toString(), account.userId);
                answer = new JSONObject().put("access_token", token.toString()).put("user_id", account.userId)
                    .put("expires_in", 0);
            }
        }
        sendJson(ex, answer.has("error") ? 401 : 200, answer);
    }

    private void image(HttpExchange ex, String path) throws IOException {
        byte[] png = null;
        synchronized (store) {
            Matcher m = AVATAR.matcher(path);
            if (m.matches()) {
                long id = Long.parseLong(m.group(2));
                int side = Integer.parseInt(m.group(3));
                boolean known = m.group(1).equals("u") ? store.users.containsKey(id) : store.groups.containsKey(id);
                for (int allowed : Images.AVATAR_SIDES) {
                    if (known && allowed == side) {
                        png = Images.png(m.group(1).charAt(0), id, side, side);
                    }
                }
            }
            m = PHOTO.matcher(path);
            Store.Photo photo = m.matches() ? store.photos.get(Long.parseLong(m.group(1))) : null;
            if (photo != null) {
                int w = Integer.parseInt(m.group(2));
                int h = Integer.parseInt(m.group(3));
                for (int[] size : Images.photoSizes(photo.width, photo.height)) {
                    if (size[0] == w && size[1] == h) {
                        png = Images.png('p', photo.id, w, h);
                    }
                }
            }
        }
        if (png == null) {
            byte[] body = "Not found".getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(404, body.length);
            ex.getResponseBody().write(body);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "image/png");
        ex.getResponseHeaders().set("Cache-Control", "public, max-age=604800");
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, png.length);
        ex.getResponseBody().write(png);
    }

    // ---- helpers ----

    private static JSONObject vkError(int code, String message, String method) throws JSONException {
        JSONObject param = new JSONObject().put("key", "method").put("value", method);
        return new JSONObject().put("error", new JSONObject().put("error_code", code).put("error_msg", message)
            .put("request_params", new org.json.JSONArray().put(param)));
    }

    private static JSONObject oauthError(String error, String description) throws JSONException {
        return new JSONObject().put("error", error).put("error_description", description);
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) > 0;) {
                buffer.write(chunk, 0, n);
                if (buffer.size() > 1 << 20) {
                    throw new IOException("Request body too large");
                }
            }
            return buffer.toString(StandardCharsets.UTF_8);
        }
    }

    /** Parses a=1&b=x%2Cy, percent-decoding (UTF-8) each name and value; the first value of a name wins. */
    private static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return out;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            out.putIfAbsent(name, value);
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }
}
