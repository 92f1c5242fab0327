package app.convert;

import app.connection.Logger;
import app.field.Form2;
import app.field.FormCache;
import app.field.FormField;
import app.mapping.Connection2;
import app.mapping.DataMappingDefinition;
import app.mapping.RemedyConnection;
import app.mapping.VariableList;
import app.mapping.VariableProperty;
import app.model.ProcessResult;
import app.model.RecordEntry;
import app.model.RecordSet;
import app.util.AppConstants;
import expression.AssignmentExpression.DataType2;
import expression.Keyword2;
import expression.Keyword2.KeywordType;
import expression.Query;
import expression.Value2;

import com.bmc.arsys.api.ARException;
import com.bmc.arsys.api.ARServerUser;
import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.Constants;
import com.bmc.arsys.api.CurrencyValue;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.DateInfo;
import com.bmc.arsys.api.DiaryItem;
import com.bmc.arsys.api.DiaryListValue;
import com.bmc.arsys.api.Entry;
import com.bmc.arsys.api.Field;
import com.bmc.arsys.api.OutputInteger;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.Time;
import com.bmc.arsys.api.Timestamp;
import com.bmc.arsys.api.Value;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalTime;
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
import java.util.TreeMap;

/**
 * A BMC Remedy AR System server, reached through the AR System Java API. Field paths are the field ids and
 * field orders the AR data type numbers; values are arapi Values.
 */
public class RemedyServer extends BaseServer {


    private ARServerUser session = null;
    private String serverName = null;
    private String userName = null;
    private boolean retrieveAttachments = true;

    public RemedyServer(Logger log) {
        super(log);
    }

    //region Session
    /**
     * Logs in to a server (port 0: the port mapper); fails with the server's message
     */
    public void login(String server, String user, String pwd, int port) throws Exception {
        close();
        ARServerUser newSession = new ARServerUser(user, pwd, "", server, port);
        newSession.login();
        session = newSession;
        serverName = server;
        userName = user;
    }

    @Override
    public void initConnection(Connection2 connectParameters) throws Exception {
        RemedyConnection remedyConnection = (RemedyConnection) connectParameters;
        login(remedyConnection.getEndpoint(), remedyConnection.getUser(), remedyConnection.getPassword(), remedyConnection.getPort());
    }

    @Override
    public void close() {
        if (session != null) {
            session.logout();
        }
        session = null;
    }

    @Override
    public boolean isConnected() {
        return session != null && session.isLoggedIn();
    }

    private ARServerUser session() throws Exception {
        if (session == null) {
            throw new Exception("Remedy Server not Connected");
        }
        return session;
    }

    /** A lost connection becomes a ConnectionException, any other server error stays as it is */
    private Exception serverError(ARException ex) {
        if (ex.getMessage().startsWith("ERROR (90)") || ex.getMessage().startsWith("ERROR (91)")) {
            return new ConnectionException(this, ex);
        }
        return ex;
    }
    //endregion

    //region Forms and fields
    @Override
    public Map<String, Form2> getForms() throws Exception {
        Map<String, Form2> forms = new TreeMap<>();
        for (String name : session().listForms()) {
            forms.put(name, new Form2(this, name, "Regular", null));
        }
        return forms;
    }

    @Override
    public Map<String, FormField> getFieldsByForm(String formName) throws Exception {
        Map<String, FormField> fields = new LinkedHashMap<>();
        for (Field f : session().getFields(formName)) {
            FormField field = new FormField(f.getName(), Integer.toString(f.getFieldId()), typeName(f.getDataType()),
                    f.getOption() == Constants.AR_FIELD_OPTION_REQUIRED);
            field.setDataType(f.getDataType());
            if (f.getDataType() == Constants.AR_DATA_TYPE_CHAR) {
                field.putProperty(FormField.MAX_LENGTH, Integer.toString(f.getMaxLength()));
            }
            if (f.getDefaultValue() != null) {
                field.putProperty(FormField.DEFAULT, f.getDefaultValue().toString());
            }
            int order = 0;
            for (Map.Entry<Integer, String> choice : f.getChoices().entrySet()) {
                field.addChoice(Integer.toString(choice.getKey()), choice.getValue(), order++);
            }
            field.setFixedValues(f.getDataType() == Constants.AR_DATA_TYPE_ENUM);
            fields.put(f.getName(), field);
        }
        return fields;
    }

