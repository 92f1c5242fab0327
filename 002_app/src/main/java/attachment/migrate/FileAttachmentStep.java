/*
 * Moves source attachments to target entries through a staged pipeline driven by process. Each
 * pass reads up to 1000 source attachments, sends those of newly created entries straight to
 * pendingCreates and groups those of updated entries in updatesByTargetId for checking against
 * existing target attachments. targetFileLoader takes attachments from pendingCreates and moves
 * them to pending when their file data is loaded, or to failedQueue when not; the inherited
 * migrateAttachments and deleteDuplicateAttachments stages then work from there. Each pass ends by
 * reporting failures and counting successes, and the loop repeats until the source is exhausted
 * and the update map and both create queues are empty.
 */
package attachment.migrate;

import app.attachment.Attachment;
import app.attachment.AttachmentLookup;
import app.attachment.AttachmentValueBuilder;
import app.connection.Logger;
import app.convert.ConnectionException;
import app.convert.RemedyServer;
import app.field.FormField;
import app.mapping.DataMappingDefinition;
import app.mapping.FieldMapping;
import app.mapping.SimpleMapping;
import app.migration.error.MigrationException;
import app.model.ProcessResult;
import app.model.RecordEntry;
import app.model.RecordSet;
import java.util.HashMap;
import java.util.Map;
import migration.step.DataMigrateStep;

/**
 * Attachment migration step that reads the source attachments in batches,
 * loads their file data and migrates them to the target entries.
 */
public class FileAttachmentStep extends AbstractAttachmentMigration {
    /**
     * Source server held with its concrete type, because the loader takes it and buildFieldMap
     * asks it which fields hold attachments.
     */
    private final RemedyServer fileServer;
    
    public FileAttachmentStep(DataMigrateStep step, DataMappingDefinition dmd) throws Exception 
    {
        super(step, dmd);
        this.fileServer = (RemedyServer) step.getContext().getSourceServer();
        
        // setData casts sourceReader back to AttachmentLookup, so it must keep this type.
        this.sourceReader = new AttachmentLookup(projectDef);
        
        targetFileLoader = new AttachmentValueBuilder(fileServer, sourceForm.getName());
        // link the queues
        targetFileLoader.setSourceQueue(pendingCreates);
        // Loaded attachments land in pending, which triggers the migrate stage in process;
        // failures share failedQueue with reportFailures.
        targetFileLoader.setCompletedQueue(pending);
        targetFileLoader.setFailedQueue(failedQueue);
    }
    
    /**
     * super.setData runs first because it stores sourceData and targetData, which are then passed
     * on to the lookup.
     */
    @Override
    public void setData(RecordSet srcData, RecordSet tgtData) throws Exception 
    {
        super.setData(srcData, tgtData);
        ((AttachmentLookup) sourceReader).setData(sourceData, targetData);
    }
    
    /**
     * Returns true once the loop drains; any exception ends the run after warning the entries not
     * yet migrated.
     */
    @Override
    public boolean process() throws Exception {
        updateEntryProgress(0, String.format("Attachment Migration. This can take some time."));
        // A new map per run; process only reads its size, as the trigger for the target check
        // stage.
        targetToSourceIds = new HashMap<String, String>(50);
        
        do {
            try {
                computeProgress(1);
                fetchSourceAttachments();		// reads source data
                checkCancelled();
                
                // Checks run in groups: once more than 50 target ids are collected, or on every
                // pass after the source is exhausted so the last few are not left waiting.
                if (targetToSourceIds.size() > 50 || sourceReader.isExhausted()) {	// do updates
                    computeProgress(2);
                    checkTargetAttachments();
                    checkCancelled();
                }
                
                // File data is loaded only while pending holds fewer than 100. Example: pending 30
                // with 260 queued creates loads data; pending 120 skips loading until migration
                // drains it; after the source is exhausted a single queued create is enough.
                if (pending.size() < 100 &&
                        (
                                pendingCreates.size() >= 250 || (sourceReader.isExhausted() && pendingCreates.size() > 0)
                        )) {
                    computeProgress(3);
                    fetchTargetAttachments();
                    checkCancelled();
                }
                
                try {
                    // Migration waits for 100 loaded attachments unless the source is exhausted,
                    // in which case any remaining attachments are migrated.
                    if (pending.size() >= 100 || (sourceReader.isExhausted() && pending.size() > 0)) {
                        computeProgress(4);
                        migrateAttachments();
                        checkCancelled();
                    }
                    
                    computeProgress(5);
                    deleteDuplicateAttachments();

                } finally {
                    reportFailures();
                    collectMigrated();
                }
                
                updateEntryProgress(processedCount + errorCount, 
                        String.format("Migrating Attachments %d of (est) %d completed. %d error%s", 
                        processedCount + errorCount, sourceReader.getEstimatedTotal(),
                        errorCount, errorCount == 1 ? "" : "s"));
                
                logger.logFormat(Logger.Level.DETAIL, "Attachment Processing Queue Counts:- SRC: %d TGTCHK: %d GETDATA: %d MIG: %d DEL: %d", 
                        sourceReader.getBufferedCount(), 
                        targetReader.getBufferedCount(), 
                        pendingCreates.size(),
                        pending.size(),
                        pendingUpdates.size());
                
                // continue until all source attachments are read and all queues are empty
            } catch (Exception ex) {
                // Any entry whose id is not in migratedIds gets a warning before the exception is
                // rethrown; contains on the list is a linear scan for each entry.
                for (RecordEntry entry : targetData.getEntries()) {
                    if (!migratedIds.contains(entry.getEntryId()))
                        entry.addWarning("Attachment migration was cancelled before completion. Attachments may not have been migrated.");
                }
                
                throw ex;
            }
        } while (!sourceReader.isExhausted() || updatesByTargetId.size() > 0 || pendingCreates.size() > 0 || pending.size() > 0);
        
        finishProgress();
        
        return true;
    }

