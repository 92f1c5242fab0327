package attachment.migrate;

import app.attachment.Attachment;
import app.attachment.AttachmentRetriever;
import app.attachment.AttachmentSoapBuilder;
import app.convert.ConnectionException;
import app.convert.ScriptedWebServices;
import app.convert.ServiceNowServer;
import app.mapping.DataMappingDefinition;
import app.mapping.FieldMapping;
import app.mapping.SimpleMapping;
import app.migration.error.MigrationException;
import app.migration.error.MigrationException.ErrorLevel;
import app.model.RecordEntry;
import app.model.RecordSet;
import app.connection.Logger.Level;

import migration.step.DataMigrateStep;

import java.util.HashMap;
import java.util.Map;

/**
 * Migrates attachments from source to target. Handles field attachments/images as well as current attachments. Verifies that matching attachments
 * do not already exist on the target. In cases where multiple mappings reference the same source field, the current logic will create different
 * attachment entries for each field.
 * 
 */
public class AttachmentMigration extends AbstractAttachmentMigration
{
	/**
	 * The source server must be a ServiceNowServer; the cast throws otherwise.
	 */
	private final ServiceNowServer snowSourceServer;
	private final Map<String, String> simpleFieldMap;
	/**
	 * Kept across batches because the same instance processes every batch.
	 */
	private String webServiceId = null;

	/**
	 * Create the Attachment Migration.
	 */
	public AttachmentMigration(DataMigrateStep step, DataMappingDefinition lmd) throws Exception
	{
		super(step, lmd);

		snowSourceServer = (ServiceNowServer) step.getContext().getSourceServer();
		simpleFieldMap = buildSimpleFieldMap(lmd);

		// With image columns, the reader also receives the image field map and the attachments
		// option. Otherwise it reads plain attachments only.
		if (includeImages)
		{
			sourceReader = new AttachmentRetriever(snowSourceServer, sourceForm.getName(), simpleFieldMap, lmd.getAttachmentsOption() != 0, false);
		}
		else
		{
			sourceReader = new AttachmentRetriever(snowSourceServer, sourceForm.getName(), false);
		}
		// Pipeline: pendingCreates goes to the file loader, which fills pending. The migrator then
		// moves pending into readyToAdd or failedQueue.
		targetFileLoader = new AttachmentSoapBuilder(snowSourceServer);
		targetFileLoader.setSourceQueue(pendingCreates);
		targetFileLoader.setCompletedQueue(pending);
		targetFileLoader.setFailedQueue(failedQueue);
	}

	@Override
	public void setData(RecordSet sourceRecords, RecordSet targetRecords) throws Exception
	{
		super.setData(sourceRecords, targetRecords);
	}

	/**
	 * Attachment migration does not process as a single map step. This override normalizes the value to essure fair comparison of step duration
	 * weighting for overall migration.
	 */
	@Override
	public double getProgressWeight()
	{
		// overridden to compensate for multiple queueing when calculating migration progress
		return batchSize;
	}

