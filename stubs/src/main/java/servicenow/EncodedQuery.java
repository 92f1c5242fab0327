// Stand-in for a ServiceNow instance's encoded-query engine: parses encoded queries (^, ^OR, ^NQ, ORDERBY,
// ORDERBYDESC and the field operators) and evaluates them for real over the in-memory rows of the Store, including
// the javascript: values the project sends (gs.daysAgo... date functions, gs.dateGenerate, arithmetic, currency).
package servicenow;

import java.math.BigDecimal;
import java.math.MathContext;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

final class EncodedQuery {
    private static final String[] OPERATORS = {
        "ISNOTEMPTY", "ISEMPTY", "ANYTHING", "EMPTYSTRING", "NOT LIKE", "NOTLIKE", "LIKE", "STARTSWITH", "ENDSWITH",
        "NOT IN", "NOTIN", "IN", "NSAMEAS", "SAMEAS", "GT_OR_EQUALS_FIELD", "LT_OR_EQUALS_FIELD", "GT_EQUAL_FIELD",
        "LT_EQUAL_FIELD", "GT_FIELD", "LT_FIELD", "GL_FIELD", "NOTON", "ON", "BETWEEN", "!=", ">=", "<=", "=", "<", ">"};

    private record Cond(String field, String op, String value) { }
    private record Field(String value, Store.Column column) { }

    private final Store store;
    private final Map<String, Store.Column> schema;
    /** ^NQ groups, each a list of AND terms, each a list of OR alternatives. */
    private final List<List<List<Cond>>> groups = new ArrayList<>();
    /** Sort keys in order: {field, "asc"|"desc"}. */
    final List<String[]> order = new ArrayList<>();

    EncodedQuery(Store store, String table, String query) {
        this.store = store;
        this.schema = store.schema(table);
        String q = query == null ? "" : query.replace("^^", "\u0001");
        for (String part : q.split("\\^NQ", -1)) {
            List<List<Cond>> terms = new ArrayList<>();
            for (String token : part.split("\\^", -1)) {
                token = token.replace('\u0001', '^');
                if (token.isBlank() || token.equals("EQ") || token.startsWith("GROUPBY")) continue;
                if (token.startsWith("ORDERBYDESC")) order.add(new String[]{token.substring(11), "desc"});
                else if (token.startsWith("ORDERBY")) order.add(new String[]{token.substring(7), "asc"});
                else if (token.startsWith("OR") && !terms.isEmpty()) terms.get(terms.size() - 1).add(parse(token.substring(2)));
                else terms.add(new ArrayList<>(List.of(parse(token.startsWith("OR") ? token.substring(2) : token))));
            }
            groups.add(terms);
        }
    }

    private static Cond parse(String s) {
        int i = 0;
        while (i < s.length() && (Character.isLowerCase(s.charAt(i)) || Character.isDigit(s.charAt(i)) || "_.$".indexOf(s.charAt(i)) >= 0)) i++;
        String rest = s.substring(i);
        for (String op : OPERATORS)
            if (rest.startsWith(op)) return new Cond(s.substring(0, i), op, rest.substring(op.length()));
        throw new IllegalArgumentException("Invalid encoded query condition: " + s);
    }

    /** Adds field=value to every ^NQ group (the plain field elements of a request). */
    void andEquals(String field, String value) {
        for (List<List<Cond>> terms : groups) terms.add(new ArrayList<>(List.of(new Cond(field, "=", value))));
    }

    boolean matches(Store.Row row) {
        boolean restricted = false;
        for (List<List<Cond>> terms : groups) {
            if (terms.isEmpty()) continue;
            restricted = true;
            boolean all = true;
            for (List<Cond> alternatives : terms) {
                boolean any = false;
                for (Cond c : alternatives) if (test(c, row)) { any = true; break; }
                if (!any) { all = false; break; }
            }
            if (all) return true;
        }
        return !restricted;
    }

