/*
 * Drives the write phase of one mapping: the target record set is handed to a migration job, and
 * process runs that job batch by batch until it reports itself finished. After every batch the
 * entries just handled go into the job's ID mapping cache and into a map keyed by target id, and
 * progress is reported. Connection failures go through a retry-or-abort decision, while any other
 * failure ends the loop. Afterwards source values are applied, duplicate entries get target ids
 * from the cache, and the job's counts are added to the step's counters. setEntrySets must run
 * before process, because process reads the target set and relies on the job having been started.
 */
package migration.step;

import app.mapping.DataMappingDefinition;
import app.convert.BaseServer;
import app.convert.ConnectionException;
import app.field.Form2;
import app.config.MappingRecord;
import app.migration.BatchMigrationJob;
import app.migration.MigrationJob;
import app.migration.RowMigrationJob;
import app.migration.error.FatalMigrationException;
import app.migration.error.MappingTerminatedException;
import app.migration.error.MigrationException;
import app.idmapping.AbstractIdMapping;
import app.idmapping.FileIdMapping;
import app.idmapping.KeyMappingCache;
import app.model.RecordEntry;
import app.model.RecordSet;
import app.connection.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// This step creates or updates the target records
public class UpdateStep extends EntityStep {


    // progress costings
    public static final double batchFraction = 0.10;
    /**
     * Used by computeProgress: the step's weight is a tenth of the mapping count plus this base,
     * but never below ten.
     */
    public static final int baseEffort = 5;

    private RecordSet targetEntries;
    private RecordSet sourceEntries;

    public final Form2 targetForm;
    public final Form2 sourceForm;

    private final DataMappingDefinition stepConfig;
    public final DataMappingDefinition.BusinessHoursOption migrationMode;
    /**
     * Keyed by the target id of each handled entry and filled by recordMigratedEntries; it is set
     * to null by cleanUp.
     */
    private Map<String, MappingRecord> migratedRecords=null;
    private int effort = 0;
    private MigrationJob batchProcessor;
    /**
     * These counters are only ever increased, by adding the job's counts at the end of each
     * process call.
     */
    public int retriedCount =0;
    public int skippedCount =0;
    public int errorCount =0;
    public int warningCount =0;
    public int processedCount =0;

    public UpdateStep(DataMigrateStep context, DataMappingDefinition config, List<String> targetFieldNameList) throws Exception {
        super(context, MigrationStep.StepType.DATA_UPDATE, config);
        stepConfig = config;
        targetForm = config.getTargetFormObject();
        // The target form is checked before anything else is set up, so an unusable form fails the
        // constructor with a message built from the target server's token-substituted text.
        if (!targetServer.isValidForm(targetForm)) {
            throw new Exception(String.format(context.getContext().getTargetServer().substituteTokens("[#Form#] '%s' cannot be used as a target form."), config.getTargetForm()));
        }
        sourceForm = config.getSourceFormObject();
        migrationMode = config.getBusinessHours();
        // Example: 120 mappings give (int) 12.0 + 5 = 17, while 30 mappings give 3 + 5 = 8, which
        // the floor raises to 10.
        computeProgress(config.getFieldMappings().getMappingCount());

        // A batch-capable server gets a batch job sized by its write batch size; otherwise a row
        // job is built with the literal 10 in that same argument position.
        if (targetServer.isBatchCapable()) {
            batchProcessor = new BatchMigrationJob(targetServer, targetForm, targetFieldNameList, targetServer.getWriteBatchSize(), options, stepConfig.getMigrateMethod());
        } else {
            batchProcessor = new RowMigrationJob(targetServer, targetForm, targetFieldNameList, 10, options, stepConfig.getMigrateMethod());
        }

        migratedRecords = new HashMap<>(1000);
    }

    /**
     * Sets both the source and target entry set
     * @param src source entry set
     * @param tgt target entry set
     * @throws Exception if the migration job cannot be started
     */
    public void setEntrySets(RecordSet src, RecordSet tgt) throws Exception {
        // Both sets are stored before start is called, so they remain assigned even if starting
        // the job throws.
        this.targetEntries = tgt;
        this.sourceEntries = src;
        // hand the target entries to the migration job
        batchProcessor.start(tgt);
    }

    private void computeProgress( int targetFieldCount) {
        effort = Integer.max(10, (int) (targetFieldCount * batchFraction) + baseEffort);
    }
    @Override
    public double getProgressWeight() {
        return this.effort;
    }