	/**
	 * Main logic for migrating attachments to the target. Controls the process and status reporting, and serves as a "stage" controller. Stages mark
	 * progression logically from retrieving source entry attachment info, retrieve target attachment info, retrieve source attachment data,
	 * migrate attachments to target and delete duplicate attachments. Each stage is executed sequentially with each entry added to the stage
	 * processing queue until a sufficient number or count are loaded. Once the final stage - deletion - is complete, entry status updates are
	 * done.
	 */
	@Override
	public boolean process() throws Exception
	{
		updateEntryProgress(0, String.format("Migrating %s. This can take some time.", getDescription()));

		if (webServiceId == null)
		{
			// once created, web service ID does not change. Needs to be retrieved once per migration.
			webServiceId = createWebService();
		}

		// On first pass, only load sourceData with AttachmentRetriever
		sourceReader.setSourceEntries(sourceData.getEntries());
		// Created per process call and cleared by each target check.
		targetToSourceIds = new HashMap<>(50); // nominal size

		do // entry loop to load buffers. Completes until source complete and all buffers exhausted
		{
			try
			{
				// Loading Loop (1): load todo queue with source completed attachment info
				computeProgress(1);
				loadSourceAttachments();
				checkCancelled();

				// Loading Loop (2): load map with attachments to query target for matching attachments
				// process whenever current buffer full or source exhausted
				if (targetToSourceIds.size() > 50 || sourceReader.isExhausted())
				{
					computeProgress(2);
					checkTargetAttachments();
					checkCancelled();
				}

				// Loading Loop (3): load migration queue with file data
				// process whenever pending migrate queue is less than limit and todo queue full or exhausted and pending create work remains
				if (pending.size() < 100 && (pendingCreates.size() >= 250 || (sourceReader.isExhausted() && pendingCreates.size() > 0)))
				{
					computeProgress(3);
					retrieveTargetFileData();
					checkCancelled();
				}

				try
				{
					// Loading Loop (4): push data to targets
					// process whenever current migrate queue limit reached, or source exhausted and pending data remains
					if (pending.size() >= 100 || (sourceReader.isExhausted() && pending.size() > 0))
					{
						computeProgress(4);
						migrateAttachments();
						checkCancelled();
					}

					// Loading Loop (5): delete duplicate attachments on target
					computeProgress(5);
					// Runs every pass and drains pendingUpdates completely. That is why
					// pendingUpdates is absent from the loop condition.
					deleteDuplicateAttachments();
				}
				finally
				{
					// Failures are reported and migrated entries collected even when a stage
					// throws.
					reportFailures();
					collectMigrated();
				}
				updateEntryProgress(processedCount + errorCount, String.format("Migrating Attachments %d of (est) %d completed. %d error%s", processedCount + errorCount, sourceReader.getEstimatedTotal(),
					errorCount, errorCount == 1 ? "" : "s"));
				logger.logFormat(Level.DETAIL, "Attachment Processing Queue Counts:- SRC: %d TGTCHK: %d GETDATA: %d MIG: %d DEL: %d", sourceReader.getBufferedCount(), targetReader.getBufferedCount(),
					pendingCreates.size(), pending.size(), pendingUpdates.size());
			}
			catch (Exception ex)
			{
				// warn the entries not yet completed that migration was cancelled
				for (RecordEntry entry : targetData.getEntries())
				{
					if (!migratedIds.contains(entry.getEntryId()))
					{
						entry.addWarning("Attachment migration was cancelled before completion. Attachments may not have been migrated.");
					}
				}
				throw ex;
			}
		}
		while (!sourceReader.isExhausted() || updatesByTargetId.size() > 0 || pendingCreates.size() > 0 || pending.size() > 0);
		finishProgress();
		return true;
	}

	@Override
	protected MigrationException createError(ErrorLevel eType, String msg, String id, Throwable source)
	{
		return createDetailedError(eType, getStepName(), msg, sourceForm.toString(), targetForm.toString(), id, source);
	}

	@Override
	public String getStepName()
	{
		return "Attachment Migration";
	}

	@Override
	protected void cleanUp()
	{
		// don't actually clear the inputs as this can break the entry display
		targetData = null;
		sourceData = null;

		sourceReader.clear();
		targetReader.clear();
		targetFileLoader.clearQueues();
		attachmentMigrator.clear();
		updatesByTargetId.clear();
		pendingCreates.clear();
		pendingUpdates.clear();
		pending.clear();
		readyToAdd.clear();
		failedQueue.clear();
	}

	/* ************* specific attachment logic ************** */

