package migration.step;

import app.config.ExecutionTask;
import app.connection.Logger.Level;

/**
 * Abstract step that is executed as a whole and reports its
 * progress with a weight.
 * 
 *
 */
public abstract class BaseStep extends MigrationStep
{
	/**
	 * Constructs a BaseStep
	 * 
	 * @param execution Job Context
	 * @param stepType	type of step
	 * @param job		the migration job definition that this is being done for
	 * @throws Exception	Failed to build the step
	 */
	public BaseStep( ExecutionTask execution, StepType stepType, Object job ) throws Exception 
	{
		super( execution, stepType, job );
	}		

	/**
	 * Abstract method for the current step
	 * 
	 * @return Boolean true if step succeeds otherwise false
	 * @throws Exception
	 */
	public abstract boolean execute() throws Exception;	
	/**
	 * Weighted value of the step
	 * @return the weight
	 */
	public abstract double stepWeight();	
	
    /**
     * Logs the error, marks the step as failed and releases its
     * resources.
     * 
     * @param msg
     */
    public void fail( String msg )
    {
        // Progress is reported as 1.0 even on failure, so the step counts as finished.
        this.logProgress( 1.0, msg, Level.ERROR, false );
        // failed
        this.state.set( -1 );
        this.cleanUp();
    }
	
	/**
	 * Notifies during the job the abort event 
	 * 
	 * @param msg 	explanation of the issue
	 */
	public void abortWithWarning( String msg )
	{
	    this.logProgress( 1.0, msg, Level.WARNING, false );
	    // terminated
		this.state.set( -3 );
		this.cleanUp();
	}

	/**
	 * Notifies during the job the skipped event 	
	 * @param msg internal message
	 */
	public void skipWithWarning( String msg )
	{
	    this.logProgress( 1.0, msg, Level.WARNING, false );
	    // skipped
		this.state.set( -4 );
		this.cleanUp();
	}	
	
	/**
	 * Logs a warning and marks the step state as warning
	 * without releasing its resources.
	 * @param msg internal message
	 */
	public void warnAndContinue( String msg )
	{
	    // Unlike the other end states, resources are kept, so the caller can keep using the step's
	    // parts after the warning.
	    this.logProgress( 1.0, msg, Level.WARNING, false );
	    // warning
		this.state.set( -2 );
	}		
	
    /**
     * Call when the step has completed so that all internal resources
     * are released.
     */
    public void complete( String msg )
    {
        this.logProgress( 1.0, msg, Level.INFO, false );
        // completed
        this.state.set( 2 );
        this.cleanUp();
    }
    
    /**
     * Set the status as in progress
     * 
     * @param msg			Status message to display
     */
    public void updateStatus( String msg )
    {
        // logged only when the step has not started yet
        if ( this.state.get() == 0 )
        {
            this.logProgress( 0.0,  msg, Level.INFO, false );
        }
        // in progress
        this.state.set( 1 );        
    }
}