    private static final String[] TYPE_NAMES = {"Null", "Keyword", "Integer", "Real", "Character", "Diary", "Selection",
            "Date/Time", "", "", "Decimal", "Attachment", "Currency", "Date", "Time"};

    private static String typeName(int dataType) {
        return dataType >= 0 && dataType < TYPE_NAMES.length ? TYPE_NAMES[dataType] : Integer.toString(dataType);
    }

    @Override
    public List<String> getFormTypes() {
        return Arrays.asList("Regular", "Join", "View", "Vendor", "Display Only");
    }

    @Override
    public List<String> getFieldTypeNames() {
        return Arrays.asList("", "Attachment", "Character", "Currency", "Date", "Date/Time", "Decimal", "Diary", "Integer",
                "Real", "Selection", "Time");
    }

    @Override
    public Set<String> getFieldNames(String formName) throws Exception {
        return new HashSet<>(getFieldsByForm(formName).keySet());
    }

    /** The fields the server sets itself */
    @Override
    public Set<String> getSystemFields(String formName) throws Exception {
        Set<String> names = new HashSet<>();
        for (Field f : session().getFields(formName)) {
            if (f.getOption() == Constants.AR_FIELD_OPTION_SYSTEM) {
                names.add(f.getName());
            }
        }
        return names;
    }

    /** The Request ID field */
    @Override
    public FormField getKeyField(Form2 form) throws Exception {
        return form.getFieldById("1");
    }

    /** The Short Description field */
    @Override
    public FormField getDisplayField(Form2 form) throws Exception {
        return form.getFieldById("8");
    }

    /** True for an attachment field */
    @Override
    public boolean isAttachmentField(FormField field) {
        return field.getDataType() == Constants.AR_DATA_TYPE_ATTACH;
    }

    @Override
    public boolean showsIdColumn() {
        return true;
    }
    //endregion

    //region Queries
    private static Object qualifierOf(QualificationResult qual) {
        if (qual == null) {
            return null;
        }
        return qual.extra != null ? qual.extra : qual.serverQualifier;
    }

    @Override
    public int countMatches(String form, QualificationResult qual) throws Exception {
        OutputInteger count = new OutputInteger();
        try {
            session().queryEntries(form, (QualifierInfo) qualifierOf(qual), new int[0], 0, 1, count);
        } catch (ARException ex) {
            throw serverError(ex);
        }
        return count.getValue();
    }

    @Override
    public RecordSet queryEntries(String formName, QualificationResult qual, int startIndex, int retrieveSize, LinkedHashMap<String, FormField> fields) throws Exception {
        List<String> fieldNames = new ArrayList<>(fields.keySet());
        int[] types = new int[fields.size()];
        int[] ids = fieldIds(fields, types);
        List<Entry> found;
        try {
            found = session().queryEntries(formName, (QualifierInfo) qualifierOf(qual), ids, startIndex, retrieveSize, null);
        } catch (ARException ex) {
            throw serverError(ex);
        }
        RecordSet entries = new RecordSet(fieldNames, found.size());
        for (Entry e : found) {
            if (retrieveAttachments) {
                loadEntryAttachments(e, attachmentFieldIds(ids, types), formName);
            }
            entries.putEntry(toRecordEntry(fieldNames, e, ids, types));
        }
        return entries;
    }

    /** Entries are read with the content of their attachment fields unless turned off (on for Remedy to Remedy) */
    @Override
    public void setRetrieveAttachments(boolean enable) {
        retrieveAttachments = enable;
    }