    @Override
    public boolean process() throws Exception {
        // nothing for the Migrate step to do
        if (this.targetEntries.size() == 0) {
            updateProgress(0, "Migration Complete (no entries)");
            return true;
        }
        boolean businessHoursCheckOverridden;
        int retryCount;

        // When the execution context is enabled, the job gets a limit of 50; isLimitReached later
        // tells whether that limit stopped it.
        if (this.executionContext.enabled) {
            batchProcessor.setLimit(50);
        }

        Exception fatalException = null;
        AbstractIdMapping idCache = null;
        // If the cache cannot be fetched, the step fails right away as a mapping-level error,
        // before any batch runs or any counter changes. Both flags are set inside this try;
        // because the catch always throws, they are definitely assigned after it.
        try {
            // get the current ID mapping cache of this job
            idCache = this.idMappingCache.getCache(parentStep.job.getIdentifier());
            businessHoursCheckOverridden = false;
            retryCount = 0;
        } catch (Exception ex) {
            throw createError(MigrationException.ErrorLevel.MAPPING_LEVEL, String.format("Failed to retrieve ID Mapping Cache%n%s", ex.getMessage()), null, ex);
        }
        try {
            while (!batchProcessor.isFinished()) {
                // The business-hours check runs before every batch until it returns 2 once, and is
                // then skipped. It may also throw, which ends the loop through the outer catch.
                if (!businessHoursCheckOverridden && this.checkBusinessHours() == 2) {
                    businessHoursCheckOverridden = true;
                }
                checkCancelled();

                Exception batchException;
                try {
                    batchException = null;
                    batchProcessor.processBatch();
                    // Reset only after a successful batch, so retryCount counts consecutive
                    // failures only.
                    retryCount = 0;
                } catch (Exception ex) {
                    // handled after the processed entries have been recorded
                    batchException = ex;
                }
                // This runs even when the batch threw, so entries that were written before the
                // failure still reach the ID cache and the migrated-records map.
                recordMigratedEntries(batchProcessor.batchIterator(), idCache);
                this.updateEntryProgress(batchProcessor.getProcessedCount(), batchProcessor.getStatusMessage());

                if (batchException != null) {
                    // connection errors may be retried, any other error is fatal
                    if (batchException instanceof ConnectionException) {
                        // Incremented before the handler is called, so the first failure is passed
                        // as attempt 1.
                        retryCount++;
                        // RETRY logs a warning and lets the loop call processBatch again. ABORT
                        // throws a fatal error. Any other result leaves the switch without action,
                        // and the loop continues without counting a retry.
                        switch (this.handleConnectionError("Connection Error While Migrating Record", (ConnectionException) batchException, retryCount)) {
                            case RETRY:
                                this.retriedCount++;
                                if (batchProcessor.getLastEntry() == null) {
                                    this.log(String.format("Error while migrating batch. Retry [%d]...%n%s",
                                                    retryCount, batchException.getMessage()),
                                            Logger.Level.WARNING, false);
                                } else {
                                    this.log(String.format("Error while migrating source entry %s. Retry [%d]...%n%s",
                                                    batchProcessor.getLastEntry().getLabel(), retryCount, batchException.getMessage()),
                                            Logger.Level.WARNING, false);
                                }
                                break;
                            case ABORT:
                                throw createError(MigrationException.ErrorLevel.FATAL, String.format("User Aborted: Failed to create record on %s for source entry %s after %d attempts%n%s",
                                        targetForm.toString(), batchProcessor.getLastEntry() == null ? null : batchProcessor.getLastEntry().getLabel(), retryCount, batchException.getMessage()), null, (ConnectionException) batchException);
                        }
                    } else  {
                        // Non-connection errors leave the loop here and are caught just below.
                        throw batchException;
                    }
                }
            }
        } catch (Exception ex) {
            // Every failure from the loop, including abort errors and business-hours termination,
            // is held here so the bookkeeping below still runs.
            fatalException = ex;
        }

        // even if the batch processor aborts, some records might have been written to the target server, so update
        // the source entries and fill in the target ids of duplicate entries from the ID mapping cache.
        this.executionContext.getValueSetFactories().applySourceValues(this.parentStep.job.getIdentifier(), sourceEntries);
        updateIdCache(targetEntries, idCache);

        // The job's totals are added even when the loop failed, so partial runs still count.
        this.processedCount += batchProcessor.getProcessedCount();
        this.errorCount += batchProcessor.getErrorCount();
        this.warningCount += batchProcessor.getWarningCount();
        this.skippedCount += batchProcessor.getSkipCount();

        if (fatalException != null) {
            // a terminated mapping is not rethrown
            if (!(fatalException instanceof MappingTerminatedException)) {
                throw fatalException;
            }
        } else {
            if (batchProcessor.getErrorCount() > 0) {
                this.log(String.format("Errors occurred during migration of records to %s.", targetForm), Logger.Level.ERROR, false);
            } else if (batchProcessor.getWarningCount() > 0) {
                this.log(String.format("Warnings occurred during migration of records to %s.", targetForm), Logger.Level.WARNING, false);
            }
            // When the limit stopped the job, its status message is passed to the parent step with
            // the job identifier as a prefix.
            if (batchProcessor.isLimitReached()) {
                parentStep.setMessage(String.format("[%s] %s", parentStep.job.getIdentifier(), batchProcessor.getStatusMessage()));
            }
        }
        return true;
    }


