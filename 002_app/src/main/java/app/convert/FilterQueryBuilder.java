package app.convert;

import app.connection.Logger;
import app.field.FormCache;
import app.field.FormField;
import app.mapping.VariableList;
import app.mapping.VariableProperty;
import app.model.FieldValue;
import expression.ArithmeticExpression2;
import expression.AssignmentExpression.DataType2;
import expression.ComparisonExpression;
import expression.ConditionExpression;
import expression.Expression.ExpressionType;
import expression.OperandExpression;
import expression.Query;
import expression.Value3;
import expression.Variable;

import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import oracle.jdbc.OracleTypes;
import oracle.sql.INTERVALDS;
import oracle.sql.INTERVALYM;

/**
 * Builds the SQL WHERE clause of a database server from a query expression. Variables are left in the clause as
 * markers ({@link DbServer.VariableMarker}) that are replaced with their values when the query runs.
 */
public class FilterQueryBuilder {

    private final FormCache fieldCache;
    private final String searchFormName;
    private final String currentFormName;
    private final Map<String, FormField> currentFields;
    private final Map<String, VariableList.Variable> tempVariables;
    private final Map<BaseServer.FieldValue, String> variableValues = new HashMap<>();

    private FilterQueryBuilder(FormCache fieldCache, String searchFormName, String currentFormName,
            Map<String, FormField> currentFields, Map<String, VariableList.Variable> tempVariables) {
        this.fieldCache = fieldCache;
        this.searchFormName = searchFormName;
        this.currentFormName = currentFormName;
        this.currentFields = currentFields;
        this.tempVariables = tempVariables;
    }

    /**
     * Builds the SQL filter of a form from a source filter expression, with the variables replaced by their values
     */
    public static BaseServer.QualificationResult buildOracleFilter(FormCache cache, Map<String, VariableProperty> variableValues,
            String formName, String strQual) throws Exception {
        Query qual = new Query(ExpressionType.SOURCE_FILTER, strQual);
        qual.bindVars(variableValues);
        BaseServer.QualificationResult sqlQual = buildFilterExpression(cache, cache, formName, null, null, null, qual);
        String sql = QueryBuilderUtil.resolveQuery(sqlQual, variableValues);
        if (cache.getLogger().isDetailEnabled()) {
            cache.getLogger().logFormat(Logger.Level.DETAIL, "Create DB Filter: %s", sql);
        }
        return new BaseServer.QualificationResult(cache.getServer(), qual, sql, sqlQual.valueMap);
    }

    /**
     * Builds the SQL clause of a query on a form. Fields are those of the search form; current field values and
     * temporary variables (lookups) and global variables (filters) become variable markers.
     */
    public static BaseServer.QualificationResult buildFilterExpression(FormCache fieldCache, FormCache variableCache,
            String searchFormName, String currentFormName, Map<String, FormField> currentFields,
            Map<String, VariableList.Variable> tempVariables, Query qual) throws Exception {
        FilterQueryBuilder builder = new FilterQueryBuilder(fieldCache, searchFormName, currentFormName, currentFields, tempVariables);
        StringBuilder sql = new StringBuilder();
        if (qual != null) {
            builder.appendCondition(sql, qual.getRoot());
        }
        return new BaseServer.QualificationResult(fieldCache.getServer(), qual, sql.toString(), builder.variableValues);
    }

    private void appendCondition(StringBuilder sql, ConditionExpression condition) throws Exception {
        if (condition.needsParentheses()) {
            sql.append("(");
        }
        switch (condition.getOperator()) {
            case NONE:
                break;
            case AND:
            case OR:
                appendCondition(sql, (ConditionExpression) condition.getLeft());
                sql.append(" ").append(condition.getOperator().name()).append(" ");
                appendCondition(sql, (ConditionExpression) condition.getRight());
                break;
            case NOT:
                sql.append("NOT ");
                appendCondition(sql, (ConditionExpression) condition.getRight());
                break;
            case RELOP:
                appendComparison(sql, (ComparisonExpression) condition.getRight());
                break;
            default:
                throw new Exception("Invalid Conditional Operator");
        }
        if (condition.needsParentheses()) {
            sql.append(")");
        }
    }

