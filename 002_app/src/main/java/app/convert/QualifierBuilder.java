package app.convert;

import app.mapping.DataMappingDefinition;
import app.mapping.VariableList;
import app.mapping.VariableProperty;

import app.model.FieldValue;

import expression.ArithmeticExpression2;
import expression.AssignmentExpression;
import expression.ComparisonExpression;
import expression.ConditionExpression;
import expression.Expression;
import expression.FieldReference;
import expression.Keyword2;
import expression.OperandExpression;
import expression.Query;
import expression.Value3;
import expression.Variable;
import expression.VariableException;

import app.field.FormCache;
import app.field.FormField;
import app.util.AppConstants;

import com.bmc.arsys.api.ArithmeticOperationInfo;
import com.bmc.arsys.api.ArithmeticOrRelationalOperand;
import com.bmc.arsys.api.CurrencyPartInfo;
import com.bmc.arsys.api.CurrencyValue;
import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.DateInfo;
import com.bmc.arsys.api.IARQualifierOperand;
import com.bmc.arsys.api.Keyword;
import com.bmc.arsys.api.OperandType;
import com.bmc.arsys.api.QualifierInfo;
import com.bmc.arsys.api.RelationalOperationInfo;
import com.bmc.arsys.api.Time;
import com.bmc.arsys.api.Timestamp;
import com.bmc.arsys.api.Value;

import java.math.BigDecimal;
import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Converts a parsed Query expression tree into a BMC AR API QualifierInfo tree. Field names are
 * checked against a FormCache as it goes, and each variable operand is recorded so its value can
 * be bound to the same operand object after the tree is built.
 */
public class QualifierBuilder {

    //region Build Remedy Qualification

    /**
     * Build a Remedy Qualification object using the supplied Filter term and context objects.
     *
     * @param fieldCache        Cache used to validate the form name and field name
     * @param variableCache     Cache used to get the correct field IDs for the value fields
     * @param searchFormName    The name of the form the query will be submitted directly against
     * @param currentFields     A map of the current field values that are required
     * @param tempVariables     The additional temporary variables specified in a field mapping value.
     * @param qual              The full populated Query Term filter to be converted
     * @return A Query Result object containing the Remedy Qualification and mapping of each field identifier to value details
     * @throws Exception
     */
    static BaseServer.QualificationResult buildQualification(FormCache fieldCache, FormCache variableCache, String searchFormName, Map<String, FormField> currentFields, Map<String, VariableList.Variable> tempVariables, Query qual) throws Exception {
        // Create mapping to record the details of each value operand properties
        Map<BaseServer.FieldValue, String> variableValues = new HashMap<>();
        // Check if qualification term is empty (no conditions)
        if (qual == null) {
            // Create a True (Always true) qualification
            QualifierInfo remQual = new QualifierInfo(new RelationalOperationInfo(1, new ArithmeticOrRelationalOperand(new Value(1)), new ArithmeticOrRelationalOperand(new Value(1))));
            // An empty query becomes the constant comparison 1 = 1, so every row matches.
            // variableValues is returned empty.
            return new BaseServer.QualificationResult(fieldCache.getServer(), qual, remQual, variableValues);
        }
        QualifierInfo remQual;
        // Examine the type of the top element of the expression tree to determine
        //  which type of QualifierInfo object to return.
        switch (qual.getRoot().getOperator()) {
            case AND:
            case OR:
            case NOT:
                // A combined qualification filter
                remQual = buildConditionQualifier(fieldCache, variableCache, searchFormName, currentFields, tempVariables, qual.getRoot(), variableValues);
                break;
            // A single comparison at the root is held as the right child of the root condition
            // node.
            case RELOP:
                // A qualification filter with just a single comparison operation
                RelationalOperationInfo relop = buildRelationalOperation(fieldCache, variableCache, searchFormName, currentFields, tempVariables, (ComparisonExpression) qual.getRoot().getRight(), variableValues);
                remQual = new QualifierInfo(relop);
                break;
            // appendInclusion treats a qualifier with operation 0 as having no base condition.
            default:
                // No filter so return two 0 (undefined) values effectively disabling the qualification.
                remQual = new QualifierInfo();
        }
        return new BaseServer.QualificationResult(fieldCache.getServer(), qual, remQual, variableValues);
    }

    /**
     * Build a Remedy Qualification object for when the supplied expression tree has multiple levels of nested condition (AND / OR / NOT) operators.
     *
     * @param fieldCache        Cache used to validate the form name and field name
     * @param variableCache     Cache used to get the correct field IDs for the value fields
     * @param searchFormName    The name of the form the query will be submitted directly against
     * @param currentFields     A map of the current field values that are required
     * @param tempVariables     The additional temporary variables specified in a field mapping value.
     * @param condition         The reference to the current point in the qualification statement expression tree
     * @param variableValues    A running mapping of the Field Values values and their details for later assignment to the filter upon execution
     * @throws Exception
     */
    private static QualifierInfo buildConditionQualifier(FormCache fieldCache, FormCache variableCache, String searchFormName, Map<String, FormField> currentFields, Map<String, VariableList.Variable> tempVariables, ConditionExpression condition, Map<BaseServer.FieldValue, String> variableValues) throws Exception {
        // info1 is the left operand and info the right one. For NOT, the single child is in info1
        // and info stays null.
        QualifierInfo info1 = null;
        QualifierInfo info = null;
        IARQualifierOperand LHS = null;
        int op = 0;
        switch (condition.getOperator()) {
            case AND:
                op = 1;
                // The right subtree is built before the left one. Errors in the right subtree
                // therefore surface first, and both subtrees add to the same variableValues map.
                info = buildConditionQualifier(fieldCache, variableCache, searchFormName, currentFields, tempVariables, (ConditionExpression) condition.getRight(), variableValues);
                info1 = buildConditionQualifier(fieldCache, variableCache, searchFormName, currentFields, tempVariables, (ConditionExpression) condition.getLeft(), variableValues);
                break;
            case OR:
                op = 2;
                info = buildConditionQualifier(fieldCache, variableCache, searchFormName, currentFields, tempVariables, (ConditionExpression) condition.getRight(), variableValues);
                info1 = buildConditionQualifier(fieldCache, variableCache, searchFormName, currentFields, tempVariables, (ConditionExpression) condition.getLeft(), variableValues);
                break;
            case NOT:
                // Condition codes used here and in the builders below: AND 1, OR 2, NOT 3.
                op = 3;
                info1 = buildConditionQualifier(fieldCache, variableCache, searchFormName, currentFields, tempVariables, (ConditionExpression) condition.getRight(), variableValues);
                break;
            case RELOP:
                RelationalOperationInfo relop = QualifierBuilder.buildRelationalOperation(fieldCache, variableCache, searchFormName, currentFields, tempVariables, (ComparisonExpression) condition.getRight(), variableValues);
                return new QualifierInfo(relop);
            default:
                throw new Exception("Invalid Conditional Operator");
        }
        return new QualifierInfo(op, info1, info);
    }

