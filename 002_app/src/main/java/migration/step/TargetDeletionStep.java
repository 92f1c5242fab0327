/*
 * Deletes from the target form the candidate rows that are still selected after confirmation, one
 * entry at a time. When the migration report is enabled, it records the outcome of every row
 * there. execute first counts the selected rows with countConfirmed and ends with a warning when
 * the list is empty or nothing is selected. Otherwise it deletes, retries on connection errors,
 * carries on past other per-entry errors and closes with a summary of deleted, skipped and failed
 * counts.
 */
package migration.step;

import app.config.ExecutionTask;
import app.config.ResultRow;
import app.connection.Logger.Level;
import app.convert.ConnectionException;
import app.field.Form2;
import app.mapping.DataMappingDefinition;
import app.migration.error.MappingTerminatedException;
import app.migration.error.MigrationException;
import app.migration.error.MigrationException.ErrorLevel;
import app.migration.report.MigrationReportWriter;
import app.model.ProcessResult;

import java.util.List;

/**
 * Deletes the confirmed deletion candidates from the target form.
 */
public class TargetDeletionStep extends BaseStep {

	private static final int DELETE_STEP_NUMBER = 4;

	public final Form2 targetForm;
	public final Form2 sourceForm;
	public final DataMappingDefinition migrationSettings;

	private List<ResultRow> deleteList;
	/**
	 * Null when report writing is off; execute checks it before logging each row.
	 */
	protected final MigrationReportWriter migrationTracker;

	TargetDeletionStep(ExecutionTask task, DataMappingDefinition mapping, int targetCount, List<ResultRow> deleteList) throws Exception {
		super(task, MigrationStep.StepType.TARGET_DELETE, mapping);

		sourceForm = mapping.getSourceFormObject();
		targetForm = mapping.getTargetFormObject();
		this.deleteList = deleteList;
		migrationSettings = mapping;

		// create and initialise output if tracking is enabled
		if(options.isWriteMigrateRpt()) {
			migrationTracker = executionContext.getReportWriter(mapping.getIdentifier());
			migrationTracker.setLevel(options.getMigrateRptLevel());
		}
		else {
			migrationTracker = null;
		}
	}


