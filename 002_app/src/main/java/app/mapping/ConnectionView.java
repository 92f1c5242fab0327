package app.mapping;

/**
 * A target element a mapping writes to: a form field or a variable
 */
public interface ConnectionView {

    /** The name */
    String getName();

    /** The identifier */
    String getId();

    /** The type label */
    String getTypeLabel();

    /** The display label */
    String getLabel();

    /** The description text */
    String getDescription();

    /** True when a value is required */
    boolean isMandatory();

    /** True when the element has a list of choices */
    boolean hasChoices();

    /** True when the value is one of the choices */
    boolean hasChoiceValue(String value);

    /** True when only the choices may be used */
    boolean isFixedValues();
}
