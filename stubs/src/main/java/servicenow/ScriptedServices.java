// Stand-in for the server-side scripts of a ServiceNow instance: Java versions of the scripted web services ITSM Bridge
// deploys (GetAttachment, migrate_attachments, sync_import_set_ws; the JavaScript it stores in sys_web_service is not
// run), the import-set transform behind import-set web services, and the ecc_queue AttachmentCreator. All of them
// work on the in-memory tables of the Store.
package servicenow;

import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ScriptedServices {
    private static final int CHUNK = 49152;
    private static final String IMAGE_PREFIX = "ZZ_YY";

    private final Store store;

    ScriptedServices(Store store) {
        this.store = store;
    }

    /** Runs the service named by a sys_web_service record; returns the content of the execute response. */
    String execute(String wsName, Map<String, String> in, String user) {
        String base = wsName.replaceAll("_[0-9.]+$", "");
        if (base.endsWith("GetAttachment")) return getAttachment(in);
        if (base.endsWith("migrate_attachments")) return migrateAttachments(in, user);
        if (base.endsWith("sync_import_set_ws")) return syncImportSet(in, user);
        throw new StandInInstance.Fault("The stand-in has no implementation of the scripted web service " + wsName);
    }

    // ---------------------------------------------------------------- GetAttachment

    /** Inputs start_index, max_count, query (on sys_attachment); one attachment element per match. */
    private String getAttachment(Map<String, String> in) {
        int start = StandInInstance.number(in.get("start_index"), 0);
        int max = StandInInstance.number(in.get("max_count"), 1000);
        EncodedQuery q = new EncodedQuery(store, "sys_attachment", in.getOrDefault("query", ""));
        List<Store.Row> rows = new ArrayList<>();
        for (Store.Row r : store.rows("sys_attachment")) if (q.matches(r)) rows.add(r);
        rows.sort(q.comparator(List.of()));
        StringBuilder b = new StringBuilder("<attachments>");
        for (int i = Math.max(start, 0); i < rows.size() && i < (long) start + max; i++) {
            Store.Row a = rows.get(i);
            String data = "", error = "";
            try {
                byte[] content = content(a);
                data = Base64.getEncoder().encodeToString(content);
                if (content.length == 0 && !a.get("size_bytes").isEmpty() && !a.get("size_bytes").equals("0"))
                    error = "No attachment data found for " + a.id();
            } catch (IllegalArgumentException e) {
                error = "Attachment data of " + a.id() + " is not valid base64";
            }
            b.append("<attachment>");
            StandInInstance.leaf(b, "sys_attachment", a.id());
            StandInInstance.leaf(b, "data", data);
            StandInInstance.leaf(b, "error", error);
            b.append("</attachment>");
        }
        return b.append("</attachments>").toString();
    }

    /** The bytes of an attachment: its sys_attachment_doc rows (base64 chunks, uncompressed) by position. */
    private byte[] content(Store.Row attachment) {
        List<Store.Row> docs = new ArrayList<>();
        for (Store.Row d : store.rows("sys_attachment_doc")) if (d.get("sys_attachment").equals(attachment.id())) docs.add(d);
        docs.sort((x, y) -> Integer.compare(StandInInstance.number(x.get("position"), 0), StandInInstance.number(y.get("position"), 0)));
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (Store.Row d : docs) out.writeBytes(Base64.getMimeDecoder().decode(d.get("data")));
        return out.toByteArray();
    }

    private void writeContent(Store.Row attachment, byte[] data, String user) {
        for (Store.Row d : new ArrayList<>(store.rows("sys_attachment_doc")))
            if (d.get("sys_attachment").equals(attachment.id())) store.delete(d);
        for (int pos = 0, off = 0; off < data.length; pos++, off += CHUNK) {
            int len = Math.min(CHUNK, data.length - off);
            Map<String, String> doc = new LinkedHashMap<>();
            doc.put("sys_attachment", attachment.id());
            doc.put("position", String.valueOf(pos));
            doc.put("length", String.valueOf(len));
            doc.put("data", Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(data, off, off + len)));
            store.insert("sys_attachment_doc", doc, user);
        }
        Map<String, String> size = new LinkedHashMap<>();
        size.put("size_bytes", String.valueOf(data.length));
        store.update(attachment, size, user);
    }

    private Store.Row writeAttachment(String table, String tableSysId, String fileName, String contentType, byte[] data, String user) {
        Map<String, String> a = new LinkedHashMap<>();
        a.put("file_name", fileName);
        a.put("content_type", contentType);
        a.put("table_name", table);
        a.put("table_sys_id", tableSysId);
        a.put("compressed", "false");
        Store.Row row = store.insert("sys_attachment", a, user);
        writeContent(row, data, user);
        return row;
    }

    private List<Store.Row> attachments(String table, String sysId) {
        List<Store.Row> result = new ArrayList<>();
        for (Store.Row a : store.rows("sys_attachment"))
            if (a.get("table_name").equals(table) && a.get("table_sys_id").equals(sysId)) result.add(a);
        return result;
    }

    // ---------------------------------------------------------------- migrate_attachments

    /** Inputs source_table, source_id, target_table, target_id (id lists, comma separated, pairwise),
     *  migrate_attachments (true/false: copy the record's attachments) and image_list (comma separated
     *  source_field=target_field pairs, or one name for both: copy the image attachments, table ZZ_YY&lt;table&gt;). */
    private String migrateAttachments(Map<String, String> in, String user) {
        List<String> log = new ArrayList<>(), processed = new ArrayList<>();
        int created = 0, updated = 0, skipped = 0;
        String status = "COMPLETE", error = "";
        try {
            String sourceTable = in.getOrDefault("source_table", ""), targetTable = in.getOrDefault("target_table", "");
            List<String> sources = new ArrayList<>(StandInInstance.csv(in.get("source_id")));
            List<String> targets = new ArrayList<>(StandInInstance.csv(in.get("target_id")));
            if (sources.size() != targets.size())
                throw new IllegalArgumentException(String.format("%d source ids but %d target ids", sources.size(), targets.size()));
            boolean withAttachments = Store.toBoolean(in.getOrDefault("migrate_attachments", "false")).equals("true");
            List<String[]> images = new ArrayList<>();
            for (String item : StandInInstance.csv(in.get("image_list"))) {
                int eq = item.indexOf('=');
                images.add(eq < 0 ? new String[]{item, item} : new String[]{item.substring(0, eq).trim(), item.substring(eq + 1).trim()});
            }
            for (int i = 0; i < targets.size(); i++) {
                String src = sources.get(i), tgt = targets.get(i);
                if (store.find(targetTable, tgt) == null) throw new IllegalArgumentException("Target record not found: " + targetTable + " " + tgt);
                if (withAttachments) {
                    List<Store.Row> existing = attachments(targetTable, tgt);
                    for (Store.Row a : attachments(sourceTable, src)) {
                        boolean present = false;
                        for (Store.Row e : existing)
                            present |= e.get("file_name").equals(a.get("file_name")) && e.get("size_bytes").equals(a.get("size_bytes"));
                        if (present) {
                            skipped++;
                            log.add(String.format("Skipped %s: already on %s %s", a.get("file_name"), targetTable, tgt));
                        } else {
                            writeAttachment(targetTable, tgt, a.get("file_name"), a.get("content_type"), content(a), user);
                            created++;
                            log.add(String.format("Copied %s from %s %s to %s %s", a.get("file_name"), sourceTable, src, targetTable, tgt));
                        }
                    }
                }
                for (String[] image : images) {
                    Store.Row a = store.first("sys_attachment", "table_name", IMAGE_PREFIX + sourceTable, "table_sys_id", src, "file_name", image[0]);
                    if (a == null) continue;
                    Store.Row e = store.first("sys_attachment", "table_name", IMAGE_PREFIX + targetTable, "table_sys_id", tgt, "file_name", image[1]);
                    if (e != null) {
                        Map<String, String> type = new LinkedHashMap<>();
                        type.put("content_type", a.get("content_type"));
                        store.update(e, type, user);
                        writeContent(e, content(a), user);
                        updated++;
                        log.add(String.format("Replaced image %s of %s %s", image[1], targetTable, tgt));
                    } else {
                        writeAttachment(IMAGE_PREFIX + targetTable, tgt, image[1], a.get("content_type"), content(a), user);
                        created++;
                        log.add(String.format("Copied image %s to %s of %s %s", image[0], image[1], targetTable, tgt));
                    }
                }
                processed.add(tgt);
            }
        } catch (IllegalArgumentException e) {
            status = "ERROR";
            error = e.getMessage();
            log.add("ERROR: " + error);
        }
        StringBuilder b = new StringBuilder();
        StandInInstance.leaf(b, "status", status);
        StandInInstance.leaf(b, "error_msg", error);
        StandInInstance.leaf(b, "create_count", String.valueOf(created));
        StandInInstance.leaf(b, "update_count", String.valueOf(updated));
        StandInInstance.leaf(b, "skip_count", String.valueOf(skipped));
        StandInInstance.leaf(b, "log_messages", String.join("\n", log));
        StandInInstance.leaf(b, "log_entries", String.join("\n", log));
        StandInInstance.leaf(b, "processed_target_list", String.join(",", processed));
        return b.toString();
    }

    // ---------------------------------------------------------------- sync_import_set_ws and import sets

    /** Inputs table_name, import_ws_name, scope, run_business_rules. Creates or brings up to date the import set
     *  table import_ws_name (extends sys_import_set_row; one column per target column, same names, plus u_sys_id),
     *  its transform map (sys_transform_map) and field maps (sys_transform_entry, u_sys_id to sys_id coalescing). */
    private String syncImportSet(Map<String, String> in, String user) {
        List<String> log = new ArrayList<>();
        String status = "COMPLETE", message, wsId = "";
        try {
            String target = in.getOrDefault("table_name", ""), ws = in.getOrDefault("import_ws_name", "");
            if (!store.exists(target)) throw new IllegalArgumentException("Target table does not exist: " + target);
            if (ws.isEmpty()) throw new IllegalArgumentException("No import web service name given");
            Store.Row scopeRow = store.first("sys_scope", "scope", in.getOrDefault("scope", ""));
            String scope = scopeRow == null ? "global" : scopeRow.id();
            Store.Row table = store.tableRecord(ws);
            boolean createdTable = table == null;
            if (createdTable) {
                Store.Row base = store.tableRecord("sys_import_set_row");
                Store.Row targetRecord = store.tableRecord(target);
                table = store.insert("sys_db_object", map("name", ws, "label", (targetRecord == null ? target : targetRecord.get("label")) + " Import",
                        "super_class", base == null ? "" : base.id(), "sys_scope", scope), user);
                log.add("Created import set table " + ws);
            }
            wsId = table.id();
            Map<String, Store.Column> have = store.schema(ws);
            List<String[]> columns = new ArrayList<>();
            columns.add(new String[]{"u_sys_id", "sys_id", "GUID", "32"});
            for (Store.Column c : store.schema(target).values())
                if (!c.name.startsWith("sys_")) columns.add(new String[]{c.name, c.name, c.type, String.valueOf(c.maxLength)});
            int added = 0;
            for (String[] c : columns) {
                if (have.containsKey(c[0])) continue;
                String type = c[2].equals("reference") || Store.JOURNAL_TYPES.contains(c[2]) ? "string" : c[2];
                store.insert("sys_dictionary", map("name", ws, "element", c[0], "column_label", c[0], "internal_type", type,
                        "max_length", type.equals("string") ? "4000" : c[3], "active", "true", "sys_scope", scope), user);
                added++;
            }
            Store.Row transform = store.first("sys_transform_map", "source_table", ws);
            String rules = Store.toBoolean(in.getOrDefault("run_business_rules", "true"));
            if (transform == null) {
                transform = store.insert("sys_transform_map", map("name", ws, "source_table", ws, "target_table", target,
                        "run_business_rules", rules, "active", "true", "sys_scope", scope), user);
                log.add("Created transform map " + ws + " to " + target);
            } else {
                store.update(transform, map("target_table", target, "run_business_rules", rules, "active", "true"), user);
            }
            for (String[] c : columns)
                if (store.first("sys_transform_entry", "map", transform.id(), "source_field", c[0]) == null)
                    store.insert("sys_transform_entry", map("map", transform.id(), "source_table", ws, "source_field", c[0],
                            "target_table", target, "target_field", c[1], "coalesce", String.valueOf(c[0].equals("u_sys_id")),
                            "sys_scope", scope), user);
            log.add(String.format("%d columns added to %s", added, ws));
            message = String.format("Import set web service %s %s for %s", ws, createdTable ? "created" : "synchronised", target);
        } catch (IllegalArgumentException e) {
            status = "ERROR";
            message = e.getMessage();
            log.add("ERROR: " + message);
        }
        StringBuilder b = new StringBuilder();
        StandInInstance.leaf(b, "status", status);
        StandInInstance.leaf(b, "status_msg", message);
        StandInInstance.leaf(b, "log_messages", String.join("\n", log));
        StandInInstance.leaf(b, "import_ws_id", wsId);
        return b.toString();
    }

    /** insert on an import set web service: stores the row in the import set table, then transforms it with the
     *  field maps (non-empty values only; coalesce fields pick the target record to update, else a record is inserted;
     *  a record that already holds the values is left as it is and the row ignored). */
    String importInsert(Store.Row transform, Map<String, String> values, String user) {
        String importTable = transform.get("source_table"), target = transform.get("target_table");
        Map<String, String> staged = new LinkedHashMap<>(values);
        if (staged.containsKey("sys_id") && !staged.containsKey("u_sys_id")) staged.put("u_sys_id", staged.remove("sys_id"));
        staged.remove("sys_id");
        Store.Row row = store.insert(importTable, staged, user);
        Map<String, String> out = new LinkedHashMap<>(), key = new LinkedHashMap<>();
        for (Store.Row e : store.rows("sys_transform_entry")) {
            if (!e.get("map").equals(transform.id())) continue;
            String v = row.get(e.get("source_field"));
            if (v.isEmpty()) continue;
            out.put(e.get("target_field"), v);
            if (e.get("coalesce").equals("true")) key.put(e.get("target_field"), v);
        }
        Store.Row match = null;
        if (!key.isEmpty())
            for (Store.Row r : store.rows(target)) {
                boolean all = true;
                for (Map.Entry<String, String> k : key.entrySet()) all &= r.get(k.getKey()).equals(k.getValue());
                if (all) { match = r; break; }
            }
        String state;
        boolean unchanged = match != null;
        if (match != null) for (Map.Entry<String, String> o : out.entrySet()) unchanged &= match.get(o.getKey()).equals(o.getValue());
        if (unchanged) {
            state = "ignored";
        } else if (match != null) {
            store.update(match, out, user);
            state = "updated";
        } else {
            match = store.insert(target, out, user);
            state = "inserted";
        }
        store.update(row, map("sys_import_state", state, "sys_target_table", target, "sys_target_sys_id", match.id(),
                "sys_transform_map", transform.id()), user);
        StringBuilder b = new StringBuilder();
        StandInInstance.leaf(b, "sys_id", match.id());
        StandInInstance.leaf(b, "table", target);
        String display = store.displayColumn(target);
        StandInInstance.leaf(b, "display_name", display);
        StandInInstance.leaf(b, "display_value", match.get(display));
        StandInInstance.leaf(b, "status", state);
        StandInInstance.leaf(b, "status_message", unchanged ? "No field values changed" : "");
        return b.toString();
    }

    // ---------------------------------------------------------------- ecc_queue AttachmentCreator

    /** An ecc_queue record with agent and topic AttachmentCreator, name "file:content type", source
     *  "table:sys_id" and a base64 payload becomes an attachment of that record (state processed, else error). */
    void eccQueueInserted(Store.Row row, String user) {
        if (!row.get("agent").equals("AttachmentCreator") || !row.get("topic").equals("AttachmentCreator")) return;
        String name = row.get("name"), source = row.get("source");
        int colon = name.lastIndexOf(':'), sep = source.indexOf(':');
        Map<String, String> result = new LinkedHashMap<>();
        result.put("queue", "input");
        try {
            if (sep < 0) throw new IllegalArgumentException("source must be <table>:<sys_id>: " + source);
            String table = source.substring(0, sep), id = source.substring(sep + 1);
            String recordTable = table.startsWith(IMAGE_PREFIX) ? table.substring(IMAGE_PREFIX.length()) : table;
            if (store.find(recordTable, id) == null) throw new IllegalArgumentException("Record not found: " + source);
            byte[] data = Base64.getMimeDecoder().decode(row.get("payload"));
            writeAttachment(table, id, colon < 0 ? name : name.substring(0, colon), colon < 0 ? "" : name.substring(colon + 1), data, user);
            result.put("state", "processed");
        } catch (IllegalArgumentException e) {
            result.put("state", "error");
            result.put("error_string", e.getMessage());
        }
        store.update(row, result, user);
    }

    private static Map<String, String> map(String... pairs) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put(pairs[i], pairs[i + 1]);
        return m;
    }
}
