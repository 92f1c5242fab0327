/*
 * Migrates a record set one entry at a time with applyEntry. Each processBatch call advances a
 * cursor through the list until batchSize entries have been sent, the end is reached, or a limit
 * stops it. Entries that are not successful are passed over without being sent, but their validity
 * is still tallied. batchStart and cursor bound the slice of entries the latest call passed, which
 * batchIterator returns.
 */
package app.migration;

import app.convert.BaseServer;
import app.convert.ConnectionException;
import app.field.Form2;
import app.mapping.SettingsManager;
import app.model.RecordEntry;
import app.model.RecordSet;

import java.util.Iterator;
import java.util.List;

public class RowMigrationJob extends MigrationJob
{

    /**
     * Index of the next entry to handle; batchStart holds where the latest call began.
     */
    protected int cursor = 0;
    protected int batchStart = 0;
    protected List<RecordEntry> entryList;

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
    public RowMigrationJob(BaseServer tgtServer, Form2 tgtForm, List<String> tgtFieldList, int batchSize, SettingsManager settings, BaseServer.MigrateMethod migMethod) throws Exception
    {
        super(tgtServer, tgtForm, tgtFieldList, batchSize, settings, migMethod);
    }

    @Override
    public void start(RecordSet tgtEntries) throws Exception
    {
        super.start(tgtEntries);
        entryList = tgtEntries.getEntryList();
        // Resetting the cursor lets the job run a new record set from its first entry.
        cursor = 0;

    }

    @Override
    public boolean processBatch() throws Exception
    {

        switch (status)
        {
            case PENDING:
                status = JobStatus.IN_PROGRESS;
                break;
            case CANCELLED:
            case FAILED:
            case COMPLETE:
                return false;
        }

        int batchCount = 0;
        batchStart = cursor;

        // Here the limit bounds the list index, so with limit 30 no entry past index 29 is
        // handled. Only entries actually sent count toward batchSize.
        for (int i = cursor; i < entryList.size()
                && (limit < 0 || i < limit)
                && batchCount < batchSize; i++)
        {

            RecordEntry entry = entryList.get(i);

            try
            {
                if (entry.isSuccessful())
                {
                    switch (server.applyEntry(method, context.targetName, entry, context.targetFields))
                    {
                        case CREATED:
                            createCount++;
                            break;
                        case UPDATED:
                            updateCount++;
                            break;

                    }
                    batchCount++;
                }
                cursor++;
            }
            catch (ConnectionException connectError)
            {
                // The cursor is not advanced and the status stays in progress, so the next call
                // starts again with this same entry.
                lastEntry = entry;
                throw connectError;
            }
            catch (Exception ex)
            {
                // The failing entry is stepped over and the job fails; it still falls inside the
                // slice returned by batchIterator.
                cursor++;
                batchCount++;
                status = JobStatus.FAILED;
                lastEntry = entry;

                throw ex;
            }

            // Validity is tallied for every entry reached, whether sent or not, and a warning can
            // add to a created or updated count.
            switch (entry.getValidity())
            {
                case WARNING:
                    warningCount++;
                    break;
                case SKIP:
                case DUPLICATE:
                    skipCount++;
                    break;
                case ERROR:
                    errorCount++;
                    break;
            }
        }

        if (cursor >= entryList.size() || isLimitReached())
        {
            status = JobStatus.COMPLETE;
        }

        return (status == JobStatus.IN_PROGRESS);
    }

    @Override
    public Iterator<RecordEntry> batchIterator()
    {
        // The slice covers every entry the latest call passed, including those not sent.
        return entryList.subList(batchStart, cursor).iterator();
    }

}
