// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

import java.util.Map;
import java.util.function.IntFunction;
import java.util.regex.Pattern;

/** Evaluates a QualifierInfo against an entry, and writes it as text. */
final class Qualifiers {
    private static final String[] RELATIONS = {"?", "=", ">", ">=", "<", "<=", "!=", "LIKE"};
    private static final String[] ARITHMETIC = {"?", "+", "-", "*", "/", "%"};

    private Qualifiers() {
    }

    /** Does the entry (its values by field id) meet the qualifier? A null or empty qualifier matches all. */
    static boolean matches(QualifierInfo q, ServerData.Form form, Map<Integer, Value> row) throws ARException {
        if (q == null) {
            return true;
        }
        QualifierInfo left = q.getLeftOperand();
        QualifierInfo right = q.getRightOperand();
        switch (q.getOperation()) {
            case Constants.AR_COND_OP_NONE:
                return true;
            case Constants.AR_COND_OP_AND:
                return matches(left, form, row) && matches(right, form, row);
            case Constants.AR_COND_OP_OR:
                if (left == null || right == null) {
                    return matches(left == null ? right : left, form, row);
                }
                return matches(left, form, row) || matches(right, form, row);
            case Constants.AR_COND_OP_NOT:
                return !matches(left != null ? left : right, form, row);
            case Constants.AR_COND_OP_REL_OP:
                return relation(q.getRelationalOperationInfo(), form, row);
            default:
                throw new ARException(1000, "Unknown qualifier operation " + q.getOperation());
        }
    }

    private static boolean relation(RelationalOperationInfo r, ServerData.Form form, Map<Integer, Value> row)
            throws ARException {
        Value a = asEnum(r.getRightOperand(), operand(r.getLeftOperand(), form, row), form);
        Value b = asEnum(r.getLeftOperand(), operand(r.getRightOperand(), form, row), form);
        int op = r.getOperator();
        boolean aNull = ValueRules.isNull(a);
        boolean bNull = ValueRules.isNull(b);
        if (aNull || bNull) {
            return op == Constants.AR_REL_OP_EQUAL ? aNull && bNull : op == Constants.AR_REL_OP_NOT_EQUAL && aNull != bNull;
        }
        if (op == Constants.AR_REL_OP_LIKE) {
            return like(ValueRules.text(a), ValueRules.text(b));
        }
        int c = ValueRules.compare(a, b);
        switch (op) {
            case Constants.AR_REL_OP_EQUAL:
                return c == 0;
            case Constants.AR_REL_OP_GREATER:
                return c > 0;
            case Constants.AR_REL_OP_GREATER_EQUAL:
                return c >= 0;
            case Constants.AR_REL_OP_LESS:
                return c < 0;
            case Constants.AR_REL_OP_LESS_EQUAL:
                return c <= 0;
            case Constants.AR_REL_OP_NOT_EQUAL:
                return c != 0;
            default:
                throw new ARException(1000, "Unknown relational operation " + op);
        }
    }

    /** A text compared with a selection field becomes the enum value of that label. */
    private static Value asEnum(ArithmeticOrRelationalOperand other, Value v, ServerData.Form form) {
        if (other != null && other.getType() == OperandType.FIELDID && other.getValue() instanceof Integer
                && v.getValue() instanceof String) {
            Field f = form.fields.get(other.getValue());
            Integer n = f == null || f.getDataType() != Constants.AR_DATA_TYPE_ENUM ? null
                    : ValueRules.enumValue(f, (String) v.getValue());
            return n == null ? v : new Value(n, DataType.ENUM);
        }
        return v;
    }

    /** The operand's value for this entry; an unbound current-value operand is NULL. */
    static Value operand(ArithmeticOrRelationalOperand o, ServerData.Form form, Map<Integer, Value> row)
            throws ARException {
        Object v = o == null ? null : o.getValue();
        if (v == null || v instanceof Value) {
            return ValueRules.resolveKeyword((Value) v);
        }
        switch (o.getType()) {
            case FIELDID:
                return field(form, row, (Integer) v);
            case CURRENCY_FLD:
                if (v instanceof CurrencyPartInfo) {
                    CurrencyPartInfo p = (CurrencyPartInfo) v;
                    return currencyPart(field(form, row, p.getFieldId()), p.getPartTag(), p.getCurrencyCode());
                }
                return currencyPart(field(form, row, (Integer) v), Constants.AR_CURRENCY_PART_VALUE, null);
            case ARITHMETIC:
                ArithmeticOperationInfo a = (ArithmeticOperationInfo) v;
                return ValueRules.arithmetic(a.getOperator(), operand(a.getLeftOperand(), form, row),
                        operand(a.getRightOperand(), form, row));
            default:
                return new Value();
        }
    }

    private static Value field(ServerData.Form form, Map<Integer, Value> row, int fieldId) throws ARException {
        form.field(fieldId);
        Value v = row.get(fieldId);
        return v == null ? new Value() : v;
    }

