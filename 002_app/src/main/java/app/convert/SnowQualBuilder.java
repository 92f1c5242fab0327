package app.convert;

import app.convert.BaseServer.FieldValue;
import app.convert.BaseServer.QualificationResult;
import app.convert.ServiceNowServer.FieldQualifier;
import app.field.FormCache;
import app.field.FormField;
import app.mapping.DataMappingDefinition;
import app.mapping.VariableList;
import app.mapping.VariableProperty;
import expression.ArithmeticExpression2;
import expression.AssignmentExpression;
import expression.AssignmentExpression.DataType2;
import expression.ComparisonExpression;
import expression.ComparisonExpression.ComparisonOperator;
import expression.ConditionExpression;
import expression.Expression.ExpressionScope;
import expression.Expression.ExpressionType;
import expression.Expression2;
import expression.FieldReference;
import expression.Keyword2;
import expression.OperandExpression;
import expression.OperandExpression.OperandType2;
import expression.Query;
import expression.Value3;
import expression.Variable;
import expression.VariableException;
import app.connection.Logger;
import app.connection.LoggerProvider;
import app.util.AppConstants;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class for building a qualification for the ServiceNow server
 */
public class SnowQualBuilder {

    /**
     * Condition operators
     */
    public static final String CONDITION_AND = "^";
    public static final String CONDITION_OR = "^OR";
    /**
     * applyInclusion searches for this text to repeat its clauses in every separate query.
     */
    public static final String CONDITION_NEW_QUERY = "^NQ";
    
    /**
     * Relational operators
     * Note the wildcard operators LIKE, STARTS WITH and ENDS WITH support both
     * <field>OP<string> and <field>OP<string-list> in different ways - check the
     * SNow spec for details.
     */
    public static final String OP_EQUALS = "=";
    public static final String OP_NOT_EQUALS = "!=";
    public static final String OP_GREATER_EQUALS = ">=";
    public static final String OP_LESS_EQUALS = "<=";
    public static final String OP_GREATER = ">";
    public static final String OP_LESS = "<";
    public static final String OP_LIKE = "LIKE";
    public static final String OP_STARTS_WITH = "STARTSWITH";
    public static final String OP_ENDS_WITH = "ENDSWITH";
    // These compare field(s) to field(s)
    public static final String OP_SAME_AS = "SAMEAS";
    public static final String OP_NOT_SAME_AS = "NSAMEAS";
    public static final String OP_GREATER_EQUAL_FIELD = "GT_EQUAL_FIELD";
    public static final String OP_LESS_EQUAL_FIELD = "LT_EQUAL_FIELD";
    public static final String OP_GREATER_FIELD = "GT_FIELD";
    public static final String OP_LESS_FIELD = "LT_FIELD";
    public static final String OP_ON = "ON";
    public static final String OP_NOT_ON = "NOTON";
    public static final String OP_IS_EMPTY = "ISEMPTY";
    public static final String OP_IS_NOT_EMPTY = "ISNOTEMPTY";    

    /**
     * Arithmetic operators
     * NOTE that these will be enclosed in javascript:() and so should be valid javascript operators
     */
    public static final String ARITH_PLUS = "+";
    public static final String ARITH_MINUS = "-";
    public static final String ARITH_MULTIPLY = "*";
    public static final String ARITH_DIVIDE = "/";
    public static final String ARITH_MOD = "%";

    
    /**
     * Special attributes appended to the right hand field of date / date time field comparisons
     */
    public static final String DAY_ATTRIBUTE = "@DAY";
    public static final String HOUR_ATTRIBUTE = "@HOUR";
    
    /**
     * This is the marker placed around variable names in the query.
     * Marked variables are replaced with their values when the variables are substituted.
     */
    public static final String VARIABLE_MARKER = "#!#";    
    
    
    /**
     * Classifies the type of ServiceNow relational operation
     */
    public enum RelOpType {
        FIELD_OP_VALUE,
        FIELD_OP_FIELD,
        /**
         * This type also covers a left operand that is itself arithmetic.
         */
        FIELD_OP_ARITH,
        FIELD_IS_NULL,
        FIELD_NOT_NULL
    }
    
    
    /**
     * This pattern is used to extract a numeric amount (digits and dots) from a string containing a currency amount
     */
    public static final Pattern CURRENCY_AMOUNT_PATTERN = Pattern.compile("(?!=\\d\\.\\d\\.)([\\d.]+)");
    
    

    /**
     * Builds a ServiceNow qualifier for a source filter expression
     * @param cache
     * @param variableValues
     * @param formName
     * @param strQual
     * @return
     * @throws Exception 
     */
    public static QualificationResult buildQuery(
            FormCache cache,
            Map<String,VariableProperty> variableValues,
            String formName,
            String strQual) throws Exception {

        // Create the expression from the string
        Query qual  = new Query(ExpressionType.SOURCE_FILTER, strQual);

        // Apply global variables
        qual.bindVars(variableValues);
                
        // Build the query tree in ServiceNow format
        QualificationResult snowQualObject = buildQualTree(cache, cache, formName, null, null, null, qual);
        
        // Resolve the value variables and create final ServiceNow query
        strQual = resolveVariables(cache, snowQualObject, variableValues);
        // This logs the built qualifier before substitution, so variables still appear as markers.
        if(cache.getLogger().isDetailEnabled()) {
            cache.getLogger().logFormat(Logger.Level.DETAIL, "Create SNow Qualification: %s", snowQualObject.serverQualifier.toString());
        }

        // Wrap and return the qualification object
        return new QualificationResult(cache.getServer(), snowQualObject.qualification, strQual, snowQualObject.valueMap);
    }
    
    /**
     * Recursively builds a ServiceNow Qualifier from the top node
     * @param fieldCache
     * @param variableCache
     * @param searchFormName
     * @param currentFormName
     * @param currentFields
     * @param tempVariables
     * @param qual
     * @return
     * @throws Exception 
     */
    static QualificationResult buildQualTree(
            FormCache fieldCache,
            FormCache variableCache,
            String searchFormName,
            String currentFormName,
            Map<String,FormField> currentFields,
            Map<String,VariableList.Variable> tempVariables,
            Query qual) throws Exception {
        
        // One entry is added for each variable marker written, and substitution is driven from
        // these entries afterwards.
        Map<FieldValue,String> variableValues = new HashMap<>();
        final StringBuilder snowQual;

        // Handle the case of NULL qualifier in isolation
        if(qual == null) {
            // A null expression gives an empty qualifier, not an error.
            return new QualificationResult(fieldCache.getServer(), qual, "", variableValues);
        }

        snowQual = new StringBuilder();
        // NOT at the root is rejected. Any other root operator not listed gives an empty
        // qualifier.
        switch(qual.getRoot().getOperator()) {
            case AND: // deliberate fall through
            case OR: 
                appendCondition(snowQual, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, qual.getRoot(), variableValues);
                break;
            case RELOP:
                // A root relation keeps its comparison on the right of the root node.
                appendRelOp(snowQual, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, (ComparisonExpression) qual.getRoot().getRight(), variableValues);
                break;
            case NOT:
                throw new Exception(String.format("The NOT operator is not supported by this server [%s]", "Service Now"));
            default:
                break;
        }

        
        // Wrap and return the qualification object
        return new QualificationResult(variableCache.getServer(), qual, snowQual.toString(), variableValues);
    }
    
    /**
     * Builds an expression qualifier for a Lookup expression
     * @param sourceCache
     * @param targetCache
     * @param searchFormName
     * @param bTarget Whether this is a target lookup (otherwise a source lookup)
     * @param strQual
     * @return
     * @throws Exception 
     */
    public static QualificationResult buildLookupQuery(
            FormCache sourceCache,
            FormCache targetCache,
            String searchFormName,
            boolean bTarget,
            String strQual) throws Exception {

        // Create the expression from the string
        Query qual  = new Query(bTarget?ExpressionType.TARGET_LOOKUP:ExpressionType.SOURCE_LOOKUP, strQual);

        // Field references are resolved against the queried side, current values against the expression scope
        FormCache fieldCache = bTarget?targetCache:sourceCache;
        FormCache currentValueCache = (qual.getScope() == ExpressionScope.TARGET)?targetCache:sourceCache;        
        
        // Resolve the current entry fields if they are used in the query
        Map<String,FormField> currentFieldMap = currentValueCache.getForm(searchFormName).getAllFields();
        String currentFormName = searchFormName;
        
        // Resolve all the variables for the query expression - this also catches any exceptions in the expression
        VariableList vList = currentValueCache.getServer().resolveVariables(currentFieldMap, qual);
        Map<String,VariableProperty> variableValues = vList.getPropertyMap();
        
        
        // Apply the supplied variables
        qual.bindVars(variableValues);
        
        // Build the query tree in ServiceNow format
        QualificationResult serverQualObject = buildQualTree(fieldCache, currentValueCache, searchFormName, currentFormName, currentFieldMap, null, qual);
        
        if(fieldCache.getLogger().isDetailEnabled()) {
            fieldCache.getLogger().logFormat(Logger.Level.DETAIL, "Create SNow Lookup Query: %s", serverQualObject.serverQualifier.toString());
        }

        return serverQualObject;
    }
    
    /**
     * Data mapping definition based version of the buildLookupQuery function
     * It differs from the Lookup version in two ways:
     * Firstly there is a greater level of scoping flexibility such that current field values can be either source or target
     * depending on the expression context.
     * Secondly, for mapping var resolution the expression is checked against the temporary variables as well as the current field values
     * @param sourceCache
     * @param targetCache
     * @param searchFormName
     * @param dmd
     * @param bTarget Whether this is a target lookup (otherwise a source lookup)
     * @param strQual
     * @return
     * @throws Exception 
     */
    public static QualificationResult buildDmdLookupQuery(
            FormCache sourceCache,
            FormCache targetCache,
            String searchFormName,
            DataMappingDefinition dmd,
            boolean bTarget,
            String strQual) throws Exception {

        // Create the expression from the string
        Query qual  = new Query(bTarget?ExpressionType.TARGET_LOOKUP:ExpressionType.SOURCE_LOOKUP, strQual);

        // If this is a target query then the field map is from the target form - unless the scope is explicitly 
        // set to source, in which case the current entry fields are used.
        FormCache fieldCache = bTarget?targetCache:sourceCache;
        
        // Resolve the current field values based on the server implied scope
        FormCache currentValueCache = (qual.getScope() == ExpressionScope.TARGET)?targetCache:sourceCache;        
        
        // Resolve the current field values based on the expression scope
        Map<String,FormField> currentFieldMap;
        String currentFormName;
        // For a target lookup not explicitly scoped to source, current fields are limited to the
        // mapped target fields. Otherwise all source fields are used.
        if(bTarget && (qual.getScope() != ExpressionScope.SOURCE)) {
            currentFieldMap = dmd.getTargetFormObject().getFieldsByName(dmd.getFieldMappings().getTargetFieldNames());
            currentFormName = dmd.getTargetFormObject().getName();
        } else { // Source Filter
            currentFieldMap = dmd.getSourceFormObject().getAllFields();
            currentFormName = dmd.getSourceFormObject().getName();
        }        

        // Resolve all the variables for the query expression - this also catches any exceptions in the expression
        VariableList vList = currentValueCache.getServer().resolveVariables(currentFieldMap, qual);
        
        // Append to this the temporary variables in the DMD to pick up the lookup variables
        Map<String,VariableList.Variable> tempVariables = dmd.getVariableMap();
        // Temporary variables are added after the current-field variables so lookup variables can
        // bind too.
        vList.addVariables(tempVariables.values());
        
        Map<String,VariableProperty> variableValues = vList.getPropertyMap();

        // Apply the supplied variables
        applyQualVariables(variableValues, qual);
        
        // Build the query tree in ServiceNow format
        QualificationResult serverQualObject = buildQualTree(fieldCache, currentValueCache, searchFormName, currentFormName, currentFieldMap, tempVariables, qual);
        
        if(fieldCache.getLogger().isDetailEnabled()) {
            fieldCache.getLogger().logFormat(Logger.Level.DETAIL, "Create SNow Lookup Query: %s", serverQualObject.serverQualifier.toString());
        }

        return serverQualObject;
    }

