/*
 * Holds the shared queues and per-batch state for attachment migration steps. It also runs the
 * common stages: checking the target for existing copies, pushing attachments to the target, and
 * deleting target copies that are being replaced. Subclasses assign sourceReader and
 * targetFileLoader and fill updatesByTargetId and targetToSourceIds before calling
 * checkTargetAttachments. That method routes each attachment into pendingCreates or
 * pendingUpdates. The constructor wires attachmentMigrator so that migrateAttachments drains the
 * inherited pending queue into readyToAdd or failedQueue, and deleteDuplicateAttachments later
 * drains pendingUpdates.
 */
package attachment.migrate;

import app.attachment.Attachment;
import app.attachment.AttachmentCreator;
import app.attachment.AttachmentReader;
import app.attachment.AttachmentRetriever;
import app.attachment.AttachmentTask;
import app.convert.ConnectionException;
import app.convert.ServiceNowServer;
import app.field.Form2;
import app.mapping.DataMappingDefinition;
import app.mapping.FieldMapping;
import app.migration.error.FatalMigrationException;
import app.migration.error.MigrationException.ErrorLevel;
import app.model.RecordEntry;
import app.model.RecordSet;
import app.connection.Logger.Level;

import migration.step.DataMigrateStep;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * Attachment/Image Migration manages principal state data and mechanism for processing the records in a batch.
 * This includes mapping of entry data, management of queues, attachment verification and creation.
 * Instances are initialized once for the entire migration. Data is reset for each batch by setData. 
 * 
 */
public abstract class AbstractAttachmentMigration extends AttachmentStep
{
	protected final Form2 sourceForm;
	protected final Form2 targetForm;
	protected final ServiceNowServer targetServer;

	/**
	 * Attachments marked ready that are waiting for file data before they can join the pending
	 * migration queue.
	 */
	protected final LinkedList<Attachment> pendingCreates = new LinkedList<>();
	/**
	 * Attachments whose existing target copy must be deleted; auxiliaryValue holds that target
	 * attachment id for deleteRecord.
	 */
	protected final Queue<Attachment> pendingUpdates = new LinkedList<>();
	/**
	 * Its keys become the parent ids queried on the target, so a subclass must assign it before
	 * checkTargetAttachments runs.
	 */
	protected Map<String, String> targetToSourceIds = null; // used during verification of existing attachments

	/**
	 * Not final because subclass constructors assign this and targetFileLoader; the progress
	 * methods dereference sourceReader.
	 */
	protected AttachmentReader sourceReader;
	protected AttachmentTask targetFileLoader;
	protected final AttachmentReader targetReader;
	protected final AttachmentCreator attachmentMigrator;

	// controlling data for duplicate check on target
	protected final HashMap<String, Map<String, Attachment>> updatesByTargetId = new HashMap<>(1000);
	protected final boolean includeImages;

	public AbstractAttachmentMigration(DataMigrateStep step, DataMappingDefinition dmd) throws Exception
	{
		super(step, dmd);
		label = getDescription();

		sourceForm = dmd.getSourceFormObject();
		targetForm = dmd.getTargetFormObject();
		// The cast requires the target server to be a ServiceNowServer, otherwise construction
		// fails with a ClassCastException.
		targetServer = (ServiceNowServer) step.getContext().getTargetServer();
		includeImages = hasTargetColumns(targetServer, dmd);

		targetReader = new AttachmentRetriever(targetServer, targetForm.getName(), true);
		attachmentMigrator = new AttachmentCreator(targetServer, targetForm.getName());
		// The creator shares the inherited queues: it takes work from pending and moves each
		// attachment into readyToAdd or failedQueue.
		attachmentMigrator.setPendingQueue(pending);
		attachmentMigrator.setCompletedQueue(readyToAdd);
		attachmentMigrator.setFailedQueue(failedQueue);

		configureBatch();
	}

	@Override
	public void setData(RecordSet sourceRecords, RecordSet targetRecords) throws Exception
	{
		// Clears per-batch queues only; readyToAdd, failedQueue and targetToSourceIds keep their
		// contents.
		super.setData(sourceRecords, targetRecords);
		updatesByTargetId.clear();
		pendingCreates.clear();
		pendingUpdates.clear();
		pending.clear();
	}

	/**
	 * Updates the progress indicator to show work completion.
	 * 
	 * @param entriesCompleted the number of entries completed;
	 * @param msg message to display
	 */
	@Override
	public void updateEntryProgress(int entriesCompleted, String msg)
	{
		progress.setValue(progressFraction(entriesCompleted));
		setMessage(msg);
	}

	private void computeProgress(int stage)
	{
		// Errors count as completed work here, so the bar advances even when attachments fail.
		updateEntryProgress(processedCount + errorCount, String.format("Migrating %s [stage %d/5] %d of (est) %d completed. %d error%s", getDescription(), stage,
			processedCount + errorCount, sourceReader.getEstimatedTotal(), errorCount, errorCount == 1 ? "" : "s"));
	}

