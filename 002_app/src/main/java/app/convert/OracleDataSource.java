/*
 * Reads tables and views from an Oracle database over JDBC as a read-only source. It lists forms
 * from the catalog views, derives field definitions from the column metadata of an empty query,
 * and pages rows into record sets. openConnection stores the connection parameters, opens a
 * thin-driver connection and applies session settings, including the server time zone that the
 * lazily created date formats and the time-shift helpers depend on. Qualifiers are plain
 * WHERE-clause strings, with ALWAYS_TRUE used when none is given and an inclusion clause in the
 * extra slot taking precedence. Values are converted by JDBC or Oracle type code, with the string
 * "NULL" as the null marker, and several write-side and target-side operations throw
 * UnsupportedOperationException.
 */
package app.convert;

import app.connection.Logger;
import app.field.Form2;
import app.field.FormCache;
import app.field.FormField;
import app.mapping.Connection2;
import app.mapping.DataMappingDefinition;
import app.mapping.OracleConnection;
import app.mapping.SettingsManager;
import app.mapping.VariableList;
import app.mapping.VariableProperty;
import expression.AssignmentExpression.DataType2;
import expression.Keyword2.KeywordType;
import expression.Query;
import expression.Value2;
import app.model.FieldValue;
import app.model.RecordEntry;
import app.model.RecordSet;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import javafx.util.Callback;

import oracle.jdbc.OracleTypes;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

/**
 * Uses the connection, log, sharedCache and query helpers inherited from DbServer, and adds Oracle
 * catalog, metadata and type handling on top of them.
 */
public class OracleDataSource extends DbServer {

    /**
     * applySessionSettings runs these session statements after each connect, and sets the UTC
     * session time zone before it reads the database time zone.
     */
    private static final String SESSION_TIMESTAMP_FORMAT_SQL = "ALTER SESSION SET NLS_TIMESTAMP_FORMAT=\"YYYY-MM-DD HH:MI:SS\"";
    private static final String SESSION_TIMESTAMP_FORMAT_SQL_ALT = "ALTER SESSION SET NLS_TIMESTAMP_FORMAT=\"YYYY-MM-DD HH:MI:SS\"";
    private static final String SESSION_UTC_TIMEZONE_SQL = "ALTER SESSION SET TIME_ZONE='UTC'";
    /**
     * applySessionSettings treats a result with a leading sign as an offset and any other result
     * as a zone name.
     */
    private static final String DB_TIMEZONE_QUERY = "SELECT dbTimezone from DUAL";

    /**
     * getForms queries these catalog views and filters their OWNER column with the clause from
     * buildOwnerQualifier.
     */
    private static final String ALL_VIEWS_TABLE = "SYS.ALL_VIEWS";
    private static final String ALL_TABLES_TABLE = "SYS.ALL_TABLES";

    private static final String TABLE_NAME_COLUMN = "TABLE_NAME";
    private static final String VIEW_NAME_COLUMN = "VIEW_NAME";
    private static final String OWNER_COLUMN = "OWNER";
    /**
     * These are WHERE-clause placeholders. ALWAYS_TRUE is used when no qualifier is given, and
     * ALWAYS_FALSE is used to read column metadata without rows or to match no owners.
     */
    public static final String ALWAYS_TRUE = "1=1";
    public static final String ALWAYS_FALSE = "1=0";
    private static final String COUNT_ALL = "Count(*)";

    /**
     * openConnection keeps these connection parameters so that connect() can reopen with the same
     * values. schemaUser is the upper-cased user name and serves as the owner filter when no
     * schema is set.
     */
    private String schemaUser = null;
    private String schemaName = null;
    private String databaseName = null;
    private int port = 0;
    private String userName = null;
    private String password = null;
    private String serverName = null;
    /**
     * This flag is true when the schema was given as ALL in any case. schemaName then stays null
     * and the owner filter matches every owner.
     */
    private boolean allSchemas = false;
    /**
     * These label callbacks are created on first request and reused afterwards.
     */
    private Callback<Form2, String> formLabelCallback;
    private Callback<FormField, String> fieldLabelCallback;
    /**
     * The server time zone stays UTC until applySessionSettings reads the database time zone. The
     * date formats copy it when first created, so a format built before connecting keeps UTC.
     */
    private TimeZone timeZone = TimeZone.getTimeZone("UTC");
    /**
     * The matching getters build these formats lazily and cache them.
     */
    private SimpleDateFormat dateFormat = null;
    private SimpleDateFormat timeFormat = null;
    private SimpleDateFormat timestampFormat = null;

    public OracleDataSource(Logger logger) {
        super(logger);
    }

