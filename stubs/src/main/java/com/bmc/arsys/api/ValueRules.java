// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/** How the stand-in server converts, compares and computes values. Dates and times are UTC. */
final class ValueRules {
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter TIME_OF_DAY = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final long DAY = 86400L;

    private ValueRules() {
    }

    /** Unset: no value, NULL, empty text or an empty diary. */
    static boolean isNull(Value v) {
        Object o = v == null ? null : v.getValue();
        return o == null || (o instanceof String && ((String) o).isEmpty())
                || (o instanceof DiaryListValue && ((DiaryListValue) o).isEmpty());
    }

    /** Keyword values become the current time, date or time of day; other values stay as they are. */
    static Value resolveKeyword(Value v) {
        if (v == null || !(v.getValue() instanceof Keyword)) {
            return v == null ? new Value() : v;
        }
        long now = System.currentTimeMillis() / 1000L;
        switch ((Keyword) v.getValue()) {
            case AR_KEYWORD_DATE_ONLY:
                return new Value(new DateInfo((int) (Math.floorDiv(now, DAY) + DateInfo.EPOCH_JULIAN_DAY)));
            case AR_KEYWORD_TIME_ONLY:
                return new Value(new Time(Math.floorMod(now, DAY)));
            default:
                return new Value(new Timestamp(now));
        }
    }

