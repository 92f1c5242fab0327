/*
 * Implements SUBSTRING, which returns the part of a string between a zero-based inclusive start
 * index and an exclusive end index. An end index of 0 means the rest of the string.
 */
package app.string.function;

import app.field.FormCache;
import app.model.RecordEntry;
import expression.AbstractFunction;
import expression.AssignmentExpression;
import expression.Value2;

public class SubstringFunction extends AbstractFunction {
    @Override
    public AssignmentExpression.DataType2[] getParameterTypes() {
        return new AssignmentExpression.DataType2[]{AssignmentExpression.DataType2.STRING, AssignmentExpression.DataType2.INTEGER, AssignmentExpression.DataType2.INTEGER};
    }

    @Override
    public Value2 evaluate(FormCache fieldCache, FormCache variableCache, String form, RecordEntry sourceEntry, RecordEntry targetEntry, AssignmentExpression.DataType2 targetDataType) throws Exception {
        // All three arguments are evaluated outside the try, so exceptions from evaluating them
        // are not wrapped.
        Value2 param1 = getParameter(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        Value2 param2 = getParameter(1).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        Value2 param3 = getParameter(2).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        try {
            checkNotNull(param1, param2, param3);// Check nulls as required
            // An end of 0 always means the rest of the string, so (0, 0) returns the whole string
            // rather than an empty one. Example: ('Hamburger', 3, 0) gives 'burger'.
            if (param3.asInteger() == 0) {
                return new Value2(param1.asString().substring(param2.asInteger()));
            }
            // Example: ('Hamburger', 4, 8) gives 'urge'. A negative index, a start after the end,
            // or an end past the length throws StringIndexOutOfBoundsException. That exception is
            // rethrown with the formatArguments text in front of its message.
            return new Value2(param1.asString().substring(param2.asInteger(), param3.asInteger()));
        } catch (Exception ex) {
            throw new Exception(formatArguments(param1, param2, param3) + "\n" + ex.getMessage());
        }
    }

    @Override
    public final String getName() {
        return "SUBSTRING";
    }

    @Override
    public final AssignmentExpression.DataType2 getReturnType() {
        return AssignmentExpression.DataType2.STRING;
    }

    @Override
    public String[] getParameterTypeNames() {
        return new String[]{"STRING source", "INTEGER start_index", "INTEGER end_index"};
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder(super.describe());
        sb.append("\n");
        sb.append("Function to obtain a part of a given source string.\n");
        sb.append("The first parameter is the source string\n");
        sb.append("The second parameter is the index of the start character (zero based, inclusive).\n");
        sb.append("The third parameter is the index of the end character (zero based,exclusive.\n\n");
        sb.append("If the third parameter 0, the start character to the end of the string will be included.\n\n");
        sb.append("Example SUBSTRING('Hamburger',4,8) = 'urge'");
        sb.append("Example SUBSTRING('Hamburger',3,0) = 'burger'");
        return sb.toString();
    }
}