    /**
     * Build a Remedy Qualification object for a relational operation. If one or more of the operands is a field then validate
     *      that the field identifier is correct valid and also convert any label text into an integer database field value.
     *
     * @param fieldCache        Cache used to validate the form name and field name
     * @param variableCache     Cache used to get the correct field IDs for the value fields
     * @param searchFormName    The name of the form the query will be submitted directly against
     * @param currentFields     A map of the current field values that are required
     * @param tempVariables     The additional temporary variables specified in a field mapping value.
     * @param relOp             The reference to the current point in the comparison expression tree
     * @param variableValues    A running mapping of the field IDs and their values for later assignment to the filter upon execution
     * @throws Exception
     */
    private static RelationalOperationInfo buildRelationalOperation(FormCache fieldCache, FormCache variableCache, String searchFormName, Map<String, FormField> currentFields, Map<String, VariableList.Variable> tempVariables, ComparisonExpression relOp, Map<BaseServer.FieldValue, String> variableValues) throws Exception {
        // Expression operators map to API relational codes: EQUALS 1, GREATER 2, GREATER_EQUALS 3,
        // LESS 4, LESS_EQUALS 5, NOT_EQUALS 6, LIKE 7.
        int op;
        switch (relOp.getOperator()) {
            case EQUALS:
                op = 1;
                break;
            case NOT_EQUALS:
                op = 6;
                break;
            case LESS:
                op = 4;
                break;
            case LESS_EQUALS:
                op = 5;
                break;
            case GREATER:
                op = 2;
                break;
            case GREATER_EQUALS:
                op = 3;
                break;
            case LIKE:
                op = 7;
                break;
            default:
                throw new Exception("Invalid Relational Operator");
        }
        // Extract the two operands
        ArithmeticOrRelationalOperand LHS = buildOperand(fieldCache, variableCache, searchFormName, currentFields, tempVariables, relOp.getLeft(), variableValues);
        // The left operand is built first, so its variable entry is added to variableValues first.
        ArithmeticOrRelationalOperand RHS = buildOperand(fieldCache, variableCache, searchFormName, currentFields, tempVariables, relOp.getRight(), variableValues);
        // Data types are taken from the expression tree, not from the built operands. Variable
        // operands therefore report the type of their bound literal, which means bindVars must
        // have run before this point.
        DataType lhsDataType = operandDataType(fieldCache, variableCache, searchFormName, relOp.getLeft());
        DataType rhsDataType = operandDataType(fieldCache, variableCache, searchFormName, relOp.getRight());

        //region Allow for <FIELD> = <STRING> where the field is an ENUM
        if (relOp.getLeft().getOperandType() == OperandExpression.OperandType2.FIELD && lhsDataType == DataType.ENUM && relOp.getRight().getOperandType() == OperandExpression.OperandType2.VALUE) {
            // An enum field compared with a literal must use a label the field defines. The check
            // runs on the raw literal before any type conversion further down.
            if (!isValidEnumValue(fieldCache, searchFormName, relOp.getLeft().getField().getFieldName(), relOp.getRight().getLiteral())) {
                throw new Exception(String.format("%s is not a recognised value for field [%s]", relOp.getRight().getLiteral().toString(), relOp.getLeft().getField().getFieldName()));
            }
        } else if (relOp.getRight().getOperandType() == OperandExpression.OperandType2.FIELD && rhsDataType == DataType.ENUM && relOp.getLeft().getOperandType() == OperandExpression.OperandType2.VALUE) {
            if (!isValidEnumValue(fieldCache, searchFormName, relOp.getRight().getField().getFieldName(), relOp.getLeft().getLiteral())) {
                throw new Exception(String.format("%s is not a recognised value for field [%s]", relOp.getLeft().getLiteral().toString(), relOp.getRight().getField().getFieldName()));
            }
        }
        //endregion

        //region Allow for <value> = <field> and <field> = <value> where the field is a date / time type

        if (RHS.getType() == OperandType.FIELDID && LHS.getType() == OperandType.VALUE && (rhsDataType == DataType.DATE || rhsDataType == DataType.TIME || rhsDataType == DataType.TIME_OF_DAY)) {
            // Convert the data value into a date / time value
            LHS.setValue(convertToDataType((Value) LHS.getValue(), rhsDataType));
            // The value side now holds a date/time Value, so its recorded type is set to match.
            // Otherwise isComparable would still see the literal's original type, such as CHAR.
            lhsDataType = rhsDataType;
        }
        if (LHS.getType() == OperandType.FIELDID && RHS.getType() == OperandType.VALUE && (lhsDataType == DataType.DATE || lhsDataType == DataType.TIME || lhsDataType == DataType.TIME_OF_DAY)) {
            // Convert the data value into a date / time value
            RHS.setValue(convertToDataType((Value) RHS.getValue(), lhsDataType));
            // As above, the literal on the right now has the field's temporal type.
            rhsDataType = lhsDataType;
        }

        //endregion

        //region Run time check of supplied value against an enum (when comparing character values with an integer constant value)
        FieldReference fieldOperand = null;
        Value3 valueOperand = null;
        // Here a text label is compared with an enum field. The CHAR side is re-typed to INTEGER
        // because the label is about to be swapped for its numeric enum value, and INTEGER with
        // ENUM passes isComparable through integerEnumType.
        if (LHS.getType() == OperandType.FIELDID && RHS.getType() == OperandType.VALUE && lhsDataType == DataType.ENUM && rhsDataType == DataType.CHAR) {
            // LHS is Field while the RHS is a Value
            fieldOperand = relOp.getLeft().getField();
            valueOperand = relOp.getRight().getLiteral();
            rhsDataType = DataType.INTEGER;
        }
        if (RHS.getType() == OperandType.FIELDID && LHS.getType() == OperandType.VALUE && rhsDataType == DataType.ENUM && lhsDataType == DataType.CHAR) {
            // RHS is Field while the LHS is a Value
            fieldOperand = relOp.getRight().getField();
            valueOperand = relOp.getLeft().getLiteral();
            lhsDataType = DataType.INTEGER;
        }
        if (fieldOperand != null && valueOperand != null) {
            // Convert Enum label into field value
            try {
                // This step must run after the enum label check at the top of the method. That
                // check already rejected unknown labels, so the lookup here is expected to find a
                // match.
                String value = fieldCache.getFieldValueForLabel(searchFormName, fieldOperand.getFieldName(), valueOperand.getString());
                // When the lookup returns null, the literal text stays in the operand even though
                // its type has been changed to INTEGER.
                if (value != null) {
                    int enumVal = Integer.parseInt(value);
                    if (LHS.getType() == OperandType.FIELDID) {
                        RHS.setValue(new Value(enumVal));
                    } else {
                        LHS.setValue(new Value(enumVal));
                    }
                }
            } catch (Exception ex) {
                // Any failure in the lookup or in parseInt is reported with this message, and the
                // original exception is not attached.
                throw new Exception(String.format("Unable to obtain the coresponding value for label '%s'", valueOperand.getString()));
            }
        }
        //endregion

        //region Difference in expected currency type vs the value supplied

        if (RHS.getType() == OperandType.FIELDID && (LHS.getType() == OperandType.VALUE || LHS.getType() == OperandType.FIELDID_CURRENT) && rhsDataType == DataType.CURRENCY && (lhsDataType == DataType.DECIMAL || lhsDataType == DataType.REAL || lhsDataType == DataType.INTEGER)) {
            // Change the operand from a general field read to a currency field read in order to access the functional currency and not just the default currency value
            RHS = new ArithmeticOrRelationalOperand(OperandType.CURRENCY_FLD, (int) RHS.getValue());
        }
        // When a currency field is compared with a plain number, the field read becomes a currency
        // part read. The (int) cast expects a FIELDID operand's value to be its Integer field ID.
        if (LHS.getType() == OperandType.FIELDID && (RHS.getType() == OperandType.VALUE || RHS.getType() == OperandType.FIELDID_CURRENT) && lhsDataType == DataType.CURRENCY && (rhsDataType == DataType.DECIMAL || rhsDataType == DataType.REAL || rhsDataType == DataType.INTEGER)) {
            // Change the operand from a general field read to a currency field read in order to access the functional currency and not just the default currency value
            LHS = new ArithmeticOrRelationalOperand(OperandType.CURRENCY_FLD, (int) LHS.getValue());
        }
        //endregion

        //region Analyse the data types of each operand to ensure the operation is possible
        boolean validOp = isComparable(lhsDataType, rhsDataType);
        // With EQUALS (1) or NOT_EQUALS (6), either side may be NULL.
        if (!validOp && (op == 1 || op == 6) && (lhsDataType == DataType.NULL || rhsDataType == DataType.NULL)) {
            // Check the NULL situation
            validOp = true;
            // at this point we can continue as both operands are compatable data types
        }

        if (validOp) {
            // Return the final populated comparison operation object
            return new RelationalOperationInfo(op, LHS, RHS);
        } else {
            throw new Exception(String.format("Relational Operator '%s' not supported by these data types [%s]", ComparisonExpression.symbolOf(relOp.getOperator()), relOp.toString()));
        }
        //endregion
    }

    /**
     * Build and return the com.bmc.arsys.api.ArithmeticOrRelationalOperand object that the supplied
     *      OperandExpression object represents
     *
     * @param fieldCache        Cache used to validate the form name and field name
     * @param variableCache     Cache used to get the correct field IDs for the value fields
     * @param searchFormName    The name of the form the query will be submitted directly against
     * @param currentFields     A map of the current field values that are required
     * @param tempVariables     The additional temporary variables specified in a field mapping value.
     * @param fieldOrValue    The reference to the current point in the qualification statement expression tree
     * @param variableValues    A running mapping of the field IDs, their values and currency types for later assignment to the filter upon execution
     * @throws Exception
     */
    private static ArithmeticOrRelationalOperand buildOperand(FormCache fieldCache, FormCache variableCache, String searchFormName, Map<String, FormField> currentFields, Map<String, VariableList.Variable> tempVariables, OperandExpression fieldOrValue, Map<BaseServer.FieldValue, String> variableValues) throws Exception {
        switch (fieldOrValue.getOperandType()) {
            case ARITH:
                // Recursively build the arithmetic operand
                return new ArithmeticOrRelationalOperand(buildArithmeticOperation(fieldCache, variableCache, searchFormName, currentFields, tempVariables, fieldOrValue.getArithmetic(), variableValues));
            case FIELD:
                FieldReference qField = fieldOrValue.getField();
                FormField field = fieldCache.getField(searchFormName, qField.getFieldName());
                if (field == null) {
                    throw new Exception(String.format("Field [%s] not found.", qField.getFieldName()));
                }
                // Data type 12 is the type fieldValueType maps to CURRENCY. These fields are read
                // as a currency part with the code USD, matching the USD conversion in
                // setSegmentValue.
                if (field.getDataType() == 12) {
                    // The field ID must parse as an integer. A NumberFormatException here is not
                    // caught.
                    return new ArithmeticOrRelationalOperand(OperandType.CURRENCY_FLD, new CurrencyPartInfo(Integer.parseInt(field.getId()), 4, "USD"));
                } else {
                    // Convert the field name into the form database field ID
                    return new ArithmeticOrRelationalOperand(Integer.parseInt(field.getId()));
                }
            case VALUE:
                // get the value from the 'fieldOrValue' as there is no need to add it to the variableValues as it does not contain a variable
                return new ArithmeticOrRelationalOperand(valueFromOperand(searchFormName, fieldOrValue.getLiteral()));
            case KEYWORD:
                // Convert the Remedy Keyword into the correct Remedy com.bmc.arsys.api API value
                return new ArithmeticOrRelationalOperand(keywordValue(fieldCache, fieldOrValue.getKeyword()));
            // The operand object created here goes into the tree and also becomes the key in
            // variableValues, mapped to the variable name. bindQualificationValues later sets the
            // value on that same object, so the key and the tree node must stay one instance.
            case VARIABLE:
                ArithmeticOrRelationalOperand a1;
                boolean isTempVariable = false;
                // Only lookup-type expressions resolve variables against the current entry. The
                // filter types use the literal already bound into the operand.
                switch (fieldOrValue.getType())
                {
                    case TARGET_FILTER:
                    case SOURCE_FILTER:
                        // get the value from the 'fieldOrValue' as there is no need to add it to the variableValues as it does not contain a variable
                        a1 = new ArithmeticOrRelationalOperand(valueFromOperand(searchFormName, fieldOrValue.getLiteral()));
                        break;
                    case SOURCE_LOOKUP:
                    case TARGET_LOOKUP:
                        // A temp-scope variable needs a non-null tempVariables map. Any other
                        // lookup variable must be present in currentFields.
                        if (fieldOrValue.getVariable().isTempScope()) {
                            // It is a temporary variable mapped from a source value
                            a1 = tempVariableOperand(tempVariables, fieldOrValue.getVariable());
                            isTempVariable = true;
                        } else {
                            // It is a direct reference to a current field value
                            a1 = currentFieldOperand(currentFields, fieldOrValue.getVariable());
                        }
                        break;
                    default:
                        throw new Exception("Expression does not support Variables");
                }
                // Add the items details to the variable values mapping object with the current value operand object
                variableValues.put(new BaseServer.FieldValue(a1, fieldOrValue.getVariable().getDataType(), isTempVariable), fieldOrValue.getVariableName());
                // Return the generated operation
                return a1;
            default:
                throw new Exception("Invalid Relational Operand Type");
        }
    }

