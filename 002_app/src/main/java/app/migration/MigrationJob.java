/*
 * Holds the state shared by migration jobs: the target server, the resolved migration method and
 * mapping context, the bound record set, a status, and tallies of created, updated, skipped, error
 * and warning entries. The status moves from PENDING through IN_PROGRESS to COMPLETE, FAILED or
 * CANCELLED. Subclasses implement processBatch, which the caller repeats until it returns false,
 * and batchIterator, which exposes the entries of the latest call. start must be called first to
 * bind the records and clear the tallies, and the count and message methods read these fields to
 * report progress.
 */
package app.migration;

import app.convert.BaseServer;
import app.convert.TargetDescriptor;
import app.field.Form2;
import app.mapping.SettingsManager;
import app.model.ProcessResult;
import app.model.RecordEntry;
import app.model.RecordSet;

import java.util.Iterator;
import java.util.List;

/**
 * Base class for the data migration processes used to upload data to the target
 * server. MigrationJobs are enumerated by batch and iterated entry by entry by
 * concrete subclasses to provide in-progress information.
 *
 */
public abstract class MigrationJob
{

    protected enum JobStatus
    {
        PENDING,
        IN_PROGRESS,
        COMPLETE,
        FAILED,
        CANCELLED
    }

    protected JobStatus status = JobStatus.PENDING;
    /**
     * A negative limit means no limit; setLimit is the only method here that changes it.
     */
    protected int limit = -1;

    protected int batchSize;

    protected int errorCount = 0;
    protected int warningCount = 0;
    protected int skipCount = 0;
    protected int updateCount = 0;
    protected int createCount = 0;

    protected final BaseServer server;
    protected final Form2 form;
    protected final TargetDescriptor context;
    protected RecordSet entries;
    protected final BaseServer.MigrateMethod method;

    /**
     * The entry a subclass was applying when an exception stopped it.
     */
    protected RecordEntry lastEntry = null;

    public abstract boolean processBatch() throws Exception;

    public abstract Iterator<RecordEntry> batchIterator();

    /**
     * Construct a new MigrationJob
     *
     * @param tgtServer Server to migrate to
     * @param tgtForm Target Form to load to
     * @param tgtFieldList An optional list of target field names
     * @param batchSize Number of records processed per batch
     * @param settings SettingsManager to get migration strategy from if method
     * is DEFAULT
     * @param migMethod The migration strategy to use. If set to DEFAULT, the
     * MigrationStrategy is determined by SettingsManager.getMigrationMethod()
     * @throws Exception
     */
    public MigrationJob(BaseServer tgtServer, Form2 tgtForm, List<String> tgtFieldList, int batchSize, SettingsManager settings, BaseServer.MigrateMethod migMethod) throws Exception

    {
        this.server = tgtServer;
        this.form = tgtForm;
        this.batchSize = batchSize;

        if (migMethod == BaseServer.MigrateMethod.DEFAULT)
        {
            method = settings.getMigrationMethod();
        }
        else
        {
            method = migMethod;
        }

        // The mapping context is built with the method as resolved above, not with the raw
        // migMethod argument.
        context = server.createMigrationMapping(settings, method, form, tgtFieldList);
    }

    /**
     * Clears every tally and returns the job to PENDING so the same job can run a new record set;
     * the limit is kept. Subclasses extend this method to reset their own cursor or phase.
     */
    public void start(RecordSet tgtEntries) throws Exception
    {
        entries = tgtEntries;
        skipCount = 0;
        errorCount = 0;
        updateCount = 0;
        createCount = 0;
        warningCount = 0;
        status = JobStatus.PENDING;
    }

    public int getUpdateCount()
    {
        return updateCount;
    }

    public int getCreateCount()
    {
        return createCount;
    }

    public int getSkipCount()
    {
        return skipCount;
    }

    public int getErrorCount()
    {
        return errorCount;
    }

    public int getWarningCount()
    {
        return warningCount;
    }

    /**
     * Warnings are left out of this sum, since processed entries are counted only as created,
     * updated, skipped or errors.
     */
    public int getRemainingCount()
    {
        return entries.size() - (skipCount + updateCount + createCount + errorCount);
    }

    public int getProcessedCount()
    {
        return skipCount + updateCount + createCount + errorCount;
    }

    /**
     * True only when a non-negative limit has been met while entries remain. With 100 entries and
     * limit 40, processing 40 gives true, but once all 100 are processed it gives false.
     */
    public boolean isLimitReached()
    {
        return limit >= 0 && getProcessedCount() >= limit && getRemainingCount() > 0;
    }

    public void cancel()
    {
        status = JobStatus.CANCELLED;
    }

    public String getSummary()
    {
        return String.format("Created: %d, Updated: %d, Errors %d, Skipped: %d, Warnings: %s",
                createCount, updateCount, errorCount, skipCount, warningCount);
    }

    public String getStatusMessage()
    {
        String msg;

        switch (status)
        {

            case PENDING:
                msg = String.format("Migration of %d records Pending", entries.size());
                break;

            case IN_PROGRESS:
                msg = String.format("%d of %d records processed", getProcessedCount(), entries.size());
                break;

            case COMPLETE:
                // The unprocessed figure is the entry count minus the limit, so 100 entries with
                // limit 40 reports 60.
                if (isLimitReached())
                {
                    msg = String.format("Migration Limit of %s Reached. %s Unprocessed "
                            + "[%s]",
                            limit,
                            entries.size() - limit,
                            getSummary());
                }
                else
                {
                    msg = String.format("Migration Complete [%s]", getSummary());
                }
                break;

            case FAILED:
                msg = String.format("Failed after %d of %d records [%s]", getProcessedCount(), entries.size(), getSummary());
                break;

            case CANCELLED:
                msg = String.format("Cancelled after %d of %d records [%s]", getProcessedCount(), entries.size(), getSummary());
                break;

            default:
                msg = "Undefined";
        }

        return msg;
    }

    public boolean isFinished()
    {
        return status == JobStatus.COMPLETE
                || status == JobStatus.FAILED
                || status == JobStatus.CANCELLED;
    }

    public boolean isComplete()
    {
        return status == JobStatus.COMPLETE;
    }

    public boolean isFailed()
    {
        return status == JobStatus.FAILED;
    }

    public boolean isSuccessful()
    {
        return status == JobStatus.COMPLETE;
    }

    /**
     * Looks the entry up in the record set bound by start.
     */
    public ProcessResult findResult(String sourceID)
    {
        return entries.getEntry(sourceID).getResult();
    }

    public void setLimit(int max)
    {
        limit = max;
    }

    public RecordEntry getLastEntry()
    {
        return lastEntry;
    }

}
