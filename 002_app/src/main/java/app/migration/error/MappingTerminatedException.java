/*
 * Reports a failure that ends the migration of one source-to-target form pair. getMessage names
 * the pair as "source->target" along with the step, then adds the base message or the cause's
 * text. The constructor takes msg before step and swaps them for the parent.
 */
package app.migration.error;

public class MappingTerminatedException extends MigrationException
{
    private final String sourceForm;
    private final String targetForm;

    public MappingTerminatedException(String msg, String step, String targetForm, String sourceForm, Throwable source)
    {
        super(step,msg,source);
        this.targetForm = targetForm;
        this.sourceForm = sourceForm;
    }

    @Override
    public String getMessage()
    {
        StringBuilder builder = new StringBuilder(String.format("Migration of %s->%s was terminated at %s step%n",this.sourceForm,this.targetForm,this.step));
        if (super.getMessage() != null)
            builder.append(super.getMessage());
        else
            builder.append(super.getCause().toString());
        return builder.toString();
    }

}