    /**
     * Build a Remedy ArithmeticOperationInfo object
     *
     * @param fieldCache        Cache used to validate the form name and field name
     * @param variableCache     Cache used to get the correct field IDs for the value fields
     * @param searchFormName    The name of the form the query will be submitted directly against
     * @param currentFields     A map of the current field values that are required
     * @param tempVariables     The additional temporary variables specified in a field mapping value.
     * @param arith             The reference to the current point in the comparison expression tree
     * @param variableValues    A running mapping of the field IDs and their values for later assignment to the filter upon execution
     * @throws Exception
     */
    private static ArithmeticOperationInfo buildArithmeticOperation(FormCache fieldCache, FormCache variableCache, String searchFormName, Map<String, FormField> currentFields, Map<String, VariableList.Variable> tempVariables, ArithmeticExpression2 arith, Map<BaseServer.FieldValue, String> variableValues) throws Exception {
        // Arithmetic codes: PLUS 1, MINUS 2, MULTIPLY 3, DIVIDE 4, MOD 5.
        int op;
        switch (arith.getOperator()) {
            case PLUS:
                op = 1;
                break;
            case MINUS:
                op = 2;
                break;
            case MULTIPLY:
                op = 3;
                break;
            case DIVIDE:
                op = 4;
                break;
            case MOD:
                op = 5;
                break;
            default:
                throw new Exception("Invalid or Unsupported Arithmatic operation");
        }
        // Both sides go through buildOperand, so nested arithmetic and variables are handled the
        // same way here as in comparisons.
        ArithmeticOrRelationalOperand LHSOperand = buildOperand(fieldCache, variableCache, searchFormName, currentFields, tempVariables, arith.getLeft(), variableValues);
        ArithmeticOrRelationalOperand RHSOperand = buildOperand(fieldCache, variableCache, searchFormName, currentFields, tempVariables, arith.getRight(), variableValues);
        // Return Remedy object here.
        return new ArithmeticOperationInfo(op, LHSOperand, RHSOperand);
    }

    /**
     * Generate the correct com.bmc.arsys.api.ArithmeticOrRelationalOperand for the supplied Current Field value
     *
     * @param currentFields     A map of the current field values that are required for reference
     * @param variable          The reference to the text name of the required field
     * @return Now populated ArithmeticOrRelationalOperand representing the current field name
     * @throws Exception
     */
    private static ArithmeticOrRelationalOperand currentFieldOperand(Map<String, FormField> currentFields, Variable variable) throws Exception {
        FormField field = currentFields.get(variable.getName());
        if (field == null) {
            throw new Exception(String.format("Current Field [%s] not found or invalid.", variable.getName()));
        } else {
            // This default is kept only when the ID does not parse. In that case a currency field
            // also falls through to a plain FIELDID_CURRENT operand, because the currency check
            // sits after the parse.
            int fieldID = 9999999; // Default field ID
            try {
                fieldID = Integer.parseInt(field.getId());
                if (field.getDataType() == 12) {
                    return new ArithmeticOrRelationalOperand(OperandType.CURRENCY_FLD_CURRENT, fieldID);
                }
            } catch (NumberFormatException ignore) {}

            return new ArithmeticOrRelationalOperand(OperandType.FIELDID_CURRENT, fieldID);
        }
    }

    /**
     * Generate the correct com.bmc.arsys.api.ArithmeticOrRelationalOperand for the supplied temporary variable
     *
     * @param tempVariables     The additional temporary variables specified in a field mapping value.
     * @param variable          The reference to the text name of the required field
     * @return Now populated ArithmeticOrRelationalOperand representing the current field name
     * @throws Exception
     */
    private static ArithmeticOrRelationalOperand tempVariableOperand(Map<String, VariableList.Variable> tempVariables, Variable variable) throws Exception {
        VariableList.Variable var = tempVariables.get(variable.getName());
        if (var == null) {
            throw new Exception(String.format("Temporary variable [%s] not found or invalid.", variable.getName()));
        } else {
            int fieldID = 9999999; // Default field ID

            // A temporary variable always gets this fixed ID. Its real value reaches the operand
            // later through bindQualificationValues.
            return new ArithmeticOrRelationalOperand(OperandType.FIELDID_CURRENT, fieldID);
        }
    }

    /**
     * Extract the com.bmc.arsys.api.Value object that corresponds to the
     * contents of the com.bmc.arsys.api.ArithmeticOrRelationalOperand object
     *
     * @param formName        The name of the form being searched
     * @param value           The supplied Value3 object
     * @return A BMC Value object populated from the supplied expression value
     * @throws Exception
     */
    private static Value valueFromOperand(String formName, Value3 value) throws Exception {
        // A missing literal or a NULL-typed literal gives an empty Value, the same as an explicit
        // NULL.
        if (value != null && value.getDataType() != AssignmentExpression.DataType2.NULL) {
            switch (value.getDataType()) {
                case DECIMAL:
                    return new Value(value.getDecimal());
                case INTEGER:
                    // Should the integer be checked for having a AR Server ENUM data type or have the various temporal keywords assigned
                    return new Value(value.getInteger());
                case STRING:
                    return new Value(value.getString());
                case TIMESTAMP:
                    // Milliseconds become whole seconds by integer division, so 90,500 ms becomes
                    // 90 s and the remainder is dropped.
                    Timestamp t = new Timestamp(value.getTimestampMillis()/1000);
                    return new Value(t);
                case DATE:
                    // 2440588 is the Julian day number of 1-Jan-1970
                    return new Value(new DateInfo((int) value.getDate().toEpochDay() + AppConstants.JULIAN_DAY_OFFSET));
                case TIME:
                    // The time of day is taken in the JVM's default zone, so the result depends on
                    // that zone. For example, 3,600,000 ms in a UTC zone gives 01:00, which is
                    // 3600 s.
                    return new Value(new Time(Instant.ofEpochMilli(value.getTimeMillis()).atZone(ZoneId.systemDefault()).toLocalTime().toSecondOfDay()));
                case BOOLEAN:
                    // "true", "yes" and "1" give 1, and "false", "no" and "0" give 0, in any case.
                    // Any other text gives an empty Value.
                    if (value.getString().equalsIgnoreCase("true") || value.getString().equalsIgnoreCase("yes") || value.getString().equalsIgnoreCase("1")) {
                        return new Value(1);
                    } else if (value.getString().equalsIgnoreCase("false") || value.getString().equalsIgnoreCase("no") || value.getString().equalsIgnoreCase("0")) {
                        return new Value(0);
                    } else {
                        return new Value();
                    }
                case NULL:
                default:
                    return new Value();
            }
        } else {
            return new Value();
        }
    }

