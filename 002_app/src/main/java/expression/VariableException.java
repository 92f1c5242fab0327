/*
 * Checked exception that carries the Variable whose value could not be bound.
 */
package expression;

public class VariableException extends Exception {

    public final Variable variable;

    public VariableException(Variable variable, String msg, Exception src) {
        super(msg, src);
        this.variable = variable;
    }

}
