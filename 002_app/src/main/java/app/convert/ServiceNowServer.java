package app.convert;

import app.connection.Logger;
import app.field.Form2;
import app.field.FormCache;
import app.field.FormField;
import app.mapping.Connection2;
import app.mapping.DataMappingDefinition;
import app.mapping.ServiceNowConnection;
import app.mapping.SettingsManager;
import app.mapping.VariableList;
import app.mapping.VariableProperty;
import app.model.ProcessResult;
import app.model.RecordEntry;
import app.model.RecordSet;
import expression.AssignmentExpression.DataType2;
import expression.Keyword2;
import expression.Keyword2.KeywordType;
import expression.Query;
import expression.Value2;
import expression.Variable;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A ServiceNow instance, reached through its SOAP direct web services (POST <url>/<table>.do?SOAP, basic auth) and
 * the scripted web services ITSM Bridge deploys. Tables, columns and choices are read from the dictionary tables
 * (sys_db_object, sys_dictionary, sys_choice); queries are encoded queries built by {@link SnowQualBuilder}.
 * Values are the instance's text values (date/times in UTC, booleans as "1"/"0"), journal fields are lists of
 * {@link JournalEntry}.
 * Column type numbers (FormField order): 1 string, 2 integer, 3 boolean, 4 date/time, 5 float, 6 decimal, 7 date,
 * 8 time, 9 reference, 10 other, 11 journal, 12 currency, 13 duration, 14 list, 15 image.
 */
public class ServiceNowServer extends BaseServer implements ApplicationServer {

    private static final String DEFAULT_APPLICATION = "{default}";
    private static final String GLOBAL_SCOPE = "global";
    private static final String CURRENT_APP_PREFERENCE = "apps.current_app";
    private static final int RETRY_COUNT = 3;
    private static final String[] TYPE_NAMES = {"", "String", "Integer", "True/False", "Date/Time", "Floating Point Number",
            "Decimal", "Date", "Time", "Reference", "Other", "Journal", "Currency", "Duration", "List", "Image"};

    private SOAPConnection connection = null;
    private String url = null;
    private String userName = null;
    private String password = null;
    private String originalScope = null;
    /** The web services read and write date/times in UTC */
    private final TimeZone timeZone = TimeZone.getTimeZone("UTC");
    private SimpleDateFormat dateTimeFormat2 = null;
    private SimpleDateFormat dateOnlyFormat2 = null;
    private SimpleDateFormat timeOnlyFormat2 = null;

    public ServiceNowServer(Logger log) {
        super(log);
    }

    /**
     * The value slot of a variable in an encoded query: the marker replaced by the value, the operator put before
     * it (and the one used for an empty value), and how a value is resolved (reference display values, labels)
     */
    public static class FieldQualifier {
        public final String table;
        public final String fieldName;
        public final String marker;
        public final Variable variable;
        public final String snowOperator;
        public final String nullOperator;
        public final DataType2 dataType;
        public String referenceForm = null;
        public String referenceField = null;
        public Map<String, String> labelMap = null;
        private boolean reference = false;
        private boolean displayLookup = false;

        public FieldQualifier(String table, String fieldName, String marker, Variable reader, String snowOperator, String nullOperator, DataType2 dataType) {
            this.table = table;
            this.fieldName = fieldName;
            this.marker = marker;
            this.variable = reader;
            this.snowOperator = snowOperator;
            this.nullOperator = nullOperator;
            this.dataType = dataType;
        }

        public boolean isReference() {
            return reference;
        }

        public void setReference(boolean reference) {
            this.reference = reference;
        }

        /** The value is a display value of this table's display field, resolved to its sys_id */
        public void setReferenceField(String form, String field) {
            referenceForm = form;
            referenceField = field;
            reference = true;
        }

        public void setLabelMap(Map<String, String> labelMap) {
            this.labelMap = labelMap;
        }

        public boolean isDisplayLookup() {
            return displayLookup;
        }

        public void setDisplayLookup(boolean displayLookup) {
            this.displayLookup = displayLookup;
        }
    }

    /**
     * One entry of a journal field (sys_journal_field)
     */
    public static class JournalEntry {
        public final String timestamp;
        public final String text;
        public final String user;
        public final String status;
        public final String title;

        public JournalEntry(String timestamp, String text, String user, String status) {
            this.timestamp = timestamp;
            this.text = text;
            this.user = user;
            this.status = status;
            this.title = String.format("%s - %s", timestamp, user);
        }
    }

    //region Session
    /**
     * Sets the instance and credentials; the first request shows whether they are right ({@link #testConnection()})
     */
    public void login(String url, String user, String pwd) throws Exception {
        close();
        this.url = url.trim().replaceAll("/+$", "");
        userName = user;
        password = pwd;
        connection = SOAPConnectionFactory.newInstance().createConnection();
    }

    /** Reads the user's own record: fails with the instance's answer (e.g. 401Unauthorized) */
    public void testConnection() throws Exception {
        readRows("sys_user", "user_name=" + userName, 0, 1);
    }

    @Override
    public void initConnection(Connection2 connectParameters) throws Exception {
        ServiceNowConnection snowConnection = (ServiceNowConnection) connectParameters;
        login(snowConnection.getEndpoint(), snowConnection.getUser(), snowConnection.getPassword());
        testConnection();
    }

