/*
 * Converts a source Value into another Value of the requested target type code, the codes being
 * those of DataType, as the failure message shows. convertValue picks a helper by the source type.
 * Each helper returns an empty Value for target 0 and, except for a diary under a method other
 * than MERGE, a clone when source and target types match. It builds a new Value for the other
 * pairs it supports and throws for the rest. Results for diaries, and for text sent to a diary,
 * depend on whether the project's migration method is MERGE. convertToType passes its input
 * through unchanged.
 */
package app.convert;

import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.CurrencyValue;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.DateInfo;
import com.bmc.arsys.api.DiaryItem;
import com.bmc.arsys.api.DiaryListValue;
import com.bmc.arsys.api.Time;
import com.bmc.arsys.api.Timestamp;
import com.bmc.arsys.api.Value;

import java.math.BigDecimal;
import java.util.Date;

import app.config.ExecutionTask;
import app.mapping.SettingsManager;
import expression.AssignmentExpression;
import app.field.FormField;
import app.util.AppConstants;

public class ValueTypeConverter extends DataTransformer {


    ValueTypeConverter(ExecutionTask task) {
        super(task.getSourceServer(), task.getTargetServer(), task.getProject().getStore());
    }

    protected ValueTypeConverter(BaseServer source, BaseServer target, SettingsManager settings) {
        super(source, target, settings);
    }

    private void failUnsupported(Value srcVal, int targetType) throws Exception {
        failUnsupported(srcVal.getDataType().toString(), targetType);
    }

    /**
     * Puts the source type name, cut to 20 characters, and the DataType name of the target code in
     * the message.
     */
    private void failUnsupported(String srcVal, int targetType) throws Exception {
        throw new Exception(String.format("%.20s conversion to %s is unsupported", 
                srcVal, DataType.toDataType(targetType).toString()));
    }

    @Override
    public Object convertValue(String sourceEntryID, Object srcValue, FormField sourceField, int targetDataType) throws Exception {
        // Null input becomes a Value of DataType.NULL, while an existing code 0 value is cloned.
        if(srcValue == null) {
            return new Value(null, DataType.NULL);
        }

        Value remSrcValue = (Value)srcValue;
        
        switch(remSrcValue.getDataType().toInt()) {
            case 0: return remSrcValue.clone();
            case 2: return convertInt(remSrcValue, targetDataType);
            case 3: return convertDouble(remSrcValue, targetDataType);
            case 4: return convertString(remSrcValue, targetDataType);
            case 5: return convertDiary(remSrcValue, targetDataType);
            case 6: return convertEnumValue(remSrcValue, targetDataType, sourceField);
            case 7: return convertTimestamp(remSrcValue, targetDataType);
            case 10: return convertDecimal(remSrcValue, targetDataType);
            case 12: return convertCurrency(remSrcValue, targetDataType);
            case 13: return convertDateInfo(remSrcValue, targetDataType);
            case 14: return convertTime(remSrcValue, targetDataType);
            case 11: return convertAttachment(remSrcValue, targetDataType);
        }

        failUnsupported(remSrcValue, targetDataType);
        return null;
    }

    private Value convertAttachment(Value srcVal, int targetType) throws Exception {
        switch(targetType) {
            case 0: return new Value();
            case 11: return (Value)srcVal.clone();
            // Attachments convert to text as their file name only.
            case 4: return new Value(((AttachmentValue)srcVal.getValue()).getName());
        }

        failUnsupported(srcVal, targetType);
        return null;
    }

    private Value convertInt(Value srcVal, int targetType) throws Exception {
        switch(targetType) {
            case 0: return new Value();
            case 2: return (Value)srcVal.clone();
            case 4: return new Value(srcVal.toString());
            // Target 3 widens through getDoubleValue, and target 10 builds an exact BigDecimal
            // from the int.
            case 3: return new Value(srcVal.getDoubleValue());
            case 10: return new Value(new BigDecimal(srcVal.getIntValue()));
        }

        failUnsupported(srcVal, targetType);
        return null;
    }

    private Value convertDouble(Value srcVal, int targetType) throws Exception {
        switch(targetType) {
            case 0: return new Value();
            // The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
            case 2: return new Value((int)srcVal.getDoubleValue());
            case 4: return new Value(srcVal.toString());
            case 3: return (Value)srcVal.clone();
            // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
            // 0.1000000000000000055511151231257827021181583404541015625.
            case 10: return new Value(new BigDecimal(srcVal.getDoubleValue()));
        }

        failUnsupported(srcVal, targetType);
        return null;
    }

    private Value convertString(Value srcVal, int targetType) throws Exception {
        switch(targetType) {
            case 0: return new Value();
            case 4: return (Value)srcVal.clone();
            case 5: 
                // Under MERGE, the text becomes a diary value built by the target, which must then
                // be a RemedyServer; otherwise the text is kept as a plain string Value.
                if(settings.getMigrationMethod() == BaseServer.MigrateMethod.MERGE) {
                    return new Value(((RemedyServer)target).newDiaryValue(srcVal.toString()));
                }
                return new Value(srcVal.toString());
        }

        failUnsupported(srcVal, targetType);
        return null;
    }

