/*
 * Stand-in for the catalog API server (not served anywhere): a small HTTP server on 127.0.0.1
 * (JDK com.sun.net.httpserver) answering the endpoints the app calls from the catalog data set in
 * stubs/api-server/data (one JSON file per API type, named by the type in lower case). It computes
 * the incremental answers from that data, stores posted quotes in memory, serves the data files
 * and has a plain sign-in stand-in for the OAuth token endpoint (users in data/users.json).
 *
 *   GET  /api/{type}?application_id=..        the file's content (VERSION: an object)
 *   GET  /api/{type}/diff?timestamp=s         the objects whose updated_at is after timestamp
 *   POST /api/{type}/removed  ids[], timestamp  {"ids": the posted ids removed since timestamp}
 *   GET  /api/time                            {"date": now in seconds}
 *   GET  /api/jsons                           [{"endpoint": type, "file_url": static file url}]
 *   GET  /api/settings                        data/settings.json
 *   GET  /api/security                        204 (download complete)
 *   POST /api/cart_connector  (JSON quote)    201, header result: the quote's id
 *   GET  /files/{path}                        stubs/api-server/files/{path}
 *   POST /oauth/token  grant_type=password|refresh_token
 *
 * In the data, "{base}" stands for this server's address, and data/removed.json logs removals as
 * {type: [{"id": n, "removed_at": s}]}; times are in seconds. Start: see README (Stand-ins).
 */
package com.talrerel.stubs.apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ApiServer {
    private static final Gson GSON = new Gson();

    private final File root;
    private final HttpServer server;
    private final String base;
    /** Posted quotes, by id. */
    public final Map<String, Object> quotes = new LinkedHashMap<>();
    /** Issued refresh tokens, to user name. */
    private final Map<String, String> refreshTokens = new HashMap<>();

    public ApiServer(File root, int port) throws IOException {
        this.root = root;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (RuntimeException | IOException e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
    }

    public String start() {
        server.start();
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8766;
        File root = new File(args.length > 1 ? args[1] : "stubs/api-server");
        System.out.println("API stand-in on " + new ApiServer(root, port).start());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        Map<String, List<String>> params = query(exchange.getRequestURI().getRawQuery());
        if ("POST".equals(exchange.getRequestMethod()) && !path.equals("api/cart_connector")) {
            params.putAll(query(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        String[] parts = path.split("/");
        if (parts[0].equals("files") && parts.length > 1) {
            File file = new File(root, path).getCanonicalFile();
            if (!file.getPath().startsWith(new File(root, "files").getCanonicalPath()) || !file.isFile()) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "application/octet-stream", data(file));
            }
        } else if (path.equals("oauth/token")) {
            token(exchange, params);
        } else if (parts[0].equals("api") && parts.length >= 2) {
            api(exchange, parts, params);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void api(HttpExchange exchange, String[] parts, Map<String, List<String>> params) throws IOException {
        String type = parts[1];
        if (parts.length == 2 && type.equals("time")) {
            json(exchange, 200, Map.of("date", System.currentTimeMillis() / 1000L));
        } else if (parts.length == 2 && type.equals("jsons")) {
            List<Map<String, String>> list = new ArrayList<>();
            for (String name : new File(root, "data").list()) {
                String endpoint = name.replaceFirst("\\.json$", "");
                if (!endpoint.equals("removed") && !endpoint.equals("users") && !endpoint.equals("settings")) {
                    list.add(Map.of("endpoint", endpoint, "file_url", base + "api/" + endpoint));
                }
            }
            json(exchange, 200, list);
        } else if (parts.length == 2 && type.equals("security")) {
            send(exchange, 204, "text/plain", null);
        } else if (parts.length == 2 && type.equals("cart_connector")) {
            Object quote = GSON.fromJson(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), Object.class);
            String id;
            synchronized (quotes) {
                id = String.valueOf(quotes.size() + 1);
                quotes.put(id, quote);
            }
            exchange.getResponseHeaders().add("result", id);
            json(exchange, 201, Map.of("id", id));
        } else if (!new File(root, "data/" + type + ".json").isFile()) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else if (parts.length == 2) {
            send(exchange, 200, "application/json", dataFile(type).getBytes(StandardCharsets.UTF_8));
        } else if (parts[2].equals("diff")) {
            long since = Long.parseLong(first(params, "timestamp", "0"));
            JsonArray changed = new JsonArray();
            JsonElement all = new JsonParser().parse(dataFile(type));
            for (JsonElement object : all.isJsonArray() ? all.getAsJsonArray() : new JsonArray()) {
                JsonElement updated = object.getAsJsonObject().get("updated_at");
                if (updated != null && updated.isJsonPrimitive() && updated.getAsLong() > since) changed.add(object);
            }
            json(exchange, 200, changed);
        } else if (parts[2].equals("removed")) {
            long since = Long.parseLong(first(params, "timestamp", "0"));
            List<String> asked = params.getOrDefault("ids[]", List.of());
            Map<String, List<Map<String, Object>>> log = GSON.fromJson(dataFile("removed"),
                new TypeToken<Map<String, List<Map<String, Object>>>>() { }.getType());
            List<Long> ids = new ArrayList<>();
            for (Map<String, Object> removal : log.getOrDefault(type, List.of())) {
                long id = ((Number) removal.get("id")).longValue();
                if (((Number) removal.get("removed_at")).longValue() > since && asked.contains(String.valueOf(id))) ids.add(id);
            }
            json(exchange, 200, Map.of("ids", ids));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** Password and refresh grants; credentials come from the form or a Basic header. */
    private void token(HttpExchange exchange, Map<String, List<String>> params) throws IOException {
        String grant = first(params, "grant_type", "");
        String user = null;
        if (grant.equals("password")) {
            String name = first(params, "username", "");
            String password = first(params, "password", "");
            List<Map<String, String>> users = GSON.fromJson(dataFile("users"), new TypeToken<List<Map<String, String>>>() { }.getType());
            for (Map<String, String> known : users) {
                if (known.get("username").equals(name) && known.get("password").equals(password)
                    && (known.get("basic") == null || known.get("basic").equals(basic(exchange)))) {
                    user = name;
                }
            }
        } else if (grant.equals("refresh_token")) {
            synchronized (refreshTokens) {
                user = refreshTokens.remove(first(params, "refresh_token", ""));
            }
        }
        if (user == null) {
            json(exchange, 401, Map.of("error", "invalid_grant"));
            return;
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        synchronized (refreshTokens) {
            refreshTokens.put(refresh, user);
        }
        json(exchange, 200, Map.of("access_token", access, "token_type", "bearer", "refresh_token", refresh, "expires_in", 3600));
    }

    /** The user name of a Basic Authorization header, or null. */
    private static String basic(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) return null;
        String decoded = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        return decoded.substring(0, Math.max(0, decoded.indexOf(':')));
    }

    private String dataFile(String type) throws IOException {
        return new String(data(new File(root, "data/" + type + ".json")), StandardCharsets.UTF_8).replace("{base}", base);
    }

    private static byte[] data(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    private static String first(Map<String, List<String>> params, String key, String fallback) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() ? fallback : values.get(0);
    }

    private static Map<String, List<String>> query(String raw) {
        Map<String, List<String>> params = new HashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
        return params;
    }

    private static void json(HttpExchange exchange, int code, Object body) throws IOException {
        send(exchange, code, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
