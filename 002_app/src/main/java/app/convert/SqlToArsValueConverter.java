/*
 * Turns values read from a SQL source, mostly Oracle JDBC types, into AR System Value objects for
 * a numeric target type code. Two entry points feed the same private converters: convertValue
 * picks a converter from the source field's JDBC type code, while convertToType first maps an
 * assignment data type to a target code and then picks a converter by the value's runtime class.
 * Each converter switches on the target code and either builds a Value or calls throwUnsupported,
 * which always throws. Date conversions cast the inherited source and target to concrete server
 * types, and code 5 text also reads the inherited migration settings.
 */
package app.convert;

import com.bmc.arsys.api.DateInfo;
import com.bmc.arsys.api.Time;
import com.bmc.arsys.api.Value;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Timestamp;
import java.util.Date;

import app.config.ExecutionTask;
import expression.AssignmentExpression;
import app.field.FormField;
import app.util.AppConstants;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.ROWID;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

/**
 * Converts SQL source values into AR System values.
 */
public class SqlToArsValueConverter extends DataTransformer {

    /**
     * Hands the task's source server, target server and project store to the superclass; the
     * source, target and settings fields read below are inherited from it.
     */
    public SqlToArsValueConverter(ExecutionTask task) throws Exception {
        super(task.getSourceServer(), task.getTargetServer(), task.getProject().getStore());
    }

    @Override
    public Object convertValue(String sourceEntryID, Object srcValue, FormField sourceField, int targetDataType) throws Exception {

        // A null value yields an empty String, not a Value, whatever the target type; a missing
        // field description sends the value's text through the string converter.
        if (srcValue == null) {
            return "";
        }
        if (sourceField == null) {
            return convertString(srcValue.toString(), targetDataType);
        }

        // The cast in each branch assumes the driver returned the Java class matching the field's
        // declared type; a mismatch raises ClassCastException before any conversion runs.
        switch (sourceField.getDataType()) {
        case java.sql.Types.NUMERIC:
            return convertDecimal((BigDecimal) srcValue, targetDataType);

        // INTEGER columns also arrive as BigDecimal, but go to the converter that rejects
        // fractions.
        case java.sql.Types.INTEGER:
            return convertBigInteger((BigDecimal) srcValue, targetDataType);

        case java.sql.Types.NCHAR:
        case java.sql.Types.NVARCHAR:
        case java.sql.Types.VARCHAR:
        case java.sql.Types.CHAR:
            return convertString((String) srcValue, targetDataType);

        case -8: //oracle.jdbc.OracleTypes.ROWID:
            return convertRowId((ROWID) srcValue, targetDataType);

        case 101: //oracle.jdbc.OracleTypes.BINARY_DOUBLE:
            return convertDouble((Double)srcValue, targetDataType);

        // TIMESTAMP columns may come back either as java.sql.Timestamp or as the Oracle TIMESTAMP
        // class, so the runtime class picks the path.
        case java.sql.Types.TIMESTAMP:
            if (srcValue instanceof Timestamp) {
                return convertTimestamp((Timestamp) srcValue, targetDataType);
            }
            else {
                return convertOracleTimestamp((oracle.sql.TIMESTAMP) srcValue, targetDataType);
            }
        case -101: // Oracle.OracleTypes.TIMESTAMPTZ
            return convertTimestampTz((TIMESTAMPTZ) srcValue, targetDataType);
        case -102: // OracleTypes.TIMESTAMPLTZ:
            return convertTimestampLtz((TIMESTAMPLTZ) srcValue, targetDataType);

        // Type code 0 ignores srcValue and asks the target for its null value.
        case 0: //null
            return target.createNullValue();

        case -103: // OracleTypes.INTERVALYM:
        	return convertIntervalYm((INTERVALYM) srcValue, targetDataType);
        case -104: // OracleTypes.INTERVALDS:
        	return convertIntervalDs((INTERVALDS) srcValue, targetDataType);

        case 2005: //java.sql.Types.CLOB
        	return convertClob((java.sql.Clob) srcValue, targetDataType);
        case 2011: //java.sql.Types.NCLOB
        	return convertNClob((java.sql.NClob) srcValue, targetDataType);

        // Unknown source types throw; the return only satisfies the compiler.
        default:
            throwUnsupported(srcValue.toString(), sourceField.getTypeLabel(), targetDataType);
            return null;
        }
    }