    /**
     * Extract the equivalent Remedy Keyword value from this keyword
     *
     * @param fieldCache Form cache
     * @param keyword   The supplied expression keyword object
     * @return A BMC Value object populated with the Remedy Keywords value
     * @throws Exception
     */
    private static Value keywordValue(FormCache fieldCache, Keyword2 keyword) throws Exception {
        // TRUE and FALSE become the integers 1 and 0, matching how boolean literals are sent.
        switch (keyword.getKeywordType()) {
            case NULL:
                return new Value();
            case TIMESTAMP:
                return new Value(Keyword.AR_KEYWORD_TIMESTAMP);
            case DATE:
                return new Value(Keyword.AR_KEYWORD_DATE_ONLY);
            case TIME:
                return new Value(Keyword.AR_KEYWORD_TIME_ONLY);
            case TRUE:
                return new Value(1);
            case FALSE:
                return new Value(0);
            default:
                throw new Exception(String.format("Keyword '%s' not supported", keyword.getKeywordType().name()));
        }
    }

    /**
     * Analyze the database field to find it's underlying data type for later comparison against the
     * data type of value it is compared to.
     *
     * @param fieldCache    Form Cache used to determine the current data type of the field
     * @param formName      The name of the form being searched or modified
     * @param operand       The operand to try and determine the data type of
     * @return The determined data type of the supplied operand
     * @throws Exception
     */
    private static DataType operandDataType(FormCache fieldCache, FormCache variableCache, String formName, OperandExpression operand) throws Exception {
        switch (operand.getOperandType()) {
            case ARITH:
                return arithmeticDataType(fieldCache, variableCache, formName, operand.getArithmetic());
            case FIELD:
                FormField f1 = fieldCache.getField(formName, operand.getField().getFieldName());
                if (f1 == null) {
                    throw new Exception("Field Not Found");
                }
                // The field's numeric type comes from the cache and is turned into the API
                // DataType.
                return DataType.toDataType(f1.getDataType());
            case VALUE:
            case VARIABLE:
                // A VARIABLE operand is typed from its bound literal. An unbound variable reads as
                // NULL and passes every comparison check.
                if (operand.getLiteral() == null) {
                    return DataType.NULL;
                }
                // Literal types map onto API types under different names. DECIMAL becomes REAL,
                // TIMESTAMP becomes TIME, TIME becomes TIME_OF_DAY, and BOOLEAN becomes INTEGER.
                switch (operand.getLiteral().getDataType()) {
                    case DECIMAL:
                        return DataType.REAL;
                    case INTEGER:
                        return DataType.INTEGER;
                    case STRING:
                        return DataType.CHAR;
                    case BOOLEAN:
                        return DataType.INTEGER;
                    case TIMESTAMP:
                        return DataType.TIME;
                    case DATE:
                        return DataType.DATE;
                    case TIME:
                        return DataType.TIME_OF_DAY;
                    case NULL:
                        return DataType.NULL;
                    case CURRENCY:
                        return DataType.CURRENCY;
                    default:
                        throw new Exception("Data Type of value not supported");
                }
            case KEYWORD:
                switch (operand.getKeyword().getKeywordType()) {
                    case DATE:
                        return DataType.DATE;
                    case TIMESTAMP:
                        return DataType.TIME;
                    case TRUE:
                    case FALSE:
                        return DataType.INTEGER;
                    case NULL:
                        return DataType.NULL;
                    default:
                        throw new Exception("Unable to identify data type. Keyword not supported");
                }
            default:
                throw new Exception("Unable to identify data type. Unrecognised operand type");
        }
    }

    /**
     * Calculate the final data type created by the supplied arithmetic expression.
     *
     * @param fieldCache    Form Cache used to determine the current data type of the field
     * @param formName      The name of the form being searched or modified
     * @param arith         The arithmetic expression to try and determine the data type of
     * @return The determined data type of the supplied expression
     * @throws Exception
     */
    private static DataType arithmeticDataType(FormCache fieldCache, FormCache variableCache, String formName, ArithmeticExpression2 arith) throws Exception {
        DataType lhsDataType = operandDataType(fieldCache, variableCache, formName, arith.getLeft());
        DataType rhsDataType = operandDataType(fieldCache, variableCache, formName, arith.getRight());
        DataType dt;
        // The helper order sets precedence. For PLUS, INTEGER + DATE gives DATE before any numeric
        // rule is tried, and CHAR + ENUM gives ENUM before string concatenation is considered.
        switch (arith.getOperator()) {
            //region Add = LHS + RHS (commutative)
            case PLUS:
                // TIMESTAMP or DATE overrides any number used
                dt = temporalResultType(lhsDataType, rhsDataType);
                if (dt != null) return dt;

                // Special case for Included ENUM types
                dt = integerEnumType(lhsDataType, rhsDataType);
                if (dt != null) return dt;

                dt = charEnumType(lhsDataType, rhsDataType);
                if (dt != null) return dt;

                dt = stringConcatType(lhsDataType, rhsDataType);
                if (dt != null) return dt;

                // Now that temporal possibilities have been handled we can continue
                dt = numericResultType(lhsDataType, rhsDataType);
                if (dt != null) return dt;
            break;
            //endregion
            //region SUB = LHS - RHS (not-commutative)
            case MINUS:
                // Special case for temporal types with integer day shifting
                dt = temporalResultType(lhsDataType, rhsDataType);
                // MINUS has no CHAR rules, so subtracting text throws below.
                if (dt != null) return dt;

                // Special case for Included ENUM types
                dt = integerEnumType(lhsDataType, rhsDataType);
                if (dt != null) return dt;

                // Now that temporal possibilities have been handled we can continue
                dt = numericResultType(lhsDataType, rhsDataType);
                if (dt != null) return dt;
            break;
            //endregion
            //region MUL / DIV = LHS * RHS (commutative)
            case MULTIPLY:
            case DIVIDE:
                // Numeric types only
                dt = numericResultType(lhsDataType, rhsDataType);
                if (dt != null) return dt;
            break;
            //endregion
            //region MOD = LHS % RHS (NOT commutative and INTEGER fields only)
            case MOD:
                // MOD accepts only INTEGER with INTEGER. REAL or DECIMAL operands throw.
                if ((lhsDataType == DataType.INTEGER && rhsDataType == DataType.INTEGER)) {
                    return DataType.INTEGER;
                }
            break;
            //endregion
        }
        // Invalid data type combination
        throw new Exception(String.format("Arithmatical operation '%s' not valid between these two data types", ArithmeticExpression2.symbolOf(arith.getOperator())));
    }

    /**
     * Calculate the final data type created by the two supplied data types for a temporal date / time type operation.
     * Only the Addition and Subtraction operations can be performed.
     *
     * @param lhsDataType   The left hand operand data type to be used for the calculation
     * @param rhsDataType   The right hand operand data type to be used for the calculation
     * @return The date/time data type that would return given the two supplied data types.
     *         If this is not a temporal operation to null is returned
     */
    private static DataType temporalResultType(DataType lhsDataType, DataType rhsDataType) {
        // Only an INTEGER with a date or time type counts here. DATE with DATE, or DATE with TIME,
        // gives null.
        if (lhsDataType == DataType.INTEGER && (rhsDataType == DataType.DATE || rhsDataType == DataType.TIME || rhsDataType == DataType.TIME_OF_DAY)) {
            return rhsDataType;
        } else if (rhsDataType == DataType.INTEGER && (lhsDataType == DataType.DATE || lhsDataType == DataType.TIME || lhsDataType == DataType.TIME_OF_DAY)) {
            return lhsDataType;
        }
        return null;
    }

    /**
     * Calculate the final data type created by the two supplied data types for a temporal date / time type operation.
     * Only the Addition operations can be performed for character strings and date or time types.
     *
     * @param lhsDataType   The left hand operand data type to be used for the calculation
     * @param rhsDataType   The right hand operand data type to be used for the calculation
     * @return The date/time data type that would return given the two supplied data types.
     *         If this is not a temporal operation to null is returned
     */
    private static DataType charTemporalType(DataType lhsDataType, DataType rhsDataType) {
        if (lhsDataType == DataType.CHAR && (rhsDataType == DataType.DATE || rhsDataType == DataType.TIME || rhsDataType == DataType.TIME_OF_DAY)) {
            return lhsDataType;
        } else if (rhsDataType == DataType.CHAR && (lhsDataType == DataType.DATE || lhsDataType == DataType.TIME || lhsDataType == DataType.TIME_OF_DAY)) {
            return rhsDataType;
        }
        return null;
    }

    /**
     * Calculate the final data type created by the two supplied data types for an integer ENUM type operation.
     * Only the Addition operation can be performed.
     *
     * @param lhsDataType   The left hand operand data type to be used for the calculation
     * @param rhsDataType   The right hand operand data type to be used for the calculation
     * @return The resulting data type that would return given the two supplied data types.
     *         If this is not a valid operation to null is returned
     */
    private static DataType integerEnumType(DataType lhsDataType, DataType rhsDataType) {
        // INTEGER with ENUM in either order gives ENUM. This is what allows a converted enum label
        // to be compared with an enum field.
        if (lhsDataType == DataType.INTEGER && rhsDataType == DataType.ENUM) {
            return DataType.ENUM;
        } else if (rhsDataType == DataType.INTEGER && lhsDataType == DataType.ENUM) {
            return DataType.ENUM;
        }
        return null;
    }