    /**
     * Applies variables to the qualification object
     * @param variableValues 
     */    
    private static void applyQualVariables(Map<String,VariableProperty> variableValues, Query qual) throws Exception {
        try {
            qual.bindVars(variableValues);
        } catch (VariableException ex) {
            // Binding failures are errors only for lookup expressions. Other types continue with
            // the variable unbound.
            switch(qual.getType()) { 
                case TARGET_LOOKUP: // Deliberate fall through
                case SOURCE_LOOKUP:
                    throw new Exception(String.format("Variable %s does not exist or has not been mapped.", ex.variable.getName()));
                default:
                    break;
            }
        }                
    }
    
    /**
     * Builds a condition expression
     * @param snowQual
     * @param fieldCache 
     * @param variableCache
     * @param searchFormName
     * @param currentFormName
     * @param currentFields 
     * @param tempVariables
     * @param condition 
     * @param variableValues
     */
    private static void appendCondition(
            StringBuilder snowQual, 
            FormCache fieldCache, 
            FormCache variableCache,
            String searchFormName,
            String currentFormName, 
            Map<String,FormField> currentFields,
            Map<String,VariableList.Variable> tempVariables,
            ConditionExpression condition,
            Map<FieldValue,String> variableValues) throws Exception {

        switch(condition.getOperator()) {

            case AND:
                appendCondition(snowQual, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, (ConditionExpression) condition.getLeft(), variableValues);
                snowQual.append(SnowQualBuilder.CONDITION_AND);
                appendCondition(snowQual, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, (ConditionExpression) condition.getRight(), variableValues);
                break;


            case OR:
                appendCondition(snowQual, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, (ConditionExpression) condition.getLeft(), variableValues);

                /* If the OR condition does not have brackets and is at the
                 * root level then we start a new query
                 */
                if(condition.needsParentheses()) {
                    snowQual.append(SnowQualBuilder.CONDITION_OR);
                } else { 
                    if(condition.getDepth() == 0) {
                        snowQual.append(SnowQualBuilder.CONDITION_NEW_QUERY);
                    } else {
                        snowQual.append(SnowQualBuilder.CONDITION_OR);
                    }
                }
                appendCondition(snowQual, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, (ConditionExpression) condition.getRight(), variableValues);
                break;

            case RELOP:
                appendRelOp(snowQual, fieldCache, variableCache, searchFormName, currentFormName, currentFields, tempVariables, (ComparisonExpression) condition.getRight(), variableValues);
                break;

            case NOT:
                throw new Exception(String.format("The NOT operator is not supported by this server [%s]", "Service Now"));

            default:
                throw new Exception("Invalid Conditional Operator");
        }
    }