    @Override
    public Object convertToType(Object srcValue, AssignmentExpression.DataType2 assDataType) throws Exception {
        int tgtDataTypeInt = 0;
        // Null input returns an empty Value before the type is mapped, so even a NULL assignment
        // gets new Value() here.
        if (srcValue == null) {
            return new Value();
        }

        // AR System data type codes
        switch (assDataType) {
        // BOOLEAN and INTEGER share code 2; STRING, SYSID, SYSID_LIST and every unlisted type
        // share code 4.
        case BOOLEAN: tgtDataTypeInt = 2; break;
        case CURRENCY: tgtDataTypeInt = 12; break;
        case DATE: tgtDataTypeInt = 13; break;
        case DECIMAL: tgtDataTypeInt = 10; break;
        case ENUM: tgtDataTypeInt = 6; break;
        case INTEGER: tgtDataTypeInt = 2; break;
        // NULL returns the target's null value without looking at srcValue.
        case NULL: return target.createNullValue();
        case STRING: tgtDataTypeInt = 4; break;
        case SYSID: tgtDataTypeInt = 4; break;
        case SYSID_LIST: tgtDataTypeInt = 4; break;
        case TIME: tgtDataTypeInt = 14; break;
        case TIMESTAMP: tgtDataTypeInt = 7; break;
        default: tgtDataTypeInt = 4; break;
        }

        if (srcValue == null) {
            return "";
        }
        // Checks run in this order; a BigDecimal always takes the truncating convertDecimal path,
        // and any class not listed falls back to its toString text.
        if (srcValue instanceof String) {
            return convertString((String) srcValue, tgtDataTypeInt);
        }
        if (srcValue instanceof BigDecimal) {
            return convertDecimal((BigDecimal) srcValue, tgtDataTypeInt);
        }
        if (srcValue instanceof Timestamp) {
            return convertTimestamp((Timestamp) srcValue, tgtDataTypeInt);
        }
        if (srcValue instanceof oracle.sql.TIMESTAMP) {
            return convertOracleTimestamp((oracle.sql.TIMESTAMP) srcValue, tgtDataTypeInt);
        }
        if (srcValue instanceof TIMESTAMPTZ) {
            return convertTimestampTz((TIMESTAMPTZ) srcValue, tgtDataTypeInt);
        }
        if (srcValue instanceof TIMESTAMPLTZ) {
            return convertTimestampLtz((TIMESTAMPLTZ) srcValue, tgtDataTypeInt);
        }
        if (srcValue instanceof oracle.sql.ROWID) {
            return convertRowId((ROWID) srcValue, tgtDataTypeInt);
        }
        if (srcValue instanceof java.sql.Clob) {
            return convertClob((java.sql.Clob) srcValue, tgtDataTypeInt);
        }
        if (srcValue instanceof java.sql.NClob) {
            return convertNClob((java.sql.NClob) srcValue, tgtDataTypeInt);
        }
        if (srcValue instanceof oracle.sql.INTERVALYM) {
            return convertIntervalYm((INTERVALYM) srcValue, tgtDataTypeInt);
        }
        if (srcValue instanceof oracle.sql.INTERVALDS) {
            return convertIntervalDs((INTERVALDS) srcValue, tgtDataTypeInt);
        }
        if (srcValue instanceof Double) {
            return convertDouble((Double)srcValue, tgtDataTypeInt);
        }

        return convertString(srcValue.toString(), tgtDataTypeInt);
    }

    /**
     * Codes 2 and 6 truncate toward zero with intValue, e.g. 12.7 becomes 12; code 4 uses
     * toPlainString, so 1E+3 is stored as 1000; code 12 goes through a double, so digits beyond
     * double precision are lost.
     */
    private Value convertDecimal(BigDecimal srcVal, int targetType) throws Exception {
        switch (targetType) {
        case 2:
        case 6:
            return new Value(srcVal.intValue());
        case 4:
            return new Value(srcVal.toPlainString());
        case 3:
            return new Value(srcVal.doubleValue());
        case 10:
            return new Value(srcVal);
        case 12:
            return new Value(QualifierBuilder.currencyFromDouble(srcVal.doubleValue()));

        default:
            throwUnsupported(srcVal.toPlainString(), "NUMERIC", targetType);
        }
        return null;
    }

