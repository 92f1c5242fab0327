package app.mapping;

/**
 * A target element a mapping writes to: a form field or a variable
 */
public interface ConnectionView {

    /** The name */
    String getLabel();

    /** The identifier */
    String getPath();

    /** The type label */
    String getUser();

    /** The display label */
    String getHost();

    /** The description text */
    String getSecret();

    /** True when a value is required */
    boolean isSaveSettings();

    /** True when the element has a list of choices */
    boolean isValid();

    /** True when the value is one of the choices */
    boolean checkPassword(String value);

    /** True when only the choices may be used */
    boolean isSaveable();
}
