/*
 * A checked exception that carries only a message and no cause.
 */
package app.migration.error;

public class LoadException extends Exception
{
    public LoadException(String msg)
    {
        super(msg);
    }
}
