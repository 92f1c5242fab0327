// Stand-in for a ServiceNow instance as ITSM Bridge sees it: an HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver)
// that answers SOAP 1.1 with HTTP basic auth checked against sys_user. It serves the direct table web services
// (POST /<table>.do?SOAP: getRecords, get, getKeys, aggregate, insert, insertMultiple, update, deleteRecord) over
// in-memory tables read from XML files in a data folder (writes stay in memory), the scripted web services the
// project deploys (POST /<web service name>.do?SOAP, operation execute) and import-set web services.
package servicenow;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class StandInInstance {
    static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    /** getRecords returns at most this many rows unless __limit or __last_row says otherwise (as ServiceNow does). */
    static final int DEFAULT_ROW_LIMIT = 250;

    /** A SOAP Fault with this faultstring. */
    static final class Fault extends RuntimeException {
        private static final long serialVersionUID = 1L;
        Fault(String message) { super(message); }
    }

    private final Store store = new Store();
    private final ScriptedServices scripts = new ScriptedServices(store);
    private final HttpServer server;
    private final ExecutorService executor;

    private StandInInstance(int port, File dataFolder) throws IOException {
        try {
            store.load(dataFolder);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot read the data folder " + dataFolder + ": " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "servicenow-stand-in"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts an instance on 127.0.0.1 at the port (0 picks a free one) with the tables of the data folder. */
    public static StandInInstance start(int port, File dataFolder) throws IOException {
        return new StandInInstance(port, dataFolder);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The instance URL, e.g. http://127.0.0.1:8085 */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java -cp stubs.jar servicenow.StandInInstance <port> <data folder>");
            System.exit(2);
        }
        StandInInstance instance = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("ServiceNow stand-in listening on " + instance.getUrl() + " with data from " + args[1]);
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String user = authenticate(ex);
            if (user == null) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Service-now\"");
                send(ex, 401, "text/html", "<html><body>User Not Authenticated</body></html>");
                return;
            }
            String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
            Map<String, String> query = queryParameters(ex.getRequestURI().getRawQuery());
            if (!ex.getRequestMethod().equals("POST") || !path.endsWith(".do") || !query.containsKey("SOAP")) {
                send(ex, 404, "text/html", "<html><body>This stand-in serves only POST /&lt;name&gt;.do?SOAP</body></html>");
                return;
            }
            String target = path.substring(1, path.length() - 3);
            String displayValue = query.getOrDefault("displayvalue", "false").toLowerCase();
            byte[] request = ex.getRequestBody().readAllBytes();
            StringBuilder out = new StringBuilder();
            try {
                List<Element> operations = operations(request);
                synchronized (store) {
                    for (Element op : operations) out.append(dispatch(target, op, user, displayValue));
                }
            } catch (Fault f) {
                out.setLength(0);
                out.append("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>").append(esc(f.getMessage()))
                   .append("</faultstring></SOAP-ENV:Fault>");
                send(ex, 500, "text/xml; charset=utf-8", envelope(out));
                return;
            }
            send(ex, 200, "text/xml; charset=utf-8", envelope(out));
        } catch (RuntimeException e) {
            String msg = e.getMessage() == null ? e.toString() : e.getMessage();
            send(ex, 500, "text/xml; charset=utf-8", envelope(new StringBuilder("<SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode><faultstring>")
                    .append(esc(msg)).append("</faultstring></SOAP-ENV:Fault>")));
        }
    }

    /** The user name if the Basic credentials match an active sys_user (user_name, user_password), else null. */
    private String authenticate(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        String decoded;
        try {
            decoded = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) return null;
        String name = decoded.substring(0, colon), password = decoded.substring(colon + 1);
        synchronized (store) {
            Store.Row u = store.first("sys_user", "user_name", name);
            boolean ok = u != null && u.get("user_password").equals(password) && !u.get("active").equals("false")
                    && !u.get("locked_out").equals("true");
            return ok ? name : null;
        }
    }

    private static Map<String, String> queryParameters(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            result.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return result;
    }

    private static void send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    // ---------------------------------------------------------------- SOAP

    /** The element children of the SOAP Body: one operation each (several getRecords may share one request). */
    private static List<Element> operations(byte[] request) {
        Document doc;
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            javax.xml.parsers.DocumentBuilder db = dbf.newDocumentBuilder();
            db.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
            doc = db.parse(new ByteArrayInputStream(request));
        } catch (Exception e) {
            throw new Fault("Unable to parse SOAP document");
        }
        Element body = null;
        for (Element c : children(doc.getDocumentElement()))
            if (c.getLocalName().equals("Body") && SOAP_ENV.equals(c.getNamespaceURI())) body = c;
        if (body == null || !doc.getDocumentElement().getLocalName().equals("Envelope"))
            throw new Fault("Unable to parse SOAP document");
        return children(body);
    }

    static List<Element> children(Element e) {
        List<Element> result = new ArrayList<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element) result.add((Element) n);
        return result;
    }

    /** The parameters of an operation: child element local name to text. */
    static Map<String, String> parameters(Element op) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Element c : children(op)) result.putIfAbsent(c.getLocalName(), c.getTextContent());
        return result;
    }

    private static String envelope(CharSequence body) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV=\"" + SOAP_ENV
                + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default: if (c >= 0x20 || c == '\n' || c == '\r' || c == '\t') b.append(c);
            }
        }
        return b.toString();
    }

    static void leaf(StringBuilder b, String name, String value) {
        b.append('<').append(name).append('>').append(esc(value == null ? "" : value)).append("</").append(name).append('>');
    }

    // ---------------------------------------------------------------- operations

    private String dispatch(String target, Element op, String user, String displayValue) {
        String name = op.getLocalName();
        Map<String, String> p = parameters(op);
        Store.Row map = store.first("sys_transform_map", "source_table", target);
        if (map != null && !map.get("active").equals("false") && (name.equals("insert") || name.equals("insertMultiple"))) {
            if (name.equals("insert")) return "<insertResponse>" + scripts.importInsert(map, p, user) + "</insertResponse>";
            StringBuilder b = new StringBuilder("<insertMultipleResponse>");
            for (Element record : children(op))
                b.append("<insertResponse>").append(scripts.importInsert(map, parameters(record), user)).append("</insertResponse>");
            return b.append("</insertMultipleResponse>").toString();
        }
        Store.Row ws = store.first("sys_web_service", "name", target);
        if (ws != null) {
            if (!ws.get("active").equals("true")) throw new Fault("Web service is not active: " + target);
            if (!name.equals(ws.get("function_name"))) throw new Fault("Web service " + target + " has no function " + name);
            return "<" + name + "Response>" + scripts.execute(target, p, user) + "</" + name + "Response>";
        }
        if (!store.exists(target)) throw new Fault("Invalid table name or web service: " + target);
        try {
            switch (name) {
                case "getRecords": return getRecords(target, p, displayValue);
                case "get": return get(target, p, displayValue);
                case "getKeys": return getKeys(target, p);
                case "aggregate": return aggregate(target, p);
                case "insert": return "<insertResponse>" + insert(target, p, user) + "</insertResponse>";
                case "insertMultiple": {
                    StringBuilder b = new StringBuilder("<insertMultipleResponse>");
                    for (Element record : children(op))
                        b.append("<insertResponse>").append(insert(target, parameters(record), user)).append("</insertResponse>");
                    return b.append("</insertMultipleResponse>").toString();
                }
                case "update": return update(target, p, user);
                case "deleteRecord": return deleteRecord(target, p);
                default: throw new Fault("Unsupported operation " + name + " on " + target);
            }
        } catch (IllegalArgumentException e) {
            throw new Fault(e.getMessage());
        }
    }

    private String getRecords(String table, Map<String, String> p, String displayValue) {
        Map<String, Store.Column> cols = store.schema(table);
        Set<String> exclude = csv(p.get("__exclude_columns"));
        StringBuilder b = new StringBuilder("<getRecordsResponse>");
        for (Store.Row r : select(table, p, true)) {
            b.append("<getRecordsResult>");
            writeRecord(b, cols, r, exclude, displayValue);
            b.append("</getRecordsResult>");
        }
        return b.append("</getRecordsResponse>").toString();
    }

    private String get(String table, Map<String, String> p, String displayValue) {
        StringBuilder b = new StringBuilder("<getResponse>");
        Store.Row r = store.find(table, p.getOrDefault("sys_id", ""));
        if (r != null) writeRecord(b, store.schema(table), r, csv(p.get("__exclude_columns")), displayValue);
        return b.append("</getResponse>").toString();
    }

    private String getKeys(String table, Map<String, String> p) {
        List<Store.Row> rows = select(table, p, false);
        List<String> keys = new ArrayList<>();
        for (Store.Row r : rows) keys.add(r.id());
        StringBuilder b = new StringBuilder("<getKeysResponse>");
        leaf(b, "sys_id", String.join(",", keys));
        leaf(b, "count", String.valueOf(keys.size()));
        return b.append("</getKeysResponse>").toString();
    }

    /** COUNT of the matching rows (the element's text, a field name, is not needed for a row count). */
    private String aggregate(String table, Map<String, String> p) {
        Map<String, String> filter = new LinkedHashMap<>(p);
        boolean count = filter.remove("COUNT") != null;
        if (!count) throw new Fault("The stand-in's aggregate supports COUNT only");
        StringBuilder b = new StringBuilder("<aggregateResponse><aggregateResult>");
        leaf(b, "COUNT", String.valueOf(select(table, filter, false).size()));
        return b.append("</aggregateResult></aggregateResponse>").toString();
    }

    private String insert(String table, Map<String, String> p, String user) {
        Store.Row row = store.insert(table, fields(p), user);
        if (table.equals("ecc_queue")) scripts.eccQueueInserted(row, user);
        StringBuilder b = new StringBuilder();
        leaf(b, "sys_id", row.id());
        String display = store.displayColumn(table);
        if (!display.equals("sys_id")) leaf(b, display, row.get(display));
        return b.toString();
    }

    private String update(String table, Map<String, String> p, String user) {
        String id = p.getOrDefault("sys_id", "");
        Store.Row row = store.find(table, id);
        if (row == null) throw new Fault("Web service update called for a missing record: " + id);
        store.update(row, fields(p), user);
        StringBuilder b = new StringBuilder("<updateResponse>");
        leaf(b, "sys_id", id);
        return b.append("</updateResponse>").toString();
    }

    private String deleteRecord(String table, Map<String, String> p) {
        Store.Row row = store.find(table, p.getOrDefault("sys_id", ""));
        StringBuilder b = new StringBuilder("<deleteRecordResponse>");
        leaf(b, "count", row != null && store.delete(row) ? "1" : "0");
        return b.append("</deleteRecordResponse>").toString();
    }

    /** The matching rows: __encoded_query plus the non-empty field elements, ordered (ORDERBY..., __order_by,
     *  __order_by_desc), then the window [__first_row, __last_row) cut to __limit rows. */
    private List<Store.Row> select(String table, Map<String, String> p, boolean defaultLimit) {
        EncodedQuery q = new EncodedQuery(store, table, p.get("__encoded_query"));
        for (Map.Entry<String, String> e : fields(p).entrySet())
            if (!e.getValue().isEmpty()) q.andEquals(e.getKey(), e.getValue());
        List<Store.Row> rows = new ArrayList<>();
        for (Store.Row r : store.rows(table)) if (q.matches(r)) rows.add(r);
        List<String[]> order = new ArrayList<>();
        for (String f : csv(p.get("__order_by"))) order.add(new String[]{f, "asc"});
        for (String f : csv(p.get("__order_by_desc"))) order.add(new String[]{f, "desc"});
        rows.sort(q.comparator(order));
        int first = Math.min(number(p.get("__first_row"), 0), rows.size());
        int last = Math.max(first, Math.min(number(p.get("__last_row"), rows.size()), rows.size()));
        boolean unlimited = !defaultLimit || !blank(p.get("__last_row"));
        int limit = number(p.get("__limit"), unlimited ? Integer.MAX_VALUE : DEFAULT_ROW_LIMIT);
        return new ArrayList<>(rows.subList(first, (int) Math.min(last, (long) first + Math.max(limit, 0))));
    }

    private void writeRecord(StringBuilder b, Map<String, Store.Column> cols, Store.Row r, Set<String> exclude, String displayValue) {
        for (Store.Column c : cols.values()) {
            if (c.type.startsWith("password") || exclude.contains(c.name)) continue;
            String v = r.get(c.name);
            boolean reference = c.type.equals("reference");
            leaf(b, c.name, reference && displayValue.equals("true") ? store.displayValue(store.byId(v)) : v);
            if (reference && displayValue.equals("all")) leaf(b, "dv_" + c.name, store.displayValue(store.byId(v)));
        }
    }

    /** The parameters that are fields (not __ options). */
    private static Map<String, String> fields(Map<String, String> p) {
        Map<String, String> result = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : p.entrySet()) if (!e.getKey().startsWith("__")) result.put(e.getKey(), e.getValue());
        return result;
    }

    static Set<String> csv(String s) {
        Set<String> result = new LinkedHashSet<>();
        if (s != null) for (String item : s.split(",")) if (!item.isBlank()) result.add(item.trim());
        return result;
    }

    static int number(String s, int fallback) {
        if (blank(s)) return fallback;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new Fault("Not a number: " + s);
        }
    }

    private static boolean blank(String s) {
        return s == null || s.isBlank();
    }
}
