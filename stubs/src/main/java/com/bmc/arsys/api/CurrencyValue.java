// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/** An amount with its ISO currency code and, optionally, its value in other (functional) currencies. */
public class CurrencyValue {
    private final BigDecimal value;
    private final String currencyCode;
    private final Timestamp conversionDate;
    private final Map<String, BigDecimal> functionalValues = new HashMap<>();

    /** Parses "12.50 USD" (or "USD 12.50", or a bare amount with no code). */
    public CurrencyValue(String text) {
        String[] parts = text.trim().split("\\s+");
        if (parts.length == 2 && !Character.isDigit(parts[0].charAt(parts[0].length() - 1))) {
            parts = new String[] {parts[1], parts[0]};
        }
        if (parts.length > 2) {
            throw new NumberFormatException("Not a currency value: " + text);
        }
        this.value = new BigDecimal(parts[0]);
        this.currencyCode = parts.length == 2 ? parts[1] : "";
        this.conversionDate = null;
    }

    /** functionalValues (code to amount) and conversionDate may be null. */
    public CurrencyValue(BigDecimal value, String currencyCode, Timestamp conversionDate,
                         Map<String, BigDecimal> functionalValues) {
        this.value = value;
        this.currencyCode = currencyCode == null ? "" : currencyCode;
        this.conversionDate = conversionDate;
        if (functionalValues != null) {
            this.functionalValues.putAll(functionalValues);
        }
    }

    public BigDecimal getValue() {
        return value;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public Timestamp getConversionDate() {
        return conversionDate;
    }

    public String getValueString() {
        return value == null ? null : value.toPlainString();
    }

    /** The amount in the given currency: this value in its own code, else a functional value, else null. */
    public BigDecimal toFunctionalValue(String code) {
        if (code != null && code.equalsIgnoreCase(currencyCode)) {
            return value;
        }
        return functionalValues.get(code);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CurrencyValue)) {
            return false;
        }
        CurrencyValue c = (CurrencyValue) o;
        return currencyCode.equals(c.currencyCode) && (value == null ? c.value == null
                : c.value != null && value.compareTo(c.value) == 0);
    }

    @Override
    public int hashCode() {
        return currencyCode.hashCode();
    }

    /** "amount CODE", which the String constructor reads back. */
    @Override
    public String toString() {
        return currencyCode.isEmpty() ? getValueString() : getValueString() + " " + currencyCode;
    }
}
