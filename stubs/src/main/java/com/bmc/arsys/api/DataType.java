// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

/** AR System data types, compared with ==; toInt() gives the AR type number. */
public enum DataType {
    NULL(0), KEYWORD(1), INTEGER(2), REAL(3), CHAR(4), DIARY(5), ENUM(6), TIME(7), DECIMAL(10), ATTACHMENT(11),
    CURRENCY(12), DATE(13), TIME_OF_DAY(14), UNKNOWN(-1);

    private final int number;

    DataType(int number) {
        this.number = number;
    }

    public int toInt() {
        return number;
    }

    /** The type with this AR number, UNKNOWN if there is none. */
    public static DataType toDataType(int number) {
        for (DataType t : values()) {
            if (t.number == number) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
