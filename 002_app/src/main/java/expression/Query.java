/*
 * Parses a whole qualification string into a tree rooted at a ConditionExpression and records
 * every Variable found in it by name. The query also tracks one ExpressionScope through setScope,
 * which stops source and target current values, or execution values, from being mixed. Runtime
 * binding, renaming and variable checks are passed straight to the root.
 */
package expression;

import app.mapping.VariableProperty;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Query extends Expression {

    /**
     * Parsed once in the constructor; always a ConditionExpression, as the cast in getRoot
     * expects.
     */
    final Expression root;
    /**
     * Keyed by variable name, so repeated uses of one name share a single entry.
     */
    final Map<String, Variable> variables = new HashMap<>();
    private ExpressionScope scope = ExpressionScope.NONE;

    public Query(ExpressionType qt, String qualifier) throws Exception {
        // A null qualifier is parsed as an empty string.
        if (qualifier == null) {
            qualifier = "";
        }
        this.chars = qualifier.toCharArray();
        this.offset = 0;
        this.length = qualifier.length();
        this.trimWhitespace();
        this.stripOuterParens();
        // The type is set before the root is built from this query's text, so the tree is parsed
        // with it in place.
        this.expressionType = qt;

        root = new ConditionExpression(null, this);
        ((ConditionExpression) root).assignDepth((ConditionExpression) null);
        // Variables are gathered after depths are assigned, once the whole tree exists.
        root.collectVariables(variables);
    }

    @Override
    public String toString() {
        return root.toString();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Accessors
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public ConditionExpression getRoot() {
        return (ConditionExpression) root;
    }

    @Override
    public void setScope(ExpressionScope vt) throws Exception {
        // NONE cannot be requested; it only marks that no scope has been fixed yet.
        if (vt == ExpressionScope.NONE) {
            throw new Exception("Unexpected Error setting Variable Type");
        }

        // The first scope set wins and later calls must repeat it, so SOURCE followed by TARGET,
        // or EXEC followed by SOURCE, throws.
        switch (scope) {
            case NONE:
                scope = vt;
                break;

            case SOURCE:
            case TARGET:
                if (vt != scope) {
                    throw new Exception("Cannot mix source and target current values in a query");
                }
                break;

            case EXEC:
                if (vt != scope) {
                    throw new Exception("Cannot use current field values in a filter qualification");
                }
        }
        this.scope = vt;
    }

    @Override
    public ExpressionScope getScope() {
        return scope;
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // bind the variables to values during run time
    //////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void bindVars(Map<String, VariableProperty> variableValues) throws VariableException {
        root.bindVars(variableValues);
    }

    @Override
    public boolean hasVariable(String variableIdentifier) {
        return root.hasVariable(variableIdentifier);
    }

    @Override
    public int replaceIdentifier(String oldIdentifier, String newIdentifier) {
        return root.replaceIdentifier(oldIdentifier, newIdentifier);
    }

    @Override
    public boolean isDynamic() {
        return root.isDynamic();
    }

    public Map<String, Variable> getVariables() {
        // Read-only view backed by the map filled at construction.
        return Collections.unmodifiableMap(variables);
    }

    public List<String> getSourceNames() {
        // Names of the variables that read the current source record, e.g. #SRC.Status# in a
        // target lookup gives Status.
        return variables.values().stream().filter(v -> v.isCurrentSource()).map(s -> s.getName()).collect(Collectors.toList());
    }

    /**
     * True for either lookup type; filters and other types give false.
     */
    public boolean isLookup() {
        return expressionType == ExpressionType.SOURCE_LOOKUP || expressionType == ExpressionType.TARGET_LOOKUP;
    }

    public boolean isTargetLookup() {
        return expressionType == ExpressionType.TARGET_LOOKUP;
    }

    public boolean isSourceLookup() {
        return expressionType == ExpressionType.SOURCE_LOOKUP;
    }

    public boolean isSourceScope() {
        return scope == ExpressionScope.SOURCE;
    }

    public boolean isTargetScope() {
        return scope == ExpressionScope.TARGET;
    }

}
