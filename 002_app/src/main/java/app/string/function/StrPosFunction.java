/*
 * Implements STRPOS, which returns the zero-based index of the first occurrence of the second
 * string inside the first, or an empty value when there is none.
 */
package app.string.function;

import app.field.FormCache;
import app.model.RecordEntry;
import expression.AbstractFunction;
import expression.AssignmentExpression;
import expression.Value2;

public class StrPosFunction extends AbstractFunction {
    @Override
    public String getName() {
        return "STRPOS";
    }

    @Override
    public AssignmentExpression.DataType2 getReturnType() {
        return AssignmentExpression.DataType2.INTEGER;
    }

    @Override
    public AssignmentExpression.DataType2[] getParameterTypes() {
        return new AssignmentExpression.DataType2[]{AssignmentExpression.DataType2.STRING, AssignmentExpression.DataType2.STRING};
    }

    @Override
    public Value2 evaluate(FormCache fieldCache, FormCache variableCache, String form, RecordEntry sourceEntry, RecordEntry targetEntry, AssignmentExpression.DataType2 targetDataType) throws Exception {
        // Both arguments are evaluated outside the try, so exceptions from evaluating them are not
        // wrapped.
        Value2 param1 = getParameter(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        Value2 param2 = getParameter(1).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        try {
            checkNotNull(param1, param2); // Check nulls as required
            // Example: 'Hello World' and 'or' give 7. An empty search string matches at once and
            // gives 0.
            int rst = param1.asString().indexOf(param2.asString());
            // A miss gives an empty Value2 rather than -1, so callers see a missing value instead
            // of a number.
            if (rst < 0) {
                return new Value2();
            }
            return new Value2(rst);
        } catch (Exception ex) {
            // Null and conversion failures are rethrown with the formatArguments text in front of
            // the original message.
            throw new Exception(formatArguments(param1, param2) + "\n" + ex.getMessage());
        }
    }

    @Override
    public String[] getParameterTypeNames() {
        return new String[]{"STRING source", "STRING search_value"};
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder(super.describe());
        sb.append("\n");
        sb.append("Gives the position of a character sequence within a string.\n");
        sb.append("The first parameter is the source string.\n");
        sb.append("The second parameter is the character sequence.\n");
        sb.append("If the sequence is found, the zero based index of the \n");
        sb.append("first instance of the character string is returned.\n");
        sb.append("If not found, NULL is returned.\n");
        sb.append("Example:  STRPOS('Hello World','or') = 7");
        return sb.toString();
    }
}