    private Value convertDiary(Value srcVal, int targetType) throws Exception {
        switch(targetType) {
            case 0: return new Value();
            case 4: 
                DiaryListValue v = (DiaryListValue)srcVal.getValue();
                return new Value(diaryToText(v));
            case 5:
                // A diary is copied only under MERGE; other methods get an empty Value, so the
                // diary content is dropped.
                if(settings.getMigrationMethod() == BaseServer.MigrateMethod.MERGE) {
                    return (Value)srcVal.clone();
                }
                return new Value();
        }

        failUnsupported(srcVal, targetType);
        return null;
    }

    private Value convertEnumValue(Value srcVal, int targetType, FormField sourceField) throws Exception {
        switch(targetType) {
            case 0: return new Value();
            case 2: return new Value(srcVal.getIntValue());
            case 4: 
                if(sourceField == null) {
                    return new Value(srcVal.toString());
                }
                
                // Target 4 uses the field's label for the value when one exists, else the value's
                // text.
                String valLabel = sourceField.getLabelForValue(srcVal.toString());
                
                if(valLabel != null) {
                    return new Value(valLabel);
                }
                return new Value(srcVal.toString());
            case 6: return (Value)srcVal.clone();
        }

        failUnsupported(srcVal, targetType);
        return null;
    }

    private Value convertTimestamp(Value srcVal, int targetType) throws Exception {
        switch(targetType) {
            case 0: return new Value();
            case 2: return new Value((int)((Timestamp)srcVal.getValue()).getValue());
            case 4:
                // Timestamp seconds are scaled to milliseconds and shown in BaseServer's display
                // format.
                return new Value(BaseServer.DISPLAY_DATE_FORMAT.format(new Date(((Timestamp)srcVal.getValue()).getValue() * 1000)));
            case 7: return (Value)srcVal.clone();
            // 2440588 is the Julian day of 1970-01-01
            case 13: return new Value(new DateInfo(AppConstants.JULIAN_DAY_OFFSET + (int)(((Timestamp)srcVal.getValue()).getValue()/AppConstants.SECONDS_PER_DAY)));
            case 14: return new Value(new Time(((Timestamp)srcVal.getValue()).getValue() % AppConstants.SECONDS_PER_DAY));
        }

        failUnsupported(srcVal, targetType);
        return null;
    }

    private Value convertDecimal(Value srcVal, int targetType) throws Exception {
        switch(targetType) {
            case 0: return new Value();
            case 2: return new Value((int)srcVal.getDoubleValue());
            case 4: return new Value(srcVal.toString());
            case 3: return new Value(srcVal.getDoubleValue());
            case 10: return (Value)srcVal.clone();
        }

        failUnsupported(srcVal, targetType);
        return null;
    }

    private Value convertDateInfo(Value srcVal, int targetType) throws Exception {
        switch(targetType) {
            case 0: return new Value();
            // Target 2 returns the Julian day number itself, not seconds.
            case 2: return new Value(((DateInfo)srcVal.getValue()).getValue());
            case 4: 
                return new Value(BaseServer.DISPLAY_DATE_FORMAT.format(new Date((((DateInfo)srcVal.getValue()).getValue() - AppConstants.JULIAN_DAY_OFFSET)
                        * 24*60*60*1000)));
            // Target 7 turns days since 1970 into seconds, so a day number one above the offset
            // gives a timestamp of 86400.
            case 7: return new Value(new Timestamp(
                    (((DateInfo)srcVal.getValue()).getValue() - AppConstants.JULIAN_DAY_OFFSET)*24*60*60));
            case 13: return (Value)srcVal.clone();
        }

        failUnsupported(srcVal, targetType);
        return null;
    }

    private Value convertTime(Value srcVal, int targetType) throws Exception {
        switch(targetType) {
            case 0: return new Value();
            case 2: return new Value(((Time)srcVal.getValue()).getValue());
            // The time's seconds are taken as seconds since 1970, so a time of 3600 becomes a
            // timestamp of 3600.
            case 7: return new Value(new Timestamp(((Time)srcVal.getValue()).getValue()));
            case 14: return (Value)srcVal.clone();
        }

        failUnsupported(srcVal, targetType);
        return null;
    }

    private Value convertCurrency(Value srcVal, int targetType) throws Exception {
        switch(targetType) {
            case 0: return new Value();
            // Currency converts only to text, through the Value's own toString.
            case 4: return new Value(srcVal.toString());
            case 12: return (Value)srcVal.clone();
        }

        failUnsupported(srcVal, targetType);
        return null;
    }

    /**
     * Walks the diary from its last item to its first, writing each as "[date - user]" on one line
     * and the text on the next, with dates in the display format; if the result is longer than one
     * character, its final character is then removed.
     */
    private String diaryToText(DiaryListValue val) {
        StringBuilder str = new StringBuilder();

        for(int i = val.size() - 1; i >= 0; i--) {
            DiaryItem item = (DiaryItem)val.get(i);
            String date = BaseServer.DISPLAY_DATE_FORMAT.format(new Date(item.getTimestamp().getValue() * 1000L));
            str.append(String.format("[%s - %s]%n%s%n", date, item.getUser(), item.getText()));
        }

        if(str.length() > 1) {
            str.delete(str.length() - 1, str.length());
        }
        return str.toString();
    }
    
	/**
	 * Returns the input unchanged, so no conversion happens on this path.
	 */
	@Override
	public Object convertToType(Object srcValue, AssignmentExpression.DataType2 assDataType) {
		return srcValue;
	}
}
