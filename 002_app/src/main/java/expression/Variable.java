/*
 * Models a #name# reference in an expression and decides, while parsing, where its value comes
 * from: a value bound at execution, the current source or target record, or a temp variable named
 * between ! markers. The location and scope chosen depend on the parent's and this node's
 * expression type. At run time evaluate either uses the Value3 stored by bindVars or reads the
 * named field from the source or target RecordEntry.
 */
package expression;

import expression.AssignmentExpression.DataType2;
import app.mapping.VariableProperty;
import app.model.RecordEntry;
import app.field.FormCache;

import java.util.Map;
import java.util.Set;

public class Variable extends Expression implements Expression2.NamedExpression {

    //temp variable names start and end with the marker text
    public static String markerText = "!";
    public static char markerChar = '!';

    public enum VariableLocation {

        EXEC_VARIABLE,// value replacment at execution
        CURRENT_SOURCE, //replaced with the value from the current source record
        CURRENT_TARGET,//replaced with the value from the current target record
        TEMP_VARIABLE
    }

    private String name;
    private Value3 value;
    private final VariableLocation location;
    /**
     * Set only through markUsed and never cleared here.
     */
    private boolean used;

    public Variable(Expression parent) throws Exception {
        super(parent);

        super.chars = parent.chars;
        super.length = parent.length;
        super.offset = parent.offset;

        // Variable names are delimited by '#' and must fill the whole text.
        if (chars[offset] == '#') {

            int delimEnd = skipDelimited(offset);
            if (delimEnd != lastIndex()) {
                throw new Exception(String.format("Unexpected characters found. [position %d]%n%s", delimEnd + 2, errorContext(delimEnd + 2)));
            }

            advance(1);
            shorten(1);

            // A doubled ## stands for one # in the name.
            String varName = String.copyValueOf(chars, offset, length).replace("##", "#");
            // variable name starts and ends with the marker char
            if ((parent.expressionType == ExpressionType.ASSIGNMENT
                    || parent.expressionType == ExpressionType.SOURCE_LOOKUP
                    || parent.expressionType == ExpressionType.TARGET_LOOKUP)
                    && (varName.startsWith(markerText) && varName.endsWith(markerText))) {
                // Temp variables are recognised only under an assignment or lookup parent, e.g.
                // #!total!# gives the temp variable !total!, markers kept in the name.
                location = VariableLocation.TEMP_VARIABLE;
                this.name = varName;

            } else if (this.expressionType == ExpressionType.TARGET_LOOKUP && varName.toUpperCase().startsWith("SRC.")) {
                // A SRC. prefix in any case, inside a target lookup, points at the current source
                // record; #src.Status# gives the name Status and scope SOURCE.
                this.setScope(ExpressionScope.SOURCE);
                location = VariableLocation.CURRENT_SOURCE;
                name = varName.substring(4);

            } else {
                // Location follows the parent's type and scope this node's own type; types other
                // than lookups and filters set no scope.
                switch (parent.expressionType) {
                    case SOURCE_LOOKUP:
                        this.location = VariableLocation.CURRENT_SOURCE;
                        break;
                    case TARGET_LOOKUP:
                        this.location = VariableLocation.CURRENT_TARGET;
                        break;
                    default:
                        this.location = VariableLocation.EXEC_VARIABLE;
                        break;
                }
                this.name = varName;

                switch (expressionType) {
                    case SOURCE_LOOKUP:
                        this.setScope(ExpressionScope.SOURCE);
                        break;
                    case TARGET_LOOKUP:
                        this.setScope(ExpressionScope.TARGET);
                        break;
                    case SOURCE_FILTER:
                    case TARGET_FILTER:
                        this.setScope(ExpressionScope.EXEC);
                        break;
                }
            }
        } else {
            throw new Exception(String.format("Variable expected. [position %d]%n%s", offset + 1, errorContext(offset + 1)));
        }
    }

