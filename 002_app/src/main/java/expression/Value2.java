package expression;

import app.convert.BaseServer;

import java.util.Date;

/**
 * Immutable pairing of a type tag with a value; the tag decides which as* accessors succeed.
 */
public class Value2 {

    public final AssignmentExpression.DataType2 type;
    private final Object value;

    /**
     * Creates a Value object of type value = null
     *
     */
    public Value2() {
        type = AssignmentExpression.DataType2.NULL;
        value = null;

    }

    /**
     * Creates a Value object of type value = integer
     *
     * @param intValue
     */
    public Value2(int intValue) {
        type = AssignmentExpression.DataType2.INTEGER;
        value = intValue;

    }

    /**
     * Creates an Value object of type value = String
     *
     * @param strValue
     */
    public Value2(String strValue) {
        type = AssignmentExpression.DataType2.STRING;
        // A null String still has type STRING, not NULL; asString returns "" for it.
        value = strValue;

    }

    /**
     * Creates a Value object of type value = double
     *
     * @param dblValue
     */
    public Value2(Double dblValue) {
        type = AssignmentExpression.DataType2.DECIMAL;
        value = dblValue;
    }

    /**
     * Creates a value object of type value = Datetime, Date, or Time depending
     * on value of dateTimeType
     *
     * @param dtValue
     * @param dateTimeType
     */
    public Value2(Date dtValue, AssignmentExpression.DataType2 dateTimeType) {
        // The caller's type is stored unchecked and is expected to be TIMESTAMP, DATE or TIME.
        type = dateTimeType;
        value = dtValue;
    }

    /**
     * Creates a value object of type Boolean
     *
     * @param boolValue
     */
    public Value2(Boolean boolValue) {
        type = AssignmentExpression.DataType2.BOOLEAN;
        value = boolValue;
    }

    /**
     * Returns value as an integer
     *
     * @return
     * @throws Exception
     */
    public int asInteger() throws Exception {
        switch (this.type) {
            case INTEGER:
                return (int) value;
            case DECIMAL:
                // intValue truncates toward zero, so 2.9 gives 2 and -2.9 gives -2.
                return ((Double) value).intValue();
            case NULL:
                throw new Exception("Null Integer Value");
            default:
                throw new Exception("Value is not an Integer");
        }
    }

    /**
     * Returns value as a String
     *
     * @return
     */
    public String asString() {
        switch (this.type) {

            case INTEGER:
                return Integer.toString((int) value);
            case DECIMAL:
                // Double.toString keeps a fraction, so 2.0 prints as "2.0".
                return Double.toString((double) value);
            case STRING:
            case ENUM:
                if (value == null) {
                    return "";
                } else {
                    return (String) value;
                }
            case TIMESTAMP:
                return BaseServer.dateTimeFormat.format((Date) value);
            case DATE:
                return BaseServer.dateOnlyFormat.format((Date) value);
            case TIME:
                return BaseServer.timeOnlyFormat.format((Date) value);
            case BOOLEAN:
                return Boolean.toString((boolean) value);
            default:
        }
        
        // Reached for NULL and any type not listed above.
        return null;
    }

    /**
     * Returns value as a double
     *
     * @return
     * @throws Exception
     */
    public Double asDouble() throws Exception {
        String[] parts;
        switch (this.type) {

            case INTEGER:
                return (double) ((Integer) value);
            case DECIMAL:
                return (Double) value;
            case NULL:
                throw new Exception("Null Numeric Value");
            case STRING:
                // Only the text before the first space is parsed, so "12.50 USD" gives 12.5. An
                // all-space string splits to nothing and counts as null. A leading space leaves an
                // empty first part, which fails to parse.
                parts = ((String) value).split(" ");
                if( parts.length > 0) {
                    try {
                        return Double.parseDouble(parts[0]);
                        
                    } catch(NumberFormatException ex) {
                        throw new Exception("No Numeric Value found");
                    }
                    
                } else {
                    throw new Exception("Null Numeric Value");
                }
                
            default:
                throw new Exception("Value is not a Double");
        }
    }

    /**
     * Returns value as a date
     *
     * @return
     * @throws Exception
     */
    public Date asDate() throws Exception {
        if (this.type == AssignmentExpression.DataType2.TIMESTAMP
                || this.type == AssignmentExpression.DataType2.TIME
                || this.type == AssignmentExpression.DataType2.DATE) {
            return (Date) value;

        } else {
            throw new Exception("Value is not a Date/Time");
        }
    }

    /**
     * Returns value as a Boolean
     *
     * @return
     * @throws Exception
     */
    public Boolean asBoolean() throws Exception {
        if (this.type == AssignmentExpression.DataType2.BOOLEAN) {
            return (Boolean) value;
        } else {
            throw new Exception("Value is not a Boolean");
        }
    }

    public boolean isNull() {
        return this.type == AssignmentExpression.DataType2.NULL;
    }

    /**
     * Return currency identifier in value
     *
     * @return
     * @throws Exception
     */
    public String getCurrencyCode() throws Exception {
        // Expects a STRING value laid out like "12.50 USD". With no second part it returns "".
        String[] parts = ((String) value).split(" ");
        if (parts.length > 1) {
            if (BaseServer.isSupportedCurrency(parts[1])) {
                return parts[1];
            } else {
                throw new Exception("Currency Code not Recognised");
            }
        } else {
            return "";
        }
    }
}
