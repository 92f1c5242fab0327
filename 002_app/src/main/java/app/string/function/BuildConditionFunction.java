/*
 * Turns a list of field names, a list of values and an operator string into one condition string
 * of the form field=value joined by that operator. It first evaluates all three argument
 * expressions, then splits the first two with the inherited splitValues (passing 100 as its limit)
 * and reports any split failure as an error naming the list. It then checks the counts and the
 * operator and builds the result in a single pass over the values. The number of values, not the
 * number of fields, decides how many pairs are produced.
 */
package app.string.function;

import expression.AbstractFunction;
import expression.AssignmentExpression;
import expression.Value2;
import app.field.FormCache;
import app.model.RecordEntry;

public class BuildConditionFunction extends AbstractFunction {
    @Override
    public String getName() {
        return "BUILD_CONDITION";
    }

    @Override
    public AssignmentExpression.DataType2 getReturnType() {
        return AssignmentExpression.DataType2.STRING;
    }

    @Override
    public AssignmentExpression.DataType2[] getParameterTypes() {
        return new AssignmentExpression.DataType2[]{AssignmentExpression.DataType2.STRING,
                                                    AssignmentExpression.DataType2.STRING,
                                                    AssignmentExpression.DataType2.STRING};
    }

    @Override
    public Value2 evaluate(FormCache fieldCache, FormCache variableCache, String form, RecordEntry sourceEntry,
                          RecordEntry targetEntry, AssignmentExpression.DataType2 targetDataType) throws Exception {

        final Value2 param1 = getParameter(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        final Value2 param2 = getParameter(1).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        final Value2 param3 = getParameter(2).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);

        String[] fields = null;
        String[] values = null;

        try{
            fields = splitValues(param1.asString(),100);
        } catch (Exception ex){
            throw new Exception(String.format("Invalid csv list of fields.[%s]\n%s",param1.asString(),ex.getMessage()),ex);
        }

        try{
            values = splitValues(param2.asString(),100);
        } catch (Exception ex){
            throw new Exception(String.format("Invalid csv list of values.[%s]\n%s",param2.asString(),ex.getMessage()),ex);
        }

        // No values means no condition, so a Value2 from the no-argument constructor is returned
        // before the field count or operator is checked.
        if (values == null || values.length == 0)
            return new Value2();

        // Only more values than fields is rejected, unless there is exactly one field. Fewer
        // values than fields passes, and the extra trailing fields are never used. An empty field
        // list with one or more values also fails here.
        if (values.length > fields.length && fields.length != 1)
            throw new Exception(String.format(
                "Field list must either contain one entry, or the same number of entries as the value list [field count=%d, value count=%d]",
                    fields.length,values.length
            ));

        // The operator is checked only after both lists are split, so list errors are reported
        // first.
        if (param3.isNull())
            throw new Exception("No conditional operator supplied.");

        // The capacity is only a size hint: the two raw list lengths plus 100 for operators and
        // '=' signs.
        StringBuilder sb = new StringBuilder(param1.asString().length()+param2.asString().length()+100);
        String condOp = param3.asString();
        // A single field is reused for every value. For example fields "a" and values "1","2" with
        // '^' give a=1^a=2^ before trimming.
        for(int i=0;i<values.length;i++){
            if (fields.length == 1)
                sb.append(fields[0]);
            else
                sb.append(fields[i]);

            sb.append("=");
            sb.append(values[i]);
            sb.append(condOp);
        }
        // Every pass appends the operator, so the last one is removed here. Values is non-empty at
        // this point, so the range is always valid: a=1^a=2^ becomes a=1^a=2. An empty operator
        // deletes nothing.
        sb.delete(sb.length()-condOp.length(),sb.length());


        return new Value2(sb.toString());
    }

    @Override
    public String[] getParameterTypeNames() {
        return new String[]{"field list csv","value list csv","Conditional operator"};
    }

    @Override
    public String describe(){
        // The help text starts from the inherited description and adds usage lines and an example.
        StringBuilder sb = new StringBuilder(super.describe());
        sb.append("\n");
        sb.append("Function to build a condition expression based on a set of fields and values\n");
        sb.append("Conditions generated are intended for use on a Service Now target server ONLY\n");
        sb.append("The first parameter is a comma seperated list of field names\n");
        sb.append("The second parameter is a comma seperated list of field values\n");
        sb.append("The third parameter is the Service Now conditional operator to be used\n");
        sb.append("The values in the lists may be delimeted using a double quote (\") character.\n");
        sb.append("The lists of fields should have the same length as the list of values, or be a single value (which will be repeated)\n");
        sb.append("Empty values will be shown as an empty string. A maximum of 100 values are supported\n");
        sb.append("\nExample: \n");
        sb.append("    BUILD_CONDITION('\"field1\",\"field2\",\"field3\"','\"value1\",\"\",\"value3\"','^'\n");
        sb.append("Result:\n");
        sb.append("    field1=value1^field2=^field3=value3");
        return sb.toString();
    }
}
