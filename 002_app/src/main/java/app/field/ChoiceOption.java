package app.field;

import javafx.beans.property.SimpleStringProperty;

/**
 * One of the options available for a field: a value with an optional display label.
 */
public class ChoiceOption implements Comparable {

    private final String value;
    private final String label;
    private final int order;

    /**
     * standard strcmpi like comparison that is suitable for sorting in ascending order where null strings come first.
     *
     * @param other ChoiceOption to use as comparison
     * @return 1 if this > other; 0 if this == other; -1 if this < other;
     */
    public int compareByValue(ChoiceOption other) {
        if (value == null) {
            return -1;
        } else if (other.value == null) {
            return 1;
        } else {
            return value.compareToIgnoreCase(other.value);
        }
    }

    public ChoiceOption(String value, String displayLabel, int order) {
        this.order = order;
        this.value = value;
        // A label equal to the value is stored as null, so describe prints only the value and
        // labelProperty yields null for that option.
        if (displayLabel.equals(value)) {
            this.label = null;
        } else {
            this.label = displayLabel;
        }
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        // With no separate label the value stands in; ("A","A") and ("A","B") display as "A" and
        // "B".
        if (label == null) {
            return value;
        } else {
            return label;
        }
    }

    public int getOrder() {
        return order;
    }

    public String describe() {
        if (value == null) {
            return "{null}";
        } else if ((label != null) && (!value.equals(label))) {
            return String.format("Value :%s%nDisplay Label:%s", value, label);
        } else {
            return String.format("Value :%s", value);
        }
    }

    public SimpleStringProperty valueProperty() {
        return new SimpleStringProperty(value);
    }

    public SimpleStringProperty labelProperty() {
        return new SimpleStringProperty(label);
    }

    @Override
    public String toString() {
        return getLabel();
    }

    @Override
    public int compareTo(Object o) {
        // Any argument that is not a ChoiceOption fails with ClassCastException.
        return compareByValue((ChoiceOption) o);
    }
}
