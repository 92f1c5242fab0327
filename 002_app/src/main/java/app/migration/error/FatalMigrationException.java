/*
 * Reports a failure that names only its step. getMessage starts with "Fatal Error in <step> step",
 * then adds the base message, or the cause's text when there is none.
 */
package app.migration.error;

public class FatalMigrationException extends MigrationException
{
    public FatalMigrationException(String step, String msg, Throwable source)
    {
        super(step,msg,source);
    }

    @Override
    public String getMessage()
    {
        StringBuilder builder = new StringBuilder(String.format("Fatal Error in %s step%n",this.step));
        if (super.getMessage() != null)
            builder.append(super.getMessage());
        else
            builder.append(super.getCause().toString());
        return builder.toString();
    }
}
