package migration.step;

import app.mapping.DataMappingDefinition;
import app.migration.error.MigrationException;
import app.migration.error.MigrationException.ErrorLevel;
import app.model.RecordEntry;
import app.model.RecordSet;
import app.migration.report.MigrationReportWriter;
import app.connection.Logger;

/**
 * Step that writes the records to the report and counts their outcomes.
 * 
 *
 */
public class ReportStep extends EntityStep
{

	/**
	 * The set to write
	 */
	public RecordSet currentTarget;
	
	/**
	 * The name of the source that is being processed.
	 */
	public final String sourceName;

	/**
	 * The name of the target that is being processed.
	 */
	public final String targetName;
	
	
	/**
	 * Writes the report rows; null when reporting is disabled.
	 */
	protected final MigrationReportWriter reportWriter;
	
	
	/**
	 * Indicates how many entries had errors during processing.
	 */
	public int errorCount = 0;
	/**
	 * Indicates how many entries were skipped or duplicates.
	 */
	public int skipCount = 0;
	/**
	 * Indicates how many entries had warnings during processing.
	 */	
	public int warningCount = 0;
	/**
	 * How many entries were updated.
	 */
	public int updatedCount = 0;
	/**
	 * How many entries were created.
	 */
	public int createdCount = 0;
	/**
	 * The number of valid entries that were neither created nor updated.
	 */
	public int unchangedCount = 0;

    /**
     * These per-batch counts are reset by setCurrentTarget. The other counters accumulate over the
     * whole job.
     */
    public int batchErrors = 0;
    public int batchWarnings = 0;	
	
	
    /**
     * Constructs the report step, initialising it's report writer
     * 
     * @param step			Parent Migration Step
     * @param job			Definition for mapping the Source Form with the Target Form
     * @throws Exception	Any issue encountered during processing
     */
	public ReportStep( DataMigrateStep step, DataMappingDefinition job ) throws Exception 
	{
		super( step, StepType.REPORT, job );

		this.sourceName = job.getSourceForm();
		this.targetName = job.getTargetForm();
		
		// When reporting is disabled, reportWriter stays null and rows are only counted.
		if ( this.options.isWriteMigrateRpt() )
		{
	        this.reportWriter = this.executionContext.getReportWriter( job.getIdentifier() );   
	        this.reportWriter.setLevel( this.options.getMigrateRptLevel() );
		}
		else
		    this.reportWriter = null;
	}
	
	/**
	 * Assigns the record entities that are to be reported and
	 * resets the batch counters.
	 * 
	 * @see #process()
	 * 
	 * @param tgt 		The set to export
	 */
	public void setCurrentTarget( RecordSet tgt )
	{
		// The batch counters are reset here, so getIssueSummary and hasIssues describe only the
		// latest chunk.
		currentTarget = tgt;
		
		this.batchErrors = 0;
		this.batchWarnings = 0;
	}	
	
	@Override
	public double getProgressWeight()
	{
		
		// A small fixed weight in the parent's progress total.
		return 0.010;
	}	
	
	/**
	 * Method that processes this step. For every record that has
	 * been processed, a report row is written and its outcome
	 * is counted.
	 * 
	 * @see #setCurrentTarget(RecordSet)
	 * 
	 * @return Boolean true if step processed correctly otherwise false
	 * @throws Exception 
	 */	
	@Override
	public boolean process() throws Exception
	{	
		// write out each record processed
		for ( RecordEntry entry : currentTarget.getEntryList() )
		{
	        try
	        {
	            if ( this.reportWriter != null )
	            {
	                this.reportWriter.logRow( entry.getLabel(), entry.getEntryId(), entry.getValidity(), entry.getResult().getState(), entry.getMessage() );
	            }
	        }
			catch( Exception ex )
			{
				// A failed report row is logged and the record is still counted.
				this.logger.logFormat( Logger.Level.ERROR, "Failed to write report entry for %s%n%s", entry.getLabel(), ex.getMessage() );
			}
	        
	        // Report outcome of each record
	        switch ( entry.getValidity() )
	        {
	            case ERROR :
	                this.errorCount ++;
	                this.batchErrors ++;
	                break;
	            // Skipped and duplicate records share one counter.
	            case SKIP :
	            case DUPLICATE :	            
	                this.skipCount ++;
	                break;
	            // With no break, a warning record is also counted by its result as created,
	            // updated or unchanged.
	            case WARNING :
	                this.warningCount ++;
	                this.batchWarnings ++;
	            case VALID :
	                switch ( entry.getResult().getState() )
	                {
	                    case CREATED :
	                        this.createdCount ++;
	                        break;
	                    case UPDATED :
	                        this.updatedCount ++;
	                        break;
	                    default :
	                        this.unchangedCount ++;
	                }
	                break;
	        }			
		}

		return true;
	}	
	
    /**
     * Creates a migration exception which is more specific to the job
     * 
     */
    @Override
    protected MigrationException createError( ErrorLevel eType, String msg, String id, Throwable source )
    {
        return createDetailedError( eType, this.getStepName(), msg, this.sourceName, this.targetName, id, source );
    }     
    
    @Override
    public String getStepName()
    {
        return "Report";
    }
	
	/**
	 * Return how many successful records there are
	 * 
	 * @return Interger containing the number of successes
	 */
	public int getSuccessCount()
	{
		// Error, skipped and duplicate records never count as successes. Warning records can.
		return this.updatedCount + this.createdCount;
	}	
	
	/**
	 * Returns a message containing a summary of this step
	 * 
	 * @return String
	 */
	public String getSummary()
	{
		return String.format( "Created:%d Updated:%d Skipped:%d Errors:%d [Warnings %d]", createdCount, updatedCount, skipCount, errorCount, warningCount );
	}
	
	/**
	 * Returns a short description of the errors and warnings in the current batch
	 * 
	 * @return String
	 */
	public String getIssueSummary()
	{
		// Returns, for example, "2 errors and 1 warning", or "1 warning" alone. It returns an
		// empty string when the batch had no issues.
		StringBuilder summary = new StringBuilder( 50 );

		if ( this.batchErrors > 0 )
		{
			summary.append( this.batchErrors ).append( this.batchErrors == 1 ? " error" : " errors" );
		}
		if ( this.batchWarnings > 0 )
		{
			if ( this.batchErrors > 0 )
				summary.append( " and " );
			
			summary.append( this.batchWarnings ).append( this.batchWarnings == 1 ? " warning" : " warnings" );
		}
		
		return summary.toString();		
	}

	public boolean hasIssues()
	{
	    return this.batchErrors > 0 || this.batchWarnings > 0;
	}
	
    @Override
    protected void cleanUp()
    {
        this.currentTarget = null;
    }

    @Override
    public boolean isPaused()
    {
        return true;
    }	
	
}
