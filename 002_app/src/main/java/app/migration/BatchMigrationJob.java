/*
 * Migrates a record set to the target server in phases, one step per processBatch call. A single
 * START pass tallies entries already marked as errors, skips or duplicates. UPDATE then sends
 * incomplete keyed entries through batchUpdate, CREATE sends incomplete unkeyed entries through
 * batchInsert, and FAIL_RETRY applies entries flagged for retry one at a time through applyEntry.
 * The shared cursor marks where the next scan begins; advancePhase moves it to the next matching
 * entry, and when the list is exhausted it resets the cursor to zero and steps to the next phase.
 * Update and insert batch sizes grow or shrink with how long each server call takes, and start
 * must be called before processBatch.
 */
package app.migration;

import app.connection.Logger;
import app.convert.BaseServer;
import app.convert.ConnectionException;
import app.field.Form2;
import app.mapping.SettingsManager;
import app.model.ProcessResult;
import app.model.RecordEntry;
import app.model.RecordSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class BatchMigrationJob extends MigrationJob
{

    /**
     * Floor for both adaptive batch sizes, the step by which adjustBatchSize moves them, and,
     * together with batchSize, the cap on each retry group.
     */
    private static final int MIN_BATCH_SIZE = 10;

    /**
     * advancePhase moves through these in declared order, and reaching COMPLETE ends the job.
     */
    private enum BatchPhase
    {
        START, UPDATE, CREATE, FAIL_RETRY, COMPLETE
    }

    private BatchPhase phase = null;
    /**
     * Entries of the current record set, in order; the cursor and every collector index into it.
     */
    private List<RecordEntry> entryList;
    /**
     * Index where the next collector scan starts; advancePhase resets it to zero whenever the
     * phase changes.
     */
    private int cursor;
    /**
     * Entries pulled out of update and insert batches because they were flagged for retry;
     * getStatusMessage reports this count.
     */
    private int abortedCount;
    /**
     * Entries of the latest call, after retryable and deferred entries have been removed;
     * batchIterator walks this list.
     */
    private List<RecordEntry> batch;
    /**
     * Progress through the UPDATE steps of one batch: pre-migration tasks, then the batch update,
     * then post-migration tasks. It is cleared only after all steps finish, so a
     * ConnectionException leaves it set and the next call skips the steps already counted.
     */
    private int taskStep = 0;
    /**
     * Results of createBatchTask, one slot per index below getBatchLimit, passed whole to each
     * fillBatchTask call.
     */
    private Object[] preTaskResults;

    /**
     * Time the latest server batch call began, read by adjustBatchSize.
     */
    private Date batchStart;

    /**
     * Current insert and update batch sizes; after each server call, each one is adjusted
     * separately.
     */
    private int createBatchSize;
    private int updateBatchSize;

    public BatchMigrationJob(BaseServer tgtServer, Form2 tgtForm, List<String> tgtFieldList, int maximumBatchSize, SettingsManager settings, BaseServer.MigrateMethod migMethod) throws Exception
    {
        super(tgtServer, tgtForm, tgtFieldList, maximumBatchSize, settings, migMethod);
        phase = BatchPhase.START;
        preTaskResults = new Object[tgtServer.getBatchLimit()];

        // Each size starts at a quarter of the maximum but never below MIN_BATCH_SIZE: a maximum
        // of 100 gives 25, and a maximum of 20 gives 10.
        createBatchSize = Integer.max(MIN_BATCH_SIZE, maximumBatchSize / 4);
        updateBatchSize = Integer.max(MIN_BATCH_SIZE, maximumBatchSize / 4);

    }

    @Override
    public void start(RecordSet tgtEntries) throws Exception
    {
        super.start(tgtEntries);
        entryList = tgtEntries.getEntryList();
        // Restarting puts the job back at the tally pass.
        phase = BatchPhase.START;
    }

    /**
     * Runs one step of the current phase and returns true while more calls are needed, false once
     * the job is complete, failed or cancelled. A ConnectionException rewinds the cursor to where
     * this call began and leaves the status unchanged, so the caller may call again. Any other
     * exception is logged and fails the job.
     */
    @Override
    public boolean processBatch() throws Exception
    {
        // A pending job becomes in progress on its first call; an in-progress job falls through
        // and runs.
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

        // Saved so that a ConnectionException can rewind the cursor.
        int batchStartIndex = cursor;

        try
        {
            switch (phase)
            {
                case START:
                    batch = collectStartBatch();
                    // Placing the cursor at the end makes advancePhase move straight to UPDATE, so
                    // the tally pass runs once per start.
                    cursor = entryList.size();
                    break;

                case UPDATE:
                    // A nonzero taskStep means an earlier call stopped partway through this batch,
                    // so the batch collected then is kept.
                    if (taskStep == 0)
                    {
                        batch = collectUpdateBatch();
                        if (batch.size() > 0)
                        {
                            server.getLogger().logFormat(Logger.Level.DETAIL, "Batch Update of %d Entries Started", batch.size());
                        }
                    }
                    if (batch.size() > 0)
                    {
                        // Pre-migration tasks run once per index below getBatchLimit, and the
                        // taskStep check skips indexes already finished. With a limit of 3, a
                        // resume at taskStep 2 runs only index 2.
                        for (int i = 0; i < server.getBatchLimit(); i++)
                        {
                            if (taskStep <= i)
                            {
                                preTaskResults[i] = server.createBatchTask(i, context.targetName, entryList, context.targetFields);
                                server.getLogger().logFormat(Logger.Level.DETAIL, "Pre-Migration Task %d Complete", i);
                                taskStep++;
                            }
                        }

                        // After the pre-tasks taskStep equals getBatchLimit, which lets the update
                        // run; once the update succeeds taskStep exceeds that value, so a resumed
                        // call skips it.
                        if (taskStep <= server.getBatchLimit())
                        {
                            batchStart = new Date();
                            server.batchUpdate(batch, context);
                            updateBatchSize = adjustBatchSize(batchStart, updateBatchSize);

                            // Retryable entries are counted as aborted and left for FAIL_RETRY.
                            // Deferred entries are dropped from the batch uncounted but stay in
                            // entryList. Only what remains is tallied and shown by batchIterator.
                            abortedCount += removeRetryable(batch);
                            removeDeferred(batch);
                            recordOutcomes(batch);
                            taskStep++;
                        }

                        // Post-task i runs while taskStep is at most getBatchLimit + 1 + i, so
                        // each post-task runs once even across resumed calls.
                        for (int i = 0; i < server.getTaskCount(); i++)
                        {
                            if (taskStep <= server.getBatchLimit() + 1 + i)
                            {
                                server.fillBatchTask(i, preTaskResults, context.targetName, entryList, context.targetFields);
                                server.getLogger().logFormat(Logger.Level.DETAIL, "Post-Migration Task %d Complete", i);
                                taskStep++;
                            }
                        }
                    }
                    // Cleared so that the next UPDATE call collects a fresh batch.
                    taskStep = 0;

                    break;

                case CREATE:
                    // Insert has no staged tasks and no deferred removal, so each CREATE call
                    // collects its batch anew from the cursor.
                    batch = collectCreateBatch();
                    if (batch.size() > 0)
                    {
                        server.getLogger().logFormat(Logger.Level.DETAIL, "Batch Insert of %d Entries Started", batch.size());
                        batchStart = new Date();
                        server.batchInsert(batch, context);
                        createBatchSize = adjustBatchSize(batchStart, createBatchSize);
                        abortedCount += removeRetryable(batch);
                        recordOutcomes(batch);
                    }

                    break;

                case FAIL_RETRY:
                    // Retries go one entry at a time through applyEntry, in groups of at most
                    // min(batchSize, MIN_BATCH_SIZE).
                    batch = collectRetryBatch();
                    if (batch.size() > 0)
                    {
                        server.getLogger().logFormat(Logger.Level.DETAIL, "Second Attempt of Update/Insert of %d Aborted Entries Started", batch.size());
                        retryEntries(batch);
                    }
                    break;

                default:
                    return false;

            }
        }
        catch (ConnectionException connectError)
        {
            // Rewinding lets the next call scan again from where this one began.
            cursor = batchStartIndex;
            throw connectError;
        }
        catch (Exception ex)
        {
            server.getLogger().logError(ex);
            status = JobStatus.FAILED;
            throw ex;
        }

        // A positive limit ends the job once created plus updated entries reach it, skipping any
        // remaining phases; skips and errors do not count toward it here.
        if (limit > 0 && updateCount + createCount >= limit)
        {
            phase = BatchPhase.COMPLETE;
        }
        else
        {
            advancePhase();
        }

        if (phase == BatchPhase.COMPLETE)
        {
            status = JobStatus.COMPLETE;
            return false;
        }
        else
        {
            return true;
        }
    }

    @Override
    public Iterator<RecordEntry> batchIterator()
    {
        return batch.iterator();
    }

    /**
     * Gathers up to updateBatchSize incomplete keyed entries from the cursor on, and also stops
     * when created plus updated plus collected entries would reach a set limit. With limit 50, 45
     * already done and size 25, it stops at 5. The entries chosen need not be adjacent in the
     * list.
     */
    private List<RecordEntry> collectUpdateBatch()
    {
        List<RecordEntry> l = new ArrayList<>(updateBatchSize);

        for (int i = cursor; i < entryList.size()
                && (limit < 0 || updateCount + createCount + l.size() < limit)
                && l.size() < updateBatchSize; i++)
        {

            RecordEntry entry = entryList.get(i);

            if (entry.isIncompleteKeyed())
            {
                l.add(entry);
            }
        }

        return l;
    }

    /**
     * Scans the whole list, ignoring the cursor. It tallies ERROR entries as errors and SKIP or
     * DUPLICATE entries as skips, and returns them so batchIterator reports them; entries with
     * other validities are neither counted nor returned.
     */
    private List<RecordEntry> collectStartBatch()
    {
        List<RecordEntry> l = new ArrayList<>();

        for (int i = 0; i < entryList.size(); i++)
        {
            RecordEntry entry = entryList.get(i);

            switch (entry.getValidity())
            {
                case ERROR:
                    errorCount++;
                    l.add(entry);
                    break;
                case SKIP:
                case DUPLICATE:
                    skipCount++;
                    l.add(entry);
                    break;
            }
        }

        return l;
    }

    /**
     * Uses the same bounds as collectUpdateBatch, but selects incomplete unkeyed entries and caps
     * the batch at createBatchSize.
     */
    private List<RecordEntry> collectCreateBatch()
    {
        List<RecordEntry> l = new ArrayList<>(createBatchSize);

        for (int i = cursor; i < entryList.size()
                && (limit < 0 || updateCount + createCount + l.size() < limit)
                && l.size() < createBatchSize; i++)
        {

            RecordEntry entry = entryList.get(i);

            if (entry.isIncompleteUnkeyed())
            {
                l.add(entry);
            }

        }

        return l;
    }

    /**
     * Caps each retry group at the smaller of batchSize and MIN_BATCH_SIZE, so a batchSize of 100
     * gives groups of 10.
     */
    private List<RecordEntry> collectRetryBatch()
    {
        List<RecordEntry> l = new ArrayList<>(batchSize);

        for (int i = cursor; i < entryList.size()
                && (limit < 0 || updateCount + createCount + l.size() < limit)
                && l.size() < Integer.min(batchSize, MIN_BATCH_SIZE); i++)
        {

            RecordEntry entry = entryList.get(i);

            if (entry.isFailRetry())
            {
                l.add(entry);
            }

        }

        return l;
    }

    /**
     * Applies each entry on its own, counts it as created or updated from the returned state, then
     * tallies its validity. Either kind of exception records the entry in lastEntry, but only a
     * non-connection exception fails the job. Entries handled before the throw keep their counts.
     */
    private void retryEntries(List<RecordEntry> retryList) throws Exception
    {
        for (RecordEntry entry : retryList)
        {
            try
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
            }
            catch (ConnectionException connectError)
            {
                lastEntry = entry;
                throw connectError;
            }
            catch (Exception ex)
            {
                status = JobStatus.FAILED;
                lastEntry = entry;

                throw ex;
            }
            // A warning is counted here on top of any created or updated count for the same entry.
            switch (entry.getValidity())
            {
                case SKIP:
                case DUPLICATE:
                    skipCount++;
                    break;
                case ERROR:
                    errorCount++;
                    break;
                case WARNING:
                    warningCount++;
                    break;
            }
        }

    }

    /**
     * Removes entries flagged for retry and returns how many were removed; processBatch adds that
     * number to abortedCount.
     */
    private int removeRetryable(List<RecordEntry> batchEntryList)
    {
        Iterator<RecordEntry> i = batchEntryList.iterator();
        int removeCount = 0;

        while (i.hasNext())
        {
            if (i.next().isFailRetry())
            {
                i.remove();
                removeCount++;
            }
        }
        return removeCount;
    }

    /**
     * Removes entries still incomplete after the batch update, so they are not tallied with this
     * batch.
     */
    private int removeDeferred(List<RecordEntry> batchEntryList)
    {
        Iterator<RecordEntry> i = batchEntryList.iterator();
        int removeCount = 0;

        while (i.hasNext())
        {
            if (i.next().isIncomplete())
            {
                i.remove();
                removeCount++;
            }
        }
        return removeCount;
    }

    @Override
    public String getStatusMessage()
    {
        // During update and insert, the message also notes how many entries were aborted and are
        // waiting for FAIL_RETRY.
        if ((phase == BatchPhase.UPDATE || phase == BatchPhase.CREATE) && (status == JobStatus.IN_PROGRESS) && abortedCount > 0)
        {
            return String.format("%s [%d aborted - will retry]", super.getStatusMessage(), abortedCount);
        }
        else
        {
            return super.getStatusMessage();
        }
    }

    /**
     * The parameter shadows the entryList field, so only the batch passed in is tallied. Created
     * and updated counts come from the server result, and an INCOMPLETE result is counted by
     * validity as a skip or an error. Warnings are counted for any state, so one entry may add to
     * two tallies.
     */
    private void recordOutcomes(List<RecordEntry> entryList)
    {
        for (RecordEntry entry : entryList)
        {
            switch (entry.getResult().getState())
            {

                case CREATED:
                    createCount++;
                    break;
                case UPDATED:
                    updateCount++;
                    break;

                case INCOMPLETE:
                    switch (entry.getValidity())
                    {
                        case SKIP:
                        case DUPLICATE:
                            skipCount++;
                            break;
                        case ERROR:
                            errorCount++;
                            break;
                    }
                    break;
            }

            if (entry.getValidity() == ProcessResult.Validity.WARNING)
            {
                warningCount++;
            }
        }
    }

    /**
     * First moves the cursor past entries the current phase does not select (in START, past
     * successful entries). If that runs off the end, it resets the cursor to zero and steps START,
     * UPDATE, CREATE and FAIL_RETRY on to the next phase, ending at COMPLETE. A phase therefore
     * keeps running while any entry from the cursor on still matches its selector.
     */
    private void advancePhase()
    {
        switch (phase)
        {
            case START:
                while (cursor < entryList.size() && entryList.get(cursor).isSuccessful())
                {

                    cursor++;
                }
                break;
            case UPDATE:
                while (cursor < entryList.size() && !entryList.get(cursor).isIncompleteKeyed())
                {
                    cursor++;
                }
                break;
            case CREATE:
                while (cursor < entryList.size() && !entryList.get(cursor).isIncompleteUnkeyed())
                {
                    cursor++;

                }
                break;
            case FAIL_RETRY:
                while (cursor < entryList.size() && !entryList.get(cursor).isFailRetry())
                {
                    cursor++;
                }
                break;
        }

        if (cursor >= entryList.size())
        {
            cursor = 0;
            switch (phase)
            {
                case START:
                    phase = BatchPhase.UPDATE;
                    break;
                case UPDATE:
                    phase = BatchPhase.CREATE;
                    break;
                case CREATE:
                    phase = BatchPhase.FAIL_RETRY;
                    break;
                case FAIL_RETRY:
                    phase = BatchPhase.COMPLETE;
                    break;
            }
        }
    }

    /**
     * Shrinks the size by MIN_BATCH_SIZE after a call longer than 40 seconds, down to
     * MIN_BATCH_SIZE. It grows the size by MIN_BATCH_SIZE after a call under 20 seconds, up to
     * batchSize, and keeps it otherwise. With batchSize 100, a size of 25 becomes 15 after a
     * 45-second call and 35 after a 5-second call.
     */
    int adjustBatchSize(Date batchStart, int currentBatchSize)
    {
        long miliSecondsElapsed = new Date().getTime() - batchStart.getTime();
        if (miliSecondsElapsed > 40000)
        {
            return Integer.max(MIN_BATCH_SIZE, currentBatchSize - MIN_BATCH_SIZE);
        }
        else
        {
            if (miliSecondsElapsed < 20000)
            {
                return Integer.min(batchSize, currentBatchSize + MIN_BATCH_SIZE);
            }
            else
            {
                return currentBatchSize;
            }
        }
    }

}
