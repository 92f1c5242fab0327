/*
 * Base class for migration failures that stores the step name used by subclasses' getMessage. Its
 * protected constructor limits creation to subclasses and this package.
 */
package app.migration.error;

public class MigrationException extends Exception
{
    public enum ErrorLevel
    {
        FATAL,
        MAPPING_LEVEL,
        ENTRY_LEVEL
    }

    protected final String step;

    protected MigrationException(String step, String msg, Throwable source)
    {
        super(msg,source);
        this.step = step;
    }
}
