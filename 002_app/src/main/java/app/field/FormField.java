/*
 * Holds the definition of one form field: fixed name, ID, type and mandatory flag, a changeable
 * label, a map of string properties, and optional choice options keyed by their value. Properties
 * with keys starting with "H_" are hidden from getProperty with includeHidden false and from
 * propertiesText, which feeds getDescription and detailsProperty. Choices can be replaced, added
 * one by one or cleared, and each of these resets the cached label-to-value map so that
 * getLabelToValueMap rebuilds it on its next call. Lookups go by value through the map key, or by
 * label through a linear scan of the options.
 */
package app.field;

import app.mapping.ConnectionView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.util.Callback;

/**
 * Definition of a field on a form, with its properties and the choices it may offer.
 */
public class FormField implements ConnectionView, Comparable {

    /**
     * Keys for the properties map; the "H_" ones are hidden from display text, and
     * HIDDEN_UNLIMITED_LENGTH is read by isUnlimitedLength.
     */
    public static final String MAX_LENGTH = "Max Length";
    public static final String LENGTH = "Length";
    public static final String PRECISION = "Precision";
    public static final String SCALE = "Scale";
    public static final String UNIQUE = "Unique";
    public static final String HIDDEN_DISPLAY = "H_Display";
    public static final String REFERENCE = "Reference";
    public static final String MIN = "Min";
    public static final String MAX = "Max";
    public static final String DEFAULT = "Default";
    public static final String HIDDEN_ID = "H_ID";
    public static final String HIDDEN_CUSTOM = "H_Custom";
    public static final String HIDDEN_CHOICE_TABLE = "H_ChoiceTable";
    public static final String HIDDEN_CHOICE_FIELD = "H_ChoiceField";
    public static final String HIDDEN_CHOICE_OPTION = "H_ChoiceOption";
    public static final String HIDDEN_SUBCLASS = "H_Subclass";
    public static final String HIDDEN_UNLIMITED_LENGTH = "H_UnlimitedLength";
    private final String name;
    private final String id;
    private final String type;
    private final boolean mandatory;
    private boolean duplicate = false;
    private String label;
    private String labelDetail;
    /**
     * Holds the integer that setDataType stores and getDataType returns.
     */
    private int order;
    private Map<String, String> properties = null;
    /**
     * Options keyed by their value; null means no choices at all, so hasChoices is false, unlike
     * an empty map.
     */
    private Map<String, ChoiceOption> choices;
    /**
     * Lazy cache for getLabelToValueMap; setChoices, addChoice and clearChoices reset it to null.
     */
    private Map<String, String> valueByLabel = null;
    private Callback<FormField, String> stringifier = null;
    private boolean fixedValues;

