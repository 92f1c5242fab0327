/*
 * Migrates attachments in batches through a scripted web service on the target server, the step
 * create picks when source and target are the same instance. The service is created on the first
 * process call and its name cached; the target entries kept by setData are handed to an
 * AttachmentMigrator, and migrateBatch is called until the migrator's count reaches the number of
 * those entries. Image field lists for both forms are built once, in the constructor.
 */
package attachment.migrate;

import app.attachment.AttachmentMigrator;
import app.connection.Logger;
import app.convert.ConnectionException;
import app.convert.ScriptedWebServices;
import app.convert.ServiceNowServer;
import app.mapping.DataMappingDefinition;
import app.mapping.FieldMapping;
import app.mapping.SimpleMapping;
import app.migration.error.MigrationException;
import app.model.RecordEntry;
import app.model.RecordSet;
import java.util.ArrayList;
import java.util.List;
import migration.step.DataMigrateStep;

public class ScriptedAttachmentStep extends AttachmentStep {
    /**
     * Taken from the project's target server and used for the image checks on both forms in
     * buildImageList.
     */
    protected final ServiceNowServer server;
    /**
     * Null until the first process call; later calls reuse the cached name.
     */
    private String serviceName = null;
    private final AttachmentMigrator batchMigrator;
    /**
     * Holds only target entries that report isWritten; null after cleanUp until setData runs
     * again.
     */
    private List<RecordEntry> entries;
    /**
     * Holds the migrator's cumulative count, assigned rather than added to after each batch.
     */
    private int processedTotal = 0;
    private final String sourceUrl;
    private final String targetUrl;
    
    public ScriptedAttachmentStep(DataMigrateStep step, DataMappingDefinition dmd) throws Exception {
        super(step, dmd);
        
        this.sourceUrl = dmd.getSourceForm();
        this.targetUrl = dmd.getTargetForm();
        
        server = (ServiceNowServer) dmd.getProject().getTargetServer();
        // The flag is true for a positive attachments option; the two lists hold the comma-joined
        // source and target image field names.
        this.batchMigrator = new AttachmentMigrator(server, 
                dmd.getSourceForm(), dmd.getTargetForm(), 
                dmd.getAttachmentsOption() > 0, 
                buildImageList(true), 
                buildImageList(false));
    }
    
    /**
     * Keeps only the target entries that report isWritten, in a list presized to the full target
     * count.
     */
    @Override
    public void setData(RecordSet srcData, RecordSet tgtData) throws Exception {
        this.entries = new ArrayList<RecordEntry>(tgtData.size());
        
        for (RecordEntry entry : tgtData.getEntries())
            if (entry.isWritten())
                this.entries.add(entry);
    }
    
    @Override
    public boolean process() throws Exception {
        updateEntryProgress(0, "Migrating Attachments. This can take some time.");
        
        if (serviceName == null) {
            // create the attachment scripted web service
            serviceName = createWebService();
        }

        // begin must come before migrateBatch, and entries must already be set, so setData has to
        // run before process.
        batchMigrator.begin(serviceName, entries);
        processedTotal = 0;
        updateEntryProgress(0, "Migrating Attachments. This can take some time.");
        
        // Ends only when the migrator's count reaches the entry count; with no entries no batch is
        // sent. Example: 120 entries with batches reporting 50, 100 and 120 stop after the third
        // call.
        while (processedTotal < entries.size()) {
            
            checkCancelled();
            try {
                // The returned value replaces processedTotal, since migrateBatch also stores it
                // there and it is cumulative.
                processedTotal = migrateBatch();	// migrate batch already has retry
                updateEntryProgress(processedTotal, 
                        String.format("Migrating Attachments. [%d of %d completed]", 
                                processedTotal, entries.size()));
            } catch (Exception ex) {
                throw ex;
            }
        }
        
        return true;
    }
    
    @Override
    public double getProgressWeight() {
        return 1.0;
    }
    
    @Override
    protected MigrationException createError(MigrationException.ErrorLevel eType, String msg, String id, Throwable source) {
        return createDetailedError(eType, getStepName(), msg, sourceUrl, targetUrl, id, source);
    }
    
    @Override
    public String getStepName() {
        return "Attachment Migration";
    }
    