	@Override
	public boolean execute() throws Exception {
		
		String skipMessage = "User Skipped at Confirm Stage";

		// determine how many entries were marked as deleted
		int confirmedDeletionCount = countConfirmed();

		// skip remaining steps
		if(deleteList.isEmpty()) {
			abortWithWarning(String.format("### Deletion of Entries on %s Skipped - No Deletion Candidates found", targetForm.toString()));
			return true;
		}

		// quit if nothing is selected
		if(confirmedDeletionCount == 0) {
			// Reached when every row was deselected, including when DeletionCandidateStep cleared
			// all selections after an unsuccessful confirmation form.
			abortWithWarning(String.format("### Deletion of Entries on %s Skipped - User Cancelled Deletion", targetForm.toString()));
			return true;
		}

		int deletedCount = 0;
		int failCount = 0;
		int skipCount = 0;
		Exception fatalException = null;

		this.checkCancelled();

		try {

			updateStatus(String.format("[%s] Deletion of Entries on '%s' Started...", migrationSettings.getIdentifier(), targetForm.toString()));

			// delete records flagged for deletion 
			for (ResultRow candidate : deleteList) {

				String targetID = candidate.idProperty().getValue();

				// These defaults describe a row not yet deleted; they are overwritten on success,
				// on a non-connection error, or when the user deselected the row.
				ProcessResult.WriteState migrateStatus = ProcessResult.WriteState.INCOMPLETE;
				ProcessResult.Validity deleteStatus = ProcessResult.Validity.VALID;
				String msg = "";

				// leave deselected entries on the server
				if(candidate.selectedProperty().getValue()) {

					int retryCount = 0;
					// The loop repeats only after a connection error, which leaves both statuses
					// unchanged. Success sets DELETED and any other exception sets ERROR; either
					// ends the loop, and deletion moves on to the next entry.
					do {
						try {
							// delete entry
							targetServer.deleteEntry(targetForm.getName(), targetID);

							// count the number of deleted entries and report progress
							if(logger.isDetailEnabled())
								logger.logMessage(String.format("Entry Deleted [%s]", targetID), Level.DETAIL);

							deletedCount++;
							migrateStatus = ProcessResult.WriteState.DELETED;

						} catch (ConnectionException connectError) {
							retryCount++;
							// ask user if retry, abort or throw
							switch(handleConnectionError("Connection Error While Deleting Records", connectError, retryCount)) {
							case ABORT:
								throw createError(ErrorLevel.FATAL, String.format("User Aborted: Failed to delete entry %s [%s] after %d attempts%n%s", targetID, targetForm.toString(), retryCount, connectError.getMessage()), null, connectError);
							case RETRY:
								log(String.format("Error while deleting entry %s [%s]. Retrying...%n%s", targetID, targetForm.toString(), connectError.getMessage()), Level.WARNING, false);
							}    				

						} catch (Exception ex) {
							// store write errors so that processing can continue
							executionContext.getLog().logError(createError(ErrorLevel.ENTRY_LEVEL, String.format("Failed to delete entry [%s] %n%s", targetID, ex.getMessage()), null, ex));
							failCount++;
							deleteStatus = ProcessResult.Validity.ERROR;
							msg = ex.getMessage();
						}
					}while(migrateStatus!=ProcessResult.WriteState.DELETED && deleteStatus == ProcessResult.Validity.VALID); // retry unless success or exception
				}
				else {
					// User has deselected entry in table
					skipCount++;
					deleteStatus = ProcessResult.Validity.SKIP;
					msg = skipMessage;
				}

				// log result if tracking is enabled
				if(migrationTracker!=null) {
					// Every row is reported whether or not it was deleted; failed and skipped rows
					// keep the migrate status INCOMPLETE.
					migrationTracker.logRow(null, targetID, deleteStatus, migrateStatus, msg);
				}	            

				// report progress every 20 records
				if((failCount+deletedCount)%20 == 0) {
					// Runs whenever deleted plus failed is a multiple of 20, and skipped rows do
					// not change that sum. With 40 processed out of 160 confirmed the fraction is
					// 0.25; the cast avoids integer division.
					logProgress((double)(failCount+deletedCount)/confirmedDeletionCount, String.format("Deleting Records in '%s'. %d of %d processed", targetForm.getName(), failCount + deletedCount, confirmedDeletionCount), Level.DETAIL, true);    				
					// check for cancellation
					this.checkCancelled();
				}
			}
		} catch(Exception ex) {
			// terminate early
			fatalException = ex;
		}

		// Any exception ends the loop, including a user abort or whatever checkCancelled throws,
		// but the summary still reports outstanding rows: 100 confirmed, 30 deleted and 2 failed
		// leaves 68. A MappingTerminatedException is not rethrown, so execute returns normally.
		if(fatalException!=null) {

			complete(String.format("[%s] Deletion of Entries on '%s' Terminated Early. Deleted:%d, Skipped: %d, Errors %s ,Outstanding %s", migrationSettings.getIdentifier(), targetForm, deletedCount, skipCount, failCount, confirmedDeletionCount - failCount - deletedCount));

			if(!(fatalException instanceof MappingTerminatedException))
				throw fatalException;
		}
		else {
			if(failCount > 0)
				log(String.format("Errors occurred during deletion of records on %s. See log file for details.", targetForm), Level.WARNING, false);
			complete(String.format("[%s] Deletion of records on '%s' Complete. Deleted:%d, Skipped: %d, Errors %s ", migrationSettings.getIdentifier(), targetForm, deletedCount, skipCount, failCount));
		}
		return true;    	
	}

	@Override
	protected MigrationException createError(ErrorLevel eType, String msg, String id, Throwable source) {
		// add source data to exception
		return createDetailedError(eType, getStepName(), msg,  sourceForm.toString(), targetForm.toString(), id, source);
	}    

	@Override
	public String getStepName() {
		return "Delete Records";
	}

	@Override
	protected void cleanUp() {
		deleteList = null;
	}

	/**
	 * Counts the rows whose selected flag is still set; execute uses it both to decide whether to
	 * delete and as the progress denominator.
	 */
	public int countConfirmed() {

		int deletionCount = 0;

		// count entries still selected for deletion
		for(ResultRow candidate : deleteList) {
			if(candidate.selectedProperty().getValue()) {
				deletionCount++;
			}
		}         	

		return deletionCount;
	}

	@Override
	public double stepWeight() {
		return 1;
	}

	@Override
	public String toString() {
		return String.format("%s step [%s->%s]", getStepName(), sourceForm.toString(), targetForm.toString());
	}

}