    private static Value currencyPart(Value v, int part, String code) {
        if (!(v.getValue() instanceof CurrencyValue)) {
            return v;
        }
        CurrencyValue c = (CurrencyValue) v.getValue();
        switch (part) {
            case Constants.AR_CURRENCY_PART_VALUE:
                return new Value(c.getValue());
            case Constants.AR_CURRENCY_PART_TYPE:
                return new Value(c.getCurrencyCode());
            case Constants.AR_CURRENCY_PART_DATE:
                return new Value(c.getConversionDate());
            case Constants.AR_CURRENCY_PART_FUNCTIONAL:
                return new Value(c.toFunctionalValue(code));
            default:
                return v;
        }
    }

    /** AR LIKE: % any text, _ one character, [abc] / [a-z] / [^abc] one character of (not of) a set. */
    static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char ch = pattern.charAt(i);
            int end = ch == '[' ? pattern.indexOf(']', i + 2) : -1;
            if (ch == '%') {
                regex.append(".*");
            } else if (ch == '_') {
                regex.append('.');
            } else if (end > 0) {
                String set = pattern.substring(i + 1, end);
                boolean negated = set.startsWith("^");
                regex.append(negated ? "[^" : "[").append(set.substring(negated ? 1 : 0).replaceAll("([\\\\\\[&])", "\\\\$1")).append(']');
                i = end;
            } else {
                regex.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    /** The qualifier as AR qualification text; fieldName gives the text of a field id. */
    static String format(QualifierInfo q, IntFunction<String> fieldName) {
        if (q == null) {
            return "";
        }
        switch (q.getOperation()) {
            case Constants.AR_COND_OP_AND:
            case Constants.AR_COND_OP_OR:
                String left = format(q.getLeftOperand(), fieldName);
                String right = format(q.getRightOperand(), fieldName);
                if (left.isEmpty() || right.isEmpty()) {
                    return left + right;
                }
                String op = q.getOperation() == Constants.AR_COND_OP_AND ? " AND " : " OR ";
                return "(" + left + ")" + op + "(" + right + ")";
            case Constants.AR_COND_OP_NOT:
                return "NOT (" + format(q.getLeftOperand() != null ? q.getLeftOperand() : q.getRightOperand(), fieldName) + ")";
            case Constants.AR_COND_OP_REL_OP:
                RelationalOperationInfo r = q.getRelationalOperationInfo();
                int rel = r.getOperator();
                return format(r.getLeftOperand(), fieldName) + " " + (rel > 0 && rel < RELATIONS.length ? RELATIONS[rel] : "?")
                        + " " + format(r.getRightOperand(), fieldName);
            default:
                return "";
        }
    }

    private static String format(ArithmeticOrRelationalOperand o, IntFunction<String> fieldName) {
        Object v = o == null ? null : o.getValue();
        if (v == null || v instanceof Value) {
            return literal((Value) v);
        }
        boolean current = o.getType() == OperandType.FIELDID_CURRENT || o.getType() == OperandType.CURRENCY_FLD_CURRENT;
        if (v instanceof ArithmeticOperationInfo) {
            ArithmeticOperationInfo a = (ArithmeticOperationInfo) v;
            int op = a.getOperator();
            return "(" + format(a.getLeftOperand(), fieldName) + " " + (op > 0 && op < ARITHMETIC.length ? ARITHMETIC[op] : "?")
                    + " " + format(a.getRightOperand(), fieldName) + ")";
        } else if (v instanceof CurrencyPartInfo) {
            CurrencyPartInfo p = (CurrencyPartInfo) v;
            String[] parts = {"", ".VALUE", ".TYPE", ".DATE", "." + p.getCurrencyCode()};
            String name = (current ? Integer.toString(p.getFieldId()) : fieldName.apply(p.getFieldId()))
                    + (p.getPartTag() >= 0 && p.getPartTag() < parts.length ? parts[p.getPartTag()] : "");
            return current ? "$" + name + "$" : "'" + name + "'";
        }
        int id = (Integer) v;
        return current ? "$" + id + "$" : "'" + fieldName.apply(id) + "'";
    }

    private static String literal(Value v) {
        if (v == null || v.getDataType() == DataType.NULL) {
            return "$NULL$";
        } else if (v.getValue() instanceof Keyword) {
            switch ((Keyword) v.getValue()) {
                case AR_KEYWORD_DATE_ONLY:
                    return "$DATE$";
                case AR_KEYWORD_TIME_ONLY:
                    return "$TIME$";
                default:
                    return "$TIMESTAMP$";
            }
        } else if (ValueRules.isNumeric(v) && v.getDataType() != DataType.CURRENCY) {
            return v.toString();
        }
        return "\"" + ValueRules.text(v).replace("\"", "\"\"") + "\"";
    }
}
