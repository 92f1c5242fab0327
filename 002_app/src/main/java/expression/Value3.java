/*
 * Represents a literal value in an expression as text plus a data type. A literal is built by
 * parsing a quoted string or a number from the parent's character window, by copy, or from a
 * per-type default in ofType. resolveDataType can retype a string literal to timestamp, date, time
 * or currency, once its text parses in that form. evaluate converts the text into a Value2 on
 * every call, and toString writes it back in expression syntax.
 */
package expression;

import app.convert.BaseServer;
import expression.AssignmentExpression.DataType2;
import app.model.RecordEntry;
import app.field.FormCache;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Set;

public class Value3 extends Expression implements Expression2.NamedExpression {

    /**
     * The field-by-field copy keeps the same chars array, because assigning an array copies only
     * the reference, along with the source's offset and length.
     */
    public static Value3 copy(Value3 source) throws Exception {
        Value3 v = new Value3(source.parent, source.text, source.dataType);
        v.length = source.length;
        v.dataType = source.dataType;
        v.chars = source.chars;
        v.offset = source.offset;
        v.expressionType = source.expressionType;
        v.text = source.text;
        return v;
    }

    /**
     * Stays null only if a caller passes null; getDataType then throws, and evaluate or toString
     * would fail when switching on it.
     */
    private DataType2 dataType = null;
    private String text = null; // value held in human readable text form

    protected Value3(Expression parent, String text, DataType2 dataType) {
        super(parent);
        this.text = text;
        this.dataType = dataType;
    }

    /**
     * Takes over the parent's whole window, so the literal must fill it exactly. Any other first
     * character that fails isNumeric reports "Value expected" at a one-based position.
     */
    public Value3(Expression parent) throws Exception {
        super(parent);
        super.chars = parent.chars;
        super.length = parent.length;
        super.offset = parent.offset;

        if (chars[offset] == '\'') {

            // The quoted run that starts at offset must end on the window's last index, so
            // trailing text such as the x in 'ab'x is rejected at the position after the run.
            int delimEnd = skipDelimited(offset);
            if (delimEnd != lastIndex()) {
                throw new Exception(String.format("Unexpected characters found. [position %d]%n%s", delimEnd + 2, errorContext(delimEnd + 2)));
            }

            advance(1);
            shorten(1);
            dataType = DataType2.STRING;
            // Doubled quotes collapse to one, so the source 'it''s' is stored as it's; toString
            // reverses this.
            text = String.copyValueOf(chars, offset, length).replace("''", "'");

        } else if (this.isNumeric()) {

            // Numeric text is kept verbatim and only typed here; the conversion to a number waits
            // until evaluate.
            if (isInteger()) {
                dataType = DataType2.INTEGER;
            } else {
                dataType = DataType2.DECIMAL;
            }
            text = String.copyValueOf(chars, offset, length);

        } else {
            throw new Exception(String.format("Value expected. [position %d]%n%s", offset + 1, errorContext(offset + 1)));
        }
    }

    /**
     * Builds a fresh Value2 from the text on each call, parsing dates with the shared BaseServer
     * formats. BOOLEAN and ENUM stay strings, and an INTEGER outside int range makes
     * Integer.valueOf throw NumberFormatException.
     */
    @Override
    public Value2 evaluate(FormCache fieldCache, FormCache variableCache, String form, RecordEntry sourceEntry, RecordEntry targetEntry, DataType2 targetDataType) throws Exception {

        switch (dataType) {
            case NULL:
                return new Value2();
            case STRING:
            case BOOLEAN:
            case ENUM:
                return new Value2(text);
            case INTEGER:
                return new Value2(Integer.valueOf(text).intValue());
            case DECIMAL:
                return new Value2(Double.valueOf(text));
            case TIMESTAMP:
                return new Value2(BaseServer.dateTimeFormat.parse(text), DataType2.TIMESTAMP);
            case DATE:
                return new Value2(BaseServer.dateOnlyFormat.parse(text), DataType2.DATE);
            case TIME:
                return new Value2(BaseServer.timeOnlyFormat.parse(text), DataType2.TIME);
            case CURRENCY:
                // Currency text is checked, not converted, so a Value2 gets the original string
                // such as "12.50 USD".
                validateCurrency(text);
                return new Value2(text);
            default:
                throw new Exception("Value data type not supported)");
        }
    }

    /**
     * Defaults are empty text for STRING, BOOLEAN and ENUM, "0" for numbers and currency, and
     * midnight for TIME. TIMESTAMP and DATE take the current moment, formatted when this method
     * runs.
     */
    public static Value3 ofType(Expression parent, DataType2 dt) {
        switch (dt) {
            case STRING:
            case BOOLEAN:
            case ENUM:
                return new Value3(parent, "", dt);

            case INTEGER:
            case DECIMAL:
                return new Value3(parent, "0", dt);

            case TIMESTAMP:
                return new Value3(parent, BaseServer.dateTimeFormat.format(new java.util.Date()), dt);

            case DATE:
                return new Value3(parent, BaseServer.dateOnlyFormat.format(new java.util.Date()), dt);

            case TIME:
                return new Value3(parent, "00:00:00", dt);

            case CURRENCY:
                return new Value3(parent, "0", dt);

            case NULL:
            default:
                return new Value3(parent, null, dt);
        }
    }

