// Stand-in for Couchbase Server's query service (SQL++ subset), used by the README's example command
// and by the tests; not a real server. This file: tokenizer, recursive-descent parser and expression semantics.
package standin.couchbase;

import com.google.gson.*;
import java.util.*;
import java.util.regex.Pattern;

/**
 * Lexes a statement, then parses it by recursive descent into a Stmt whose expressions are Ex
 * closures evaluated later against a Row; it takes SELECT (with RAW, USE KEYS, WHERE, ORDER BY,
 * LIMIT and OFFSET), EXPLAIN, INSERT, UPDATE and DELETE on a single keyspace.
 */
final class SqlParser {
    interface Ex { JsonElement ev(Row r); }
    record Row(String key, JsonElement doc, JsonObject proj) {}
    record Tok(char t, String v, int s, int e) {}
    record Term(Ex e, String as, String name, String text, boolean star) {}
    record Ord(Ex e, boolean desc, String text) {}
    record Assign(List<Object> path, Ex v) {}
    record Ks(boolean sys, List<String> parts) {
        String name() { return (sys ? "system:" : "default:") + String.join(".", parts); }
    }
    static final class Stmt {
        String kind, text, alias, keysText, whereText, limitText, offsetText;
        boolean raw;
        Ks ks;
        Ex useKeys, where, limit, offset;
        List<Ord> order;
        final List<Term> terms = new ArrayList<>();
        final List<Ex[]> values = new ArrayList<>();
        final List<Assign> sets = new ArrayList<>();
    }
    /**
     * GROUP, HAVING, LET, JOIN, UNION, DISTINCT, UNNEST and RETURNING are reserved here, but no
     * clause parses them, so statements using them fail with a syntax error, while Couchbase
     * Server supports them.
     */
    static final Set<String> KW = Set.of("SELECT", "FROM", "WHERE", "AS", "ORDER", "BY", "LIMIT", "OFFSET", "AND", "OR",
            "NOT", "IS", "LIKE", "CASE", "WHEN", "THEN", "ELSE", "END", "USE", "KEYS", "SET", "VALUES", "INTO", "INSERT",
            "UPDATE", "DELETE", "RAW", "ASC", "DESC", "KEY", "VALUE", "NULL", "TRUE", "FALSE", "MISSING", "EXPLAIN",
            "GROUP", "HAVING", "LET", "JOIN", "UNION", "DISTINCT", "ON", "IN", "UNNEST", "RETURNING");
    static final Set<String> OPS = Set.of("=", "==", "!=", "<>", "<", "<=", ">", ">=");

    private final String src;
    private final JsonArray args;
    private final List<Tok> toks = new ArrayList<>();
    private final Map<Ex, String> names = new IdentityHashMap<>();
    private final Stmt st = new Stmt();
    private int pos, argN;
    private String last;

    SqlParser(String src, JsonArray args) { this.src = src; this.args = args; lex(); }

