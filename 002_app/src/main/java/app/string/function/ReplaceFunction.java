/*
 * Replaces every literal occurrence of a search string in a source string with a replacement
 * string, using String.replace. All three arguments must be non-null. Any failure is rethrown with
 * the formatted arguments in front of the message.
 */
package app.string.function;

import expression.AbstractFunction;
import expression.AssignmentExpression;
import expression.Value2;
import app.field.FormCache;
import app.model.RecordEntry;

public class ReplaceFunction extends AbstractFunction {
    @Override
    public String getName() {
        return "REPLACE";
    }

    @Override
    public Value2 evaluate(FormCache fieldCache, FormCache variableCache, String form, RecordEntry sourceEntry,
                          RecordEntry targetEntry, AssignmentExpression.DataType2 targetDataType) throws Exception {

        final Value2 param1 = getParameter(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        final Value2 param2 = getParameter(1).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        final Value2 param3 = getParameter(2).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);

        try {
            checkNotNull(param1,param2,param3);
            // String.replace matches text literally, not as a regular expression, and it scans
            // left to right without overlaps. "aaa" with "aa" replaced by "b" gives "ba". An empty
            // search string inserts the replacement around every character, so "ab" becomes
            // "-a-b-" with "-".
            return new Value2(param1.asString().replace(param2.asString(),param3.asString()));
        } catch (Exception ex){
            throw new Exception(formatArguments(param1,param2,param3)+"\n"+ex.getMessage());
        }
    }

    @Override
    public AssignmentExpression.DataType2[] getParameterTypes() {
        return new AssignmentExpression.DataType2[]{AssignmentExpression.DataType2.STRING,
                                                    AssignmentExpression.DataType2.STRING,
                                                    AssignmentExpression.DataType2.STRING};
    }

    @Override
    public AssignmentExpression.DataType2 getReturnType() {
        return AssignmentExpression.DataType2.STRING;
    }

    @Override
    public String[] getParameterTypeNames() {
        return new String[]{"STRING source","STRING search","STRING replace"};
    }

    @Override
    public String describe(){
        // The help text adds the parameter roles and an example to the inherited description.
        StringBuilder sb = new StringBuilder(super.describe());
        sb.append("\n");
        sb.append("Function to replace all instances of a character sequence\n with another sequence in a source string.\n");
        sb.append("The first parameter is the source string.\n");
        sb.append("The second parameter is the character sequence to be replaced.\n");
        sb.append("The third parameter character sequence used in replacement.\n\n");
        sb.append("Example:  REPLACE('IT_System','_',' ') = 'IT System'");
        return sb.toString();
    }
}