    private void appendComparison(StringBuilder sql, ComparisonExpression relOp) throws Exception {
        String op;
        switch (relOp.getOperator()) {
            case EQUALS: op = "="; break;
            case NOT_EQUALS: op = "<>"; break;
            case GREATER: op = ">"; break;
            case GREATER_EQUALS: op = ">="; break;
            case LESS: op = "<"; break;
            case LESS_EQUALS: op = "<="; break;
            case LIKE: op = "LIKE"; break;
            default: throw new Exception(String.format("Invalid Relational Operator\n%s", relOp.toString()));
        }
        OperandExpression left = relOp.getLeft();
        OperandExpression right = relOp.getRight();

        // Values are read in the data type of the field they are compared with
        DataType2 fieldType = null;
        if (left.getOperandType() == OperandExpression.OperandType2.FIELD) {
            fieldType = left.getField().resolveDataType(fieldCache, searchFormName, null);
        } else if (right.getOperandType() == OperandExpression.OperandType2.FIELD) {
            fieldType = right.getField().resolveDataType(fieldCache, searchFormName, null);
        }

        appendOperand(sql, left, fieldType, null, null);
        if (right.getOperandType() == OperandExpression.OperandType2.KEYWORD && right.getKeyword().getKeywordType() == expression.Keyword2.KeywordType.NULL) {
            switch (relOp.getOperator()) {
                case EQUALS: sql.append(" IS NULL"); return;
                case NOT_EQUALS: sql.append(" IS NOT NULL"); return;
                default: throw new Exception(String.format("Operation not supported for NULL\n%s", relOp.toString()));
            }
        }
        if (right.getOperandType() == OperandExpression.OperandType2.VARIABLE) {
            // The marker stands for the operator and the value, so that an empty value can be compared as NULL
            String nullOperator = relOp.getOperator() == ComparisonExpression.ComparisonOperator.EQUALS ? " IS NULL"
                    : relOp.getOperator() == ComparisonExpression.ComparisonOperator.NOT_EQUALS ? " IS NOT NULL" : null;
            appendOperand(sql, right, fieldType, " " + op + " ", nullOperator);
        } else {
            sql.append(" ").append(op).append(" ");
            appendOperand(sql, right, fieldType, null, null);
        }
    }

    private DataType2 appendOperand(StringBuilder sql, OperandExpression operand, DataType2 contextType,
            String defaultOperator, String nullOperator) throws Exception {
        switch (operand.getOperandType()) {
            case FIELD:
                FormField field = fieldCache.getField(searchFormName, operand.getField().getFieldName());
                if (field == null) {
                    throw new Exception(String.format("Field [%s] not found.", operand.getField().getFieldName()));
                }
                sql.append("\"").append(field.getName().replace("\"", "\"\"")).append("\"");
                return operand.getField().resolveDataType(fieldCache, searchFormName, null);
            case VALUE:
                Value3 literal = operand.getLiteral();
                if (contextType != null) {
                    literal.resolveDataType(fieldCache, searchFormName, contextType);
                }
                sql.append(QueryBuilderUtil.formatValue(literal.getString(), literal.getDataType()));
                return literal.getDataType();
            case KEYWORD:
                DataType2 keywordType = operand.getKeyword().resolveDataType(fieldCache, searchFormName, contextType);
                switch (operand.getKeyword().getKeywordType()) {
                    case NULL:
                        sql.append(DbServer.NULL_LITERAL);
                        break;
                    case TIMESTAMP:
                        sql.append("SYSDATE");
                        break;
                    default:
                        throw new Exception(String.format("Keyword '%s' not supported", operand.getKeyword().getKeywordType().name()));
                }
                return keywordType;
            case VARIABLE:
                return appendVariable(sql, operand.getVariable(), contextType, defaultOperator, nullOperator);
            case ARITH:
                return appendArithmetic(sql, operand.getArithmetic(), contextType);
            default:
                throw new Exception(String.format("Operand Type not supported\n[%s]", operand.toString()));
        }
    }

    private DataType2 appendArithmetic(StringBuilder sql, ArithmeticExpression2 arith, DataType2 contextType) throws Exception {
        StringBuilder lhs = new StringBuilder();
        StringBuilder rhs = new StringBuilder();
        DataType2 lhsType = appendOperand(lhs, arith.getLeft(), contextType, null, null);
        appendOperand(rhs, arith.getRight(), contextType, null, null);
        switch (arith.getOperator()) {
            case PLUS:
                // strings are joined with the concatenation operator
                sql.append("(").append(lhs).append(lhsType == DataType2.STRING ? " || " : " + ").append(rhs).append(")");
                break;
            case MINUS:
            case MULTIPLY:
            case DIVIDE:
                sql.append("(").append(lhs).append(" ").append(ArithmeticExpression2.symbolOf(arith.getOperator())).append(" ").append(rhs).append(")");
                break;
            case MOD:
                sql.append("MOD(").append(lhs).append(", ").append(rhs).append(")");
                break;
            default:
                throw new Exception(String.format("Arith Operator not supported\n[%s]", arith.toString()));
        }
        return lhsType;
    }

