/*
 * Turns a source Value into its string form for a target whose type codes are named through
 * DbServer, switching on the source value's own type code. convertValue does the work;
 * convertToType only maps an assignment data type to one of a few target codes and calls
 * convertValue with no entry ID and no field. The target code matters only for two source types,
 * where it chooses between a raw number, a field label or a currency rendering; every other source
 * type is formatted the same whatever the target. Unlisted source types throw.
 */
package app.convert;

import com.bmc.arsys.api.CurrencyValue;
import com.bmc.arsys.api.DateInfo;
import com.bmc.arsys.api.DiaryListValue;
import com.bmc.arsys.api.Time;
import com.bmc.arsys.api.Timestamp;
import com.bmc.arsys.api.Value;

import app.config.ExecutionTask;
import app.mapping.SettingsManager;
import expression.AssignmentExpression;
import app.field.FormField;
import app.util.AppConstants;

import java.util.Date;

public class StringValueConverter extends DataTransformer {
    public StringValueConverter(ExecutionTask task) {
        super(task.getSourceServer(), task.getTargetServer(), task.getProject().getStore());
    }
    
    protected StringValueConverter(BaseServer source, BaseServer target, SettingsManager settings) {
    	super(source, target, settings);
    }
    
    @Override
    public Object convertValue(String sourceEntryID, Object srcValue, FormField sourceField, int targetDataType) throws Exception {
        // A null input yields an empty string, whereas a value of type code 0 yields the target's
        // own null value.
        if(srcValue == null) {
            return "";
        }

        Value remSrcValue = (Value)srcValue;
        
        switch(remSrcValue.getDataType().toInt()) {
            case 0: return target.nullValue();
            case 2: return Integer.toString(remSrcValue.getIntValue());
            case 3: return String.valueOf(remSrcValue.getDoubleValue());
            case 4: return remSrcValue.toString();
            case 5: return ((DiaryListValue)remSrcValue.getValue()).getAppendedText();
            case 6: return convertIntWithField(remSrcValue, targetDataType, sourceField);
            case 7: return (target.dateTimeFormat().format(((Timestamp)remSrcValue.getValue()).toDate()));
            case 10: return String.valueOf(remSrcValue.getDoubleValue());
            case 12: return convertCurrencyToString(remSrcValue, targetDataType);
            // DateInfo holds a Julian day number; 2440588 is the Julian day of 1970-01-01
            case 13: return target.dateTimeFormat().format(new Date((((DateInfo)remSrcValue.getValue()).getValue()-AppConstants.JULIAN_DAY_OFFSET) * 86400000L));
            // Time carries seconds, scaled to milliseconds for Date; 3600 becomes 3,600,000 ms and
            // is shown with the time-only format.
            case 14: return (target.timeOnlyFormat().format(new Date(((Time)remSrcValue.getValue()).getValue() * 1000L)));
        }

        // Reached only for unlisted source codes; the call always throws, so the return below is
        // never used.
        failUnsupported(remSrcValue.toString(), remSrcValue.getDataType().toString(), targetDataType);
        return null;
    }

    /**
     * For targets 2 and 4 the number stays numeric; for any other target the field's label for
     * that number is used when both the field and a label exist, else the number as text.
     */
    private String convertIntWithField(Value srcVal, int targetType, FormField sourceField) throws Exception {
        switch(targetType) {
            case 2:
            case 4:
                return Integer.toString(srcVal.getIntValue());
        }

        if(sourceField != null) {
            String label = sourceField.getLabelForValue(Integer.toString(srcVal.getIntValue()));
            if(label != null) {
                return label;
            }
        }
        return Integer.toString(srcVal.getIntValue());
    }

    /**
     * Target 2 gives the full amount without exponent, target 4 drops the fraction (12.75 becomes
     * "12"), and any other target gets the currency value's own string.
     */
    private String convertCurrencyToString(Value srcVal, int targetType) throws Exception {
        CurrencyValue cv = (CurrencyValue)srcVal.getValue();
        switch(targetType) {
            case 2: return cv.getValue().toPlainString();
            case 4: return Integer.toString(cv.getValue().intValue());
        }

        return cv.getValueString();
    }

	
	@Override
	public Object convertToType(Object srcValue, AssignmentExpression.DataType2 assDataType) throws Exception
	{
		int tgtDataTypeInt = 0;
		
		// Several assignment types share a code; NULL returns the target's null value without
		// converting, and any unlisted type is treated like STRING.
		switch(assDataType)
		{
		  case BOOLEAN: tgtDataTypeInt = 4; break;
		  case CURRENCY: tgtDataTypeInt = 12; break;
		  case DATE: tgtDataTypeInt = 91; break;
		  case DECIMAL: tgtDataTypeInt = 2; break;
		  case ENUM: tgtDataTypeInt = 4; break;
		  case INTEGER: tgtDataTypeInt = 4; break;
		  case NULL: return target.nullValue();
		  case STRING: tgtDataTypeInt = 12; break;
		  case SYSID: tgtDataTypeInt = 12; break;
		  case SYSID_LIST: tgtDataTypeInt = 12; break;
		  case TIME: tgtDataTypeInt = 93; break;
		  case TIMESTAMP: tgtDataTypeInt = 93; break;
		  default: tgtDataTypeInt = 12; break;
		}
		
		return convertValue(null, srcValue, null, tgtDataTypeInt);
	}
    
    /**
     * The message keeps at most the first 20 characters of the value (%.20s) and needs the target
     * to be a DbServer to name the target type.
     */
    private void failUnsupported(String srcVal, String srcType, int targetType) throws Exception {
        throw new Exception(String.format("[%.20s] %s to %s conversion is unsupported", 
                srcVal, srcType, ((DbServer)target).getSqlTypeName(targetType)));
    }
}
