// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

import java.util.Collections;
import java.util.Map;

/** A field definition of a form, as the data file declares it. */
public class Field {
    private final int fieldId;
    private final String name;
    private final int dataType;
    private final int option;
    private final int maxLength;
    private final Value defaultValue;
    private final Map<Integer, String> choices;

    Field(int fieldId, String name, int dataType, int option, int maxLength, Value defaultValue,
          Map<Integer, String> choices) {
        this.fieldId = fieldId;
        this.name = name;
        this.dataType = dataType;
        this.option = option;
        this.maxLength = maxLength;
        this.defaultValue = defaultValue;
        this.choices = Collections.unmodifiableMap(choices);
    }

    public int getFieldId() {
        return fieldId;
    }

    public String getName() {
        return name;
    }

    /** The AR data type number (Constants.AR_DATA_TYPE_*). */
    public int getDataType() {
        return dataType;
    }

    /** Constants.AR_FIELD_OPTION_REQUIRED, _OPTIONAL or _SYSTEM. */
    public int getOption() {
        return option;
    }

    /** For character fields; 0 means unlimited. */
    public int getMaxLength() {
        return maxLength;
    }

    /** The value a new entry gets when none is given, or null. */
    public Value getDefaultValue() {
        return defaultValue == null ? null : defaultValue.clone();
    }

    /** For selection (ENUM) fields: value to label, in order; empty for other fields. */
    public Map<Integer, String> getChoices() {
        return choices;
    }

    @Override
    public String toString() {
        return name + " (" + fieldId + ")";
    }
}
