package expression;

import app.mapping.VariableProperty;

import java.util.Map;

/**
 * Base class for Expression Resolution classes
 */
public class Expression {

    public enum ExpressionType {

        ASSIGNMENT, SOURCE_FILTER, TARGET_FILTER, SOURCE_LOOKUP, TARGET_LOOKUP
    }

    public enum ExpressionScope {

        NONE, EXEC, SOURCE, TARGET
    }

    /**
     * One char array is shared by a parent and all its children. Each Expression is the window
     * offset..offset+length-1 over it, and subclasses narrow the window without copying.
     */
    protected char[] chars = null;
    protected int offset = 0;
    protected int length = 0;
    protected ExpressionType expressionType;
    protected final Expression parent;

    public ExpressionType getType() {
        return expressionType;
    }

    /**
     * Scope lives at the root of the parent chain. In this class a root without an override
     * reports NONE and ignores setScope.
     */
    public ExpressionScope getScope() {
        if (parent != null) {
            return parent.getScope();
        } else {
            return ExpressionScope.NONE;
        }
    }

    public void setScope(ExpressionScope scope) throws Exception {
        if (parent != null) {
            parent.setScope(scope);
        }
    }

    /**
     * These defaults fit expressions that hold no variables.
     */
    public void bindVars(Map<String, VariableProperty> variableValues) throws VariableException {

    };

    public boolean hasVariable(String variableIdentifier) {
        return false;
    }

    public int replaceIdentifier(String oldIdentifier, String newIdentifier) {
        return 0;
    }

    public boolean isDynamic() {
        return false;
    }

    public void collectVariables(Map<String, Variable> variableList) throws Exception {
    }

    /**
     * Create Expression object Expression object doesn't require a derived
     * class Should be sufficient for simply checking expressions rather than
     * processing them
     *
     * @param source - Parent expression object whose text is inherited
     */
    public Expression(Expression source) {
        // A null source leaves an empty window and no expression type.
        if (source != null) {
            chars = source.chars;
            offset = source.offset;
            length = source.length;
            expressionType = source.expressionType;
        }
        parent = source;
    }

    /**
     * Creates an Expression Object to reference expresssion substring
     *
     * @param parent - Parent Expression Object
     * @param qualStr - Character array containing parent expression
     * @param offset - offset in character array to start of expression item
     * @param count - length of expression item in character array
     */
    protected Expression(Expression parent, char[] qualStr, int offset, int count) {
        // parent must be non-null because its expression type is copied.
        this.chars = qualStr;
        this.offset = offset;
        this.length = count;
        this.expressionType = parent.expressionType;
        this.parent = parent;
    }

    protected Expression() {
        parent = null;
    }

    /**
     * Checks if character is a String or Numeric delimiter i.e. a single quotes,
     * square brackets or hash
     *
     * @param pos
     * @return
     */
    protected boolean isDelimiter(int pos) {
        // These are the opening delimiters; '[' closes with ']', while quote and '#' close with
        // themselves.
        return (this.chars[pos] == '['
                || this.chars[pos] == '\''
                || this.chars[pos] == '#');
    }

    /**
     * Checks if string contains a numeric
     *
     * @return
     */
    protected boolean isNumeric() {
        try {
            // Double.parseDouble also accepts forms such as "1e3" and "NaN".
            Double.parseDouble(String.copyValueOf(chars, offset, length));
        } catch (NumberFormatException e) {
            return false;
        }
        // only got here if we didn't return false
        return true;
    }

    /**
     * Checks if string is an integer (or long integer)
     *
     * @return
     */
    protected boolean isInteger() {
        try {
            // Long.parseLong rejects a decimal point and surrounding whitespace, but accepts a
            // leading sign.
            Long.parseLong(String.copyValueOf(chars, offset, length));
        } catch (NumberFormatException e) {
            return false;
        }
        // only got here if we didn't return false
        return true;
    }

    /**
     * Update the expression offset and length to cut whitespace from start and
     * end of parameter
     *
     */
    protected final void trimWhitespace() {
        // Discard whitespace at start
        while (length > 0 && Character.isWhitespace(chars[offset])) {
            // advance and shorten clamp length at 0, so both loops stop on an all-whitespace
            // window.
            advance(1);
        }

        // Discard whitespace at end
        while (length > 0 && Character.isWhitespace(chars[lastIndex()])) {
            shorten(1);
        }
    }

    /**
     * Removes parentheses that enclose the whole window, repeatedly. "((a))" becomes "a" and "( a
     * )" becomes "a". "(a)+(b)" is unchanged because the first '(' closes before the last index.
     * Unbalanced text throws from findClosingParen.
     */
    protected final void stripOuterParens() throws Exception {

        int initialOffset = offset;
        // Strip redundant parentheses from start and end of assignment
        for (int i = 0; length > 0 && chars[offset] == '('; i++) {
            if (findClosingParen(offset) == lastIndex()) {
                advance(1);
                shorten(1);
                trimWhitespace();
            } else {
                break;
            }
        }
    }