    private DataType2 appendVariable(StringBuilder sql, Variable variable, DataType2 contextType,
            String defaultOperator, String nullOperator) throws Exception {
        String table;
        switch (variable.getType()) {
            case SOURCE_LOOKUP:
            case TARGET_LOOKUP:
                if (variable.isTempScope()) {
                    if (tempVariables == null || tempVariables.get(variable.getName()) == null) {
                        throw new Exception(String.format("Temporary variable [%s] not found or invalid.", variable.getName()));
                    }
                    table = "TEMP";
                } else {
                    if (currentFields == null || currentFields.get(variable.getName()) == null) {
                        throw new Exception(String.format("Current Field [%s] not found or invalid.", variable.getName()));
                    }
                    table = currentFormName;
                }
                break;
            case SOURCE_FILTER:
            case TARGET_FILTER:
                table = null;
                break;
            default:
                throw new Exception("Expression does not support Variables");
        }
        DataType2 dataType = contextType != null ? contextType : variable.getDataType();
        // each use of a variable has a marker of its own
        String marker = String.format("{#%d#%s#}", variableValues.size(), variable.getName());
        DbServer.VariableMarker varMarker = new DbServer.VariableMarker(table, variable.getName(), marker, defaultOperator, nullOperator, dataType);
        variableValues.put(new BaseServer.FieldValue(varMarker, dataType, variable.isTempScope()), variable.getName());
        sql.append(marker);
        return dataType;
    }

    /**
     * Adds a clause to the base query that keeps only the records whose field holds one of the next values of an
     * inclusion value set (and those where it is NULL when asked)
     *
     * @return the whole SQL clause, or null when nothing can match
     */
    public static Object buildInclusionClause(DbServer server, BaseServer.QualificationResult baseQuery, BaseServer.ValueSetCursor inclusion,
            String fieldName, boolean includeNULLs) throws Exception {
        if (inclusion == null) {
            return baseQuery.serverQualifier;
        }
        if (!inclusion.hasNext() && !includeNULLs) {
            return null;
        }
        String column = String.format("\"%s\"", fieldName.replace("\"", "\"\""));
        StringBuilder values = new StringBuilder();
        int count = 0;
        // Oracle takes at most 1000 values in a list
        while (count < 1000 && inclusion.hasNext()) {
            FieldValue value = inclusion.next();
            if (server.isNullValue(value.value)) {
                includeNULLs = true;
                continue;
            }
            DataType2 dataType;
            switch (value.valueType) {
                case Types.NUMERIC:
                case Types.INTEGER:
                case OracleTypes.BINARY_DOUBLE:
                    dataType = DataType2.DECIMAL;
                    break;
                case Types.DATE:
                case Types.TIMESTAMP:
                case OracleTypes.TIMESTAMPTZ:
                case OracleTypes.TIMESTAMPLTZ:
                    dataType = DataType2.TIMESTAMP;
                    break;
                default:
                    dataType = DataType2.STRING;
            }
            values.append(count++ > 0 ? ", " : "").append(QueryBuilderUtil.formatValue(server.formatValue(value.value, dataType), dataType));
        }
        String inclusionQual;
        if (values.length() == 0) {
            inclusionQual = column + " IS NULL";
        } else if (includeNULLs) {
            inclusionQual = String.format("(%s IS NULL OR %s IN (%s))", column, column, values);
        } else {
            inclusionQual = String.format("%s IN (%s)", column, values);
        }
        String baseQual = (String) baseQuery.serverQualifier;
        if (baseQual == null || baseQual.isEmpty()) {
            return inclusionQual;
        }
        return String.format("(%s) AND %s", baseQual, inclusionQual);
    }

    /**
     * Lists the current field values a lookup query uses, typed from their fields
     */
    public static VariableList createVariableList(FormCache cache, Map<String, FormField> currentFields, Query qual) throws Exception {
        if (!qual.isLookup()) {
            throw new Exception("Qualification does not support Current Field values.");
        }
        VariableList vList = new VariableList(cache);
        for (Map.Entry<String, Variable> entry : qual.getVariables().entrySet()) {
            if (entry.getValue().isTempScope()) {
                continue;
            }
            FormField field = currentFields.get(entry.getKey());
            if (field == null) {
                throw new Exception(String.format("Current Entry Field #%s# not found or invalid", entry.getKey()));
            }
            vList.addVariable(entry.getKey(), cache.getServer().getFieldDataType(null, field));
        }
        return vList;
    }

    public static long toSeconds(INTERVALDS interval) {
        return interval.getDuration().getSeconds();
    }

    public static long toMonths(INTERVALYM interval) {
        return interval.getPeriod().toTotalMonths();
    }
}
