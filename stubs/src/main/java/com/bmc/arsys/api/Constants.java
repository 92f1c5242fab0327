// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

/** AR System numbers: data types, field options, qualifier and arithmetic operators, currency parts. */
public final class Constants {
    public static final int AR_DATA_TYPE_NULL = 0;
    public static final int AR_DATA_TYPE_KEYWORD = 1;
    public static final int AR_DATA_TYPE_INTEGER = 2;
    public static final int AR_DATA_TYPE_REAL = 3;
    public static final int AR_DATA_TYPE_CHAR = 4;
    public static final int AR_DATA_TYPE_DIARY = 5;
    public static final int AR_DATA_TYPE_ENUM = 6;
    public static final int AR_DATA_TYPE_TIME = 7;
    public static final int AR_DATA_TYPE_DECIMAL = 10;
    public static final int AR_DATA_TYPE_ATTACH = 11;
    public static final int AR_DATA_TYPE_CURRENCY = 12;
    public static final int AR_DATA_TYPE_DATE = 13;
    public static final int AR_DATA_TYPE_TIME_OF_DAY = 14;

    public static final int AR_FIELD_OPTION_REQUIRED = 1;
    public static final int AR_FIELD_OPTION_OPTIONAL = 2;
    public static final int AR_FIELD_OPTION_SYSTEM = 3;

    /** QualifierInfo.getOperation(): 0 is an empty qualifier (matches every entry). */
    public static final int AR_COND_OP_NONE = 0;
    public static final int AR_COND_OP_AND = 1;
    public static final int AR_COND_OP_OR = 2;
    public static final int AR_COND_OP_NOT = 3;
    public static final int AR_COND_OP_REL_OP = 4;

    public static final int AR_REL_OP_EQUAL = 1;
    public static final int AR_REL_OP_GREATER = 2;
    public static final int AR_REL_OP_GREATER_EQUAL = 3;
    public static final int AR_REL_OP_LESS = 4;
    public static final int AR_REL_OP_LESS_EQUAL = 5;
    public static final int AR_REL_OP_NOT_EQUAL = 6;
    public static final int AR_REL_OP_LIKE = 7;

    public static final int AR_ARITH_OP_ADD = 1;
    public static final int AR_ARITH_OP_SUBTRACT = 2;
    public static final int AR_ARITH_OP_MULTIPLY = 3;
    public static final int AR_ARITH_OP_DIVIDE = 4;
    public static final int AR_ARITH_OP_MODULO = 5;

    /** CurrencyPartInfo part tags. */
    public static final int AR_CURRENCY_PART_FIELD = 0;
    public static final int AR_CURRENCY_PART_VALUE = 1;
    public static final int AR_CURRENCY_PART_TYPE = 2;
    public static final int AR_CURRENCY_PART_DATE = 3;
    public static final int AR_CURRENCY_PART_FUNCTIONAL = 4;

    private Constants() {
    }
}