    /**
     * Factory method to create exceptions relating to this object
     *
     * @param msg    Error message
     * @param eType  MigrationException.ErrorLevel (Mapping, Migration etc)
     * @param id     Source Entry Id
     * @param source Internal exception
     * @return MigrationException instance
     */
    @Override
    protected MigrationException createError(MigrationException.ErrorLevel eType, String msg, String id, Throwable source) {
        // Every error from this step carries the step name and both form names, so callers only
        // supply the level, message, id and cause.
        return createDetailedError(eType, getStepName(), msg, sourceForm.toString(), targetForm.toString(), id, source);
    }

    @Override
    public String getStepName() {
        return "Update";
    }

    public RecordSet getTargetEntries() {
        return targetEntries;
    }

    @Override
    public String toString() {
        return String.format("%s step [%s->%s]", getStepName(), sourceForm.toString(), targetForm.toString());
    }

    @Override
    protected void cleanUp() {
        // After this, getMigratedRecords returns null and process can no longer run.
        targetEntries = null;
        migratedRecords = null;
        batchProcessor = null;
    }

    /**
     * Checks whether the migration takes place during business hours and applies the configured business hours action
     *
     * @return 2 if the business hours restriction has been overridden by the user, otherwise -1
     * @throws Exception If a failure while checking business hours occurred
     */
    private int checkBusinessHours() throws Exception {
        boolean retry;

        // With business hours set to NONE, no check is made at all.
        if (migrationMode == DataMappingDefinition.BusinessHoursOption.NONE) {
            return -1;
        } else try {
            // The loop repeats only when the result is 1, which checks again whether business
            // hours are still active.
            do {
                retry = false;
                if (this.project.getBusinessHours().isActiveNow()) {
                    int result;

                    // A configured action maps straight to a result code. With no such action, the
                    // user is asked through a notice, and the index of the chosen answer becomes
                    // the result.
                    switch (this.options.getBusinessHoursAction()) {
                        case ABORT:
                            result = -1;
                            break;
                        case SKIP:
                            result = 0;
                            break;
                        case OVERRIDE:
                            result = 2;
                            break;
                        default:
                            this.executionContext.notices.setValue(this.executionContext.createNotice("Migration Within Business Hours Detected",
                                    String.format("Migration is being initiated during Business Hours. Migration of records to target '%s' are not permitted during business hours.\n\n How do you want to proceed?", targetForm.getName()), 7));
                            result = this.executionContext.notices.getValue().getIndex();
                    }
                    switch (result) {
                        case -1:
                            String msg = String.format("Abort initiated following attempt to migrate to target '%s' during Business Hours", targetForm.getName());
                            // After the abort the loop ends, since retry is still false, and the
                            // method returns -1.
                            this.executionContext.abort(msg);
                            break;
                        case 0:
                            this.log("Migration attempted during business hours", Logger.Level.ERROR, false);
                            throw new MappingTerminatedException("Migration attempted during business hours", getStepName(), targetForm.getName(), sourceForm.getName(), null);
                        // Any index other than -1 to 2 matches no case, so the loop ends and -1 is
                        // returned.
                        case 1:
                            retry = true;
                            break;
                        case 2:
                            this.log("Business Hours Restriction has been overridden by user.", Logger.Level.WARNING, false);
                            return 2;
                    }
                }
            } while (retry);
        } catch (FatalMigrationException | MappingTerminatedException ex) {
            // These two types pass through unchanged so process can tell termination apart from
            // other failures; everything else is wrapped with a business-hours message.
            throw ex;
        } catch (Exception ex) {
            throw new Exception(String.format("Failure during Business Hours Check\n%s", ex.getMessage()), ex);
        }
        return -1;
    }

