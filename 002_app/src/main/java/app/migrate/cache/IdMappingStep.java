/*
 * Loads the record ID mapping file for one source and target form pair and brings its secondary
 * source IDs in line with the job's key mapping. The constructor builds the FileIdMapping from the
 * project, both form names and the job's alternate-ID flags, and registers it with idMappingCache
 * before execute runs. execute activates the file and, when it is loaded, either syncs alternate
 * source IDs from the source server or drops ones that are no longer used. Any failure is rethrown
 * as a MAPPING_LEVEL error.
 */
package app.migrate.cache;

import app.config.ExecutionTask;
import app.idmapping.FileIdMapping;
import app.mapping.DataMappingDefinition;
import app.mapping.KeyMapping;
import app.migration.error.MigrationException.ErrorLevel;
import app.connection.Logger.Level;

public class IdMappingStep extends CacheStep 
{
	private FileIdMapping mappingFile;
	private int mappingCount = 0;
	private final KeyMapping keyMapping;
	
	public IdMappingStep( ExecutionTask execution, DataMappingDefinition job ) throws Exception 
	{
		super( execution, job );

		this.keyMapping = job.getKeyMapping();
		
		this.mappingFile = new FileIdMapping( this.executionContext.getProject(), 
											  this.sourceForm.getName(), 
											  this.targetForm.getName(), 
											  job.getIdentifier(), 
											  job.getKeyMapping().isAlternateSourceId(),
											  job.getKeyMapping().isUseAlternateSourceIdAsPrimary() );

		this.idMappingCache.addCache( this.mappingFile );
	}

	@Override
	public double stepWeight() 
	{
		return 0.1;
	}

	@Override
	public boolean execute() throws Exception 
	{
		try
		{
			this.mappingFile.activate();
			
			// Reconciliation happens only for a loaded file; an unloaded one goes straight to the
			// completion message.
			if ( this.mappingFile.isLoaded() )
			{
				// alternate source ids are required but the file has none
				if ( this.keyMapping.isAlternateSourceId() && !this.mappingFile.isSecondaryIdEnabled() )
				{
					this.logProgress( 0.1, String.format( "Updating ID Mapping File...This may take some time. [%d entries]", this.mappingFile.size() ), Level.INFO, true );
					
					this.mappingFile.syncFromServer( this.sourceServer, this.keyMapping );
				}
				else
					if ( !this.keyMapping.isAlternateSourceId() && this.mappingFile.hasSecondarySourceIds() && this.mappingFile.size() > 0 )
					{
						this.logProgress( 0.1, String.format( "Updating ID Mapping File...This may take some time. [%d entries]", this.mappingFile.size() ), Level.INFO, true );
						
						// alternate source ids are not used but the file has some
						this.mappingFile.dropSecondaryIds( this.sourceServer, this.keyMapping );
					}
			}


		this.logProgress( 1.0, String.format( "ID Mapping File %s loaded", this.mappingFile.toString() ), Level.INFO, true );
		
		return true;
		} 
		catch ( Exception ex )
		{
			throw this.createError( ErrorLevel.MAPPING_LEVEL,
									String.format( "Failed to retrieve the ID Mapping Cache for %s -> %s%n%s",
											this.sourceForm.getName(),
											this.targetForm.getName(),
											ex.getMessage() ),
									null,
									ex );
			
		}	
	}		

    @Override
    public String getStepName()
    {
        return "Load Record ID Mappings";
    }    

    /**
     * Drops references to internal objects
     */
    @Override
    protected void cleanUp()
    {
        // Only the file reference is released; sourceForm and targetForm stay set, so toString
        // still works after cleanup.
        this.mappingFile = null;
    }    

    /**
     * Textual represenation of this step
     * 
     * @return String
     */
    @Override
    public String toString()
    {
    	return String.format( "%s step [%s->%s]", this.getStepName(), this.sourceForm.toString(), this.targetForm.toString() );
    }    
}