	private String createWebService() throws Exception
	{
		int retryCount = 0;
		// Scope is aligned before the current scope is read, so the value read reflects any change
		// matchScope made.
		if (snowSourceServer.hasDifferentScope(targetServer))
		{
			snowSourceServer.matchScope(targetServer);
		}
		final String currentApplicationScope = snowSourceServer.getCurrentApplicationScope();
		// Returns on success. ABORT throws FATAL, and any other exception propagates.
		while (true)
		{
			try
			{
				return ScriptedWebServices.ensureGetAttachmentWebService(snowSourceServer, currentApplicationScope, true);
			}
			catch (ConnectionException connectError)
			{
				switch (handleConnectionError(String.format("Connection Error while creating scripted web service."), connectError, retryCount))
				{
					case RETRY:
						retryCount++;
						log(String.format("Error while creating scripted web service. Retrying...%n[%s]", sourceForm.toString(), targetForm.toString(), connectError.getMessage()), Level.WARNING, false);
						break;
					case ABORT:
						throw createError(ErrorLevel.FATAL, String.format("User Aborted: Failed to create scripted web service after %d attempts%n%s", retryCount, connectError.getMessage()), null, connectError);
				}
			}
		}
	}

	/**
	 * load queue with source's completed attachment info or map for processing. Sets data and status on the target form entry.
	 * 
	 * @throws Exception Loading failed for irrecoverable reason
	 */
	private void loadSourceAttachments() throws Exception
	{
		Attachment currentAttachment = null;
		int retrieveCount = 0;

		// At most 1000 attachments are read per call, so the other stages run between reads.
		for (int i = 0; i < 1000; ++i)
		{
			try
			{
				currentAttachment = sourceReader.next();
			}
			catch (ConnectionException connectError)
			{
				int retryCount = 0;
				log(String.format("Connection error while retrieving source attachment data. Retrying...%n[%s]", sourceForm.toString(), targetForm.toString(), connectError.getMessage()), Level.WARNING, false);
				while (true)
				{
					try
					{
						currentAttachment = sourceReader.next();
						break; // successful retrieve exits loop
					}
					catch (ConnectionException connectError2)
					{
						switch (handleConnectionError("Connection error while retrieving source attachment data", connectError2, retryCount))
						{
							case RETRY:
								retryCount++;
								log(String.format("Error while retrieving source attachment data. Retrying...%n[%s]", sourceForm.toString(), targetForm.toString(), connectError2.getMessage()), Level.WARNING, false);
								break;
							case ABORT:
								throw createError(ErrorLevel.FATAL, String.format("User Aborted: Failed to retrieve attachment data after %d attempts%n%s", retryCount, connectError2.getMessage()), null, connectError2);
						}
					}
				}
			}
			catch (Exception ex)
			{
				throw createError(ErrorLevel.MAPPING_LEVEL, String.format("Failure while retrieving attachment data%n%s", ex.getMessage()), null, ex);
			}

			if (currentAttachment == null)
			{
				break; // exhausted row set
			}

			// processing
			++retrieveCount;
			// targetData is looked up by the source entry id.
			final RecordEntry targetEntry = targetData.getEntry(currentAttachment.sourceEntryId);

			switch (targetEntry.getResult().getState())
			{
				case UPDATED:
					// targetFieldName is set to the target entry id. The duplicate check and
					// creation both use it.
					currentAttachment.targetFieldName = targetEntry.getEntryId();
					targetToSourceIds.put(currentAttachment.targetFieldName, currentAttachment.sourceEntryId); // used for entry mapping
					// map based on target id and file name
					if (!updatesByTargetId.containsKey(currentAttachment.targetFieldName))
					{
						final Map<String, Attachment> map = new HashMap<>();
						map.put(currentAttachment.fileName, currentAttachment);
						updatesByTargetId.put(currentAttachment.targetFieldName, map);
					}
					else
					{
						// The same file name twice on one entry keeps only the later attachment
						// for the target check.
						updatesByTargetId.get(currentAttachment.targetFieldName).put(currentAttachment.fileName, currentAttachment);
					}
					break;

				// A newly created target entry skips the target check and goes straight to
				// creation.
				case CREATED:
					currentAttachment.targetFieldName = targetEntry.getEntryId();
					pendingCreates.add(currentAttachment);
					currentAttachment.markReady();
					break;

				// Attachments of entries in any other state are dropped.
				default:
					// other entry results are not processed
			}

		}
		logger.logFormat(Level.DETAIL, "Source Attachment Info Loaded [%d]", retrieveCount);
	}

