/*
 * Reports the failure of one entry, carrying its step and an optional target form, source form and
 * source id. getMessage builds multi-line text from whichever of these are set. It then adds the
 * base message or, when there is none, the cause's text.
 */
package app.migration.error;

public class EntryMigrationException extends MigrationException
{
    private final String targetForm;
    private final String sourceForm;
    private final String sourceId;

    /**
     * Takes msg before step, unlike the parent constructor, and swaps them when passing them up.
     */
    public EntryMigrationException(String msg, String step, String targetForm, String sourceForm, String sourceId, Throwable source)
    {
        super(step,msg,source);
        this.targetForm = targetForm;
        this.sourceForm = sourceForm;
        this.sourceId = sourceId;
    }

    @Override
    public String getMessage()
    {
        StringBuilder builder = new StringBuilder();
        if (this.sourceId != null)
            builder.append(String.format("Migration of Entry %s failed in %s step and has been skipped%n",this.sourceId, this.step));
        else
            builder.append(String.format("Migration of Entry failed in %s step and has been skipped%n",this.step));
        // With both forms set the line is "[Target=A, Source=B]", with only one set just that one
        // appears, and with neither the line is left out.
        if (this.targetForm != null)
        {
            if (this.sourceForm != null)
                builder.append(String.format("[Target=%s, Source=%s]%n",this.targetForm,this.sourceForm));
            else
                builder.append(String.format("[Target=%s]%n",this.targetForm));
        }
        else if (this.sourceForm != null)
        {
            builder.append(String.format("[Source=%s]%n",this.sourceForm));
        }

        if (super.getMessage() != null)
            builder.append(super.getMessage());
        else
            builder.append(super.getCause().toString());
        return builder.toString();
    }

}