    /**
     * serviceName survives, so a later run skips creating the service again.
     */
    @Override
    protected void cleanUp() {
        batchMigrator.reset();
        entries = null;
    }
    
    /**
     * The fraction is entries completed over written entries, or 1 when there are none; 30 of 120
     * gives 0.25.
     */
    @Override
    public void updateEntryProgress(int entriesCompleted, String msg) {
        progress.setValue(entries.isEmpty() ? 1 : (double) entriesCompleted / entries.size());
        parentStep.updateProgress(msg);
    }
    
    /**
     * The current application scope is passed for both scope arguments. It loops until the service
     * call returns its name or handleConnectionError answers ABORT, which raises a FATAL error;
     * RETRY and any other answer try again, and only RETRY counts the attempt.
     */
    private String createWebService() throws Exception {
        int retryCount = 0;
        String currentApplicationScope = server.getCurrentApplicationScope();
        
        while (true) {
            try {
                return ScriptedWebServices.ensureMigrateAttachmentsWebService(server, currentApplicationScope, 
                    currentApplicationScope, this.projectDef.getAttachmentsOption() > 0);
            } catch (ConnectionException connectError) {
                switch (handleConnectionError(String.format("Connection Error while creating scripted web service [%s]",
                        "migrate_attachments"), connectError, retryCount)) {
                    case RETRY:
                        ++retryCount;
                        log(String.format("Error while creating the scripted web service [%s]. Retrying...%n[%s]", 
                                "migrate_attachments", connectError.getMessage()), 
                                Logger.Level.WARNING, 
                                false);
                        break;
                    case ABORT:
                        throw createError(MigrationException.ErrorLevel.FATAL, 
                                String.format("User Aborted: Failed to create the %s scripted web service after %d attempts%n%s", 
                                        "migrate_attachments", retryCount, connectError.getMessage()), 
                                null, connectError);
                    default:
                        break;
                }
            }
        }
    }
    
    /**
     * Writes the migrator's count into processedTotal as well as returning it. Connection errors
     * are retried as in createWebService; a FATAL abort error passes through unwrapped, while
     * other failures from the first attempt become MAPPING_LEVEL errors.
     */
    private int migrateBatch() throws Exception {
        int retryCount = 0;
        
        try {
            processedTotal = batchMigrator.migrateBatch();
        } catch (ConnectionException connectError) {
            log(String.format("Connection error while retrieving target attachment data. Retrying...%n[%s]", 
                    sourceUrl.toString(), targetUrl.toString(), connectError.getMessage()), 
                    Logger.Level.WARNING, 
                    false);
            
            while (true) {			
                try {					
                    processedTotal = batchMigrator.migrateBatch();
                    break;
                } catch (ConnectionException connectError2) {					
                    switch (handleConnectionError("Connection error while retrieving attachment file data", connectError2, retryCount)) {
                        case RETRY: 
                            ++retryCount;
                            log(String.format("Connection error while retrieving attachment file data. Retrying...%n[%s]", 
                                    sourceUrl.toString(), targetUrl.toString(), connectError2.getMessage()), 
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
                    String.format("Failure while migrating attachment data%n%s", e.getMessage()), null, e);
        }
        
        logger.logFormat(Logger.Level.DETAIL, "Attachment Data Migration [processed %d]", processedTotal);
        return processedTotal;
    }
    
    /**
     * Collects simple mappings whose source and target fields are both image fields on the same
     * server, joined by commas. Example: two such mappings with source fields photo and logo give
     * "photo,logo" for the source list; no such mapping gives an empty string.
     */
    private String buildImageList(boolean getSourceServerList) throws Exception {
        String imageList = "";
        
        for (FieldMapping mapping : projectDef.getFieldMappings().getMappingList()) {            
            if (mapping.getType() == FieldMapping.MappingType.Simple && 
                    server.isImageField(projectDef.getSourceForm(), ((SimpleMapping) mapping).getSourceField()) &&
                    server.isImageField(projectDef.getTargetForm(), mapping.getTargetField())) {
                
                if (!imageList.isEmpty())
                    imageList += ",";
                if (getSourceServerList)
                    imageList += ((SimpleMapping)mapping).getSourceField();
                else
                    imageList += mapping.getTargetField();
            }
        }
        
        return imageList;
    }
}