    /**
     * Appends a relational operation
     * ServiceNow supports relational operations of:
     *  
     * <field>op<value>, <field>op<variable> or <field>op<keyword>
     *      Where: op is one of: '=', '!=', '<', '<=', '>' '>=' "LIKE"
     * or
     * <field>op<field>
     *      Where: op is one of: '=', '!=', '<', '<=', '>' '>='
     * or
     * <field>op<arith>
     *      Where: op is one of: '=', '!=', '<', '<=', '>' '>=' "LIKE"
     * or
     * <field>=NULL and <field>!=NULL
     *      Translated to ISEMPTY and ISNOTEMPTY
     */
    private static void appendRelOp(
            StringBuilder snowQual, 
            FormCache fieldCache, 
            FormCache variableCache,
            String searchFormName,
            String currentFormName, 
            Map<String,FormField> currentFields,
            Map<String,VariableList.Variable> tempVariables,
            ComparisonExpression relOp,
            Map<FieldValue,String> variableValues) throws Exception {

        
        FieldQualifier svm; // Qualifier returned for a variable operand
        
        // Classify the type of operation
        RelOpType relOpType = resolveRelOpType(relOp);

        // Resolve the data type of the relation - should be the data type of the left hand operand
        int relOpDataType = resolveRelOpDataType(relOp, fieldCache, searchFormName);

        // Derive the equivalent SNow operations Operator
        String op;
        String rhsAttribute = null;
        // Value comparisons use the plain operators. Field-to-field comparisons use the field
        // operators, with = and != becoming SAMEAS and NSAMEAS.
        switch(relOpType) {
            case FIELD_OP_VALUE:
                switch(relOp.getOperator()) {
                    case EQUALS: op = SnowQualBuilder.OP_EQUALS; break;
                    case NOT_EQUALS: op = SnowQualBuilder.OP_NOT_EQUALS; break;
                    case LESS: op = SnowQualBuilder.OP_LESS; break;
                    case LESS_EQUALS: op = SnowQualBuilder.OP_LESS_EQUALS; break;
                    case GREATER: op = SnowQualBuilder.OP_GREATER; break;
                    case GREATER_EQUALS: op = SnowQualBuilder.OP_GREATER_EQUALS; break;
                    case LIKE: 
                        // LIKE needs a literal, because the wildcards are converted while the
                        // query is built; a keyword or variable has no text to inspect at that
                        // point.
                        if(relOp.getRight().getOperandType() == OperandType2.VALUE) {
                            op = SnowQualBuilder.OP_LIKE;
                        } else {
                            throw new Exception(String.format(
                                    "LIKE operator only supports <Field>LIKE<Value> syntax.\nVariables not supported.\n%s",
                                    relOp.toString()));
                        }
                        break;
                    default: throw new Exception(String.format("Invalid Relational Operator for <Field><Op><Value>\n%s", relOp.toString()));
                }
                break;

            case FIELD_OP_FIELD:

                switch(relOp.getOperator()) {
                    case EQUALS: 
                        op = SnowQualBuilder.OP_SAME_AS; 
                        // For type codes 7 and 4, the right field gets @DAY or @HOUR appended.
                        // Example: aSAMEASb@DAY.
                        switch(relOpDataType) {
                            case 7: rhsAttribute = SnowQualBuilder.DAY_ATTRIBUTE; break; // DATE
                            case 4: rhsAttribute = SnowQualBuilder.HOUR_ATTRIBUTE; break; // DATETIME
                        }
                        break;
                    case NOT_EQUALS: 
                        op = SnowQualBuilder.OP_NOT_SAME_AS; 
                        switch(relOpDataType) {
                            case 7: rhsAttribute = SnowQualBuilder.DAY_ATTRIBUTE; break; // DATE
                            case 4: rhsAttribute = SnowQualBuilder.HOUR_ATTRIBUTE; break; // DATETIME
                        }
                        break;
                        
                    case LESS: op = SnowQualBuilder.OP_LESS_FIELD; break;
                    case LESS_EQUALS: op = SnowQualBuilder.OP_LESS_EQUAL_FIELD; break;
                    case GREATER: op = SnowQualBuilder.OP_GREATER_FIELD; break;
                    case GREATER_EQUALS: op = SnowQualBuilder.OP_GREATER_EQUAL_FIELD; break;
                    case LIKE: throw new Exception(String.format("LIKE operator not supported for <Field><Op><Field>.\n%s", relOp.toString()));
                    default: throw new Exception(String.format("Invalid Relational Operator for <Field><Op><Field>\n%s", relOp.toString()));
                }
                break;

            case FIELD_OP_ARITH:

                switch(relOp.getOperator()) {
                    case EQUALS: op = SnowQualBuilder.OP_EQUALS; break;
                    case NOT_EQUALS: op = SnowQualBuilder.OP_NOT_EQUALS; break;
                    case LESS: op = SnowQualBuilder.OP_LESS; break;
                    case LESS_EQUALS: op = SnowQualBuilder.OP_LESS_EQUALS; break;
                    case GREATER: op = SnowQualBuilder.OP_GREATER; break;
                    case GREATER_EQUALS: op = SnowQualBuilder.OP_GREATER_EQUALS; break;
                    // LIKE against arithmetic is accepted here. The operator actually written
                    // (LIKE, STARTSWITH or ENDSWITH) is chosen later from the wildcards in the
                    // generated string.
                    case LIKE: op = SnowQualBuilder.OP_LIKE; break;
                    default: throw new Exception(String.format("Invalid Relational Operator for <Field><Op><Arith>\n%s", relOp.toString()));
                }
                break;
                
            case FIELD_IS_NULL:
                op = SnowQualBuilder.OP_IS_EMPTY;
                break;

            case FIELD_NOT_NULL:
                op = SnowQualBuilder.OP_IS_NOT_EMPTY;
                break;
                
            default: throw new Exception(String.format("RelOp Type is Invalid\n%s", relOp.toString()));
        }


        // Resolve the assignment type of the left hand expression
        AssignmentExpression.DataType2 lhsAssDT;
        lhsAssDT = relOp.getLeft().getField().resolveDataType(fieldCache, searchFormName, null);
        
        // Resolve the assignment type of the right hand expression
        AssignmentExpression.DataType2 rhsAssDT=null;
        switch(relOpType) {
            case FIELD_OP_VALUE:
                // Don't allow currency to be possibly split into its components          
                if(lhsAssDT == AssignmentExpression.DataType2.CURRENCY) {
                    throw new Exception("Comparison of a currency field is not supported\n");
                }

                switch(relOp.getRight().getOperandType()) {
                    case KEYWORD:
                        rhsAssDT = relOp.getRight().getKeyword().resolveDataType(fieldCache, searchFormName, lhsAssDT);
                        break;
                    case VALUE:
                        // LIKE needs a string literal and a left field typed STRING or SYSID_LIST.
                        if(op.equals(SnowQualBuilder.OP_LIKE) && ((relOp.getRight().getLiteral().getDataType() != AssignmentExpression.DataType2.STRING) || ((relOp.getLeft().getField().getDataType() != AssignmentExpression.DataType2.STRING) && (relOp.getLeft().getField().getDataType() != AssignmentExpression.DataType2.SYSID_LIST)))) {
                            throw new Exception(String.format("The LIKE operator is only available for string/list comparisons.\n%s",
                                    relOp.toString()));
                        }
                        rhsAssDT = relOp.getRight().getLiteral().resolveDataType(fieldCache, searchFormName, lhsAssDT);
                        break;
                    case VARIABLE:
                        rhsAssDT = relOp.getRight().getVariable().resolveDataType(variableCache, searchFormName, lhsAssDT);
                        break;
                    default:
                        throw new Exception(String.format("Unexpected Error processing Relop\n%s", relOp.toString()));
                }

                // Check for compatible assignment types
                if(!areTypesCompatible(lhsAssDT, rhsAssDT) &&
                        !((relOp.getRight().getOperandType() == OperandType2.VALUE) && (relOp.getRight().getLiteral().getDataType() == AssignmentExpression.DataType2.STRING)) &&
                        !((relOp.getRight().getOperandType() == OperandType2.VARIABLE) && (relOp.getRight().getVariable().getDataType() == AssignmentExpression.DataType2.STRING))) {
                    throw new Exception(String.format("Data types are incompatible\n%s", relOp.toString()));
                }
                break;

            case FIELD_OP_FIELD:

                // Don't allow currency to be possibly split into its components          
                if(lhsAssDT == AssignmentExpression.DataType2.CURRENCY) {
                    throw new Exception("Comparison of a currency field is not supported\n");
                }
                
                rhsAssDT = relOp.getRight().getField().resolveDataType(fieldCache, searchFormName, lhsAssDT);
                
                // Check for compatible assignment types
                if(lhsAssDT != rhsAssDT) {
                    throw new Exception(String.format("Both fields must have the same data type\n%s", relOp.toString()));
                }
                
                break;

            case FIELD_OP_ARITH:

                // Check left hand side data type compatibility
                if((lhsAssDT != AssignmentExpression.DataType2.STRING) &&
                   (lhsAssDT != AssignmentExpression.DataType2.INTEGER) &&
                   (lhsAssDT != AssignmentExpression.DataType2.DECIMAL)) {
                    throw new Exception(String.format("Comparison to arithmetical calculation is not supported by this data type.\n%s", relOp.toString()));
                }

                break;
        }

        // The operator is checked against the left field's type code, and the permitted sets
        // differ. > and < allow code 10 but not String; >= and <= allow both. GT_FIELD and
        // LT_FIELD allow neither. GT_EQUAL_FIELD and LT_EQUAL_FIELD allow String but not Currency.
        switch(op) {
            
            case OP_IS_EMPTY:
            case OP_IS_NOT_EMPTY:
            case OP_EQUALS:
            case OP_NOT_EQUALS:
            case OP_SAME_AS:
            case OP_NOT_SAME_AS:
            case OP_LIKE:
            case OP_ON:
            case OP_NOT_ON:
                break; // Valid operations for all data types
                
            case OP_LESS:
            case OP_GREATER:
                
                // Check data type support for the above
                if((relOpDataType != 2) && // Integer
                   (relOpDataType != 5) && // Float
                   (relOpDataType != 12) && // Currency
                   (relOpDataType != 6) && // Decimal
                   (relOpDataType != 10) &&
                   (relOpDataType != 4) && // Datetime
                   (relOpDataType != 7) && // Date
                   (relOpDataType != 8)) { // Time
                        throw new Exception(String.format("Invalid Operation for this data type\n%s", relOp.toString()));
                   }
                break;

            case OP_GREATER_FIELD:
            case OP_LESS_FIELD:
                // Check data type support for the above
                if((relOpDataType != 2) && // Integer
                   (relOpDataType != 5) && // Float
                   (relOpDataType != 12) && // Currency
                   (relOpDataType != 6) && // Decimal
                   (relOpDataType != 4) && // Datetime
                   (relOpDataType != 7) && // Date
                   (relOpDataType != 8)) { // Time
                        throw new Exception(String.format("Invalid Operation for this data type\n%s", relOp.toString()));
                   }                
                break;
                
            case OP_GREATER_EQUALS:
            case OP_LESS_EQUALS:
                // Check data type support for the above
                if((relOpDataType != 2) && // Integer
                   (relOpDataType != 5) && // Float
                   (relOpDataType != 12) && // Currency
                   (relOpDataType != 6) && // Decimal
                   (relOpDataType != 10) &&
                   (relOpDataType != 1) && // String
                   (relOpDataType != 4) && // Datetime
                   (relOpDataType != 7) && // Date
                   (relOpDataType != 8)) { // Time
                        throw new Exception(String.format("Invalid Operation for this data type\n%s", relOp.toString()));
                   }                
                break;

            case OP_GREATER_EQUAL_FIELD:
            case OP_LESS_EQUAL_FIELD:
                // Check data type support for the above
                if((relOpDataType != 2) && // Integer
                   (relOpDataType != 5) && // Float
                   (relOpDataType != 6) && // Decimal
                   (relOpDataType != 1) && // String
                   (relOpDataType != 4) && // Datetime
                   (relOpDataType != 7) && // Date
                   (relOpDataType != 8)) { // Time
                        throw new Exception(String.format("Invalid Operation for this data type\n%s", relOp.toString()));
                   }                                
                break;

            
            // Any operator not listed is rejected here, STARTSWITH and ENDSWITH included; those
            // are only produced later when a LIKE is written.
            default: throw new Exception(String.format("SNow Operand '%s' is Invalid or unsupported\n%s", op, relOp.toString()));
        }
        
        // Append the field name from the left hand side of the comparison
        AssignmentExpression.DataType2 fieldAssignType = appendField(snowQual, fieldCache, searchFormName, relOp.getLeft().getField());
        
        // Append the relational operator and optional operand depending on its type
        switch(relOpType) {
            case FIELD_OP_VALUE:
                switch(relOp.getRight().getOperandType()) {
                    case KEYWORD:
                        snowQual.append(op);
                        appendKeyword(snowQual, fieldCache, currentFormName, currentFields, tempVariables, relOp.getRight().getKeyword(), variableValues);
                        break;
                    case VALUE:
                        switch(relOp.getOperator()) {
                            case LIKE:
                                // Note that the wildcard operator is different for lists
                                appendLike(snowQual, relOp.getRight().getLiteral(), relOp.getLeft().getField().getDataType());
                                break;
                            default:
                                snowQual.append(op);
                                // Note we also need to resolve any referenced values (i.e. Display / param value)
                                String rootValue = resolveReferenceValue(fieldCache, searchFormName, relOp.getLeft().getField().getFieldName(), relOp.getRight().getLiteral().getString(), relOp.getRight().getLiteral().getDataType(), true);
                                if(rootValue == null) {
                                    appendLiteral(snowQual, relOp.getRight().getLiteral());
                                } else {
                                    snowQual.append (rootValue);
                                }
                        }
                        break;
                    case VARIABLE:
                        // Note that we allow variables to substitute a field value and supply any necessary preceding SNow operator
                        svm = appendVariable(snowQual, variableCache, currentFormName, currentFields, tempVariables, relOp.getRight().getVariable(), op, variableValues, fieldAssignType);
                        relOp.getRight().getVariable().assignDefault(lhsAssDT);
                        
                        // Check for and pickup any deep search references in a source or target server filter
                        switch(relOp.getType()) {
                            case SOURCE_FILTER:
                            case TARGET_FILTER:
                                configureReference(svm, fieldCache, searchFormName, relOp.getLeft().getField().getFieldName());
                        }
                        break;
                }

                break;
            case FIELD_OP_FIELD:
                
                snowQual.append(op);
                // Append the field name from the right hand side of the comparison
                appendField(snowQual, fieldCache, searchFormName, relOp.getRight().getField());
                // rhsAttribute is set only for SAMEAS and NSAMEAS on date type codes.
                if(rhsAttribute != null) {
                    snowQual.append(rhsAttribute);
                }
                break;
            case FIELD_OP_ARITH:
                if(relOp.getOperator() == ComparisonOperator.LIKE) {
                    // The wildcard operator is worked out from the expression
                    // and inserted before it afterwards
                    int opPos = snowQual.length();
                    snowQual.append("javascript:");

                    int arithStartPos = snowQual.length();
                    appendArithmetic(snowQual, fieldCache, variableCache, lhsAssDT, currentFormName, currentFields, tempVariables, relOp.getRight().getArithmetic(), variableValues);

                    applyLikeWildcards(snowQual, opPos, arithStartPos);
                    
                } else {
                
                    // Example: field f with = against 2*3 gives f=javascript:(2*3).
                    snowQual.append(op);
                    snowQual.append("javascript:");
                    appendArithmetic(snowQual, fieldCache, variableCache, lhsAssDT, currentFormName, currentFields, tempVariables, relOp.getRight().getArithmetic(), variableValues);
                }

                break;
            case FIELD_NOT_NULL:
            case FIELD_IS_NULL:
                snowQual.append(op);
                break;
                
        }

    }
  
