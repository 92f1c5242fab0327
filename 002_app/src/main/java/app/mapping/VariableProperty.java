/*
 * Pairs a variable with an editable string value, which starts as whatever the caller passes,
 * normally the variable's default. Name and type are read from the variable each time they are
 * asked for. validate checks the current value against the variable's type.
 */
package app.mapping;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import app.mapping.VariableList.Variable;
import expression.AssignmentExpression;

public class VariableProperty {
    private final Variable variable;
    private final SimpleStringProperty value;

    public VariableProperty(Variable variable, String val) {
        this.value = new SimpleStringProperty(val);
        this.variable = variable;
    }

    public StringProperty nameProperty() {
        return variable.nameProperty();
    }

    public ObjectProperty<AssignmentExpression.DataType2> typeProperty() {
        return variable.typeProperty();
    }

    public String getValue() {
        return value.get();
    }

    public SimpleStringProperty valueProperty() {
        return value;
    }

    public void setValue(String s) {
        this.value.set(s);
    }

    public void validate() throws Exception {
        try {
            variable.validateValue(this.getValue());
        } catch (Exception ex) {
            // Prefixes the variable name, so a bad integer gives "[count] Value must be an
            // Integer".
            throw new Exception(String.format("[%s] %s", variable.getName(), ex.getMessage()), ex);
        }
    }
}
