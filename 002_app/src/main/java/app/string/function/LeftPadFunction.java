/*
 * Left-pads a string to a minimum length by repeating a pad string in front of it, trimming the
 * padding so the result is exactly the requested length. A null source passes through unchanged.
 * The pad string and the length must be present, and the pad string must not be empty.
 */
package app.string.function;

import expression.AbstractFunction;
import expression.AssignmentExpression;
import expression.Value2;
import app.field.FormCache;
import app.model.RecordEntry;

public class LeftPadFunction extends AbstractFunction {
    @Override
    public String getName() {
        return "LPAD";
    }

    @Override
    public Value2 evaluate(FormCache fieldCache, FormCache variableCache, String form, RecordEntry sourceEntry,
                          RecordEntry targetEntry, AssignmentExpression.DataType2 targetDataType) throws Exception {

        final Value2 param1 = getParameter(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        final Value2 param2 = getParameter(1).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        final Value2 param3 = getParameter(2).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);

        try {
            // The source is not passed to this check, because a null source is handled below by
            // returning it unchanged.
            checkNotNull(null, param2, param3);
            // An empty pad string would make the loop step by zero and never end, so it is
            // rejected before the loop.
            if (param2.asString().length() == 0)
                throw new Exception("Padding String is a zero length string");

            // The same null Value2 instance is returned, not a new value.
            if (param1.isNull())
                return param1;

            final int len = param3.asInteger();
            final String padStr = param2.asString();
            final String source = param1.asString();
            StringBuilder sb = new StringBuilder();
            // Whole copies of the pad are appended until they cover the gap, so the total can
            // overshoot. For LPAD('Hello','ab',8), i goes 5 to 7 to 9, giving "abab". When the
            // length is not above the source length, nothing is appended.
            for(int i=source.length();i<len;i+=padStr.length())
                sb.append(padStr);

            // Extra padding is cut from its end, so "abab" for a gap of 3 becomes "aba" and the
            // result is "abaHello". Sources already at or past the length skip this and come back
            // unchanged.
            if (len > source.length()) { //ensure the length of string is maintained even if we post a non-conforming pad string
                if (sb.length() > len-source.length())
                    sb.setLength(len-source.length());
            }

            return new Value2(sb.append(source).toString());
        } catch (Exception ex){
            throw new Exception(formatArguments(param1,param2,param3)+"\n"+ex.getMessage());
        }
    }

    @Override
    public AssignmentExpression.DataType2[] getParameterTypes() {
        return new AssignmentExpression.DataType2[]{AssignmentExpression.DataType2.STRING,
                                                    AssignmentExpression.DataType2.STRING,
                                                    AssignmentExpression.DataType2.INTEGER};
    }

    @Override
    public AssignmentExpression.DataType2 getReturnType() {
        return AssignmentExpression.DataType2.STRING;
    }

    @Override
    public String[] getParameterTypeNames() {
        return new String[]{"STRING source","STRING padding","INTEGER length"};
    }

    @Override
    public String describe(){
        // The help text adds the parameter roles, the null rule and an example to the inherited
        // description.
        StringBuilder sb = new StringBuilder(super.describe());
        sb.append("\n");
        sb.append("Function to pad a string to a minimum length by adding characters to the start\n");
        sb.append("The first parameter is the source string.\n");
        sb.append("The second parameter is the string that will be used as padding.\n");
        sb.append("The third parameter is the minimum length of the returned string.\n");
        sb.append("If the string is longer than <length> it will be returned unchanged.\n\n");
        sb.append("If the string NULL it will be returned unchanged.\n\n");
        sb.append("Example:  LPAD('Hello','-',8) = '---Hello'");
        return sb.toString();
    }
}
