/*
 * Implements the TRUNC expression function, which cuts a string parameter to at most an integer
 * length. Both parameters are evaluated against the same caches and entries before any checking.
 * Any failure after that is rethrown with the formatted arguments prefixed to the message.
 */
package app.string.function;

import app.field.FormCache;
import app.model.RecordEntry;
import expression.AbstractFunction;
import expression.AssignmentExpression.DataType2;
import expression.Value2;

public class TruncateFunction extends AbstractFunction {

    @Override
    public String getName() {
        return "TRUNC";
    }

    @Override
    public Value2 evaluate(FormCache fieldCache, FormCache variableCache, String form, RecordEntry sourceEntry, RecordEntry targetEntry, DataType2 targetDataType) throws Exception {
        Value2 source = getParameter(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        Value2 len = getParameter(1).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        try {
            // Only the length is passed for checking; a null source is handled just below by
            // returning it unchanged.
            checkNotNull(null, len);
            // A length at or above the string length returns the original value object, so
            // TRUNC('abc',5) gives 'abc'.
            if (source.isNull() || len.asInteger() >= source.asString().length()) {
                return source;
            }
            // A negative length makes substring throw, and the catch reports that error together
            // with the arguments.
            return new Value2(source.asString().substring(0, len.asInteger())); 
        } catch (Exception ex) {
            throw new Exception(formatArguments(source, len) + "\n" + ex.getMessage());
        }
    }

    @Override
    public DataType2[] getParameterTypes() {
        return new DataType2[] {DataType2.STRING, DataType2.INTEGER};
    }

    @Override
    public DataType2 getReturnType() {
        return DataType2.STRING;
    }

    @Override
    public String[] getParameterTypeNames() {
        return new String[] {"STRING source","INTEGER length"};
    }
    
    @Override
    public String describe() {
        StringBuilder builder = new StringBuilder(super.describe());
        builder.append("\n");
        builder.append("Function to truncate a string to a maximum length\n");
        builder.append("The first parameter is the source string.\n");
        builder.append("The second parameter is maximum length of the returned string.\n");
        builder.append("If the string is not longer than <length> it will be returned unchanged.\n\n");
        builder.append("If the string NULL it will be returned unchanged.\n\n");
        builder.append("Example:  TRUNC('Hello World',8) = 'Hello Wo'");       
        return builder.toString();
    }
}