    /**
     * Tables are read first, then views, into a TreeMap keyed by OWNER.NAME, so results come back
     * sorted by qualified name. A form's Label is its bare name unless a table or view with the
     * same name was seen earlier, in which case both get " [owner]" appended. Example: A.EMP then
     * B.EMP gives the labels "EMP [A]" and "EMP [B]", each with the detail "owner: ...". Tables
     * and views share one label map, so a view named like a table is disambiguated too.
     */
    @Override
    public Map<String, app.field.Form2> getForms() throws Exception {
        if (log.isDetailEnabled())
            log.logFormat(Logger.Level.DETAIL, "Build Form Map started...");
        if (connection == null) {
            throw new Exception("Oracle Server not Connected");
        }
        // Without an explicit schema, the connecting user's own schema is listed; with ALL, every
        // owner matches.
        String filter = buildOwnerQualifier(allSchemas, schemaName == null ? schemaUser : schemaName);
        Map<String, app.field.Form2> fMap = new TreeMap<>();
        Map<String, app.field.Form2> formLabelMap = new HashMap<>();
        String qry = String.format("SELECT %s FROM %s WHERE %s ORDER BY %s", joinColumns(TABLE_NAME_COLUMN, OWNER_COLUMN), ALL_TABLES_TABLE, filter, TABLE_NAME_COLUMN);
        ResultSet resultSet = executeQuery(qry);
        try {
            while (resultSet.next()) {
                String tableName = resultSet.getString(TABLE_NAME_COLUMN);
                String owner = resultSet.getString(OWNER_COLUMN);
                String qualifiedTableName = String.format("%s.%s", owner, tableName);
                app.field.Form2 frm = new app.field.Form2(this, qualifiedTableName, "Table", null);
                frm.putProperty("Owner", owner);
                frm.setStringifier(getFormConverter());
                // formLabelMap holds the last form seen for each bare name, so only that form has
                // its label extended.
                app.field.Form2 duplicateLabelForm = formLabelMap.get(tableName);
                if (duplicateLabelForm != null) {
                    duplicateLabelForm.putProperty("Label", duplicateLabelForm.getProperty("Label", true) + " [" + duplicateLabelForm.getProperty("Owner", true) + "]");
                    duplicateLabelForm.setDetail(String.format("owner: %s", duplicateLabelForm.getProperty("Owner", true)));
                    frm.putProperty("Label", tableName + " [" + owner + "]");
                    frm.setDetail(String.format("owner: %s", owner));
                } else
                    frm.putProperty("Label", tableName);
                formLabelMap.put(tableName, frm);
                frm.putProperty("Owner", owner);
                fMap.put(qualifiedTableName, frm);
            }
            // The table result set is closed before the variable is reused for views. The finally
            // block closes whichever set is current, including the first one if reading tables
            // fails.
            closeQuery(resultSet);
            qry = String.format("SELECT %s FROM %s WHERE %s ORDER BY %s", joinColumns(VIEW_NAME_COLUMN, OWNER_COLUMN), ALL_VIEWS_TABLE, filter, VIEW_NAME_COLUMN);
            resultSet = executeQuery(qry);
            while (resultSet.next()) {
                String viewName = resultSet.getString(VIEW_NAME_COLUMN);
                String owner = resultSet.getString(OWNER_COLUMN);
                String qualifiedTableName = String.format("%s.%s", owner, viewName);
                app.field.Form2 frm = new app.field.Form2(this, qualifiedTableName, "View", null);
                frm.putProperty("Owner", owner);
                frm.setStringifier(getFormConverter());
                app.field.Form2 duplicateLabelForm = formLabelMap.get(viewName);
                if (duplicateLabelForm != null) {
                    duplicateLabelForm.putProperty("Label", duplicateLabelForm.getProperty("Label", true) + " [" + duplicateLabelForm.getProperty("Owner", true) + "]");
                    duplicateLabelForm.setDetail(String.format("owner: %s", duplicateLabelForm.getProperty("Owner", true)));
                    frm.putProperty("Label", viewName + " [" + owner + "]");
                    frm.setDetail(String.format("owner: %s", owner));
                } else
                    frm.putProperty("Label", viewName);
                formLabelMap.put(viewName, frm);
                frm.putProperty("Owner", owner);
                fMap.put(qualifiedTableName, frm);
            }
        } finally {
            if (resultSet != null) {
                closeQuery(resultSet);
            }
        }
        return fMap;
    }