    @Override
    public Value2 evaluate(FormCache fieldCache, FormCache variableCache, String form, RecordEntry sourceEntry, RecordEntry targetEntry, DataType2 targetDataType) throws Exception {
        // An execution variable must have been bound first; its stored literal is evaluated with
        // the same arguments.
        if (this.location == VariableLocation.EXEC_VARIABLE) {
            if (value == null) {
                throw new Exception(String.format("Variable %s has not yet been replaced with a value", name));
            }
            return this.value.evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);

        } else if (this.location == VariableLocation.TEMP_VARIABLE) {
            if (targetEntry == null) {
                throw new Exception(String.format("Value for %s cannot be found", name));
            }
            // Temp values are read from the target record by name and wrapped by the server.
            return variableCache.getServer().buildFieldValue(form, this.name, targetEntry.getValue(name));

        } else {
            // Current-source and current-target variables read the field of the same name from the
            // matching record.
            RecordEntry entry = this.location == VariableLocation.CURRENT_SOURCE ? sourceEntry : targetEntry;
            if (entry == null) {
                throw new Exception(String.format("Value for %s cannot be found", name));
            }
            return variableCache.createFieldValue(form, this.name, entry.getValue(name));
        }
    }

    @Override
    public DataType2 resolveDataType(FormCache cache, String form, DataType2 targetDataType) throws Exception {
        // Unbound variables report null, which lets Keyword2 skip its argument type check.
        if (value == null) {
            return null;
        }
        boolean invalid = false;
        return this.value.getDataType();
    }

    @Override
    public DataType2 getDataType() throws Exception {
        // Before binding the type is taken to be STRING; after it, the bound literal's type.
        if (value == null) {
            return DataType2.STRING;
        }
        return this.value.getDataType();
    }

    @Override
    public void collectNames(Set<String> set) {
        //nothing to collect
    }

    @Override
    public String toString() {
        // current source values within a target lookup keep their SRC. prefix
        if (this.location == VariableLocation.CURRENT_SOURCE && this.getType() == ExpressionType.TARGET_LOOKUP && !this.isTempScope()) {
            return String.format("#SRC.%s#", name);
        } else {
            return String.format("#%s#", name);
        }
    }

    public boolean isTempScope() {
        return this.location == VariableLocation.TEMP_VARIABLE;
    }

    public boolean isCurrentSource() {
        return this.location == VariableLocation.CURRENT_SOURCE;
    }

    public boolean isCurrentTarget() {
        return this.location == VariableLocation.CURRENT_TARGET;
    }

    @Override
    public void bindVars(Map<String, VariableProperty> variableValues) throws VariableException {
        // Every variable, whatever its location, needs an entry under its exact name, or a
        // VariableException carrying this variable is thrown.
        VariableProperty val = variableValues.get(this.name);
        if (val == null) {
            throw new VariableException(this, String.format("Value for Variable %s not found", name), null);
        }
        // The text {Null}, in any case, binds a NULL literal; anything else is kept as text with
        // the property's declared type.
        if (val.getValue().equalsIgnoreCase("{Null}")) {

            value = new Value3(this, null, DataType2.NULL);
        } else {
            value = new Value3(this, val.getValue(), val.typeProperty().getValue());
        }
    }

    @Override
    public boolean hasVariable(String variableIdentifier) {
        // Exact, case-sensitive name match.
        return this.name.equals(variableIdentifier);
    }

    @Override
    public int replaceIdentifier(String oldIdentifier, String newIdentifier) {
        // Renames in place and counts one replacement, so a caller summing over a tree gets the
        // number of matching uses.
        if (this.name.equals(oldIdentifier)) {
            this.name = newIdentifier;
            return 1;
        }
        return 0;
    }

    @Override
    public boolean isDynamic() {
        return this.isTempScope();
    }

    @Override
    public void collectVariables(Map<String, Variable> variableMap) throws Exception {
        // Keyed by name, so a later variable with the same name replaces the earlier entry.
        variableMap.put(name, this);
    }

    public Value3 getValueLiteral() {
        return this.value;
    }

    public void markUsed() {
        this.used = true;
    }

    public boolean isUsed() {
        return this.used;
    }

    @Override
    public String getExpressionText() {
        // Adds the SRC. prefix for current-source variables only when this node's type is
        // TARGET_FILTER, while toString does so for TARGET_LOOKUP.
        return this.location == VariableLocation.CURRENT_SOURCE && this.getType() == ExpressionType.TARGET_FILTER && !this.isTempScope()
                ? String.format("SRC.%s", name)
                : this.name;
    }

    public String getName() {
        return this.name;
    }

    public void assignDefault(DataType2 assignDataType) {
        // Gives the variable a placeholder literal of the assigned type, as built by
        // Value3.ofType, in place of any bound value.
        value = Value3.ofType(this, assignDataType);
    }

}