	protected void finishProgress()
	{
		progress.setValue(1);
		setMessage("Attachment Migration Complete");
	}

	private double progressFraction(int entriesCompleted)
	{
		// A zero estimate is treated as 1 to avoid dividing by zero, and the result is capped at
		// 1.0; for example, 30 done of an estimated 120 gives 0.25, and 150 of 120 gives 1.0.
		return Double.min(1.0, entriesCompleted / Double.max(1.0, sourceReader.getEstimatedTotal()));
	}

	/* ************* common attachment logic ************** */
	protected void checkTargetAttachments() throws Exception
	{
		// Limits the target query to parents collected during source loading.
		targetReader.setParentIds(targetToSourceIds.keySet());

		int duplicateCount = 0;
		int updateCount = 0;
		int totalCount = 0;

		// load and process results
		while (true)
		{
			Attachment tgtAttachment;
			try
			{
				// A null result means every target attachment for the given parents has been read.
				tgtAttachment = targetReader.next();
			}
			catch (ConnectionException connectError)
			{
				// handleConnectionError decides, from the retry count, whether to retry again or
				// abort; an abort becomes a FATAL error.
				int retryCount = 0;
				log(String.format("Connection error while retrieving target attachment data. Retrying...%n[%s]", sourceForm.toString(), targetForm.toString(), connectError.getMessage()), Level.WARNING, false);
				while (true)
				{
					try
					{
						tgtAttachment = targetReader.next();
						break; // successful retrieve exits loop
					}
					catch (ConnectionException connectError2)
					{
						switch (handleConnectionError("Connection error while retrieving target attachment data", connectError2, retryCount))
						{
							case RETRY:
								retryCount++;
								log(String.format("Connection error while retrieving target attachment data. Retrying...%n[%s]", sourceForm.toString(), targetForm.toString(), connectError2.getMessage()), Level.WARNING, false);
								break;
							case ABORT:
								throw createError(ErrorLevel.FATAL, String.format("User Aborted: Failed to retrieve target attachment data after %d attempts%n%s", retryCount, connectError2.getMessage()), null, connectError2);
						}
					}
				}
			}
			catch (Exception ex)
			{
				// Only non-connection failures reach here; the FATAL error thrown in the sibling
				// catch above is not caught by this clause.
				throw createError(ErrorLevel.MAPPING_LEVEL, String.format("Failure while retrieving target attachment data%n%s", ex.getMessage()), null, ex);
			}

			if (tgtAttachment == null)
			{
				break; // exhausted updates buffer
			}

			// processing: does the attachments exist on target?
			final Map<String, Attachment> map = updatesByTargetId.get(tgtAttachment.sourceEntryId);
			for (Attachment attachment : map.values())
			{
				// Matching is by file name only, and the first match found ends the scan of that
				// parent's attachments.
				if (attachment.fileName.equals(tgtAttachment.fileName))
				{
					// A skipped attachment's same-named target copy is queued for deletion, and
					// the attachment itself is ignored so it is not recreated.
					if (attachment.skipped)
					{
						// skipped attachment with same name exists on target -> delete it
						attachment.auxiliaryValue = tgtAttachment.sourceAttachmentId;
						pendingUpdates.add(attachment);
						attachment.markIgnored();
					}
					else if (attachment.fileSize != tgtAttachment.fileSize)
					{
						attachment.auxiliaryValue = tgtAttachment.sourceAttachmentId;
						pendingUpdates.add(attachment);
						updateCount++;
					}
					else
					{
						// Same name and same size counts as a duplicate, so the attachment is
						// neither created nor deleted.
						attachment.markIgnored();
						duplicateCount++;
					}
					break;
				}
			}

		}
		// move all new - not found to be ready;
		// prepare for next pass by clearing update queue and id map
		for (Map.Entry<String, Map<String, Attachment>> entry : updatesByTargetId.entrySet())
		{
			totalCount += entry.getValue().size();
			for (Attachment attachment : entry.getValue().values())
			{
				if (!attachment.isIgnored())
				{
					attachment.markReady();
					pendingCreates.add(attachment);
				}
			}
		}
		updatesByTargetId.clear();
		targetToSourceIds.clear();
		// The new count is derived, for example 10 total minus 2 updates minus 3 duplicates gives
		// new=5; skipped matches fall into the new count.
		logger.logFormat(Level.DETAIL, "Attachment Target Check Complete [new=%d updates=%d duplicates=%d]", totalCount - updateCount - duplicateCount, updateCount, duplicateCount);
	}

