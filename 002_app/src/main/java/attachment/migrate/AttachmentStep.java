/*
 * Serves as the shared base for attachment migration steps: it holds the source and target record
 * sets, three attachment queues and the success, error and skip counters. The static create
 * factory chooses a concrete subclass from the source and target server kinds, or returns null
 * when none applies. Subclasses fill readyToAdd and failedQueue while processing, then call
 * collectMigrated and reportFailures to move those attachments into the counters, entry warnings
 * and migratedIds. setData must run before either helper, since it allocates migratedIds and
 * resets the queues and counters for a new record set.
 */
package attachment.migrate;

import app.attachment.Attachment;
import app.connection.Logger;
import app.convert.BaseServer;
import app.convert.ServiceNowServer;
import app.mapping.DataMappingDefinition;
import app.mapping.Project;
import app.model.RecordEntry;
import app.model.RecordSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import migration.step.DataMigrateStep;
import migration.step.EntityStep;
import migration.step.MigrationStep;

/**
 * Base class for processing steps dealing with attachments
 */
public abstract class AttachmentStep extends EntityStep {
    
    protected RecordSet sourceData;
    protected RecordSet targetData;
    /**
     * Stays 0 until configureBatch sets it to 20.
     */
    protected int batchSize;
    protected int processedCount = 0;
    protected int errorCount = 0;
    protected int skippedCount = 0;
    protected final DataMappingDefinition projectDef;
    protected String label = null;
    /**
     * Holds attachments whose file data is loaded and that await migration; setData empties the
     * other two queues but not this one.
     */
    protected final LinkedList<Attachment> pending = new LinkedList<Attachment>();
    protected final Queue<Attachment> readyToAdd = new LinkedList<Attachment>();
    protected final Queue<Attachment> failedQueue = new LinkedList<Attachment>();
    
    /**
     * Null until setData; collectMigrated appends one target entry id per migrated attachment, so
     * an entry with several attachments appears several times.
     */
    protected List<String> migratedIds = null;

    
    public AttachmentStep(DataMigrateStep step, DataMappingDefinition dmd) throws Exception 
    {
        super(step, MigrationStep.StepType.ATTACH_MIGRATE, dmd);
        
        this.projectDef = dmd;
        this.label = "Attachments";
    }
    
    /**
     * Resets per-run state so one step instance can be reused for another pair of record sets;
     * migratedIds is presized to the target record count.
     */
    public void setData(RecordSet srcData, RecordSet tgtData) throws Exception {
        sourceData = srcData;
        targetData = tgtData;
        readyToAdd.clear();
        failedQueue.clear();
        errorCount = 0;
        processedCount = 0;
        skippedCount = 0;
        migratedIds = new ArrayList<String>(tgtData.size());
    }
    
    public String getDescription() {
        return label;
    }
    
    /**
     * Returns null when either server lacks the attachment role or the kind pair has no step.
     * Example: source kind 1 and target kind 1 on the same instance gives ScriptedAttachmentStep,
     * and on different instances AttachmentMigration; source kind 0 with target kind 1 gives
     * FileAttachmentStep; source kind 0 with target kind 0 breaks out and returns null.
     */
    public static AttachmentStep create(DataMigrateStep step, DataMappingDefinition dmd) throws Exception
    {
        // attachments are only migrated from a read only source to a target that supports cascading
        if (
                !step.getContext().getSourceServer().isAttachmentSource() ||
                !step.getContext().getTargetServer().isAttachmentTarget() 
           ) {
            return null;
        }
        
        // pick the attachment step by the source and target server kinds
        switch (step.getContext().getSourceServer().getServerKind()) {
            case 1:
                switch (step.getContext().getTargetServer().getServerKind()) {
                    case 1:
                        if (ServiceNowServer.isSameInstance(
                                step.getContext().getSourceServer(), 					
                                step.getContext().getTargetServer())) {
                            return new ScriptedAttachmentStep(step, dmd);
                        }
                        else {
                            return new AttachmentMigration(step, dmd);
                        }
                    default: break;
                }
                break;
                
            case 0:
                switch (step.getContext().getTargetServer().getServerKind()) {
                    case 1:
                        return new FileAttachmentStep(step, dmd);
                    default: break;
                }
                break;
                
            default: 
                return null;
        }
        
        // Reached when an inner switch finds no matching target kind and breaks.
        return null;
    }
    
    /**
     * Calls through the instance, so a subclass override of setData is the one that runs.
     */
    public static void setDataFor(AttachmentStep step, RecordSet srcData, RecordSet tgtData) throws Exception {
        step.setData(srcData, tgtData);
    }

    protected void configureBatch() {
        batchSize = 20;
    }

    /**
     * Each failure is matched to its entry through sourceEntryId; failures with no matching entry
     * get no warning but are still added to errorCount. Example message: "Image logo.png was not
     * migrated [timeout]".
     */
    protected void reportFailures() {
        for (Attachment attachment : failedQueue) {
            RecordEntry entry = targetData.getEntry(attachment.sourceEntryId);
            if (entry != null) {
                String msg = String.format("%s %s was not migrated [%s]", attachment.image ? "Image" : "Attachment", 
                        attachment.fileName, attachment.getErrorMessage());
                entry.addWarning(msg);
                logger.logFormat(Logger.Level.ERROR, "Entry %s: %s", entry.getEntryId(), msg);
            }
        }
        
        errorCount += failedQueue.size();
        failedQueue.clear();
    }

    /**
     * Every attachment in readyToAdd counts as one processed item; its targetFieldName, which
     * FileAttachmentStep sets to the target entry id, is recorded.
     */
    protected void collectMigrated() {
        processedCount += readyToAdd.size();
        for (Attachment attach : readyToAdd)
            migratedIds.add(attach.targetFieldName);
        
        readyToAdd.clear();
    }

    /**
     * Stops at the first definition that needs migration; an empty definition list yields false.
     */
    public static boolean projectNeedsMigration(BaseServer targetServer, Project projectDef) throws Exception {
        for (DataMappingDefinition dmd : projectDef.getDmdList())	{
            if (defNeedsMigration(targetServer, dmd))
                return true;
        }
        return false;
    }
    
    /**
     * True when the attachments option is nonzero, or when the target is kind 1 and has target
     * columns; the cast relies on kind 1 servers being of the class cast to.
     */
    public static boolean defNeedsMigration(BaseServer targetServer, DataMappingDefinition dmd) throws Exception {
        if (dmd.getAttachmentsOption() != 0) 
            return true;
        
        if (targetServer.getServerKind() == 1 &&
                AbstractAttachmentMigration.hasTargetColumns((ServiceNowServer) targetServer, dmd))
            return true;
            
        return false;
    }

    /**
     * Entries without an id are skipped; if two entries share an id, the later label wins.
     */
    public static Map<String, String> targetValueMap(RecordSet targetData) {
        Map<String, String> map = new HashMap<String, String>(targetData.size());
        
        for (RecordEntry entry : targetData.getEntries())
            if (entry.getEntryId() != null)
                map.put(entry.getEntryId(), entry.getLabel());
        
        return map;
    }
}
