package app.migrate.cache;

import app.config.ExecutionTask;
import app.mapping.DataMappingDefinition;
import app.migration.error.MigrationException;
import app.migration.error.MigrationException.ErrorLevel;
import app.field.Form2;
import migration.step.BaseStep;

/**
 * Abstract step that caches records from the source system or from
 * the target system, prior to any data migrations.
 * 
 *
 */
public abstract class CacheStep extends BaseStep
{

	protected final Form2 targetForm;
	protected final Form2 sourceForm;

	protected final String formName;
	
	/**
	 * Constructs a CachStep
	 * 
	 * @param execution Job Context
	 * @param job		the migration job definition that this is being done for
	 * @throws Exception	Failed to build the step
	 */
	public CacheStep( ExecutionTask execution, DataMappingDefinition job ) throws Exception 
	{
		// Every cache step, including the ID mapping step, registers under the key cache
		// initialisation step type.
		super( execution, StepType.INITIALISE_KEY_CACHE, job );
		
		// Both forms are resolved here, and a missing one stops construction. Subclasses and
		// createError can therefore dereference sourceForm and targetForm without null checks.
		sourceForm = this.sourceObjectCache.getForm( job.getSourceForm() );
		if ( this.sourceForm == null )
			throw new Exception( this.sourceObjectCache.resolveSource( "Source [#Form#] does not exist on Server" ), null );
		
		targetForm = this.targetObjectCache.getForm( job.getTargetForm() );
		if ( this.targetForm == null )
			throw new Exception( this.targetObjectCache.resolveSource( "Target [#Form#] does not exist on Server" ), null );
		
		this.formName = job.getIdentifier();
	}	
		
    @Override
    protected MigrationException createError( ErrorLevel eType, String msg, String id, Throwable source )
    {
        // Errors carry both form names so a failure can be traced to its job.
        return createDetailedError( eType, this.getStepName(), msg, this.sourceForm.toString(), this.targetForm.toString(), id, source );
    }		
}