    /**
     * Removes the leading / trailing wildcards of the quoted LIKE expression and inserts
     * the matching LIKE, STARTSWITH or ENDSWITH operator at opInsertPos
     */
    private static void applyLikeWildcards(StringBuilder snowQual, int opInsertPos, int arithExpressionStart) throws Exception {
        
        // Zero means no wildcard was found. A real wildcard position is always at least 1, because
        // it follows a quote at or after arithExpressionStart.
        int startWildcardPos = 0;
        int endWildcardPos = 0;
        // Slightly adhoc method of pulling out the wildcards
        boolean delimiterFound = false;
        // Only the first double quote after the arithmetic start is examined. It is taken as the
        // opening quote of the pattern, and a single % right after it (but not a %% pair) marks a
        // leading wildcard. Example: "%abc gives a leading wildcard, but "%%abc does not.
        for(int i=arithExpressionStart; (i < snowQual.length()) && !delimiterFound; i++) {
            switch(snowQual.charAt(i)) {
                case '"':
                    // Opening quote of the string.
                    delimiterFound = true;
                    if (((i <= snowQual.length() -1 ) && (snowQual.charAt(i+1) != '%')) ||
                        ((i <= snowQual.length() -2 ) && (snowQual.charAt(i+2) == '%'))) {
                        // This is not a wildcard
                    } else {
                        startWildcardPos = i+1;
                    }
                    break;
                default:
                    // Ignore
            }
        }
        
        delimiterFound = false;
        // This mirrors the scan above from the end: the last double quote is taken as the closing
        // quote, and a single % right before it marks a trailing wildcard.
        for(int i=snowQual.length()-1; (i > arithExpressionStart) && !delimiterFound; i--) {
            switch(snowQual.charAt(i)) {
                case '"':
                    // Closing quote of the string.
                    delimiterFound = true;
                    if (((i >= 1 ) && (snowQual.charAt(i-1) != '%')) ||
                        ((i >=2 ) && (snowQual.charAt(i-2) == '%'))) {
                        // This is not a wildcard
                    } else {
                        endWildcardPos = i-1;
                    }
                    break;
                default:
                    // Ignore
            }
        }
        
        // Remove the wildcards from the snowQual
        if(endWildcardPos > 0) {
            // The end wildcard is deleted before the start one because it lies later in the
            // buffer; deleting the start first would shift every later index by one, and the wrong
            // character would be removed.
            snowQual.deleteCharAt(endWildcardPos);
        }
        if(startWildcardPos > 0) {
            snowQual.deleteCharAt(startWildcardPos);
        }
        
        // Now check for all % characters and bang out with an exception if 
        // The user has entered other wildcards or incorrect escaping (except for %%)
        delimiterFound = false;
        // After the two wildcards are removed, any % left inside quotes must belong to a %% pair,
        // which collapses to one literal %, and a lone % throws. The quote flag flips on every
        // double quote, so a % outside string literals (the arithmetic modulo operator) is left
        // alone. A backslash skips the next character, so an escaped quote does not flip the flag.
        for(int i=arithExpressionStart; i < snowQual.length(); i++) {
            switch(snowQual.charAt(i)) {
                case '"':
                    delimiterFound = !delimiterFound;
                    break;
                case '%':
                    if(delimiterFound) {
                        // Deleting one % of the pair and letting i++ step over the other leaves a
                        // single literal %. Example: "a%%b" becomes "a%b".
                        if((i < snowQual.length()) && (snowQual.charAt(i+1) == '%')) {
                            // Remove the escape character
                            snowQual.deleteCharAt(i);
                        } else {
                            throw new Exception("In Service Now queries using the LIKE operator, the wildcard character (%) is only allowed at the beginning and/or end of the expression");
                        }
                    }
                    break;
                case '\\':
                    // Skip
                    i++;
            }
        }
        
        // Now go around and fix the query:
        final String sNowOp;
        if(startWildcardPos > 0) { // Wildcard at start
            if(endWildcardPos > 0) { // Wildcard at start and End -- Contains
                sNowOp = OP_LIKE;
            } else {    // just Wildcard at start -- EndsWith
                sNowOp = OP_ENDS_WITH;
            }
        } else { // No Wildcard at start
            if(endWildcardPos > 0) { // Just Wildcard at end -- Starts With
                sNowOp = OP_STARTS_WITH;
            } else {    // No Wildcard
                throw new Exception("In Service Now queries using the LIKE operator, there must be a wildcard character (%) at the beginning and/or end of the expression");                
            }
        }
        
        // The operator goes in at the position recorded before "javascript:" was written, so the
        // result reads <field><op>javascript:(...). Example: javascript:("%ab"+"c%") becomes
        // LIKEjavascript:("ab"+"c").
        snowQual.insert(opInsertPos, sNowOp);
    }    
    
    /**
     * Appends an arithmetic expression to a string
     * Service Now supports arithmetic in a query and makes use of
     * JavaScript to do this.
     * @param snowQual
     * @param fieldCache
     * @param variableCache
     * @param targetDataType
     * @param currentFormName
     * @param currentFields
     * @param tempVariables
     * @param arith
     * @param variableValues
     * @throws Exception 
     */
    private static void appendArithmetic(
            StringBuilder snowQual, 
            FormCache fieldCache,
            FormCache variableCache,
            AssignmentExpression.DataType2 targetDataType,
            String currentFormName,
            Map<String, FormField> currentFields,
            Map<String,VariableList.Variable> tempVariables,
            ArithmeticExpression2 arith,
            Map<FieldValue,String> variableValues) throws Exception {

        AssignmentExpression.DataType2 lhsDataType;
        AssignmentExpression.DataType2 rhsDataType;
        
        // Note that Service Now use JavaScript syntax for the brackets (start with open)
        snowQual.append("(");

        // The default LHS and RHS data types are the target
        lhsDataType = targetDataType;
        rhsDataType = targetDataType;
        
        // The left hand side of the expression must itself be a literal, variable or arithmetic
        switch(arith.getLeft().getOperandType()) {
            case KEYWORD:
                throw new Exception(String.format("Use of Keywords inside calculations is not supported in Service Now queries\n%s", arith.toString()));    
            case VALUE:
                appendValue(snowQual, variableCache, targetDataType, currentFormName, currentFields, tempVariables, arith.getLeft().getLiteral(), variableValues);
                lhsDataType = arith.getLeft().getLiteral().getDataType();
                break;
            case VARIABLE:
                appendValue(snowQual, variableCache, targetDataType, currentFormName, currentFields, tempVariables, arith.getLeft().getVariable(), variableValues);
                lhsDataType = arith.getLeft().getVariable().getDataType();
                break;
            case ARITH:
                appendArithmetic(snowQual, fieldCache, variableCache, targetDataType, currentFormName, currentFields, tempVariables, arith.getLeft().getArithmetic(), variableValues);
                break;
            case FIELD:
                throw new Exception(String.format("Use of Fields inside calculations is not supported in Service Now queries\n%s", arith.toString()));
            default:
                throw new Exception(String.format("Operand Type not supported\n[%s]", arith.toString()));
        }

        // Append the correct JS operator
        switch(arith.getOperator()) {
            case PLUS:
                snowQual.append(SnowQualBuilder.ARITH_PLUS);
                break;
            case MINUS:
                snowQual.append(SnowQualBuilder.ARITH_MINUS);
                break;
            case DIVIDE:
                snowQual.append(SnowQualBuilder.ARITH_DIVIDE);
                break;
            case MULTIPLY:
                snowQual.append(SnowQualBuilder.ARITH_MULTIPLY);
                break;
            case MOD:
                snowQual.append(SnowQualBuilder.ARITH_MOD);
                break;
            default:
                throw new Exception(String.format("Arith Operator not supported\n[%s]", arith.toString()));
        }

        // The right hand side of the expression must itself be a literal, variable or arithmetic
        switch(arith.getRight().getOperandType()) {
            case KEYWORD:
                throw new Exception(String.format("Use of Keywords inside calculations is not supported in Service Now queries\n%s", arith.toString()));    
            case VALUE:
                appendValue(snowQual, variableCache, targetDataType, currentFormName, currentFields, tempVariables, arith.getRight().getLiteral(), variableValues);
                lhsDataType = arith.getRight().getLiteral().getDataType();
                break;
            case VARIABLE:
                appendValue(snowQual, variableCache, targetDataType, currentFormName, currentFields, tempVariables, arith.getRight().getVariable(), variableValues);
                lhsDataType = arith.getRight().getVariable().getDataType();
                break;
            case ARITH:
                appendArithmetic(snowQual, fieldCache, variableCache, targetDataType, currentFormName, currentFields, tempVariables, arith.getRight().getArithmetic(), variableValues);
                break;
            case FIELD:
                throw new Exception(String.format("Use of Fields inside calculations is not supported in Service Now queries\n%s", arith.toString()));
            default:
                throw new Exception(String.format("Operand Type not supported\n[%s]", arith.toString()));
        }

        // Append the closing bracket
        snowQual.append(")");
                
        // Final Type checking
        switch(lhsDataType) {
            case INTEGER:
            case DECIMAL:
                if ((rhsDataType != AssignmentExpression.DataType2.INTEGER) &&
                    (rhsDataType != AssignmentExpression.DataType2.DECIMAL)) {
                    throw new Exception(String.format("Arithmetic operation invalid for these types\n[%s]", arith.toString()));
                }
                break;
                
            case STRING:
                if (rhsDataType != AssignmentExpression.DataType2.STRING) {
                    throw new Exception(String.format("Arithmetic operation invalid for these types\n[%s]", arith.toString()));
                }
                if(arith.getOperator() != ArithmeticExpression2.ArithmeticOperator.PLUS) {
                    throw new Exception(String.format("Only the '+' operator is supported in string arhthmatic\n[%s]", arith.toString()));
                }
                break;
            default:
                // Don't check any other cases
        }
    }

    /**
     * When constructing arithmetic expressions we can only handle Literals and Variables
     * String values are enclosed in quotes
     * @param snowQual
     * @param variableCache
     * @param targetDataType
     * @param currentFormName
     * @param currentFields
     * @param tempVariables
     * @param value
     * @param variableValues
     * @throws Exception 
     */
    private static void appendValue(
            StringBuilder snowQual, 
            FormCache variableCache,
            DataType2 targetDataType,
            String currentFormName,
            Map<String, FormField> currentFields,
            Map<String, VariableList.Variable> tempVariables,
            Expression2.NamedExpression value,
            Map<FieldValue, String> variableValues) throws Exception {

        // Numbers are written bare and strings are wrapped in double quotes; applyLikeWildcards
        // relies on those quotes to find the pattern. Dates and times are rejected.
        String delimiter = "";
        
        // Check the value type against the target
        switch(value.getDataType()) {
            case INTEGER:
            case DECIMAL:
                if ((targetDataType == AssignmentExpression.DataType2.INTEGER) ||
                    (targetDataType == AssignmentExpression.DataType2.DECIMAL)) {

                    // No delimiter
                } else {
                    throw new Exception(String.format("Invalid Data Type.\n[%s]", value.getExpressionText()));
                }
                break;
            case STRING:

                // For string & string operations we need to use quotes
                if (targetDataType == AssignmentExpression.DataType2.STRING) {
                    delimiter = "\"";
                } else {
                    throw new Exception(String.format("Invalid Data Type.\n[%s]", value.getExpressionText()));
                }
                break;
            case DATE:
            case TIMESTAMP:
            case TIME:
                throw new Exception(String.format("Date / Time Arithmetic is not supported in Service Now queries. Please use parameterised keywords instead./n[%s]", value));
            default:
                throw new Exception(String.format("Arithmetical calculations are not supported for this data type./n[%s]", value));
        }

        snowQual.append(delimiter);
        
        // Note it is possible to have a number type variable
        if(value instanceof Variable) {
            
            // Note that we do not use the variable qualifier that is returned
            appendVariable(snowQual, variableCache, currentFormName, currentFields, tempVariables, (Variable)value, "", variableValues, null);

        } else if (value instanceof Value3) {
            
            appendLiteral(snowQual, (Value3)value);
        }

        snowQual.append(delimiter);
    }

    /**
     * Classifies the relational operation from the types of its operands
     * @param relOp
     * @return
     * @throws Exception 
     */
    private static RelOpType resolveRelOpType(ComparisonExpression relOp) throws Exception {

        switch(relOp.getLeft().getOperandType()) {
            //<arith>op<...>
            case ARITH:
                return RelOpType.FIELD_OP_ARITH;
                
            // <field>op<value>
            // <field>op<variable>
            // <field>op<arith>    
            // <field>op<field>
            case FIELD:
                switch(relOp.getRight().getOperandType()) {
                    case KEYWORD:
                        // A NULL keyword turns = and != into emptiness tests; any other operator
                        // against NULL is an error. All other keywords compare as values.
                        if(relOp.getRight().getKeyword().getKeywordType() == Keyword2.KeywordType.NULL) {
                            switch(relOp.getOperator()) {
                                case EQUALS:
                                    return RelOpType.FIELD_IS_NULL;
                                    
                                case NOT_EQUALS:
                                    return RelOpType.FIELD_NOT_NULL;
                                    
                                default:
                                    throw new Exception(String.format("Operation not supported for these data types\n%s", relOp.toString()));
                            }
                        }
                        return RelOpType.FIELD_OP_VALUE;
                    case VALUE:
                    case VARIABLE:
                        return RelOpType.FIELD_OP_VALUE;

                    case ARITH:
                        return RelOpType.FIELD_OP_ARITH;

                    case FIELD:
                        return RelOpType.FIELD_OP_FIELD;
                        
                    default:
                        throw new Exception(String.format("Operation not recognised\n%s", relOp.toString()));
                }
            default:
                throw new Exception(String.format("Left hand operand must be a field for this server type\n%s", relOp.toString()));
        }
    }