    /**
     * Calculate the final data type created by the two supplied data types for an character ENUM type operation.
     * Only the Addition operation can be performed.
     *
     * @param lhsDataType   The left hand operand data type to be used for the calculation
     * @param rhsDataType   The right hand operand data type to be used for the calculation
     * @return The resulting data type that would result given the two supplied data types.
     *         If this is not a valid operation to null is returned
     */
    private static DataType charEnumType(DataType lhsDataType, DataType rhsDataType) {
        if (lhsDataType == DataType.CHAR && rhsDataType == DataType.ENUM) {
            return DataType.ENUM;
        } else if (rhsDataType == DataType.CHAR && lhsDataType == DataType.ENUM) {
            return DataType.ENUM;
        }
        return null;
    }

    /**
     * Calculate the final data type created by the two supplied data types for a numeric type operation.
     *
     * @param lhsDataType   The left hand operand data type to be used for the calculation
     * @param rhsDataType   The right hand operand data type to be used for the calculation
     * @return The numeric data type that would return given the two supplied data types.
     *         If this is not a numeric operation to null is returned
     */
    private static DataType numericResultType(DataType lhsDataType, DataType rhsDataType) {
        // Check precedence Integer < Real < Decimal
        // Check each LHS with the permitted RHS types
        if (lhsDataType == DataType.INTEGER && (rhsDataType == DataType.INTEGER || rhsDataType == DataType.REAL || rhsDataType == DataType.DECIMAL)) {
            // INTEGER on the left takes the right type, so INTEGER with DECIMAL gives DECIMAL.
            return rhsDataType;
        } else if (lhsDataType == DataType.REAL && (rhsDataType == DataType.INTEGER || rhsDataType == DataType.REAL || rhsDataType == DataType.DECIMAL)) {
            return DataType.REAL;
        } else if (lhsDataType == DataType.DECIMAL && (rhsDataType == DataType.INTEGER || rhsDataType == DataType.REAL)) {
            // DECIMAL with INTEGER or REAL on the right gives REAL. Only DECIMAL with DECIMAL
            // stays DECIMAL.
            return DataType.REAL;
        } else if (lhsDataType == DataType.DECIMAL && rhsDataType == DataType.DECIMAL) {
            return DataType.DECIMAL;
        }
        // Check each RHS with the permitted LHS types
        if (rhsDataType == DataType.INTEGER && (lhsDataType == DataType.INTEGER || lhsDataType == DataType.REAL || lhsDataType == DataType.DECIMAL)) {
            return lhsDataType;
        } else if (rhsDataType == DataType.REAL && (lhsDataType == DataType.INTEGER || lhsDataType == DataType.REAL || lhsDataType == DataType.DECIMAL)) {
            return DataType.REAL;
        } else if (rhsDataType == DataType.DECIMAL && (lhsDataType == DataType.INTEGER || lhsDataType == DataType.REAL)) {
            return DataType.REAL;
        }
        // CURRENCY is TREATED LIKE A KIND OF DOUBLE AND WILL OVERRIDE ANY OTHER NUMERIC DATA TYPE
        // Check each RHS with the permitted LHS types
        else if (rhsDataType == DataType.CURRENCY && (lhsDataType == DataType.INTEGER || lhsDataType == DataType.REAL || lhsDataType == DataType.DECIMAL || lhsDataType == DataType.CURRENCY) ) {
            // CURRENCY is checked only after every non-currency numeric pair has failed. Any
            // numeric type with CURRENCY gives CURRENCY.
            return DataType.CURRENCY;
        }
        // Check each LHS with the permitted RHS types
        else if (lhsDataType == DataType.CURRENCY && (rhsDataType == DataType.INTEGER || rhsDataType == DataType.REAL || rhsDataType == DataType.DECIMAL || rhsDataType == DataType.CURRENCY) ) {
            return DataType.CURRENCY;
        }
        return null;
    }

    /**
     * Calculate the final data type created by the two supplied data types for a character arithmetic ADD type operation.
     *
     * @param lhsDataType   The left hand operand data type to be used for the calculation
     * @param rhsDataType   The right hand operand data type to be used for the calculation
     * @return The Character data type that would return given the two supplied data types.
     *         If this is not a valid operation to null is returned
     */
    private static DataType stringConcatType(DataType lhsDataType, DataType rhsDataType) {
        // Check precedence Character < Diary
        // Check each LHS with the permitted RHS types
        if (lhsDataType == DataType.CHAR && (rhsDataType == DataType.CHAR || rhsDataType == DataType.DIARY)) {
            // Worked cases: CHAR + CHAR gives CHAR, CHAR + DIARY gives DIARY, and DIARY + CHAR
            // gives DIARY. DIARY + DIARY gives null.
            return rhsDataType;
        } else if (rhsDataType == DataType.CHAR && (lhsDataType == DataType.CHAR || lhsDataType == DataType.DIARY)) {
            return lhsDataType;
        }
        return null;
    }

