/*
 * Returns the whole number of seconds, minutes, hours or days between two timestamps, picked by an
 * integer unit code. All three arguments must be non-null. Any failure is rethrown with the
 * formatted arguments in front of the original message.
 */
package app.string.function;

import expression.AbstractFunction;
import expression.AssignmentExpression;
import expression.Value2;
import app.field.FormCache;
import app.model.RecordEntry;

public class DateDiffFunction extends AbstractFunction {
    @Override
    public String getName() {
        return "DATEDIFF";
    }

    @Override
    public AssignmentExpression.DataType2 getReturnType() {
        return AssignmentExpression.DataType2.INTEGER;
    }

    @Override
    public AssignmentExpression.DataType2[] getParameterTypes() {
        return new AssignmentExpression.DataType2[]{AssignmentExpression.DataType2.TIMESTAMP,
                                                    AssignmentExpression.DataType2.TIMESTAMP,
                                                    AssignmentExpression.DataType2.INTEGER};
    }

    @Override
    public Value2 evaluate(FormCache fieldCache, FormCache variableCache, String form, RecordEntry sourceEntry,
                          RecordEntry targetEntry, AssignmentExpression.DataType2 targetDataType) throws Exception {

        final Value2 param1 = getParameter(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        final Value2 param2 = getParameter(1).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        final Value2 param3 = getParameter(2).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);

        try {
            checkNotNull(param1, param2, param3);
            // The difference is second minus first in milliseconds, so a later first date gives a
            // negative result.
            long diff = param2.asDate().getTime() - param1.asDate().getTime();

            // Codes 4, 3, 2 and 1 divide by the milliseconds in a day, hour, minute and second.
            // Any other code leaves the value in milliseconds. Long division drops the fraction
            // toward zero. For example, 12:00 on the 15th to 11:00 on the 19th is 342000000 ms,
            // and 342000000 / 86400000 = 3. Likewise -350000 ms over minutes gives -5, not -6.
            switch (param3.asInteger()){
                case 4 : //days
                    diff /= 86400000;
                    break;
                case 3 : //hours
                    diff /= 3600000;
                    break;
                case 2 : //minutes
                    diff /= 60000;
                    break;
                case 1 : //seconds
                    diff /= 1000;
                    break;
            }

            // The long is narrowed to int, so the result matches the difference only while it fits
            // in int range. That is under about 24.8 days when no known unit code is given.
            return new Value2((int)diff);
        } catch (Exception ex){
            throw new Exception(formatArguments(param1,param2,param3)+"\n"+ex.getMessage());
        }
    }

    @Override
    public String[] getParameterTypeNames() {
        return new String[]{"TIMESTAMP_Date_1","TIMESTAMP_Date_2","INTEGER_Time_Unit"};
    }

    @Override
    public String describe(){
        // The help text adds the unit codes and two worked examples to the inherited description.
        StringBuilder sb = new StringBuilder(super.describe());
        sb.append("\n");
        sb.append("Function to obtain the difference between two dates.\n");
        sb.append("The first parameter is the first date.\n");
        sb.append("The second parameter is the second date.)\n");
        sb.append("The third parameter is an integer indicating the type of unit to return.\n");
        sb.append("  4 = Days\n");
        sb.append("  3 = Hours\n");
        sb.append("  2 = Minutes\n");
        sb.append("  1 = Seconds\n");
        sb.append("If date 1 is greater than date 2, the result will be negative.\n");
        sb.append("Only whole units are returned.\n");
        sb.append("\nExample 1:  DATEDIFF('2015-07-15 12:00:00','2015-07-19 11:00:00',4) = 3");
        sb.append("\nExample 2:  DATEDIFF('2015-07-15 12:00:00','2015-07-15 11:54:10',2) = -5");
        return sb.toString();
    }
}
