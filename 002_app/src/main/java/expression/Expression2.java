/*
 * Contract shared by expression tree nodes: each node evaluates itself to a Value2 from field and
 * variable caches, a form and the source and target records, resolves its data type against a
 * target type, reports and renames the variables it holds, and takes run-time values for them
 * through bindVars.
 */
package expression;

import app.mapping.VariableProperty;
import app.model.RecordEntry;
import app.field.FormCache;

import java.util.Map;
import java.util.Set;

public interface Expression2 {

    interface NamedExpression extends Expression2 {

        String getExpressionText();
    }

    Value2 evaluate(FormCache fieldCache, FormCache variableCache, String form, RecordEntry sourceEntry, RecordEntry targetEntry, AssignmentExpression.DataType2 targetDataType) throws Exception;

    AssignmentExpression.DataType2 resolveDataType(FormCache cache, String form, AssignmentExpression.DataType2 targetDataType) throws Exception;

    AssignmentExpression.DataType2 getDataType() throws Exception;

    void collectNames(Set<String> set);

    void collectVariables(Map<String, Variable> variableList) throws Exception;

    // replaces oldIdentifier with newIdentifier - return the number of replacements
    int replaceIdentifier(String oldIdentifier, String newIdentifier);

    boolean hasVariable(String variableIdentifier);

    boolean isDynamic(); //expression refers to a temp variable

    void bindVars(Map<String, VariableProperty> variableValues) throws VariableException;
}
