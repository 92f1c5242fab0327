package expression;

import app.field.FormCache;
import app.mapping.VariableProperty;
import app.string.function.BuildConditionFunction;
import app.string.function.DateDiffFunction;
import app.string.function.DateFormatFunction;
import app.string.function.ImageTagMigrateFunction;
import app.string.function.LeftPadFunction;
import app.string.function.LowerFunction;
import app.string.function.ProperFunction;
import app.string.function.ReplaceFunction;
import app.string.function.RightPadFunction;
import app.string.function.StrPosFunction;
import app.string.function.SubstringFunction;
import app.string.function.TruncateFunction;
import app.string.function.UpperFunction;
import app.string.function.ValueMatchReplaceFunction;
import expression.AssignmentExpression.DataType2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.text.Segment;

/**
 * Base for the named functions that can appear in expression text. Subclasses supply the name, the
 * return type and the parameter types. Instances are built by reflection from the registry through
 * a no-argument constructor, then parsed by initialize().
 */
public abstract class AbstractFunction extends Expression implements Expression2 {

    protected ParameterList parameterList;
    protected DataType2 resultType = null;
    // Registry mapping function names to implementing class names
    private static Map<String, String> registry = buildRegistry();

    abstract public String getName();

    abstract public DataType2 getReturnType();

    /**
     * The length of this array is the exact argument count required; there are no optional or
     * variadic parameters.
     */
    abstract public DataType2[] getParameterTypes();

    /**
     * Parses and constructs a Function object.
     * @param parent - Parent expression object
     * @param type - Name of the registered function
     * @return An appropriate subclass of Function Object
     * @throws Exception
     */
    public static final AbstractFunction createFunction(Expression parent, String type) throws Exception {
        //// Create Object from Class associated with f-Name
        String fClass = registry.get(type);

        // Do a dummy operation to check class exists
        Class selfClass = AbstractFunction.class;
        // Class.forName throws ClassNotFoundException here when the registered class name cannot
        // be loaded, before any instance is made.
        selfClass = Class.forName(fClass);

        // newFunction uses the no-argument constructor, so no text is parsed yet. initialize()
        // then parses the parent's text using getName(), which must therefore equal the registry
        // key.
        AbstractFunction x = newFunction(type);
        x.initialize(parent);
        return x;
    }

    public final int getParameterCount() {
        return getParameterTypes().length;
    }

    /**
     * Parses parameter list in function text Parameter list is retrieved upon
     * instantiation
     *
     * @param parent - Parent expression object
     * @param type - Expected name of function
     * @return ParameterList Object
     * @throws Exception
     */
    protected final ParameterList parseParameterList(Expression parent, String type) throws Exception {

        // The text at offset must begin with the function name, matched case-sensitively. Example:
        // "UPPER( [x] )" at offset 0 with type "UPPER" puts paramListStart at 5.
        if (type.equals(String.copyValueOf(chars, offset, type.length()))) {
            // Advance to point after f-Name
            int paramListStart = offset + type.length();
            return new ParameterList(this, paramListStart);

        }
        throw new Exception("Function Type does not match name");
    }

    protected AssignmentExpression getParameter(int index) {
        return this.parameterList.getArgument(index);
    }

    /**
     * Creates a Function instance from the parent expression text
     *
     * @param parent - Parent expression object
     * @param type - Expected name of function
     * @throws Exception
     */
    protected AbstractFunction(Expression parent, String type) throws Exception {
        super(parent);
        // Initialise parent and get function parameters
        this.chars = parent.chars;
        this.length = parent.length;
        this.offset = parent.offset;
        this.parameterList = parseParameterList(parent, type);

    }

    protected AbstractFunction() {
        super();
    }

    @Override
    public DataType2 getDataType() throws Exception {
        // resultType is set only by resolveDataType, so calling this before resolution throws.
        if (resultType == null) {
            throw new Exception("Unknown Addignment Data Type");
        } else {
            return resultType;
        }
    }

