/*
 * Converts source values into `com.bmc.arsys.api` `Value` objects for a target whose types are AR
 * data-type constants. `convertValue` turns null, or any string the source reports as null, into
 * an empty `Value`. It then picks a private helper by the source field's data-type code. Each
 * helper switches on the target type and throws through `unsupported` for any pairing it does not
 * list. Code 11 carries a list of journal entries rather than a string; it becomes joined text or
 * a diary list. Diary output depends on the migration method held in `settings`. `convertToType`
 * reuses the helpers with fixed source codes and target types for assignment expressions.
 */
package app.convert;

import com.bmc.arsys.api.Constants;
import com.bmc.arsys.api.CurrencyValue;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.DateInfo;
import com.bmc.arsys.api.DiaryItem;
import com.bmc.arsys.api.DiaryListValue;
import com.bmc.arsys.api.Time;
import com.bmc.arsys.api.Timestamp;
import com.bmc.arsys.api.Value;

import app.config.ExecutionTask;

import app.field.FormField;

import app.mapping.SettingsManager;
import app.util.AppConstants;

import expression.AssignmentExpression;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ToValueConverter extends DataTransformer {
   
    
    /**
     * Takes the source server, target server and project store from the task.
     */
    public ToValueConverter(ExecutionTask task) {
        super(task.getSourceServer(), task.getTargetServer(), task.getProject().getStore());
    }
    
    
    /**
     * Lets subclasses pass the servers and settings directly.
     */
    protected ToValueConverter(BaseServer src, BaseServer tgt, SettingsManager settings) {
        super(src, tgt, settings);
    }
    
    
    @Override
    public Object convertValue(String sourceEntryID, Object srcValue, FormField sourceField, int targetDataType) throws Exception {
        // Only String values are checked with `isNullValue`; a null-like value of any other class
        // goes on to the switch.
        if( srcValue == null || (srcValue instanceof String && source.isNullValue(srcValue)) )
            return new Value();
        
        // Without a field, the value is treated as code 1 text, so it must be a String here.
        if( sourceField == null)
            return convertString((String)srcValue, 1, targetDataType);
        
        // Code 11 must hold a `List` and every other listed code a String, or the cast throws
        // `ClassCastException`. Codes 9 and 14 share `convertSimple`.
        switch( sourceField.getDataType() ) {
            case 1:
                return convertString((String)srcValue, sourceField.getDataType(), targetDataType);
            
            case 2: 
                return convertNumber((String)srcValue, sourceField.getDataType(), targetDataType);
                
            case 3: 
                return convertBoolean((String)srcValue, sourceField.getDataType(), targetDataType);
                
            case 4: 
                return convertDateTime((String)srcValue, sourceField.getDataType(), targetDataType);
                
            case 5:
            case 6: 
                return convertDecimal((String)srcValue, sourceField.getDataType(), targetDataType);
                
            case 7:
                return convertDateOnly((String)srcValue, sourceField.getDataType(), targetDataType);
                
            case 8:
                return convertTimeOfDay((String)srcValue, sourceField.getDataType(), targetDataType);
                
            case 9: 
                return convertSimple((String)srcValue, sourceField.getDataType(), targetDataType);
                
            case 10:
                return convertPassthrough((String)srcValue, sourceField.getDataType(), targetDataType);
                
            case 11:
                return convertJournal((List)srcValue, sourceField.getDataType(), targetDataType);
                
            case 12: 
                return convertCurrency((String)srcValue, sourceField.getDataType(), targetDataType);
                
            case 13: 
                return convertDateToInteger((String)srcValue, sourceField.getDataType(), targetDataType);
            
            case 14: 
                return convertSimple((String)srcValue, sourceField.getDataType(), targetDataType);
                
            default:
                // `unsupported` always throws, so the `return null` is never reached.
                unsupported(srcValue.toString(), sourceField.getDataType(), targetDataType);
                return null;
        }
    }
    
    
    /**
     * Names the source type through the source server, cast to `ServiceNowServer`, and the target
     * type through `DataType.toDataType`.
     */
    private void unsupported(String sourceValue, int srcType, int targetType) throws Exception {
        throw new Exception(String.format("[%.20s] %s to %s conversion is unsupported", sourceValue,
                ((ServiceNowServer)source).getSqlTypeName(srcType), DataType.toDataType(targetType).toString()));
    }
    
    
    /**
     * ENUM and INTEGER share `Integer.parseInt`, which rejects text with a fraction such as "2.0"
     * by throwing `NumberFormatException`.
     */
    private Value convertNumber(String srcVal, int srcType, int targetType) throws Exception {
        switch( targetType ) {
            case Constants.AR_DATA_TYPE_CHAR: 
                return new Value(srcVal);
            
            case Constants.AR_DATA_TYPE_INTEGER: 
            case Constants.AR_DATA_TYPE_ENUM:
                return new Value(Integer.parseInt(srcVal));
            
            case Constants.AR_DATA_TYPE_REAL: 
                return new Value(Double.parseDouble(srcVal));
            
            case Constants.AR_DATA_TYPE_DECIMAL: 
                return new Value(new BigDecimal(srcVal));
                
            default:
                unsupported(srcVal, srcType, targetType);
                return null;
        }
    }
    
    
    /**
     * Unlike `convertNumber`, this method goes through `BigDecimal`, so fractional text is
     * accepted: INTEGER drops the fraction toward zero ("7.9" gives 7), and REAL takes the nearest
     * double.
     */
    private Value convertDecimal(String srcVal, int srcType, int targetType) throws Exception {
        switch( targetType ) {
            case Constants.AR_DATA_TYPE_CHAR: 
                return new Value(srcVal);
            
            case Constants.AR_DATA_TYPE_INTEGER: 
                return new Value(new BigDecimal(srcVal).intValue());
            
            case Constants.AR_DATA_TYPE_REAL: 
                return new Value(new BigDecimal(srcVal).doubleValue());
            
            case Constants.AR_DATA_TYPE_DECIMAL: 
                return new Value(new BigDecimal(srcVal));
            
            default:
                unsupported(srcVal, srcType, targetType);
                return null;
        }
    }
    
    
    /**
     * For CHAR, only the exact text "1" gives "True"; "0", "true" or anything else gives "False".
     * For INTEGER, the text must parse as an int.
     */
    private Value convertBoolean(String srcVal, int srcType, int targetType) throws Exception {
        switch( targetType ) {
            case Constants.AR_DATA_TYPE_CHAR: 
                switch( srcVal ) {
                    case "1": return new Value("True");
                    default:  return new Value("False");
                }
            case Constants.AR_DATA_TYPE_INTEGER:return new Value(Integer.parseInt(srcVal));
            default:
                unsupported(srcVal, srcType, targetType);
                return null;
        }
    }
    
    
    // Source value is either "amount" or "code;amount"
    private Value convertCurrency(String srcVal, int srcType, int targetType) throws Exception {
        // Splitting on ';' gives "USD;12.50" the code "USD" and amount 12.50, and "12.50" an empty
        // code. Any other count of parts takes the first part as the amount.
        String str[] = srcVal.split("\\;");
        BigDecimal d;
        String code;
        
        if( str.length == 2 ) {
            d = new BigDecimal(str[1]);
            code = str[0];
        } else {
           d = new BigDecimal(str[0]);
           code = ""; 
        }
        
        switch( targetType ) {
            case Constants.AR_DATA_TYPE_CHAR: 
                // A space goes in only when there is a code, so the two cases give "12.50 USD" and
                // "12.50".
                return new Value(String.format("%s%s%s", d.toString(), (code.isEmpty())?"":" ", code));
                
            case Constants.AR_DATA_TYPE_INTEGER: 
                return new Value(d.intValue());
            
            case Constants.AR_DATA_TYPE_REAL: 
                return new Value(d.doubleValue());
                
            case Constants.AR_DATA_TYPE_DECIMAL: 
                return new Value(d);
                
            case Constants.AR_DATA_TYPE_CURRENCY:
                // Builds the currency value from the amount and code; the other two arguments are
                // null.
                return new Value(new CurrencyValue(d, code, null, null));
            
            default:
                unsupported(srcVal, srcType, targetType);
                return null;
        }
    }
    
    /**
     * TIME parses with `ServiceNowServer.dateOnlyFormat` into a `Timestamp`. DATE needs ISO
     * yyyy-MM-dd text, because `LocalDate.parse` takes no pattern here.
     */
    private Value convertDateOnly(String srcVal, int srcDataType, int targetType) throws Exception {
        switch( targetType ) {
            case Constants.AR_DATA_TYPE_CHAR: return new Value(srcVal);
            case Constants.AR_DATA_TYPE_TIME:
                return new Value(new Timestamp(ServiceNowServer.dateOnlyFormat.parse(srcVal)));
            case Constants.AR_DATA_TYPE_DATE: {
                LocalDate d = LocalDate.parse(srcVal);
                return new Value(new DateInfo(d.getYear(), d.getMonthValue(), d.getDayOfMonth()));
            }
            default:
                unsupported(srcVal, srcDataType, targetType);
                return null;
        }
    }
    
    
    /**
     * Every branch except CHAR parses the text with the source server's date-time format.
     */
    private Value convertDateTime(String srcVal, int srcDataType, int targetType) throws Exception {
        switch( targetType ) {
            case Constants.AR_DATA_TYPE_CHAR:
                return new Value(srcVal);
                
            case Constants.AR_DATA_TYPE_TIME: 
                return new Value(new Timestamp(source.getDateTimeFormat().parse(srcVal)));
                
            case Constants.AR_DATA_TYPE_DATE: {
                // Integer division by 86,400,000 counts whole days, so 3 days of milliseconds
                // gives 3 plus the offset; instants before 1970 truncate toward zero.
                Date d = source.getDateTimeFormat().parse(srcVal);
                // Days since 1970-01-01 plus the Julian day number of that date
                return new Value(new DateInfo((int)(d.getTime() / 86400000 + AppConstants.JULIAN_DAY_OFFSET)));
            }
            case Constants.AR_DATA_TYPE_TIME_OF_DAY: {
                Date d = source.getDateTimeFormat().parse(srcVal);
                // Keeps only the milliseconds within the day, then converts them to seconds. For
                // example, 90,061,000 ms leaves 3,661,000, which gives 3661 seconds, or 01:01:01.
                // A negative instant gives a negative remainder.
                return new Value(new Time((d.getTime() % 86400000) / 1000));
            }
            default:
                unsupported(srcVal, srcDataType, targetType);
                return null;
        }
    }
    
    /**
     * Unlike `convertDateTime`, the TIME_OF_DAY branch here passes whole epoch seconds to `Time`,
     * not seconds within the day.
     */
    private Value convertTimeOfDay(String srcVal, int srcDataType, int targetType) throws Exception {
        switch( targetType ) {
            case Constants.AR_DATA_TYPE_CHAR: return new Value(srcVal);
            case Constants.AR_DATA_TYPE_TIME_OF_DAY: {
                Date d = source.getDateTimeFormat().parse(srcVal);
                return new Value(new Time(d.getTime()/1000));
            }
            default:
                unsupported(srcVal, srcDataType, targetType);
                return null;
        }
    }
    
    
    /**
     * Accepts only an INTEGER target, storing epoch seconds narrowed to int.
     */
    private Value convertDateToInteger(String srcVal, int srcDataType, int targetType) throws Exception {
        switch( targetType ) {
            case Constants.AR_DATA_TYPE_INTEGER: {
                Date d = source.getDateTimeFormat().parse(srcVal);
                return new Value((int)(d.getTime()/1000));
            }
            default:
                unsupported(srcVal, srcDataType, targetType);
                return null;
        }
    }
    
    
    /**
     * For a DIARY target under the MERGE method, the target, which must be a `RemedyServer`,
     * builds the diary value. Any other method stores the plain text.
     */
    private Value convertString(String srcVal, int srcDataType, int targetType) throws Exception {
        switch( targetType ) {
            case Constants.AR_DATA_TYPE_CHAR: return new Value(srcVal);
            case Constants.AR_DATA_TYPE_DIARY:
                if( settings.getMigrationMethod() == BaseServer.MigrateMethod.MERGE )
                    return new Value(((RemedyServer)target).newDiaryValue(srcVal));
                return new Value(srcVal);
            default:
                unsupported(srcVal, srcDataType, targetType);
                return null;
        }
    }
    
    
    /**
     * Accepts only a CHAR target.
     */
    private Value convertSimple(String srcVal, int srcDataType, int targetType) throws Exception {
        switch( targetType ) {
            case Constants.AR_DATA_TYPE_CHAR: return new Value(srcVal);
            default:
                unsupported(srcVal, srcDataType, targetType);
                return null;
        }
    }
    
    
    /**
     * Accepts only a CHAR target, just as `convertSimple` does.
     */
    private Value convertPassthrough(String srcVal, int srcDataType, int targetType) throws Exception {
        switch( targetType ) {
            case Constants.AR_DATA_TYPE_CHAR: return new Value(srcVal);
            default:
                unsupported(srcVal, srcDataType, targetType);
                return null;
        }
    }
    
    /**
     * Under any method other than MERGE, a DIARY target gets an empty `Value`, so the entries are
     * not carried over.
     */
    private Value convertJournal(List<ServiceNowServer.JournalEntry> srcVal, int srcDataType, int targetType) throws Exception {
        switch( targetType ) {
            case Constants.AR_DATA_TYPE_CHAR: return new Value(toJournalText(srcVal));
            case Constants.AR_DATA_TYPE_DIARY:
                if( settings.getMigrationMethod() == BaseServer.MigrateMethod.MERGE )
                    return new Value(toDiaryList(srcVal));
                return new Value();
            default:
                // A fixed label stands in for the value in the error, since a list has no short
                // text form.
                unsupported("<Journal Entry List>", srcDataType, targetType);
                return null;
        }
    }
    
    /**
     * Keeps the list's order, turning each entry's text, user and parsed timestamp into one
     * `DiaryItem`.
     */
    public DiaryListValue toDiaryList(List<ServiceNowServer.JournalEntry> journalEntryList) {
        DiaryListValue dlv = new DiaryListValue();
        Iterator<ServiceNowServer.JournalEntry> i = journalEntryList.iterator();
        while( i.hasNext() ) {
            ServiceNowServer.JournalEntry item = i.next();
            Timestamp ts;
            try {
                ts = new Timestamp(source.getDateTimeFormat().parse(item.timestamp));
            } catch (ParseException e) {
                // A timestamp that fails to parse falls back to the no-argument `Timestamp`
                // instead of stopping the whole list.
                ts = new Timestamp();
            }
            dlv.add(new DiaryItem(item.text, item.user, ts));
        }
        return dlv;
    }
    
    /**
     * Writes each entry as "[timestamp] user", a newline, its text, then a blank line. An empty
     * list gives an empty string.
     */
    public static String toJournalText(List<ServiceNowServer.JournalEntry> journalEntryList) {
        StringBuilder str = new StringBuilder();
        Iterator<ServiceNowServer.JournalEntry> i = journalEntryList.iterator();
        while( i.hasNext() ) {
            ServiceNowServer.JournalEntry item = i.next();
            str.append('[').append(item.timestamp).append(']');
            str.append(' ').append(item.user).append('\n');
            str.append(item.text).append('\n').append('\n');
        }
        return str.toString();
    }
    
    
    @Override
    public Object convertToType(Object srcValue, AssignmentExpression.DataType2 assDataType) throws Exception {
        String val = (String)srcValue;
        switch( assDataType ) {
            // The text must parse as an int, so "true" throws.
            case BOOLEAN: return convertBoolean(val, 3, Constants.AR_DATA_TYPE_INTEGER);
            case CURRENCY: return convertCurrency(val, 12, Constants.AR_DATA_TYPE_CURRENCY);
            // DATE becomes a TIME `Timestamp` parsed with the date-only format, not a `DateInfo`.
            case DATE: return convertDateOnly(val, 7, Constants.AR_DATA_TYPE_TIME);
            case DECIMAL:return convertDecimal(val, 5, Constants.AR_DATA_TYPE_DECIMAL);
            case ENUM:return convertNumber(val, 2, Constants.AR_DATA_TYPE_ENUM);
            case INTEGER:return convertNumber(val, 2, Constants.AR_DATA_TYPE_INTEGER);
            case NULL: return  new Value();
            case STRING:
            case SYSID:case SYSID_LIST: return convertString(val, 1, Constants.AR_DATA_TYPE_CHAR);
            case TIME: return convertTimeOfDay(val, 8, Constants.AR_DATA_TYPE_TIME_OF_DAY);
            case TIMESTAMP: return convertDateTime(val, 4, Constants.AR_DATA_TYPE_TIME);
            // Any kind not listed falls back to plain CHAR text.
            default: return convertString(val, 1, Constants.AR_DATA_TYPE_CHAR);
        }
    }
    
}
