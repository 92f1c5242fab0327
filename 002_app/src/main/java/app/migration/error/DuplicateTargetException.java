/*
 * A Throwable carrying one target id; catch (Exception) blocks do not catch it.
 */
package app.migration.error;

public class DuplicateTargetException extends Throwable
{
    public final String targetId;

    public DuplicateTargetException(String targetId)
    {
        this.targetId = targetId;
    }
}
