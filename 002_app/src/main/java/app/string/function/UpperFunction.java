/*
 * Implements UPPER, which returns its single string argument converted to upper case.
 */
package app.string.function;

import app.field.FormCache;
import app.model.RecordEntry;
import expression.AbstractFunction;
import expression.AssignmentExpression;
import expression.Value2;

public class UpperFunction extends AbstractFunction {
    @Override
    public String getName() {
        return "UPPER";
    }

    @Override
    public AssignmentExpression.DataType2 getReturnType() {
        return AssignmentExpression.DataType2.STRING;
    }

    @Override
    public AssignmentExpression.DataType2[] getParameterTypes() {
        return new AssignmentExpression.DataType2[]{AssignmentExpression.DataType2.STRING};
    }

    @Override
    public Value2 evaluate(FormCache fieldCache, FormCache variableCache, String form, RecordEntry sourceEntry, RecordEntry targetEntry, AssignmentExpression.DataType2 targetDataType) throws Exception {
        // The argument is evaluated outside the try, so exceptions from evaluating it are not
        // wrapped. Null and conversion failures below are rethrown with the formatArguments text
        // in front of the original message.
        Value2 param1 = getParameter(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        try {
            checkNotNull(param1); // Check nulls as required
            // toUpperCase uses the JVM's default locale, and a few characters become longer. For
            // example, 'ß' becomes 'SS', so the result can differ in length from the input.
            return new Value2(param1.asString().toUpperCase());
        } catch (Exception ex) {
            throw new Exception(formatArguments(param1) + "\n" + ex.getMessage());
        }
    }

    @Override
    public String[] getParameterTypeNames() {
        return new String[]{"STRING source"};
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder(super.describe());
        sb.append("\n");
        sb.append("Function to change a string to upper case.\n");
        sb.append("The parameter is the source string\n");
        sb.append("All lower case characters will be changed to upper case\n");
        sb.append("Example UPPER('Hamburger') = 'HAMBURGER'");
        return sb.toString();
    }
}
