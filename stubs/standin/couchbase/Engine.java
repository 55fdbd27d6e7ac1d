// Stand-in for Couchbase Server's query service (SQL++ subset), used by the README's example command
// and by the tests; not a real server. This file: runs parsed statements against the in-memory state.
package standin.couchbase;

import com.google.gson.*;
import java.util.*;
import static standin.couchbase.SqlParser.*;

final class Engine {
    static final class Err extends RuntimeException {
        final int http, code;
        Err(int http, int code, String msg) { super(msg); this.http = http; this.code = code; }
    }
    record Result(JsonElement sig, JsonArray rows, Integer mutations) {}
    static final Row NONE = new Row(null, null, null);
    private final JsonObject st;

    Engine(JsonObject st) { this.st = st; }

    Result run(Stmt s) {
        if (s.kind.equals("EXPLAIN")) {
            JsonArray a = new JsonArray();
            a.add(explain(s));
            return new Result(new JsonPrimitive("json"), a, null);
        }
        if (s.kind.equals("SELECT")) return select(s);
        JsonObject c = coll(s.ks);
        int n = 0;
        if (s.kind.equals("INSERT")) for (Ex[] kv : s.values) {
            JsonElement k = kv[0].ev(NONE), v = kv[1].ev(NONE);
            if (rank(k) != 4) throw new IllegalArgumentException("INSERT needs a string document key");
            if (v == null) throw new IllegalArgumentException("INSERT needs a document value");
            if (c.has(k.getAsString())) throw new Err(409, 12009, "Duplicate Key: " + k.getAsString());
            c.add(k.getAsString(), v.deepCopy());
            n++;
        }
        else for (Row r : match(s)) {
            if (s.kind.equals("DELETE")) { if (c.remove(r.key()) != null) n++; continue; }
            for (Assign a : s.sets) assign(c, r.key(), a, s.alias);
            n++;
        }
        return new Result(null, new JsonArray(), n);
    }

    private Result select(Stmt s) {
        List<Row> rows = new ArrayList<>();
        for (Row r : match(s)) rows.add(s.raw ? r : new Row(r.key(), r.doc(), project(s, r)));
        if (s.order != null) rows.sort((a, b) -> {
            for (Ord o : s.order) { int c = cmp(o.e().ev(a), o.e().ev(b)); if (c != 0) return o.desc() ? -c : c; }
            return 0;
        });
        int n = rows.size(), from = Math.min(n, count(s.offset, 0)), to = from + Math.min(n - from, count(s.limit, n));
        JsonArray out = new JsonArray();
        for (Row r : rows.subList(from, to)) {
            JsonElement v = s.raw ? s.terms.get(0).e().ev(r) : r.proj();
            if (v != null) out.add(v);
        }
        JsonObject sig = new JsonObject();
        int i = 0;
        for (Term t : s.terms) { i++; sig.addProperty(t.star() ? "*" : name(t, i), t.star() ? "*" : "json"); }
        return new Result(s.raw ? new JsonPrimitive("json") : sig, out, null);
    }

    private static String name(Term t, int i) { return t.name() != null ? t.name() : "$" + i; }

    private static int count(Ex e, int dflt) {
        if (e == null) return dflt;
        JsonElement v = e.ev(NONE);
        if (!isNum(v)) throw new IllegalArgumentException("LIMIT and OFFSET need a number");
        return Math.max(0, v.getAsInt());
    }

    private static JsonObject project(Stmt s, Row r) {
        JsonObject p = new JsonObject();
        int i = 0;
        for (Term t : s.terms) {
            i++;
            if (t.e() == null) { p.add(s.alias, r.doc()); continue; }
            JsonElement v = t.e().ev(r);
            if (!t.star()) { if (v != null) p.add(name(t, i), v); }
            else if (v != null && v.isJsonObject()) for (var e : v.getAsJsonObject().entrySet()) p.add(e.getKey(), e.getValue());
        }
        return p;
    }

