/*
 * Converts a source value into a string suited to a target whose types are `java.sql.Types` codes.
 * `convertValue` first picks a branch by the source field's data-type code and then, inside a
 * private helper, by the target SQL type. Character and CLOB targets get the text unchanged. Date
 * and time values are parsed, shifted by `toTargetTimeZone` and formatted again, or reduced to
 * epoch seconds for INTEGER targets. Every pairing not listed ends in `unsupported`, which always
 * throws. `convertToType` reuses the same helpers with fixed codes to build literal text for
 * assignment expressions. All methods read the `source`, `target` and `settings` fields inherited
 * from `DataTransformer`.
 */
package app.convert;

import app.config.ExecutionTask;

import app.field.FormField;

import app.mapping.SettingsManager;

import expression.AssignmentExpression;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Date;

public class ToStringConverter extends DataTransformer {
    
    /**
     * Takes the source server, target server and project store from the task.
     */
    public ToStringConverter(ExecutionTask task) {
        super(task.getSourceServer(), task.getTargetServer(), task.getProject().getStore());
    }
    
    /**
     * Lets subclasses supply the servers and settings directly, without a task.
     */
    protected ToStringConverter(BaseServer src, BaseServer tgt, SettingsManager settings) {
        super(src, tgt, settings);
    }
    

    @Override
    public Object convertValue(String sourceEntryID, Object srcValue, FormField sourceField, int targetDataType) throws Exception {
        // A null value becomes an empty string, not null.
        if( srcValue == null )
            return "";
        // Without field metadata, the value is passed back as it came, and it need not be a
        // String.
        if( sourceField == null)
            return srcValue;
        // Codes 1, 9, 10 and 14 pass through untouched; every other branch casts the value to
        // String.
        switch( sourceField.getDataType() ) {
            case 1:
            case 9:
            case 10:
            case 14:
                return srcValue;
            case 2:
            case 3:
                // `intValue` drops the fraction toward zero, so "3.9" gives "3" and "-2.5" gives
                // "-2"; values beyond the int range keep only the low 32 bits.
                return Integer.toString(new BigDecimal((String)srcValue).intValue());
            case 4:
                return convertTime((String)srcValue, sourceField.getDataType(), targetDataType);
            case 5:
            case 6:
                // `toPlainString` avoids exponent form, so "1E+3" becomes "1000".
                return new BigDecimal((String)srcValue).toPlainString();
            case 7:
                return convertDate((String)srcValue, sourceField.getDataType(), targetDataType);
            case 8:
                return convertTimestamp((String)srcValue, sourceField.getDataType(), targetDataType);
            case 12:
                return convertText((String)srcValue, sourceField.getDataType(), targetDataType);
            case 13:
                return convertToEpoch((String)srcValue, sourceField.getDataType(), targetDataType);
            default:
                // `unsupported` always throws, so the `return null` is never reached; the cast
                // requires the target to be a `DbServer`.
                unsupported(srcValue.toString(), sourceField.getDataType(), 
                            ((DbServer)target).getSqlTypeName(targetDataType));
                return null;
        }
    }
    
    
    /**
     * For INTEGER, the text is parsed with the static `BaseServer.dateOnlyFormat` and turned into
     * whole epoch seconds. For DATE and TIMESTAMP, it is parsed with the source's format,
     * time-zone shifted, and written with the target's own format.
     */
    private String convertDate(String srcVal, int sourceDataType, int targetType) throws Exception {
        switch( targetType ) {
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.CLOB: 
                return srcVal;
            case Types.INTEGER:
                // Milliseconds divided by 1000 give seconds, which are then narrowed to int.
                return Integer.toString((int)(BaseServer.dateOnlyFormat.parse(srcVal).getTime()/1000));
            case Types.DATE:
            case Types.TIMESTAMP:
                return target.getDateTimeFormat().format(toTargetTimeZone(source.getDateTimeFormat().parse(srcVal)));
            default:
                unsupported(srcVal, sourceDataType, ((DbServer)target).getSqlTypeName(targetType));
                return null;
        }
    }
    
    /**
     * Follows the same shape as `convertDate`, but the INTEGER branch parses with
     * `BaseServer.dateTimeFormat`, and the DATE/TIMESTAMP output uses that static format instead
     * of the target's.
     */
    private String convertTime(String srcVal, int sourceDataType, int targetType) throws Exception {
        switch( targetType ) {
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.CLOB: 
                return srcVal;
            case Types.INTEGER:
                return Integer.toString((int)(BaseServer.dateTimeFormat.parse(srcVal).getTime()/1000));
            case Types.DATE:
            case Types.TIMESTAMP:
                // The source's format parses the text; the static `BaseServer.dateTimeFormat`
                // formats the shifted result.
                return BaseServer.dateTimeFormat.format(toTargetTimeZone(source.getDateTimeFormat().parse(srcVal)));
            default:
                unsupported(srcVal, sourceDataType, ((DbServer)target).getSqlTypeName(targetType));
                return null;
        }
    }
    
