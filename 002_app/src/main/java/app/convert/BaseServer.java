package app.convert;

import app.connection.Logger;
import app.connection.LoggerProvider;
import app.field.Form2;
import app.field.FormCache;
import app.field.FormField;
import app.mapping.Connection2;
import app.mapping.DataMappingDefinition;
import app.mapping.FieldMapping;
import app.mapping.SettingsManager;
import app.mapping.VariableList;
import app.mapping.VariableProperty;
import app.model.ProcessResult;
import app.model.RecordEntry;
import app.model.RecordSet;
import expression.AssignmentExpression;
import expression.AssignmentExpression.DataType2;
import expression.Keyword2;
import expression.Keyword2.KeywordType;
import expression.Query;
import expression.Value2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Currency;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javafx.util.Callback;

/**
 * A connection to a server of one kind (0 = Remedy, 1 = ServiceNow, 2 = Oracle database): its forms and fields,
 * queries, value conversion and writes. Each server owns a shared {@link FormCache} of its forms.
 */
public abstract class BaseServer implements LoggerProvider {

    public static final String REMEDY = "Remedy";
    public static final String SERVICE_NOW = "ServiceNow";
    public static final String ORACLE = "Oracle DB";

    public static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static final SimpleDateFormat dateOnlyFormat = new SimpleDateFormat("yyyy-MM-dd");
    public static final SimpleDateFormat timeOnlyFormat = new SimpleDateFormat("HH:mm:ss");
    public static final SimpleDateFormat DISPLAY_DATE_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

    protected Logger log;
    FormCache sharedCache;

    protected BaseServer(Logger log) {
        this.log = log;
    }

    /**
     * How records are written to a target
     */
    public enum MigrateMethod {
        DEFAULT("Default"), MERGE("Merge"), WEB_SERVICE("Web Service"), IMPORT_SET("Import Set");

        private final String label;

        MigrateMethod(String label) {
            this.label = label;
        }
    }

    public enum QualifierSupport {
        SUPPORT_QUALIFIER_LIKE, SUPPORT_QUAL_VARIABLES, SUPPORT_QUALIFIER_NOT, SUPPORT_QUALIFIER_ARITH
    }

    /**
     * A query translated for a server: the server's own qualifier (and an extra inclusion clause), with the values
     * that variables take in it
     */
    public static class QualificationResult {
        public final Query qualification;
        public final Query scope;
        public Object serverQualifier;
        public Object extra;
        public final Map<FieldValue, String> valueMap;

        public QualificationResult(BaseServer server, Query qualification, Object serverQualifier, Map<FieldValue, String> valueMap) {
            this.qualification = qualification;
            this.scope = qualification;
            this.serverQualifier = serverQualifier;
            this.valueMap = valueMap;
        }

        public boolean hasTempVariables() {
            return valueMap != null && valueMap.keySet().stream().anyMatch(v -> v.tempVar);
        }
    }

    /**
     * A value slot in a server qualifier, filled from a variable when the query runs
     */
    public static class FieldValue {
        public final Object value;
        public final DataType2 dataType;
        public final boolean tempVar;

        public FieldValue(Object value, DataType2 dataType, boolean tempVar) {
            this.value = value;
            this.dataType = dataType;
            this.tempVar = tempVar;
        }
    }

    /**
     * The outcome of a lookup: the number of matches and the first match
     */
    public class MatchResult {
        public final int matchCount;
        public final RecordEntry entry;
        public com.bmc.arsys.api.Entry matchEntry;
        public com.bmc.arsys.api.Entry[] matchEntries;
        public final String errorText;

        public MatchResult(int matchCount, RecordEntry entry) {
            this.matchCount = matchCount;
            this.entry = entry;
            this.errorText = null;
        }

        public MatchResult(String errorText) {
            this.matchCount = 0;
            this.entry = null;
            this.errorText = errorText;
        }
    }

    /**
     * Walks the values of an inclusion value set
     */
    public static class ValueSetCursor {
        private final List<app.model.FieldValue> values;
        private Iterator<app.model.FieldValue> iterator;
        private int position;