    /** Orders by the query's ORDERBY keys followed by the extra keys. */
    Comparator<Store.Row> comparator(List<String[]> extra) {
        List<String[]> keys = new ArrayList<>(order);
        keys.addAll(extra);
        Comparator<Store.Row> result = (a, b) -> 0;
        for (String[] key : keys) {
            Comparator<Store.Row> c = (r1, r2) -> {
                Field a = resolve(r1, key[0]), b = resolve(r2, key[0]);
                if (a.value.isEmpty() || b.value.isEmpty()) return Boolean.compare(!a.value.isEmpty(), !b.value.isEmpty());
                return compare(a.column, a.value, b.value);
            };
            result = result.thenComparing(key[1].equals("desc") ? c.reversed() : c);
        }
        return result;
    }

    // ---------------------------------------------------------------- conditions

    private boolean test(Cond c, Store.Row row) {
        Field f = resolve(row, c.field);
        String v = f.value;
        Store.Column col = f.column;
        switch (c.op) {
            case "ISEMPTY": case "EMPTYSTRING": return v.isEmpty();
            case "ISNOTEMPTY": return !v.isEmpty();
            case "ANYTHING": return true;
            case "SAMEAS": case "NSAMEAS": case "GT_FIELD": case "LT_FIELD": case "GL_FIELD": case "GT_OR_EQUALS_FIELD":
            case "GT_EQUAL_FIELD": case "LT_OR_EQUALS_FIELD": case "LT_EQUAL_FIELD":
                return compareFields(c, row, f);
            default:
        }
        String raw = c.value;
        if (c.op.equals("ON") || c.op.equals("NOTON") || c.op.equals("BETWEEN") || raw.contains("@javascript:"))
            return testRange(c.op, col, v, raw);
        String value = evaluate(raw);
        switch (c.op) {
            case "=": return equal(col, v, value);
            case "!=": return !v.isEmpty() && !equal(col, v, value);
            case "<": return !v.isEmpty() && compare(col, v, value) < 0;
            case "<=": return !v.isEmpty() && compare(col, v, value) <= 0;
            case ">": return !v.isEmpty() && compare(col, v, value) > 0;
            case ">=": return !v.isEmpty() && compare(col, v, value) >= 0;
            case "LIKE": return v.toLowerCase().contains(value.toLowerCase());
            case "NOT LIKE": case "NOTLIKE": return !v.toLowerCase().contains(value.toLowerCase());
            case "STARTSWITH": return v.toLowerCase().startsWith(value.toLowerCase());
            case "ENDSWITH": return v.toLowerCase().endsWith(value.toLowerCase());
            case "IN": case "NOT IN": case "NOTIN":
                boolean in = false;
                for (String item : value.split(",", -1)) in |= equal(col, v, item.trim());
                return c.op.equals("IN") == in;
            default: throw new IllegalArgumentException("Unsupported operator " + c.op);
        }
    }

    /** label@start@end (ON, or any operator with javascript: bounds), start@end (BETWEEN), or a plain date (ON). */
    private boolean testRange(String op, Store.Column col, String v, String raw) {
        String[] parts = raw.split("@", -1);
        String start, end;
        if (parts.length >= 3) { start = evaluate(parts[1]); end = evaluate(parts[2]); }
        else if (parts.length == 2) { start = evaluate(parts[0]); end = evaluate(parts[1]); }
        else { String d = evaluate(raw); start = head(d, 10) + " 00:00:00"; end = head(d, 10) + " 23:59:59"; }
        if (v.isEmpty()) return false;
        boolean inside = compare(col, v, start) >= 0 && compare(col, v, end) <= 0;
        switch (op) {
            case "=": case "ON": case "BETWEEN": return inside;
            case "!=": case "NOTON": return !inside;
            case "<": return compare(col, v, start) < 0;
            case "<=": return compare(col, v, end) <= 0;
            case ">": return compare(col, v, end) > 0;
            case ">=": return compare(col, v, start) >= 0;
            default: throw new IllegalArgumentException("Operator " + op + " does not take a date range");
        }
    }

