// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

/**
 * A search condition: empty (operation 0, matches all), a comparison (4), or AND (1) / OR (2) of two
 * qualifiers, or NOT (3) of the left one. A missing (null) side of AND/OR is left out.
 */
public class QualifierInfo {
    private final int operation;
    private QualifierInfo left;
    private QualifierInfo right;
    private final RelationalOperationInfo relationalOperation;

    public QualifierInfo() {
        this(Constants.AR_COND_OP_NONE, null, null);
    }

    public QualifierInfo(RelationalOperationInfo relationalOperation) {
        this.operation = Constants.AR_COND_OP_REL_OP;
        this.relationalOperation = relationalOperation;
    }

    public QualifierInfo(int operation, QualifierInfo left, QualifierInfo right) {
        this.operation = operation;
        this.left = left;
        this.right = right;
        this.relationalOperation = null;
    }

    public int getOperation() {
        return operation;
    }

    public RelationalOperationInfo getRelationalOperationInfo() {
        return relationalOperation;
    }

    public QualifierInfo getLeftOperand() {
        return left;
    }

    public QualifierInfo getRightOperand() {
        return right;
    }

    public void setLeftOperand(QualifierInfo left) {
        this.left = left;
    }

    public void setRightOperand(QualifierInfo right) {
        this.right = right;
    }

    /** The qualification as text, fields as their ids: ('7' = 1) AND ('8' LIKE "%printer%"). */
    @Override
    public String toString() {
        return Qualifiers.format(this, id -> Integer.toString(id));
    }
}