    @Override
    public void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SOAPException ex) {
                log.logError(ex);
            }
        }
        connection = null;
    }

    @Override
    public boolean isConnected() {
        return connection != null;
    }
    //endregion

    //region SOAP
    /**
     * Sends a request to <url>/<target>.do?SOAP. Faults and transport errors go through {@link FaultResult}:
     * recoverable ones are retried, a timeout is a {@link ServerTimeoutException}, a transport failure that
     * persists a {@link ConnectionException}, an update of a missing record an {@link EntryException}
     */
    private SOAPMessage send(String target, SOAPMessage request) throws Exception {
        if (connection == null) {
            throw new Exception("ServiceNow Server not Connected");
        }
        request.getMimeHeaders().addHeader("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((userName + ":" + password).getBytes(StandardCharsets.UTF_8)));
        request.saveChanges();
        for (int attempt = 1; ; attempt++) {
            SOAPMessage response;
            try {
                response = connection.call(request, String.format("%s/%s.do?SOAP", url, target));
            } catch (SOAPException ex) {
                FaultResult fault = FaultResult.fromException(ex);
                if (fault.message.contains(FaultResult.MSG_READ_TIMEOUT_SUFFIX)) {
                    throw new ServerTimeoutException(this, ex);
                }
                if (fault.errorKind != FaultResult.ErrorKind.RECOVERABLE) {
                    throw new Exception(String.format("ServiceNow request failed [%s %s]%n%s", url, target, fault.message), ex);
                }
                if (attempt >= RETRY_COUNT) {
                    throw new ConnectionException(this, ex);
                }
                continue;
            }
            FaultResult fault = FaultResult.fromResponse(response);
            switch (fault.errorKind) {
                case NO_ERROR:
                    return response;
                case RECOVERABLE:
                    if (attempt < RETRY_COUNT) {
                        continue;
                    }
                    throw new Exception(fault.message);
                case MISSING_UPDATE_ENTRY:
                    throw new EntryException(fault.message, fault.sysId);
                default:
                    if (fault.message.contains(FaultResult.MSG_TIMEOUT_PREFIX)) {
                        throw new ServerTimeoutException(this, new Exception(fault.message));
                    }
                    throw new Exception(fault.message);
            }
        }
    }

    private static SOAPElement addOperation(SOAPElement parent, String operation, Map<String, String> parameters) throws SOAPException {
        SOAPElement op = parent.addChildElement(operation);
        for (Map.Entry<String, String> p : parameters.entrySet()) {
            op.addChildElement(p.getKey()).addTextNode(p.getValue());
        }
        return op;
    }

    /** Runs one operation of a web service */
    private SOAPMessage call(String target, String operation, Map<String, String> parameters) throws Exception {
        SOAPMessage request = MessageFactory.newInstance().createMessage();
        addOperation(request.getSOAPBody(), operation, parameters);
        return send(target, request);
    }

    private static Map<String, String> params(String... pairs) {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                map.put(pairs[i], pairs[i + 1]);
            }
        }
        return map;
    }

    /** The text of the first element of this name in the response, "" if there is none */
    private static String text(SOAPMessage response, String element) throws SOAPException {
        NodeList nodes = response.getSOAPBody().getElementsByTagName(element);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    /** The child elements of a node as name to text */
    private static Map<String, String> values(Node parent) {
        Map<String, String> values = new LinkedHashMap<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                values.put(n.getLocalName(), n.getTextContent());
            }
        }
        return values;
    }

    private static Node firstElement(Node parent) {
        Node n = parent.getFirstChild();
        while (n != null && !(n instanceof Element)) {
            n = n.getNextSibling();
        }
        return n;
    }
    //endregion

    //region Record reads
    /**
     * Runs one getRecords per query (null queries are skipped) in one request: at most limit records each, with
     * the columns the template (see {@link #buildFieldList}) leaves in. One getRecordsResponse per query
     */
    public SOAPMessage getRecords(String form, String[] encQueries, String template, int limit) throws Exception {
        SOAPMessage request = MessageFactory.newInstance().createMessage();
        for (String query : encQueries) {
            if (query != null) {
                addOperation(request.getSOAPBody(), "getRecords", params("__encoded_query", query,
                        "__exclude_columns", template.isEmpty() ? null : template, "__limit", Integer.toString(limit)));
            }
        }
        return send(form, request);
    }

    /**
     * Runs getRecords for the row window [first, first + max), ordered by orderBy (and orderByDesc) when given
     */
    public SOAPMessage getRecords(String table, String qual, String base, int first, int max, String orderBy, String orderByDesc) throws Exception {
        return call(table, "getRecords", params("__encoded_query", qual, "__exclude_columns", base == null || base.isEmpty() ? null : base,
                "__first_row", Integer.toString(first), "__last_row", Integer.toString(first + max),
                "__order_by", orderBy, "__order_by_desc", orderByDesc));
    }

    /**
     * The columns of a table that a read of these fields leaves out (__exclude_columns); sys_id is always read
     */
    public String buildFieldList(String form, List<String> fields) throws Exception {
        List<String> excluded = new ArrayList<>();
        for (String name : getSharedCache().getFieldNames(form)) {
            if (!fields.contains(name) && !name.equals("sys_id")) {
                excluded.add(name);
            }
        }
        return String.join(",", excluded);
    }

    /** The records of a row window as column name to text */
    private List<Map<String, String>> readRows(String table, String query, int first, int max) throws Exception {
        return rows(getRecords(table, query, null, first, max, null, null));
    }

    /** The records of a getRecords response */
    private static List<Map<String, String>> rows(SOAPMessage response) throws SOAPException {
        List<Map<String, String>> rows = new ArrayList<>();
        Node records = firstElement(response.getSOAPBody());
        for (Node n = records == null ? null : records.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                rows.add(values(n));
            }
        }
        return rows;
    }

    /** All matching records, read a page at a time */
    private List<Map<String, String>> readAll(String table, String query) throws Exception {
        List<Map<String, String>> rows = new ArrayList<>();
        List<Map<String, String>> page;
        do {
            page = readRows(table, query, rows.size(), getReadBatchSize());
            rows.addAll(page);
        } while (page.size() == getReadBatchSize());
        return rows;
    }

    /**
     * Reads a row window of the records matching an encoded query. Booleans read as "1"/"0", journal fields as
     * their entries (oldest first)
     */
    public RecordSet queryEntries(String table, String encQuery, int startIndex, int retrieveSize, LinkedHashMap<String, FormField> fields) throws Exception {
        List<String> fieldNames = new ArrayList<>(fields.keySet());
        List<Map<String, String>> rows = rows(getRecords(table, encQuery, buildFieldList(table, fieldNames), startIndex, retrieveSize, "sys_id", null));
        Map<String, List<JournalEntry>> journals = readJournals(fields, rows);
        RecordSet entries = new RecordSet(fieldNames, rows.size());
        for (Map<String, String> row : rows) {
            RecordEntry entry = new RecordEntry(fieldNames);
            int i = 0;
            for (FormField field : fields.values()) {
                String value = row.getOrDefault(field.getName(), "");
                switch (field.getDataType()) {
                    case 3:
                        entry.setValue(i++, value.isEmpty() ? value : value.equals("true") || value.equals("1") ? "1" : "0", 3);
                        break;
                    case 11:
                        List<JournalEntry> journal = journals.get(row.get("sys_id") + "." + field.getName());
                        entry.setValue(i++, journal == null ? new ArrayList<JournalEntry>() : journal, 11);
                        break;
                    default:
                        entry.setValue(i++, value, field.getDataType());
                }
            }
            entry.setEntryId(row.get("sys_id"));
            entries.putEntry(entry);
        }
        return entries;
    }

    /** The sys_journal_field entries of the journal fields of these records, by "sys_id.field" */
    private Map<String, List<JournalEntry>> readJournals(LinkedHashMap<String, FormField> fields, List<Map<String, String>> rows) throws Exception {
        Map<String, List<JournalEntry>> journals = new LinkedHashMap<>();
        List<String> journalFields = new ArrayList<>();
        for (FormField field : fields.values()) {
            if (field.getDataType() == 11) {
                journalFields.add(field.getName());
            }
        }
        if (journalFields.isEmpty() || rows.isEmpty()) {
            return journals;
        }
        List<String> ids = new ArrayList<>();
        for (Map<String, String> row : rows) {
            ids.add(row.get("sys_id"));
        }
        for (Map<String, String> j : readAll("sys_journal_field", String.format("element_idIN%s^elementIN%s^ORDERBYsys_created_on",
                String.join(",", ids), String.join(",", journalFields)))) {
            journals.computeIfAbsent(j.get("element_id") + "." + j.get("element"), k -> new ArrayList<>())
                    .add(new JournalEntry(j.get("sys_created_on"), j.get("value"), j.get("sys_created_by"), j.get("element")));
        }
        return journals;
    }

    private static String qualifierOf(QualificationResult qual) {
        if (qual == null) {
            return "";
        }
        Object q = qual.extra != null ? qual.extra : qual.serverQualifier;
        return q == null ? "" : q.toString();
    }

    @Override
    public RecordSet queryEntries(String formName, QualificationResult qual, int startIndex, int retrieveSize, LinkedHashMap<String, FormField> fields) throws Exception {
        return queryEntries(formName, qualifierOf(qual), startIndex, retrieveSize, fields);
    }

    @Override
    public RecordSet queryEntriesByIds(String formName, List<String> idList, int startIndex, int retrieveSize, LinkedHashMap<String, FormField> fields) throws Exception {
        List<String> ids = idList.subList(Integer.min(startIndex, idList.size()), Integer.min(startIndex + retrieveSize, idList.size()));
        return queryEntries(formName, "sys_idIN" + String.join(",", ids), 0, ids.size(), fields);
    }

    @Override
    public int countMatches(String form, QualificationResult qual) throws Exception {
        return Integer.parseInt(text(call(form, "aggregate", params("COUNT", "sys_id", "__encoded_query", qualifierOf(qual))), "COUNT"));
    }

    /** The sys_id of the first record whose field has this (display) value, or null */
    public String findSysId(String form, String field, String display) throws Exception {
        List<Map<String, String>> rows = readRows(form, field + "=" + display, 0, 1);
        return rows.isEmpty() ? null : rows.get(0).get("sys_id");
    }

    public boolean isSysId(String value) {
        return value != null && value.matches("[0-9a-f]{32}");
    }
    //endregion

    //region Writes
    private static Map<String, String> valuesOf(RecordEntry entry, List<FormField> fields) {
        Map<String, String> values = new LinkedHashMap<>();
        for (FormField field : fields) {
            app.model.FieldValue val = entry.getValue(field.getName());
            if (val != null) {
                values.put(field.getName(), val.toString());
            }
        }
        return values;
    }

    /** Inserts a record (with the entry's id as its sys_id when it has one); the entry takes the new sys_id */
    public String insertRecord(String table, RecordEntry entry, List<FormField> fields) throws Exception {
        Map<String, String> values = valuesOf(entry, fields);
        if (entry.getEntryId() != null) {
            values.put("sys_id", entry.getEntryId());
        }
        entry.setEntryId(text(call(table, "insert", values), "sys_id"));
        return entry.getEntryId();
    }

    /** Updates the entry's record; null when the record does not exist. Journal values are appended as entries */
    public String updateRecord(String table, RecordEntry entry, List<FormField> fields) throws Exception {
        Map<String, String> values = params("sys_id", entry.getEntryId());
        values.putAll(valuesOf(entry, fields));
        try {
            return text(call(table, "update", values), "sys_id");
        } catch (EntryException missing) {
            return null;
        }
    }

    public boolean deleteRecord(String table, String sysId) throws Exception {
        return text(call(table, "deleteRecord", params("sys_id", sysId)), "count").equals("1");
    }

    @Override
    public void deleteEntry(String form, String entryId) throws Exception {
        deleteRecord(form, entryId);
    }

    /**
     * Writes an entry: through the import set web service (form) with IMPORT_SET, which coalesces on the entry's
     * id; otherwise updates the entry's record, or inserts it when it has no id or its record is missing.
     * A server error marks the entry
     */
    @Override
    public ProcessResult.WriteState applyEntry(MigrateMethod method, String form, RecordEntry entry, List<FormField> fields) throws ConnectionException {
        try {
            if (usesImportSet(method)) {
                Map<String, String> values = valuesOf(entry, fields);
                if (entry.getEntryId() != null) {
                    values.put("u_sys_id", entry.getEntryId());
                }
                SOAPMessage response = call(form, "insert", values);
                String status = text(response, "status");
                entry.setEntryId(text(response, "sys_id"));
                if (status.equals("inserted")) {
                    entry.setWriteState(ProcessResult.WriteState.CREATED);
                } else if (status.equals("updated")) {
                    entry.setWriteState(ProcessResult.WriteState.UPDATED);
                } else if (status.equals("ignored") || status.equals("skipped")) {
                    // the transform left the record as it was (no field value changed)
                    entry.markSkipped(String.format("Import set row %s: %s", status, text(response, "status_message")));
                } else {
                    entry.markError(String.format("Import set row %s: %s", status, text(response, "status_message")));
                }
            } else if (entry.getEntryId() != null && updateRecord(form, entry, fields) != null) {
                entry.setWriteState(ProcessResult.WriteState.UPDATED);
            } else {
                insertRecord(form, entry, fields);
                entry.setWriteState(ProcessResult.WriteState.CREATED);
            }
        } catch (ConnectionException ex) {
            throw ex;
        } catch (Exception ex) {
            entry.markError(ex.getMessage());
        }
        return entry.getResult().getState();
    }

    /** Inserts the entries in one insertMultiple; each entry takes its sys_id */
    @Override
    public void batchInsert(List<RecordEntry> entries, TargetDescriptor target) throws Exception {
        SOAPMessage request = MessageFactory.newInstance().createMessage();
        SOAPElement op = request.getSOAPBody().addChildElement("insertMultiple");
        for (RecordEntry entry : entries) {
            addOperation(op, "record", valuesOf(entry, target.targetFields));
        }
        NodeList ids = send(target.targetName, request).getSOAPBody().getElementsByTagName("sys_id");
        for (int i = 0; i < ids.getLength() && i < entries.size(); i++) {
            entries.get(i).setEntryId(ids.item(i).getTextContent());
            entries.get(i).setWriteState(ProcessResult.WriteState.CREATED);
        }
    }

    /** With IMPORT_SET the records are written through the form's import set web service */
    @Override
    public TargetDescriptor createMigrationMapping(SettingsManager settings, MigrateMethod method, Form2 form, List<String> fieldNames) throws Exception {
        TargetDescriptor target = super.createMigrationMapping(settings, method, form, fieldNames);
        if (!usesImportSet(method)) {
            return target;
        }
        String importSetScope = ImportSetWebServices.resolveScope(this, settings.getImportSetApplication());
        String importSetName = ImportSetWebServices.ensureImportSetWebService(this, form.getName(), true, settings.isAllowImportSetWsCreation(), importSetScope);
        return new TargetDescriptor(importSetName, TargetDescriptor.TargetType.IMPORT_SET_FORM, target.targetFields);
    }

    public boolean usesImportSet(MigrateMethod method) {
        return method == MigrateMethod.IMPORT_SET;
    }
    //endregion

    //region Scripted web services
    /** Runs a scripted web service (GetAttachment) with an encoded query */
    public SOAPMessage invokeWebService(String webService, String query) throws Exception {
        return call(webService, "execute", params("query", query));
    }

    /**
     * Runs the migrate attachments web service for source and target ids (comma separated, pairwise); the image
     * fields of both lists are paired as source=target
     */
    public SOAPMessage migrateAttachments(String webService, String sourceTable, String sourceIds, String targetTable, String targetIds,
            boolean migrateAttachments, String sourceImageFields, String targetImageFields) throws Exception {
        String[] sourceImages = sourceImageFields.split(",");
        String[] targetImages = targetImageFields.split(",");
        List<String> images = new ArrayList<>();
        for (int i = 0; i < targetImages.length && i < sourceImages.length; i++) {
            if (!targetImages[i].isEmpty()) {
                images.add(sourceImages[i] + "=" + targetImages[i]);
            }
        }
        return call(webService, "execute", params("target_table", targetTable, "target_id", targetIds, "source_table", sourceTable,
                "source_id", sourceIds, "image_list", String.join(",", images), "migrate_attachments", Boolean.toString(migrateAttachments)));
    }

    /**
     * Creates or brings up to date the import set web service of a table (through the sync import set web service,
     * deployed first) and returns its name
     */
    public String resolveImportSetName(String currentScope, String formName, boolean includeBusinessRules, String importSetScope) throws Exception {
        String syncService = ScriptedWebServices.ensureSyncImportSetWebService(this, currentScope, true);
        String name = ImportSetWebServices.webServiceName(formName, includeBusinessRules, importSetScope);
        SOAPMessage response = call(syncService, "execute", params("table_name", formName, "import_ws_name", name, "scope", importSetScope,
                "run_business_rules", Boolean.toString(includeBusinessRules)));
        if (!text(response, "status").equals("COMPLETE")) {
            throw new Exception(String.format("The Import Set Web Service %s could not be synchronised%n%s", name, text(response, "status_msg")));
        }
        log.logMessage(text(response, "status_msg"), Logger.Level.INFO);
        return name;
    }
    //endregion

    //region Application scopes
    /** The scope (sys_scope.scope) of the application selected for the user, "global" when none is */
    public String getCurrentApplicationScope() throws Exception {
        List<Map<String, String>> prefs = readRows("sys_user_preference", String.format("user.user_name=%s^name=%s", userName, CURRENT_APP_PREFERENCE), 0, 1);
        if (prefs.isEmpty() || prefs.get(0).getOrDefault("value", "").isEmpty()) {
            return GLOBAL_SCOPE;
        }
        List<Map<String, String>> scopes = readRows("sys_scope", "sys_id=" + prefs.get(0).get("value"), 0, 1);
        return scopes.isEmpty() ? GLOBAL_SCOPE : scopes.get(0).get("scope");
    }

    /** Selects the application of this scope for the user; false when it already is */
    public boolean switchScope(String scope) throws Exception {
        if (scope == null || scope.equals(getCurrentApplicationScope())) {
            return false;
        }
        List<Map<String, String>> scopes = readRows("sys_scope", "scope=" + scope, 0, 1);
        if (scopes.isEmpty()) {
            throw new Exception(String.format("Application scope %s not found", scope));
        }
        List<Map<String, String>> prefs = readRows("sys_user_preference", String.format("user.user_name=%s^name=%s", userName, CURRENT_APP_PREFERENCE), 0, 1);
        if (prefs.isEmpty()) {
            String userId = readRows("sys_user", "user_name=" + userName, 0, 1).get(0).get("sys_id");
            call("sys_user_preference", "insert", params("user", userId, "name", CURRENT_APP_PREFERENCE, "value", scopes.get(0).get("sys_id")));
        } else {
            call("sys_user_preference", "update", params("sys_id", prefs.get(0).get("sys_id"), "value", scopes.get(0).get("sys_id")));
        }
        return true;
    }

    /** The scope of an application given by its scope or name */
    public String lookupScopePrefix(String application) throws Exception {
        List<Map<String, String>> scopes = readRows("sys_scope", String.format("scope=%s^ORname=%s", application, application), 0, 1);
        if (scopes.isEmpty()) {
            throw new Exception(String.format("Application %s not found", application));
        }
        return scopes.get(0).get("scope");
    }

    public boolean hasDifferentScope(ServiceNowServer other) throws Exception {
        return !getCurrentApplicationScope().equals(other.getCurrentApplicationScope());
    }

    public boolean matchScope(ServiceNowServer other) throws Exception {
        return switchScope(other.getCurrentApplicationScope());
    }

    /** {default} and the scopes of the active applications */
    @Override
    public List<String> getOptions() throws Exception {
        List<String> options = new ArrayList<>();
        options.add(DEFAULT_APPLICATION);
        for (Map<String, String> scope : readAll("sys_scope", "active=true^ORDERBYscope")) {
            options.add(scope.get("scope"));
        }
        return options;
    }

    @Override
    public boolean isValidOption(String option) throws Exception {
        return getOptions().contains(option);
    }

    @Override
    public String getDescription() throws Exception {
        return "Application";
    }

    @Override
    public boolean isAvailable() throws Exception {
        return isConnected();
    }

    /** Selects the application (a scope) unless it is {default}; the first change remembers the scope to reset to */
    @Override
    public boolean changeApplication(String option) throws Exception {
        if (option == null || option.isEmpty() || option.equals(DEFAULT_APPLICATION)) {
            return false;
        }
        String current = getCurrentApplicationScope();
        if (!switchScope(option)) {
            return false;
        }
        if (originalScope == null) {
            originalScope = current;
        }
        return true;
    }

    @Override
    public void resetApplicationValue() throws Exception {
        if (originalScope != null) {
            switchScope(originalScope);
            originalScope = null;
        }
    }

    /** The applications offered for import set web services */
    public static List<String> getImportSetApplications() {
        return new ArrayList<>(Arrays.asList(GLOBAL_SCOPE));
    }

    /** An import set application is global or an application scope (x_... or sn_...) */
    public static void validateApplication(String application) throws Exception {
        if (!application.equals(GLOBAL_SCOPE) && !application.matches("(x|sn)_[a-z0-9_]+")) {
            throw new Exception(String.format("%s is not an application scope", application));
        }
    }

    /** The prefix of import set tables in a scope: u in global, the scope otherwise */
    public static String importSetPrefix(String importSetScope) {
        return importSetScope == null || importSetScope.isEmpty() || importSetScope.equals(GLOBAL_SCOPE) ? "u" : importSetScope;
    }

    /** True when both servers are the same instance */
    public static boolean isSameInstance(BaseServer source, BaseServer target) {
        return ((ServiceNowServer) source).url.equalsIgnoreCase(((ServiceNowServer) target).url);
    }
    //endregion

    //region Tables and columns
    /** The tables of sys_db_object: Label, H_ID (sys_id), H_Subclass (the table extended) and "Extends: <label>" */
    @Override
    public Map<String, Form2> getForms() throws Exception {
        Map<String, Form2> forms = new TreeMap<>();
        Map<String, String> labels = new LinkedHashMap<>();
        List<Map<String, String>> tables = readAll("sys_db_object", "ORDERBYname");
        for (Map<String, String> t : tables) {
            labels.put(t.get("sys_id"), t.get("label"));
        }
        for (Map<String, String> t : tables) {
            Form2 form = new Form2(this, t.get("name"), "Table", null);
            form.putProperty(Form2.LABEL, t.get("label"));
            form.putProperty(Form2.HIDDEN_ID, t.get("sys_id"));
            String superClass = t.getOrDefault("super_class", "");
            if (!superClass.isEmpty()) {
                form.putProperty(Form2.HIDDEN_SUBCLASS, superClass);
                form.setDetail("Extends: " + labels.getOrDefault(superClass, superClass));
            }
            forms.put(form.getName(), form);
        }
        return forms;
    }

    /**
     * The columns of a table and of the tables it extends (sys_dictionary), with their choices (sys_choice)
     */
    @Override
    public Map<String, FormField> getFieldsByForm(String formName) throws Exception {
        List<String> lineage = new ArrayList<>();
        List<Map<String, String>> table = readRows("sys_db_object", "name=" + formName, 0, 1);
        while (!table.isEmpty() && !lineage.contains(table.get(0).get("name"))) {
            lineage.add(0, table.get(0).get("name"));
            String superClass = table.get(0).getOrDefault("super_class", "");
            table = superClass.isEmpty() ? new ArrayList<>() : readRows("sys_db_object", "sys_id=" + superClass, 0, 1);
        }
        String tables = String.join(",", lineage);
        List<Map<String, String>> dictionary = readAll("sys_dictionary", String.format("nameIN%s^elementISNOTEMPTY^active=true", tables));
        Map<String, FormField> fields = new LinkedHashMap<>();
        for (String t : lineage) {
            for (Map<String, String> d : dictionary) {
                if (d.get("name").equals(t)) {
                    fields.put(d.get("element"), toField(d));
                }
            }
        }
        for (Map<String, String> c : readAll("sys_choice", String.format("nameIN%s^inactive=false^ORDERBYsequence", tables))) {
            FormField field = fields.get(c.get("element"));
            if (field != null) {
                field.addChoice(c.get("value"), c.get("label"), field.getChoiceList().size());
            }
        }
        return fields;
    }

    private static FormField toField(Map<String, String> d) {
        String element = d.get("element");
        FormField field = new FormField(element, element, d.get("internal_type"), "true".equals(d.get("mandatory")));
        field.setLabel(d.get("column_label"), null);
        field.setDataType(typeOf(d.get("internal_type")));
        if (field.getDataType() == 1) {
            field.putProperty(FormField.MAX_LENGTH, d.get("max_length"));
        }
        field.putProperty(FormField.REFERENCE, d.get("reference"));
        field.putProperty(FormField.DEFAULT, d.get("default_value"));
        field.putProperty(FormField.HIDDEN_DISPLAY, "true".equals(d.get("display")) ? "Yes" : null);
        field.putProperty(FormField.HIDDEN_CUSTOM, element.startsWith("u_") ? "Yes" : null);
        field.setFixedValues("3".equals(d.get("choice")));
        return field;
    }

    private static int typeOf(String internalType) {
        switch (internalType == null ? "" : internalType) {
            case "string":
            case "translated_text":
            case "GUID":
            case "sys_class_name":
            case "email":
            case "url":
                return 1;
            case "integer":
            case "longint":
                return 2;
            case "boolean":
                return 3;
            case "glide_date_time":
            case "due_date":
                return 4;
            case "float":
                return 5;
            case "decimal":
                return 6;
            case "glide_date":
                return 7;
            case "glide_time":
                return 8;
            case "reference":
                return 9;
            case "journal":
            case "journal_input":
            case "journal_list":
                return 11;
            case "currency":
            case "price":
                return 12;
            case "glide_duration":
                return 13;
            case "glide_list":
                return 14;
            case "user_image":
                return 15;
            default:
                return 10;
        }
    }

    @Override
    public List<String> getFormTypes() {
        return Arrays.asList("Table");
    }

    @Override
    public List<String> getFieldTypeNames() {
        return Arrays.asList("", "boolean", "currency", "decimal", "float", "glide_date", "glide_date_time", "glide_duration", "glide_list",
                "glide_time", "GUID", "integer", "journal", "journal_input", "reference", "string", "user_image");
    }

    @Override
    public Set<String> getFieldNames(String formName) throws Exception {
        return new HashSet<>(getFieldsByForm(formName).keySet());
    }

    /** The sys_id column */
    @Override
    public FormField getKeyField(Form2 form) throws Exception {
        return form.getField("sys_id");
    }

    /** The display column: the one flagged display, else name, else number, else sys_id */
    @Override
    public FormField getDisplayField(Form2 form) throws Exception {
        for (FormField field : form.getAllFieldList()) {
            if (field.hasProperty(FormField.HIDDEN_DISPLAY)) {
                return field;
            }
        }
        for (String name : new String[]{"name", "number", "sys_id"}) {
            if (form.hasField(name)) {
                return form.getField(name);
            }
        }
        return null;
    }

    public FormField getDisplayField(String table) throws Exception {
        return getSharedCache().getDisplayField(table);
    }

    /** True for an image column of the table */
    public boolean isImageField(String form, String field) throws Exception {
        FormField column = getSharedCache().getField(form, field);
        return column != null && column.getDataType() == 15;
    }

    @Override
    public Set<String> getSystemFields(String form) throws Exception {
        Set<String> names = new HashSet<>();
        for (String name : getSharedCache().getFieldNames(form)) {
            if (name.startsWith("sys_")) {
                names.add(name);
            }
        }
        return names;
    }
    //endregion

    //region Qualifications
    @Override
    public QualificationResult buildQualification(String form, Map<String, VariableProperty> variableValues, String strQual) throws Exception {
        return SnowQualBuilder.buildQuery(getSharedCache(), variableValues, form, strQual);
    }

    @Override
    public QualificationResult buildQualificationFromDmd(String searchForm, DataMappingDefinition dmd, String strQual, boolean isTargetQuery) throws Exception {
        return SnowQualBuilder.buildDmdLookupQuery(dmd.getProject().getSourceServer().getSharedCache(), dmd.getProject().getTargetServer().getSharedCache(), searchForm, dmd, isTargetQuery, strQual);
    }

    @Override
    public QualificationResult buildQualificationShared(FormCache currentValueCache, String searchForm, String strQual, boolean isTargetQuery) throws Exception {
        return SnowQualBuilder.buildLookupQuery(isTargetQuery ? currentValueCache : getSharedCache(), isTargetQuery ? getSharedCache() : currentValueCache, searchForm, isTargetQuery, strQual);
    }

    @Override
    public VariableList resolveVariables(Map<String, FormField> currentFields, Query qual) throws Exception {
        return SnowQualBuilder.resolveVariables(getSharedCache(), currentFields, qual);
    }

    @Override
    public void addInclusionClause(QualificationResult baseQuery, ValueSetCursor inclusion, FormField valueSetField, boolean includeNULLs) throws Exception {
        baseQuery.extra = SnowQualBuilder.applyInclusion(baseQuery, inclusion, valueSetField.getName(), includeNULLs);
    }

    /** Encoded queries have no NOT */
    @Override
    public boolean supportsQualifier(QualifierSupport function) {
        return function != QualifierSupport.SUPPORT_QUALIFIER_NOT;
    }

    @Override
    public boolean isKeywordSupported(KeywordType type) {
        return type != KeywordType.TIME;
    }

    @Override
    public Value2 evaluateKeyword(Keyword2 keyword) throws Exception {
        switch (keyword.getKeywordType()) {
            case NULL:
                return new Value2();
            case TIMESTAMP:
                return new Value2(new Date(), DataType2.TIMESTAMP);
            case DATE:
                return new Value2(Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()), DataType2.DATE);
            case TRUE:
                return new Value2(Boolean.TRUE);
            case FALSE:
                return new Value2(Boolean.FALSE);
            default:
                return super.evaluateKeyword(keyword);
        }
    }
    //endregion

    //region Types and values
    public String getSqlTypeName(int dataType) {
        return dataType >= 0 && dataType < TYPE_NAMES.length ? TYPE_NAMES[dataType] : Integer.toString(dataType);
    }

    @Override
    public DataType2 getFieldDataType(String form, FormField field) {
        if (field.getName().equals("sys_id")) {
            return DataType2.SYSID;
        }
        switch (field.getDataType()) {
            case 2:
                return DataType2.INTEGER;
            case 3:
                return DataType2.BOOLEAN;
            case 4:
                return DataType2.TIMESTAMP;
            case 5:
            case 6:
                return DataType2.DECIMAL;
            case 7:
                return DataType2.DATE;
            case 8:
                return DataType2.TIME;
            case 9:
                return DataType2.SYSID;
            case 12:
                return DataType2.CURRENCY;
            case 14:
                return DataType2.SYSID_LIST;
            default:
                return DataType2.STRING;
        }
    }

    /** A text takes the type of the column it is written to */
    @Override
    public int getSqlType(DataType2 type, int targetDataType) {
        return type == DataType2.STRING ? targetDataType : sqlTypeOf(type);
    }

    @Override
    public int sqlTypeOf(DataType2 type) {
        switch (type) {
            case INTEGER:
            case ENUM:
                return 2;
            case BOOLEAN:
                return 3;
            case TIMESTAMP:
                return 4;
            case DECIMAL:
                return 6;
            case DATE:
                return 7;
            case TIME:
                return 8;
            case SYSID:
                return 9;
            case CURRENCY:
                return 12;
            case SYSID_LIST:
                return 14;
            default:
                return 1;
        }
    }

    /** A value of a record as an expression value */
    @Override
    public Value2 createFieldValue(String formName, String fieldName, app.model.FieldValue val) throws Exception {
        if (val == null || isNullValue(val.value)) {
            return new Value2();
        }
        String text = formatValue(null, val.value);
        switch (val.valueType) {
            case 2:
                long number = Long.parseLong(text);
                return number == (int) number ? new Value2((int) number) : new Value2(Double.valueOf(text));
            case 3:
                return new Value2(text.equals("1") || text.equals("true"));
            case 4:
            case 8:
                return new Value2(getDateTimeFormat().parse(text), val.valueType == 4 ? DataType2.TIMESTAMP : DataType2.TIME);
            case 5:
            case 6:
                return new Value2(Double.valueOf(text));
            case 7:
                return new Value2(dateOnlyFormat.parse(text), DataType2.DATE);
            default:
                return new Value2(text);
        }
    }

    /**
     * Reads a text as a value of a column type: integers and decimals as numbers, booleans as "1"/"0", date/times
     * from local time to UTC, dates and times checked
     */
    @Override
    public Object readTypedValue(String strValue, int dataType) throws Exception {
        if (strValue == null || strValue.isEmpty()) {
            return "";
        }
        switch (dataType) {
            case 2:
                return Long.toString(Long.parseLong(strValue.trim()));
            case 3:
                switch (strValue.trim().toLowerCase()) {
                    case "1":
                    case "true":
                    case "yes":
                        return "1";
                    case "0":
                    case "false":
                    case "no":
                        return "0";
                    default:
                        throw new Exception(String.format("%s is not a boolean value", strValue));
                }
            case 4:
                return getDateTimeFormat().format(dateTimeFormat.parse(strValue));
            case 5:
            case 6:
                return new BigDecimal(strValue.trim()).toPlainString();
            case 7:
                return dateOnlyFormat.format(dateOnlyFormat.parse(strValue));
            case 8:
                return timeOnlyFormat.format(timeOnlyFormat.parse(strValue));
            default:
                return strValue;
        }
    }

    @Override
    public Object readValue(String strValue, int dataType) throws Exception {
        return readTypedValue(strValue, dataType);
    }

    public String readValue(String strValue, DataType2 dataType) throws Exception {
        return (String) readTypedValue(strValue, sqlTypeOf(dataType));
    }

    /** Ids are written as they are */
    @Override
    public Object readRawValue(String strValue, int dataType) throws Exception {
        return strValue == null ? "" : strValue;
    }

    @Override
    public boolean isNullValue(Object value) {
        return value == null || (value instanceof String && ((String) value).isEmpty());
    }

    @Override
    public Object createNullValue() {
        return "";
    }

    @Override
    public Object lookupValue(String id) {
        return id;
    }

    /** A value as text: choices by label, journals as their entries */
    @Override
    @SuppressWarnings("unchecked")
    public String formatValue(FormField field, Object value) {
        if (isNullValue(value)) {
            return "";
        }
        if (value instanceof List) {
            return ToValueConverter.toJournalText((List<JournalEntry>) value);
        }
        String label = field == null ? null : field.getLabelForValue(value.toString());
        return label == null ? value.toString() : label;
    }

    public Date parseDate(String text) throws ParseException {
        return getDateTimeFormat().parse(text);
    }

    /** The offset of the instance's time zone from UTC in seconds */
    public long getUtcOffset() {
        return timeZone.getOffset(System.currentTimeMillis()) / 1000L;
    }

    public Date toLocalTime(Date utcDate) {
        return new Date(utcDate.getTime() + timeZone.getOffset(utcDate.getTime()));
    }

    public Date toUtcTime(Date localDate) {
        return new Date(localDate.getTime() - timeZone.getOffset(localDate.getTime()));
    }

    @Override
    public SimpleDateFormat getDateTimeFormat() {
        if (dateTimeFormat2 == null) {
            dateTimeFormat2 = createDateFormat("yyyy-MM-dd HH:mm:ss", true, false);
        }
        return dateTimeFormat2;
    }

    @Override
    public SimpleDateFormat getDateOnlyFormat() {
        if (dateOnlyFormat2 == null) {
            dateOnlyFormat2 = createDateFormat("yyyy-MM-dd", true, false);
        }
        return dateOnlyFormat2;
    }

    @Override
    public SimpleDateFormat getTimeOnlyFormat() {
        if (timeOnlyFormat2 == null) {
            timeOnlyFormat2 = createDateFormat("HH:mm:ss", true, false);
        }
        return timeOnlyFormat2;
    }
    //endregion

    //region Server description
    @Override
    public int getServerKind() {
        return 1;
    }

    @Override
    public String getServerName() {
        return SERVICE_NOW;
    }

    @Override
    public String getFormLabel() {
        return "Table";
    }

    @Override
    public String getFieldLabel() {
        return "Column";
    }

    @Override
    public String getServerAddress() {
        return url;
    }

    /** Records read at a time (a getRecords page) */
    @Override
    public int getReadBatchSize() {
        return 250;
    }

    /** Records written at a time */
    @Override
    public int getWriteBatchSize() {
        return 100;
    }

    /** Lookups run at a time (getRecords operations in one request) */
    @Override
    public int getLookupBatchSize() {
        return 50;
    }

    /** Scoped applications */
    @Override
    public boolean hasApplicationScopes() {
        return true;
    }

    /** Attachments migrate from a ServiceNow source */
    @Override
    public boolean isAttachmentSource() {
        return true;
    }

    /** Attachments migrate to a ServiceNow target */
    @Override
    public boolean isAttachmentTarget() {
        return true;
    }

    @Override
    public boolean showsCustomFlag() {
        return true;
    }

    @Override
    public boolean showsLabelColumn() {
        return true;
    }
    //endregion
}