	private void retrieveTargetFileData() throws Exception
	{
		int retryCount = 0;
		int processedCount = 0;
		try
		{
			// This local count is used only in the log line and does not change the step's
			// processed total.
			processedCount = targetFileLoader.process();
		}
		catch (ConnectionException connectError)
		{
			log(String.format("Connection error while retrieving target attachment data. Retrying...%n[%s]", sourceForm.toString(), targetForm.toString(), connectError.getMessage()), Level.WARNING, false);
			while (true)
			{
				try
				{
					targetFileLoader.process();
					break; // successful retrieve exits loop
				}
				catch (ConnectionException connectError2)
				{
					switch (handleConnectionError("Connection error while retrieving attachment file data", connectError2, retryCount))
					{
						case RETRY:
							retryCount++;
							log(String.format("Connection error while retrieving attachment file data. Retrying...%n[%s]", sourceForm.toString(), targetForm.toString(), connectError2.getMessage()), Level.WARNING, false);
							break;
						case ABORT:
							throw createError(ErrorLevel.FATAL, String.format("User Aborted: Failed to retrieve attachment file data after %d attempts%n%s", retryCount, connectError2.getMessage()), null, connectError2);
					}
				}
			}
		}
		catch (Exception ex)
		{
			throw createError(ErrorLevel.MAPPING_LEVEL, String.format("Failure while retrieving retrieve attachment file data%n%s", ex.getMessage()), null, ex);
		}
		logger.logFormat(Level.DETAIL, "Attachment Data Retrieve Complete [processed %d]", processedCount);

	}

	@Override
	public void updateEntryProgress(int entriesCompleted, String msg)
	{
		progress.setValue(progressFraction(entriesCompleted));
		setMessage(msg);
	}

	private void computeProgress(int stage)
	{
		// The stage messages here say "Attachments" rather than the step description.
		updateEntryProgress(processedCount + errorCount, String.format("Migrating Attachments [stage %d/5] %d of (est) %d completed. %d error%s", stage, processedCount + errorCount,
			sourceReader.getEstimatedTotal(), errorCount, errorCount == 1 ? "" : "s"));
	}

	private double progressFraction(int entriesCompleted)
	{
		return Double.min(1.0, entriesCompleted / Double.max(1.0, sourceReader.getEstimatedTotal()));
	}

	/**
	 * Create a map of fields from source to target that are definite simple map strings used to build a list of attachment files that may be skipped
	 * due to being mapped to a field. In cases where multiple mappings reference the same source field, the current logic will create different
	 * attachment entries for each field.
	 */
	private Map<String, String> buildSimpleFieldMap(DataMappingDefinition lmd) throws Exception
	{
		final Map<String, String> fieldMap = new HashMap<>();
		for (FieldMapping fieldMapping : lmd.getFieldMappings().getMappingList())
		{
			// Only Simple mappings qualify, and only when both the source and the target field are
			// image fields.
			if (fieldMapping.getType() == FieldMapping.MappingType.Simple
				&& snowSourceServer.isImageField(lmd.getSourceForm(), ((SimpleMapping)fieldMapping).getSourceField())	&& targetServer.isImageField(lmd.getTargetForm(), fieldMapping.getTargetField()))
			{
				// A source field mapped to several target image fields keeps only the last target
				// in this map.
				fieldMap.put(((SimpleMapping)fieldMapping).getSourceField(), fieldMapping.getTargetField());
			}
		}
		return fieldMap;
	}
}
