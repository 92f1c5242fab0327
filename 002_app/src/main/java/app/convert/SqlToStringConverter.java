/*
 * Turns values read from a SQL source, mostly Oracle JDBC types, into strings for a target that
 * the date checks and time shifts cast to ServiceNowServer. Like the AR System converter it has
 * two entry points: convertValue dispatches on the source field's JDBC type code, while
 * convertToType maps an assignment data type to its own target codes and dispatches on the value's
 * class. Each private converter returns a formatted String or throws through throwUnsupported.
 * Date output also depends on the inherited useImportSet flag, which switches several branches
 * from date-only or time-only patterns to the full date-time pattern.
 */
package app.convert;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.config.ExecutionTask;
import expression.AssignmentExpression;
import app.field.FormField;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;
import oracle.sql.ROWID;
import oracle.sql.TIMESTAMP;
import oracle.sql.TIMESTAMPLTZ;
import oracle.sql.TIMESTAMPTZ;

/**
 * Converts SQL source values into string values for the target.
 */
public class SqlToStringConverter extends ImportAwareConverter {

    /**
     * Passes the task and migration mode to the superclass; source, target and useImportSet below
     * are inherited from it.
     */
    public SqlToStringConverter(ExecutionTask task, BaseServer.MigrateMethod mode) throws Exception {
        super(task, mode);
    }

    @Override
    public Object convertValue(String sourceEntryID, Object srcValue, FormField sourceField, int targetDataType) throws Exception {

        // Null yields an empty String; with no field description the value's text goes through
        // convertString.
        if (srcValue == null) {
            return "";
        }
        if (sourceField == null) {
            return convertString(srcValue.toString(), targetDataType);
        }

        // Casts assume the driver's Java class matches the declared column type; INTEGER columns
        // are still read as BigDecimal.
        switch (sourceField.getDataType()) {
        case java.sql.Types.NUMERIC:
            return convertDecimal((BigDecimal) srcValue, targetDataType);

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

        case java.sql.Types.TIMESTAMP:
            if (srcValue instanceof Timestamp) {
                return convertTimestamp((Timestamp) srcValue, targetDataType);
            }
            else {
                return convertOracleTimestamp((oracle.sql.TIMESTAMP) srcValue, targetDataType);
            }
        case -101: // OracleTypes.TIMESTAMPTZ:
            return convertTimestampTz((TIMESTAMPTZ) srcValue, targetDataType);
        case -102: // OracleTypes.TIMESTAMPLTZ:
            return convertTimestampLtz((TIMESTAMPLTZ) srcValue, targetDataType);

        // Type code 0 returns the target's null value regardless of srcValue.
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

        default:
            throwUnsupported(srcValue.toString(), sourceField.getTypeLabel(), targetDataType);
            return null;
        }
    }