        public ValueSetCursor(Set<app.model.FieldValue> values) {
            this.values = new ArrayList<>(values);
            start();
        }

        public final void start() {
            iterator = values.iterator();
            position = 0;
        }

        public boolean hasNext() {
            return iterator.hasNext();
        }

        public app.model.FieldValue next() {
            position++;
            return iterator.next();
        }

        public int position() {
            return position;
        }

        public int size() {
            return values.size();
        }
    }

    //region Creation and shared members
    /**
     * Creates the server for a connection's server type, with its shared form cache
     */
    public static BaseServer createServer(Connection2 connection, Logger log) throws Exception {
        BaseServer server;
        switch (connection.getServerType()) {
            case REMEDY:
                server = new RemedyServer(log);
                break;
            case SNOW:
                server = new ServiceNowServer(log);
                break;
            case ORACLE:
                server = new OracleDataSource(log);
                break;
            default:
                throw new Exception(String.format("Unsupported server type %s", connection.getTypeName()));
        }
        new FormCache(server, log);
        return server;
    }

    public static List<String> getAvailableServerTypes() {
        return new ArrayList<>(Arrays.asList(REMEDY, SERVICE_NOW, ORACLE));
    }

    public static List<String> getServerTypesWithoutOracle() {
        return new ArrayList<>(Arrays.asList(REMEDY, SERVICE_NOW));
    }

    public FormCache getSharedCache() {
        return sharedCache;
    }

    public void setSharedCache(FormCache cache) {
        this.sharedCache = cache;
    }

    @Override
    public Logger getLogger() {
        return log;
    }

    public void setLog(Logger newLog, boolean closeExistingLog) {
        if (closeExistingLog && log != null && log != newLog) {
            log.closeWriter();
        }
        log = newLog;
    }

    /**
     * Replaces the [#Form#] and [#Field#] tokens of a message with this server's terms
     */
    public String substituteTokens(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("[#Form#]", getFormLabel()).replace("[#FORM#]", getFormLabel().toUpperCase())
                .replace("[#Field#]", getFieldLabel()).replace("[#FIELD#]", getFieldLabel().toUpperCase());
    }

    public String getFieldTerm() {
        return getFieldLabel();
    }

    public String getDisplayName() {
        return getServerName();
    }

    public SimpleDateFormat dateTimeFormat() {
        return getDateTimeFormat();
    }

    public SimpleDateFormat dateOnlyFormat() {
        return getDateOnlyFormat();
    }

    public SimpleDateFormat timeOnlyFormat() {
        return getTimeOnlyFormat();
    }

    public SimpleDateFormat createDateFormat(String pattern, boolean utc, boolean lenient) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        if (utc) {
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        format.setLenient(lenient);
        return format;
    }