    /**
     * Works out the data type of the field on the left hand side
     * @param relOp
     * @param cache
     * @param searchFormName
     * @return
     * @throws Exception 
     */
    private static int resolveRelOpDataType(ComparisonExpression relOp, FormCache cache, String searchFormName) throws Exception {

        FieldReference eFldLHS =relOp.getLeft().getField();
        
        // Validate non null
        if(eFldLHS == null) {
            throw new Exception(String.format("Field Expected on left hand side of this expression\n%s", relOp.toString()));
        }
        
        // This returns the form field's numeric type code, not the expression type. The code
        // drives the operator checks in appendRelOp.
        FormField fldLHS = cache.getField(searchFormName, eFldLHS.getFieldName());
        
        // Not found --> Exception
        if(fldLHS == null) {
            throw new Exception(String.format("Field '%s' not found\n%s", relOp.getLeft().getField().getFieldName(), relOp.toString()));
        }

        // Return the properties of the field
        return fldLHS.getDataType();
    }
    
    /**
     * Checks for assignment type compatibility between types for uni-directional assignment
     * i.e lhs takes values of rhs
     * Most assignments are valid if dataTypes are the same.  Exceptions are implied conversions:
     * - Integer <-> Decimal
     * - Date <-> Timestamp
     * - Integer / Decimal -> Currency
     * - SysId / String -> SysId List
     * A NULL right hand type is always compatible
     * @param lhsAssDT
     * @param rhsAssDT
     * @return
     */
    private static boolean areTypesCompatible(
            AssignmentExpression.DataType2 lhsAssDT, 
            AssignmentExpression.DataType2 rhsAssDT) {
        
        // Deal with assignment compatibility first
        if(lhsAssDT.equals(AssignmentExpression.DataType2.DATE) && rhsAssDT.equals(AssignmentExpression.DataType2.TIMESTAMP)) {
            rhsAssDT = AssignmentExpression.DataType2.DATE;
        }
        if(lhsAssDT.equals(AssignmentExpression.DataType2.TIMESTAMP) && rhsAssDT.equals(AssignmentExpression.DataType2.DATE)) {
            rhsAssDT = AssignmentExpression.DataType2.TIMESTAMP;
        }
        if(lhsAssDT.equals(AssignmentExpression.DataType2.INTEGER) && rhsAssDT.equals(AssignmentExpression.DataType2.DECIMAL)) {
            rhsAssDT = AssignmentExpression.DataType2.INTEGER;
        }
        if(lhsAssDT.equals(AssignmentExpression.DataType2.DECIMAL) && rhsAssDT.equals(AssignmentExpression.DataType2.INTEGER)) {
            rhsAssDT = AssignmentExpression.DataType2.DECIMAL;
        }
        if(lhsAssDT.equals(AssignmentExpression.DataType2.CURRENCY) && rhsAssDT.equals(AssignmentExpression.DataType2.DECIMAL)) {
            rhsAssDT = AssignmentExpression.DataType2.CURRENCY;
        }
        if(lhsAssDT.equals(AssignmentExpression.DataType2.CURRENCY) && rhsAssDT.equals(AssignmentExpression.DataType2.INTEGER)) {
            rhsAssDT = AssignmentExpression.DataType2.CURRENCY;
        }

        // A single sys id reference is equivalent to a reference list
        if(lhsAssDT.equals(AssignmentExpression.DataType2.SYSID_LIST) && (rhsAssDT.equals(AssignmentExpression.DataType2.SYSID) || rhsAssDT.equals(AssignmentExpression.DataType2.STRING))) {
            rhsAssDT = AssignmentExpression.DataType2.SYSID_LIST;
        }        
        
        // Deal with cases where the right value default value is NULL
        if(rhsAssDT.equals(AssignmentExpression.DataType2.NULL)) {
            return true;
        }

        // Check for match (based on potential compatibility rewrites)
        return lhsAssDT == rhsAssDT;
    }

    /**
     * Inserts a keyword into the snowQual
     * @param snowQual
     * @param cache 
     * @param currentFormName 
     * @param currentFields 
     * @param tempVariables 
     * @param keyword the keyword to append
     * @param variableValues 
     */
    private static void appendKeyword(
            StringBuilder snowQual,
            FormCache cache,
            String currentFormName, 
            Map<String,FormField> currentFields,
            Map<String,VariableList.Variable> tempVariables,
            Keyword2 keyword,
            Map<FieldValue,String> variableValues) throws Exception {

        // If there is a parameter try and get it
        StringBuilder paramString = new StringBuilder("");
        OperandExpression param = keyword.getParameter();
        if(param != null) {

            // Attempt to resolve the parameter value
            switch(param.getOperandType()) {
                case VALUE:
                    // Extract value
                    appendLiteral(paramString, param.getLiteral());
                    break;

                case VARIABLE:
                    // Extract value for temp / field
                    appendVariable(paramString, cache, currentFormName, currentFields, tempVariables, param.getVariable(), null, variableValues, null);
                    break;

                default: // Ignore - no param instead
            }
        }

        
        // Append the correct translation of the keyword
        switch(keyword.getKeywordType()) {
            case NULL:
                snowQual.append(cache.getServer().createNullValue());
                break;
                
            case TIMESTAMP:
                snowQual.append("javascript:gs.daysAgo(0)");
                break;
                
            case DATE: // Matches any time today
                snowQual.append("Today@javascript:gs.daysAgoStart(0)@javascript:gs.daysAgoEnd(0)");
                break;
            case DAYSAGO:
                snowQual.append(String.format("javascript:gs.daysAgo(%s)", paramString.toString()));
                break;
            case MONTHSAGO:
                snowQual.append(String.format("javascript:gs.monthsAgo(%s)", paramString.toString()));
                break;
            case YEARSAGO:
                // Years are expressed as months. Example: a parameter of 2 gives
                // javascript:gs.monthsAgo(12*2).
                snowQual.append(String.format("javascript:gs.monthsAgo(12*%s)", paramString.toString()));
                break;

            case HOURSAGO:
                snowQual.append(String.format("javascript:gs.hoursAgo(%s)", paramString.toString()));
                break;
            case MINUTESAGO:
                snowQual.append(String.format("javascript:gs.minutesAgo(%s)", paramString.toString()));
                break;
            case TRUE:
                snowQual.append("true");
                break;
            case FALSE:
                snowQual.append("false");
                break;
            default:
                throw new Exception(String.format("Keyword '%s' not supported", keyword.getKeywordType().name()));
        }

        // Validate the data type of the param matches the expected type for this keyword
        if(!areTypesCompatible(keyword.getParameterDataType(),  keyword.getArgumentDataType())) {
            throw new Exception(String.format("The data type of the parameter for Keyword '%s' must be %s", keyword.getKeywordType().name(), keyword.getArgumentDataType().name()));
        }
    }
    
    /**
     * Appends a ServiceNow Field name and returns its data type
     * @param snowQual
     * @param cache 
     * @param searchFormName 
     * @param expressionField 
     * @throws Exception 
     */
    private static DataType2 appendField(
            StringBuilder snowQual, 
            FormCache cache, 
            String searchFormName,
            FieldReference expressionField) throws Exception {

        FormField field = cache.getField(searchFormName, expressionField.getFieldName());
        if (field == null) {
            throw new Exception(String.format("Field [%s] not found.", expressionField.getFieldName()));
        } else { // It's a hit
            snowQual.append(field.getName());
            // A field named sys_id counts as a single sys_id whatever its type code.
            if(field.getName().equals("sys_id") || (field.getDataType() == 9)) {
                return DataType2.SYSID; // Scalar sys id single
            }
            if(field.getDataType() == 14) {
                return DataType2.SYSID_LIST;
            }
            return expressionField.getDataType();
        }        
    }
    
    /**
     * Inserts a literal value
     * @param snowQual
     * @param expressionvalue
     */
    private static void appendLiteral(StringBuilder snowQual, Value3 expressionvalue) throws Exception {
        
        // A null literal, or a data type not listed below, writes nothing.
        if (expressionvalue != null) {

            switch(expressionvalue.getDataType()) {

                case INTEGER:
                    snowQual.append(expressionvalue.getInteger());
                    break;
                    
                case DECIMAL:
                    snowQual.append(expressionvalue.getDecimal());
                    break;
                    
                case STRING:
                    snowQual.append(expressionvalue.getString());
                    break;
                    
                case DATE:
                    // Dates and timestamps are parsed and formatted again, so the text is
                    // normalised and unparseable text throws.
                    Date date = BaseServer.dateOnlyFormat.parse(expressionvalue.getString());
                    snowQual.append(BaseServer.dateOnlyFormat.format(date));
                    break;
                    
                case TIMESTAMP:
                    date = BaseServer.dateTimeFormat.parse(expressionvalue.getString());
                    snowQual.append(BaseServer.dateTimeFormat.format(date));
                    break;
                    
                case TIME:
                    date = BaseServer.timeOnlyFormat.parse(expressionvalue.getString());
                    snowQual.append(BaseServer.dateTimeFormat.format(date));
                    break;
                    
            }
        }
    }