    /**
     * Same targets as convertDecimal, but codes 2 and 6 use intValueExact, which throws
     * ArithmeticException on a fraction or a value outside int range: 42 passes, 42.5 throws.
     */
    private Value convertBigInteger(BigDecimal srcVal, int targetType) throws Exception {
        switch (targetType) {
        case 2:
        case 6:
            return new Value(srcVal.intValueExact());
        case 4:
            return new Value(srcVal.toPlainString());
        case 3:
            return new Value(srcVal.doubleValue());
        case 10:
            return new Value(srcVal);
        case 12:
            return new Value(QualifierBuilder.currencyFromDouble(srcVal.doubleValue()));

        default:
            throwUnsupported(srcVal.toPlainString(), "INTEGER", targetType);
        }
        return null;
    }

    /**
     * Code 2 truncates with intValue, e.g. 3.9 becomes 3; code 10 stores the double itself rather
     * than a BigDecimal.
     */
    private Value convertDouble(Double srcVal, int targetType) throws Exception {
        switch (targetType) {
        case 2:
            return new Value(srcVal.intValue());
        case 4:
            return new Value(srcVal.toString());
        case 3:
            return new Value(srcVal.doubleValue());
        case 10:
            return new Value(srcVal.doubleValue());
        case 12:
            return new Value(QualifierBuilder.currencyFromDouble(srcVal));

        default:
            throwUnsupported(srcVal.toString(), "BINARY DOUBLE", targetType);
        }
        return null;
    }

    /**
     * Code 4 keeps the text unchanged and code 12 parses it as currency; any other code except 5
     * throws.
     */
    private Value convertString(String srcVal, int targetType) throws Exception {
        switch (targetType) {
        case 4:
            return new Value(srcVal);
        case 5:
            // Under the MERGE migration method the text is wrapped by the target's newDiaryValue;
            // any other method stores the raw text.
            if (settings.getMigrationMethod() == BaseServer.MigrateMethod.MERGE)
                return new Value(((RemedyServer)target).newDiaryValue(srcVal));
            else
                return new Value(srcVal);
        case 12:
            return new Value(QualifierBuilder.parseCurrency(srcVal));

        default:
            throwUnsupported(srcVal, "VARCHAR", targetType);
        }
        return null;
    }

    private Value convertClob(Clob srcVal, int targetType) throws Exception {
        switch (targetType) {
        case 4:
            // JDBC positions are 1-based, so getSubString(1, length) reads the whole content; the
            // length is cast to int for the call.
            return new Value(srcVal.getSubString(1, (int) srcVal.length()));
        case 5:
            String content = srcVal.getSubString(1, (int) srcVal.length());
            // Same MERGE rule as code 5 in convertString, applied to the full CLOB text.
            if (this.settings.getMigrationMethod() == BaseServer.MigrateMethod.MERGE)
                return new Value(((RemedyServer)target).newDiaryValue(content));
            else
                return new Value(content);
        default:
            throwUnsupported("Clob Value", "CLOB", targetType);
        }
        return null;
    }

    /**
     * Mirrors convertClob for NClob values, with its own labels in the error text.
     */
    private Value convertNClob(NClob srcVal, int targetType) throws Exception {
        switch (targetType) {
        case 4:
            return new Value(srcVal.getSubString(1, (int) srcVal.length()));
        case 5:
            String content = srcVal.getSubString(1, (int) srcVal.length());
            if (settings.getMigrationMethod() == BaseServer.MigrateMethod.MERGE)
                return new Value(((RemedyServer)target).newDiaryValue(content));
            else
                return new Value(content);
        default:
            throwUnsupported("NClob Value", "NCLOB", targetType);
        }
        return null;
    }

    private Value convertTimestamp(Timestamp srcVal, int targetType) throws Exception {
        // The SQL timestamp is first shifted by the source server's toLocalTime, and every branch
        // below works on that shifted instant.
        Date serverDate = toServerDate(new java.util.Date(srcVal.getTime()));

        switch (targetType) {
        case 4:
            return new Value(this.target.getDateTimeFormat().format(
                toServerDate(new java.util.Date(srcVal.getTime())) // server TZ
            ));
        case 7:
            return new Value(new com.bmc.arsys.api.Timestamp(serverDate));
        // Whole days since the epoch plus the Julian offset: a shifted instant of 172800000 ms is
        // day 2, so the result is the offset plus 2.
        case 13:
            // 2440588 is the Julian day number of 1970-01-01
            return new Value(new DateInfo( (int)(serverDate.getTime() / 86400000L + AppConstants.JULIAN_DAY_OFFSET) ));
        // Keeps the milliseconds past midnight of the shifted instant and drops the sub-second
        // part, e.g. 90061500 ms leaves 3661500 ms, giving 3661 seconds.
        case 14:
            return new Value(new com.bmc.arsys.api.Time( 
                /* sec from midnight*/ (serverDate.getTime() % 86400000L) / 1000L) );
        default:
            throwUnsupported(srcVal.toString(), "DATE", targetType);
            return null;
        }
    }

