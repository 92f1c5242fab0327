// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

/**
 * An operand: a field id (FIELDID, CURRENCY_FLD and the *_CURRENT kinds), a Value (VALUE), an arithmetic
 * operation (ARITHMETIC) or a currency field part (CURRENCY_FLD). setValue binds a value to any kind; a bound
 * value is what the operand evaluates to.
 */
public class ArithmeticOrRelationalOperand implements IARQualifierOperand {
    private final OperandType type;
    private Object value;

    public ArithmeticOrRelationalOperand(Value value) {
        this.type = OperandType.VALUE;
        this.value = value;
    }

    public ArithmeticOrRelationalOperand(ArithmeticOperationInfo operation) {
        this.type = OperandType.ARITHMETIC;
        this.value = operation;
    }

    /** A field of the searched form. */
    public ArithmeticOrRelationalOperand(int fieldId) {
        this(OperandType.FIELDID, fieldId);
    }

    public ArithmeticOrRelationalOperand(OperandType type, int fieldId) {
        this.type = type;
        this.value = fieldId;
    }

    public ArithmeticOrRelationalOperand(OperandType type, CurrencyPartInfo part) {
        this.type = type;
        this.value = part;
    }

    public OperandType getType() {
        return type;
    }

    /** The bound Value if any, else the Integer field id, Value, ArithmeticOperationInfo or CurrencyPartInfo. */
    public Object getValue() {
        return value;
    }

    public void setValue(Value value) {
        this.value = value;
    }
}
