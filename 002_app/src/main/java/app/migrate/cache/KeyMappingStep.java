/*
 * Builds the key mapping cache for one job from the records of the target form. The constructor
 * checks everything first and throws FatalMigrationException for an invalid key mapping, a target
 * form whose records cannot be counted, an empty mapping list, or a key field that is unmapped,
 * invalid or missing from the target form. When the key mapping asks for the cache to be loaded,
 * execute pages every target record through retrieveKeyData into KeyMappingCache and then builds
 * lookups. Otherwise it only prepares key indexes sized by initialSize.
 */
package app.migrate.cache;

import app.config.ExecutionTask;
import app.config.RecordMapper;
import app.convert.BaseServer;
import app.convert.ConnectionException;
import app.convert.DataTransformer;
import app.idmapping.KeyMappingCache;
import app.mapping.DataMappingDefinition;
import app.mapping.FieldMapping;
import app.mapping.KeyMapping;
import app.migration.error.FatalMigrationException;
import app.migration.error.MigrationException.ErrorLevel;
import app.model.RecordSet;
import app.field.FormField;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import app.connection.LogEntry;
import app.connection.Logger.Level;

public class KeyMappingStep extends CacheStep
{
    public static final int DEFAULT_BATCH_SIZE = 1;

    private KeyMappingCache keyMappingCache;
    /**
     * Target fields named by the key mapping, in mapping order, keyed by field name.
     */
    private LinkedHashMap<String, FormField> keyFields;
    private List<String> fieldNames = null;
    private KeyMapping keyMapping;
    /**
     * Number of target records counted in the constructor; it is the denominator of the progress
     * fraction while paging.
     */
    private int totalRecords;
    /**
     * Passed to initKeyIndexes when the cache is not loaded from the target.
     */
    private final int initialSize;
    private RecordMapper mapper;
    /**
     * Target fields looked up from the job's DMD names, retrieved together with the key fields.
     */
    private LinkedHashMap<String, FormField> targetFields;
    private final DataMappingDefinition job;

    /**
     * Constructs the step that builds the key mapping cache from the
     * records of the target form.
     */
    public KeyMappingStep( ExecutionTask execution, DataMappingDefinition job, int initialSize ) throws Exception 
    {
        super( execution, job );

        this.job = job;
        this.initialSize = initialSize;
        
        // validate the key mapping
        List<LogEntry> errors = new ArrayList<>();
        
        // Only the first collected validation entry becomes the fatal message; any further entries
        // are not reported.
        if ( !job.getKeyMapping().validate( errors, String.format( "[%s]", job.getTargetForm() ) ) )
        {
        	throw new FatalMigrationException( this.getStepName(), errors.get( 0 ).getMessage(), null );
        }
        
        // get the total record count
        try
        {
            // A failed count is fatal here, so a constructed step always has totalRecords set.
            this.totalRecords = this.targetServer.countMatches( this.targetForm.getName(), (BaseServer.QualificationResult) null );
        }
        catch ( Exception ex )
        {
        	throw new FatalMigrationException( this.getStepName(), this.targetObjectCache.resolveSource( String.format( "[%s] Unable to obtain the record count for Target [#Form#] ", job.getIdentifier() ) ), ex );
        }

        this.keyFields = new LinkedHashMap<>();
        
        // target fields of the referencing field names
        this.targetFields = this.targetForm.getFieldsByName( job.getDmdNames() );   
        
        if ( job.getKeyMapping().getMappings().size() == 0 )
            throw new FatalMigrationException( this.getStepName(), this.targetObjectCache.resolveSource( String.format( "[%s] No Key Mappings selected", job.getIdentifier() ) ), null );        

        FormField targetField;
        
        // Each key mapping must be valid and its target field must also appear in the job's field
        // mappings; the first one failing either test aborts construction. A mapping that passes
        // both tests but names a field absent from the target form aborts with a different
        // message.
        for ( FieldMapping mapping : job.getKeyMapping().getMappings() )
        {
            if ( job.getFieldMappings().hasMapping( mapping.getTargetField() ) && mapping.isValid() )
            {
                targetField = this.targetForm.getField( mapping.getTargetField() );
                if ( targetField != null )
                {
                    keyFields.put( targetField.getName(), targetField );
                }
                else
                    throw new FatalMigrationException( this.getStepName(), 
                                                       this.targetObjectCache.resolveSource( String.format( "[%s] Key Mapping #Field# %s does not exist on target #Form#", job.getIdentifier(), mapping.getTargetField() ) ), 
                                                       null );
            }
            else
            {
                throw new FatalMigrationException( this.getStepName(), this.targetObjectCache.resolveSource( String.format( "[%s] #Field# %s referenced in the Key Mapping has not been mapped", job.getIdentifier(), mapping.getTargetField() ) ), null );
            }
        }
        // fieldNames holds the target field of every field mapping, not just the key fields, and
        // is handed to the cache when lookups or indexes are built.
        this.fieldNames = new ArrayList<>();
        for ( FieldMapping mapping : job.getFieldMappings().getMappingList() )
            this.fieldNames.add( mapping.getTargetField() );
        
        this.keyMapping = job.getKeyMapping();        
        
        // The record mapper comes from the execution context's shared mappers and is created with
        // a transformer for the resolved migrate method.
        this.mapper = executionContext.getRecordMappers().getOrCreateMapper( job, DataTransformer.createTransformer( executionContext, this.resolveMigrateMethod() ) );
        
        this.keyMappingCache = new KeyMappingCache( executionContext.getSourceServer(),
                                               executionContext.getTargetServer(),
                                               this.sourceForm.getName(),
                                               this.targetForm.getName(),
                                               this.formName,
                                               this.keyMapping,
                                               this.mapper );
        this.idMappingCache.addCache( keyMappingCache );        
    }