    /**
     * batchSize is 20 after configureBatch and 0 before it.
     */
    @Override
    public double getProgressWeight() {
        return batchSize;
    }
    
    @Override
    protected MigrationException createError(MigrationException.ErrorLevel eType, String msg, String id, Throwable source) {
        return createDetailedError(eType, getStepName(), msg, sourceForm.toString(), targetForm.toString(), id, source);
    }

    @Override
    public String getStepName() {
        return "Attachment Migration";
    }
    
    /**
     * Drops both record sets and empties the reader, loader and migrator buffers and every queue,
     * so setData must run again before another process call.
     */
    @Override
    protected void cleanUp() {
        targetData = null;
        sourceData = null;
        sourceReader.clear();
        targetReader.clear();
        attachmentMigrator.clear();
        updatesByTargetId.clear();
        pendingCreates.clear();
        pendingUpdates.clear();
        pending.clear();
        readyToAdd.clear();
        failedQueue.clear();
    }
    
    /**
     * Stage numbers 1 to 5 match the five stages of process; the count shown is successes plus
     * errors against the reader's estimate.
     */
    private void computeProgress(int stage) {
        updateEntryProgress(processedCount + errorCount, 
                String.format("Migrating Attachments [stage %d/5] %d of (est) %d completed. %d error%s", 
                stage, processedCount + errorCount, sourceReader.getEstimatedTotal(),
                errorCount, errorCount == 1 ? "" : "s"));
    }
    
    /**
     * The result is clamped to the range 0 to 1, and an estimate of 0 is treated as 1 to avoid
     * division by zero: 30 completed against an estimate of 0 gives min(1, 30/1) = 1.
     */
    private double progressFraction(int entriesCompleted) {
        return Double.min(1, (double) entriesCompleted / Double.max(1, sourceReader.getEstimatedTotal()));
    }
    