    public FormField(String name, String ID, String type, boolean mandatory) {
        this.name = name;
        this.id = ID;
        this.type = type;
        this.mandatory = mandatory;
        this.properties = new HashMap<>();
        this.fixedValues = false;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getTypeLabel() {
        return this.type;
    }

    public int getDataType() {
        return order;
    }

    @Override
    public String getLabel() {
        return this.label;
    }

    public boolean hasDuplicate() {
        return this.duplicate;
    }

    public String getLabelDetail() {
        return labelDetail;
    }

    @Override
    public boolean isMandatory() {
        return this.mandatory;
    }

    public void setLabel(String label, String labelDetail) {
        this.label = label;
        this.labelDetail = labelDetail;
    }

    public void setDuplicate(boolean duplicate) {
        this.duplicate = duplicate;
    }

    public void setDataType(int order) {
        this.order = order;
    }

    /**
     * standard strcmpi like comparison that is suitable for sorting in ascending order where null strings come first.
     *
     * @param other FormField to use as comparison
     * @return 1 if this > other; 0 if this == other; -1 if this < other;
     */
    public int compareByName(FormField other) {
        if (name == null) {
            return -1;
        } else if (other.name == null) {
            return 1;
        } else {
            return name.compareToIgnoreCase(other.name);
        }
    }

    public void setStringifier(Callback stringifier) {
        this.stringifier = stringifier;
    }

    @Override
    public String toString() {
        if (stringifier == null) {
            return this.name;
        }
        return stringifier.call(this);

    }

    @Override
    public String getDescription() {
        // The ID and Label lines are left out when those values are null or empty.
        String IDDescription = (id != null && !id.isEmpty() ? String.format("ID: %s%n", id) : "");
        String LabelDescription = (label != null && !label.isEmpty() ? String.format("Label: %s%n", label) : "");
        String propDescription = propertiesText();
        // For example, name "Status", empty ID and label, type "Selection", mandatory and no
        // visible properties gives "Name: Status", "Type: Selection" and "Mandatory: Yes" on
        // separate lines.
        return String.format("Name: %s%n%s%sType: %s%nMandatory: %s%n%s",
                name,
                IDDescription,
                LabelDescription,
                (type),
                (mandatory ? "Yes" : "No"),
                propertiesText()
        );
    }

    public Property nameProperty() {
        return new SimpleStringProperty(name);
    }

    public Property labelProperty() {
        return new SimpleStringProperty(label);
    }

    public Property detailsProperty() {
        // propertiesText joins lines with "\n", so replacing it with two spaces keeps the details
        // on one row.
        return new SimpleStringProperty(propertiesText().replace("\n", "  "));
    }

    public Property typeProperty() {
        return new SimpleStringProperty(type);
    }

    public Property idProperty() {
        return new SimpleStringProperty(id);
    }

    public Property customProperty() {
        // True whenever H_Custom holds any value, whatever that value is.
        return new SimpleBooleanProperty(hasProperty(HIDDEN_CUSTOM));
    }

    public void putProperty(String name, String value) {
        // A null or empty value removes the key, so the map never holds empty strings and
        // hasProperty then reports false.
        if (value == null || value.isEmpty()) {
            properties.remove(name);
        } else {
            properties.put(name, value);
        }
    }

    /**
     * Get a value from the list of properties.
     *
     * @param name          key for the value
     * @param includeHidden true => include hidden key/value pairs otherwise reject them.
     * @return value or null
     */
    public String getProperty(String name, boolean includeHidden) {
        String val = properties.get(name);
        // The hidden check looks only at the key prefix; the value is read either way.
        if (!includeHidden && (name != null) && name.startsWith("H_")) {
            return null;
        } else {
            return val;
        }
    }

    public boolean hasProperty(String name) {
        // Because putProperty never stores null or empty values, this is true exactly when the key
        // was set to a non-empty value.
        return properties.get(name) != null;
    }

    public String propertiesText() {
        StringBuilder str = new StringBuilder("");
        for (String key : properties.keySet()) {
            if (!key.startsWith("H_")) {
                // Uses a literal "\n" rather than %n, which detailsProperty relies on when it
                // replaces newlines.
                str.append(String.format("%s: %s\n", key, properties.get(key)));
            }
        }
        if (str.length() > 0) {
            // Removes the trailing newline; with no visible properties the result is an empty
            // string.
            str.delete(str.length() - 1, str.length());
            return str.toString();
        }
        return str.toString();
    }

    public void setChoices(Map<String, ChoiceOption> choices) {
        // Stores the given map itself rather than a copy.
        this.choices = choices;
        this.valueByLabel = null;
    }

    public int addChoice(String value, String displayLabel, int order) {
        if (choices == null) {
            // Created on the first add, so hasChoices turns true only after a choice exists.
            choices = new HashMap();
        }
        // Keyed by value, so re-adding a value replaces the earlier option; displayLabel must not
        // be null because ChoiceOption compares it with the value.
        choices.put(value, new ChoiceOption(value, displayLabel, order));
        valueByLabel = null;
        // Returns size minus one, e.g. 0 for the first choice; re-adding an existing value returns
        // the same count-based index without growing the map.
        return choices.size() - 1;
    }

    public ChoiceOption getChoice(String strValue) {
        if (choices == null) {
            return null;
        }
        return choices.get(strValue);
    }

    public String getValueForLabel(String label) {
        if (choices == null) {
            return null;
        }
        for (ChoiceOption v : choices.values()) {
            // ChoiceOption.getLabel falls back to the value when no separate label exists, so a
            // plain value also matches; with repeated labels the first in map order wins.
            if (v.getLabel().equals(label)) {
                return v.getValue();
            }
        }
        return null;
    }

    public String getLabelForValue(String value) {
        if (choices == null) {
            return null;
        }
        ChoiceOption v = choices.get(value);
        if (v == null) {
            return null;
        } else {
            return v.getLabel();
        }
    }

    public boolean hasChoice(String labelOrValue) {
        // Tries the argument as a label first, then as a value.
        String l = getValueForLabel(labelOrValue);
        if (l == null) {
            l = getLabelForValue(labelOrValue);
        }
        return l != null;
    }

    public void clearChoices() {
        this.choices = null;
        this.valueByLabel = null;
    }

    @Override
    public boolean hasChoices() {
        return choices != null;
    }

    @Override
    public boolean hasChoiceValue(String val) {
        // Checks values only, not labels.
        return (choices != null) && (choices.containsKey(val));
    }

    @Override
    public boolean isFixedValues() {
        return fixedValues;
    }

    public void setFixedValues(boolean hasOnlyFixedValues) {
        this.fixedValues = hasOnlyFixedValues;
    }

    public boolean containsValueOrLabel(String val) {
        if (choices == null) {
            return false;
        } else if (choices.containsKey(val)) {
            return true;
        } else {
            for (ChoiceOption v : choices.values()) {
                // Compares against getLabel, which yields the value when no separate label was
                // kept.
                if (val.equals(v.getLabel())) {
                    return true;
                }
            }
            return false;
        }
    }

    public Map<String, String> getValueToLabelMap() {
        // Builds a fresh map on every call, so changes to it do not affect the choices.
        Map map = new HashMap();
        if (choices != null) {
            for (ChoiceOption v : choices.values()) {
                map.put(v.getValue(), v.getLabel());
            }
        }
        return map;
    }

    public Map<String, String> getLabelToValueMap() {
        if (valueByLabel == null) {
            if (choices == null) {
                // An empty map stands in until choices change, since the mutators reset the cache
                // to null.
                valueByLabel = Collections.EMPTY_MAP;
            } else {
                valueByLabel = new HashMap(choices.size());
                for (ChoiceOption v : choices.values()) {
                    // When labels repeat, the entry put last in map iteration order wins.
                    valueByLabel.put(v.getLabel(), v.getValue());
                }
            }
        }
        // Callers get a read-only view of the cached map.
        return Collections.unmodifiableMap(valueByLabel);
    }

    public List<ChoiceOption> getChoiceList() {
        List list = new ArrayList();
        if (choices != null) {
            // Returns a new list in the choice map's iteration order, not sorted by order or
            // value.
            list.addAll(choices.values());
        }
        return list;
    }

    public List<String> getLabelList() {
        List list = new ArrayList();
        if (choices != null) {
            for (ChoiceOption v : choices.values()) {
                list.add(v.getLabel());
            }
        }
        return list;
    }

    public boolean isUnlimitedLength() {
        // True only for the exact, case-sensitive text "Yes"; a missing property gives false.
        return Objects.equals(getProperty(HIDDEN_UNLIMITED_LENGTH, true), "Yes");
    }

    @Override
    public int compareTo(Object o) {
        // Casts the argument, so comparing with a non-FormField throws ClassCastException.
        return compareByName((FormField) o);
    }
}