    /**
     * Shared by the three Oracle timestamp paths; unlike convertTimestamp it uses the given
     * instant with no toServerDate shift, and code 7 builds the Timestamp from whole epoch
     * seconds, e.g. 1500 ms becomes 1. sourceType only labels the error text.
     */
    private Value convertDate(java.util.Date utcDate, String sourceType, int targetType) throws Exception {
        switch (targetType) {
        case 4:
            return new Value(this.target.getDateTimeFormat().format(utcDate));
        case 7:
            return new Value(new com.bmc.arsys.api.Timestamp(utcDate.getTime() / 1000L));
        case 13:
            return new Value(new DateInfo( (int)(utcDate.getTime() / 86400000L + AppConstants.JULIAN_DAY_OFFSET) ));
        case 14:                                        /* sec from midnight*/ 
            return new Value(new com.bmc.arsys.api.Time((utcDate.getTime() % 86400000L) / 1000L) );
        default:
            throwUnsupported(utcDate.toString(), sourceType, targetType);
            return null;
        }
    }

    /**
     * The source, cast to OracleDataSource, turns each Oracle timestamp class into a
     * java.util.Date before the shared switch in convertDate.
     */
    private Value convertOracleTimestamp(oracle.sql.TIMESTAMP srcVal, int targetType) throws Exception {
        java.util.Date date = ((OracleDataSource)source).convertTimestamp(srcVal);
        return convertDate(date, "Timestamp", targetType);
    }

    private Value convertTimestampTz(TIMESTAMPTZ srcVal, int targetType) throws Exception {
        java.util.Date date = ((OracleDataSource)source).convertTimestampTz(srcVal);
        return convertDate(date, "TimestampTZ", targetType);
    }

    private Value convertTimestampLtz(TIMESTAMPLTZ srcVal, int targetType) throws Exception {
        java.util.Date date = ((OracleDataSource)source).convertTimestampLtz(srcVal);
        return convertDate(date, "TimestampLTZ", targetType);
    }

    /**
     * Code 2 stores the total seconds from FilterQueryBuilder.toSeconds cast to int; code 4 stores
     * the driver's text form; other codes throw with a VARCHAR label.
     */
    private Value convertIntervalDs(INTERVALDS srcVal, int targetType) throws Exception {
        switch (targetType) {
        case 2:
            long seconds1 = FilterQueryBuilder.toSeconds(srcVal);
            return new Value((int) seconds1);
        case 4:
            return new Value(srcVal.stringValue());
        default:
            throwUnsupported(srcVal.stringValue(), "VARCHAR", targetType);
            return null;
        }
    }            

    /**
     * Same shape as convertIntervalDs, but code 2 counts total months via
     * FilterQueryBuilder.toMonths.
     */
    private Value convertIntervalYm(INTERVALYM srcVal, int targetType) throws Exception {
        switch (targetType) { 
        case 2:
            long months = FilterQueryBuilder.toMonths(srcVal);
            return new Value((int) months);
        case 4:
            return new Value(srcVal.stringValue());
        default:
            throwUnsupported(srcVal.stringValue(), "VARCHAR", targetType);
            return null;
        }
    }

    /**
     * Codes 1 and 4 both store the ROWID's string form.
     */
    private Value convertRowId(ROWID srcVal, int targetType) throws Exception {
        switch (targetType) {
        case 1:
        case 4:
            return new Value(srcVal.stringValue());
        default:
            throwUnsupported(srcVal.stringValue(), "ROWID", targetType);
            return null;
        }
    }

        /**
         * Delegates to the source server's toLocalTime, so the shift follows the source connection
         * rather than the target.
         */
        private Date toServerDate(Date utcDate) throws Exception {
            return ((DbServer)source).toLocalTime(utcDate);
        }

    /**
     * Always throws; %.20s keeps only the first 20 characters of the value, giving messages such
     * as [abc] VARCHAR to 7 conversion is unsupported.
     */
    private void throwUnsupported(String sourceValue, String srcType, int targetType) throws Exception {
        throw new Exception(String.format("[%.20s] %s to %s conversion is unsupported", sourceValue, srcType, targetType));
    }

}
