/*
 * Renders source Values as strings for a ServiceNowServer target, dispatching first on the source
 * type code and then, inside one helper per source type, on the target type code; each helper
 * throws for target codes it does not list. Several helpers consult useImportSet to prefer the
 * full date-time format over a date-only or time-only one, and some shift instants into the
 * server's local time through toServerDate. convertValue is the main path; convertToType maps an
 * assignment data type to a target code and runs its own dispatch, which differs: code 6 values go
 * through the integer helper instead of the label lookup, and unlisted source types are read as
 * strings rather than rejected.
 */
package app.convert;

import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.CurrencyValue;
import com.bmc.arsys.api.DateInfo;
import com.bmc.arsys.api.DiaryItem;
import com.bmc.arsys.api.DiaryListValue;
import com.bmc.arsys.api.Time;
import com.bmc.arsys.api.Timestamp;
import com.bmc.arsys.api.Value;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import app.config.ExecutionTask;
import app.mapping.SettingsManager;
import expression.AssignmentExpression;
import app.field.FormField;
import app.util.AppConstants;

public class TextValueConverter extends ImportAwareConverter {

    public TextValueConverter(ExecutionTask task, BaseServer.MigrateMethod method) {
        super(task, method);
    }

    protected TextValueConverter(BaseServer source, BaseServer target, SettingsManager settings) {
        super(source, target, settings);
    }

    /**
     * Reports the source's data type name, not its value, in the message.
     */
    private void failUnsupported(Value srcVal, int targetType) throws Exception {
        failUnsupported(srcVal.getDataType().toString(), targetType);
    }

    /**
     * Casts the target to ServiceNowServer to name the target type, and keeps at most 20
     * characters of the first argument.
     */
    private void failUnsupported(String srcVal, int targetType) throws Exception {
        throw new Exception(String.format("[%.20s] conversion to  to %s is unsupported", 
                srcVal, ((ServiceNowServer)target).getSqlTypeName(targetType)));
    }

    @Override
    public Object convertValue(String sourceEntryID, Object srcValue, FormField sourceField, int targetDataType) throws Exception {
        // Null input gives an empty string; a code 0 value gives the target's null value instead.
        if(srcValue == null) {
            return "";
        }

        Value remSrcValue = (Value)srcValue;
        
        switch(remSrcValue.getDataType().toInt()) {
            case 0: return target.nullValue();
            case 2: return intToString(remSrcValue, targetDataType);
            case 3: return doubleToString(remSrcValue, targetDataType);
            case 4: return stringValueToString(remSrcValue, targetDataType);
            case 5: return diaryToString(remSrcValue, targetDataType);
            case 6: return textWithLabel(remSrcValue, targetDataType, sourceField);
            case 7: return timestampToString(remSrcValue, targetDataType);
            case 10: return decimalToString(remSrcValue, targetDataType);
            case 12: return currencyToString(remSrcValue, targetDataType);
            case 13: return dateInfoToString(remSrcValue, targetDataType);
            case 14: return timeToString(remSrcValue, targetDataType);
            // Only the attachment branch uses sourceEntryID, which becomes part of the reference
            // string.
            case 11: return attachmentToString(sourceEntryID, remSrcValue, targetDataType);
        }

        failUnsupported(remSrcValue, targetDataType);
        return null;
    }

    /**
     * Target 12 prefixes a USD code, so 5 becomes "USD;5"; target 13 formats the number as a
     * duration in seconds.
     */
    private String intToString(Value srcVal, int targetType) throws Exception {
        switch(targetType) {
            case 1: 
            case 2: 
            case 5: 
            case 6: 
            case 10:
                return Integer.toString(srcVal.getIntValue());
            case 12: return String.format("%s;%d", "USD", srcVal.getIntValue());
            case 13: return SnowQualBuilder.formatDurationSeconds(srcVal.getIntValue());
            // Target 3 accepts only 0 and 1; any other number falls into default and throws.
            case 3: 
                switch(srcVal.getIntValue()) {
                    case 0: return "0";
                    case 1: return "1";
                }
            default: failUnsupported(srcVal, targetType); return String.format("%s;%d", "USD", srcVal.getIntValue());
        }
    }