    @Override
    public double stepWeight()
    {
        // Weight is 2 when target data is loaded and 0 when only indexes are prepared, so the
        // index-only case adds nothing to overall progress.
        return this.keyMapping != null && this.keyMapping.getLoadCache() ? 2 : 0;
    }

    /**
     * Retrieve records from the Target Form and save them into the keyMapping
     * 
     * @see app.field.Form2
     * @see KeyMappingCache
     */
    @Override
    public boolean execute() throws Exception 
    {
    	int retryCount = 0;
    	
        if ( this.keyMapping.getLoadCache() )
        {
        	// The loop runs until the cache reports loaded. A ConnectionException goes to
        	// handleConnectionError with the current retry count: RETRY counts and logs the
        	// attempt, ABORT throws a FATAL error, and any other outcome just leaves the switch.
        	// In every case that does not throw, the loaded check below decides whether another
        	// full retrieval follows. Any other exception ends the step as a MAPPING_LEVEL error.
        	while ( true )
        	{
	        	try
	        	{
	        		RecordSet data = this.retrieveKeyData();
	        		
	        		this.keyMappingCache.loadTargetData( data, false, this.targetFields.keySet(), this.keyFields.keySet() );
	        	}
	        	catch( ConnectionException connectError )
	        	{
	        		switch( this.handleConnectionError( "Connection Error While Retrieving Records", connectError, retryCount ) )
	        		{
	        			case RETRY :
	        				retryCount ++;
	                		this.log( String.format( "Error while building Key Mapping Cache [%s->%s]. Retrying...%n[%s]", this.sourceForm.toString(), this.targetForm.toString(), connectError.getMessage() ), Level.WARNING, false );
	        				break;

	        			case ABORT:
	        				throw this.createError( ErrorLevel.FATAL, String.format( "User Aborted: Failed to build Key Mapping Cache after %d attempts%n%s", retryCount, connectError.getMessage() ), null, connectError );
	    				default:
	        				break;
	        		}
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
                if ( this.keyMappingCache != null && this.keyMappingCache.isLoaded() )
                {
                    // Lookups are built only after a successful load, from the same field sets
                    // that were used for loading.
                    keyMappingCache.initLookups( this.targetFields.keySet(), this.keyFields.keySet(), this.fieldNames );
                    break;
                }
            }
        }
        else
        {
            keyMappingCache.initKeyIndexes( this.initialSize, this.targetFields.keySet(), this.keyFields.keySet(), this.fieldNames );
        }
        
        this.idMappingCache.addCache( this.keyMappingCache );
        
        // complete runs cleanUp, which nulls the cache and the field maps, so nothing after this
        // line may use them.
        this.complete( String.format( "[%s] Key Mapping Cache %s -> %s Ready.", this.formName, this.sourceForm.toString(), this.targetForm.toString() ) );
        
        return true;
    }
    
    @Override
    public String getStepName()
    {
        return "Load Key Mapping Data";
    }
    
    @Override
    protected void cleanUp()
    {
        this.keyFields = null;
        this.keyMappingCache = null;
        
        this.keyFields = null;
        this.keyMapping = null;
        this.mapper = null;
        this.targetFields = null;
    }    

    
    // retrieves the key and referencing fields of all records from the target server, page by page
    private RecordSet retrieveKeyData() throws Exception
    {
        // Offset of the next page, advanced by the size of each batch actually returned.
        int                      lastRetrieveIndex = 0;
        
    	// Key fields come first and putAll adds the referencing fields after them; a name present
    	// in both keeps its key-field position.
    	LinkedHashMap< String, FormField > allFields = new LinkedHashMap<>( this.keyFields );
    	allFields.putAll( this.targetFields );
    	
    	RecordSet data = new RecordSet( new ArrayList<>( allFields.keySet() ), totalRecords );
    	
        RecordSet         batch = null;
        BaseServer		    tgtServer = targetServer;
        
    	this.updateStatus( String.format( "[%s] Retrieval of Key Data from Target '%s' Started...", this.formName, this.targetForm.toString() ) );
        // Paging stops on a null batch or a short one. Example: with a page size of 100 and 250
        // records, the batches are 100, 100 and 50 at offsets 0, 100 and 200, and the loop ends
        // after the 50. checkCancelled runs before every page.
        do
        {
            checkCancelled();
        	
            try
            {
                batch = tgtServer.queryEntries( this.targetForm.getName(), (BaseServer.QualificationResult) null, lastRetrieveIndex, tgtServer.getPageSize(), allFields );                
            }
    		catch ( Exception ex  )
    		{
    			throw ex;
    		}
            
            if ( batch != null )
            {
                data.addAll( batch );
                
                lastRetrieveIndex += batch.size();
                
                // Progress is logged only after full pages. With totalRecords of 250 the fractions
                // are 0.4 and then 0.8, and a count of zero or less reports 0.0 instead of
                // dividing by zero.
                if ( batch.size() == tgtServer.getPageSize() )
                    this.logProgress( this.totalRecords <= 0 ? 0.0 : (double)lastRetrieveIndex / (double)this.totalRecords, 
                                      String.format( tgtServer.substituteTokens( "Retrieval from [#Form#] %s. %d of %d records retrieved" ), this.targetForm.toString(), lastRetrieveIndex, this.totalRecords ),
                                      Level.INFO,
                                      true );
                    
            }

        } 
        while ( batch != null && batch.size() == tgtServer.getPageSize() );

        this.logProgress( 1.0, String.format( "### Retrieval from '%s' Complete. Records Retrieved: %d", this.targetForm.toString(), data.size() ), Level.INFO, true );
        
        return data;
    }
    
    /**
     * Textual representation of this step
     * 
     * @return String symbolising step
     */
    @Override
    public String toString()
    {
    	return String.format( "%s step [%s->%s]", this.getStepName(), this.sourceForm.toString(), this.targetForm.toString() );
    }

    public final BaseServer.MigrateMethod resolveMigrateMethod()
    {
    	// The job's own method is used unless it is DEFAULT, in which case the run options decide.
    	return this.job.getMigrateMethod() == BaseServer.MigrateMethod.DEFAULT ? this.options.getMigrationMethod() : this.job.getMigrateMethod();
    }
    
}
