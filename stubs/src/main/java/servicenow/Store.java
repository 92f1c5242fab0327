// Stand-in for a ServiceNow instance's database: in-memory tables read at start from XML files in a data folder
// (ServiceNow "unload" format: every child element of the root is one record of the table it is named after).
// The dictionary (sys_db_object, sys_dictionary, sys_number) is read from the same tables. Writes stay in memory.
package servicenow;

import java.io.File;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class Store {
    static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    static final Set<String> JOURNAL_TYPES = Set.of("journal", "journal_input", "journal_list");
    static final Set<String> NUMERIC_TYPES = Set.of("integer", "longint", "decimal", "float", "currency", "price", "order_index");

    /** One record; {@code table} is the table it was inserted into (its sys_class_name). */
    static final class Row {
        final String table;
        final LinkedHashMap<String, String> values = new LinkedHashMap<>();
        Row(String table) { this.table = table; }
        String get(String field) { String v = values.get(field); return v == null ? "" : v; }
        String id() { return get("sys_id"); }
    }

    /** A column as described by sys_dictionary. */
    static final class Column {
        final String name, type, reference, defaultValue;
        final int maxLength;
        final boolean display;
        Column(String name, String type, String reference, String defaultValue, int maxLength, boolean display) {
            this.name = name; this.type = type; this.reference = reference; this.defaultValue = defaultValue;
            this.maxLength = maxLength; this.display = display;
        }
    }

    private final Map<String, List<Row>> tables = new LinkedHashMap<>();
    private final Map<String, Row> ids = new HashMap<>();

    static String now() { return TIMESTAMP.format(Instant.now()); }

    static String newSysId() { return UUID.randomUUID().toString().replace("-", ""); }

    /** Reads every *.xml file of the folder (sorted by name). */
    void load(File folder) throws Exception {
        File[] files = folder.listFiles((d, n) -> n.endsWith(".xml"));
        if (files == null) throw new IllegalArgumentException("Not a data folder: " + folder);
        Arrays.sort(files);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        for (File f : files) {
            Document doc = dbf.newDocumentBuilder().parse(f);
            for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling()) {
                if (!(n instanceof Element)) continue;
                Row row = new Row(n.getLocalName());
                for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
                    if (c instanceof Element) row.values.put(c.getLocalName(), c.getTextContent());
                if (row.id().isEmpty()) row.values.put("sys_id", newSysId());
                String ts = now();
                row.values.putIfAbsent("sys_created_on", ts);
                row.values.putIfAbsent("sys_updated_on", row.get("sys_created_on"));
                if (ids.containsKey(row.id())) delete(ids.get(row.id()));
                add(row);
            }
        }
    }

    private void add(Row row) {
        tables.computeIfAbsent(row.table, t -> new ArrayList<>()).add(row);
        ids.put(row.id(), row);
    }

    // ---------------------------------------------------------------- dictionary

    /** The sys_db_object record of a table, or null. */
    Row tableRecord(String table) {
        for (Row r : tables.getOrDefault("sys_db_object", List.of()))
            if (r.get("name").equals(table)) return r;
        return null;
    }

    boolean exists(String table) {
        return tableRecord(table) != null || tables.containsKey(table);
    }

    /** The tables from the root of the hierarchy down to {@code table}. */
    List<String> lineage(String table) {
        List<String> chain = new ArrayList<>();
        for (String t = table; t != null && !t.isEmpty() && !chain.contains(t); ) {
            chain.add(0, t);
            Row rec = tableRecord(t);
            Row parent = rec == null ? null : ids.get(rec.get("super_class"));
            t = parent == null ? null : parent.get("name");
        }
        return chain;
    }

    /** The table and every table that extends it. */
    Set<String> withDescendants(String table) {
        Set<String> names = new LinkedHashSet<>(tables.keySet());
        for (Row r : tables.getOrDefault("sys_db_object", List.of())) names.add(r.get("name"));
        Set<String> result = new LinkedHashSet<>();
        result.add(table);
        for (String n : names) if (lineage(n).contains(table)) result.add(n);
        return result;
    }

    /** Columns of a table (inherited first) from sys_dictionary; a table without entries gets its rows' fields. */
    LinkedHashMap<String, Column> schema(String table) {
        LinkedHashMap<String, Column> cols = new LinkedHashMap<>();
        List<Row> dict = tables.getOrDefault("sys_dictionary", List.of());
        for (String t : lineage(table)) {
            for (Row d : dict) {
                String element = d.get("element");
                if (!d.get("name").equals(t) || element.isEmpty() || d.get("active").equals("false")) continue;
                int max = 0;
                try { max = Integer.parseInt(d.get("max_length")); } catch (NumberFormatException ignored) { }
                cols.put(element, new Column(element, d.get("internal_type"), d.get("reference"), d.get("default_value"),
                        max, d.get("display").equals("true")));
            }
        }
        if (cols.isEmpty())
            for (Row r : rows(table))
                for (String f : r.values.keySet()) cols.putIfAbsent(f, new Column(f, "string", "", "", 0, false));
        return cols;
    }

    Column column(String table, String field) {
        return schema(table).get(field);
    }

    /** The display column: the one flagged display, else name, else number, else sys_id. */
    String displayColumn(String table) {
        Map<String, Column> cols = schema(table);
        for (Column c : cols.values()) if (c.display) return c.name;
        for (String n : new String[]{"name", "number"}) if (cols.containsKey(n)) return n;
        return "sys_id";
    }

    String displayValue(Row row) {
        return row == null ? "" : row.get(displayColumn(row.table));
    }

    // ---------------------------------------------------------------- reads

    /** Rows of the table and of the tables extending it, in insertion order. */
    List<Row> rows(String table) {
        List<Row> result = new ArrayList<>();
        for (String t : withDescendants(table)) result.addAll(tables.getOrDefault(t, List.of()));
        return result;
    }

    Row byId(String sysId) {
        return ids.get(sysId);
    }

    /** The record with this sys_id if it belongs to the table (or to a table extending it). */
    Row find(String table, String sysId) {
        Row r = ids.get(sysId);
        return r != null && lineage(r.table).contains(table) ? r : null;
    }

    /** First row of the table whose fields equal the given pairs (field, value, field, value...). */
    Row first(String table, String... pairs) {
        for (Row r : rows(table)) {
            boolean ok = true;
            for (int i = 0; i < pairs.length && ok; i += 2) ok = r.get(pairs[i]).equals(pairs[i + 1]);
            if (ok) return r;
        }
        return null;
    }

    // ---------------------------------------------------------------- writes

    Row insert(String table, Map<String, String> values, String user) {
        Row row = new Row(table);
        LinkedHashMap<String, Column> cols = schema(table);
        String ts = now();
        String sysId = values.getOrDefault("sys_id", "");
        if (ids.containsKey(sysId))
            throw new IllegalArgumentException("Unique Key violation detected by database (Duplicate entry '" + sysId + "' for key 'PRIMARY')");
        row.values.put("sys_id", sysId.isEmpty() ? newSysId() : sysId);
        for (Column c : cols.values())
            if (!c.defaultValue.isEmpty() && !c.defaultValue.startsWith("javascript:")) row.values.put(c.name, c.defaultValue);
            else if (c.type.equals("boolean")) row.values.put(c.name, "false");
        List<String[]> journal = assign(row, cols, values);
        if (cols.containsKey("number") && row.get("number").isEmpty()) row.values.put("number", nextNumber(table));
        if (cols.containsKey("sys_class_name")) row.values.put("sys_class_name", table);
        if (cols.containsKey("sys_scope") && row.get("sys_scope").isEmpty()) row.values.put("sys_scope", currentScope(user));
        row.values.put("sys_created_on", values.getOrDefault("sys_created_on", "").isEmpty() ? ts : values.get("sys_created_on"));
        row.values.put("sys_created_by", values.getOrDefault("sys_created_by", "").isEmpty() ? user : values.get("sys_created_by"));
        row.values.put("sys_updated_on", ts);
        row.values.put("sys_updated_by", user);
        row.values.put("sys_mod_count", "0");
        add(row);
        addJournal(row, journal, user);
        return row;
    }

    void update(Row row, Map<String, String> values, String user) {
        Map<String, String> changes = new LinkedHashMap<>(values);
        for (String f : List.of("sys_id", "sys_class_name", "sys_created_on", "sys_created_by", "sys_mod_count")) changes.remove(f);
        List<String[]> journal = assign(row, schema(row.table), changes);
        row.values.put("sys_updated_on", now());
        row.values.put("sys_updated_by", user);
        int count = 0;
        try { count = Integer.parseInt(row.get("sys_mod_count")); } catch (NumberFormatException ignored) { }
        row.values.put("sys_mod_count", String.valueOf(count + 1));
        addJournal(row, journal, user);
    }

    boolean delete(Row row) {
        if (ids.remove(row.id()) == null) return false;
        tables.get(row.table).remove(row);
        return true;
    }

    /** Copies values into the row: known columns only (unless the table has no dictionary), booleans as
     *  true/false, strings cut at max_length; journal fields are returned as entries rather than stored. */
    private List<String[]> assign(Row row, Map<String, Column> cols, Map<String, String> values) {
        List<String[]> journal = new ArrayList<>();
        boolean described = tableRecord(row.table) != null;
        for (Map.Entry<String, String> e : values.entrySet()) {
            String f = e.getKey(), v = e.getValue() == null ? "" : e.getValue();
            if (f.equals("sys_id")) continue;
            Column c = cols.get(f);
            if (c == null) {
                if (!described) row.values.put(f, v);
                continue;
            }
            if (JOURNAL_TYPES.contains(c.type)) {
                if (!v.isEmpty()) journal.add(new String[]{f, v});
                row.values.put(f, "");
            } else if (c.type.equals("boolean")) {
                row.values.put(f, toBoolean(v));
            } else if ((c.type.equals("string") || c.type.isEmpty()) && c.maxLength > 0 && v.length() > c.maxLength) {
                row.values.put(f, v.substring(0, c.maxLength));
            } else {
                row.values.put(f, v);
            }
        }
        return journal;
    }

    static String toBoolean(String v) {
        String s = v.trim().toLowerCase();
        return s.equals("1") || s.equals("true") || s.equals("yes") ? "true" : "false";
    }

    private void addJournal(Row row, List<String[]> entries, String user) {
        for (String[] e : entries) {
            Map<String, String> j = new LinkedHashMap<>();
            j.put("name", row.table);
            j.put("element_id", row.id());
            j.put("element", e[0]);
            j.put("value", e[1]);
            insert("sys_journal_field", j, user);
        }
    }

    /** Next number from sys_number (category = the table or an ancestor): prefix + zero padded counter. */
    private String nextNumber(String table) {
        List<String> chain = lineage(table);
        for (int i = chain.size() - 1; i >= 0; i--) {
            Row n = first("sys_number", "category", chain.get(i));
            if (n == null) continue;
            long next = Long.parseLong(n.get("number").isEmpty() ? "0" : n.get("number")) + 1;
            n.values.put("number", String.valueOf(next));
            int digits = n.get("maximum_digits").isEmpty() ? 7 : Integer.parseInt(n.get("maximum_digits"));
            return n.get("prefix") + String.format("%0" + digits + "d", next);
        }
        return "";
    }

    /** The application the user has selected (sys_user_preference apps.current_app), else the global scope. */
    String currentScope(String user) {
        Row u = first("sys_user", "user_name", user);
        Row pref = u == null ? null : first("sys_user_preference", "user", u.id(), "name", "apps.current_app");
        return pref == null || pref.get("value").isEmpty() ? "global" : pref.get("value");
    }
}