	protected void migrateAttachments() throws Exception
	{
		try
		{
			attachmentMigrator.migrate();
		}
		catch (ConnectionException connectError)
		{
			// Starts at 1 here, unlike the target check, so the first retry decision already sees
			// one failed attempt.
			int retryCount = 1;
			log(String.format("Connection error while migrating attachments to target. Retrying...%n[%s]", sourceForm.toString(), targetForm.toString(), connectError.getMessage()), Level.WARNING, false);
			while (true)
			{
				try
				{
					attachmentMigrator.migrate();
					break; // successful retrieve exits loop
				}
				catch (ConnectionException connectError2)
				{
					switch (handleConnectionError("Connection error while migrating attachments to target", connectError2, retryCount))
					{
						case RETRY:
							retryCount++;
							log(String.format("Connection error while migrating attachments to target. Retrying...%n[%s]", sourceForm.toString(), targetForm.toString(), connectError2.getMessage()), Level.WARNING, false);
							break;
						case ABORT:
							throw createError(ErrorLevel.FATAL, String.format("User Aborted: Failed to migrate attachments to target after %d attempts%n%s", retryCount, connectError2.getMessage()), null, connectError2);
					}
				}
			}
		}
		catch (Exception ex)
		{
			throw createError(ErrorLevel.MAPPING_LEVEL, String.format("Failure while migrating attachments to target%n%s", ex.getMessage()), null, ex);
		}
		// Both counts are queue sizes, which accumulate until the queues are cleared.
		logger.logFormat(Level.DETAIL, "%s Migration Complete [success %d, error %d]", getDescription(), readyToAdd.size(), failedQueue.size());
	}

	protected void deleteDuplicateAttachments() throws Exception
	{
		while (pendingUpdates.size() > 0)
		{
			final Attachment attachment = pendingUpdates.poll();
			try
			{
				try
				{
					// Removes the target copy found during the target check, identified by the id
					// saved in auxiliaryValue.
					targetServer.deleteRecord("sys_attachment", attachment.auxiliaryValue);
				}
				catch (ConnectionException connectError)
				{
					int retryCount = 1;
					log(String.format("Connection error while migrating attachments to target. Retrying...%n[%s]", sourceForm.toString(), targetForm.toString(), connectError.getMessage()), Level.WARNING, false);
					while (true)
					{
						try
						{
							targetServer.deleteRecord("sys_attachment", attachment.auxiliaryValue);
							break; // successful retrieve exits loop
						}
						catch (ConnectionException connectError2)
						{
							switch (handleConnectionError("Connection error while deleting duplicate target attachment", connectError2, retryCount))
							{
								case RETRY:
									retryCount++;
									log(String.format("Connection error while deleting duplicate target attachment. Retrying...%n[%s]", sourceForm.toString(), targetForm.toString(), connectError2.getMessage()), Level.WARNING, false);
									break;
								case ABORT:
									throw createError(ErrorLevel.FATAL, String.format("User Aborted: Failed to delete target attachment after %d attempts%n%s", retryCount, connectError2.getMessage()), null, connectError2);
							}
						}
					}
				}
			}
			catch (FatalMigrationException fatalException)
			{
				throw fatalException;
			}
			catch (Exception ex)
			{
				// just record problem
				final RecordEntry entry = targetData.getEntry(attachment.sourceEntryId);
				entry.addWarning(String.format("Failed to delete duplicate of %s on target entry %s", attachment.fileName, attachment.fileSize, attachment.targetFieldName));
				skippedCount++;
			}
		} // end loop
	}

	/* ************* utility logic ************** */

	public static boolean hasTargetColumns(final ServiceNowServer targetServer, final DataMappingDefinition dmd) throws Exception
	{
		// Returns true at the first mapping whose target field is an image field on the target
		// form, and false for an empty mapping list.
		for (FieldMapping fieldMapping : dmd.getFieldMappings().getMappingList())
		{
			if (targetServer.isImageField(dmd.getTargetForm(), fieldMapping.getTargetField()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Build step display label from label and current project settings (images excluded if no image columns on target)
	 * 
	 * @return label
	 */
	@Override
	public final String getDescription()
	{
		// The label is built once and cached, so later changes to project settings do not change
		// it.
		if (label == null)
		{
			// Description depends upon project settings and server data.
			final StringBuilder description = new StringBuilder(100);
			if (projectDef.getAttachmentsOption() != 0)
			{
				description.append("Attachments and ");
			}
			try
			{
				if (includeImages)
				{
					description.append("Images and ");
				}
			}
			catch (Exception ex)
			{
			}
			// Strips the trailing " and " (5 characters); for example, "Attachments and Images and
			// " becomes "Attachments and Images", and with neither option set the label is empty.
			if (description.length() > 0)
			{
				description.delete(description.length() - 5, description.length());
			}
			label = description.toString();
		}
		return label;
	}
}