    /**
     * Prints the function's name and parameters to a string
     *
     * @return A string representation of the function
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(getName());
        builder.append(parameterList.toString());
        return builder.toString();
    }

    @Override
    public DataType2 resolveDataType(FormCache cache, String form, DataType2 targetDataType) throws Exception {

        //Check Parameter Count is correct
        if (this.getParameterCount() != parameterList.getCount()) {
            // The argument count must equal the declared parameter count exactly.
            throw new Exception(String.format("Function %s: Incorrect number of parameters. Expected %d, found %d",
                    this.getName(), this.getParameterCount(), parameterList.getCount()));
        }

        DataType2 paramDaraType;
        for (int i = 0; i < this.getParameterCount(); i++) {
            // Each argument is resolved with its declared parameter type as the target. A null
            // result passes without a compatibility check.
            paramDaraType = this.getParameter(i).resolveDataType(cache, form, this.getParameterTypes()[i]);
            if (paramDaraType != null
                    && !AssignmentExpression.isCompatible(paramDaraType, this.getParameterTypes()[i])) {

                throw new Exception(String.format("Function %s: Parameter %d cannot be cast to data type %s.",
                        this.getName(), i + 1, this.getParameterTypes()[i].name()));

            }
        }

        // The result type comes only from getReturnType and does not depend on the argument types.
        resultType = this.getReturnType();

        return resultType;

    }

    /**
     *
     * @return String[] - array of parameter type names
     */
    public String[] getParameterTypeNames() {
        String[] pdt = new String[getParameterTypes().length];
        for (int i = 0; i < pdt.length; i++) {
            pdt[i] = getParameterTypes()[i].name();
        }
        return pdt;
    }

    /**
     * Provide description of function's signature
     *
     * @return string - multi-line describing function
     */
    protected String describe() {
        StringBuilder builder = new StringBuilder();
        builder.append(getName()).append("\n");
        for (int i = 0; i < getParameterTypes().length; i++) {
            builder.append(String.format("  Param %d:  %s\n", i + 1, getParameterTypes()[i].name()));
        }
        builder.append("Returns: ").append(getReturnType().name()).append("\n");

        return builder.toString();
    }

    /**
     * Creates Function instance and calls describe()
     *
     * @param type
     * @return String - multi-line describing function
     */
    public static String describeFunction(String type) {

        try {
            // This never throws; a lookup or instantiation failure comes back as "Error: ..."
            // text.
            AbstractFunction instance = newFunction(type);
            return instance.describe();
        } catch (Exception ex) {
            return String.format("Error: %s", ex.getMessage());
        }

    }

    /**
     * Initialise object from parent expression object and create parameter list
     *
     * @param parent - Parent expression object
     * @param type - Expected name of function
     * @throws Exception
     */
    private void initFromParent(Expression parent, String type) throws Exception {

        // Inherit character source from parent        
        this.chars = parent.chars;
        this.length = parent.length;
        this.offset = parent.offset;

        // Scan and extract parameter list
        parameterList = this.parseParameterList(parent, type);

    }

    /**
     * Initialise object from parent expression object
     *
     * @param parent - Parent expression object
     * @throws Exception
     */
    protected void initialize(Expression parent) throws Exception {
        initFromParent(parent, this.getName());
    }

    //////////////////////////// Function Registry ////////////////////////////
    /**
     * Build list of registered functions
     *
     * @return HashMap mapping function name to implementation
     */
    public static Map<String, String> buildRegistry() {

        // Keys are matched exactly against function names in expression text. Each class needs an
        // accessible no-argument constructor, and its getName() must return the same key, because
        // parsing looks the name up in the text.
        Map<String, String> map = new HashMap<>();

        map.put("SUBSTRING", SubstringFunction.class.getName());
        map.put("REPLACE", ReplaceFunction.class.getName());
        map.put("VALUE_MATCH_REPLACE", ValueMatchReplaceFunction.class.getName());
        map.put("STRPOS", StrPosFunction.class.getName());
        map.put("DATEDIFF", DateDiffFunction.class.getName());
        map.put("DATEFORMAT", DateFormatFunction.class.getName());
        map.put("UPPER", UpperFunction.class.getName());
        map.put("LOWER", LowerFunction.class.getName());
        map.put("PROPER", ProperFunction.class.getName());
        map.put("TRUNC", TruncateFunction.class.getName());
        map.put("LPAD", LeftPadFunction.class.getName());
        map.put("RPAD", RightPadFunction.class.getName());
        map.put("BUILD_CONDITION", BuildConditionFunction.class.getName());
        map.put("SNOW_REPLACE_ARS_IMG_TAG", ImageTagMigrateFunction.class.getName());

        return map;
    }

    public static String[] getFunctionNames() {
        // HashMap key order is unspecified; getSortedNames gives a stable order.
        return registry.keySet().toArray(new String[0]);
    }

    /**
     * returns a new instance of the named function
     *
     * @param type
     * @return
     * @throws java.lang.Exception
     */
    protected static AbstractFunction newFunction(String type) throws Exception {
        String fClass = registry.get(type);
        if (fClass != null) {
            try {
                // Class.newInstance needs an accessible no-argument constructor. The cast is
                // unchecked, so a registered class that is not an AbstractFunction fails only at
                // the return.
                Class<AbstractFunction> functionClass = (Class<AbstractFunction>) Class.forName(fClass);
                return functionClass.newInstance();
            } catch (ClassNotFoundException ex) {
                throw new Exception(String.format("Function %s has been incorrectly registered or could not be found",
                        type));
            } catch (InstantiationException ex) {
                throw new Exception(String.format("Function %s has been incorrectly registered or could not be found",
                        type));
            } catch (IllegalAccessException ex) {
                throw new Exception(String.format("Function %s has been incorrectly registered or could not be found",
                        type));
            }
        } else {
            throw new Exception(String.format("Function %s has not been registered", type));
        }
    }

