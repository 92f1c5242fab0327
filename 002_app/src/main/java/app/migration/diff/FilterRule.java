/*
 * Describes one filter over diff rows: a column type, an operator, a value and an enabled flag.
 * Constructors check the type and operator against the fixed lists and throw on anything else. An
 * enabled rule also needs a non-empty value. All fields are final, so changing a rule means
 * building a new one.
 */
package app.migration.diff;

public class FilterRule
{
    public static final String[] TYPES = new String[] {"Server","Type","Location","Value"};
    public static final String[] OPERATORS = new String[]{"is", "is not", "contains","starts with"};

    public final String type;
    public final String operation;
    public final String filterValue;
    public final boolean enabled;

    public FilterRule (String type, String operation, String filterString, boolean enabled) throws Exception
    {
        this.type = this.validateType(type);
        this.operation = this.validateOperation(operation);
        if (enabled && (filterString == null || filterString.isEmpty()))
            throw new Exception(String.format("[%s] Filter value cannot be empty",this.type));
        // A disabled rule may be given null, which is stored as an empty string.
        this.filterValue = (filterString == null ? "" : filterString);
        this.enabled = enabled;
    }

    /**
     * Builds a disabled "contains" rule with an empty value, which passes because the empty check
     * applies only when enabled.
     */
    public FilterRule(String type) throws Exception
    {
        this.type = this.validateType(type);
        this.operation = this.validateOperation("contains");
        this.filterValue = "";
        this.enabled = false;
    }
    /**
     * Copies the other rule's values unchanged with a new enabled flag, and runs no checks again.
     */
    public FilterRule(FilterRule copyBase, boolean enabled) throws Exception
    {
        this.type = copyBase.type;
        this.operation = copyBase.operation;
        this.filterValue = copyBase.filterValue;
        this.enabled = enabled;
    }

    private String validateType (String type) throws Exception
    {
        // The match ignores case but returns the caller's spelling, so "server" is kept as
        // "server", not "Server".
        for (String allowedType : TYPES)
        {
            if (allowedType.equalsIgnoreCase(type))
                return type;
        }
        throw new Exception(String.format("Invalid Filter Type '%s'",type));
    }

    private String validateOperation(String operation) throws Exception
    {
        for (String operator : OPERATORS)
        {
            if (operator.equalsIgnoreCase(operation))
                return operation;
        }
        throw new Exception(String.format("Invalid Filter Operation '%s'",operation));
    }
}