    /**
     * Appends a LIKE comparison. Leading and trailing % wildcards are translated
     * into the LIKE, STARTSWITH or ENDSWITH operator; %% represents a literal %.
     * @param snowQual
     * @param expressionvalue
     * @param fieldDataType
     * @throws Exception 
     */
    private static void appendLike(StringBuilder snowQual, Value3 expressionvalue, DataType2 fieldDataType) throws Exception {
        
        boolean hasStartWildCard = false;
        boolean hasEndWildCard = false;
        
        String pattern = expressionvalue.getString();
        
        StringBuilder literal = new StringBuilder(pattern.length());

        // Examples: "%abc%" gives LIKEabc, "abc%" gives STARTSWITHabc and "%abc" gives
        // ENDSWITHabc.
        for(int i=0; i<pattern.length(); i++) {
            switch(pattern.charAt(i)) {
                case '%':
                    // Check for escape
                    if ((i+1 < pattern.length()) && (pattern.charAt(i+1) == '%')) {
                        i++;
                        literal.append('%');
                    } else {
                        // A % counts as leading only while nothing has been collected yet.
                        // Example: "%%abc%" gives STARTSWITH%abc, because the %% pair is literal
                        // text and not a wildcard.
                        if(literal.length() == 0) {
                                hasStartWildCard = true;
                        } else {
                            if(i+1 == pattern.length()) {
                                hasEndWildCard = true;
                            } else {
                                throw new Exception("For Service Now queries, the LIKE operator can ONLY support the wildcard (%) character at the start and/or end of the pattern string\n(Note the %% sequence can be used to represent a literal '%' character))");
                            }
                        }
                    }
                    break;
                default:
                    literal.append(pattern.charAt(i));
            }
        }
        
        
        // For lists we need wildcards at both the start and the end
        if(fieldDataType == AssignmentExpression.DataType2.SYSID_LIST) {
            if(!(hasStartWildCard && hasEndWildCard)) {
                throw new Exception(String.format("For comparisons with list fields a wildcard character (%%) is expected at the start and/or end of the pattern string%s", pattern.contains("%%")? "\n(Note the %% sequence is interpreted as a literal % character)":""));
            }
        }

        if(hasStartWildCard) {
            if(hasEndWildCard) { // Wildcard either side - string contains ...
                snowQual.append(OP_LIKE).append(literal);
            } else { // Wildcard start only - EndsWith
                snowQual.append(OP_ENDS_WITH).append(literal);
            }
        } else {
            if(hasEndWildCard) { // Wildcard end only - StartsWith
                snowQual.append(OP_STARTS_WITH).append(literal);
            } else { // No wildcard - Throw exception
                throw new Exception(String.format("The pattern string for the LIKE operator does not contain any wildcard (%%) characters to match.\n A wildcard character is expected at the start and/or end of the pattern string%s", pattern.contains("%%")? "\n(Note the %% sequence is interpreted as a literal % character)":""));
            }
        }        
    }
    
    /**
     * Appends a variable marker and records the variable so that its value
     * can be substituted later.
     * @param snowQual
     * @param cache 
     * @param currentFormName
     * @param currentFields 
     * @param tempVariables 
     * @param variable 
     * @param snowOperator SNow operator (or NULL)
     * @param variableValues
     * @param assumedDataType
     * @return The qualifier describing the variable substitution
     * @throws Exception 
     */
    private static FieldQualifier appendVariable(
            StringBuilder snowQual, 
            FormCache cache,
            String currentFormName, 
            Map<String,FormField> currentFields,
            Map<String,VariableList.Variable> tempVariables,
            Variable variable,  
            String snowOperator,
            Map<FieldValue, String> variableValues,
            AssignmentExpression.DataType2 assumedDataType) throws Exception {

        String table = null;
        String fieldName = null;
        AssignmentExpression.DataType2 variableDataType = assumedDataType;
        
        // Lookup variables are checked against the temporary variables or the current fields and
        // record their table ("TEMP" for temporaries). Filter variables are only marked, and their
        // table and field name stay null.
        switch(variable.getType()) {
            case TARGET_LOOKUP:
            case SOURCE_LOOKUP:
                // Validate the Current Entry field name - good match or short circuit and throw exception
                if(variable.isTempScope()) {
                    variableDataType = appendTempVariable(snowQual, tempVariables, variable);
                    table = "TEMP";
                } else {
                    variableDataType = appendCurrentFieldVariable(snowQual, cache, currentFields, variable);
                    table = currentFormName;
                }
                
                fieldName = variable.getName(); // Assume current value name is also the field name
                                
                break;
                
            case TARGET_FILTER:
            case SOURCE_FILTER:
                // Append it
                snowQual.append(VARIABLE_MARKER).append(variable.getName()).append(VARIABLE_MARKER);
                break;
                
            default:
                throw new Exception("Expression does not support Variables");
        }

        // Work out the null comparison operator to use if there is no value to substitute
        final String nullOperator;
        // nullOperator is what replaces operator plus value when the variable turns out empty.
        // Only = and != have an emptiness equivalent; every other operator, including the empty
        // string used inside calculations, gets null.
        if(snowOperator != null) {
            switch(snowOperator) {
                case OP_EQUALS:
                    nullOperator = OP_IS_EMPTY;
                    break;
                case OP_NOT_EQUALS:
                    nullOperator = OP_IS_NOT_EMPTY;
                    break;
                default:
                    nullOperator = null;                    
            }
        } else {
            nullOperator = null;
        }
        
        
        // The qualifier's data type is the type of the bound literal, or NULL when the variable
        // has no literal. NULL switches off the type check in resolveVariables.
        FieldQualifier svm = new FieldQualifier(
                table,
                fieldName, 
                String.format("%s%s%s", VARIABLE_MARKER, variable.getName(), VARIABLE_MARKER), 
                variable, 
                snowOperator,
                nullOperator,
                (variable.getValueLiteral() == null)?DataType2.NULL:variable.getValueLiteral().getDataType());
        
        // Promote any sys_id copied type conversion issues to correct comparisons
        if ((assumedDataType != AssignmentExpression.DataType2.SYSID) && (variableDataType == AssignmentExpression.DataType2.SYSID)) {
            svm.setReference(true);
        }
        
        // The key carries the qualifier, the assumed type and the temp scope flag. The value is
        // the variable name that resolveVariables uses to find the supplied value.
        variableValues.put(new FieldValue(svm, assumedDataType, variable.isTempScope()), variable.getName());
        
        return svm;
        
    }

    /**
     * Appends the marker for a current entry field variable
     * @param snowQual
     * @param cache 
     * @param currentFields 
     * @param variable 
     * @return
     * @throws Exception 
     */
    private static AssignmentExpression.DataType2 appendCurrentFieldVariable(StringBuilder snowQual, FormCache cache, Map<String, FormField> currentFields, Variable variable) throws Exception {
        
        // Validate it
        FormField field = currentFields.get(variable.getName());
        // The variable must name a field of the current form. A sys_id or type-9 field reports
        // SYSID so appendVariable can flag the qualifier as a reference.
        if (field == null) {
            throw new Exception(String.format("Current Field [%s] not found or invalid.", variable.getName()));
        }
        
        // Append it
        snowQual.append(VARIABLE_MARKER).append(variable.getName()).append(VARIABLE_MARKER);
        
        if(field.getName().equals("sys_id") || (field.getDataType() == 9)) {
            return DataType2.SYSID;
        } else {
            return variable.getDataType();
        }
    }

    /**
     * Appends the marker for a temporary variable.  No need for the field check code.
     * @param snowQual
     * @param tempVariables
     * @param variable
     * @return
     * @throws Exception 
     */
    private static AssignmentExpression.DataType2 appendTempVariable(
            StringBuilder snowQual, 
            Map<String,VariableList.Variable> tempVariables,
            Variable variable) throws Exception {
        
        // A temporary variable is only checked for existence, and the expression's own variable
        // type is returned, not the stored one.
        VariableList.Variable tempVariable = tempVariables.get(variable.getName());
        if (tempVariable == null) {
            throw new Exception(String.format("Temporary variable [%s] not found or invalid.", variable.getName()));
        }
        
        // Append it
        snowQual.append(VARIABLE_MARKER).append(variable.getName()).append(VARIABLE_MARKER);
        
        // Override any storage data type with the variable one
        return variable.getDataType();
    }

    /**
     * Resolves all the variables in the basic ServiceNow Query from the supplied variable values
     * @param cache
     * @param qual
     * @param varValues
     * @return 
     */
    private static String resolveVariables(FormCache cache, QualificationResult qual, Map<String, VariableProperty> varValues) throws Exception {
        
        String svrQual = (String)qual.serverQualifier;
        StringBuilder queryBuilder = new StringBuilder(svrQual);

        // Iterate over the mapped variables - search for the pattern
        for(FieldValue qs : qual.valueMap.keySet()) {
            // Only qualifier entries are substituted; other entries in the map are skipped.
            if(qs.value instanceof FieldQualifier) {
                FieldQualifier varMarker = (FieldQualifier)qs.value;
                
                // The map value is the variable name. A name with no supplied value is an error;
                // it is never left as a marker in the query.
                VariableProperty val = varValues.get(qual.valueMap.get(qs));
                if(val == null) {
                    throw new Exception(String.format("Identifier #%s# is not recognised.", 
                            qual.valueMap.get(qs)));
                }
                
                // A marker typed NULL accepts a value of any type. Otherwise the supplied value's
                // type must equal the type recorded when the query was built.
                if((varMarker.dataType != val.typeProperty().getValue()) && (varMarker.dataType != DataType2.NULL)) {
                    throw new Exception(String.format("Variable #%s# is expected to be of type %s",
                            qual.valueMap.get(qs),
                            varMarker.dataType.name()));
                }

                substituteVariable(varMarker, cache, val.getValue(), queryBuilder);
            }
        }
        
        // Finished
        return queryBuilder.toString();
    }
    
    /**
     * Builds the list of current entry field variables used by the qualification,
     * typed from the data types of the current fields
     * @param logSource
     * @param currentFields
     * @param qual
     * @return The variable list
     * @throws Exception 
     */
    public static VariableList resolveVariables(
            LoggerProvider logSource,
            Map<String,FormField> currentFields,
            Query qual) throws Exception {

        
        
        Map<String, Variable> varMap = qual.getVariables();
        
        // Check for errors
        if (!qual.isLookup()) {
            throw new Exception("Qualification does not support Current Field values.");
        }
        
        // Add each current entry field variable with the data type of its field
        VariableList vList = new VariableList(logSource);
        for(Map.Entry<String, Variable> entry : varMap.entrySet()) {
            // Temporary variables are not resolved against current fields here.
            if(entry.getValue().isTempScope()) { // Not worth validating it here
                continue;
            }
            
            FormField field = currentFields.get(entry.getKey());
            if (field == null) {
                throw new Exception(String.format("Current Entry Field #%s# not found or invalid", entry.getKey()));
            }

            // The field's type code chooses the variable's type. Codes 1, 9, 10, 11 and 14 all
            // become STRING, and any code not listed is rejected.
            switch(field.getDataType()) {

                case 2: // INTEGER
                    vList.addVariable(entry.getKey(), AssignmentExpression.DataType2.INTEGER);
                    break;

                case 5: // FLOAT
                case 6: // DECIMAL
                    vList.addVariable(entry.getKey(), AssignmentExpression.DataType2.DECIMAL);
                    break;
                    
                case 1: // STRING
                case 9: // SYS ID
                case 10:
                case 11:
                case 14: // SYSID List
                    vList.addVariable(entry.getKey(), AssignmentExpression.DataType2.STRING);
                    break;

                case 3: // BOOLEAN
                    vList.addVariable(entry.getKey(), AssignmentExpression.DataType2.BOOLEAN);
                    break;
                    
                case 4: // DATETIME
                    vList.addVariable(entry.getKey(), AssignmentExpression.DataType2.TIMESTAMP);
                    break;
                case 7: // DATE
                    vList.addVariable(entry.getKey(), AssignmentExpression.DataType2.DATE);
                    break;
                case 8: // TIME
                    vList.addVariable(entry.getKey(), AssignmentExpression.DataType2.TIME);
                    break;
                case 12: // Currency
                    vList.addVariable(entry.getKey(), AssignmentExpression.DataType2.CURRENCY);
                    break;

                default:
                    throw new Exception(String.format("Current Entry Value [%s] Data Type not Supported.", entry.getKey()));
            }
        }
        return vList;
    }    

    
    /**
     * Creates a Variable List from the temporary variables in the DMD and uses this
     * to resolve the temporary variables in the expression.
     * @param assignment
     * @param dmd
     * @throws Exception 
     */
    public static void applyAssignment(
            AssignmentExpression assignment,
            DataMappingDefinition dmd) throws Exception {
        // The list is built from the DMD temporary variables only.
        VariableList vList = new VariableList(dmd);
        
        Map<String, VariableList.Variable> tempVariables = dmd.getVariableMap();
        vList.addVariables(tempVariables.values());
        Map<String,VariableProperty> variableValues = vList.getPropertyMap();
        
        // Bind the variables to the expression
        applyAssignmentVars(variableValues, assignment);
        
        // Nothing to return - this modifies the input variable
    }
    