    public static Iterator<String> getFunctionNameIterator() {
        return registry.keySet().iterator();
    }

    public static String getSignature(String type) throws Exception {

        AbstractFunction function = AbstractFunction.newFunction(type);
        StringBuilder builder = new StringBuilder();
        builder.append(type).append("(");
        for (String param : function.getParameterTypeNames()) {
            builder.append("<<").append(param).append(">>").append(",");
        }
        // This removes the trailing comma after the last parameter. A function with STRING and
        // INTEGER parameters gives "NAME(<<STRING>>,<<INTEGER>>)". With no parameters nothing is
        // removed, giving "NAME()".
        if (builder.charAt(builder.length() - 1) == ',') {
            builder.deleteCharAt(builder.length() - 1);
        }
        builder.append(")");
        return builder.toString();
    }

    /**
     * Check the Values are not null
     *
     */
    protected void checkNotNull(Value2... param) throws Exception {

        // Check for null values
        for (int i = 0; i < param.length; i++) {
            // Null array elements are skipped and only Values of type NULL fail. The index in the
            // message is zero-based.
            if (param[i] != null && param[i].isNull()) {
                throw new Exception(
                        String.format("Parameter %d in function %s is NULL", i, this.getName()));
            }
        }
    }

    protected String formatArguments(Value2... params) {
        StringBuilder builder = new StringBuilder();
        builder.append(this.getName()).append("(");
        for (Value2 p : params) {
            // asString returns null for NULL values, and StringBuilder appends that as the text
            // "null".
            builder.append("<").append(p.asString()).append(">").append(",");
        }
        if (builder.charAt(builder.length() - 1) == ',') {
            builder.deleteCharAt(builder.length() - 1);
        }
        builder.append(")");
        return builder.toString();

    }

    public static List<String> getSortedNames() {
        List<String> list = new ArrayList<>();
        list.addAll(registry.keySet());
        Collections.sort(list);
        return list;
    }

    @Override
    public void collectNames(Set<String> set) {

        for (int i = 0; i < parameterList.getCount(); i++) {
            parameterList.getArgument(i).collectNames(set);
        }
    }

    /**
     * Extracts a nested variable or function segments from expression
     *
     * @param expression
     * @param searchPos
     * @return
     */
    public static Segment extractSegment(String expression, int searchPos) {

        // Finds the "<<name>>" token around searchPos and returns a Segment spanning both bracket
        // pairs, or null. Example: in "X <<abc>> Y" with searchPos 5 ('b'), the back scan finds
        // "<<" at 2 and the forward scan finds ">>" ending at 8, giving the segment "<<abc>>"
        // (offset 2, count 7).
        char[] chrExpression = expression.toCharArray();

        int startPos = -1;
        int endPos = -1;

        // Adjust start of search position if pointing to a bracket
        if (chrExpression[searchPos] == '<'
                && searchPos < chrExpression.length) {
            // A cursor on either opening or closing bracket pair is moved up to two places inward,
            // so both scans begin inside the name.
            searchPos++;
        }

        if (chrExpression[searchPos] == '<'
                && searchPos < chrExpression.length) {
            searchPos++;
        }

        if (chrExpression[searchPos] == '>'
                && searchPos > 0) {
            searchPos--;
        }

        if (chrExpression[searchPos] == '>'
                && searchPos > 0) {
            searchPos--;
        }

        // Scan start back to find opening brackets
        for (int i = searchPos; i > 0 && startPos == -1; i--) {

            // A quote, a parenthesis, a square bracket or a lone '>' before any "<<" means the
            // cursor is not inside a name token.
            switch (chrExpression[i]) {

                case '\'':
                case '(':
                case ')':
                case '[':
                case '>':
                    i = 0;  // Break out of Loop
                    break;

                case '<':
                    if (chrExpression[i - 1] == '<') {
                        startPos = i - 1;  // Actual position of bracket
                    } else {
                        i = 0; // Break out of Loop
                    }
                    break;
            }

        }

        if (startPos >= 0) {

            // Scan forward to find closing brackets
            for (int i = searchPos; i < (chrExpression.length - 1) && endPos == -1; i++) {

                switch (chrExpression[i]) {

                    case '\'':
                    case '(':
                    case '[':
                    case ')':
                    case '<':
                    case ']':
                        i = chrExpression.length;
                        break;

                    case '>':
                        if (chrExpression[i + 1] == '>') {
                            endPos = i + 1;
                        } else {
                            i = chrExpression.length;
                        }
                        break;
                }

            }

            if (endPos > 0) {

                // Only select this string if it is not inside a delimited section
                if (!Expression.isInsideDelimiter(chrExpression, searchPos)) {

                    return (new Segment(chrExpression, startPos, endPos - startPos + 1));
                }
            }

        }

        return null;
    }