    private void lex() {
        int i = 0, n = src.length();
        while (true) {
            while (i < n && Character.isWhitespace(src.charAt(i))) i++;
            if (i >= n) { toks.add(new Tok('E', "", n, n)); return; }
            char c = src.charAt(i);
            int s = i;
            if (c == '\'' || c == '"' || c == '`') {
                StringBuilder b = new StringBuilder();
                for (i++; ; i++) {
                    if (i >= n) throw syntax("unterminated quoted text", s);
                    char d = src.charAt(i);
                    if (d == c) {
                        if (i + 1 < n && src.charAt(i + 1) == c) { b.append(c); i++; continue; }
                        break;
                    }
                    if (d == '\\' && c != '`' && i + 1 < n) {
                        d = src.charAt(++i);
                        if (d == 'u' && i + 4 < n) { b.append((char) Integer.parseInt(src.substring(i + 1, i + 5), 16)); i += 4; continue; }
                        d = switch (d) { case 'n' -> '\n'; case 't' -> '\t'; case 'r' -> '\r'; case 'b' -> '\b'; case 'f' -> '\f'; default -> d; };
                    }
                    b.append(d);
                }
                toks.add(new Tok(c == '`' ? 'Q' : 'S', b.toString(), s, ++i));
            } else if (Character.isDigit(c)) {
                while (i < n && (Character.isDigit(src.charAt(i)) || src.charAt(i) == '.' && i + 1 < n && Character.isDigit(src.charAt(i + 1)))) i++;
                if (i < n && (src.charAt(i) | 32) == 'e') {
                    if (++i < n && "+-".indexOf(src.charAt(i)) >= 0) i++;
                    while (i < n && Character.isDigit(src.charAt(i))) i++;
                }
                toks.add(new Tok('N', src.substring(s, i), s, i));
            } else if (Character.isLetter(c) || c == '_') {
                while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || src.charAt(i) == '_' || src.charAt(i) == '$')) i++;
                toks.add(new Tok('I', src.substring(s, i), s, i));
            } else {
                String two = i + 1 < n ? src.substring(i, i + 2) : "";
                // '$' is not a token here, so $1 and $name parameters give a syntax error and only
                // ? placeholders bind args, unlike Couchbase Server, which accepts all three
                // forms.
                String op = OPS.contains(two) ? two : "=<>()[]{},.:*;?-".indexOf(c) >= 0 ? String.valueOf(c) : null;
                if (op == null) throw syntax("unexpected character '" + c + "'", s);
                i += op.length();
                toks.add(new Tok('P', op, s, i));
            }
        }
    }

    private static RuntimeException syntax(String msg, int at) {
        return new Engine.Err(400, 3000, "syntax error - " + msg + " (line 1, column " + (at + 1) + ")");
    }

    private RuntimeException err(String msg) {
        Tok t = peek(0);
        return syntax(msg + (t.t == 'E' ? " at end of statement" : " at '" + src.substring(t.s, t.e) + "'"), t.s);
    }

    private Tok peek(int k) { return toks.get(Math.min(pos + k, toks.size() - 1)); }
    private boolean is(String w) { Tok t = peek(0); return (t.t == 'I' || t.t == 'P') && t.v.equalsIgnoreCase(w); }
    private boolean acc(String w) { if (!is(w)) return false; pos++; return true; }
    private void exp(String w) { if (!acc(w)) throw err("expected " + w); }
    private boolean isName() { Tok t = peek(0); return t.t == 'Q' || t.t == 'I' && !KW.contains(t.v.toUpperCase(Locale.ROOT)); }
    private String name() { if (!isName()) throw err("expected a name"); return toks.get(pos++).v; }
    private String word() { if ("IQ".indexOf(peek(0).t) < 0) throw err("expected a field name"); return toks.get(pos++).v; }
    private String txt(int from) { return src.substring(toks.get(from).s, toks.get(pos - 1).e); }
    private Ex tx() { int m = pos; Ex e = expr(); last = txt(m); return e; }

    Stmt parse() {
        if (acc("EXPLAIN")) { st.kind = "EXPLAIN"; int m = pos; select(); st.text = txt(m); }
        else if (is("SELECT")) { st.kind = "SELECT"; select(); }
        else if (acc("INSERT")) {
            st.kind = "INSERT";
            exp("INTO"); from();
            exp("("); exp("KEY"); exp(","); exp("VALUE"); exp(")"); exp("VALUES");
            do { exp("("); Ex k = expr(); exp(","); Ex v = expr(); exp(")"); st.values.add(new Ex[]{k, v}); } while (acc(","));
        } else if (acc("UPDATE")) {
            st.kind = "UPDATE";
            from(); keys(); exp("SET");
            do {
                List<Object> p = new ArrayList<>(List.of(name()));
                while (true) if (acc(".")) p.add(word()); else if (acc("[")) { p.add(expr()); exp("]"); } else break;
                exp("=");
                st.sets.add(new Assign(p, expr()));
            } while (acc(","));
            where();
        } else if (acc("DELETE")) { st.kind = "DELETE"; exp("FROM"); from(); keys(); where(); }
        else throw err("expected SELECT, INSERT, UPDATE, DELETE or EXPLAIN");
        acc(";");
        if (peek(0).t != 'E') throw err("unexpected input");
        return st;
    }

    private void select() {
        exp("SELECT");
        st.raw = acc("RAW");
        do st.terms.add(term()); while (acc(","));
        if (st.raw && (st.terms.size() > 1 || st.terms.get(0).star())) throw err("SELECT RAW takes exactly one expression");
        exp("FROM"); from(); keys(); where();
        if (acc("ORDER")) {
            exp("BY");
            st.order = new ArrayList<>();
            do { Ex e = tx(); st.order.add(new Ord(e, !acc("ASC") && acc("DESC"), last)); } while (acc(","));
        }
        while (true) {
            if (st.limit == null && acc("LIMIT")) { st.limit = tx(); st.limitText = last; }
            else if (st.offset == null && acc("OFFSET")) { st.offset = tx(); st.offsetText = last; }
            else break;
        }
    }

    private void from() {
        List<String> p = new ArrayList<>(List.of(name()));
        boolean sys = false;
        if (acc(":")) { sys = p.get(0).equalsIgnoreCase("system"); p.set(0, word()); }
        if (!sys) while (acc(".")) p.add(word());
        if (p.size() > 3) throw err("invalid keyspace path");
        String dflt = p.get(p.size() - 1);
        while (!sys && p.size() < 3) p.add("_default");
        st.ks = new Ks(sys, p);
        st.alias = acc("AS") || isName() ? name() : dflt;
    }

    private void keys() { if (acc("USE")) { exp("KEYS"); st.useKeys = tx(); st.keysText = last; } }
    private void where() { if (acc("WHERE")) { st.where = tx(); st.whereText = last; } }

    private Term term() {
        int m = pos;
        if (acc("*")) return new Term(null, null, null, "*", true);
        Ex e = expr();
        String t = txt(m);
        if (acc(".")) { exp("*"); return new Term(e, null, null, t, true); }
        String as = acc("AS") || isName() ? name() : null;
        return new Term(e, as, as != null ? as : names.get(e), t, false);
    }

    private Ex expr() {
        Ex l = and();
        while (acc("OR")) { Ex a = l, b = and(); l = r -> tb(Math.max(tv(a.ev(r)), tv(b.ev(r)))); }
        return l;
    }

    private Ex and() {
        Ex l = not();
        while (acc("AND")) { Ex a = l, b = not(); l = r -> tb(Math.min(tv(a.ev(r)), tv(b.ev(r)))); }
        return l;
    }

    private Ex not() {
        if (!acc("NOT")) return cmp();
        Ex a = not();
        return r -> { int t = tv(a.ev(r)); return tb(t == 0 || t == 3 ? 3 - t : t); };
    }

    private Ex cmp() {
        Ex l = post();
        Tok t = peek(0);
        if (t.t == 'P' && OPS.contains(t.v)) { pos++; Ex b = post(); return r -> compare(t.v, l.ev(r), b.ev(r)); }
        if (acc("IS")) {
            boolean neg = acc("NOT"), miss = acc("MISSING");
            if (!miss) exp("NULL");
            return r -> {
                JsonElement v = l.ev(r);
                return miss ? new JsonPrimitive((v == null) != neg) : v == null ? null : new JsonPrimitive(v.isJsonNull() != neg);
            };
        }
        boolean neg = acc("NOT");
        if (!neg && !is("LIKE")) return l;
        exp("LIKE");
        Ex p = post();
        return r -> like(l.ev(r), p.ev(r), neg);
    }

    private Ex post() {
        Ex e = prim();
        while (true) {
            if (is(".") && !(peek(1).t == 'P' && peek(1).v.equals("*"))) {
                pos++;
                String f = word();
                Ex b = e;
                e = r -> field(b.ev(r), f);
                names.put(e, f);
            } else if (acc("[")) {
                Ex b = e, i = expr();
                exp("]");
                e = r -> index(b.ev(r), i.ev(r));
            } else return e;
        }
    }

    private Ex prim() {
        Tok t = peek(0);
        pos++;
        String u = t.v.toUpperCase(Locale.ROOT);
        switch (t.t) {
            case 'S': return cst(new JsonPrimitive(t.v));
            case 'N': return cst(num(t.v));
            case 'Q': return ident(t.v);
            case 'I':
                switch (u) {
                    case "TRUE", "FALSE": return cst(new JsonPrimitive(u.equals("TRUE")));
                    case "NULL": return cst(JsonNull.INSTANCE);
                    case "MISSING": return cst(null);
                    case "CASE": return caseExpr();
                }
                if (KW.contains(u)) break;
                if (!acc("(")) return ident(t.v);
                List<Ex> fa = list(")");
                // META here ignores its arguments and returns only id, while Couchbase Server's
                // META also carries cas, expiration, flags and type.
                if (u.equals("META")) return r -> { JsonObject m = new JsonObject(); m.addProperty("id", r.key()); return m; };
                if (u.equals("IFMISSINGORNULL")) return r -> {
                    for (Ex x : fa) { JsonElement v = x.ev(r); if (v != null && !v.isJsonNull()) return v; }
                    return JsonNull.INSTANCE;
                };
                // Every other function name is rejected here, unlike Couchbase Server with its
                // large built-in function library.
                throw syntax("Invalid function " + t.v, t.s);
            case 'P':
                switch (t.v) {
                    case "(": { Ex e = expr(); exp(")"); return e; }
                    case "[": {
                        List<Ex> a = list("]");
                        return r -> {
                            JsonArray o = new JsonArray();
                            for (Ex x : a) { JsonElement v = x.ev(r); o.add(v == null ? JsonNull.INSTANCE : v); }
                            return o;
                        };
                    }
                    case "{": {
                        Map<String, Ex> m = new LinkedHashMap<>();
                        if (!acc("}")) {
                            do {
                                if ("SQI".indexOf(peek(0).t) < 0) throw err("expected a field name");
                                String k = toks.get(pos++).v;
                                exp(":");
                                m.put(k, expr());
                            } while (acc(","));
                            exp("}");
                        }
                        return r -> {
                            JsonObject o = new JsonObject();
                            m.forEach((k, x) -> { JsonElement v = x.ev(r); if (v != null) o.add(k, v); });
                            return o;
                        };
                    }
                    case "?": {
                        int i = argN++;
                        if (i < args.size()) return cst(args.get(i));
                        return r -> { throw new IllegalArgumentException("No value for positional parameter " + (i + 1)); };
                    }
                    case "-": if (peek(0).t == 'N') return cst(num("-" + toks.get(pos++).v));
                }
        }
        pos--;
        throw err("unexpected token");
    }

    private List<Ex> list(String end) {
        List<Ex> a = new ArrayList<>();
        if (!acc(end)) { do a.add(expr()); while (acc(",")); exp(end); }
        return a;
    }

    private Ex caseExpr() {
        List<Ex[]> w = new ArrayList<>();
        while (acc("WHEN")) { Ex c = expr(); exp("THEN"); w.add(new Ex[]{c, expr()}); }
        if (w.isEmpty()) throw err("expected WHEN");
        Ex el = acc("ELSE") ? expr() : cst(JsonNull.INSTANCE);
        exp("END");
        return r -> {
            for (Ex[] p : w) if (tv(p[0].ev(r)) == 3) return p[1].ev(r);
            return el.ev(r);
        };
    }

    private Ex ident(String n) {
        Ex e = r -> r.proj() != null && r.proj().has(n) ? r.proj().get(n) : n.equals(st.alias) ? r.doc() : field(r.doc(), n);
        names.put(e, n);
        return e;
    }

    static Ex cst(JsonElement c) { return r -> c; }

    static JsonPrimitive num(String s) {
        if (s.matches("-?\\d+")) try { return new JsonPrimitive(Long.parseLong(s)); } catch (NumberFormatException e) { }
        return new JsonPrimitive(Double.parseDouble(s));
    }

    static boolean isNum(JsonElement v) { return rank(v) == 3; }

    static JsonElement field(JsonElement o, String f) { return o != null && o.isJsonObject() ? o.getAsJsonObject().get(f) : null; }

    static JsonElement index(JsonElement a, JsonElement i) {
        if (a == null || !a.isJsonArray() || !isNum(i)) return null;
        JsonArray x = a.getAsJsonArray();
        int k = i.getAsInt() < 0 ? i.getAsInt() + x.size() : i.getAsInt();
        return k >= 0 && k < x.size() ? x.get(k) : null;
    }

    static int tv(JsonElement v) {
        return rank(v) == 2 ? (v.getAsBoolean() ? 3 : 0) : v == null ? 1 : 2;
    }

    static JsonElement tb(int t) { return t == 1 ? null : t == 2 ? JsonNull.INSTANCE : new JsonPrimitive(t == 3); }

    static JsonElement compare(String op, JsonElement a, JsonElement b) {
        if (a == null || b == null) return null;
        if (a.isJsonNull() || b.isJsonNull()) return JsonNull.INSTANCE;
        int c = cmp(a, b);
        return new JsonPrimitive(switch (op) {
            case "=", "==" -> c == 0;
            case "<" -> c < 0;
            case "<=" -> c <= 0;
            case ">" -> c > 0;
            case ">=" -> c >= 0;
            default -> c != 0;
        });
    }

    static int rank(JsonElement v) {
        if (v == null) return 0;
        if (v.isJsonNull()) return 1;
        if (v.isJsonArray()) return 5;
        if (v.isJsonObject()) return 6;
        JsonPrimitive p = v.getAsJsonPrimitive();
        return p.isBoolean() ? 2 : p.isNumber() ? 3 : 4;
    }

    static int cmp(JsonElement a, JsonElement b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        switch (ra) {
            case 2: return Boolean.compare(a.getAsBoolean(), b.getAsBoolean());
            case 3: return Double.compare(a.getAsDouble(), b.getAsDouble());
            case 4: return a.getAsString().compareTo(b.getAsString());
            case 5: {
                JsonArray x = a.getAsJsonArray(), y = b.getAsJsonArray();
                for (int i = 0; i < Math.min(x.size(), y.size()); i++) { int c = cmp(x.get(i), y.get(i)); if (c != 0) return c; }
                return Integer.compare(x.size(), y.size());
            }
            case 6: {
                int c = Integer.compare(a.getAsJsonObject().size(), b.getAsJsonObject().size());
                // Objects of equal size are ordered by their serialized text here, whereas
                // Couchbase Server's collation compares their sorted field names and then their
                // values.
                return c != 0 ? c : a.toString().compareTo(b.toString());
            }
            default: return 0;
        }
    }

    static JsonElement like(JsonElement a, JsonElement p, boolean neg) {
        if (a == null || p == null) return null;
        if (rank(a) != 4 || rank(p) != 4) return JsonNull.INSTANCE;
        StringBuilder re = new StringBuilder();
        for (char c : p.getAsString().toCharArray())
            re.append(c == '%' ? ".*" : c == '_' ? "." : Character.isLetterOrDigit(c) ? String.valueOf(c) : "\\" + c);
        return new JsonPrimitive(Pattern.compile(re.toString(), Pattern.DOTALL).matcher(a.getAsString()).matches() != neg);
    }
}