    /**
     * Applies variables to the assignment expression
     * @param variableValues 
     */    
    private static void applyAssignmentVars(Map<String,VariableProperty> variableValues, AssignmentExpression assignment) throws Exception {

        try {
            assignment.bindVars(variableValues);
        } catch (VariableException ex) {
            // Only ASSIGNMENT expressions turn a binding failure into an error.
            switch(assignment.getType()) {
                
                case ASSIGNMENT:
                    throw new Exception(String.format("Temporary Variable %s does not exist or has not been mapped.", 
                    ex.variable.getName()));
                default:
                    break;
            }
        }
    }

    /**
     * Replaces the first marker of a variable in the query with its value
     * @param varMarker
     * @param cache
     * @param val
     * @param queryBuilder
     * @throws Exception 
     */
    public static void substituteVariable(
            FieldQualifier varMarker, 
            FormCache cache,
            String val, 
            StringBuilder queryBuilder) throws Exception {
        
        // Only the first remaining marker is replaced. Each occurrence of a variable has its own
        // FieldQualifier, so repeated calls use up the markers of a variable used several times,
        // one by one from the left.
        int varPos = queryBuilder.indexOf(varMarker.marker);
        if (varPos >= 0) {
            
            // null, an empty string, "{NULL}" and "NULL" all count as no value.
            if ((val == null) || val.isEmpty() || val.equals("{NULL}")|| val.equals("NULL")) {
                // A null operator comes from keyword parameters. The marker is simply removed, so
                // javascript:gs.daysAgo(#!#x#!#) becomes javascript:gs.daysAgo().
                if(varMarker.snowOperator == null) {
                    // Unmatched assignment - just remove it
                    queryBuilder.replace(varPos, varPos+varMarker.marker.length(), "");
                } else {    // Use the supplied operator for a null comparison

                    // = and != turn into emptiness tests. For any other operator the placeholder
                    // text makes the clause match nothing, rather than comparing against an empty
                    // value.
                    if(varMarker.nullOperator != null) {
                        queryBuilder.replace(varPos, varPos+varMarker.marker.length(), varMarker.nullOperator);
                    } else {
                        // Importantly this cannot return results
                        val = "#!??Unmatchable??!#";
                        queryBuilder.replace(varPos, varPos+varMarker.marker.length(), varMarker.snowOperator + val);
                    }
                }
            } else {

                // Currency resolution
                if(varMarker.dataType == AssignmentExpression.DataType2.CURRENCY) {
                    val = formatCurrencyFilter(val, varMarker.table, varMarker.fieldName);
                } else if (varMarker.isReference()) {
                    // A reference form takes precedence over a label map. With neither set, the
                    // value is substituted unchanged.
                    if (varMarker.referenceForm != null) {
                        // Lookup sys id for reference
                        val = resolveVariableServerValue((ServiceNowServer)cache.getServer(), varMarker, val);
                    } else if (varMarker.labelMap != null) {
                        val = lookupLabel(varMarker.labelMap, val);
                    }
                }
                
                // For variables compared with a field, appendRelOp never wrote the operator; it is
                // written here in front of the value. Example: a marker with operator = and value
                // abc becomes =abc.
                if(varMarker.snowOperator == null) {
                    queryBuilder.replace(varPos, varPos+varMarker.marker.length(), val);
                } else {    // Use the supplied operator
                    queryBuilder.replace(varPos, varPos+varMarker.marker.length(), varMarker.snowOperator + val);
                }
            }
        }
    }

    /**
     * Formats a currency filter of correct type for ServiceNow
     * A currencyCode;amount value is wrapped in a getCurrencyFilter javascript call,
     * any other value is returned unchanged.
     * @param markerVal
     * @param table
     * @param fld
     * @return 
     */
    private static String formatCurrencyFilter(String markerVal, String table, String fld) {
        // Only code;amount values are wrapped. Example: GBP;12.500000 on table t, field f gives
        // javascript:getCurrencyFilter('t','f', 'GBP;12.500000').
        if(markerVal.contains(";")) {
            return String.format("javascript:getCurrencyFilter('%s','%s', '%s')", table, fld, markerVal);
        } else
            return markerVal;
    }

    /**
     * Converts a value of the format: 
     * D HH:mm:ss
     * to an internal normalized duration format:
     * D HH:mm:ss
     * (Also ensures that all minute, hour and second entries given have leading zeros)
     * @param duration
     * @return 
     */
    public static String normalizeDuration(String duration) throws Exception {

        int days = 0;
        int hours = 0;
        int mins = 0;
        int seconds = 0;
        
        // Accepted forms are D, D HH, D HH:mm and D HH:mm:ss, and missing parts default to zero.
        // Example: "3 4:5:6" gives "3 04:05:06" and "2" gives "2 00:00:00". Days have no range
        // check. The input is split on single spaces, so an empty input fails as a non-integer day
        // count and a double space leaves an empty part that fails as hours.
        String[] parts = duration.trim().split(" ");
        if(parts.length > 0) {
            try {
                days = Integer.parseInt(parts[0]);
            } catch (NumberFormatException e) {
                throw new Exception(String.format("Number of days must be an integer value [%s]", parts[0]));
            }
            if(parts.length > 1) {
                String[] subparts = parts[1].trim().split(":");
                if(subparts.length > 0) {
                    try {
                        hours = Integer.parseInt(subparts[0]);
                        // The range exception is not a NumberFormatException, so it passes through
                        // the catch below unchanged.
                        if((hours < 0) || (hours > 23)) {
                            throw new Exception(String.format("Number of hours must be an integer value between 0 and 23 [%s]", parts[0]));
                        }
                    } catch (NumberFormatException e) {
                        throw new Exception(String.format("Number of hours must be an integer value [%s]", parts[0]));
                    }
                    if(subparts.length > 1) {
                        try {
                            mins = Integer.parseInt(subparts[1]);
                            if((mins < 0) || (mins > 59)) {
                                throw new Exception(String.format("Number of minutes must be an integer value between 0 and 59 [%s]", parts[1]));
                            }
                        } catch (NumberFormatException e) {
                            throw new Exception(String.format("Number of minutes must be an integer value [%s]", parts[1]));
                        }
                        if(subparts.length > 2) {
                            try {
                                seconds = Integer.parseInt(subparts[2]);
                                if((seconds < 0) || (seconds > 59)) {
                                    throw new Exception(String.format("Number of seconds must be an integer value between 0 and 59 [%s]", parts[2]));
                                }
                            } catch (NumberFormatException e) {
                                throw new Exception(String.format("Number of seconds must be an integer value [%s]", parts[2]));
                            }
                        }
                    }
                }
            }
        }

        return String.format("%d %02d:%02d:%02d", days, hours, mins, seconds);
    }
    
    /**
     * Formats a number of seconds as a duration using the ServiceNow format
     * days hours:mins:secs
     * E.g. 6 00:00:00
     * @param secondsInDuration
     * @return The duration in ServiceNow format
     */
    public static String formatDurationSeconds(long secondsInDuration) {

        // Java division truncates toward zero, so for negative input every component comes out
        // zero or negative. Each component is made positive and the sign is written once in front.
        // Example, if SECONDS_PER_DAY is 86400: 90061 gives 1 01:01:01 and -90061 gives -1
        // 01:01:01.
        final boolean isNegative = secondsInDuration < 0;
        long days = secondsInDuration / AppConstants.SECONDS_PER_DAY;
        secondsInDuration -= days * AppConstants.SECONDS_PER_DAY;
        if(days < 0) {
            days = 0 - days;
        }
            
        long hours = secondsInDuration / 3600L;
        secondsInDuration -= hours * 3600L;
        if(hours < 0) {
            hours = 0 - hours;
        }

        long mins = secondsInDuration / 60L;
        long seconds = secondsInDuration - mins * 60L;
        if(mins < 0) {
            mins = 0 - mins;
        }
        if(seconds < 0) {
            seconds = 0 - seconds;
        }
        
        return String.format("%s%d %02d:%02d:%02d", isNegative?"-":"", days, hours, mins, seconds);
    }

    /**
     * Modifies an existing base query to include the optional inclusion part of the expression.
     * Acceptable values for ServiceNow are passed in in the inclusion cursor
     * 
     * If includeNULLCause is set, or a value is empty, the expression "field ISEMPTY" is included.
     * @param baseQuery
     * @param inclusion
     * @param serverValueFieldName
     * @param includeNULLCause
     * @return 
     */
    public static Object applyInclusion(
            QualificationResult baseQuery,
            BaseServer.ValueSetCursor inclusion,
            String serverValueFieldName,
            boolean includeNULLCause) {

        // No cursor means no restriction, and the base qualifier is returned unchanged.
        if(inclusion == null) {
            return baseQuery.serverQualifier;
        } else {
            // An empty cursor with no null clause means no record can match. This is signalled by
            // returning null instead of a query.
            if((!inclusion.hasNext()) && (!includeNULLCause)) {
                return null; // Nothing can be matched - exit immediately
            }
        }
        
        String baseQual = (String)baseQuery.serverQualifier;
        
        // Add any optional inclusion expression - note that there are limits to the query length
        // as well as the max number of clauses
        // Incorporate any NULL Cause
        StringBuilder inclusionQual = new StringBuilder(1000);
        // Value clauses are added only when the base query is shorter than 3000 characters. The
        // loop stops after 50 clauses, and the ISEMPTY clause counts toward that limit. With
        // includeNULLCause at most 49 values are added, and any further values in the cursor are
        // dropped.
        int remainingQueryLength = 3000 - baseQuery.serverQualifier.toString().length();
        int clauseCount=0;
        if(includeNULLCause) {
            inclusionQual
                    .append(serverValueFieldName)
                    .append(SnowQualBuilder.OP_IS_EMPTY);
            clauseCount++;
        }
        while(
                (remainingQueryLength > 0) && 
                (clauseCount < 50) && 
                inclusion.hasNext()) {
            clauseCount++;
            
            String val = (String)inclusion.next().value;

            // Clauses after the first are joined with ^OR, so a match on any listed value is
            // enough.
            if(inclusionQual.length() > 0) {
                inclusionQual.append(SnowQualBuilder.CONDITION_OR);
            }
            
            // A null or empty value from the cursor becomes an ISEMPTY test instead of =.
            if((val != null) && !val.isEmpty()) {
                inclusionQual.append(serverValueFieldName).append(SnowQualBuilder.OP_EQUALS).append(val);
            } else { // Deal with the case of NULL
                inclusionQual.append(serverValueFieldName).append(SnowQualBuilder.OP_IS_EMPTY);
            }
            
        }
        
        
        if((baseQual == null) || baseQual.isEmpty()) {
            baseQual = inclusionQual.toString();
        } else {
            // replace() hits every ^NQ, so each separate query gets the restriction. Example: base
            // a=1^NQb=2 with inclusion f=x^ORf=y gives a=1^f=x^ORf=y^NQb=2^f=x^ORf=y.
            if (baseQual.contains(SnowQualBuilder.CONDITION_NEW_QUERY)) {
                // Special case - the action qualifier already has root level OR structure
                // so the inclusionQual is copied into each part of the NQ query
                baseQual = baseQual.replace(SnowQualBuilder.CONDITION_NEW_QUERY, "^" + inclusionQual.toString() + SnowQualBuilder.CONDITION_NEW_QUERY) + "^" + inclusionQual.toString();
            } else {
                baseQual = baseQual + "^" + inclusionQual.toString();
            }
        }
        return baseQual;
    }
    