    /**
     * Determine if the two operands are of a comparible data type
     *
     * @param lhsDataType   The left hand operand data type to be used for the comparison
     * @param rhsDataType   The right hand operand data type to be used for the comparison
     * @return true if the two data types can be directly compared
     */
    private static boolean isComparable(DataType lhsDataType, DataType rhsDataType) {
        // Used only for relational comparisons. A CHAR against an ENUM fails here unless the label
        // was converted to INTEGER earlier in buildRelationalOperation.
        DataType dt;

        // If either operand is NULL then return true
        if (lhsDataType == DataType.NULL || rhsDataType == DataType.NULL) {
            return true;
        }
        // If both data types are the same then they can be compared
        // Do this explicitly avoiding the possibility of being caught out by any of the various compare *Int types
        else if (lhsDataType == rhsDataType) {
            // Identical types are always comparable, including CHAR with CHAR and ENUM with ENUM.
            return true;
        } else {

            // The numeric rules also accept CURRENCY paired with INTEGER, REAL, DECIMAL or
            // CURRENCY.
            dt = numericResultType(lhsDataType, rhsDataType);
            if (dt != null) {
                return true;
            }

            // Check thr temporal date / time types
            dt = temporalResultType(lhsDataType, rhsDataType);
            if (dt != null) {
                return true;
            }

            // Check for integer enums types
            dt = integerEnumType(lhsDataType, rhsDataType);
            if (dt != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks to confirm that the supplied value is a valid ENUM label for this field
     *
     * @param cache     The form cache used to look up form and field meta data
     * @param formName  The name of the current search or modification form
     * @param fieldName The name of the enum field to test against
     * @param value     The value being tested
     * @return true if the value is recognized as a label for that ENUM field
     */
    private static boolean isValidEnumValue(FormCache cache, String formName, String fieldName, Value3 value) throws Exception {
        return cache.hasFieldValue(formName, fieldName, value.getString());
    }

    //endregion

    //region Utility Functions

    /**
     * Parse the supplied qualification text string into a Query object.
     *
     * @param cache     The reference to the initialized Form cache to check with and add to when necessary
     * @param variableValues    A mapping of variable names to the raw value as a string
     * @param formName          The name of the form to use when parsing and validtaing the query
     * @param strQual           The full search qualification text
     * @throws Exception
     */
    static BaseServer.QualificationResult buildSearchQualification(FormCache cache, Map<String, VariableProperty> variableValues, String formName, String strQual) throws Exception {
        // The query is parsed as a SOURCE_FILTER and bound first, so operandDataType can read the
        // variable literals.
        Query qual = new Query(Expression.ExpressionType.SOURCE_FILTER, strQual);
        qual.bindVars(variableValues);
        // currentFields and tempVariables are null here. Only the SOURCE_FILTER and TARGET_FILTER
        // branch of buildOperand avoids reading them.
        BaseServer.QualificationResult remQualObject = buildQualification(cache, cache, formName, null, null, qual);
        // Binding must follow buildQualification, because it walks the valueMap that
        // buildQualification filled.
        bindQualificationValues((RemedyServer) cache.getServer(), remQualObject, variableValues);
        // The formatted text is used only for the detail log below.
        strQual = ((RemedyServer) cache.getServer()).formatQualification(formName, (QualifierInfo) remQualObject.serverQualifier);
        // Check if logging is enabled
        if (cache.getLogger().isDetailEnabled()) {
            cache.getLogger().logFormat(app.connection.Logger.Level.DETAIL, "Create Remedy Qualification: %s", strQual);
        }
        return remQualObject;
    }

    /**
     * Generate a Remedy object for checking for row existence in duplicate situations.
     *
     * @param values    The values to compare each field against
     * @param fieldIDs  The IDs of the fields to compare
     * @return A QualifierInfo object that can be used directly in a Remedy search
     */
    protected static QualifierInfo buildEqualityQualifier(FormCache cache, FieldValue[] values, int[] fieldIDs) {
        // For each of the specified values create a row identity EQUAL qualification and then bind
        QualifierInfo finalQual = new QualifierInfo(1, null, null);
        // Builds a right-nested AND chain. For three IDs the result is AND(c0, AND(c1, c2)).
        // values must have at least as many entries as fieldIDs.
        QualifierInfo qualPart = finalQual;
        QualifierInfo parentPart = null;

        for (int i=0; i<fieldIDs.length; i++) {
            // Create new comparison between the current field and the specified value
            QualifierInfo comparison = new QualifierInfo(new RelationalOperationInfo(1, new ArithmeticOrRelationalOperand(fieldIDs[i]), new ArithmeticOrRelationalOperand((Value) values[i].value)));
            // Every comparison except the last takes the left slot of the current AND. A fresh
            // placeholder AND is then hung on the right.
            if (i < fieldIDs.length-1) {
                qualPart.setLeftOperand(comparison);
                qualPart.setRightOperand(new QualifierInfo(1, null, null));
            } else if (parentPart == null) {
                // Only one comparison so no AND is needed
                finalQual = comparison;
            } else {
                // The last comparison completes the previous AND
                parentPart.setRightOperand(comparison);
            }
            // Now move to the right side of the current qualifier
            parentPart = qualPart;
            // With no field IDs the loop never runs, and the returned AND has both operands null.
            qualPart = qualPart.getRightOperand();
        }

        return finalQual;
    }

    /**
     * Parse the supplied full qualification text string into an expression tree and store in the supplied Mapping definition
     *
     * @param sourceCache       The reference to the initialized Form cache to check with and add to when necessary (source data form)
     * @param targetCache       The reference to the initialized Form cache to check with and add to when necessary (target data form)
     * @param searchFormName    The name of the form that the query will be submitted directly against
     * @param dmd               The reference to the mapping definition object
     * @param isTargetQuery     If the query term is being applied to the target form
     * @param strQual           The full search qualification text
     * @throws Exception
     */
    public static BaseServer.QualificationResult buildLookupQualification(FormCache sourceCache, FormCache targetCache, String searchFormName, DataMappingDefinition dmd, boolean isTargetQuery, String strQual) throws Exception {
        // The query type follows the form being searched, while the variable scope comes from the
        // query text. The two are chosen separately below.
        Query qual = new Query(!isTargetQuery ? Expression.ExpressionType.SOURCE_LOOKUP : Expression.ExpressionType.TARGET_LOOKUP, strQual);

        FormCache tempVariableCache = targetCache;
        FormCache fieldCache;
        if (isTargetQuery) {
            fieldCache = targetCache;
        } else {
            fieldCache = sourceCache;
        }
        // Determine which field mapping the variables refer to
        FormCache currentValueCache;
        if (qual.getScope() == Expression.ExpressionScope.TARGET) {
            currentValueCache = targetCache;
        } else {
            currentValueCache = sourceCache;
        }

        // Return the correct Form field map for the time of query (source or target)
        Map<String, FormField> currentFieldMap;
        // A target query that does not reference source scope sees only the mapped target fields.
        // Every other case sees all source form fields.
        if (isTargetQuery && qual.getScope() != Expression.ExpressionScope.SOURCE) {
            // Target field mapping cache
            currentFieldMap = dmd.getTargetFormObject().getFieldsByName(dmd.getFieldMappings().getTargetFieldNames());
        } else {
            currentFieldMap = dmd.getSourceFormObject().getAllFields();
        }

        // Resolve the current values
        VariableList vList = currentValueCache.getServer().resolveVariables(currentFieldMap, qual);
        // Add all the temporary variables extracted from the current field query definitions.
        Map<String, VariableList.Variable> tempVariables = dmd.getVariableMap();
        // Temp variables are added so their values appear in the property map used for binding.
        vList.addVariables(tempVariables.values());
        // Get all the final property values
        Map<String, VariableProperty> variableValues = vList.getPropertyMap();

        // Bind the variables within the qualification to these values
        applyVariableValues(variableValues, qual);

        // applyVariableValues must run first, because operandDataType types variables from their
        // bound literals.
        BaseServer.QualificationResult serverQualObject = buildQualification(fieldCache, currentValueCache, searchFormName, currentFieldMap, tempVariables, qual);
        // Values are set on the operands recorded during the build, and those operands are already
        // in the returned qualifier.
        bindQualificationValues(fieldCache.getServer(), serverQualObject, variableValues);
        strQual = ((RemedyServer) fieldCache.getServer()).formatQualification(searchFormName, (QualifierInfo) serverQualObject.serverQualifier);

        if (fieldCache.getLogger().isDetailEnabled()) {
            fieldCache.getLogger().logFormat(app.connection.Logger.Level.DETAIL, "Create Remedy Lookup Query: %s", strQual);
        }

        return serverQualObject;
    }

    /**
     * Parse the supplied full qualification text string into an expression tree and store in the supplied Mapping definition
     *
     * @param sourceCache       The reference to the initialized Form cache to check with and add to when necessary (source data form)
     * @param targetCache       The reference to the initialized Form cache to check with and add to when necessary (target data form)
     * @param searchFormName    The name of the form that the query will be submitted directly against
     * @param isTargetQuery     If the query term is being applied to the target form
     * @param strQual           The full search qualification text
     * @throws Exception
     */
    public static BaseServer.QualificationResult buildSimpleLookupQualification(FormCache sourceCache, FormCache targetCache, String searchFormName, boolean isTargetQuery, String strQual) throws Exception {
        Query qual = new Query(!isTargetQuery ? Expression.ExpressionType.SOURCE_LOOKUP : Expression.ExpressionType.TARGET_LOOKUP, strQual);

        FormCache fieldCache;
        if (isTargetQuery) {
            fieldCache = targetCache;
        } else {
            fieldCache = sourceCache;
        }
        // Determine which field mapping the variables refer to
        FormCache currentValueCache;
        if (qual.getScope() == Expression.ExpressionScope.TARGET) {
            currentValueCache = targetCache;
        } else {
            currentValueCache = sourceCache;
        }

        // Return the correct Form field map for the time of query (source or target)
        Map<String, FormField> currentFieldMap = currentValueCache.getForm(searchFormName).getAllFields();

        // Resolve the current values
        VariableList vList = currentValueCache.getServer().resolveVariables(currentFieldMap, qual);
        // Get all the final property values
        Map<String, VariableProperty> variableValues = vList.getPropertyMap();

        // Bind the variables within the qualification to these values
        applyVariableValues(variableValues, qual);

        // No temporary variables are passed. Current fields come from the search form in the cache
        // chosen by scope.
        BaseServer.QualificationResult serverQualObject = buildQualification(fieldCache, currentValueCache, searchFormName, currentFieldMap, null, qual);
        bindQualificationValues(fieldCache.getServer(), serverQualObject, variableValues);
        strQual = ((RemedyServer) fieldCache.getServer()).formatQualification(searchFormName, (QualifierInfo) serverQualObject.serverQualifier);

        if (fieldCache.getLogger().isDetailEnabled()) {
            fieldCache.getLogger().logFormat(app.connection.Logger.Level.DETAIL, "Create Remedy Lookup Query: %s", strQual);
        }

        return serverQualObject;
    }

    /**
     * Apply the variable values captured from the Current Value when this type of query is allowed.
     *
     * @param variableValues    Mapping of the variable names and Current Entry field values
     * @param qual              The full qualification object
     * @throws Exception
     */
    private static void applyVariableValues(Map<String, VariableProperty> variableValues, Query qual) throws Exception {
        // Bind the variables within the qualification to these values
        try {
            // An unbound variable is an error only for lookup queries. Other query types carry on
            // with whatever was bound.
            qual.bindVars(variableValues);
        } catch (VariableException ex) {
            switch (qual.getType())
            {
                case SOURCE_LOOKUP:
                case TARGET_LOOKUP:
                    throw new Exception(String.format("Variable %s does not exist or has not been mapped.", ex.variable.getName()));
                default:
                    break;
            }
        }
    }

    /**
     * Convert the supplied Enum label into a number the Remedy server will understand
     *     using the AR Server field metadata.
     *
     * @param cache  The Form cache used to look up the form meta data
     * @param formName      The name of the form currently being processed
     * @param fieldName     The name of the database field to look up the label for
     * @param sourceValue   The ENUM string label to find the corresponding number for
     * @return A Value object representing the Remedy ENUM value for the supplied text label
     * @throws Exception
     */
    public static Value resolveEnumValue(FormCache cache, String formName, String fieldName, Value sourceValue) throws Exception {

        // If the lookup returns null, Integer.parseInt throws NumberFormatException.
        String strValue = cache.getFieldValueForLabel(formName, fieldName, sourceValue.toString());
        int value = Integer.parseInt(strValue);
        return new Value(value);
    }

    /**
     * Convert the supplied value to the specified Remedy data type
     *
     * @param sourceValue       The value to be recasted
     * @param targetDataType    The required data type
     * @throws Exception
     */
    public static Value convertToDataType(Value sourceValue, DataType targetDataType) throws Exception {
        String strDateType = "";
        // These labels are used only in error messages. 7, 13 and 14 are the timestamp, date and
        // time types, as in fieldValueType.
        switch (targetDataType.toInt()) {
            case 7:
                strDateType = "Date/Time";
                break;
            case 13:
                strDateType = "Date";
                break;
            case 14:
                strDateType = "Time";
                break;
        }
        // Only integer (2) and string (4) sources are converted. Any other source type, or a
        // target other than 7, 13 or 14, is returned unchanged.
        switch (sourceValue.getDataType().toInt()) {
            case 2:
                try {
                    switch (targetDataType.toInt()) {
                        case 7:
                            // An integer source is passed to the target type's constructor
                            // unchanged. The caller must already supply the numeric form that type
                            // expects.
                            Timestamp timestamp = new Timestamp(sourceValue.getIntValue());
                            return new Value(timestamp);
                        case 13:
                            DateInfo date = new DateInfo(sourceValue.getIntValue());
                            return new Value(date);
                        case 14:
                            Time time = new Time(sourceValue.getIntValue());
                            return new Value(time);
                        default:
                            return sourceValue;
                    }
                } catch (Exception ex) {
                    throw new Exception(String.format("Unable to convert the numeric value into a %s.", strDateType));
                }
            case 4:
                String formatUsed = null;
                try {
                    switch (targetDataType.toInt()) {
                        case 7:
                            formatUsed = BaseServer.dateTimeFormat.toPattern();
                            // The date/time form uses BaseServer.dateTimeFormat. The date and time
                            // forms parse ISO text.
                            Date d = BaseServer.dateTimeFormat.parse(sourceValue.toString());
                            Timestamp timestamp = new Timestamp(d);
                            return new Value(timestamp);
                        case 13:
                            formatUsed = BaseServer.dateOnlyFormat.toPattern();
                            LocalDate dt = LocalDate.parse(sourceValue.toString(), DateTimeFormatter.ISO_DATE);
                            // 2440588 is the Julian day number of 1-Jan-1970
                            int days = (int) dt.toEpochDay() + AppConstants.JULIAN_DAY_OFFSET;
                            DateInfo date = new DateInfo(days);
                            return new Value(date);
                        case 14:
                            formatUsed = BaseServer.timeOnlyFormat.toPattern();
                            // Worked example: "01:02:03" gives (1 × 60 + 2) × 60 + 3 = 3723
                            // seconds.
                            LocalTime t = LocalTime.parse(sourceValue.toString(), DateTimeFormatter.ISO_TIME);
                            int seconds = (t.getHour() * 60 + t.getMinute()) * 60 + t.getSecond();
                            Time time = new Time(seconds);
                            return new Value(time);
                        default:
                            return sourceValue;
                    }
                } catch (ParseException ex) {
                    throw new Exception(String.format("Unable to convert the string value '%s' into a %s using format %s.", sourceValue.toString(), strDateType, formatUsed));
                }
            default:
                return sourceValue;
        }
    }

    /**
     * Return the correct storage data type for the supplied field's data type
     *
     * @param formName      The name of the form currently being processed
     * @param field         The form field being processed
     * @return  The data type of the field represented as the expression data type
     */
    public static AssignmentExpression.DataType2 fieldValueType(String formName, FormField field) {
        // Data types 2 and 6 read as INTEGER, 3 and 10 as DECIMAL, and 12 as CURRENCY. Any type
        // not listed, including 4 and 5, reads as STRING.
        switch (field.getDataType()) {
            case 2:
                return AssignmentExpression.DataType2.INTEGER;
            case 3:
                return AssignmentExpression.DataType2.DECIMAL;
            case 10:
                return AssignmentExpression.DataType2.DECIMAL;
            case 6:
                return AssignmentExpression.DataType2.INTEGER;
            case 7:
                return AssignmentExpression.DataType2.TIMESTAMP;
            case 13:
                return AssignmentExpression.DataType2.DATE;
            case 14:
                return AssignmentExpression.DataType2.TIME;
            case 12:
                return AssignmentExpression.DataType2.CURRENCY;
            default:
                return AssignmentExpression.DataType2.STRING;
        }
    }

    /**
     * Change the numeric type ID when the updating a target field where the value needs to be optimised for a lower type
     * For example, setting a value in an integer field but the value within it is natively perceived as an INTEGER but it
     *      may easily fit within the target field type. This issue is to be overcome by allowing the type to be compressed.
     *
     * @param type      The numeric type id
     * @param dataType  The target datatype for this value
     * @return The correct target type ID or the unchanged one if not adjusted.
     */
    public static int targetTypeId(AssignmentExpression.DataType2 type, int dataType) {
        // An INTEGER value keeps type 6 when the target is 6, and a DECIMAL keeps 10 when the
        // target is 10. A STRING keeps 5 or 12. For example, (STRING, 12) gives 12 and (STRING, 7)
        // gives 4.
        switch(type) {
            case INTEGER:
                // Convert numbers into enums as they are a form of enum
                if (dataType == 6) {
                    return 6;
                } else {
                    return 2;
                }
            case DECIMAL:
                if (dataType == 10) {
                    return 10;
                } else {
                    return 3;
                }
            case STRING:
                switch (dataType) {
                    case 5:
                    case 12:
                        return dataType;
                    default:
                        return 4;
                }
            case TIMESTAMP:
                return 7;
            case DATE:
                return 13;
            case TIME:
                return 14;
            case CURRENCY:
                return 12;
            default:
                return 0;
        }
    }

    /**
     * Return the correct numeric type ID for the data type encountered
     *
     * @param type      The expression data type for the value
     * @return The correct target type ID
     */
    public static int valueTypeId(AssignmentExpression.DataType2 type) {
        // BOOLEAN reports 4, the same as STRING. Any type not listed reports 0.
        switch(type) {
            case INTEGER:
                return 2;
            case DECIMAL:
                return 3;
            case STRING:
                return 4;
            case TIMESTAMP:
                return 7;
            case DATE:
                return 13;
            case TIME:
                return 14;
            case BOOLEAN:
                return 4;
            case CURRENCY:
                return 12;
            case ENUM:
                return 6;
            default:
                return 0;
        }
    }

    /**
     * Create and populate the variable list object for the Remedy Qualifier used when updating the
     *      data in the database.
     *
     * @param cache         The Form cache used to look up the form meta data
     * @param currentFields The mapping of current entry fields and values to use during the qualification process
     * @param qual          The Query object being processed
     * @return A contexted List containing any and all parameter values that must be supplied when executing the query. These values can only be accessed once the query execution has bee successful
     *
     * @throws Exception
     */
    public static VariableList buildVariableList(FormCache cache, Map<String, FormField> currentFields, Query qual) throws Exception {
        Map<String, Variable> varMap = qual.getVariables();
        // Current-field variables are allowed only in lookup queries.
        if (!qual.isLookup()) {
            throw new Exception("Qualification does not support Current Field values.");
        }

        // Create the Variables map using the current field values provides
        VariableList vList = new VariableList(cache);
        for (Map.Entry<String, Variable> e : varMap.entrySet()) {
            // Temp-scope variables are not current fields. Their values come from the mapping's
            // variable map.
            if (e.getValue().isTempScope()) {
                    // skip adding a current field value for a temp variable
                continue;
            }
            FormField field = currentFields.get(e.getKey());
            if (field == null) {
                throw new Exception(String.format("Current Entry Field #%s# was not found ", e.getKey()));
            }
            // Types 2 and 6 bind as INTEGER, 3 and 10 as DECIMAL, and 4 and 5 as STRING. Any other
            // type stops the whole build.
            switch (field.getDataType()) {
                case 2:
                case 6:
                    vList.addVariable(e.getKey(), AssignmentExpression.DataType2.INTEGER);
                    break;
                case 10:
                case 3:
                    vList.addVariable(e.getKey(), AssignmentExpression.DataType2.DECIMAL);
                    break;
                case 4:
                case 5:
                    vList.addVariable(e.getKey(), AssignmentExpression.DataType2.STRING);
                    break;
                case 7:
                    vList.addVariable(e.getKey(), AssignmentExpression.DataType2.TIMESTAMP);
                    break;
                case 13:
                    vList.addVariable(e.getKey(), AssignmentExpression.DataType2.DATE);
                    break;
                case 14:
                    vList.addVariable(e.getKey(), AssignmentExpression.DataType2.TIME);
                    break;
                case 12:
                    vList.addVariable(e.getKey(), AssignmentExpression.DataType2.CURRENCY);
                    break;
                default:
                    throw new Exception(String.format("Current Entry Value [%s] Data Type not Supported.", e.getKey()));

            }
        }
        return vList;
    }

    /**
     * Update the value of the segment for a filtering qualification.
     *
     * @param querySegment      The object containing the value to be updated
     * @param val               The value to set this segment to
     * @throws Exception
     */
    public static void setSegmentValue(BaseServer.FieldValue querySegment, Value val) throws Exception {
        // A CurrencyValue is reduced to its functional amount in USD, matching the USD currency
        // part used for currency field operands.
        if (querySegment.value instanceof ArithmeticOrRelationalOperand) {
            if (val.getValue() instanceof CurrencyValue) {
                CurrencyValue cv = (CurrencyValue) val.getValue();
                ((ArithmeticOrRelationalOperand) querySegment.value).setValue(new Value(cv.toFunctionalValue("USD")));
            }
            else {
                ((ArithmeticOrRelationalOperand) querySegment.value).setValue(val);
            }
        } else {
            throw new Exception("Incorrect Operand Type");
        }
    }

    /**
     * Update the values used in the comparison operation to the correct Java types
     *
     * @param server        The base server object associated with the values within the Query term
     * @param qual          The full Query object needing the values applying
     * @param varValues     The name and value of each variable captured during full query build phase
     * @throws Exception
     */
    private static void bindQualificationValues(BaseServer server, BaseServer.QualificationResult qual, Map<String, VariableProperty> varValues) throws Exception {

        // This walks only the operands recorded by buildOperand for variables. Each one is changed
        // in place, so the QualifierInfo tree that holds it sees the new value without being
        // rebuilt.
        for (BaseServer.FieldValue qs : qual.valueMap.keySet()) {
            if (qs.value instanceof ArithmeticOrRelationalOperand) {
                ArithmeticOrRelationalOperand a1 = (ArithmeticOrRelationalOperand)qs.value;

                VariableProperty val = varValues.get(qual.valueMap.get(qs));
                if (val == null) {
                    throw new Exception(String.format("Identifier #%s# is not recognised.", qual.valueMap.get(qs)));
                }
                String strVal = val.getValue();
                Value remVal;
                // A null value or the text "{NULL}" both become an empty Value. The data type is
                // not consulted in that case.
                if (strVal == null || strVal.equals("{NULL}")) {
                    remVal = new Value();
                } else {
                    int remDType;
                    switch (val.typeProperty().getValue())
                    {
                        case DECIMAL:
                            remDType = 3;
                            break;
                        case INTEGER:
                            remDType = 2;
                            break;
                        case STRING:
                            remDType = 4;
                            break;
                        case TIMESTAMP:
                            remDType = 7;
                            break;
                        case DATE:
                            remDType = 13;
                            break;
                        case TIME:
                            remDType = 14;
                            break;
                        // Only true/yes/false/no are recognised here, in any case. The texts "1"
                        // and "0" are not in the list, so they go through as type 0 with null
                        // text.
                        case BOOLEAN:
                            remDType = 2;
                            if (strVal.equalsIgnoreCase("true") || strVal.equalsIgnoreCase("yes")) {
                                strVal = "1";
                            } else if (strVal.equalsIgnoreCase("false") || strVal.equalsIgnoreCase("no"))
                                strVal = "0";
                            else {
                                remDType = 0;
                                strVal = null;
                            }
                            break;
                        case CURRENCY:
                            remDType = 12;
                            break;
                        default:
                            remDType = 0;
                            break;
                    }
                    // The type numbers follow the same mapping as valueTypeId: 2 integer, 3
                    // decimal, 4 string, 7 timestamp, 13 date, 14 time and 12 currency. Type 0
                    // covers anything unrecognised.
                    remVal = (Value)server.readTypedValue(strVal, remDType);
                }
                a1.setValue(remVal);
            }
        }
    }

    /**
     * Append the provided inclusion field values to the base query.
     *
     * @param baseQuery             The Results object with details of the query to be executed
     * @param inclusion             The textual list of field values to appende to the base query
     * @param includeNULLCause      If a NULL value should be included in the Qualification
     * @return A full qualification supplied by a base query and the inclusion values
     */
    public static Object appendInclusion(BaseServer.QualificationResult baseQuery, BaseServer.ValueSetCursor inclusion, int serverValueFieldID, boolean includeNULLCause) {
        if (inclusion == null) {
            // no inclusion qualification so nothing to do here!!
            return baseQuery.serverQualifier;
        }
        // A null result here means there is nothing to match. It is different from returning the
        // base qualifier unchanged.
        if (!inclusion.hasNext() && !includeNULLCause) {
            // no inclusion values and not included null entry so nothing to do here!!
            return null;
        }

        QualifierInfo baseQual = (QualifierInfo) baseQuery.serverQualifier;
        // The 2000-character budget is measured once, from the base qualifier's text. If the base
        // alone reaches 2000 characters, no inclusion clause is added.
        int remainingQueryLength = 2000 - baseQuery.serverQualifier.toString().length();
        QualifierInfo inclusionQual = null;
        // Clauses are joined with OR, nesting to the left: ((c1 OR c2) OR c3). The NULL clause
        // counts toward the limit of 50.
        int clauseCount = 0;

        if (includeNULLCause) {
            // Start with a comparison of the field against NULL
            inclusionQual = new QualifierInfo(new RelationalOperationInfo(1, new ArithmeticOrRelationalOperand(serverValueFieldID), new ArithmeticOrRelationalOperand(new Value())));
            clauseCount++;
        }
        // run around the inclusion list appending each item to the inclusionQual object until too big or all done
        while (remainingQueryLength > 0 && clauseCount < 50 && inclusion.hasNext()) {
            // Values beyond the clause limit stay unread in the cursor.
            QualifierInfo qualPart = new QualifierInfo(new RelationalOperationInfo(1, new ArithmeticOrRelationalOperand(serverValueFieldID), new ArithmeticOrRelationalOperand((Value) inclusion.next().value)));
            if (inclusionQual == null) {
                inclusionQual = qualPart;
            } else {
                // Merge this query part to the whole with an OR operation
                inclusionQual = new QualifierInfo(2, inclusionQual, qualPart);
            }
            clauseCount++;
        }
        if (baseQual.getOperation() == 0) {
            // There is no value in returning a qualification with an  'and' operation between the
            //   inclusion statement and a dummy base qualifier
            return inclusionQual;
        } else {
            // The base and the inclusion list are combined with AND (1).
            return new QualifierInfo(1, baseQual, inclusionQual);
        }
    }
    //endregion

    //region Currency Parsing Support

    /**
     * Convert the supplied string to a a currency value object. The ISO code is also extracted from the string.
     *
     * @param strCurrency       The value to be converted into a Currency value type
     * @return The resulting Currency Object
     */
    public static CurrencyValue parseCurrency(String strCurrency) throws Exception {
        // The text is split on single spaces. Exactly two tokens choose the prefixed or suffixed
        // form. One token, or more than two, is read from the first token only.
        String[] str = strCurrency.trim().split(" ");
        boolean isPrefixed = false;
        boolean isSufixed = false;
        try {
            String code;
            BigDecimal d;
            // Look for code symbols prefixing the currency value
            if (str.length == 2) {
                // If the first token parses as a number, the code follows it, as in "12.50 EUR".
                // Otherwise the code comes first, as in "£ 12.50".
                try {
                    double dValue = Double.parseDouble(str[0]);
                    // If a double value is in first string then the currency code is suffixed within the second string
                    isSufixed = true;
                } catch (NumberFormatException ignore) {
                    // If string 1 is not a numeric value the assume a prefixed code
                    isPrefixed = true;
                }
            }
            if (isPrefixed) {
                switch (str[0]) {
                    case "£":
                    case "GBP":
                        code = "GBP";
                        break;
                    case "€":
                    case "EUR":
                        code = "EUR";
                        break;
                    case "¥":
                    case "JPY":
                        code = "JPY";
                        break;
                    case "CHF":
                        code = "CHF";
                        break;
                    default:
                        code = "USD";
                }
                // A prefix symbol or code that is not recognised falls back to USD, but the amount
                // is still read from the second token.
                d = new BigDecimal(str[1]);
            }
            // Number Part is the first element
            else if (isSufixed) {
                switch (str[1]) {
                    case "GBP":
                        code = "GBP";
                        break;
                    case "EUR":
                        code = "EUR";
                        break;
                    case "JPY":
                        code = "JPY";
                        break;
                    case "CHF":
                        code = "CHF";
                        break;
                    default:
                        code = "USD";
                }
                d = new BigDecimal(str[0]);
            } else {
                // Permits for a currency symbol, a currency code at the start or no code at all
                switch (str[0].charAt(0)) {
                    case '£':
                        code = "GBP";
                        break;
                    case '€':
                        code = "EUR";
                        break;
                    case '¥':
                        code = "JPY";
                        break;
                    case '$':
                        code = "USD";
                        break;
                    // Check for text prefixes from currency display.
                    default:
                        if (str[0].startsWith("USD")) {
                            code = "USD";
                        } else if (str[0].startsWith("GBP")) {
                            code = "GBP";
                        } else if (str[0].startsWith("JPY")) {
                            code = "JPY";
                        } else if (str[0].startsWith("EUR")) {
                            code = "EUR";
                        } else if (str[0].startsWith("CHF")) {
                            code = "CHF";
                        } else {
                            code = "USD"; // Default currency.
                        }
                }
                SnowQualBuilder.CURRENCY_AMOUNT_PATTERN.matcher(str[0]);
                // With a single token, the currency comes from the first character or a leading
                // code. The amount comes from group 1 of the shared pattern.
                Matcher m = SnowQualBuilder.CURRENCY_AMOUNT_PATTERN.matcher(str[0]);
                m.find();
                d = new BigDecimal(m.group(1));
            }
            // %f writes six decimal places, so 12.5 with GBP becomes "12.500000 GBP".
            return new CurrencyValue(String.format("%f %s", d, code));
        } catch (Exception ex) {
            throw new Exception(String.format("Unable to extract a Currency value from the string %.200s", strCurrency));
        }
    }

    /**
     * Create a Currency value object from a numeric value, assuming a USD prefix.
     *
     * @param currencyValue    The value to be included in the currency object
     * @return The resulting Currency Object
     */
    public static CurrencyValue currencyFromDouble(Double currencyValue) {
        // For example, 1.5 becomes "1.500000 USD".
        return new CurrencyValue(String.format("%f %s", currencyValue, "USD"));
    }
    //endregion
}