    /** The number of a numeric, temporal or currency value; null for other values (text included). */
    static BigDecimal number(Value v) {
        Object o = v.getValue();
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        } else if (o instanceof Double || o instanceof Float) {
            return BigDecimal.valueOf(((Number) o).doubleValue());
        } else if (o instanceof Number) {
            return BigDecimal.valueOf(((Number) o).longValue());
        } else if (o instanceof CurrencyValue) {
            return ((CurrencyValue) o).getValue();
        } else if (o instanceof DateInfo) {
            return BigDecimal.valueOf(((DateInfo) o).getValue());
        } else if (o instanceof Time) {
            return BigDecimal.valueOf(((Time) o).getValue());
        } else if (o instanceof Timestamp) {
            return BigDecimal.valueOf(((Timestamp) o).getValue());
        }
        return null;
    }

    /** number(v), or the number a text holds; fails on anything else. */
    static BigDecimal toNumber(Value v) {
        BigDecimal n = number(v);
        if (n == null && v.getValue() instanceof String) {
            n = new BigDecimal(((String) v.getValue()).trim());
        }
        if (n == null) {
            throw new IllegalArgumentException("not a number: " + text(v));
        }
        return n;
    }

    /** Text of a value: diaries their text, attachments their name, dates and times formatted. */
    static String text(Value v) {
        Object o = v.getValue();
        if (o instanceof DiaryListValue) {
            return ((DiaryListValue) o).getAppendedText();
        } else if (o instanceof AttachmentValue) {
            return ((AttachmentValue) o).getName();
        } else if (o instanceof Timestamp) {
            return DATE_TIME.format(LocalDateTime.ofEpochSecond(((Timestamp) o).getValue(), 0, ZoneOffset.UTC));
        } else if (o instanceof DateInfo) {
            return LocalDate.ofEpochDay(((DateInfo) o).getValue() - DateInfo.EPOCH_JULIAN_DAY).toString();
        } else if (o instanceof Time) {
            return TIME_OF_DAY.format(LocalTime.ofSecondOfDay(Math.floorMod(((Time) o).getValue(), DAY)));
        }
        return v.toString();
    }

    static boolean isTemporal(Value v) {
        DataType t = v.getDataType();
        return t == DataType.TIME || t == DataType.DATE || t == DataType.TIME_OF_DAY;
    }

    static boolean isNumeric(Value v) {
        DataType t = v.getDataType();
        return t == DataType.INTEGER || t == DataType.REAL || t == DataType.DECIMAL || t == DataType.ENUM
                || t == DataType.CURRENCY;
    }

    private static boolean isDigits(String s) {
        return s.matches("-?\\d+");
    }

    /** Seconds since 1970 (UTC): of a date/time, a date (its midnight), a number or a text. */
    static long seconds(Value v) {
        Object o = v.getValue();
        if (o instanceof DateInfo) {
            return (((DateInfo) o).getValue() - DateInfo.EPOCH_JULIAN_DAY) * DAY;
        } else if (o instanceof String) {
            String s = ((String) o).trim();
            if (isDigits(s)) {
                return Long.parseLong(s);
            }
            if (s.length() <= 10) {
                return LocalDate.parse(s).toEpochDay() * DAY;
            }
            return LocalDateTime.parse(s.replace(' ', 'T')).toEpochSecond(ZoneOffset.UTC);
        }
        return toNumber(v).longValue();
    }

    /** Julian day: of a date, a date/time (its day), a number or a text. */
    static long julianDay(Value v) {
        Object o = v.getValue();
        if (o instanceof Timestamp) {
            return Math.floorDiv(((Timestamp) o).getValue(), DAY) + DateInfo.EPOCH_JULIAN_DAY;
        } else if (o instanceof String) {
            String s = ((String) o).trim();
            return isDigits(s) ? Long.parseLong(s)
                    : LocalDate.parse(s.length() > 10 ? s.substring(0, 10) : s).toEpochDay() + DateInfo.EPOCH_JULIAN_DAY;
        }
        return toNumber(v).longValue();
    }

    /** Seconds since midnight: of a time, a date/time (its time), a number or a text. */
    static long timeOfDay(Value v) {
        Object o = v.getValue();
        if (o instanceof Timestamp) {
            return Math.floorMod(((Timestamp) o).getValue(), DAY);
        } else if (o instanceof DateInfo) {
            return 0;
        } else if (o instanceof String) {
            String s = ((String) o).trim();
            return isDigits(s) ? Long.parseLong(s) : LocalTime.parse(s).toSecondOfDay();
        }
        return toNumber(v).longValue();
    }

    /**
     * Orders two set values: temporal values by time (a date as its midnight, against a time of day by its time),
     * numbers (enums, currency amounts) numerically, other values by their text.
     */
    static int compare(Value a, Value b) {
        try {
            if (isTemporal(a) || isTemporal(b)) {
                if (a.getDataType() == DataType.TIME_OF_DAY || b.getDataType() == DataType.TIME_OF_DAY) {
                    return Long.compare(timeOfDay(a), timeOfDay(b));
                } else if (a.getDataType() == DataType.TIME || b.getDataType() == DataType.TIME) {
                    return Long.compare(seconds(a), seconds(b));
                }
                return Long.compare(julianDay(a), julianDay(b));
            } else if (isNumeric(a) || isNumeric(b)) {
                return toNumber(a).compareTo(toNumber(b));
            }
        } catch (RuntimeException e) {
            // not comparable as numbers or times: compare the texts
        }
        return text(a).compareTo(text(b));
    }

    /** The enum value a label (or a number) names in a selection field, or null. */
    static Integer enumValue(Field f, String labelOrNumber) {
        String s = labelOrNumber.trim();
        for (Map.Entry<Integer, String> choice : f.getChoices().entrySet()) {
            if (choice.getValue().equalsIgnoreCase(s)) {
                return choice.getKey();
            }
        }
        return isDigits(s) ? Integer.valueOf(s) : null;
    }

    /**
     * The value to store in field f, converted to its type; null for an unset value. A diary gets the items to
     * append (one item without user and time for a text); an attachment needs its content.
     */
    static Value coerce(Field f, Value value) throws ARException {
        Value v = resolveKeyword(value);
        if (isNull(v)) {
            return null;
        }
        Object o = v.getValue();
        try {
            switch (DataType.toDataType(f.getDataType())) {
                case CHAR:
                    String s = text(v);
                    if (f.getMaxLength() > 0 && s.length() > f.getMaxLength()) {
                        throw new ARException(306, "Value exceeds the maximum length (" + f.getMaxLength()
                                + ") of field " + f.getName());
                    }
                    return new Value(s);
                case INTEGER:
                    return new Value(toNumber(v).intValue());
                case REAL:
                    return new Value(toNumber(v).doubleValue());
                case DECIMAL:
                    return new Value(toNumber(v));
                case ENUM:
                    Integer n = o instanceof String ? enumValue(f, (String) o) : Integer.valueOf(toNumber(v).intValue());
                    if (n == null || !f.getChoices().containsKey(n)) {
                        throw new ARException(306, "Value " + text(v) + " is not a selection value of field " + f.getName());
                    }
                    return new Value(n, DataType.ENUM);
                case TIME:
                    return new Value(new Timestamp(seconds(v)));
                case DATE:
                    return new Value(new DateInfo((int) julianDay(v)));
                case TIME_OF_DAY:
                    return new Value(new Time(timeOfDay(v)));
                case CURRENCY:
                    if (o instanceof CurrencyValue) {
                        return v;
                    }
                    return new Value(o instanceof String ? new CurrencyValue((String) o)
                            : new CurrencyValue(toNumber(v), "USD", null, null));
                case DIARY:
                    DiaryListValue items = new DiaryListValue();
                    if (o instanceof DiaryListValue) {
                        items.addAll((DiaryListValue) o);
                    } else {
                        items.add(new DiaryItem(text(v), null, null));
                    }
                    return new Value(items);
                case ATTACHMENT:
                    if (o instanceof AttachmentValue && ((AttachmentValue) o).getContent() != null) {
                        return v;
                    }
                    throw new ARException(306, "An attachment for field " + f.getName() + " needs its name and content");
                default:
                    throw new ARException(306, "Field " + f.getName() + " has a data type the server does not store");
            }
        } catch (RuntimeException e) {
            throw new ARException(306, "Value " + text(v) + " does not suit field " + f.getName() + " ("
                    + DataType.toDataType(f.getDataType()) + ")");
        }
    }

    /**
     * left op right: numbers (integer if both are integers or enums, real if either is real, else decimal),
     * date/time +/- a number of seconds (days for a date), time - time, date - date, text + value (joined).
     * An unset operand gives an unset result.
     */
    static Value arithmetic(int op, Value a, Value b) throws ARException {
        if (isNull(a) || isNull(b)) {
            return new Value();
        }
        DataType ta = a.getDataType();
        DataType tb = b.getDataType();
        if (op == Constants.AR_ARITH_OP_ADD && (ta == DataType.CHAR || tb == DataType.CHAR)
                && !(isNumeric(a) || isNumeric(b))) {
            return new Value(text(a) + text(b));
        }
        try {
            if (isTemporal(a) || isTemporal(b)) {
                if (op == Constants.AR_ARITH_OP_SUBTRACT && ta == tb) {
                    return new Value((int) (toNumber(a).longValue() - toNumber(b).longValue()));
                }
                boolean leftTime = isTemporal(a);
                if (op == Constants.AR_ARITH_OP_ADD || (op == Constants.AR_ARITH_OP_SUBTRACT && leftTime)) {
                    Value time = leftTime ? a : b;
                    long base = toNumber(time).longValue();
                    long shift = toNumber(leftTime ? b : a).longValue();
                    long result = op == Constants.AR_ARITH_OP_ADD ? base + shift : base - shift;
                    switch (time.getDataType()) {
                        case TIME:
                            return new Value(new Timestamp(result));
                        case DATE:
                            return new Value(new DateInfo((int) result));
                        default:
                            return new Value(new Time(Math.floorMod(result, DAY)));
                    }
                }
                throw new ARException(1000, "Arithmetic operation " + op + " is not valid for " + ta + " and " + tb);
            }
            BigDecimal x = toNumber(a);
            BigDecimal y = toNumber(b);
            boolean integral = (ta == DataType.INTEGER || ta == DataType.ENUM) && (tb == DataType.INTEGER || tb == DataType.ENUM);
            BigDecimal r;
            switch (op) {
                case Constants.AR_ARITH_OP_ADD:
                    r = x.add(y);
                    break;
                case Constants.AR_ARITH_OP_SUBTRACT:
                    r = x.subtract(y);
                    break;
                case Constants.AR_ARITH_OP_MULTIPLY:
                    r = x.multiply(y);
                    break;
                case Constants.AR_ARITH_OP_DIVIDE:
                case Constants.AR_ARITH_OP_MODULO:
                    if (y.signum() == 0) {
                        throw new ARException(1000, "Division by zero");
                    }
                    if (op == Constants.AR_ARITH_OP_MODULO) {
                        if (!integral) {
                            throw new ARException(1000, "Modulo needs two integers");
                        }
                        r = x.remainder(y);
                    } else {
                        r = integral ? x.divide(y, 0, RoundingMode.DOWN) : x.divide(y, MathContext.DECIMAL64);
                    }
                    break;
                default:
                    throw new ARException(1000, "Unknown arithmetic operation " + op);
            }
            if (integral) {
                return new Value(r.intValue());
            }
            return ta == DataType.REAL || tb == DataType.REAL ? new Value(r.doubleValue()) : new Value(r);
        } catch (RuntimeException e) {
            throw new ARException(1000, "Arithmetic operation " + op + " is not valid for " + text(a) + " and " + text(b));
        }
    }
}
