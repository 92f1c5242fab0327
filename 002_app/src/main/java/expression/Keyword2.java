/*
 * Parses and models a keyword term such as NULL, TRUE, DATE or DAYSAGO(3) inside an expression.
 * The constructor reads the keyword name from the parent's text, matches it against a shared table
 * of KeywordDefinition entries, then parses an optional parenthesised parameter as an
 * OperandExpression. Type resolution checks that the server supports the keyword and that the
 * parameter type matches the definition, and evaluation is handed to the server. Variable-related
 * calls are passed on to the parameter.
 */
package expression;

import app.convert.BaseServer;
import expression.AssignmentExpression.DataType2;
import app.mapping.VariableProperty;
import app.model.RecordEntry;
import app.field.FormCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Keyword2 extends Expression implements Expression2 {

    public enum KeywordType {
        NULL,
        TIMESTAMP,
        DATE,
        TIME,
        MONTHSAGO,
        YEARSAGO,
        DAYSAGO,
        HOURSAGO,
        MINUTESAGO,
        TRUE,
        FALSE
    };

    /**
     * Static description of one keyword: its text, its result type and the type of its single
     * argument, where DataType2.NULL means the keyword takes no argument.
     */
    public static class KeywordDefinition {

        public final String name;
        public final KeywordType type;
        public final DataType2 dataType;
        public final DataType2 argumentDataType;

        private KeywordDefinition(String name, KeywordType type, DataType2 dataType, DataType2 argumentDataType) {
            assert (dataType != null && argumentDataType != null);

            this.name = name;
            this.type = type;
            this.dataType = dataType;
            this.argumentDataType = argumentDataType;
        }

        @Override
        public String toString() {
            // Gives the name alone for keywords without argument, otherwise e.g. DAYSAGO(INTEGER).
            return (argumentDataType == DataType2.NULL ? name
                    : String.format("%s(%s)", name, argumentDataType.name()));
        }

        public String getTemplateName() {
            // Same shape as toString but with the argument type in double angle brackets, e.g.
            // DAYSAGO(<<INTEGER>>).
            return (argumentDataType == DataType2.NULL ? name
                    : String.format("%s(<<%s>>)", name, argumentDataType.name()));
        }

    }

    /**
     * Shared by all instances and filled lazily by getDefinitions, so read it through that method
     * to be sure it has been filled.
     */
    protected static final Map<KeywordType, KeywordDefinition> keywordDefinitions = new HashMap<>();

    private KeywordDefinition def = null;
    private OperandExpression parameter = null;

    public Keyword2(Expression parent) throws Exception {
        super(parent);

        super.chars = parent.chars;
        super.length = parent.length;
        super.offset = parent.offset;

        def = parseHeader();
        if (def == null) {
            throw new Exception(String.format("Keyword not recognised. [position %d]%n%s", offset + 1, errorContext(offset + 1)));
        }
        // Anything left after parseHeader begins with '(', so a positive length means a parameter
        // follows; e.g. DAYSAGO(3) leaves (3) and TIMESTAMP leaves nothing.
        if (length > 0) {
            parameter = parseParameter();
        }
        // A parameterised keyword written without parentheses, such as DAYSAGO alone, is rejected
        // here.
        if (parameter == null && def.argumentDataType != DataType2.NULL) {
            throw new Exception(String.format("Keyword '%s' requires a parameter [position %d]", def.name, offset + 1));
        }
    }

    @Override
    public DataType2 getDataType() {
        return def.dataType;
    }

    @Override
    public void collectNames(Set<String> set) {
        //nothing to collect
    }

    @Override
    public DataType2 resolveDataType(FormCache cache, String form, DataType2 targetDataType) throws Exception {
        if (!cache.getServer().isKeywordSupported(def.type)) {
            throw new Exception(String.format("The Keyword '%s' is not supported by this server", def.name));
        }

        // Stays null without a parameter or when the parameter variable has no bound value yet, in
        // which case the argument type check is skipped.
        DataType2 dt = null;
        if (parameter != null) {
            switch (parameter.type) {
                case VALUE:
                    dt = parameter.getLiteral().resolveDataType(cache, form, def.argumentDataType);
                    break;
                case VARIABLE:
                    dt = parameter.getVariable().resolveDataType(cache, form, def.argumentDataType);
                    break;
                default:
                    throw new Exception(String.format("Keyword '%s' only supports a value or keyword parameter", def.name));
            }
        }
        // A STRING literal may have been converted by its own resolveDataType, so this compares
        // the type after conversion; an INTEGER argument like 3 passes for DAYSAGO.
        if (dt != null && dt != getArgumentDataType()) {
            throw new Exception(String.format("incorrect paraneter data type for Keyword '%s' ", def.name));
        }
        return getDataType();
    }

    @Override
    public Value2 evaluate(FormCache fieldCache, FormCache variableCache, String form, RecordEntry sourceEntry, RecordEntry targetEntry, DataType2 targetDataType) throws Exception {
        // The server computes the value from the keyword type and parameter; no cache, form or
        // record is read here.
        return fieldCache.getServer().evaluateKeyword(this);
    }

    @Override
    public String toString() {
        return def.argumentDataType == DataType2.NULL ? def.name : String.format("%s(%s)", def.name, parameter.toString());
    }

    public KeywordType getKeywordType() {
        return def.type;
    }

    public DataType2 getArgumentDataType() {
        return def.argumentDataType;
    }

    public DataType2 getParameterDataType() throws Exception {

        if (parameter == null) {
            return DataType2.NULL;
        }

        // Unlike resolveDataType, this reports the parameter's current type without converting it,
        // and returns NULL for other operand kinds.
        switch (parameter.type) {
            case VALUE:
                return parameter.getLiteral().getDataType();
            case VARIABLE:
                return parameter.getVariable().getDataType();
            default:
                return DataType2.NULL;
        }
    }

    /**
     * Removes the surrounding parentheses and blanks, parses what is left as an operand, and keeps
     * it only if the keyword takes an argument; for argument-less keywords the parsed operand is
     * dropped and null is returned.
     */
    private OperandExpression parseParameter() throws Exception {
        stripOuterParens();
        trimWhitespace();

        OperandExpression param = new OperandExpression(this);

        switch (def.argumentDataType) {

            case NULL:
                if (parameter != null) {
                    throw new Exception(String.format("Keyword '%s' not take any parameters", def.type.name()));
                }
                return null;

            default:
                return param;
        }
    }

    public OperandExpression getParameter() {
        return parameter;
    }

    @Override
    public void collectVariables(Map<String, Variable> variableList) throws Exception {
        if (parameter != null) {
            parameter.collectVariables(variableList);
        }
    }

    @Override
    public void bindVars(Map<String, VariableProperty> variableValues) throws VariableException {
        if (parameter != null) {
            parameter.bindVars(variableValues);
        }
    }

    // definition of valid keywords
    protected static void initDefinitions() {

        // Clearing first makes a repeat call rebuild the table instead of adding to it; each entry
        // is keyed by its own type.
        keywordDefinitions.clear();
        keywordDefinitions.put(KeywordType.NULL, new KeywordDefinition("NULL", KeywordType.NULL, DataType2.NULL, DataType2.NULL));
        keywordDefinitions.put(KeywordType.TIMESTAMP, new KeywordDefinition("TIMESTAMP", KeywordType.TIMESTAMP, DataType2.TIMESTAMP, DataType2.NULL));
        keywordDefinitions.put(KeywordType.DATE, new KeywordDefinition("DATE", KeywordType.DATE, DataType2.DATE, DataType2.NULL));
        keywordDefinitions.put(KeywordType.TIME, new KeywordDefinition("TIME", KeywordType.TIME, DataType2.TIME, DataType2.NULL));
        // The five ...AGO keywords take an INTEGER count and yield a TIMESTAMP.
        keywordDefinitions.put(KeywordType.DAYSAGO, new KeywordDefinition("DAYSAGO", KeywordType.DAYSAGO, DataType2.TIMESTAMP, DataType2.INTEGER));
        keywordDefinitions.put(KeywordType.MONTHSAGO, new KeywordDefinition("MONTHSAGO", KeywordType.MONTHSAGO, DataType2.TIMESTAMP, DataType2.INTEGER));
        keywordDefinitions.put(KeywordType.YEARSAGO, new KeywordDefinition("YEARSAGO", KeywordType.YEARSAGO, DataType2.TIMESTAMP, DataType2.INTEGER));
        keywordDefinitions.put(KeywordType.HOURSAGO, new KeywordDefinition("HOURSAGO", KeywordType.HOURSAGO, DataType2.TIMESTAMP, DataType2.INTEGER));
        keywordDefinitions.put(KeywordType.MINUTESAGO, new KeywordDefinition("MINUTESAGO", KeywordType.MINUTESAGO, DataType2.TIMESTAMP, DataType2.INTEGER));
        keywordDefinitions.put(KeywordType.TRUE, new KeywordDefinition("TRUE", KeywordType.TRUE, DataType2.BOOLEAN, DataType2.NULL));
        keywordDefinitions.put(KeywordType.FALSE, new KeywordDefinition("FALSE", KeywordType.FALSE, DataType2.BOOLEAN, DataType2.NULL));

    }

    public static Map<KeywordType, KeywordDefinition> getDefinitions() {

        // The table is built on the first request; callers get a read-only view backed by the
        // shared map.
        if (Keyword2.keywordDefinitions.isEmpty()) {
            initDefinitions();
        }

        return Collections.unmodifiableMap(Keyword2.keywordDefinitions);
    }

    public static List<KeywordDefinition> listKeywords(BaseServer server, boolean includeParameterisedKeywords) {

        List<KeywordDefinition> list = new ArrayList<>();

        // Order follows HashMap iteration, not the order of KeywordType.
        for (Keyword2.KeywordDefinition keywordDef : Keyword2.getDefinitions().values()) {

            if (server.isKeywordSupported(keywordDef.type)) {

                // With includeParameterisedKeywords false, only keywords taking no argument, such
                // as DATE or TRUE, are listed.
                if (includeParameterisedKeywords || keywordDef.argumentDataType == DataType2.NULL) {
                    list.add(keywordDef);
                }
            }
        }
        return list;
    }

    /**
     * Advances offset and decrements length up to the first '(' or the end, then matches the
     * trimmed text before it against definition names by exact, case-sensitive comparison; e.g. '
     * DAYSAGO (3)' gives DAYSAGO and leaves the cursor on '('. A null result becomes an error in
     * the constructor.
     */
    public final KeywordDefinition parseHeader() {

        int startPos = offset;
        while (length > 0 && chars[offset] != '(') {
            offset++;
            length--;
        }

        String keywordHeader = new String(chars, startPos, offset - startPos).trim();

        // list of valid keywords
        for (Keyword2.KeywordDefinition keywordDef : Keyword2.getDefinitions().values()) {
            if (keywordDef.name.equals(keywordHeader)) {
                return keywordDef;
            }
        }
        return null;
    }

    @Override
    public int replaceIdentifier(String oldIdentifier, String newidentifier) {
        // Identifiers can only occur inside the parameter, so without one there is nothing to
        // rename, report or treat as dynamic.
        if (this.parameter != null) {
            return this.parameter.replaceIdentifier(oldIdentifier, newidentifier);
        }
        return 0;
    }

    @Override
    public boolean isDynamic() {
        if (this.parameter != null) {
            return this.parameter.isDynamic();
        }
        return false;
    }

    @Override
    public boolean hasVariable(String variableIdentifier) {
        if (this.parameter != null) {
            return this.parameter.hasVariable(variableIdentifier);
        }
        return false;
    }

}
