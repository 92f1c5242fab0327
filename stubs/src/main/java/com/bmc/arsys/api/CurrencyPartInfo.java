// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

/** A part of a currency field used as an operand (part tags: Constants.AR_CURRENCY_PART_*). */
public class CurrencyPartInfo {
    private final int fieldId;
    private final int partTag;
    private final String currencyCode;

    public CurrencyPartInfo(int fieldId, int partTag, String currencyCode) {
        this.fieldId = fieldId;
        this.partTag = partTag;
        this.currencyCode = currencyCode;
    }

    public int getFieldId() {
        return fieldId;
    }

    public int getPartTag() {
        return partTag;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
