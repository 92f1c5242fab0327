// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

/** What an ArithmeticOrRelationalOperand holds. The *_CURRENT kinds take their value through setValue. */
public enum OperandType {
    FIELDID, VALUE, ARITHMETIC, FIELDID_CURRENT, CURRENCY_FLD, CURRENCY_FLD_CURRENT
}