    private List<Row> match(Stmt s) {
        List<Row> src = rows(s.ks), out = new ArrayList<>();
        if (s.useKeys != null) {
            JsonElement k = s.useKeys.ev(NONE);
            List<Row> f = new ArrayList<>();
            for (JsonElement e : k != null && k.isJsonArray() ? k.getAsJsonArray() : List.of(k == null ? JsonNull.INSTANCE : k))
                for (Row r : src) if (rank(e) == 4 && e.getAsString().equals(r.key())) f.add(r);
            src = f;
        }
        for (Row r : src) if (s.where == null || tv(s.where.ev(r)) == 3) out.add(r);
        return out;
    }

    private List<Row> rows(Ks k) {
        if (k.sys()) return sys(k.parts().get(0));
        List<Row> l = new ArrayList<>();
        for (var e : coll(k).entrySet()) l.add(new Row(e.getKey(), e.getValue(), null));
        return l;
    }

    private JsonObject coll(Ks k) {
        if (k.sys()) throw new IllegalArgumentException("System keyspace " + k.name() + " is read-only");
        JsonElement e = st.get("buckets");
        for (String p : k.parts()) e = field(e, p);
        if (e == null || !e.isJsonObject()) throw new Err(404, 12003, "Keyspace not found in CB datastore: " + k.name());
        return e.getAsJsonObject();
    }