    /**
     * Variable handling is delegated entirely to the parameter list; the function name itself
     * never counts as a variable.
     */
    @Override
    public void bindVars(Map<String, VariableProperty> variableValues) throws VariableException {
        parameterList.bindVars(variableValues);
    }

    @Override
    public void collectVariables(Map<String, Variable> variableList) throws Exception {
        parameterList.collectVariables(variableList);
    }

    @Override
    public boolean hasVariable(String variableIdentifier) {
        return parameterList.hasVariable(variableIdentifier);
    }

    @Override
    public boolean isDynamic() {
        return parameterList.isDynamic();
    }

    @Override
    public int replaceIdentifier(String oldIdentifier, String newIdentifier) {
        return parameterList.replaceIdentifier(oldIdentifier, newIdentifier);
    }

    /**
     * Splits a CSV string containing quoted delimiters into an array.
     *
     * @param entry - string containing CSV values
     * @param maxValCount - maximum number of values in the string
     * @return - a String[?] containing individual values
     * @throws Exception - if line contains too many entries or has misplaced
     * or unmatched quotes
     */
    protected static String[] splitValues(String entry, int maxValCount) throws Exception {

        // Splits comma-separated values, skipping spaces after each comma. Double-quoted values
        // may contain commas, and "" inside them stands for one quote. Example: a, "b,c", "d""e"
        // with maxValCount 3 gives [a] [b,c] [d"e]. A null entry returns null.
        if (entry == null) {
            return null;
        }

        String[] values = new String[maxValCount];
        int lineLen = entry.length();
        boolean doubleQuoteDelim = false;
        boolean hasEscapes = false;
        int valStart = 0, valFoundCount = 0;

        for (int pos = 0; pos < lineLen; pos++) {
            switch (entry.charAt(pos)) {

                case '"':
                    if (doubleQuoteDelim) {

                        if (pos + 1 < lineLen
                                && entry.charAt(pos + 1) == '"') {
                            // Found escape for "
                            pos++;
                            hasEscapes = true;
                        } else {

                            // The value count may not exceed maxValCount; the fixed-size array
                            // relies on this.
                            if (valFoundCount == maxValCount) {
                                throw new Exception(String.format("Too many values found in line\n%s", entry));
                            }
                            values[valFoundCount] = entry.substring(valStart, pos);
                            // Convert escaped quotes
                            if (hasEscapes) {
                                values[valFoundCount] = values[valFoundCount].replace("\"\"", "\"");
                            }
                            doubleQuoteDelim = false;
                            // valStart -1 marks the point just after a closing quote. Only a comma
                            // may follow; another quote throws below.
                            valStart = -1;
                            valFoundCount++;
                        }
                    } else if (valStart < 0) {

                        throw new Exception(String.format("Unexpected character '%c' at position pos %d\n%s",
                                entry.charAt(pos), pos, entry));

                    } else {
                        doubleQuoteDelim = true;
                        valStart = pos + 1;
                    }
                    break;

                case ',':

                    if (!doubleQuoteDelim) {
                        if (valStart >= 0) {
                            if (valFoundCount == maxValCount) {
                                throw new Exception(String.format("Too many values found in line\n%s", entry));
                            }
                            values[valFoundCount++] = entry.substring(valStart, pos);
                            valStart = -1;
                        }

                        valStart = pos + 1;
                        // Skip subsequent spaces
                        while (pos < (lineLen - 1) && entry.charAt(pos + 1) == ' ') {
                            pos++;
                            if (valStart >= 0) {
                                valStart++;
                            }
                        }
                    }
                    break;
            }
        }

        if (doubleQuoteDelim) {
            throw new Exception(String.format("Missing \" at position %d\n%s",
                    lineLen, entry));
        }

        if (valStart >= 0) {
            if (valStart >= lineLen) {
                // A trailing comma or an empty entry yields a final empty value, so "" gives one
                // value "" and "a," gives "a" and "".
                values[valFoundCount++] = "";
            } else {
                values[valFoundCount++] = entry.substring(valStart, lineLen);
            }
        }

        // The array is trimmed to the number of values actually found.
        return Arrays.copyOfRange(values, 0, valFoundCount);
    }
}
