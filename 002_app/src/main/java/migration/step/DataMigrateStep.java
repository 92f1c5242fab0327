/*
 * Migrates one job's source records in chunks. Each chunk runs a retrieve, a transform and an
 * update part, an attachment part when the target needs one, and a report part that summarises the
 * outcome. The parts are built in the constructor, each receiving this step, and pass data
 * forward: the retrieved batch feeds the transformer, and the transformer's source and target
 * entry sets feed the updater and the attachment part. Overall progress is the weighted sum of the
 * parts' progress divided by totalWeight. execute always ends with cleanUp, which releases every
 * part and keeps the last progress value.
 */
package migration.step;

import app.config.ExecutionTask;
import app.config.MappingRecord;
import app.mapping.DataMappingDefinition;
import app.migration.error.MigrationException;
import app.migration.error.MigrationException.ErrorLevel;
import attachment.migrate.AttachmentStep;
import java.util.Map;
import app.connection.Logger.Level;

/**
 * Migration step that retrieves the source records chunk by chunk, transforms
 * them and updates the target form, migrating attachments where required.
 *
 */
public class DataMigrateStep extends BaseStep {

	/**
	 * The parts are public fields, and each one is built with this step passed in.
	 */
	public DataRetrieveStep 	retrieveStep;
	public TransformStep 		transformer;
	public UpdateStep 			updater;
	public AttachmentStep		attachments;
	public ReportStep			report;

	protected int 				chunkIndex = 0;
	protected int 				recordCount = 0;
	/**
	 * Sum of the part weights, fixed at construction and used as the divisor in computeProgress.
	 */
	protected final double      totalWeight;	

	protected int				recordsProcessed = 0;	
	
    /**
     * Progress captured by cleanUp and returned by computeProgress once the parts are gone.
     */
    protected double            lastProgress = 0.0;
    protected double            weight = 1.0;	
    
    public final DataMappingDefinition job;
    
	// mappings provided by the update step
	public  Map<String, MappingRecord> mappings;

	
	/**
	 * Constructs a DataMigrateStep with its retrieve, transform, update,
	 * attachment and report parts.
	 */
	public DataMigrateStep( ExecutionTask execution, DataMappingDefinition job ) throws Exception
	{
		super( execution, StepType.MIGRATION, job  );
		this.job = job;
		this.retrieveStep = new DataRetrieveStep( this, job );
		this.transformer = new TransformStep( this, job );
		// The updater is given the transformer's mapped field names, so the transformer must be
		// built first. mappings then refers to the updater's migrated-record map.
		this.updater = new UpdateStep( this, job, transformer.getMappedFieldNames() );
        this.mappings = updater.getMigratedRecords();		
        
        // attachments stays null when the target server and job need no attachment migration, and
        // every later use in this class checks for that.
        if ( AttachmentStep.defNeedsMigration( this.targetServer, job ) )
        {
            this.attachments = AttachmentStep.create( this, job );
        }
        
        this.report = new ReportStep( this, job );
		
		this.recordCount = retrieveStep.getSourceCount();		
		// The attachment weight counts only when the attachment part exists.
		this.totalWeight = this.retrieveStep.getProgressWeight() + this.transformer.getProgressWeight() + this.updater.getProgressWeight() + this.report.getProgressWeight()
		                    + ( attachments == null ? 0.0 : attachments.getProgressWeight() );
	}

	@Override
	public double stepWeight() {
		return 10;
	}
	

    /**
     * Runs the migration chunk by chunk until the source has no more
     * records or the evaluation limit is reached.
     * 
     * @see #cleanUp()
     * @return Boolean; true if the step succeeds otherwise false
     * @throws Exception if there is an underlying error
     */ 		
	@Override
	public boolean execute() throws Exception 
	{
		this.updateStatus( String.format( "[%s] Migration in progress.", this.job.getIdentifier() ) );
		
		boolean retrieveCompleted;
		
		boolean evalLimitBreached = false;
		
		try
		{
			do
			{
				retrieveCompleted = retrieveChunk();

				String append = report.getIssueSummary(); 
				if ( !append.isEmpty() )
					append = String.format( " [%s]", append );
                
				// When the execution context's enabled flag is set, reaching 50 successful records
				// stops the loop after this chunk. warnAndContinue marks the step as a warning but
				// does not clean up; the finally block does that.
				if ( executionContext.enabled && report.getSuccessCount() >= 50 )
				{
					evalLimitBreached = true;
					warnAndContinue( String.format( "[%s] Evaluation limit reached. Further entries will not be processed", this.job.getIdentifier() ) );
				}				

				// During the run the message names the chunk. On the final pass, or when the limit
				// ends the run, it reads Migration Completed. The level is WARNING whenever the
				// report has issues.
				this.logProgress( this.computeProgress(), String.format( "%s Completed %s", !retrieveCompleted && !evalLimitBreached ? String.format( "  [%s]", this.describeChunk() ) : "Migration", append ), report.hasIssues() ? Level.WARNING : Level.INFO, false );
				this.log(         String.format( "%s  %s",             !retrieveCompleted && !evalLimitBreached ? "  Summary so far..." :                           "Summary...",      report.getSummary() ), Level.INFO, false );
			}
			while ( !retrieveCompleted && !evalLimitBreached );

			this.setProgress( 1.0 );
			
			return true;
		}
		catch (Exception ex)
		{
			throw ex;
		}
		finally
		{
			// Runs on success and on failure, so the parts are always released and later progress
			// reads come from lastProgress.
			this.cleanUp();
		}
	}		
	