    /**
     * Resolves a string value to the ServiceNow server value of a field:
     * the sys_id for a display value of a Reference (9) field, the value for a label,
     * or the server form of a boolean value.
     * @param fieldCache
     * @param searchform
     * @param searchFieldName
     * @param sourceValue
     * @param assignmentDataType
     * @param replaceRefFieldDisplayValues Whether or not to replace assignments of 
     * the display values of references with referenced sys_ids
     * @return Either the reference field sys id or the translated label 
     * value (if labels are used) or the source value (i.e. there is no lookup)
     */
    private static String resolveReferenceValue(
            FormCache fieldCache, 
            String searchform, 
            String searchFieldName,
            String sourceValue, 
            AssignmentExpression.DataType2 assignmentDataType,
            boolean replaceRefFieldDisplayValues) throws Exception {
        
        String val;
        
        // Non-string sources have already been handled by type conversion
        if(assignmentDataType != AssignmentExpression.DataType2.STRING) {
            return sourceValue;
        }
        
        // Attempt to resolve the field
        FormField fld = fieldCache.getField(searchform, searchFieldName);
        if(fld == null) {
            return sourceValue;
        }

        // Condition to determine if we replace these
        if(!replaceRefFieldDisplayValues) {
            return sourceValue;
        }
        
        if(fld.getDataType() == 9) {

            // This is a Reference type - need to perform a lookup

            String refForm = fld.getProperty("Reference", true);
            // Null, not the source value, is returned when the reference cannot be set up, and
            // appendRelOp then writes the literal itself.
            if(refForm == null) { // Could be an error scenario
                return null; 
            }
            
            FormField displayField = ((ServiceNowServer)fieldCache.getServer()).getDisplayField(refForm);
            if(displayField == null) { // Could be an error scenario
                return null; 
            }
            
            BaseServer server = fieldCache.getServer();
            if(!(server instanceof ServiceNowServer)) {
                return sourceValue;
            }
            
            ServiceNowServer snowServer = (ServiceNowServer)server;
            // A value that already looks like a sys_id is returned without a lookup.
            if(snowServer.isSysId(sourceValue)) {
                // If this looks like a sys_id then return it.
                return sourceValue; 
            }
            
            // Return the value from the first record found that matches
            return resolveSysId(snowServer, refForm, displayField.getName(), sourceValue);
        } else {
         
            // If this is a valid field, apply the lookup table if it exists
            if(fld.hasChoices()) {
                
                // A label with no mapping falls through to the boolean check and then to the value
                // itself.
                val = fld.getValueForLabel(sourceValue);
                if(val != null) {
                    return val;
                }                
            }

            // Boolean values are converted to their server representation
            if(fld.getDataType() == 3) {
                BaseServer server = fieldCache.getServer();
                ServiceNowServer snowServer = (ServiceNowServer)server;                
                return (String)snowServer.readTypedValue(sourceValue, 3);
            } else {
                return sourceValue;
            }
        }
    }

    /**
     * Resolves a variable value into the associated ServiceNow server value.
     * This includes resolution of reference field display values and label values.
     * @param server 
     * @param svm 
     * @param sourceValue 
     * @return  
     */
    private static String resolveVariableServerValue(ServiceNowServer server, FieldQualifier svm, String sourceValue) throws Exception {
        
        if(svm.referenceForm != null) {
            return resolveSysId(server, svm.referenceForm, svm.referenceField, sourceValue);
        } else {
            return lookupLabel(svm.labelMap, sourceValue);
        }
    }
    
    /**
     * Resolves a sys_id from a display field value
     * If the value is already a sys_id it is returned as is.
     * If the value cannot be found then it is returned as is
     * @param svr
     * @param refForm
     * @param refField
     * @param displayValue
     * @return
     * @throws Exception 
     */
    private static String resolveSysId(
            ServiceNowServer svr, 
            String refForm, 
            String refField,
            String displayValue) throws Exception {

        // Test for sys_id
        if(svr.isSysId(displayValue)) {
            return displayValue;
        }

        // If no record matches, the display value is returned unchanged, so the query compares
        // against the text as given.
        String sysID = svr.findSysId(refForm, refField, displayValue);
        if(sysID != null) {
            return sysID;
        } else {
            return displayValue;
        }
    }    
    
    /**
     * Looks up a label value in the supplied label map 
     * @param labelMap
     * @param labelValue
     * @return The looked up value, the labelValue if there is no map, or null if no mapping is found
     */
    private static String lookupLabel(Map<String,String> labelMap, String labelValue) {
        // No map means no translation. With a map, an unknown label gives null.
        if (labelMap == null) {
            return labelValue;
        }
        return labelMap.get(labelValue);
    }

    /**
     * Configures the reference form / display field and the label map of a variable qualifier
     * from the field it is compared with
     * @param svm
     * @param cache
     * @param formName
     * @param fieldName
     */
    private static void configureReference(FieldQualifier svm, FormCache cache, String formName, String fieldName) throws Exception {

        // A field missing from the form leaves the qualifier unchanged. A reference field gets its
        // form and display field and a choice field its label map; both may be set.
        FormField fld = cache.getField(formName, fieldName);
        if(fld == null) {
            return;
        }
        
        // Configure any reference fields
        if(fld.getDataType() == 9) {

            String refForm = fld.getProperty("Reference", true);
            if(refForm == null) { // Could be an error scenario
                return; 
            }

            FormField displayField = ((ServiceNowServer)cache.getServer()).getDisplayField(refForm);
            if(displayField == null) { // Could be an error scenario
                return; 
            }

            svm.setReferenceField(refForm, displayField.getName());
        }

        // If the source field is valid, update the label map with user supplied labels
        if(fld.hasChoices()) {
            svm.setLabelMap(fld.getLabelToValueMap());
        }                
    }
    
    /**
     * Extracts a currency code and amount string from a ServiceNow currency
     * Returned string will be currencycode;amount format for substitution
     */
    public static String parseCurrency(String strCurrency) throws Exception {

        String currencycode;
        
        // With two space-separated parts, the code follows the amount when the first part parses
        // as a number and leads it otherwise. Any other count of parts, three included, goes down
        // the single-token path using only the first part.
        String[] parts = strCurrency.trim().split(" ");

        boolean isPrefixed = false;
        boolean isSufixed = false;
        
        try {
            if(parts.length == 2) {
                try {
                    // test for 2 part format first and check if is likely second to be currency code
                    Double.parseDouble(parts[0]);
                    isSufixed = true;
                } catch (NumberFormatException ignore) {
                    isPrefixed = true;
                }
            }


            // Examples: "£ 12.5" gives GBP;12.500000 and "12.5 EUR" gives EUR;12.500000. An
            // unrecognised code falls back to USD.
            if(isPrefixed) {
                // Get Currency code first then amount

                switch(parts[0]) {
                    case "\u00a3":
                    case "GBP":
                        currencycode = "GBP";
                        break;

                    case "\u20ac":
                    case "EUR":
                        currencycode = "EUR";
                        break;

                    case "\u00a5":
                    case "JPY":
                        currencycode = "JPY";
                        break;

                    case "CHF":
                        currencycode = "CHF";
                        break;

                    default:
                        currencycode = "USD";
                        break;
                }

                BigDecimal amount = new BigDecimal(parts[1]);
                return String.format("%s;%f", currencycode, amount);
                
            } else if(isSufixed) {
                // Get Amount first then currency code
                
                switch(parts[1]) {
                    // In the trailing position only three-letter codes are recognised, not
                    // symbols.
                    case "GBP":
                        currencycode = "GBP";
                        break;

                    case "EUR":
                        currencycode = "EUR";
                        break;

                    case "JPY":
                        currencycode = "JPY";
                        break;

                    case "CHF":
                        currencycode = "CHF";
                        break;

                    default:
                        currencycode = "USD";
                        break;
                }

                BigDecimal amount = new BigDecimal(parts[0]);
                return String.format("%s;%f", currencycode, amount);

            } else {
                // Single part string

                // Guess currency code from first character
                switch(parts[0].charAt(0)) {
                    case '\u00a3':
                        currencycode = "GBP";
                        break;

                    case '\u20ac':
                        currencycode = "EUR";
                        break;

                    case '\u00a5':
                        currencycode = "JPY";
                        break;

                    case '$':
                        currencycode = "USD";
                        break;

                    default:
                        // Do a 3 letter match
                        if(parts[0].startsWith("USD")) {
                            currencycode = "USD";
                        } else if(parts[0].startsWith("GBP")) {
                            currencycode = "GBP";
                        } else if(parts[0].startsWith("JPY")) {
                            currencycode = "JPY";
                        } else if(parts[0].startsWith("EUR")) {
                            currencycode = "EUR";
                        } else if(parts[0].startsWith("CHF")) {
                            currencycode = "CHF";
                        } else {
                            currencycode = "USD";
                        }
                }


                // Extract the amount section
                Matcher matcher = CURRENCY_AMOUNT_PATTERN.matcher(parts[0]);
                // If no digits are found, group() throws, and the catch below reports the whole
                // string as unparseable.
                matcher.find();
                BigDecimal amount = new BigDecimal(matcher.group(1));

                return String.format("%s;%f", currencycode, amount);
            }
            
        } catch (Exception ex) {
            // Every failure inside the try, including a malformed amount, is rethrown with this
            // one message. The input is cut to at most 200 characters in it.
            throw new Exception(String.format("Unable to extract a Currency value from the string %.200s", strCurrency));
        }
    }
    
    /**
     * Converts numerical amount to strCurrency
     */
    public static String formatCurrency(Double currencyValue) {
        // The value is always tagged USD, in the same code;amount form that parseCurrency
        // produces. Example: 5.0 gives USD;5.000000.
        return String.format("%s;%f","USD", currencyValue);
    }    
}