    /** The AR field ids of the fields, in their order; their data types go into types */
    private static int[] fieldIds(LinkedHashMap<String, FormField> fields, int[] types) {
        int[] ids = new int[fields.size()];
        int i = 0;
        for (FormField field : fields.values()) {
            ids[i] = Integer.parseInt(field.getId());
            types[i++] = field.getDataType();
        }
        return ids;
    }

    private static List<Integer> attachmentFieldIds(int[] ids, int[] types) {
        List<Integer> attachmentIds = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            if (types[i] == Constants.AR_DATA_TYPE_ATTACH) {
                attachmentIds.add(ids[i]);
            }
        }
        return attachmentIds;
    }

    @Override
    public RecordSet queryEntriesByIds(String formName, List<String> idList, int startIndex, int retrieveSize, LinkedHashMap<String, FormField> fields) throws Exception {
        List<String> fieldNames = new ArrayList<>(fields.keySet());
        int[] types = new int[fields.size()];
        int[] ids = fieldIds(fields, types);
        RecordSet entries = new RecordSet(fieldNames, retrieveSize);
        for (String id : idList.subList(Integer.min(startIndex, idList.size()), Integer.min(startIndex + retrieveSize, idList.size()))) {
            try {
                entries.putEntry(toRecordEntry(fieldNames, session().getEntry(formName, id, ids), ids, types));
            } catch (ARException ex) {
                if (!isMissingEntry(ex)) {
                    throw serverError(ex);
                }
            }
        }
        return entries;
    }

    private static RecordEntry toRecordEntry(List<String> fieldNames, Entry e, int[] ids, int[] types) {
        RecordEntry entry = new RecordEntry(fieldNames);
        for (int i = 0; i < ids.length; i++) {
            entry.setValue(i, e.get(ids[i]), types[i]);
        }
        entry.setEntryId(e.getEntryId());
        return entry;
    }

    private static boolean isMissingEntry(ARException ex) {
        return ex.getMessage().startsWith("ERROR (302)");
    }

    /**
     * Runs a lookup: at most max entries with the given fields. matchCount is 0 (none), 1 (one) or 2 (more than one);
     * matchEntry is the first entry found, matchEntries all retrieved
     */
    public MatchResult queryEntries(String form, QualifierInfo qualifier, int[] fieldIds, int max) throws Exception {
        OutputInteger count = new OutputInteger();
        List<Entry> found;
        try {
            found = session().queryEntries(form, qualifier, fieldIds, 0, max, count);
        } catch (ARException ex) {
            throw serverError(ex);
        }
        MatchResult result = new MatchResult(Integer.min(count.getValue(), 2), null);
        result.matchEntries = found.toArray(new Entry[0]);
        result.matchEntry = found.isEmpty() ? null : found.get(0);
        return result;
    }

    /**
     * The values of the given fields of an entry, or null if the entry does not exist
     */
    public app.model.FieldValue[] getEntryValues(String form, String entryId, int[] fieldIds, int[] dataTypes) throws Exception {
        Entry e;
        try {
            e = session().getEntry(form, entryId, fieldIds);
        } catch (ARException ex) {
            if (isMissingEntry(ex)) {
                return null;
            }
            throw serverError(ex);
        }
        app.model.FieldValue[] values = new app.model.FieldValue[fieldIds.length];
        for (int i = 0; i < fieldIds.length; i++) {
            values[i] = new app.model.FieldValue(e.get(fieldIds[i]), dataTypes[i]);
        }
        return values;
    }

    /** The qualifier as AR qualification text with the form's field names */
    public String formatQualification(String form, QualifierInfo qualifier) throws Exception {
        return session().formatQualification(form, qualifier);
    }
    //endregion

    //region Qualifications
    @Override
    public QualificationResult buildQualification(String form, Map<String, VariableProperty> variableValues, String strQual) throws Exception {
        return QualifierBuilder.buildSearchQualification(getSharedCache(), variableValues, form, strQual);
    }

    @Override
    public QualificationResult buildQualificationFromDmd(String searchForm, DataMappingDefinition dmd, String strQual, boolean isTargetQuery) throws Exception {
        return QualifierBuilder.buildLookupQualification(dmd.getProject().getSourceServer().getSharedCache(), dmd.getProject().getTargetServer().getSharedCache(), searchForm, dmd, isTargetQuery, strQual);
    }

    @Override
    public QualificationResult buildQualificationShared(FormCache currentValueCache, String searchForm, String strQual, boolean isTargetQuery) throws Exception {
        return QualifierBuilder.buildSimpleLookupQualification(getSharedCache(), currentValueCache, searchForm, isTargetQuery, strQual);
    }

    @Override
    public VariableList resolveVariables(Map<String, FormField> currentFields, Query qual) throws Exception {
        return QualifierBuilder.buildVariableList(getSharedCache(), currentFields, qual);
    }

    @Override
    public void addInclusionClause(QualificationResult baseQuery, ValueSetCursor inclusion, FormField valueSetField, boolean includeNULLs) throws Exception {
        baseQuery.extra = QualifierBuilder.appendInclusion(baseQuery, inclusion, Integer.parseInt(valueSetField.getId()), includeNULLs);
    }

    @Override
    public boolean supportsQualifier(QualifierSupport function) {
        return true;
    }

    @Override
    public boolean isKeywordSupported(KeywordType type) {
        switch (type) {
            case NULL:
            case TIMESTAMP:
            case DATE:
            case TIME:
            case TRUE:
            case FALSE:
                return true;
            default:
                return false;
        }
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
            case TIME:
                return new Value2(new Date(), DataType2.TIME);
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
    @Override
    public DataType2 getFieldDataType(String form, FormField field) {
        return QualifierBuilder.fieldValueType(form, field);
    }

    @Override
    public int getSqlType(DataType2 type, int targetDataType) {
        return QualifierBuilder.targetTypeId(type, targetDataType);
    }

    @Override
    public int sqlTypeOf(DataType2 type) {
        return QualifierBuilder.valueTypeId(type);
    }

    /**
     * A value as an expression value: numbers, text, dates and times as themselves, selections as their number,
     * diaries as their text and attachments as their file name
     */
    @Override
    public Value2 createFieldValue(String formName, String fieldName, app.model.FieldValue val) throws Exception {
        if (val == null || isNullValue(val.value)) {
            return new Value2();
        }
        Value v = (Value) val.value;
        switch (v.getDataType()) {
            case INTEGER:
            case ENUM:
                return new Value2(v.getIntValue());
            case REAL:
            case DECIMAL:
                return new Value2(v.getDoubleValue());
            case TIME:
                return new Value2(((Timestamp) v.getValue()).toDate(), DataType2.TIMESTAMP);
            case DATE:
                return new Value2(toDate((DateInfo) v.getValue()), DataType2.DATE);
            case TIME_OF_DAY:
                return new Value2(timeOnlyFormat.parse(timeText((Time) v.getValue())), DataType2.TIME);
            case CURRENCY:
                return new Value2(((CurrencyValue) v.getValue()).getValueString());
            case DIARY:
                return new Value2(((DiaryListValue) v.getValue()).getAppendedText());
            case ATTACHMENT:
                return new Value2(((AttachmentValue) v.getValue()).getName());
            default:
                return new Value2(v.toString());
        }
    }

    private static String timeText(Time time) {
        return String.format("%02d:%02d:%02d", time.getValue() / 3600, time.getValue() / 60 % 60, time.getValue() % 60);
    }

    private static Date toDate(DateInfo date) {
        return Date.from(LocalDate.ofEpochDay(date.getValue() - AppConstants.JULIAN_DAY_OFFSET).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Reads a text as a value of an AR data type: date/times "yyyy-MM-dd HH:mm:ss" or epoch seconds, dates
     * "yyyy-MM-dd", times "HH:mm:ss", currencies "12.50 USD", selections by number (a label is left for the server)
     */
    @Override
    public Object readTypedValue(String strValue, int dataType) throws Exception {
        if (strValue == null) {
            return new Value();
        }
        switch (dataType) {
            case Constants.AR_DATA_TYPE_NULL:
                return new Value();
            case Constants.AR_DATA_TYPE_INTEGER:
                return new Value(Integer.parseInt(strValue.trim()));
            case Constants.AR_DATA_TYPE_REAL:
                return new Value(Double.parseDouble(strValue.trim()));
            case Constants.AR_DATA_TYPE_DECIMAL:
                return new Value(new BigDecimal(strValue.trim()));
            case Constants.AR_DATA_TYPE_ENUM:
                return strValue.trim().matches("\\d+") ? new Value(Integer.valueOf(strValue.trim()), DataType.ENUM) : new Value(strValue);
            case Constants.AR_DATA_TYPE_TIME:
                return new Value(strValue.trim().matches("-?\\d+") ? new Timestamp(Long.parseLong(strValue.trim())) : new Timestamp(getDateTimeFormat().parse(strValue)));
            case Constants.AR_DATA_TYPE_DATE:
                return new Value(new DateInfo((int) LocalDate.parse(strValue.trim()).toEpochDay() + AppConstants.JULIAN_DAY_OFFSET));
            case Constants.AR_DATA_TYPE_TIME_OF_DAY:
                return new Value(new Time(LocalTime.parse(strValue.trim()).toSecondOfDay()));
            case Constants.AR_DATA_TYPE_CURRENCY:
                return new Value(QualifierBuilder.parseCurrency(strValue));
            default:
                return new Value(strValue);
        }
    }

    @Override
    public Object readValue(String strValue, int dataType) throws Exception {
        return readTypedValue(strValue, dataType);
    }

    @Override
    public Object readRawValue(String strValue, int dataType) throws Exception {
        return readTypedValue(strValue, dataType);
    }

    @Override
    public boolean isNullValue(Object value) {
        return value == null || (value instanceof Value && ((Value) value).getDataType() == DataType.NULL);
    }

    @Override
    public Object createNullValue() {
        return new Value();
    }

    /** A Request ID as a value */
    @Override
    public Object lookupValue(String id) {
        return new Value(id);
    }

    /** A value as text: selections by label, dates and times in this server's formats, diaries as their items */
    @Override
    public String formatValue(FormField field, Object value) {
        if (isNullValue(value)) {
            return "";
        }
        Value v = (Value) value;
        switch (v.getDataType()) {
            case ENUM:
                String label = field == null ? null : field.getLabelForValue(v.toString());
                return label == null ? v.toString() : label;
            case TIME:
                return getDateTimeFormat().format(((Timestamp) v.getValue()).toDate());
            case DATE:
                return getDateOnlyFormat().format(toDate((DateInfo) v.getValue()));
            case TIME_OF_DAY:
                return timeText((Time) v.getValue());
            case CURRENCY:
                return ((CurrencyValue) v.getValue()).getValueString();
            case DIARY:
                return formatDiary((DiaryListValue) v.getValue(), getDateTimeFormat());
            default:
                return v.toString();
        }
    }

    /** A new diary item with this text, by the logged in user, now */
    public DiaryListValue newDiaryValue(String text) {
        DiaryListValue diary = new DiaryListValue();
        diary.add(new DiaryItem(text, userName, new Timestamp()));
        return diary;
    }

    /** The diary items as text, oldest first: "[time] user" and the text of each */
    public static String formatDiary(DiaryListValue diary, SimpleDateFormat format) {
        StringBuilder str = new StringBuilder();
        for (DiaryItem item : diary) {
            str.append('[').append(format.format(item.getTimestamp().toDate())).append("] ").append(item.getUser()).append('\n');
            str.append(item.getText()).append('\n').append('\n');
        }
        return str.toString();
    }
    //endregion

    //region Writes and attachments
    /**
     * Creates an entry without an id, updates the entry with its id; MERGE creates the entry with its id when it
     * does not exist. A server error marks the entry
     */
    @Override
    public ProcessResult.WriteState applyEntry(MigrateMethod method, String form, RecordEntry entry, List<FormField> fields) throws ConnectionException {
        Entry values = new Entry();
        for (FormField field : fields) {
            app.model.FieldValue val = entry.getValue(field.getName());
            if (val != null) {
                values.put(Integer.valueOf(field.getId()), val.value == null ? new Value() : (Value) val.value);
            }
        }
        String id = entry.getEntryId();
        try {
            if (id != null && (method != MigrateMethod.MERGE || getEntryValues(form, id, new int[]{1}, new int[]{4}) != null)) {
                session().setEntry(form, id, values);
                entry.setWriteState(ProcessResult.WriteState.UPDATED);
            } else {
                if (id != null) {
                    values.put(1, new Value(id));
                }
                entry.setEntryId(session().createEntry(form, values));
                entry.setWriteState(ProcessResult.WriteState.CREATED);
            }
        } catch (ARException ex) {
            Exception error = serverError(ex);
            if (error instanceof ConnectionException) {
                throw (ConnectionException) error;
            }
            entry.markError(ex.getMessage());
        } catch (ConnectionException ex) {
            throw ex;
        } catch (Exception ex) {
            entry.markError(ex.getMessage());
        }
        return entry.getResult().getState();
    }

    @Override
    public void deleteEntry(String form, String entryId) throws Exception {
        try {
            session().deleteEntry(form, entryId);
        } catch (ARException ex) {
            throw serverError(ex);
        }
    }

    /** Replaces the attachment values (name and size) of the entry's given fields by their name and content */
    public void loadEntryAttachments(Entry entry, List<Integer> fieldIds, String form) throws Exception {
        for (Integer id : fieldIds) {
            Value v = entry.get(id);
            if (v != null && v.getValue() instanceof AttachmentValue && ((AttachmentValue) v.getValue()).getContent() == null) {
                entry.put(id, new Value(new AttachmentValue(((AttachmentValue) v.getValue()).getName(), session().getAttachment(form, entry.getEntryId(), id))));
            }
        }
    }

    /** The content of an attachment field of an entry, base64 encoded, or null if the field is empty */
    public String getAttachmentBase64(String entryId, int fieldId, String form) throws Exception {
        byte[] content;
        try {
            content = session().getAttachment(form, entryId, fieldId);
        } catch (ARException ex) {
            throw serverError(ex);
        }
        return content == null ? null : Base64.getEncoder().encodeToString(content);
    }
    //endregion

    //region Server description
    @Override
    public int getServerKind() {
        return 0;
    }

    @Override
    public boolean isIdMatchAvailable() {
        return true;
    }

    @Override
    public String getServerName() {
        return REMEDY;
    }

    @Override
    public String getFormLabel() {
        return "Form";
    }

    @Override
    public String getFieldLabel() {
        return "Field";
    }

    @Override
    public String getServerAddress() {
        return serverName;
    }

    /** Entries read at a time */
    @Override
    public int getReadBatchSize() {
        return 100;
    }

    /** Entries written at a time */
    @Override
    public int getWriteBatchSize() {
        return 100;
    }

    /** Lookups run at a time */
    @Override
    public int getLookupBatchSize() {
        return 100;
    }

    /** Attachments migrate from a Remedy source */
    @Override
    public boolean isAttachmentSource() {
        return true;
    }

    @Override
    public boolean isAttachmentTarget() {
        return false;
    }

    @Override
    public SimpleDateFormat getDateTimeFormat() {
        return dateTimeFormat;
    }

    @Override
    public SimpleDateFormat getDateOnlyFormat() {
        return dateOnlyFormat;
    }

    @Override
    public SimpleDateFormat getTimeOnlyFormat() {
        return timeOnlyFormat;
    }
    //endregion
}
