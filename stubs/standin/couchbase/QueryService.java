// Stand-in for Couchbase Server's query service (SQL++ REST API subset), used by the README's example command
// and by the tests; not a real server. This file: HTTP endpoint, authentication, in-memory state and main.
package standin.couchbase;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves the query endpoint over HTTP from JSON state read from a seed file, running each
 * statement through SqlParser and Engine under one lock and wrapping results or errors in a
 * response object.
 */
public final class QueryService {
    private final HttpServer server;
    private final JsonObject state;

    private QueryService(HttpServer server, JsonObject state) { this.server = server; this.state = state; }

    public static QueryService start(int port, Path seedFile) throws IOException {
        JsonObject st = JsonParser.parseString(Files.readString(seedFile)).getAsJsonObject();
        HttpServer hs = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        QueryService q = new QueryService(hs, st);
        hs.createContext("/", q::handle);
        hs.start();
        return q;
    }

    public int getPort() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    public JsonObject state() { return state; }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: QueryService <seed.json> [port]");
            System.exit(2);
        }
        QueryService q = start(args.length > 1 ? Integer.parseInt(args[1]) : 8093, Path.of(args[0]));
        System.out.println("Couchbase query service stand-in on 127.0.0.1:" + q.getPort());
    }

    private void handle(HttpExchange x) {
        long t0 = System.nanoTime();
        try (x) {
            byte[] body = x.getRequestBody().readAllBytes();
            if (!x.getRequestURI().getPath().equals("/query/service")) {
                send(x, 404, "404 page not found\n", "text/plain");
                return;
            }
            JsonObject out = new JsonObject();
            out.addProperty("requestID", UUID.randomUUID().toString());
            int http = 200;
            Engine.Result r = null;
            try {
                synchronized (state) {
                    // Any user in the seed state whose id and password match may run every
                    // statement; unlike Couchbase Server, no role or per-keyspace privilege is
                    // checked.
                    if (!authorized(x.getRequestHeaders().getFirst("Authorization")))
                        throw new Engine.Err(401, 10000, "Authentication Failure");
                    JsonObject p = params(x, new String(body, UTF_8));
                    // Only statement and args are read; other request parameters, such as named
                    // $-parameters, timeout or scan_consistency, are accepted but ignored, whereas
                    // Couchbase Server honors them.
                    JsonElement stmt = p.get("statement"), a = p.get("args");
                    if (stmt == null || !stmt.isJsonPrimitive() || stmt.getAsString().isBlank())
                        throw new Engine.Err(400, 1050, "No statement or prepared value");
                    JsonArray args = a == null || a.isJsonNull() ? new JsonArray()
                            : a.isJsonArray() ? a.getAsJsonArray() : JsonParser.parseString(a.getAsString()).getAsJsonArray();
                    r = new Engine(state).run(new SqlParser(stmt.getAsString(), args).parse());
                    if (r.sig() != null) out.add("signature", r.sig());
                    out.add("results", r.rows());
                }
            } catch (Engine.Err e) {
                http = e.http;
                out.add("errors", error(e.code, e.getMessage()));
            } catch (Throwable e) {
                http = 500;
                out.add("errors", error(5000, e.getMessage() != null ? e.getMessage() : e.toString()));
            }
            out.addProperty("status", http == 200 ? "success" : "fatal");
            JsonObject m = new JsonObject();
            // Both metrics get this one value, whereas Couchbase Server reports elapsed and
            // execution time as separate measurements.
            String t = String.format(Locale.ROOT, "%.6fms", (System.nanoTime() - t0) / 1e6);
            m.addProperty("elapsedTime", t);
            m.addProperty("executionTime", t);
            m.addProperty("resultCount", http != 200 ? 0 : r.rows().size());
            m.addProperty("resultSize", http != 200 ? 0 : r.rows().toString().getBytes(UTF_8).length);
            if (http == 200 && r.mutations() != null) m.addProperty("mutationCount", r.mutations());
            if (http != 200) m.addProperty("errorCount", 1);
            out.add("metrics", m);
            send(x, http, out.toString(), "application/json");
        } catch (IOException ignored) { }
    }

    private static void send(HttpExchange x, int code, String body, String type) throws IOException {
        byte[] b = body.getBytes(UTF_8);
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(code, b.length);
        x.getResponseBody().write(b);
    }

    private static JsonArray error(int code, String msg) {
        JsonArray a = new JsonArray();
        a.add(Engine.op(null, "code", code, "msg", msg));
        return a;
    }

    private boolean authorized(String h) {
        try {
            if (h == null || !h.regionMatches(true, 0, "Basic ", 0, 6)) return false;
            String up = new String(Base64.getDecoder().decode(h.substring(6).trim()), UTF_8);
            int i = up.indexOf(':');
            for (JsonElement u : state.getAsJsonArray("users")) {
                JsonObject o = u.getAsJsonObject();
                if (i > 0 && up.substring(0, i).equals(Engine.str(o, "id")) && up.substring(i + 1).equals(Engine.str(o, "password")))
                    return true;
            }
        } catch (RuntimeException ignored) { }
        return false;
    }

    private static JsonObject params(HttpExchange x, String body) {
        String ct = Objects.requireNonNullElse(x.getRequestHeaders().getFirst("Content-Type"), "");
        if (ct.contains("json") || body.trim().startsWith("{")) return JsonParser.parseString(body).getAsJsonObject();
        JsonObject p = new JsonObject();
        String q = x.getRequestURI().getRawQuery();
        for (String kv : ((q == null ? "" : q) + "&" + body).split("&")) {
            if (kv.isEmpty()) continue;
            int i = kv.indexOf('=');
            p.addProperty(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
        }
        return p;
    }

    private static String dec(String s) {
        try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
    }
}
