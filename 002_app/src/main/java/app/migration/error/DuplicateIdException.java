/*
 * Carries the target id and, optionally, the source id that clashed, and any id left unset is
 * null. Because it extends Throwable directly, catch (Exception) blocks pass it by.
 */
package app.migration.error;

public class DuplicateIdException extends Throwable
{
    public final String duplicateTargetId;
    public final String duplicateSourceId;

    public DuplicateIdException()
    {
        this.duplicateTargetId = null;
        this.duplicateSourceId = null;
    }

    public DuplicateIdException(String duplicateTargetId)
    {
        this.duplicateTargetId = duplicateTargetId;
        this.duplicateSourceId = null;
    }

    public DuplicateIdException(String duplicateTargetId, String duplicateSourceId)
    {
        this.duplicateTargetId = duplicateTargetId;
        this.duplicateSourceId = duplicateSourceId;
    }
}