    /** field OP other_field[@DAY|@HOUR] */
    private boolean compareFields(Cond c, Store.Row row, Field left) {
        String other = c.value, unit = "";
        int at = other.indexOf('@');
        if (at >= 0) { unit = other.substring(at + 1).toUpperCase(); other = other.substring(0, at); }
        String a = left.value, b = resolve(row, other).value;
        int len = unit.equals("DAY") ? 10 : unit.equals("HOUR") ? 13 : Integer.MAX_VALUE;
        if (a.isEmpty() || b.isEmpty()) return false;
        int r = compare(left.column, head(a, len), head(b, len));
        switch (c.op) {
            case "SAMEAS": return r == 0;
            case "NSAMEAS": return r != 0;
            case "GT_FIELD": return r > 0;
            case "LT_FIELD": case "GL_FIELD": return r < 0;
            case "GT_OR_EQUALS_FIELD": case "GT_EQUAL_FIELD": return r >= 0;
            default: return r <= 0;
        }
    }

    /** The value of a field, following dot-walked references (caller_id.user_name). */
    private Field resolve(Store.Row row, String path) {
        String[] parts = path.split("\\.");
        Store.Row current = row;
        Store.Column col = null;
        for (int i = 0; i < parts.length; i++) {
            if (current == null) return new Field("", col);
            col = i == 0 && schema.containsKey(parts[0]) ? schema.get(parts[0]) : store.column(current.table, parts[i]);
            String v = current.get(parts[i]);
            if (i == parts.length - 1) return new Field(v, col);
            current = store.byId(v);
        }
        return new Field("", col);
    }

    private boolean equal(Store.Column col, String a, String b) {
        if (compare(col, a, b) == 0) return true;
        if (col != null && col.type.equals("reference") && !a.isEmpty() && !b.isEmpty()) {
            Store.Row ref = store.byId(a);
            return ref != null && store.displayValue(ref).equalsIgnoreCase(b);
        }
        return false;
    }

    /** Type-aware comparison: numbers (and currency amounts) by value, booleans as true/false, dates of date-only
     *  fields by day, everything else as case-insensitive text (dates in yyyy-MM-dd HH:mm:ss order as text). */
    static int compare(Store.Column col, String a, String b) {
        String type = col == null ? "" : col.type;
        if (Store.NUMERIC_TYPES.contains(type)) {
            BigDecimal x = number(a), y = number(b);
            if (x != null && y != null) return x.compareTo(y);
        } else if (type.equals("boolean")) {
            if (a.isEmpty() || b.isEmpty()) return a.compareTo(b);
            return Store.toBoolean(a).compareTo(Store.toBoolean(b));
        } else if (type.equals("glide_date")) {
            a = head(a, 10);
            b = head(b, 10);
        }
        return a.compareToIgnoreCase(b);
    }

    private static BigDecimal number(String s) {
        String t = s.contains(";") ? s.substring(s.indexOf(';') + 1) : s;
        try { return new BigDecimal(t.replace(",", "").trim()); } catch (NumberFormatException e) { return null; }
    }

    private static String head(String s, int n) {
        return s.length() > n ? s.substring(0, n) : s;
    }

    static String evaluate(String value) {
        return value.startsWith("javascript:") ? new Script(value.substring(11)).run() : value;
    }

    // ---------------------------------------------------------------- javascript: values

    /** The little JavaScript that encoded-query values use: literals, + - * / %, parentheses and the gs date functions. */
    private static final class Script {
        private final String s;
        private int p;

        Script(String s) { this.s = s; }

        String run() {
            Object v = sum();
            skip();
            if (p < s.length()) throw new IllegalArgumentException("Unsupported javascript: " + s);
            return text(v);
        }

        private void skip() { while (p < s.length() && Character.isWhitespace(s.charAt(p))) p++; }

        private char peek() { skip(); return p < s.length() ? s.charAt(p) : '\0'; }

        private void expect(char c) {
            if (peek() != c) throw new IllegalArgumentException("Expected '" + c + "' in javascript: " + s);
            p++;
        }

        private Object sum() {
            Object v = product();
            while (true) {
                char c = peek();
                if (c == '+') { p++; Object r = product(); v = v instanceof String || r instanceof String ? text(v) + text(r) : num(v).add(num(r)); }
                else if (c == '-') { p++; v = num(v).subtract(num(product())); }
                else return v;
            }
        }