    /**
     * Reads at most 1000 attachments per call and stops early when the reader returns null. On a
     * connection error it retries next until it succeeds, handleConnectionError answers ABORT, or
     * another error arises; only RETRY raises retryCount. The FATAL error thrown on abort is not
     * wrapped by the later catch, since sibling catch clauses do not catch one another's
     * exceptions; other failures from the first read become MAPPING_LEVEL errors.
     */
    private void fetchSourceAttachments() throws Exception 
    {
        Attachment currentAttachment = null;
        int retrieveCount = 0;
        
        for (int i = 0; i < 1000; ++i) {
            try {
                currentAttachment = sourceReader.next();
            } catch (ConnectionException connectError) {
                int retryCount = 0;
                
                log(String.format("Connection error while retrieving source attachment data. Retrying...%n[%s]", 
                        sourceForm.toString(), targetForm.toString(), connectError.getMessage()), 
                        Logger.Level.WARNING, 
                        false);
                
                while (true) {
                    try {
                        currentAttachment = sourceReader.next();
                        break;
                    } catch (ConnectionException connectError2) {
                        switch (handleConnectionError("Connection error while retrieving source attachment data", connectError2, retryCount)) {
                            case RETRY: ++retryCount; 
                                log(String.format("Error while retrieving source attachment data. Retrying...%n[%s]", 
                                        sourceForm.toString(), targetForm.toString(), connectError2.getMessage()), 
                                        Logger.Level.WARNING, 
                                        false);
                                break;
                            case ABORT:
                                throw createError(MigrationException.ErrorLevel.FATAL, 
                                        String.format("User Aborted: Failed to retrieve attachment data after %d attempts%n%s", 
                                                retryCount, connectError2.getMessage()), null, connectError2);
                            default:
                                break;
                        }
                    }
                }
            } catch (Exception e) {
                throw createError(MigrationException.ErrorLevel.MAPPING_LEVEL, 
                        String.format("Failure while retrieving attachment data%n%s", e.getMessage()), null, e);
            }
            
            if (currentAttachment == null)
                break;
            
            retrieveCount++;
            
            // Target entries are keyed by source entry id; getEntryId on the result gives the id
            // at the target.
            RecordEntry targetEntry = targetData.getEntry(currentAttachment.sourceEntryId);

            // A duplicate INCOMPLETE entry that already has a target id breaks out to the update
            // path like UPDATED; every other INCOMPLETE or unlisted state skips the attachment,
            // since continue applies to the enclosing for loop.
            switch (targetEntry.getResult().getState()) {
                case INCOMPLETE:
                    if (targetEntry.getResult().getValidity() == ProcessResult.Validity.DUPLICATE &&
                    targetEntry.getEntryId() != null) {
                        break;
                    }
                    else {
                        continue;
                    }
                    
                // Attachments of a newly created entry skip the check for old target attachments
                // and go straight to loading.
                case CREATED:
                    currentAttachment.targetFieldName = targetEntry.getEntryId();
                    pendingCreates.add(currentAttachment);
                    currentAttachment.markReady();	// mark as ready w/o checking target for old attachments
                    continue;
                    
                default:
                    continue;
                    
                case UPDATED:
                    break;
            }
            
            // list of attachments at the target that will be updated
            currentAttachment.targetFieldName = targetEntry.getEntryId();
            targetToSourceIds.put(currentAttachment.targetFieldName, currentAttachment.sourceEntryId);
            if (!updatesByTargetId.containsKey(currentAttachment.targetFieldName)) {
                Map<String, Attachment> map = new HashMap<String, Attachment>();
                map.put(currentAttachment.fileName, currentAttachment);
                updatesByTargetId.put(currentAttachment.targetFieldName, map);
            }
            else {
                updatesByTargetId.get(currentAttachment.targetFieldName).put(currentAttachment.fileName, currentAttachment);
            }
        }	// end for-loop over source attachment data
        
        logger.logFormat(Logger.Level.DETAIL, "Source Attachment Info Loaded [%d]", retrieveCount);
    }
    
    /**
     * The local processedCount hides the field of the same name, so the loader's count goes only
     * to the log and not into progress. Retries follow the same pattern as fetchSourceAttachments.
     */
    private void fetchTargetAttachments() throws Exception 
    {
        int retryCount = 0;
        int processedCount = 0;
        
        try {
            processedCount = targetFileLoader.process();
        } catch (ConnectionException connectError) {
            log(String.format("Connection error while retrieving target attachment data. Retrying...%n[%s]", 
                    sourceForm.toString(), targetForm.toString(), connectError.getMessage()), 
                    Logger.Level.WARNING, 
                    false);
            
            while (true) {			
                try {					
                    processedCount = targetFileLoader.process();
                    break;
                } catch (ConnectionException connectError2) {					
                    switch (handleConnectionError("Connection error while retrieving attachment file data", connectError2, retryCount)) {
                        case RETRY: 
                            ++retryCount;
                            log(String.format("Connection error while retrieving attachment file data. Retrying...%n[%s]", 
                                    sourceForm.toString(), targetForm.toString(), connectError2.getMessage()), 
                                    Logger.Level.WARNING, 
                                    false);
                            break;
                        case ABORT:
                            throw createError(MigrationException.ErrorLevel.FATAL, 
                                    String.format("User Aborted: Failed to retrieve attachment file data after %d attempts%n%s", 
                                            retryCount, connectError2.getMessage()), null, connectError2);
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            throw createError(MigrationException.ErrorLevel.MAPPING_LEVEL, 
                    String.format("Failure while retrieving retrieve attachment file data%n%s", e.getMessage()), null, e);
        }
        
        logger.logFormat(Logger.Level.DETAIL, "Attachment Data Retrieve Complete [processed %d]", processedCount);
    }
    
    /**
     * Maps the numeric id of each source attachment field to the target image field it is simply
     * mapped to; Integer.parseInt throws NumberFormatException on an id that is not numeric.
     */
    private Map<Integer, String> buildFieldMap(DataMappingDefinition dmd) throws Exception {
        Map<Integer, String> fieldMap = new HashMap<Integer, String>();
        
        for (FieldMapping mapping : dmd.getFieldMappings().getMappingList()) {
            FormField srcFld = dmd.getSourceFormObject().getFieldById(((SimpleMapping) mapping).getSourceField());
            
            if (mapping.getType() == FieldMapping.MappingType.Simple &&
                fileServer.isAttachmentField(srcFld) && 
                targetServer.isImageField(dmd.getTargetForm(), mapping.getTargetField()))
                fieldMap.put(Integer.parseInt(srcFld.getId()), mapping.getTargetField());
        }

        return fieldMap;
    }
}
