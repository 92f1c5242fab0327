/*
 * Builds the list of target entries proposed for deletion for one mapping and asks the user to
 * confirm it. The constructor validates the delete options, parses the source and target scope
 * queries, counts records and picks the field sets. execute then pages in target records and drops
 * entries recorded as migrated. In delete-all mode it keeps every remaining entry; in unmatched
 * mode it keeps only those whose key has no counterpart in a key map built from paged-in source
 * records. The ResultRow list is filled with display values and shown in a confirmation form, and
 * the rows' selected flags are what TargetDeletionStep reads when handed such a list.
 */
package migration.step;

import app.config.ExecutionTask;
import app.config.MappingRecord;
import app.config.RecordMapper;
import app.config.ResultRow;
import app.connection.LogEntry;
import app.connection.Logger.Level;
import app.convert.BaseServer;
import app.convert.ConnectionException;
import app.convert.DataTransformer;
import app.field.Form2;
import app.field.FormField;
import app.idmapping.KeyBuilder;
import app.mapping.DataMappingDefinition;
import app.mapping.DeleteOption;
import app.mapping.DeleteOption.DeleteMode;
import app.mapping.DeleteOption.ExclusionOption;
import app.mapping.FieldMapping;
import app.migration.error.FatalMigrationException;
import app.migration.error.MigrationException;
import app.migration.error.MigrationException.ErrorLevel;
import app.model.ProcessResult;
import app.model.RecordEntry;
import app.model.RecordSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class DeletionCandidateStep extends BaseStep {

	// effort weights per retrieval/processing unit
	public static final int RETRIEVE_WEIGHT = 1;
	public static final int MATCH_WEIGHT = 1;
	public static final int SELECT_WEIGHT = 1;

	/**
	 * Entry counts from the scope queries, set in the constructor; execute replaces targetCount
	 * with the number actually retrieved, and sourceCount stays 0 unless unmatched mode is on.
	 */
	public int targetCount = 0;
	public int sourceCount = 0;
	public int effortTotal = 1;  // overall effort used to calculate progress
	private final Form2 sourceForm;
	private final Form2 targetForm;
	private BaseServer.QualificationResult sourceScopeQuery;
	private BaseServer.QualificationResult targetScopeQuery;
	/**
	 * Migration records keyed by target entry id; a target entry found here is taken out of the
	 * candidates unless the exclusion option is NONE.
	 */
	private Map<String, MappingRecord> migratedRecordsByTarget;
	private LinkedHashMap<String, FormField> targetFieldMap;
	private LinkedHashMap<String, FormField> sourceFieldMap;
	private final boolean deleteUnmatched;
	private final DeleteOption deletionOptions;
	/**
	 * Key mapper built with the transformer for getMatchMode(); KeyBuilder uses it with
	 * sourceKeyFields to turn each source entry into a key that can be compared with target keys.
	 */
	private RecordMapper matchKeyBuilder;
	private List<FieldMapping> sourceKeyFields;
	/**
	 * Live list filled by execute, edited through the confirmation form and wrapped read-only by
	 * getDeletionCandidates; clearDeletionCandidates empties it in place.
	 */
	private List<ResultRow> deletionCandidates;
	/**
	 * Target field names whose values fill up to five display columns per row.
	 */
	private List<String> displayFields;
	private final DataMappingDefinition migrationSettings;
	
	public DeletionCandidateStep(ExecutionTask task, DataMappingDefinition mapping, Map<String, MappingRecord> migByTgtMap) throws Exception {
		super(task, MigrationStep.StepType.DELETE_RETRIEVE, mapping);

		migrationSettings = mapping;
		deletionCandidates = new ArrayList<>();
		deletionOptions = mapping.getDeleteOptions();
		deleteUnmatched = deletionOptions.getDeleteOption() == DeleteMode.DELETE_UNMATCHED;
		sourceForm = mapping.getSourceFormObject();
		targetForm = mapping.getTargetFormObject();

		// store reference to list of migrated records from the mapping
		migratedRecordsByTarget = migByTgtMap;

		// default key generator
		matchKeyBuilder = executionContext.getRecordMappers().getOrCreateMapper(mapping, DataTransformer.createTransformer(executionContext, getMatchMode()));

		// verify deletion options
		List<LogEntry> logEntries = new ArrayList<>();

		// Any validation message stops construction, and only the first one becomes the exception
		// text.
		mapping.getDeleteOptions().validate(logEntries, "Deletion Options:");
		if(logEntries.size()>0)
			throw new Exception(logEntries.get(0).toString());

		// parse target query early on to detect errors before running step on any records
		try {
			// A null query leaves the scope null, and the count and query calls below receive it
			// as-is; a parse failure is rethrown with tokens substituted, so the step fails before
			// any record is touched.
			if(mapping.getDeleteOptions().getTargetQuery()!=null)
				targetScopeQuery = task.getTargetServer().buildQualification(targetForm.getName(), task.getVariables(), mapping.getDeleteOptions().getTargetQuery());    	
			else
				targetScopeQuery = null; 

		} catch (Exception ex) {
			throw new Exception(String.format("Deletion Options: Invalid Target Scope Query%n%s", task.getTargetServer().substituteTokens(ex.getMessage())));
		}    
		// parse source query early on to detect errors before running step on any records
		try {
			if(mapping.getDeleteOptions().getSourceQuery()!=null)
				sourceScopeQuery = task.getSourceServer().buildQualification(sourceForm.getName(), task.getVariables(), mapping.getDeleteOptions().getSourceQuery());    	
			else
				sourceScopeQuery = null;

		} catch (Exception ex) {
			throw new Exception(String.format("Deletion Options: Invalid Target Scope Query%n%s", task.getTargetServer().substituteTokens(ex.getMessage()))); 
		}  

		// The source is counted only in unmatched mode; in delete-all mode no source data is read
		// and sourceCount stays 0.
		if(deleteUnmatched) {
			// determine the number of records on source
			try {
				sourceCount = task.getSourceServer().countMatches(sourceForm.getName(), sourceScopeQuery);
			}
			catch(Exception ex) {
				throw new Exception(String.format("Failed to retrieve Source entry count for Record Matching%n%s", ex.getMessage()), null);
			}
		}

		// determine the number of records on target
		try {
			targetCount = task.getTargetServer().countMatches(targetForm.getName(), targetScopeQuery);
		}
		catch(Exception ex) {
			throw new Exception(String.format("Failed to retrieve Target entry count for Record Matching%n%s", ex.getMessage()), null);
		}
		
		// The source fields fetched are the ones the key is built from: the mapping's key fields
		// when the options say to use key mapping, otherwise the fields of the delete option
		// mappings. Outside unmatched mode the map is empty.
		if(deleteUnmatched) {
			// fill sourceFieldMap with appropriately mapped source fields
			if(mapping.getDeleteOptions().isUseKeyMapping()) {
				// fields used for key
				sourceFieldMap = sourceForm.getFieldsByName(FieldMapping.collectFieldNames(mapping.getKeyMapping().getMappings()));
			} else {
				// fields from the deletion option mappings
				sourceFieldMap = sourceForm.getFieldsByName(FieldMapping.collectFieldNames(mapping.getDeleteOptions().getMappings()));
			}		
		}
		else
			sourceFieldMap = new LinkedHashMap<> ();
		
		// sourceKeyFields and targetFieldMap come from the same mapping set as sourceFieldMap, so
		// source and target keys are built over corresponding fields; outside unmatched mode both
		// are empty and retrieveTargetRecords passes an empty field map.
		if(deleteUnmatched) {
			if(mapping.getDeleteOptions().isUseKeyMapping()) {
				// fields used for key
				sourceKeyFields = mapping.getKeyMapping().getMappings();
				targetFieldMap = targetForm.getFieldsByName(mapping.getKeyMapping().getFieldNames());
			} else {
				// fields from the deletion option mappings
				sourceKeyFields = mapping.getDeleteOptions().getMappings();
				targetFieldMap = targetForm.getFieldsByName(mapping.getDeleteOptions().getMappingFieldNames());
			}
		}
		else {
			sourceKeyFields = new ArrayList<> ();
			targetFieldMap = new LinkedHashMap<> ();
		}
		
		// fill display field map from delete options
		if(deletionOptions.getDisplayFields()!=null && !deletionOptions.getDisplayFields().isEmpty()) {
			// Explicitly configured display fields take precedence over the matching fields.
			displayFields = deletionOptions.getDisplayFields();
		}
		// or by adding the fields we need for matching.
		else if(targetFieldMap!=null) {
			// Falls back to the target matching field names; in delete-all mode this list is
			// empty, so execute skips fillDisplayData.
			displayFields = new ArrayList<> (targetFieldMap.keySet());
		}
		else {
			displayFields = new ArrayList<> ();
		}
	}

	
	/**
	 * Twice the weight that TargetDeletionStep reports for itself.
	 */
	@Override
	public double stepWeight() {
		return 2;
	}
	
	/**
	 * Runs the phases in this order: target retrieval, removal of migrated entries, candidate
	 * selection, display data, then the confirmation form. markMigratedEntries must see the full
	 * target set before selection, and fillDisplayData needs deletionCandidates to be complete.
	 * Interrupts and fatal migration errors pass through unchanged; any other failure is logged
	 * and then rethrown as a mapping-level error.
	 */
	@Override
	public boolean execute() throws Exception {

		try {

			updateStatus("Deletion Candidate Retrieval Started....");        						

			// Retrieve list of target entries
			RecordSet targetData;
			targetData = retrieveTargetRecords();
			// Replaced with the retrieved size so progress uses the real count; it still includes
			// the entries that markMigratedEntries removes next.
			targetCount = targetData.size(); // update count for accurate status update

			// remove migrated entries		    
			markMigratedEntries(targetData, migratedRecordsByTarget, deletionOptions.getExclusionOption());

			// fetch source records and
			// add records that cannot be matched to deletion list 
			// or
			// add all target records to deletion list
			if(deletionOptions.getDeleteOption()==DeleteMode.DELETE_UNMATCHED) {

				RecordSet sourceData = retrieveSourceRecords();

				// Generate key map for source 
				Map<String, String> sourceKeyStrings = buildSourceKeyMap(sourceData);

				// Dropping the reference lets the source records be collected before the target
				// pass; only the key-to-id map is needed from here.
				sourceData = null; // release source data

				// Each target entry whose key is not in the source map becomes a candidate.
				selectUnmatchedCandidates(deletionCandidates, targetData, sourceKeyStrings);
			}
			else {
				// add all remaining records to the results list.
				selectAllTargetCandidates(deletionCandidates, targetData);
			}

			// fill display fields
			if(displayFields.size()>0) {
				fillDisplayData(deletionCandidates);
			}

			logProgress(1, String.format("### Deletion Candidate Retrieval Complete. %d deletion candidates found", deletionCandidates.size()), Level.INFO, false);

			// ask user for confirmation as data is modified in the dialog
			if(!deletionCandidates.isEmpty()) {
				// show and set inactive all rows if user cancels				
				ExecutionTask.FormResult confirmPrompt = executionContext.createFormResult(targetForm.getName(), displayFields, FXCollections.observableList(deletionCandidates));
				// Setting the value hands the form to whatever observes formResults, and its
				// outcome is read right after. An unsuccessful result deselects every row, so
				// TargetDeletionStep counts no confirmed rows and skips deletion.
				executionContext.formResults.setValue(confirmPrompt);
				if(!confirmPrompt.isSuccessful()) {
					for(ResultRow candidate : deletionCandidates)
						candidate.selectedProperty().set(false);	
				}	
			}
			return true;

		} catch(InterruptedException e) {
			throw e;
		} catch(FatalMigrationException e) {
			throw e;
		} catch(Exception ex) {
			// log the message
			executionContext.getLog().logError(createError(ErrorLevel.MAPPING_LEVEL, ex.getMessage(), null, ex));
			throw createError(ErrorLevel.MAPPING_LEVEL, String.format("Failed to Complete Selection of Target Candidates for Deletion %n%s", ex.getMessage()), null, ex);
		}

	}

	/**
	 * Adds the step name and both form names to every error this step raises, including those
	 * built in the retrieval loops.
	 */
	@Override
	protected MigrationException createError(ErrorLevel eType, String msg, String id, Throwable source) {
		// add source data to exception
		return createDetailedError(eType, getStepName(), msg, sourceForm.toString(), targetForm.toString(), id, source);
	}

	@Override
	public String getStepName() {
		return "Deletion Candidate Retrieval";
	}

	/**
	 * Releases lookup state once the step is done; deletionCandidates is kept, so the rows stay
	 * available through getDeletionCandidates.
	 */
	@Override
	protected void cleanUp() {
		targetFieldMap = null;
		sourceFieldMap = null;
		migratedRecordsByTarget = null;
		matchKeyBuilder = null;
		sourceScopeQuery = null;
		targetScopeQuery = null;
		sourceFieldMap = null;
		targetFieldMap = null;
		sourceKeyFields = null;
	}

	/**
	 * Pages through the target scope query, reading targetFieldMap's fields from offset
	 * lastRetrieveIndex in blocks of the server read batch size. Paging stops at the first batch
	 * shorter than that size: with size 100 and 250 entries the batches are 100, 100 and 50; with
	 * 200 entries a third, empty batch ends the loop.
	 */
	private RecordSet retrieveTargetRecords() throws Exception {

		// tracks the ordinal position of record in the query result
		int lastRetrieveIndex = 0;
		RecordSet batch = null;
		int retryCount = 0;

		RecordSet data = new RecordSet(new ArrayList<String>(targetFieldMap.keySet()), targetCount);

		do {
			checkCancelled();

			try {
				// Cleared before each attempt, so a failed query leaves it null and the loop
				// condition repeats the same offset.
				batch=null;
				batch = targetServer.queryEntries(targetForm.getName(), targetScopeQuery, lastRetrieveIndex, targetServer.getReadBatchSize(), targetFieldMap);
			} catch (ConnectionException connectError) {
				retryCount++;
				// ask user if retry, abort or throw
				switch(handleConnectionError("Connection Error While Retrieving Target Records", connectError, retryCount)) {
				case ABORT:
					throw createError(ErrorLevel.FATAL, String.format("User Aborted: Failed to retrieve records after %d attempts%n%s", retryCount, connectError.getMessage()), null, connectError);
				case RETRY:
					log(String.format("Error while retrieving records from %s. Retrying...%n%s", targetForm.toString(), connectError.getMessage()), Level.WARNING, false);
				}    				

			} catch (Exception ex) {
				throw createError(ErrorLevel.MAPPING_LEVEL, String.format("Failed to retrieve target records.%n%s", ex.getMessage()), null, ex);
			}

			if(batch!=null) {

				// A successful page resets the count, so the retry number passed to
				// handleConnectionError counts consecutive failures for one page.
				retryCount = 0; // reset counter
				data.addAll(batch);
				lastRetrieveIndex += batch.size();

				if(batch.size() == targetServer.getReadBatchSize()) {
					logProgress(computeOverallProgress(1, lastRetrieveIndex / Integer.max(targetCount,  1)), String.format(targetServer.substituteTokens("Deletion target retrieval from [#Form#] %s. %d of %d records retrieved"), targetForm.toString(), lastRetrieveIndex, targetCount), Level.DETAIL, true);
				}
			}			
		} while(batch==null || batch.size() == targetServer.getReadBatchSize());

		logProgress(computeOverallProgress(1, 1), String.format(targetServer.substituteTokens("Deletion target retrieval from [#Form#] %s complete. %d records retrieved"), targetForm.toString(), data.size()), Level.INFO, true);

		return data;
	}

	/**
	 * Same paging as retrieveTargetRecords, but over the source scope query and the key fields in
	 * sourceFieldMap; it is only called in unmatched mode, where the constructor set sourceCount.
	 */
	private RecordSet retrieveSourceRecords() throws Exception {

		RecordSet data = new RecordSet(new ArrayList<String>(sourceFieldMap.keySet()), sourceCount);
		// tracks the ordinal position of record in the query result
		int lastRetrieveIndex = 0;
		RecordSet batch = null;
		int retryCount = 0;

		do {
			checkCancelled();

			try {
				batch=null;
				batch = sourceServer.queryEntries(sourceForm.getName(), sourceScopeQuery, lastRetrieveIndex, sourceServer.getReadBatchSize(), sourceFieldMap);
			} catch (ConnectionException connectError) {
				retryCount++;
				// ask user if retry, abort or throw
				switch(handleConnectionError("Connection Error While Retrieving Source Records", connectError, retryCount)) {
				case ABORT:
					throw createError(ErrorLevel.FATAL, String.format("User Aborted: Failed to retrieve records after %d attempts%n%s", retryCount, connectError.getMessage()), null, connectError);
				case RETRY:
					log(String.format("Error while retrieving records from %s. Retrying...%n%s", sourceForm.toString(), connectError.getMessage()), Level.WARNING, false);
				}    				

			} catch (Exception ex) {
				throw createError(ErrorLevel.MAPPING_LEVEL, String.format("Failed to retrieve target records.%n%s", ex.getMessage()), null, ex);
			}

			if(batch!=null) {

				retryCount = 0; // reset counter
				data.addAll(batch);
				lastRetrieveIndex += batch.size();

				if(batch.size() == sourceServer.getReadBatchSize()) {
					logProgress(computeOverallProgress(2, lastRetrieveIndex / sourceCount), String.format(sourceServer.substituteTokens("Deletion source retrieval from [#Form#] %s. %d of %d records retrieved"), sourceForm.toString(), lastRetrieveIndex, sourceCount), Level.INFO, true);
				}
			}			
		} while(batch==null || batch.size() == sourceServer.getReadBatchSize());

		logProgress(computeOverallProgress(2, 1), String.format(sourceServer.substituteTokens("Deletion source retrieval from [#Form#] %s complete. %d records retrieved"), sourceForm.toString(), data.size()), Level.INFO, true);

		return data;
	}

	/**
	 * Marks each target entry whose id is in the migrated-record map as skipped, with a message
	 * that tells an incomplete migration apart from a finished one. It then returns what
	 * removeInvalid reports. With ExclusionOption.NONE nothing is marked and 0 is returned.
	 */
	private int markMigratedEntries(RecordSet data, Map<String, MappingRecord> migratedRecordsByTarget, ExclusionOption excludeOpt) {

		String skipFailedMsg = "Migration Incomplete";
		String skipMigratedMsg = "Migrated";

		if(excludeOpt==ExclusionOption.NONE)
			return 0;

		Iterator<RecordEntry> iterator = data.getEntries().iterator();
		while (iterator.hasNext()) {
			RecordEntry entry = iterator.next();

			// mark entries that were migrated or not completely migrated
			MappingRecord match = migratedRecordsByTarget.get(entry.getEntryId());
			if(match!=null) {
				if(match.getStatus()==ProcessResult.WriteState.INCOMPLETE) {
					entry.markSkipped(skipFailedMsg);
				}
				else {
					entry.markSkipped(skipMigratedMsg);    								
				}
			}
		}   
		// remove marked entries
		return data.removeInvalid();    	
	}

	/**
	 * Maps each source entry's match key to its entry id. When two source entries give the same
	 * key, the later id replaces the earlier one, so the map can hold fewer keys than sourceData
	 * has entries; only key presence is used later. A connection error retries the same entry
	 * until it succeeds or the user aborts, and any other failure stops the step with the entry id
	 * in the message.
	 */
	private Map<String, String> buildSourceKeyMap(RecordSet sourceData) throws Exception {

		// Generate key map for source 
		Map<String, String> keyMap = new HashMap<>(sourceData.size());

		int index = 0;
		int retryCount = 0;

		for(RecordEntry entry : sourceData.getEntries()) {

			boolean completed = false;
			do {
				try {

					String key = KeyBuilder.buildSourceKey(matchKeyBuilder, entry, sourceKeyFields);				
					keyMap.put(key, entry.getEntryId());
					completed = true;

				} catch (ConnectionException connectError) {
					retryCount++;
					// ask user if retry, abort or throw
					switch(handleConnectionError("Deletion Initialisation: Connection Error While Building Source Key Map", connectError, retryCount)) {
					case ABORT:
						throw createError(ErrorLevel.FATAL, String.format("User Aborted: Failed to build Source Key Map [%s] after %d attempts%n%s", sourceForm.toString(), retryCount, connectError.getMessage()), null, connectError);
					case RETRY:
						log(String.format("Deletion Initialisation: Error while while building Source Key Map [%s]. Retrying...%n%s", sourceForm.toString(), connectError.getMessage()), Level.WARNING, false);
					}    				

				} catch (Exception ex) {
					throw new Exception(String.format("Deletion Initialisation: [Source Key Map] Failure While Generating a Key for Source Entry %s\n%s", entry.getEntryId(), ex.getMessage()), ex);
				}
			} while(!completed);

			// Progress is logged and cancellation checked after every 500th entry: the 500th, the
			// 1000th, and so on.
			if(++index % 500 == 0) {
				logProgress(computeOverallProgress(3, index / sourceCount), String.format(sourceServer.substituteTokens("Deletion Matching Key Generation from [#Form#] %s. %d of %d records processed"), sourceForm.toString(), index, sourceCount), Level.INFO, true);
				checkCancelled();
			}
		}
		logProgress(computeOverallProgress(3, 1), String.format(sourceServer.substituteTokens("Deletion Matching Key Generation from [#Form#] %s Completed. %d records processed"), sourceForm.toString(), index, keyMap.size()), Level.INFO, true);

		return keyMap;
	}

	/**
	 * Builds each target entry's key with KeyBuilder.buildTargetKey and adds a ResultRow holding
	 * only the entry id when the key has no source match. fillDisplayData fills the display
	 * columns later. Returns the same list it was given.
	 */
	private List<ResultRow> selectUnmatchedCandidates(List<ResultRow> deletionList, RecordSet targetData, Map<String, String> sourceKeyIndex) throws Exception {

		int index = 0;

		// add target entries without a matching source key to the deletion list
		for(RecordEntry entry : targetData.getEntries()) {

			String tgtKey = KeyBuilder.buildTargetKey(entry);

			String sourceID = sourceKeyIndex.get(tgtKey);
			if(sourceID == null) {
				deletionList.add(new ResultRow(entry.getEntryId(), null,  null, null, null, null));
			}            	


			if(++index % 500 == 0) {
				logProgress(computeOverallProgress(4, index / targetData.size()), String.format(sourceServer.substituteTokens("Deletion selection. %d of %d records processed"), index, targetData.size()), Level.INFO, true);
				checkCancelled();
			}
		}

		logProgress(computeOverallProgress(4, 1), String.format(sourceServer.substituteTokens("Deletion Selection Complete. %d deletion candidates added"), deletionList.size()), Level.INFO, true);

		return deletionList;
	}

	/**
	 * Delete-all mode: every target entry left after migrated ones were removed becomes a row,
	 * with the same checks every 500 entries.
	 */
	private List<ResultRow> selectAllTargetCandidates(List<ResultRow> deletionList, RecordSet targetData) throws Exception {

		int index = 0;

		// add all target entries to the deletion list
		for(RecordEntry entry : targetData.getEntries()) {
			deletionList.add(new ResultRow(entry.getEntryId(), null,  null, null, null, null));	
			if(++index % 500 == 0) {
				logProgress(computeOverallProgress(4, index / targetData.size()), String.format(sourceServer.substituteTokens("Deletion selection (Matching). %d of %d target records processed"), index, targetData.size()), Level.INFO, true);
				checkCancelled();
			}
		}

		logProgress(computeOverallProgress(4, 1), String.format(sourceServer.substituteTokens("Deletion selection (Matching) Complete. %d target records processed. %d deletion candidates found"), targetData.size(),  deletionList.size()), Level.INFO, true);

		return deletionList;
	}

	/**
	 * Fetches display values for the candidates by id, in pages of at most 100, and writes them
	 * into each row's five column properties. With a read batch size of 500 the page is 100, so
	 * 230 candidates arrive in pages of 100, 100 and 30, and the short page ends the loop.
	 */
	private void fillDisplayData(List<ResultRow> deletionList) throws Exception {
		int batchSize = Integer.min(executionContext.getTargetServer().getReadBatchSize(),100); // at most 100 entries per request
		int startIndex;
		RecordSet batch = null;
		int retryCount = 0;

		// create display field map
		LinkedHashMap<String, FormField> displayFieldMap = targetForm.getFieldsByName(displayFields);   

		List<String> idList  = new ArrayList<>(batchSize);
		List<FormField> displayFieldObjectList = new ArrayList<> (displayFieldMap.values());
		// collect the ids of the deletion candidates
		startIndex = 0;
		// The id list follows row order, so a page starting at startIndex covers the rows from
		// startIndex onward; execute passes deletionCandidates itself, which is the list the loop
		// below indexes.
		for(ResultRow candidate : deletionList) {
			idList.add(candidate.idProperty().getValue());

		}

		do {
			checkCancelled();

			try {
				batch=null;
				// retrieve display data only from target server
				batch = targetServer.queryEntriesByIds(targetForm.getName(), idList, startIndex, batchSize, displayFieldMap);
			} catch (ConnectionException connectError) {
				retryCount++;
				// ask user if retry, abort or throw
				switch(handleConnectionError("Deletion Initialisation: Connection Error While Retrieving Records", connectError, retryCount)) {
				case ABORT:
					throw createError(ErrorLevel.FATAL, String.format("User Aborted: Failed to retrieve records after %d attempts%n%s", retryCount, connectError.getMessage()), null, connectError);
				case RETRY:
					log(String.format("Deletion Initialisation: Error while retrieving records from %s. Retrying...%n%s", sourceForm.toString(), connectError.getMessage()), Level.WARNING, false);
				}    				

			} catch (Exception ex) {
				throw createError(ErrorLevel.MAPPING_LEVEL, String.format("Deletion Initialisation: Failed to retrieve display records [%s].%n%s", sourceForm.toString(), ex.getMessage()), null, ex);
			}
			
			if(batch!=null) {

				retryCount = 0; // reset counter
				// process entries and update table	    			    			
				for (int i = startIndex; i < startIndex+batch.size(); i++) {
					// get table row (matches k/v index)
					ResultRow candidate = deletionCandidates.get(i);
					// get display entry
					RecordEntry entry = batch.getEntry(candidate.idProperty().get());
					// set values for each field
					for(int j=0; j<entry.getValueCount(); j++) {
						// Value j is formatted with the j-th display field, which assumes the
						// entry's values follow displayFieldMap's order; values past the fifth
						// have no column and are dropped.
						String dispVal = targetServer.formatValue(displayFieldObjectList.get(j),  entry.getValueAt(j).value);
						switch(j) {
						case 0:
							candidate.column1Property().setValue(dispVal);
							break;
						case 1:
							candidate.column2Property().setValue(dispVal);
							break;
						case 2:
							candidate.column3Property().setValue(dispVal);
							break;
						case 3:
							candidate.column4Property().setValue(dispVal);
							break;
						case 4:
							candidate.column5Property().setValue(dispVal);
							break;		
						}
					}
				}
				// Advances by the rows actually returned, so the next request starts after them.
				startIndex += batch.size();

				if(batch.size() == targetServer.getReadBatchSize()) {
					logProgress(computeOverallProgress(5, startIndex / idList.size()), String.format("Deletion Candidate Display Data Retrieval from '%s'. %d of %d records retrieved", targetForm.toString(), startIndex, idList.size()), Level.INFO, true);
				}
			}			
		} while(batch==null ||  batch.size() == batchSize);

		logProgress(computeOverallProgress(5, 1), String.format("Deletion Candidate Display Data Retrieval from '%s' Complete.", targetForm.toString()), Level.INFO, true);
	}

	/**
	 * Sums weighted effort over five phases: 1 target retrieval, 2 source retrieval, 3 key
	 * generation, 4 selection, 5 display data. Phases at or after step are scaled by
	 * fractionOfStepComplete, and earlier phases count in full, which for a retrieval phase is the
	 * record count times the field count. Outside unmatched mode sourceCount is 0, so both source
	 * phases add nothing. The result is capped at 1 when the sum exceeds effortTotal.
	 */
	private double computeStepProgress(int step, double fractionOfStepComplete) {
		
		int effortCompleted;

		// calculate % progress manually because the step size depends on state of the step (e.g. deletion=true/false)
		// Do retrieveTarget
		if(step == 1)
			effortCompleted = (int)(fractionOfStepComplete * targetCount);
		else
			effortCompleted = targetCount * targetFieldMap.size();

		// segregate source retrieval size to make '0' (if not preparing for deletion) easier to work with
		if(step <= 2)
			effortCompleted += (int)(fractionOfStepComplete * sourceCount);
		else
			effortCompleted += sourceCount * sourceFieldMap.size();

		if(step <= 3)
			effortCompleted += (int)(fractionOfStepComplete * sourceCount);
		else
			effortCompleted += sourceCount;

		if(step <= 4)
			effortCompleted += (int)(fractionOfStepComplete * targetCount);
		else
			effortCompleted += targetCount;

		// display data retrieval
		if(step <= 5)
			effortCompleted += (int)((fractionOfStepComplete * targetCount/10) * displayFields.size());
		else
			effortCompleted += (targetCount/10) * displayFields.size();

		if(effortCompleted > effortTotal)
			return 1;

		return effortCompleted/effortTotal;
	}

	/**
	 * Passing step 10 with fraction 1 takes the full-weight branch of every phase, which gives the
	 * total. For example, targetCount 1000 with 2 key fields, sourceCount 800 with 2 fields and 3
	 * display fields sum to 2000 + 1600 + 800 + 1000 + 300 = 5700, before the cap in
	 * computeStepProgress.
	 */
	private double computeOverallProgress(int step, double fractionOfStepComplete) {

		double totalEffort = computeStepProgress(10,1);
		double effortCompleted = computeStepProgress(step, fractionOfStepComplete);

		return effortCompleted /totalEffort;
	}

	/**
	 * Read-only view over the live list: later changes to deletionCandidates show through it, and
	 * each row's properties, such as selected, can still be changed.
	 */
	public ObservableList<ResultRow> getDeletionCandidates() {
		return FXCollections.unmodifiableObservableList(FXCollections.observableList(deletionCandidates));
	}

	public int getTargetCount() {
		return targetCount;
	}

	/**
	 * Empties the list in place, so views returned by getDeletionCandidates show no rows either.
	 */
	public void clearDeletionCandidates() {
		if(deletionCandidates!=null) 
			deletionCandidates.clear();
	}

	@Override
	public String toString() {
		return String.format("%s step [%s->%s]", getStepName(), sourceForm.toString(), targetForm.toString());
	}

	/**
	 * The mapping's own method wins unless it is DEFAULT, in which case the run options decide.
	 * The constructor uses it to pick the key transformer, and because it is final, subclasses
	 * cannot change it during construction.
	 */
	public final BaseServer.MigrateMethod getMatchMode() {
		return migrationSettings.getMigrateMethod() == BaseServer.MigrateMethod.DEFAULT ? options.getMigrationMethod() : migrationSettings.getMigrateMethod();
	}

}
