/*
 * Formats a timestamp argument as text using a pattern given as a second string argument, via
 * java.text.SimpleDateFormat. Both arguments are evaluated first and must be non-null. Any error,
 * including a bad pattern, is rethrown with the formatted arguments in front of the message.
 */
package app.string.function;

import java.text.SimpleDateFormat;

import expression.AbstractFunction;
import expression.AssignmentExpression;
import expression.Value2;
import app.field.FormCache;
import app.model.RecordEntry;

public class DateFormatFunction extends AbstractFunction {
    @Override
    public String getName() {
        return "DATEFORMAT";
    }

    @Override
    public AssignmentExpression.DataType2 getReturnType() {
        return AssignmentExpression.DataType2.STRING;
    }

    @Override
    public AssignmentExpression.DataType2[] getParameterTypes() {
        return new AssignmentExpression.DataType2[]{AssignmentExpression.DataType2.TIMESTAMP,
                                                    AssignmentExpression.DataType2.STRING};
    }

    @Override
    public Value2 evaluate(FormCache fieldCache, FormCache variableCache, String form, RecordEntry sourceEntry,
                          RecordEntry targetEntry, AssignmentExpression.DataType2 targetDataType) throws Exception {

        final Value2 param1 = getParameter(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        final Value2 param2 = getParameter(1).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);

        try {
            checkNotNull(param1,param2);
            // A new formatter is built on each call from the pattern argument, with the JVM
            // default locale and time zone. No formatter is shared between calls, which matters
            // because SimpleDateFormat is not thread-safe. An invalid pattern throws
            // IllegalArgumentException, which the catch below rewraps.
            SimpleDateFormat format = new SimpleDateFormat(param2.asString());
            return new Value2(format.format(param1.asDate()));
        } catch (Exception ex){
            throw new Exception(formatArguments(param1,param2)+"\n"+ex.getMessage());
        }
    }

    @Override
    public String[] getParameterTypeNames() {
        return new String[]{"TIMESTAMP Date","STRING pattern"};
    }

    @Override
    public String describe(){
        // The help text adds pattern examples to the inherited description.
        StringBuilder sb = new StringBuilder(super.describe());
        sb.append("\n");
        sb.append("Outputs a string representing a date/time value formatted to a given pattern.\n");
        sb.append("The first parameter is the date/time to be formatted.\n");
        sb.append("The second parameter is the format pattern.\n");
        sb.append(" The examples below show the characters that can be used in the pattern.\n");
        sb.append("\nExample 1:  DATEFORMAT('2015-07-15 12:10:05','dd/MM/yyyy') = 15/7/2015");
        sb.append("\nExample 2:  DATEFORMAT('2015-07-15 17:10:05','HH:mm:ss') = '17:10:05'");
        sb.append("\nExample 3:  DATEFORMAT('2015-07-15 13:10:05','hh:mm a') = '17:10:05'");
        sb.append("\nExample 4:  DATEFORMAT('2015-07-15 13:10:05','MMM d, yyyy h:mm a zz')");
        sb.append(" = 'Jul 7, 2015 1:10:05 PM EST'");
        return sb.toString();
    }
}
