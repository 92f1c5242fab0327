// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * A typed value. The Java object it holds by type: INTEGER and ENUM Integer, REAL Double, DECIMAL BigDecimal,
 * CHAR String, TIME Timestamp, DATE DateInfo, TIME_OF_DAY Time, CURRENCY CurrencyValue, DIARY DiaryListValue,
 * ATTACHMENT AttachmentValue, KEYWORD Keyword; NULL holds null.
 */
public class Value implements Cloneable {
    private Object value;
    private DataType dataType;

    public Value() {
        this(null, DataType.NULL);
    }

    public Value(String value) {
        this(value, DataType.CHAR);
    }

    public Value(int value) {
        this(Integer.valueOf(value), DataType.INTEGER);
    }

    public Value(double value) {
        this(Double.valueOf(value), DataType.REAL);
    }

    public Value(BigDecimal value) {
        this(value, DataType.DECIMAL);
    }

    public Value(CurrencyValue value) {
        this(value, DataType.CURRENCY);
    }

    public Value(DateInfo value) {
        this(value, DataType.DATE);
    }

    public Value(DiaryListValue value) {
        this(value, DataType.DIARY);
    }

    public Value(Time value) {
        this(value, DataType.TIME_OF_DAY);
    }

    public Value(Timestamp value) {
        this(value, DataType.TIME);
    }

    public Value(Keyword value) {
        this(value, DataType.KEYWORD);
    }

    public Value(AttachmentValue value) {
        this(value, DataType.ATTACHMENT);
    }

    /** A value of the given type (e.g. an Integer as ENUM); a null value is always NULL. */
    public Value(Object value, DataType dataType) {
        this.value = value;
        this.dataType = value == null || dataType == null ? DataType.NULL : dataType;
    }

    public Object getValue() {
        return value;
    }

    public DataType getDataType() {
        return dataType;
    }

    /** The value as an int: numbers, dates (Julian day), times (seconds), currency amounts, numeric text. */
    public int getIntValue() {
        if (value instanceof String) {
            return new BigDecimal(((String) value).trim()).intValue();
        }
        BigDecimal n = ValueRules.number(this);
        return n == null ? 0 : n.intValue();
    }

    /** The value as a double, converted as getIntValue(). */
    public double getDoubleValue() {
        if (value instanceof String) {
            return Double.parseDouble(((String) value).trim());
        }
        BigDecimal n = ValueRules.number(this);
        return n == null ? 0 : n.doubleValue();
    }

    @Override
    public Value clone() {
        try {
            Value copy = (Value) super.clone();
            if (value instanceof DiaryListValue) {
                DiaryListValue diary = new DiaryListValue();
                diary.addAll((DiaryListValue) value);
                copy.value = diary;
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Value && ((Value) o).dataType == dataType && Objects.equals(((Value) o).value, value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(dataType, value);
    }

    /** The value as text (a BigDecimal in plain notation); null for a NULL value. */
    @Override
    public String toString() {
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : value.toString();
    }
}