    private JsonArray arr(String n) {
        JsonElement e = st.get(n);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static String str(JsonObject o, String f) {
        JsonElement e = o.get(f);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private List<Row> sys(String n) {
        List<Row> l = new ArrayList<>();
        JsonArray dss = arr("datastores");
        String ds = dss.isEmpty() ? "" : str(dss.get(0).getAsJsonObject(), "id");
        switch (n) {
            case "datastores", "namespaces", "nodes", "vitals", "user_info", "indexes" -> {
                for (JsonElement e : arr(n.equals("user_info") ? "users" : n)) {
                    JsonObject o = e.getAsJsonObject().deepCopy();
                    o.remove("password");
                    if (n.equals("indexes")) {
                        if (!o.has("id")) o.add("id", o.get("name"));
                        if (o.has("is_primary") && tv(o.get("is_primary")) != 3) o.remove("is_primary");
                        if (o.has("condition") && rank(o.get("condition")) < 2) o.remove("condition");
                    }
                    String key = str(o, n.equals("vitals") ? "node" : n.equals("nodes") ? "name" : "id");
                    l.add(new Row(key == null ? "" : key, o, null));
                }
            }
            case "buckets", "scopes", "keyspaces" -> {
                JsonElement bs = st.get("buckets");
                if (bs != null && bs.isJsonObject()) for (var b : bs.getAsJsonObject().entrySet()) {
                    String bn = b.getKey();
                    if (n.equals("buckets"))
                        l.add(row("default:" + bn, "name", bn, "namespace", "default", "namespace_id", "default", "datastore_id", ds));
                    for (var sc : b.getValue().getAsJsonObject().entrySet()) {
                        String sn = sc.getKey();
                        if (n.equals("scopes"))
                            l.add(row("default:" + bn + "." + sn, "name", sn, "bucket", bn, "namespace", "default", "datastore_id", ds));
                        if (n.equals("keyspaces")) for (String c : sc.getValue().getAsJsonObject().keySet())
                            l.add(row("default:" + bn + "." + sn + "." + c, "id", c, "name", c, "namespace", "default",
                                    "bucket", bn, "scope", sn, "datastore_id", ds));
                    }
                }
            }
            default -> throw new Err(404, 12003, "Keyspace not found in CB datastore: system:" + n);
        }
        return l;
    }

    private static Row row(String key, Object... kv) { return new Row(key, op(null, kv), null); }

    static JsonObject op(String name, Object... kv) {
        JsonObject o = new JsonObject();
        if (name != null) o.addProperty("#operator", name);
        for (int i = 0; i < kv.length; i += 2) {
            String k = (String) kv[i];
            if (kv[i + 1] instanceof JsonElement e) o.add(k, e);
            else if (kv[i + 1] instanceof Boolean b) o.addProperty(k, b);
            else if (kv[i + 1] instanceof Number n) o.addProperty(k, n);
            else if (kv[i + 1] != null) o.addProperty(k, kv[i + 1].toString());
        }
        return o;
    }

    private JsonObject explain(Stmt s) {
        Ks k = s.ks;
        List<String> p = k.parts();
        JsonArray ch = new JsonArray(), in = new JsonArray(), rt = new JsonArray();
        rows(k);
        if (s.useKeys != null) ch.add(op("KeyScan", "keys", s.keysText));
        else if (k.sys()) ch.add(op("PrimaryScan", "index", "#primary", "keyspace", p.get(0), "namespace", "#system"));
        else {
            String ix = null;
            for (JsonElement e : arr("indexes")) {
                JsonObject o = e.getAsJsonObject();
                if (tv(o.get("is_primary")) == 3 && Arrays.asList(str(o, "bucket_id"), str(o, "scope_id"), str(o, "keyspace_id")).equals(p))
                    ix = str(o, "name");
            }
            String q = "`default`:`" + String.join("`.`", p) + "`";
            if (ix == null) throw new Err(404, 4000, "No index available on keyspace " + q + " that matches your query. Use CREATE PRIMARY INDEX ON "
                    + q + " to create a primary index, or check that your expected index is online.");
            ch.add(op("PrimaryScan3", "index", ix, "bucket", p.get(0), "scope", p.get(1), "keyspace", p.get(2), "namespace", "default", "using", "gsi"));
        }
        ch.add(k.sys() ? op("Fetch", "as", s.alias, "keyspace", p.get(0), "namespace", "#system")
                : op("Fetch", "as", s.alias, "bucket", p.get(0), "scope", p.get(1), "keyspace", p.get(2), "namespace", "default"));
        if (s.where != null) in.add(op("Filter", "condition", s.whereText));
        for (Term t : s.terms) rt.add(op(null, "expr", t.e() == null ? "self" : t.text(), "as", t.as(), "star", t.star() ? true : null));
        in.add(op("InitialProject", "raw", s.raw ? true : null, "result_terms", rt));
        ch.add(op("Parallel", "~child", op("Sequence", "~children", in)));
        if (s.order != null) {
            JsonArray so = new JsonArray();
            for (Ord o : s.order) so.add(op(null, "expr", o.text(), "desc", o.desc()));
            ch.add(op("Order", "sort_terms", so));
        }
        if (s.offset != null) ch.add(op("Offset", "expr", s.offsetText));
        if (s.limit != null) ch.add(op("Limit", "expr", s.limitText));
        ch.add(op("Stream"));
        return op(null, "plan", op("Sequence", "~children", ch), "text", s.text);
    }

    private static void assign(JsonObject c, String key, Assign a, String alias) {
        Row r = new Row(key, c.get(key), null);
        JsonElement v = a.v().ev(r), cur = r.doc();
        v = v == null ? null : v.deepCopy();
        List<Object> p = a.path();
        int i = p.get(0).equals(alias) ? 1 : 0;
        if (i == p.size()) { if (v != null) c.add(key, v); return; }
        for (; ; i++) {
            boolean last = i == p.size() - 1;
            if (p.get(i) instanceof String f && cur.isJsonObject()) {
                JsonObject o = cur.getAsJsonObject();
                if (last) { if (v == null) o.remove(f); else o.add(f, v); return; }
                cur = o.get(f);
                if (cur == null || !cur.isJsonObject() && !cur.isJsonArray()) o.add(f, cur = new JsonObject());
            } else if (p.get(i) instanceof Ex x && cur.isJsonArray() && isNum(x.ev(r))) {
                JsonArray arr = cur.getAsJsonArray();
                int k = x.ev(r).getAsInt() < 0 ? x.ev(r).getAsInt() + arr.size() : x.ev(r).getAsInt();
                if (k < 0 || k >= arr.size()) return;
                if (last) { arr.set(k, v == null ? JsonNull.INSTANCE : v); return; }
                cur = arr.get(k);
            } else return;
        }
    }
}
