/*
 * A checked exception that carries a setup error message and no cause.
 */
package app.migration.error;

public class SetupException extends Exception
{
    public SetupException(String msg)
    {
        super(msg);
    }
}