    public static boolean isSupportedCurrency(String code) {
        try {
            return code != null && Currency.getInstance(code) != null;
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
    //endregion

    //region Migrate methods
    /**
     * The methods a server of the given name offers to write records
     */
    public static List<String> getMethodLabels(String serverName, boolean allowDefault) {
        List<String> labels = new ArrayList<>();
        if (allowDefault) {
            labels.add(MigrateMethod.DEFAULT.label);
        }
        if (REMEDY.equals(serverName)) {
            labels.add(MigrateMethod.MERGE.label);
        } else if (SERVICE_NOW.equals(serverName)) {
            labels.add(MigrateMethod.WEB_SERVICE.label);
            labels.add(MigrateMethod.IMPORT_SET.label);
        }
        return labels;
    }

    public List<String> getMethodLabelsForServer(boolean allowDefault) {
        return getMethodLabels(getServerName(), allowDefault);
    }

    public static String getLabel(MigrateMethod method) {
        return method == null ? null : method.label;
    }

    /**
     * Reads a migrate method from its label or its name
     */
    public static MigrateMethod parseMigrateMethod(String text, boolean allowDefault) {
        if (text == null) {
            return null;
        }
        for (MigrateMethod method : MigrateMethod.values()) {
            if (method.label.equalsIgnoreCase(text) || method.name().equalsIgnoreCase(text)) {
                return (method == MigrateMethod.DEFAULT && !allowDefault) ? null : method;
            }
        }
        return null;
    }

    /**
     * True when this server can write with the method
     */
    public boolean supportsMigrateMethod(MigrateMethod method) {
        return method == MigrateMethod.DEFAULT || getMethodLabelsForServer(false).contains(method.label);
    }

    public MigrateMethod getDefaultMethod(boolean allowDefault) {
        if (allowDefault) {
            return MigrateMethod.DEFAULT;
        }
        List<String> labels = getMethodLabelsForServer(false);
        return labels.isEmpty() ? MigrateMethod.DEFAULT : parseMigrateMethod(labels.get(0), false);
    }

    /**
     * The kind of migration between two servers, for attachments: 0 none, 1 record attachments (ServiceNow to
     * ServiceNow), 2 chosen attachment fields into record attachments (Remedy to ServiceNow), 3 attachment fields
     * copied with their records (Remedy to Remedy)
     */
    public static int getMigrationType(BaseServer source, BaseServer target) {
        switch (source.getServerKind() * 10 + target.getServerKind()) {
            case 0:
                return 3;
            case 1:
                return 2;
            case 11:
                return 1;
            default:
                return 0;
        }
    }
    //endregion

    //region Assignments and qualifications
    /**
     * Parses an assignment of a mapping, checks it against the type of its target and returns it as text
     */
    public static String assignValue(BaseServer source, BaseServer target, DataMappingDefinition dmd, FieldMapping.TargetType targetType,
            String targetIdentifier, String assignmentStr) throws Exception {
        AssignmentExpression expression = new AssignmentExpression(assignmentStr);
        DataType2 targetDataType;
        if (targetType == FieldMapping.TargetType.VARIABLE) {
            VariableList.Variable variable = dmd.getVariables().findVariable(targetIdentifier);
            targetDataType = variable == null ? DataType2.STRING : variable.getType();
        } else {
            FormField field = target.getSharedCache().getField(dmd.getTargetForm(), targetIdentifier);
            if (field == null) {
                throw new Exception(String.format("Target [#Field#] %s does not exist", targetIdentifier));
            }
            targetDataType = target.getFieldDataType(dmd.getTargetForm(), field);
        }
        AssignmentExpression.checkDataType(expression, source.getSharedCache(), dmd.getSourceForm(), targetDataType);
        return expression.toString();
    }

    public AssignmentExpression parseAssignment(DataMappingDefinition dmd, String assignment, DataType2 targetDataType) throws Exception {
        AssignmentExpression expression = new AssignmentExpression(assignment);
        SnowQualBuilder.applyAssignment(expression, dmd);
        expression.resolveDataType(getSharedCache(), dmd.getSourceForm(), targetDataType);
        return expression;
    }

    public String getQualificationText(String form, Map<String, VariableProperty> variableValues, String strQual) throws Exception {
        QualificationResult result = buildQualification(form, variableValues, strQual);
        return result == null || result.qualification == null ? "" : result.qualification.toString();
    }

    public String getQualificationTextFromDmd(String form, DataMappingDefinition dmd, String strQual, boolean isTargetQuery) throws Exception {
        QualificationResult result = buildQualificationFromDmd(form, dmd, strQual, isTargetQuery);
        return result == null || result.qualification == null ? "" : result.qualification.toString();
    }

    public boolean supportsLookups() {
        return true;
    }

    public void validateLookupQuery(String form, DataMappingDefinition dmd, String strQual, boolean isTargetQuery) throws Exception {
        buildQualificationFromDmd(form, dmd, strQual, isTargetQuery);
    }

    public Value2 evaluateKeyword(Keyword2 keyword) throws Exception {
        throw new Exception(String.format("Keyword %s is not supported by %s", keyword, getServerName()));
    }

    public Value2 buildFieldValue(String form, String field, app.model.FieldValue value) throws Exception {
        return createFieldValue(form, field, value);
    }
    //endregion

    //region Writes (targets override these)
    public boolean isBatchCapable() {
        return false;
    }

    public int getBatchLimit() {
        return 0;
    }

    public int getTaskCount() {
        return 0;
    }

    public Object createBatchTask(int task, String form, List<RecordEntry> entries, List<FormField> fields) throws Exception {
        throw new UnsupportedOperationException("Batch updates are not supported");
    }

    public void fillBatchTask(int task, Object[] taskResults, String form, List<RecordEntry> entries, List<FormField> fields) throws Exception {
        throw new UnsupportedOperationException("Batch updates are not supported");
    }

    public void batchInsert(List<RecordEntry> entries, TargetDescriptor target) throws Exception {
        throw new UnsupportedOperationException("Batch updates are not supported");
    }

    public void batchUpdate(List<RecordEntry> entries, TargetDescriptor target) throws Exception {
        throw new UnsupportedOperationException("Batch updates are not supported");
    }

    /**
     * Describes where a migration writes: the form and its target fields
     */
    public TargetDescriptor createMigrationMapping(SettingsManager settings, MigrateMethod method, Form2 form, List<String> fieldNames) throws Exception {
        List<FormField> fields = new ArrayList<>(fieldNames.size());
        for (String name : fieldNames) {
            fields.add(getSharedCache().getField(form.getName(), name));
        }
        return new TargetDescriptor(form.getName(), TargetDescriptor.TargetType.FORM, fields);
    }

    public void deleteEntry(String form, String entryId) throws Exception {
        throw new UnsupportedOperationException(String.format("%s does not support deletions", getServerName()));
    }

    public int getPageSize() {
        return getReadBatchSize();
    }
    //endregion

    //region Capabilities and checks (servers override where they differ)
    public boolean hasApplicationScopes() {
        return false;
    }

    public String getSearchSyntax() {
        return "";
    }

    public String getNullValue() {
        return String.valueOf(createNullValue());
    }

    public Object nullValue() {
        return createNullValue();
    }

    public boolean isIdMatchAvailable() {
        return false;
    }

    public boolean isSystemTypeIncluded() {
        return false;
    }

    public boolean isAttachmentField(FormField field) {
        return false;
    }

    public boolean isFormAllowed(Form2 form) {
        return true;
    }

    public boolean isValidForm(Form2 form) {
        return form != null;
    }

    public boolean isIgnored(FormField field) {
        return false;
    }

    public boolean isReadOnly(FormField field) {
        return false;
    }

    public boolean isRestrictedType(FormField field) {
        return false;
    }

    public boolean isUniqueField(FormField field) {
        return false;
    }

    public boolean supportsDataType(int dataType) {
        return true;
    }

    public void setRetrieveAttachments(boolean enable) {
    }

    public Set<String> getSystemFields(String form) throws Exception {
        return Collections.emptySet();
    }

    public FormField getSecondaryIdField(Form2 form) throws Exception {
        return getDisplayField(form);
    }

    public boolean showsCustomFlag() {
        return false;
    }

    public boolean showsIdColumn() {
        return false;
    }

    public boolean showsLabelColumn() {
        return false;
    }

    public boolean supportsTransactions() {
        return false;
    }

    public boolean isSearchable(FormField field) {
        return true;
    }

    public boolean isUpdatable(FormField field) {
        return true;
    }

    public boolean isAdmin() {
        return false;
    }

    public boolean canWrite() {
        return true;
    }

    public boolean isSynchronized() {
        return true;
    }

    public boolean isTransactional() {
        return false;
    }

    public boolean isSameKey(String form, String id) throws Exception {
        return false;
    }

    public int getTimeout() {
        return 0;
    }

    public String getServerLabel() {
        return getServerName();
    }

    public boolean supportsForm(String errorText) {
        return true;
    }

    public QualificationResult applyMapping(QualificationResult template, RecordEntry replacementValues) throws Exception {
        throw new UnsupportedOperationException("Not supported");
    }

    public boolean isSameField(FormField f1, FormField f2) {
        return f1.getId().equals(f2.getId());
    }

    public boolean getLabel(Form2 form) {
        return false;
    }

    public boolean isFieldAvailable(FormField field) {
        return true;
    }

    public String getDefaultLabel() {
        return getServerName();
    }

    public Callback<Form2, String> getFormConverter() {
        return form -> form.getName();
    }

    public Callback<FormField, String> getFieldConverter() {
        return field -> field.getName();
    }
    //endregion

    //region Server specific
    public abstract Map<String, Form2> getForms() throws Exception;

    public abstract Map<String, FormField> getFieldsByForm(String formName) throws Exception;

    public abstract void initConnection(Connection2 connectParameters) throws Exception;

    public abstract void close();

    public abstract boolean isConnected();

    /** The form types of this server */
    public abstract List<String> getFormTypes();

    /** The field type names of this server */
    public abstract List<String> getFieldTypeNames();

    /** The number of records read at a time */
    public abstract int getReadBatchSize();

    /** The number of records written at a time */
    public abstract int getWriteBatchSize();

    public abstract int countMatches(String form, QualificationResult qual) throws Exception;

    public abstract RecordSet queryEntries(String formName, QualificationResult qual, int startIndex, int retrieveSize, LinkedHashMap<String, FormField> fields) throws Exception;

    public abstract RecordSet queryEntriesByIds(String formName, List<String> idList, int startIndex, int retrieveSize, LinkedHashMap<String, FormField> fields) throws Exception;

    /** 0 = Remedy, 1 = ServiceNow, 2 = Oracle */
    public abstract int getServerKind();

    public abstract String getServerName();

    public abstract String getFormLabel();

    public abstract String getFieldLabel();

    public abstract QualificationResult buildQualification(String form, Map<String, VariableProperty> variableValues, String strQual) throws Exception;

    public abstract QualificationResult buildQualificationFromDmd(String searchForm, DataMappingDefinition dmd, String strQual, boolean isTargetQuery) throws Exception;

    public abstract QualificationResult buildQualificationShared(FormCache currentValueCache, String searchForm, String strQual, boolean isTargetQuery) throws Exception;

    public abstract void addInclusionClause(QualificationResult baseQuery, ValueSetCursor inclusion, FormField valueSetField, boolean includeNULLs) throws Exception;

    public abstract VariableList resolveVariables(Map<String, FormField> currentFields, Query qual) throws Exception;

    public abstract DataType2 getFieldDataType(String form, FormField field);

    public abstract int getSqlType(DataType2 type, int targetDataType);

    public abstract int sqlTypeOf(DataType2 type);

    public abstract Value2 createFieldValue(String formName, String fieldName, app.model.FieldValue val) throws Exception;

    public abstract Object readValue(String strValue, int dataType) throws Exception;

    public abstract Object readTypedValue(String strValue, int dataType) throws Exception;

    public abstract Object readRawValue(String strValue, int dataType) throws Exception;

    public abstract boolean isNullValue(Object value);

    /** The server's null value */
    public abstract Object createNullValue();

    /** The key (record id) field of a form */
    public abstract FormField getKeyField(Form2 form) throws Exception;

    /** The display field of a form */
    public abstract FormField getDisplayField(Form2 form) throws Exception;

    public abstract boolean supportsQualifier(QualifierSupport function);

    public abstract Set<String> getFieldNames(String formName) throws Exception;

    public abstract String formatValue(FormField field, Object value);

    public abstract boolean isKeywordSupported(KeywordType type);

    public abstract String getServerAddress();

    public abstract int getLookupBatchSize();

    public abstract boolean isAttachmentTarget();

    public abstract boolean isAttachmentSource();

    public abstract Object lookupValue(String id);

    public abstract ProcessResult.WriteState applyEntry(MigrateMethod method, String form, RecordEntry entry, List<FormField> fields) throws ConnectionException;

    public abstract SimpleDateFormat getDateTimeFormat();

    public abstract SimpleDateFormat getDateOnlyFormat();

    public abstract SimpleDateFormat getTimeOnlyFormat();
    //endregion
}