    private String doubleToString(Value srcVal, int targetType) throws Exception {
        switch(targetType) {
            case 1: 
            case 2: 
            case 6: 
            case 10:
                return Double.toString(srcVal.getDoubleValue());
            // Two decimal places, so 3.14159 gives "3.14"; the %f under target 12 gives six, so
            // 2.5 becomes "USD;2.500000".
            case 5: return String.format("%.2f", srcVal.getDoubleValue());
            case 12: return String.format("%s;%f", "USD", srcVal.getDoubleValue());
        }

        failUnsupported(srcVal, targetType);
        return null;
    }

    private String stringValueToString(Value srcVal, int targetType) throws Exception {
        switch(targetType) {
            case 1:
            case 9:
            case 10:
            case 11:
            case 14: 
                return srcVal.toString();
            // The string is parsed only to check that it is a valid date and is passed through
            // unchanged; a ParseException makes failUnsupported throw, so control never falls into
            // case 13.
            case 4: 
                try {
                    ((ServiceNowServer)target).parseDate(srcVal.toString());
                    return srcVal.toString();
                } catch(ParseException ex) {
                    failUnsupported(srcVal, targetType);
                }
            case 13:
                // The text must be a whole number of seconds; anything else throws
                // NumberFormatException from Long.parseLong.
                return SnowQualBuilder.formatDurationSeconds(Long.parseLong(srcVal.toString()));
        }

        failUnsupported(srcVal, targetType);
        return null;
    }

    private String diaryToString(Value srcVal, int targetType) throws Exception {
        // Target 1 gets the plain diary layout with the target's date-time pattern; target 11 gets
        // the marked-up form from diaryToHtml.
        switch(targetType) {
            case 1: return RemedyServer.formatDiary((DiaryListValue)srcVal.getValue(), target.dateTimeFormat());
            case 11: return diaryToHtml((DiaryListValue)srcVal.getValue());
        }

        failUnsupported(srcVal, targetType);
        return null;
    }

    /**
     * For targets 1 and 10, the field's label for the value's text replaces it when one exists;
     * with no field or no label the raw text is kept.
     */
    private String textWithLabel(Value srcVal, int targetType, FormField sourceField) throws Exception {
        switch(targetType) {
            case 1: 
            case 10:  
                if(sourceField == null) {
                    return srcVal.toString();
                }

                String valLabel = sourceField.getLabelForValue(srcVal.toString());
                if(valLabel != null) {
                    return valLabel;
                }
                return srcVal.toString();
        }

        failUnsupported(srcVal, targetType);
        return null;
    }

    private String timeToString(Value srcVal, int targetType) throws Exception {
        switch(targetType) {
            // Target 2 gets the raw seconds untouched; the formatted branches first add the
            // server's UTC offset, so 3600 with an offset of -3600 gives 0, and then scale to
            // milliseconds.
            case 2: 
                return Long.toString(((Time)srcVal.getValue()).getValue());
            case 1:
            case 8: 
                // With an import set, the full date-time pattern is used even for a time-only
                // target.
                SimpleDateFormat format = useImportSet ? target.dateTimeFormat() : target.timeOnlyFormat();
                return format.format(new Date((((Time)srcVal.getValue()).getValue()+((ServiceNowServer)target).getUtcOffset()) * 1000L));
            case 4: return target.dateTimeFormat().format(new Date((((Time)srcVal.getValue()).getValue()+((ServiceNowServer)target).getUtcOffset()) * 1000L));
        }

        failUnsupported(srcVal, targetType);
        return null;
    }