    /**
     * The codes here differ from the AR System converter: BOOLEAN maps to 3, DATE to 7, TIMESTAMP
     * to 4, and text-like types to 1.
     */
    @Override
    public Object convertToType(Object srcValue, AssignmentExpression.DataType2 assDataType) throws Exception {
        int tgtDataTypeInt = 0;
        // target field type codes
        switch (assDataType) {
        case BOOLEAN: tgtDataTypeInt = 3; break;
        case CURRENCY: tgtDataTypeInt = 12; break;
        case DATE: tgtDataTypeInt = 7; break;
        case DECIMAL: tgtDataTypeInt = 5; break;
        case ENUM: tgtDataTypeInt = 2; break;
        case INTEGER: tgtDataTypeInt = 2; break;
        // NULL is handled before the null check, so it returns the target's null value even when
        // srcValue is null; every other type with a null value returns an empty String.
        case NULL: return target.createNullValue();
        case STRING: tgtDataTypeInt = 1; break;
        case SYSID: tgtDataTypeInt = 1; break;
        case SYSID_LIST: tgtDataTypeInt = 1; break;
        case TIME: tgtDataTypeInt = 8; break;
        case TIMESTAMP: tgtDataTypeInt = 4; break;
        default: tgtDataTypeInt = 1; break;
        }

        if (srcValue == null) {
            return "";
        }
        // Class checks run in order; a BigDecimal always uses convertDecimal, and unlisted classes
        // fall back to their toString text.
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
     * Always throws; the value is cut to 20 characters in the message, and the target code prints
     * as a number.
     */
    private void throwUnsupported(String sourceValue, String srcType, int targetType) throws Exception {
        throw new Exception(String.format("[%.20s] %s to %s conversion is unsupported", sourceValue, srcType, targetType));
    }

    /**
     * Code 2 truncates with intValue, e.g. 9.8 gives "9"; code 3 accepts only values whose integer
     * part is 0 or 1 and throws otherwise.
     */
    private String convertDecimal(BigDecimal srcVal, int targetType) throws Exception {
        switch (targetType) {
        case 2:
            return Integer.toString(srcVal.intValue());
        case 3:
            switch (srcVal.intValue()) {
            case 0:
                return "0";
            case 1:
                return "1";
            default:
                throwUnsupported(srcVal.toPlainString(), "NUMERIC", targetType);
                return SnowQualBuilder.normalizeDuration(Integer.toString(srcVal.intValue()));
            }
        case 1:
        case 6:
        case 10:
            return srcVal.toPlainString();
        case 5:
            // Two decimals rounded half-up, with the decimal separator of the default locale:
            // 3.456 gives 3.46.
            return String.format("%.2f", srcVal.doubleValue());
        case 13:
            return SnowQualBuilder.normalizeDuration(Integer.toString(srcVal.intValue()));
        case 12:
            // Currency text is USD, a semicolon, then %f with six decimals, e.g. USD;2.500000 for
            // 2.5.
            return String.format("%s;%f", "USD", srcVal.doubleValue());
        default:
            throwUnsupported(srcVal.toPlainString(), "NUMERIC", targetType);
        }
        return null;
    }

    /**
     * Like convertDecimal, but code 2 uses intValueExact, so 4.5 or a value beyond int range
     * throws ArithmeticException.
     */
    private String convertBigInteger(BigDecimal srcVal, int targetType) throws Exception {
        switch (targetType) {
        case 2:
            return Integer.toString(srcVal.intValueExact());
        case 3:
            switch (srcVal.intValue()) {
            case 0:
                return "0";
            case 1:
                return "1";
            default:
                throwUnsupported(srcVal.toPlainString(), "NUMERIC", targetType);
                return SnowQualBuilder.normalizeDuration(Integer.toString(srcVal.intValue()));
            }
        case 1:
        case 6:
        case 10:
            return srcVal.toPlainString();
        case 5:
            // %d of toBigInteger drops any fraction, e.g. 7.9 gives "7".
            return String.format("%d", srcVal.toBigInteger());
        case 13:
            return SnowQualBuilder.normalizeDuration(Integer.toString(srcVal.intValue()));
        case 12:
            // Unlike convertDecimal, currency here keeps two decimals: 2.5 gives USD;2.50.
            return String.format("%s;%.2f", "USD", srcVal.doubleValue());

        default:
            throwUnsupported(srcVal.toPlainString(), "NUMERIC", targetType);
        }
        return null;
    }

    /**
     * Code 2 and the 0/1 check for code 3 both use intValue, so 0.7 counts as 0.
     */
    private String convertDouble(Double srcVal, int targetType) throws Exception {
        switch (targetType) {
        case 2:
            return Integer.toString(srcVal.intValue());
        case 3:
            switch (srcVal.intValue()) {
            case 0:
                return "0";
            case 1:
                return "1";
            default:
                throwUnsupported(srcVal.toString(), "BINARY DOUBLE", targetType);
                return SnowQualBuilder.normalizeDuration(Integer.toString(srcVal.intValue()));
            }
        case 1:
        case 6:
        case 10:
            // Double.toString switches to exponent form from 1e7 upward, e.g. 12345678.0 gives
            // 1.2345678E7.
            return srcVal.toString();
        case 5:
            return String.format("%.2f", srcVal);
        case 13:
            return SnowQualBuilder.normalizeDuration(Integer.toString(srcVal.intValue()));
        case 12:
            return String.format("%s;%f", "USD", srcVal);
        default:
            throwUnsupported(srcVal.toString(), "BINARY DOUBLE", targetType);
        }
        return null;
    }
    
    /**
     * Codes 1, 9, 10, 11 and 14 return the text unchanged; code 13 normalizes it as a duration and
     * code 12 parses it as currency.
     */
    private String convertString(String srcVal, int targetType) throws Exception {
        switch (targetType) {
        case 1:
        case 9:
        case 10:
        case 11:
        case 14:
            return srcVal;

        case 4:
            // Code 4 only validates the text with the target's parseDate and returns the original
            // string, not a reformatted one; a ParseException becomes the unsupported-conversion
            // exception.
            try {
                ((ServiceNowServer)target).parseDate(srcVal);
                // it's good date format, don't worry
                return srcVal;
            } catch (ParseException e) {
                throwUnsupported(srcVal, "VARCHAR", targetType);
            }
            // falls through

        case 13:
            return SnowQualBuilder.normalizeDuration(srcVal);
            
        case 12:
            return SnowQualBuilder.parseCurrency(srcVal);

        default:
            throwUnsupported(srcVal, "VARCHAR", targetType);
        }        
        return null;
    }

    /**
     * Reads the whole CLOB from 1-based position 1 for codes 1, 11 and 14; other codes throw with
     * a fixed label instead of the content.
     */
    private String convertClob(Clob srcValue, int targetType) throws Exception {
        switch (targetType) {
        case 1:
        case 11:
        case 14:
            return srcValue.getSubString(1, (int) srcValue.length());
        default:
            throwUnsupported("CLOB Value", "CLOB", targetType);
        }
        return null;
    }

    private String convertNClob(NClob srcValue, int targetType) throws Exception {
        switch (targetType) {
        case 1:
        case 11:
        case 14:
            return srcValue.getSubString(1, (int) srcValue.length());
        default:
            throwUnsupported("NCLOB Value", "NCLOB", targetType);
        }
        return null;
    }

    /**
     * The source's convertSqlTimestamp produces the instant; only code 8 is then shifted with
     * toServerDate, while codes 1, 4 and 7 format the unshifted instant.
     */
    private String convertTimestamp(Timestamp srcVal, int targetType) throws Exception {
        Date utcDate = ((OracleDataSource)source).convertSqlTimestamp(srcVal);
        switch (targetType) {
        case 7:
            {
                // With an import set the full date-time pattern is used; otherwise only the date
                // part.
                SimpleDateFormat format = useImportSet ? target.getDateTimeFormat() : target.getDateOnlyFormat();
                return format.format(utcDate);
             }
        case 1:
            return target.getDateTimeFormat().format(utcDate);
        case 4:
            return target.getDateTimeFormat().format(utcDate);
        case 8:
            {
                SimpleDateFormat format = useImportSet ? target.getDateTimeFormat() : target.getTimeOnlyFormat();
                return format.format(toServerDate(utcDate));
            }
        case 2:
            // Whole epoch seconds with milliseconds dropped: 1700 ms gives "1".
            return Long.toString(utcDate.getTime() / 1000);
        default:
            throwUnsupported(srcVal.toString(), "DATE", targetType);
        }
        return null;
    }

    /**
     * Differs from convertTimestamp only at code 4, which formats the instant after the
     * toServerDate shift; sourceType only labels the error text.
     */
    private String convertDate(java.util.Date utcDate, String sourceType, int targetType) throws Exception {
        switch (targetType) {
        case 7:
            {
                SimpleDateFormat format = useImportSet ? target.getDateTimeFormat() : target.getDateOnlyFormat();
                return format.format(utcDate);
             }
        case 1:
            return target.getDateTimeFormat().format(utcDate);
        case 4:
            return target.getDateTimeFormat().format(toServerDate(utcDate));
        case 8:
            {
                SimpleDateFormat format = useImportSet ? target.getDateTimeFormat() : target.getTimeOnlyFormat();
                return format.format(toServerDate(utcDate));
            }
        case 2:
            return Long.toString(utcDate.getTime() / 1000);
        default:
            throwUnsupported(utcDate.toString(), sourceType, targetType);
        }
        return null;
    }

    /**
     * Each Oracle timestamp class is turned into a Date by the source, cast to OracleDataSource,
     * then formatted by convertDate under its own label.
     */
    private String convertOracleTimestamp(oracle.sql.TIMESTAMP srcVal, int targetType) throws Exception {
        java.util.Date date = ((OracleDataSource)source).convertTimestamp(srcVal);
        return convertDate(date, "TIMESTAMP", targetType);
    }

    private String convertTimestampTz(TIMESTAMPTZ srcVal, int targetType) throws Exception {
        java.util.Date date = ((OracleDataSource)source).convertTimestampTz(srcVal);
        return convertDate(date, "TIMESTAMPTZ", targetType);
    }

    private String convertTimestampLtz(TIMESTAMPLTZ srcVal, int targetType) throws Exception {
        java.util.Date date = ((OracleDataSource)source).convertTimestampLtz(srcVal);
        return convertDate(date, "TIMESTAMPLTZ", targetType);
    }

    /**
     * Code 2 gives the total months from FilterQueryBuilder.toMonths; code 1 gives the driver's
     * text form.
     */
    private String convertIntervalYm(INTERVALYM srcVal, int targetType) throws Exception {
        switch (targetType) { 
        case 2:
            long months = FilterQueryBuilder.toMonths(srcVal);
            return Long.toString(months);
        case 1:
            return srcVal.stringValue();
        default:
            throwUnsupported(srcVal.stringValue(), "VARCHAR", targetType);
        }
        return null;
    }

    /**
     * Code 13 turns the total seconds into the duration text built by
     * SnowQualBuilder.formatDurationSeconds.
     */
    private String convertIntervalDs(INTERVALDS srcVal, int targetType) throws Exception {
        switch (targetType) {
        case 2:
            return Long.toString(FilterQueryBuilder.toSeconds(srcVal));

        case 13: {
                long seconds = FilterQueryBuilder.toSeconds(srcVal);
                return SnowQualBuilder.formatDurationSeconds(seconds);
            }
        case 1:
            return srcVal.stringValue();
        default:
            throwUnsupported(srcVal.stringValue(), "VARCHAR", targetType);
        }
        return null;
    }

    /**
     * Only code 1 is accepted, returning the ROWID's text.
     */
    private String convertRowId(ROWID srcVal, int targetType) throws Exception {
        switch (targetType) {
        case 1:
            return srcVal.stringValue();

        default:
            throwUnsupported(srcVal.stringValue(), "ROWID", targetType);
        }
        return null;
    }

    /**
     * Unlike the AR System converter, the shift here uses the target server's toLocalTime.
     */
    private Date toServerDate(Date utcDate) throws Exception {
        return ((ServiceNowServer)target).toLocalTime(utcDate);
    }
}