    /**
     * Column metadata comes from SELECT * with the always-false condition, so the query returns no
     * rows but still describes every column. The resulting fields are keyed by column name.
     */
    @Override
    public Map<String, FormField> getFieldsByForm(String formName) throws Exception {
        if (connection == null) {
            throw new Exception("Oracle Server not Connected");
        }
        Map<String, FormField> fMap = new HashMap<>();
        String qry = String.format("SELECT %s FROM %s WHERE %s ORDER BY %s", "*", formName, ALWAYS_FALSE, "NULL");
        ResultSet resultSet = null;
        try {
            if (log.isDetailEnabled())
                log.logFormat(Logger.Level.DETAIL, "Build Field Map [%s] started...", formName);
            resultSet = executeQuery(qry);
            ResultSetMetaData metaData = resultSet.getMetaData();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                String name = metaData.getColumnName(i);
                String type = metaData.getColumnTypeName(i);
                int baseType = metaData.getColumnType(i);
                // NUMBER columns with scale 0 are treated as INTEGER, so the NUMERIC case below
                // only sees columns with a nonzero scale. Example: NUMBER(10,0) becomes INTEGER
                // with Precision 10, while NUMBER(10,2) stays NUMERIC with Precision 10 and Scale
                // 2.
                if (baseType == Types.NUMERIC && metaData.getScale(i) == 0) {
                    baseType = Types.INTEGER;
                    type = "INTEGER";
                }
                int scale = metaData.getScale(i);
                int precision = metaData.getPrecision(i);
                // A column counts as mandatory only when the driver reports columnNoNulls.
                // columnNullableUnknown counts as optional.
                boolean mandatory = metaData.isNullable(i) == ResultSetMetaData.columnNoNulls;
                FormField fld = new FormField(name, name, type, mandatory);
                fld.setDataType(baseType);
                switch (baseType) {
                    case Types.NCHAR:
                    case Types.NVARCHAR:
                    case Types.CHAR:
                    case Types.VARCHAR:
                        fld.putProperty("Length", Integer.toString(precision));
                        break;
                    case Types.NUMERIC:
                        fld.putProperty("Precision", Integer.toString(precision));
                        // A reported scale of -127 is not stored as a Scale property.
                        if (scale != -127)
                            fld.putProperty("Scale", Integer.toString(scale));
                        break;
                    case Types.INTEGER:
                        fld.putProperty("Precision", Integer.toString(precision));
                        break;
                    case Types.CLOB:
                    case Types.NCLOB:
                        // LOB columns have no fixed length, so a marker text is stored in place of
                        // a number.
                        fld.putProperty("Length", "[maximum]");
                        break;
                }
                fMap.put(name, fld);
            }
        } catch (Exception ex) {
            // Any failure, including an unknown form name, is rethrown with the form name added
            // and the original exception kept as the cause.
            throw new Exception(String.format("Failure while obtaining Field List [%s]\n%s", formName, ex.getMessage()), ex);
        } finally {
            if (resultSet != null) {
                closeQuery(resultSet);
            }
        }
        return fMap;
    }

    /**
     * Any open connection is closed first and then a new one is opened. The parameters must be an
     * OracleConnection, or the cast fails.
     */
    @Override
    public void initConnection(Connection2 connectParameters) throws Exception {
        if (connection != null)
            connection.close();
        OracleConnection oracleConnection = (OracleConnection) connectParameters;
        openConnection(oracleConnection.getDataSource(), oracleConnection.getPort(), oracleConnection.getServiceName(), oracleConnection.getSchema(), oracleConnection.getUser(), oracleConnection.getPassword());
    }

    /**
     * Errors while closing are logged, not thrown. The schema selection is reset, while the
     * server, port, database, user and password stay stored.
     */
    @Override
    public void close() {
        if (connection != null)
            try {
                connection.close();
            } catch (Exception e) {
                log.logError(e);
            }
        connection = null;
        allSchemas = false;
        schemaUser = null;
        schemaName = null;
    }

    @Override
    public boolean isConnected() {
        return connection != null;
    }

    /**
     * These form types match the type strings that getForms passes to Form2.
     */
    @Override
    public List<String> getFormTypes() {
        List<String> names = new ArrayList<>();
        names.add("Table");
        names.add("View");
        return names;
    }

    /**
     * These are the type names offered for selection, starting with an empty entry.
     */
    @Override
    public List<String> getFieldTypeNames() {
        List<String> types = new ArrayList<>();
        types.add("");
        types.add("BFILE");
        types.add("BINARY_DOUBLE");
        types.add("BINARY_FLOAT");
        types.add("BLOB");
        types.add("CHAR");
        types.add("CLOB");
        types.add("DATE");
        types.add("INTERVAL DAY TO SECOND");
        types.add("INTERVAL YEAR TO MONTH");
        types.add("LONG");
        types.add("LONG RAW");
        types.add("NCHAR");
        types.add("NCLOB");
        types.add("NUMBER");
        types.add("NVARCHAR2");
        types.add("RAW");
        types.add("ROWID");
        types.add("TIMESTAMP");
        types.add("TIMESTAMP WITH LOCAL TIME ZONE");
        types.add("TIMESTAMP WITH TIMEZONE");
        types.add("UROWID");
        types.add("VARCHAR2");
        return types;
    }

    @Override
    public int getReadBatchSize() {
        return 1000;
    }

    @Override
    public int getWriteBatchSize() {
        throw new UnsupportedOperationException("Data Update is not supported");
    }

    @Override
    public int getTimeout() {
        return 10;
    }

    /**
     * Runs SELECT Count(*) with the server qualifier string as the WHERE clause, or with
     * ALWAYS_TRUE when the qualifier is missing or empty. It returns the value of the single count
     * row.
     */
    @Override
    public int countMatches(String form, QualificationResult qual) throws Exception {
        String strQual;
        if (qual == null || qual.serverQualifier == null || ((String)qual.serverQualifier).isEmpty())
            strQual = ALWAYS_TRUE;
        else
            strQual = (String)qual.serverQualifier;
        String qry = String.format("SELECT %s FROM %s WHERE %s ORDER BY %s", COUNT_ALL, form, strQual, "NULL");
        ResultSet resultSet = null;
        try {
            resultSet = executeQuery(qry);
            resultSet.next();
            return resultSet.getInt(1);
        } finally {
            if (resultSet != null) {
                closeQuery(resultSet);
            }
        }
    }

    /**
     * Uses the server qualifier when it is a non-empty String, and ALWAYS_TRUE otherwise. A
     * non-null extra value, as set by addInclusionClause, replaces either one.
     */
    @Override
    public RecordSet queryEntries(String formName, QualificationResult serverQualObj, int startIndex, int retrieveSize, LinkedHashMap<String, FormField> fields) throws Exception {
        String qualStr = null;
        if (serverQualObj == null || !(serverQualObj.serverQualifier instanceof String) || ((String)serverQualObj.serverQualifier).isEmpty())
            qualStr = ALWAYS_TRUE;
        else
            qualStr = (String)serverQualObj.serverQualifier;
        if (serverQualObj != null && serverQualObj.extra != null)
            qualStr = (String)serverQualObj.extra;
        return queryEntriesWhere(formName, qualStr, startIndex, retrieveSize, fields);
    }

    /**
     * Pages rows with row_number() ordered by ROWID, converting the zero-based startIndex into the
     * one-based rn range. Example: startIndex 0 with retrieveSize 1000 gives rn BETWEEN 1 and
     * 1000, and startIndex 1000 gives 1001 to 2000.
     */
    public RecordSet queryEntriesWhere(String formName, String qualification, int startIndex, int retrieveSize, LinkedHashMap<String, FormField> fields) throws Exception {
        // Field types and names are collected in the map's insertion order, and that order fixes
        // the column positions read below.
        int[] fieldTypes = new int[fields.size()];
        List<String> fieldNames = new ArrayList<>(fields.size());
        int i = 0;
        for (Map.Entry<String, FormField> e : fields.entrySet()) {
            fieldTypes[i++] = e.getValue().getDataType();
            fieldNames.add(e.getKey());
        }
        String qry = String.format("SELECT * FROM (SELECT %s, row_number() OVER (ORDER BY ROWID) rn FROM %s WHERE %s) WHERE rn BETWEEN %d and %d ORDER BY rn", buildSelectFieldList(fieldNames, true), formName, qualification, startIndex + 1, startIndex + retrieveSize);
        ResultSet resultSet = null;
        try {
            resultSet = executeQuery(qry);
            // The initial capacity is 10 plus half the page size, for example 510 for a page of
            // 1000.
            RecordSet entries = new RecordSet(fieldNames, 10 + (retrieveSize / 2));
            while (resultSet.next()) {
                RecordEntry entry = new RecordEntry(fieldNames);
                for (i = 0; i < fieldTypes.length; i++) {
                    // The code reads column 1 as the row id and field i from column i + 2. It
                    // therefore relies on the select list from buildSelectFieldList putting the
                    // row id first.
                    entry.setValue(i, resultSet.getObject(i + 2), fieldTypes[i]);
                    System.out.println(String.format("Field: %s Type: %d ObjectType: %s Data: %s", fieldNames.get(i), fieldTypes[i], resultSet.getObject(i + 2) == null ? "NULL" : resultSet.getObject(i + 2).getClass().getName(), resultSet.getObject(i + 2) == null ? "NULL" : resultSet.getObject(i + 2).toString()));
                }
                // The entry id is the row id's bytes decoded with the platform default charset.
                entry.setEntryId(new String(resultSet.getRowId(1).getBytes()));
                entries.putEntry(entry);
            }
            return entries;
        } finally {
            if (resultSet != null) {
                closeQuery(resultSet);
            }
        }
    }

    /**
     * Failures that indicate a lost connection become ConnectionException, and all other
     * exceptions propagate unchanged.
     */
    @Override
    public ResultSet executeQuery(String qry, Object... params) throws Exception {
        try {
            return super.executeQuery(qry, params);
        } catch (Exception ex) {
            rethrowConnectionError(ex);
            // rethrowConnectionError always throws, but the compiler cannot see that, so this
            // throw is still needed.
            throw ex;
        }
    }

    /**
     * Matches three driver message fragments: a closed connection, a receive failure and a network
     * adapter failure. An exception with no message, or with none of these fragments, is rethrown
     * as it is.
     */
    private void rethrowConnectionError(Exception ex) throws Exception {
        if (ex.getMessage() != null) {
            if (ex.getMessage().contains("Closed Connection"))
                throw new ConnectionException(this, ex);
            if (ex.getMessage().contains("recv failed"))
                throw new ConnectionException(this, ex);
            if (ex.getMessage().contains("The Network Adapter could not establish the connection"))
                throw new ConnectionException(this, ex);
        }
        throw ex;
    }

    @Override
    public RecordSet queryEntriesByIds(String formName, List<String> idList, int startIndex, int retrieveSize, LinkedHashMap<String, FormField> fields) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public int getServerKind() {
        return 2;
    }

    @Override
    public String getServerName() {
        return "Oracle DB";
    }

    @Override
    public String getServerLabel() {
        throw new UnsupportedOperationException("Not supported yet.");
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
    public boolean supportsForm(String errorText) {
        throw new UnsupportedOperationException("Source Server Support Only");
    }

    /**
     * Builds the Oracle WHERE string from the filter text and the variable values, using this
     * server's shared cache.
     */
    @Override
    public QualificationResult buildQualification(String form, Map<String, VariableProperty> variableValues, String strQual) throws Exception {
        return FilterQueryBuilder.buildOracleFilter(sharedCache, variableValues, form, strQual);
    }

    /**
     * Lookup qualifiers take both the source and the target shared caches from the mapping's
     * project.
     */
    @Override
    public QualificationResult buildQualificationFromDmd(String searchForm, DataMappingDefinition dmd, String strQual, boolean isTargetQuery) throws Exception {
        QualificationResult svrQual = QueryBuilderUtil.buildLookupQueryForDmd(dmd.getProject().getSourceServer().getSharedCache(), dmd.getProject().getTargetServer().getSharedCache(), searchForm, dmd, isTargetQuery, strQual);
        return svrQual;
    }

    @Override
    public QualificationResult buildQualificationShared(FormCache currentValueCache, String searchForm, String strQual, boolean isTargetQuery) throws Exception {
        QualificationResult svrQual = QueryBuilderUtil.buildLookupQuery(getSharedCache(), currentValueCache, searchForm, isTargetQuery, strQual);
        return svrQual;
    }

    /**
     * Maps the type label stored by getFieldsByForm, including the substituted INTEGER, to an
     * expression data type. File, binary and row-id types and any unlisted label map to NULL.
     */
    @Override
    public DataType2 getFieldDataType(String form, FormField field) {
        switch (field.getTypeLabel()) {
            case "BFILE":
                return DataType2.NULL;
            case "BINARY_DOUBLE":
                return DataType2.DECIMAL;
            case "BINARY_FLOAT":
                return DataType2.DECIMAL;
            case "BLOB":
                return DataType2.NULL;
            case "CHAR":
                return DataType2.STRING;
            case "CLOB":
                return DataType2.CLOB;
            case "DATE":
                return DataType2.TIMESTAMP;
            case "INTERVAL DAY TO SECOND":
                return DataType2.STRING;
            case "INTERVAL YEAR TO MONTH":
                return DataType2.STRING;
            case "LONG":
                return DataType2.INTEGER;
            case "LONG RAW":
                return DataType2.NULL;
            case "NCHAR":
                return DataType2.STRING;
            case "NCLOB":
                return DataType2.CLOB;
            case "NUMBER":
                return DataType2.DECIMAL;
            case "INTEGER":
                return DataType2.INTEGER;
            case "NVARCHAR2":
                return DataType2.STRING;
            case "RAW":
                return DataType2.NULL;
            case "ROWID":
                return DataType2.NULL;
            case "TIMESTAMP":
                return DataType2.TIMESTAMP;
            case "TIMESTAMP WITH LOCAL TIME ZONE":
                return DataType2.TIMESTAMP;
            case "TIMESTAMP WITH TIME ZONE":
                return DataType2.TIMESTAMP;
            case "UROWID":
                return DataType2.NULL;
            case "VARCHAR2":
                return DataType2.STRING;
        }
        return DataType2.NULL;
    }

    @Override
    public int getSqlType(DataType2 type, int targetDataType) {
        throw new UnsupportedOperationException("Source Server Support Only");
    }

    @Override
    public int sqlTypeOf(DataType2 type) {
        throw new UnsupportedOperationException("Source Server Support Only");
    }

    /**
     * Converts one value read from a result set according to its JDBC or Oracle type code. A null
     * FieldValue or null content gives an empty Value2.
     */
    @Override
    public Value2 createFieldValue(String formName, String fieldName, app.model.FieldValue val) throws Exception {
        if (val != null && val.value != null && !isNullValue(val)) {
            switch (val.valueType) {
                case OracleTypes.INTERVALDS:
                    // Intervals become whole numbers narrowed to int: day-to-second intervals as
                    // seconds, and year-to-month intervals as months.
                    return new Value2((int) FilterQueryBuilder.toSeconds((INTERVALDS) val.value));
                case OracleTypes.INTERVALYM:
                    return new Value2((int) FilterQueryBuilder.toMonths((INTERVALYM) val.value));
                case OracleTypes.TIMESTAMPLTZ:
                    return new Value2(convertTimestampLtz((TIMESTAMPLTZ) val.value), DataType2.TIMESTAMP);
                case OracleTypes.TIMESTAMPTZ:
                    break;
                case Types.NCHAR:
                case Types.NVARCHAR:
                case Types.CHAR:
                case Types.VARCHAR:
                    return new Value2((String) val.value);
                case Types.ROWID:
                    return new Value2(((RowId) val.value).toString());
                case Types.NUMERIC:
                    // NUMERIC values become doubles. INTEGER values go through intValueExact,
                    // which throws ArithmeticException for a fraction or a value outside the int
                    // range.
                    return new Value2(((BigDecimal) val.value).doubleValue());
                case Types.INTEGER:
                    return new Value2(((BigDecimal) val.value).intValueExact());
                case Types.TIMESTAMP:
                    // A java.sql.Timestamp is shifted from server time by the server offset
                    // through toLocalTime. An oracle TIMESTAMP goes through convertTimestamp,
                    // which applies the same shift.
                    if (val.value instanceof java.sql.Timestamp)
                        return new Value2(toLocalTime(new Date(((java.sql.Timestamp) val.value).getTime())), DataType2.TIMESTAMP);
                    if (val.value instanceof oracle.sql.TIMESTAMP)
                        return new Value2(convertTimestamp((oracle.sql.TIMESTAMP) val.value), DataType2.TIMESTAMP);
                    break;
                case OracleTypes.BINARY_DOUBLE:
                    return new Value2((Double) val.value);
                case Types.CLOB:
                case Types.NCLOB:
                    // LOB content is read in full; getSubString counts positions from 1, and the
                    // length is narrowed to int.
                    return new Value2(((Clob) val.value).getSubString(1, (int) ((Clob) val.value).length()));
                default:
                    // Any other type code uses the FieldValue's own string form.
                    return new Value2(val.toString());
            }
            // TIMESTAMPTZ values, and timestamps of any other class, are converted here
            return new Value2(convertTimestampTz((TIMESTAMPTZ) val.value), DataType2.TIMESTAMP);
        }
        return new Value2();
    }

    @Override
    public Object readValue(String strValue, int dType) throws Exception {
        throw new UnsupportedOperationException("Source Server Support Only");
    }

    /**
     * Returns the string unchanged, turning null into the empty string.
     */
    @Override
    public Object readTypedValue(String strValue, int dType) throws Exception {
        if (strValue == null) {
            return "";
        }
        return strValue;
    }

    @Override
    public Object readRawValue(String strTargetValue, int dType) throws Exception {
        throw new UnsupportedOperationException("Source Server Support Only");
    }

    /**
     * The string "NULL", as produced by createNullValue, is treated as null alongside Java null.
     */
    @Override
    public boolean isNullValue(Object val) {
        return val == null || (val instanceof String && ((String) val).equals("NULL"));
    }

    @Override
    public Object createNullValue() {
        return "NULL";
    }

    @Override
    public FormField getKeyField(app.field.Form2 form) throws Exception {
        return null;
    }

    @Override
    public FormField getDisplayField(app.field.Form2 form) throws Exception {
        return null;
    }

    /**
     * Only LIKE, variables, NOT and arithmetic are reported as supported; every other qualifier
     * feature returns false.
     */
    @Override
    public boolean supportsQualifier(QualifierSupport function) {
        switch (function) {
            case SUPPORT_QUALIFIER_LIKE:
            case SUPPORT_QUAL_VARIABLES:
            case SUPPORT_QUALIFIER_NOT:
            case SUPPORT_QUALIFIER_ARITH:
                return true;
        }
        return false;
    }

    @Override
    public Set<String> getFieldNames(String formName) throws Exception {
        return new HashSet<>();
    }

    @Override
    public String formatValue(FormField field, Object value) {
        return value.toString();
    }

    @Override
    public QualificationResult applyMapping(QualificationResult templateQualificationObject, RecordEntry replacementValues) throws Exception {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Only the NULL and TIMESTAMP keywords are accepted.
     */
    @Override
    public boolean isKeywordSupported(KeywordType type) {
        return type == KeywordType.NULL || type == KeywordType.TIMESTAMP;
    }

    @Override
    public boolean isSameField(FormField f1, FormField f2) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public boolean getLabel(app.field.Form2 f1) {
        throw new UnsupportedOperationException("Target Server Support Only");
    }

    @Override
    public boolean isFieldAvailable(FormField f1) {
        return false;
    }

    /**
     * Example: schema HR on database ORCL gives "HR.ORCL", while with all schemas selected only
     * "ORCL" is returned.
     */
    @Override
    public String getServerAddress() {
        if (allSchemas) {
            return databaseName;
        } else {
            return String.format("%s.%s", schemaName, databaseName);
        }
    }

    @Override
    public int getLookupBatchSize() {
        return 100;
    }

    /**
     * The inclusion clause is stored in extra, which queryEntries then uses in place of the base
     * qualifier.
     */
    @Override
    public void addInclusionClause(QualificationResult baseQuery, ValueSetCursor inclusion, FormField valueSetField, boolean includeNULLs) throws Exception {
        baseQuery.extra = FilterQueryBuilder.buildInclusionClause(this, baseQuery, inclusion, valueSetField.getName(), includeNULLs);
    }

    @Override
    public boolean isAttachmentTarget() {
        return false;
    }

    @Override
    public boolean isAttachmentSource() {
        return false;
    }

    @Override
    public VariableList resolveVariables(Map<String, FormField> currentFields, Query qual) throws Exception {
        return FilterQueryBuilder.createVariableList(sharedCache, currentFields, qual);
    }

    public boolean openConnection(String server, int port, String dbName, String schema, String user, String pwd) throws Exception {
        if (!SettingsManager.getInstance().getLicence().isDatabaseSourceAddonLicensed())
            throw new Exception("Licence Restriction: The Database Source Server Addon is not Licenced. Please contact your supplier.");
        if (!isDriverAvailable())
            throw new Exception("Cannot find Oracle Driver. Set the path to the Oracle Driver using the ITSM Bridge configuration tool, then restart ITSM Bridge.");
        // A schema of ALL in any case selects every owner; any other schema name is kept as given.
        allSchemas = schema != null && schema.equalsIgnoreCase("ALL");
        schemaName = allSchemas ? null : schema;
        databaseName = dbName;
        userName = user;
        password = pwd;
        this.port = port;
        serverName = server;
        schemaUser = user.toUpperCase();
        try {
            connection = DriverManager.getConnection(String.format("jdbc:oracle:thin:@%s:%d:%s", server, port, dbName), user, pwd);
            // Session settings run before returning, so the time zone used by the date formats
            // reflects this server.
            applySessionSettings();            
            return true;
        } catch (SQLException e) {
            throw new Exception(String.format("Oracle Database Connection Failure\n%s", e.getMessage()), e);
        }
    }

    /**
     * Reopens with the stored parameters, passing ALL back when all schemas were selected.
     */
    @Override
    public void connect() throws Exception {
        openConnection(serverName, port, databaseName, allSchemas ? "ALL" : schemaName, userName, password);
    }

    /**
     * Returns false when the licence is missing as well as when the driver class cannot be loaded.
     * Loading the class lets DriverManager find the driver.
     */
    public static boolean isDriverAvailable() {
        try {
            if (!SettingsManager.getInstance().getLicence().isDatabaseSourceAddonLicensed())
                return false;
            Class.forName("oracle.jdbc.driver.OracleDriver");
            return true;
        } catch (ClassNotFoundException ex) {
            return false;
        }
    }

    /**
     * Each column is followed by ", " and the trailing separator is cut off, so TABLE_NAME and
     * OWNER give "TABLE_NAME, OWNER". No columns gives an empty string.
     */
    private String joinColumns(String... cols) {
        if (cols.length == 0)
            return "";
        StringBuilder joined = new StringBuilder();
        for (String c : cols)
            joined.append(c).append(", ");
        return joined.substring(0, joined.length() - 2);
    }

    /**
     * Single quotes in the schema are doubled so the name stays one SQL string literal; for
     * example, O'B becomes OWNER = 'O''B'. With no schema and all schemas off, the clause matches
     * no rows.
     */
    private String buildOwnerQualifier(boolean includeAll, String includeSchema) {
        if (includeAll)
            return ALWAYS_TRUE;
        else if (includeSchema != null)
            return String.format("%s = '%s'", OWNER_COLUMN, includeSchema.replace("'", "''"));
        else
            return ALWAYS_FALSE;
    }

    /**
     * Created once and reused, this callback shows the Label property that getForms sets,
     * including any owner suffix.
     */
    @Override
    public Callback<Form2, String> getFormConverter() {
        if (formLabelCallback == null)
            formLabelCallback = new Callback<Form2, String>() {
                @Override
                public String call(Form2 form) {
                    return form.getProperty("Label", true);
                }
            };
        return formLabelCallback;
    }

    @Override
    public String getDefaultLabel() {
        return "Name [Owner]";
    }

    /**
     * Fields flagged as duplicates show "label [name]" so they can be told apart, while other
     * fields show the label alone.
     */
    @Override
    public Callback<FormField, String> getFieldConverter() {
        if (fieldLabelCallback == null)
            fieldLabelCallback = new Callback<FormField, String>() {
                @Override
                public String call(FormField field) {
                    if (field.hasDuplicate())
                        return String.format("%s [%s]", field.getLabel(), field.getName());
                    else
                        return field.getLabel();
                }
            };
        return fieldLabelCallback;
    }

    /**
     * Sets the session timestamp format and the UTC session time zone, then reads the database
     * time zone. A value starting with + or - is an offset and gets a GMT prefix, so +02:00
     * becomes GMT+02:00; a zone name is passed on unchanged. TimeZone.getTimeZone returns GMT for
     * an ID it does not recognise.
     */
    private void applySessionSettings() throws Exception {
        executeQuery(SESSION_TIMESTAMP_FORMAT_SQL);
        executeQuery(SESSION_TIMESTAMP_FORMAT_SQL_ALT);
        executeQuery(SESSION_UTC_TIMEZONE_SQL);
        ResultSet resultSet = executeQuery(DB_TIMEZONE_QUERY);
        if (resultSet.next())
            timeZone = TimeZone.getTimeZone(resultSet.getString(1).matches("[+-].*") ? "GMT" + resultSet.getString(1) : resultSet.getString(1));
    }

    /**
     * Dispatches on the runtime class: strings are returned as they are, LOBs are read in full,
     * and numbers and timestamps are formatted according to the data type. A null fails every
     * instanceof test and ends as the "NULL" marker.
     */
    @Override
    public String formatValue(Object dbObject, DataType2 dt) throws Exception {
        if (dbObject instanceof String)
            return dbObject.toString();
        else if (dbObject instanceof Clob)
            return ((Clob) dbObject).getSubString(1, (int) ((Clob) dbObject).length());
        else if (dbObject instanceof NClob)
            return ((NClob) dbObject).getSubString(1, (int) ((NClob) dbObject).length());
        else if (dbObject instanceof BigDecimal) {
            // INTEGER uses intValue, which drops any fraction. Other numbers use toPlainString to
            // avoid exponent form, so 1E+3 prints as 1000.
            if (dt == DataType2.INTEGER)
                return Integer.toString(((BigDecimal) dbObject).intValue());
            else
                return ((BigDecimal) dbObject).toPlainString();
        } else if (dbObject instanceof java.sql.Timestamp)
            switch (dt) {
                case DATE:
                    return dateOnlyFormat.format((java.sql.Timestamp) dbObject);
                case TIME:
                    return timeOnlyFormat.format((java.sql.Timestamp) dbObject);
                default:
                    return dateTimeFormat.format((java.sql.Timestamp) dbObject);
            }
        else if (dbObject instanceof oracle.sql.TIMESTAMP) {
            Date date = ((oracle.sql.TIMESTAMP) dbObject).dateValue();
            switch (dt) {
                case DATE:
                    return dateOnlyFormat.format(date);
                case TIME:
                    return timeOnlyFormat.format(date);
                default:
                    return dateTimeFormat.format(date);
            }
        } else if (dbObject instanceof TIMESTAMPTZ) {
            // Zoned values are resolved through the connection before they are formatted.
            Date date = convertTimestampTz((TIMESTAMPTZ) dbObject);
            switch (dt) {
                case DATE:
                    return dateOnlyFormat.format(date);
                case TIME:
                    return timeOnlyFormat.format(date);
                default:
                    return dateTimeFormat.format(date);
            }
        } else if (dbObject instanceof TIMESTAMPLTZ) {
            Date date = convertTimestampLtz((TIMESTAMPLTZ) dbObject);
            switch (dt) {
                case DATE:
                    return dateOnlyFormat.format(date);
                case TIME:
                    return timeOnlyFormat.format(date);
                default:
                    return dateTimeFormat.format(date);
            }
        } else if (isNullValue(dbObject))
            return (String) createNullValue();
        else
            return dbObject.toString();
    }

    /**
     * When the base class has no name for a type code, the Oracle-specific codes are named here.
     */
    @Override
    public String getSqlTypeName(int baseType) {
        String typeName = super.getSqlTypeName(baseType);
        if (typeName == null)
            switch (baseType) {
                case OracleTypes.BINARY_DOUBLE:
                    return "BINARY_DOUBLE";
                case OracleTypes.INTERVALDS:
                    return "INTERVALDS";
                case OracleTypes.INTERVALYM:
                    return "INTERVALYM";
                default:
                    return String.format("Unknown Tyle [%d]", baseType);
            }
        else
            return typeName;
    }

    /**
     * The format is created on first use in the server time zone and then cached. Later changes to
     * the time zone do not reach an existing format.
     */
    @Override
    public SimpleDateFormat getDateTimeFormat() {
        if (dateFormat == null) {
            dateFormat = createDateFormat("yyyy-MM-dd HH:mm:ss", false, false);
            dateFormat.setTimeZone(timeZone);
        }
        return dateFormat;
    }

    @Override
    public SimpleDateFormat getDateOnlyFormat() {
        if (timeFormat == null) {
            timeFormat = createDateFormat("yyyy-MM-dd HH:mm:ss", false, false);
            timeFormat.setTimeZone(timeZone);
        }
        return timeFormat;
    }

    @Override
    public SimpleDateFormat getTimeOnlyFormat() {
        if (timestampFormat == null) {
            timestampFormat = createDateFormat("yyyy-MM-dd HH:mm:ss", false, false);
            timestampFormat.setTimeZone(timeZone);
        }
        return timestampFormat;
    }

    /**
     * toLocalTime subtracts the server offset at that instant, and toUtcTime adds it. Example:
     * with GMT+02:00, an instant at 12:00 becomes 10:00 through toLocalTime and 14:00 through
     * toUtcTime.
     */
    @Override
    public Date toLocalTime(Date tzDate) throws Exception {
        return new Date(toLocalTime2(tzDate));
    }

    @Override
    public Date toUtcTime(Date utcDate) throws Exception {
        return new Date(toServerTime(utcDate));
    }

    /**
     * The offset is taken at the given instant, so daylight saving in a region time zone is
     * applied to each value separately.
     */
    private long toServerTime(Date utcDate) throws Exception {
        return utcDate.getTime() + timeZone.getOffset(utcDate.getTime());
    }

    private long toLocalTime2(Date tzDate) throws Exception {
        return tzDate.getTime() - timeZone.getOffset(tzDate.getTime());
    }

    /**
     * Passes the open connection to resolve the value's stored zone.
     */
    public Date convertTimestampTz(oracle.sql.TIMESTAMPTZ ts) throws Exception {
        return ts.dateValue(connection);
    }

    public Date convertTimestampLtz(oracle.sql.TIMESTAMPLTZ ts) throws Exception {
        return ts.dateValue(connection);
    }

    /**
     * An oracle TIMESTAMP carries no zone, so its date is shifted by the server offset in the same
     * way as a java.sql.Timestamp.
     */
    public Date convertTimestamp(oracle.sql.TIMESTAMP ts) throws Exception {
        return toLocalTime(ts.dateValue());
    }

    public Date convertSqlTimestamp(java.sql.Timestamp ts) throws Exception {
        return toLocalTime(new Date(ts.getTime()));
    }
}