    /**
     * Returns a read-only view backed by the live map, so it reflects later batches; it is null
     * once cleanUp has run.
     */
    public Map<String, MappingRecord> getMigratedRecords() {
        if (migratedRecords == null) {
            return null;
        }
        return Collections.unmodifiableMap(migratedRecords);
    }

    private void recordMigratedEntries(Iterator<RecordEntry> entryIterator, AbstractIdMapping idCache) {
        RecordEntry entry;
        MappingRecord mr;

        while (entryIterator.hasNext()) {
            entry = entryIterator.next();
            // The cache is only updated for entries that were written, have a label, and when a
            // cache exists.
            if (entry.isWritten()
                    && entry.getLabel() != null
                    && idCache != null) {
                try {
                    // save the mapping in the ID mapping cache
                    idCache.putEntry(entry.getLabel(), entry);
                } catch (Exception ex) {
                    String msg = String.format("entry %s was created/updated, but Id Mapping Cache could not be updated. " +
                                    "WARNING: This situation, if not rectified manually can lead to incorect references to this record or a duplicate entry being created on subsequent" +
                                    " runs of this project%n%s",
                            entry.getEntryId(), entry.getLabel(), ex.getMessage());
                    // A cache failure does not stop the batch: the entry is flagged with a warning
                    // and an entry-level error is logged.
                    entry.markWarning(ex.getMessage());
                    this.executionContext.getLog().logError(this.createError(MigrationException.ErrorLevel.ENTRY_LEVEL, msg, null, ex));
                }
            }
            // Every entry from the iterator, written or not, becomes a record with its result
            // state. It is stored only when its target is not null, and a later entry with the
            // same target replaces the earlier one.
            mr = new MappingRecord(entry.getLabel(), entry.getEntryId(), entry.getResult().getState());
            if (mr.getTarget() != null) {
                migratedRecords.put(mr.getTarget(), mr);
            }
        }
    }

    /**
     * A DEFAULT method in the step config falls back to the method set in the options; any other
     * value is used as it is.
     */
    private BaseServer.MigrateMethod resolveDefaultMode() {
        BaseServer.MigrateMethod method = this.stepConfig.getMigrateMethod();
        if (method == BaseServer.MigrateMethod.DEFAULT) {
            method = this.options.getMigrationMethod();
        }
        return method;
    }

    /**
     * The target-id backfill is chosen by cache type; a cache of any other type leaves the entries
     * unchanged.
     */
    private void updateIdCache(RecordSet entries, AbstractIdMapping idCache) {
        if (idCache == null) {
            return;
        }
        if (idCache instanceof KeyMappingCache) {
            updateIdCacheByKey(entries, (KeyMappingCache) idCache);
        } else if (idCache instanceof FileIdMapping) {
            updateIdCacheByFile(entries, (FileIdMapping) idCache);
        }
    }

    private void updateIdCacheByKey(RecordSet entries, KeyMappingCache idCache) {
        if (idCache == null) {
            return;
        }
        for (RecordEntry entry : entries.getEntries()) {
            // Only duplicates that have no entry id yet but do have a key are filled in, using a
            // key lookup called with true as its second argument.
            if (entry.isDuplicate() && entry.getEntryId() == null && entry.getKey() != null) {
                try {
                    entry.setEntryId(idCache.lookupTargetId(entry.getKey(), true));
                } catch (Throwable ex) {
                    // lookup failures are ignored
                }
            }
        }
    }

    private void updateIdCacheByFile(RecordSet entries, FileIdMapping idCache) {
        if (idCache == null) {
            return;
        }
        for (RecordEntry entry : entries.getEntries()) {
            // The same rule applies for a file-based cache, where the id comes from getTargetId.
            if (entry.isDuplicate() && entry.getEntryId() == null && entry.getKey() != null) {
                try {
                    entry.setEntryId(idCache.getTargetId(entry.getKey()));
                } catch (Throwable ex) {
                    // lookup failures are ignored
                }
            }
        }
    }
}
