/*
 * Splits a function call's argument text, such as "(a, f(b,c), 'x,y')", into one
 * AssignmentExpression per top-level comma-separated argument. Commas inside nested parentheses or
 * delimited sections do not split. Variable binding, lookup, collection and identifier renaming
 * are applied to every argument in turn.
 */
package expression;

import app.mapping.VariableProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ParameterList extends Expression {

    private List<AssignmentExpression> arguments = new ArrayList<>();

    ParameterList(Expression parent, int paramListStartPos) throws Exception {

        // Inherit from parent
        super(parent);

        this.chars = parent.chars;
        this.offset = paramListStartPos;
        // The span runs from paramListStartPos to the parent's end: with parent offset 0, length
        // 13 for "LOWER([Name])" and start 5, the length is 8, covering "([Name])".
        this.length = parent.length - paramListStartPos + parent.offset;
        trimWhitespace();

        // Parens mark start of parameter list 
        if (chars[offset] != '(') {
            throw new Exception(String.format("Expected '(' at position %d to open function parameter list"
                    + "\n%s",
                    offset + 1, this.errorContext(offset)));
        }
        // Find closing paren
        int closeBktPos = findClosingParen(offset);
        // The paren matching the opening one must be the last character, so "(a)b" is rejected.
        if (closeBktPos < this.lastIndex()) {
            throw new Exception(String.format("Unexpected Characters found after ')'. [position %d]\n%s",
                    closeBktPos + 1, this.errorContext(closeBktPos + 1)));
        }

        // Strip Outer Parentheses
        stripOuterParens();
        // Extract function parameters
        int paramStart = offset;

        // Each pass takes the text up to the next top-level comma and steps past that comma; "()"
        // strips to empty and gives no arguments, and a trailing comma adds none.
        while (paramStart <= lastIndex()) {
            int paramLen = findParamEnd(paramStart);
            arguments.add(new AssignmentExpression(new Expression(this, chars, paramStart, paramLen)));
            paramStart += paramLen + 1; // skip comma
        }

    }

    /**
     * Returns the argument's length, jumping over nested parentheses and quoted or bracketed
     * sections; for "f(b,c), 'x'" from 0 the '(' jumps to 5 and the comma at 6 gives 6. With no
     * comma it runs to the span's end.
     */
    private int findParamEnd(int startPos) throws Exception {

        for (int i = startPos; i < this.lastIndex(); i++) {

            if (chars[i] == '(') {
                i = findClosingParen(i);
            } else if (isDelimiter(i)) {
                i = skipDelimited(i);
            } else if (chars[i] == ',') {
                return (i - startPos);
            }
        }

        return (this.lastIndex() - startPos + 1);

    }

    public AssignmentExpression getArgument(int index) {

        return arguments.get(index);
    }

    public int getCount() {
        return arguments.size();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder().append('(');
        for (AssignmentExpression argument : arguments) {
            builder.append(argument.toString());
            builder.append(',');
        }
        // With no arguments only "(" is written, since the closing paren replaces the last comma.
        if (this.arguments.size() > 0) {
            builder.replace(builder.length() - 1, builder.length(), ")");
        }
        return builder.toString();
    }

    /**
     * Binds variable values in each parameter
     *
     * @param variableValues
     * @throws VariableException
     */
    @Override
    public void bindVars(Map<String, VariableProperty> variableValues) throws VariableException {

        for (AssignmentExpression argument : arguments) {
            argument.bindVars(variableValues);
        }
    }

    @Override
    public boolean hasVariable(String variableIdentifier) {

        boolean found = false;
        // ORs without stopping early, so every argument is queried.
        for (AssignmentExpression argument : arguments) {
            found |= argument.hasVariable(variableIdentifier);
        }
        return found;
    }

    @Override
    public void collectVariables(Map<String, Variable> variableList) throws Exception {

        boolean found = false;
        for (AssignmentExpression argument : arguments) {
            argument.collectVariables(variableList);
        }
    }

    @Override
    public boolean isDynamic() {

        boolean found = false;
        for (AssignmentExpression argument : arguments) {
            found |= argument.isDynamic();
        }
        return found;
    }

    @Override
    public int replaceIdentifier(String oldIdentifier, String newIdentifier) {

        int count = 0;
        // Sums the replacements made in all arguments.
        for (AssignmentExpression argument : arguments) {
            count += argument.replaceIdentifier(oldIdentifier, newIdentifier);
        }
        return count;
    }
}