    /**
     * Finds the ')' matching the '(' at startIndex. Handles nested brackets
     * and inner quoted sections
     *
     * @param startIndex - position of the opening bracket
     * @return position of the matching closing bracket
     * @throws Exception
     */
    protected int findClosingParen(int startIndex) throws Exception {
        // Delimited sections are skipped whole, so parentheses inside quotes or field names are
        // not counted. The scan stops at the end of this window.
        int bracketDepth = 0;

        assert (chars[startIndex] == '(');

        for (int i = startIndex; i <= lastIndex(); i++) {

            if (isDelimiter(i)) {
                // Skip delimited section
                i = skipDelimited(i);

            } else if (chars[i] == '(') {
                // Keep count of nested brackets
                bracketDepth++;

            } else if (chars[i] == ')') {
                // Decrement bracket count
                bracketDepth--;

                if (bracketDepth == 0) {
                    // Got match for closing bracket
                    // Found end
                    return i;
                }
            }

        }
        // Drop through if no closing bracket found
        throw new Exception(String.format("Expected ')' not found for '('. [position %d] "
                + "%n%s",
                startIndex + 1, this.errorContext(startIndex + 1)));

    }

    /**
     * Search forwards to find closing tag for opening delimiter at start of
     * quoted or bracketed section Handles escaped internal quotes (i.e. double
     * adjacent quotes or brackets)
     *
     * @param delimStartPos
     * @return position of the closing delimiter, or 0 if not a delimiter
     * @throws Exception
     */
    protected int skipDelimited(int delimStartPos) throws Exception {
        // Determine type of closing delimiter i.e., ], ', # 
        char delimEndChar;

        // A doubled closing delimiter is an escape. For 'a''b' starting at 0, the pair at 2 and 3
        // is skipped and 5 is returned; for '[' the escape is "]]". Callers here invoke it only on
        // a delimiter, so the 0 return is not used as a position.
        switch (chars[delimStartPos]) {

            case '[':
                delimEndChar = ']';
                break;
            case '\'':
                delimEndChar = '\'';
                break;
            case '#':
                delimEndChar = '#';
                break;
            default:
                return 0; // Value is not a delimiter so just return
        }

        // Found Delimiter search for end
        for (int i = delimStartPos + 1; i <= lastIndex(); i++) {

            if (chars[i] == delimEndChar) {
                // Check for escaped Delimiter character
                if (i < lastIndex()
                        && chars[i + 1] == delimEndChar) {
                    // Found escape for delimiter                        
                    i++;
                } else {
                    return i; // End of delimited section
                }
            }

        }
        // Search for delimiters dropped through
        throw new Exception(String.format(" Matching %c not found for %c. [position %d] "
                + "%n%s",
                delimEndChar, chars[delimStartPos],
                delimStartPos + 1, this.errorContext(delimStartPos + 1)));

    }

    /**
     * Print the text that this object is associated with> Shows sections as
     * they are parsed
     *
     * @return
     */
    @Override
    public String toString() {
        return String.copyValueOf(chars, offset, length);
    }

    protected String text() {
        return String.copyValueOf(chars, offset, length);
    }

    /**
     * Advance the start of an expression to trim charcters from the start
     * This will shorten the expression length by number of characters
     * advanced.
     *
     * @param trimCount - number of characters to advance
     */
    protected void advance(int trimCount) {
        offset += trimCount;
        length -= trimCount;
        if (length < 0) {
            length = 0;
        }
    }

    /**
     * Shorten an expression to trim characters from the end
     *
     * @param trimCount - number of characters to remove from the end of the
     * expression
     */
    protected void shorten(int trimCount) {
        length -= trimCount;
        if (length < 0) {
            length = 0;
        }
    }

    /**
     * An empty window gives offset - 1, so loops running to lastIndex() do not execute.
     */
    protected int lastIndex() {
        return (offset + length - 1);
    }

    /**
     * Returns view of the text with a caret ('^') inserted at the errorPos
     *
     * @param errorPos
     * @return up to 15 characters either side of the caret
     */
    protected String errorContext(int errorPos) {

        // Positions are absolute in the whole char array, not the window. Example: errorPos 20 in
        // 40 characters gives "..." + chars 5..19 + "^" + chars 20..34 + "...".
        StringBuilder builder = new StringBuilder();
        errorPos = Math.min(errorPos, chars.length);

        if (errorPos > 15) {
            builder.append("...");
            builder.append(String.copyValueOf(chars, errorPos - 15, 15));
        } else {
            builder.append(String.copyValueOf(chars, 0, errorPos));
        }
        builder.append("^");
        if (errorPos < chars.length - 15) {
            builder.append(String.copyValueOf(chars, errorPos, 15));
            builder.append("...");
        } else {
            builder.append(String.copyValueOf(chars, errorPos, chars.length - errorPos));
        }
        return builder.toString();
    }

    /**
     * Checks to see if the position is inside an quoted segment i.e. '...' or
     * [...]
     *
     * @param expression
     * @param pos
     * @return
     */
    public static boolean isInsideDelimiter(char[] expression, int pos) {
        // True when pos lies after an opening delimiter that has not closed by pos. The opening
        // delimiter itself counts as inside; its closing character does not. In "'a'b", pos 1 is
        // inside and pos 3 is outside.
        char delimEndChar = 0;

        for (int i = 0; i <= pos; i++) {

            switch (expression[i]) {

                case '[':
                    delimEndChar = ']';
                    break;
                case '\'':
                    delimEndChar = '\'';
                    break;
                case '#':
                    delimEndChar = '#';
                    break;
                default:
                    continue; // Use "continue" to skip all below for efficiency
            }

            if (delimEndChar != 0) {

                for (i++; i <= pos; i++) {

                    if (expression[i] == delimEndChar) {
                        if (i + 1 < expression.length && expression[i + 1] == delimEndChar) {
                            // Skip escaped delimiter pair
                            i++;
                        } else {
                            delimEndChar = 0;
                            break;
                        }
                    }

                }
            }

        }
        return (delimEndChar != 0);

    }

}
