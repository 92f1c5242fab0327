/*
 * The text lives only in the public field; getMessage returns null because no message reaches
 * Throwable.
 */
package app.migration.error;

public class MessageException extends Throwable
{
    public final String message;

    public MessageException(String message)
    {
        this.message = message;
    }
}