        private Object product() {
            Object v = unary();
            while (true) {
                char c = peek();
                if (c == '*') { p++; v = num(v).multiply(num(unary())); }
                else if (c == '/') { p++; v = num(v).divide(num(unary()), MathContext.DECIMAL64); }
                else if (c == '%') { p++; v = num(v).remainder(num(unary())); }
                else return v;
            }
        }

        private Object unary() {
            char c = peek();
            if (c == '-') { p++; return num(unary()).negate(); }
            if (c == '+') { p++; return unary(); }
            return primary();
        }

        private Object primary() {
            char c = peek();
            if (c == '(') { p++; Object v = sum(); expect(')'); return v; }
            if (c == '"' || c == '\'') {
                StringBuilder b = new StringBuilder();
                for (p++; p < s.length() && s.charAt(p) != c; p++) b.append(s.charAt(p) == '\\' ? s.charAt(++p) : s.charAt(p));
                p++;
                return b.toString();
            }
            int start = p;
            if (Character.isDigit(c) || c == '.') {
                while (p < s.length() && (Character.isDigit(s.charAt(p)) || s.charAt(p) == '.')) p++;
                return new BigDecimal(s.substring(start, p));
            }
            while (p < s.length() && (Character.isLetterOrDigit(s.charAt(p)) || "_.$".indexOf(s.charAt(p)) >= 0)) p++;
            String name = s.substring(start, p);
            if (name.equals("true") || name.equals("false")) return name;
            if (name.isEmpty() || peek() != '(') throw new IllegalArgumentException("Unsupported javascript: " + s);
            p++;
            List<Object> args = new ArrayList<>();
            while (peek() != ')') {
                args.add(sum());
                if (peek() == ',') p++;
            }
            p++;
            return call(name.startsWith("gs.") ? name.substring(3) : name, args);
        }

        private static Object call(String name, List<Object> a) {
            ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
            long n = a.isEmpty() || !(a.get(0) instanceof BigDecimal) ? 0 : ((BigDecimal) a.get(0)).longValue();
            ZonedDateTime day = now.minusDays(n).truncatedTo(ChronoUnit.DAYS);
            switch (name) {
                case "daysAgo": return format(now.minusDays(n));
                case "daysAgoStart": return format(day);
                case "daysAgoEnd": return format(day.plusDays(1).minusSeconds(1));
                case "beginningOfToday": return format(now.truncatedTo(ChronoUnit.DAYS));
                case "endOfToday": return format(now.truncatedTo(ChronoUnit.DAYS).plusDays(1).minusSeconds(1));
                case "hoursAgo": return format(now.minusHours(n));
                case "hoursAgoStart": return format(now.minusHours(n).truncatedTo(ChronoUnit.HOURS));
                case "hoursAgoEnd": return format(now.minusHours(n).truncatedTo(ChronoUnit.HOURS).plusHours(1).minusSeconds(1));
                case "minutesAgo": return format(now.minusMinutes(n));
                case "monthsAgo": return format(now.minusMonths(n));
                case "monthsAgoStart": return format(now.minusMonths(n).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS));
                case "monthsAgoEnd": return format(now.minusMonths(n).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS).plusMonths(1).minusSeconds(1));
                case "yearsAgo": return format(now.minusYears(n));
                case "nowDateTime": case "now": return format(now);
                case "dateGenerate": {
                    String time = a.size() > 1 ? text(a.get(1)) : "start";
                    time = time.equals("start") ? "00:00:00" : time.equals("end") ? "23:59:59" : time;
                    return text(a.get(0)) + " " + time;
                }
                case "getCurrencyFilter": return text(a.get(a.size() - 1));
                default: throw new IllegalArgumentException("Unsupported javascript function: " + name);
            }
        }

        private static String format(ZonedDateTime t) { return Store.TIMESTAMP.format(t); }

        private static BigDecimal num(Object v) { return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(((String) v).trim()); }

        private static String text(Object v) {
            return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : (String) v;
        }
    }
}