    /**
     * The INTEGER branch parses with `BaseServer.timeOnlyFormat`, and the DATE/TIMESTAMP branch
     * formats with `BaseServer.dateTimeFormat`.
     */
    private String convertTimestamp(String srcVal, int sourceDataType, int targetType) throws Exception {
        switch( targetType ) {
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.CLOB: 
                return srcVal;
            case Types.INTEGER:
                return Integer.toString((int)(BaseServer.timeOnlyFormat.parse(srcVal).getTime()/1000));
            case Types.DATE:
            case Types.TIMESTAMP:
                return BaseServer.dateTimeFormat.format(toTargetTimeZone(source.getDateTimeFormat().parse(srcVal)));
            default:
                unsupported(srcVal, sourceDataType, ((DbServer)target).getSqlTypeName(targetType));
                return null;
        }
    }
    
    /**
     * Offers no DATE branch; INTEGER is the only non-text target.
     */
    private String convertToEpoch(String srcVal, int sourceDataType, int targetType) throws Exception {
        switch( targetType ) {
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.CLOB: 
                return srcVal;
            case Types.INTEGER: {
                    Date d = ServiceNowServer.dateTimeFormat.parse(srcVal);
                    // The seconds stay a long here, whereas the other INTEGER branches narrow to
                    // int.
                    return String.valueOf(d.getTime()/1000);
                }
            default:
                unsupported(srcVal, sourceDataType, ((DbServer)this.target).getSqlTypeName(targetType));
                return null;
        }
    }
    
    
    /**
     * Accepts only the character and CLOB targets, returning the text unchanged.
     */
    private String convertText(String srcVal, int sourceDataType, int targetType) throws Exception {
        switch( targetType ) {
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.CLOB: 
                return srcVal;
            default:
                unsupported(srcVal, sourceDataType, ((DbServer)target).getSqlTypeName(targetType));
                return null;
        }
    }

    
    /**
     * Returns text in the form a literal would take, with the word NULL standing for a missing
     * value.
     */
    @Override
    public Object convertToType(Object srcValue, AssignmentExpression.DataType2 assDataType) throws Exception {
        String val = (String)srcValue;
        // Both a real null and the literal string "NULL" give back "NULL".
        if( srcValue == null || "NULL".equals(srcValue) )
            return "NULL";
        
        switch( assDataType ) {
            case BOOLEAN: return Integer.toString(new BigDecimal((String)srcValue).intValue());
            // Code 12 with a VARCHAR target returns the text unchanged.
            case CURRENCY: return convertText(val, 12, Types.VARCHAR);
            // Dates are time-zone shifted and written in the target's own format.
            case DATE: return convertDate(val, 7, Types.DATE);
            case DECIMAL:return new BigDecimal((String)srcValue).toPlainString();
            case ENUM:return Integer.toString(new BigDecimal((String)srcValue).intValue());
            case INTEGER:return Integer.toString(new BigDecimal((String)srcValue).intValue());
            case NULL: return  "NULL";
            case STRING:
            case SYSID:case SYSID_LIST: return srcValue;
            // TIME goes through `convertTimestamp` and TIMESTAMP through `convertTime`; with
            // `Types.DATE`, both output with `BaseServer.dateTimeFormat`.
            case TIME: return convertTimestamp(val, 8, Types.DATE);
            case TIMESTAMP: return convertTime(val, 4, Types.DATE);
            default: return srcValue;
        }
    }
    
    
    /**
     * Passes the date through the target's `toUtcTime` and then the source's `toLocalTime`, so the
     * source must be a `ServiceNowServer` and the target a `DbServer`.
     */
    private Date toTargetTimeZone(Date utcDate) throws Exception {
        return ((ServiceNowServer)source).toLocalTime(((DbServer)target).toUtcTime(utcDate));
    }
    
    /**
     * `%.20s` cuts the value to its first 20 characters in the message. This method always throws.
     */
    private void unsupported(String sourceValue, int srcType, String targetType) throws Exception {
        throw new Exception(String.format("[%.20s] %s to %s conversion is unsupported", sourceValue,
                ((ServiceNowServer)source).getSqlTypeName(srcType), targetType));
    }
}