    private String timestampToString(Value srcVal, int targetType) throws Exception {
        SimpleDateFormat format;
        switch(targetType) {
            // Targets 1 and 4 are formatted the same way, after moving the instant to server local
            // time.
            case 1: 
                return target.dateTimeFormat().format(toServerDate(((Timestamp)srcVal.getValue()).toDate()));
            case 2: 
                return Long.toString(((Timestamp)srcVal.getValue()).getValue());
            case 4: 
                return target.dateTimeFormat().format(toServerDate(((Timestamp)srcVal.getValue()).toDate()));
            case 7:
                // The date-only branch formats the instant as is, without toServerDate, unlike
                // targets 1, 4 and 8.
                format = useImportSet ? target.dateTimeFormat() : target.dateOnlyFormat();
                return format.format(((Timestamp)srcVal.getValue()).toDate());
            case 8:
                format = useImportSet ? target.dateTimeFormat() : target.timeOnlyFormat();
                return format.format(toServerDate(((Timestamp)srcVal.getValue()).toDate()));
        }

        failUnsupported(srcVal, targetType);
        return null;
    }

    // DateInfo holds a Julian day number; 2440588 is the Julian day of 1970-01-01
    private String dateInfoToString(Value srcVal, int targetType) throws Exception {
        // Day numbers become seconds or milliseconds since 1970 by subtracting the offset; a value
        // one above the offset is day 1, which is 86400 seconds for target 2. Only target 4 then
        // shifts to server local time.
        SimpleDateFormat format;
        switch(targetType) {
            case 2: return Integer.toString((((DateInfo)srcVal.getValue()).getValue()
                    -AppConstants.JULIAN_DAY_OFFSET)
                    *24*60*60);
            case 4: return target.dateTimeFormat().format(toServerDate((new Date((((DateInfo)srcVal.getValue()).getValue() - AppConstants.JULIAN_DAY_OFFSET)
                    * 24*60*60*1000))));
            case 1: return target.dateTimeFormat().format(new Date((((DateInfo)srcVal.getValue()).getValue() - AppConstants.JULIAN_DAY_OFFSET)
                    * 24*60*60*1000));
            case 7:
                format = useImportSet ? target.dateTimeFormat() : target.dateOnlyFormat();
                return format.format(new Date((((DateInfo)srcVal.getValue()).getValue() - AppConstants.JULIAN_DAY_OFFSET)
                    * 24*60*60*1000));
        }

        failUnsupported(srcVal, targetType);
        return null;
    }

    /**
     * Targets 1, 2, 6 and 10 go through the double value; target 5 and the USD form of target 12
     * print the BigDecimal directly, keeping its scale, so 1.50 stays "1.50".
     */
    private String decimalToString(Value srcVal, int targetType) throws Exception {
        switch(targetType) {
            case 1: 
            case 2: 
            case 6: 
            case 10:
                return Double.toString(srcVal.getDoubleValue());
            case 5: return ((BigDecimal)srcVal.getValue()).toString();
            case 12: return String.format("%s;%s", "USD", ((BigDecimal)srcVal.getValue()).toString());
        }

        failUnsupported(srcVal, targetType);
        return null;
    }

    private String currencyToString(Value srcVal, int targetType) throws Exception {
        switch(targetType) {
            case 1: 
            case 2: 
            case 5:
            case 6:
            case 10:
                return ((CurrencyValue)srcVal.getValue()).getValue().toString();
            case 12: 
                // Four currency codes keep their own code and amount; any other code, USD
                // included, is converted to its USD functional value, and a missing conversion
                // returns null rather than throwing.
                switch(((CurrencyValue)srcVal.getValue()).getCurrencyCode()) {
                    case "GBP": return String.format("%s;%s", "GBP", ((CurrencyValue)srcVal.getValue()).getValue().toString());
                    case "JPY": return String.format("%s;%s", "JPY", ((CurrencyValue)srcVal.getValue()).getValue().toString());
                    case "EUR": return String.format("%s;%s", "EUR", ((CurrencyValue)srcVal.getValue()).getValue().toString());
                    case "CHF": return String.format("%s;%s", "CHF", ((CurrencyValue)srcVal.getValue()).getValue().toString());
                    default:
                        BigDecimal d = ((CurrencyValue)srcVal.getValue()).toFunctionalValue("USD");
                        if(d == null) {
                            return null;
                        }
                        return String.format("%s;%s", "USD", d.toString());
                }
        }

        failUnsupported(srcVal, targetType);
        return null;
    }

