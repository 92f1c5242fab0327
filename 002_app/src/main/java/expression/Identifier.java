/*
 * Declares an Expression subclass with no members, so it has only inherited behaviour.
 */
package expression;

public class Identifier extends Expression {
}