    @Override
    public DataType2 getDataType() throws Exception {
        if (dataType == null) {
            throw new Exception("Unknown Addignment Data Type");
        }
        return dataType;
    }

    /**
     * Only STRING literals are retyped, and this object changes in place. The other targets, and
     * the other source types, leave the type as it was, and the method returns the result.
     */
    @Override
    public DataType2 resolveDataType(FormCache cache, String form, DataType2 targetDataType) throws Exception {

        if (dataType == DataType2.STRING) {

            switch (targetDataType) {
                case TIMESTAMP:
                    toTimestamp(this);
                    break;
                case DATE:
                    toDate(this);
                    break;
                case TIME:
                    toTime(this);
                    break;
                case CURRENCY:
                    toCurrency(this);
                    break;
            }
        }
        return dataType;
    }

    @Override
    public void collectNames(Set<String> set) {
        //nothing to collect
    }

    /**
     * STRING, TIMESTAMP, DATE, TIME and ENUM have their quotes doubled for round-tripping.
     * CURRENCY is quoted without escaping, and NULL prints its enum name.
     */
    @Override
    public String toString() {
        // quote string & timestamp values

        switch (dataType) {
            case STRING:
            case TIMESTAMP:
            case DATE:
            case TIME:
            case ENUM:
                return String.format("'%s'", text.replace("'", "''"));

            case INTEGER:
            case DECIMAL:
                return String.format("%s", text);

            case CURRENCY:
                return String.format("'%s'", text);

            case NULL:
            default:
                return dataType.name();
        }
    }

    /**
     * These getters parse the text on each call and throw if it does not fit the requested form.
     */
    public double getDecimal() {
        return Double.parseDouble(text);
    }

    public int getInteger() {
        return Integer.parseInt(text);
    }

    public long getTimestampMillis() throws Exception {
        return BaseServer.dateTimeFormat.parse(text).getTime();
    }

    /**
     * Uses ISO yyyy-MM-dd parsing from LocalDate, not BaseServer.dateOnlyFormat.
     */
    public LocalDate getDate() throws Exception {
        return LocalDate.parse(text);
    }

    public long getTimeMillis() throws Exception {
        return BaseServer.timeOnlyFormat.parse(text).getTime();
    }

    public String getString() {
        return text;
    }

    @Override
    public String getExpressionText() {
        return text;
    }

    @Override
    public int replaceIdentifier(String oldIdentifier, String newidentifier) {
        return 0;
    }

    /**
     * The parse only validates and its Date is thrown away. The type changes only on success, and
     * a ParseException is rewrapped with the expected pattern. SimpleDateFormat.parse(String) can
     * succeed when only a leading part of the text matches.
     */
    public static void toTimestamp(Value3 value) throws Exception {
        SimpleDateFormat format = BaseServer.dateTimeFormat;
        try {
            format.parse(value.getString());
            value.dataType = DataType2.TIMESTAMP;
        } catch (ParseException ex) {
            throw new Exception(String.format("Unable to convert '%s' into a Date/Time value with format %s", value.getString(), format.toPattern()));
        }
    }

    public static void toDate(Value3 value) throws Exception {
        SimpleDateFormat format = BaseServer.dateOnlyFormat;
        try {
            format.parse(value.getString());
            value.dataType = DataType2.DATE;
        } catch (ParseException ex) {
            throw new Exception(String.format("Unable to convert '%s' into a Date value with format %s", value.getString(), format.toPattern()));
        }
    }

    /**
     * With no exception from validateCurrency the type becomes CURRENCY, which includes null or
     * empty text.
     */
    public static void toCurrency(Value3 value) throws Exception {

        validateCurrency(value.getString());

        value.dataType = DataType2.CURRENCY;
    }

    public static void toTime(Value3 value) throws Exception {
        SimpleDateFormat format = BaseServer.timeOnlyFormat;
        try {
            format.parse(value.getString());
            value.dataType = DataType2.TIME;
        } catch (ParseException ex) {
            throw new Exception(String.format("Unable to convert '%s' into a Time value with format %s", value.getString(), format.toPattern()));
        }
    }

    /**
     * validate a currency value.
     *
     * @param value expected format <decimal> <3 letter iso curency code>
     * @throws Exception if invalid currency value.
     */
    public static void validateCurrency(String value) throws Exception {
        // Null or empty text counts as a valid currency, with no amount required.
        if (value == null || value.isEmpty()) {
            return;
        }
        // Splits on single spaces, so "12.50 USD" gives ["12.50", "USD"]. A double space makes the
        // second part empty, and that fails the code check.
        String[] parts = value.split(" ");
        try {
            Double.parseDouble(parts[0]);
        } catch (Exception ex) {
            throw new Exception(String.format("Expected Currency Format is <decimal> <3 letter currency code>%nThe value '%s' does not start with a numeric value", value));
        }
        // The code is optional: "12.50" passes, "12.50 AUD" is rejected, and anything after the
        // second part is ignored.
        if (parts.length > 1) {
            switch (parts[1]) {
                case "CHF":
                case "USD":
                case "GBP":
                case "EUR":
                case "JPY":
                    break;
                default:
                    throw new Exception(String.format("The currency code '%s' is not supported", parts[1]));
            }
        }
    }

}