	/**
	 * Retrieves, transforms and updates one chunk of source records,
	 * migrating attachments and reporting the outcome.
	 * 
	 * @return true when the source has no more records
	 * @throws Exception
	 */
    private boolean retrieveChunk() throws Exception
    {
        boolean noMoreSourceRecords = false;
        
        try
        {
            // The parts must run in this order, because each one reads the sets produced by the
            // part before it.
            this.retrieveStep.initBatch();
            
            this.logProgressWithHeader( this.getProgress(), this.describeChunk(), "Data Retrieve Started...", Level.DETAIL, true );
            
            noMoreSourceRecords = retrieveStep.process();
            
            this.transformer.setSourceEntrySet( this.retrieveStep.getBatch() );

            this.logProgressWithHeader( this.getProgress(), this.describeChunk(), "Data Transform Started...", Level.DETAIL, true );
            
            this.transformer.process();

            this.updater.setEntrySets( this.transformer.getSourceEntrySet(), this.transformer.getTargetEntrySet() );

            
            this.logProgressWithHeader( this.getProgress(), this.describeChunk(), "Data Update Started...", Level.DETAIL, true );
            
            this.updater.process();

            if ( this.attachments != null )
            {
                AttachmentStep.setDataFor( this.attachments, this.transformer.getSourceEntrySet(), this.transformer.getTargetEntrySet() );
                
                this.logProgressWithHeader( this.getProgress(), this.describeChunk(), "Attachment Migration Started...", Level.DETAIL, true );
                
                this.attachments.process();                    
            }
        }
        finally
        {
            // The report part runs even when a part throws, as long as the updater holds target
            // entries, so a failing chunk still has its outcome recorded before the exception
            // propagates.
            if ( this.updater.getTargetEntries() != null )
            {
                this.report.setCurrentTarget( this.updater.getTargetEntries() );
                this.report.process();
            }
        }
        
        // The counters advance only for a chunk that finished without an exception.
        this.recordsProcessed += this.retrieveStep.getBatch().size();        
        this.chunkIndex ++;
        
        return noMoreSourceRecords;
    }	
	
    @Override
    protected MigrationException createError( ErrorLevel eType, String msg, String id, Throwable source )
    {
        return createDetailedError( eType, this.getStepName(), msg, this.job.getSourceForm(), this.job.getTargetForm(), id, source );
    }    
    
    @Override
    public String getStepName()
    {
        return "Data Migrate";
    }

    /**
     * Drops references to internal objects
     */
    @Override
    protected void cleanUp()
    {
        // Progress and weight are captured before the parts are nulled, because computeProgress
        // cannot read the parts afterwards. Progress is capped at 1.0.
        this.lastProgress = Double.min( 1.0, this.progress.get() );
        this.weight       = this.stepWeight();
        
        if ( this.retrieveStep != null )
        {
            this.retrieveStep.cleanUp();
            this.retrieveStep = null;
        }
        if ( this.transformer != null )
        {
            this.transformer.cleanUp();
            this.transformer = null;
        }
        if ( this.updater != null )
        {
            this.updater.cleanUp();
            this.updater = null;            
        }
        if ( this.attachments != null )
        {
            this.attachments.cleanUp();
            this.attachments = null;            
        }
        
        if ( this.report != null )
        {
            this.report.cleanUp();
            this.report = null;
        }
    }            
	
	/**
	 * Updates the progress of the step from the progress of its parts
	 * and refreshes the execution context, optionally with a message.
	 */
	public void updateProgress( String msg )
	{
        // Pushes the composite progress to the execution context; a null msg leaves the context's
        // message unchanged.
        this.progress.set( this.computeProgress() );
        this.executionContext.refreshProgress();
        
        if ( msg != null )
            this.executionContext.updateMessage( msg );		
	}

	/**
	 * Calculates the work done so far as a fraction.
	 * Each part's weight is used when multiplying it's progress
	 * to get it's weighted value. The work done so far is thereby
	 * determined by the aggragated values.
	 * 
	 * @return Double value between 0.0 & 1.0
	 */
	private double computeProgress()
	{
		double p = 0;
		
		// A null retrieve part means cleanUp has already run.
		if ( this.retrieveStep == null )
		{
			return this.lastProgress;
		}

		// Example: a retrieve weight of 2 at progress 1.0, plus transform and update weights of 1
		// at progress 0.5, give p of 3.0. With totalWeight 6 the result is 0.5. The result is
		// capped at 1.0.
		if ( attachments == null )
		{        
    		p += this.retrieveStep.getProgressWeight() * this.retrieveStep.getProgress();
    		p += this.transformer.getProgressWeight() * this.transformer.getProgress();
    		p += this.updater.getProgressWeight() * this.updater.getProgress();
		}
		else
		{
            p += this.retrieveStep.getProgressWeight() * this.retrieveStep.getProgress();
            p += this.transformer.getProgressWeight() * this.transformer.getProgress();
            p += this.updater.getProgressWeight() * this.updater.getProgress();            
            p += this.attachments.getProgressWeight() * this.attachments.getProgress();            
		}
		
		return Double.min( 1.0, p / this.totalWeight );
	}      
    

	public Map<String, MappingRecord> getMappings()
	{
		return this.mappings;
	}	
	
	public void setRecordCount( int n )
	{
		this.recordCount = n;
	}
	
	public void setRecordsProcessed( int n )
	{
		this.recordsProcessed = n;
	}	
	
	public int getChunkIndex()
	{
		return this.chunkIndex;
	}

	public int getRecordCount()
	{
		return this.recordCount;
	}
	
	public int getRecordsProcessed()
	{
		return this.recordsProcessed;
	}	
	
	/**
	 * For identifier Orders at chunk 3 this returns "Orders Chunk 3".
	 */
	public String describeChunk()
	{
		return String.format( "%s Chunk %d", this.job.getIdentifier(), this.getChunkIndex() );
	}	
	
	public ExecutionTask getContext()
	{
		return this.executionContext;
	}
}