    /**
     * Target 15 packs entry ID, file name and original size with "#!#" separators, so entry E1
     * with file a.txt of size 120 gives "E1#!#a.txt#!#120"; target 1 gets just the name.
     */
    private String attachmentToString(String sourceEntryID, Value srcVal, int targetType) throws Exception {
        AttachmentValue av = (AttachmentValue)srcVal.getValue();
        switch(targetType) {
            case 1: return av.getName();
            case 15: return String.format("%s#!#%s#!#%d", sourceEntryID, av.getName(), av.getOriginalSize());
        }

        failUnsupported(srcVal, targetType);
        return null;
    }

    private void failUnsupported(String srcVal, String targetType) throws Exception {
        throw new Exception(String.format("%s to %s conversion is unsupported", 
                srcVal, targetType));
    }

    /**
     * Emits a header line, then, for each diary item in iterator order, a bold timestamp and user
     * wrapped in [code] markers, the item text and a blank line. Timestamps use the target's
     * date-time pattern without shifting to server time.
     */
    public String diaryToHtml(DiaryListValue diaryEntryList) {
        StringBuilder strBuilder = new StringBuilder(1000);

        strBuilder.append("[code]<font color=\"blue\">").append("#Imported Entries#").append("</font>[/code]\n");

        for (Iterator<DiaryItem> i = diaryEntryList.iterator(); i.hasNext();) {
            DiaryItem item = i.next();
            strBuilder.append("[code]<B>");
            strBuilder.append(target.dateTimeFormat().format(item.getTimestamp().toDate()));
            strBuilder.append("  [");
            strBuilder.append(item.getUser());
            strBuilder.append("]</B>[/code]\n");
            strBuilder.append(item.getText());
            strBuilder.append("\n\n");
        }
        return strBuilder.toString();
    }

    /**
     * Requires a ServiceNowServer target; the conversion itself is done by its toLocalTime.
     */
    private Date toServerDate(Date utcDate) throws Exception {
        return ((ServiceNowServer)target).toLocalTime(utcDate);
    }
	
	@Override
	public Object convertToType(Object srcValue, AssignmentExpression.DataType2 assDataType) throws Exception
	{
		Value val = (Value) srcValue;
		
		int tgtDataTypeInt = 0;
		
		// The mapped codes are the same target codes the helpers switch on; NULL returns the
		// target's null value before the source is examined, and unlisted types map to 1 like
		// STRING.
		switch(assDataType)
		{
		  case BOOLEAN: tgtDataTypeInt = 3; break;
		  case CURRENCY: tgtDataTypeInt = 12; break;
		  case DATE: tgtDataTypeInt = 7; break;
		  case DECIMAL: tgtDataTypeInt = 5; break;
		  case ENUM: tgtDataTypeInt = 2; break;
		  case INTEGER: tgtDataTypeInt = 2; break;
		  case NULL: return target.nullValue();
		  case STRING: tgtDataTypeInt = 1; break;
		  case SYSID: tgtDataTypeInt = 1; break;
		  case SYSID_LIST: tgtDataTypeInt = 1; break;
		  case TIME: tgtDataTypeInt = 8; break;
		  case TIMESTAMP: tgtDataTypeInt = 4; break;
		  default: tgtDataTypeInt = 1; break;
		}
		
		// This dispatch differs from convertValue: code 6 goes to intToString, so no label is
		// looked up, and attachments and any other code fall to stringValueToString.
		switch(val.getDataType().toInt()) {
		case 0: return target.nullValue();
        case 2: return intToString(val, tgtDataTypeInt);
        case 3: return doubleToString(val, tgtDataTypeInt);
        case 4: return stringValueToString(val, tgtDataTypeInt);
        case 5: return diaryToString(val, tgtDataTypeInt);
        case 6: return intToString(val, tgtDataTypeInt);
        case 7: return timestampToString(val, tgtDataTypeInt);
        case 10: return decimalToString(val, tgtDataTypeInt);
        case 12: return currencyToString(val, tgtDataTypeInt);
        case 13: return dateInfoToString(val, tgtDataTypeInt);
        case 14: return timeToString(val, tgtDataTypeInt);
        default: return stringValueToString(val, tgtDataTypeInt);
		}

	}
}
