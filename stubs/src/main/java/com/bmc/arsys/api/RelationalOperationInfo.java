// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

/**
 * left op right, op: 1 =, 2 >, 3 >=, 4 <, 5 <=, 6 !=, 7 LIKE (Constants.AR_REL_OP_*).
 */
public class RelationalOperationInfo {
    private final int operator;
    private final ArithmeticOrRelationalOperand left;
    private final ArithmeticOrRelationalOperand right;

    public RelationalOperationInfo(int operator, ArithmeticOrRelationalOperand left,
                                   ArithmeticOrRelationalOperand right) {
        this.operator = operator;
        this.left = left;
        this.right = right;
    }

    public int getOperator() {
        return operator;
    }

    public ArithmeticOrRelationalOperand getLeftOperand() {
        return left;
    }

    public ArithmeticOrRelationalOperand getRightOperand() {
        return right;
    }
}
