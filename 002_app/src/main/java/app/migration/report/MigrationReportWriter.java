/*
 * Writes one CSV row per migrated entry to a per-execution report file, filtered by a report
 * level. The constructor resolves the path from the project and throws if the file already exists.
 * logRow drops rows below the current level and writes the rest under the five headers. statusText
 * turns validity values into the labels used in the Status column.
 */
package app.migration.report;

import app.connection.CsvWriter;

import app.mapping.Project2;

import app.model.ProcessResult;

import app.util.AppConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MigrationReportWriter extends CsvWriter
{
    private static final String[] HEADERS = new String[]{"Target ID","Source ID", "Result", "Status", "Message"};

    public enum ReportLevel
    {
        ERROR,
        ALL_FAILED,
        FAILED_AND_WARNING,
        ALL
    }
    /**
     * Defaults to ERROR, so until setLevel is called only errors are written.
     */
    private ReportLevel level = ReportLevel.ERROR;

    public MigrationReportWriter (Project2 project, String executionIdentifier, String dmdIdentifier) throws Exception
    {
        super(project.getDmdCsvPath(executionIdentifier,dmdIdentifier),false, true, HEADERS);
        File file = new File(this.filePath);
        if (file.exists())
            throw new Exception(String.format("Migration report file %s already exists and should not be overwritten", this.filePath));
        else
        {
            // Parent directories are created so the later write has somewhere to go. The empty
            // file created and then deleted leaves nothing on disk.
            if (!file.getParentFile().exists())
                file.getParentFile().mkdirs();
            file.createNewFile();
            file.delete();
        }
    }

    public void logRow(String sourceId, String targetId, ProcessResult.Validity status, ProcessResult.WriteState migrateStatus, String message) throws Exception
    {
        // Levels widen step by step. ERROR keeps only errors, ALL_FAILED adds skips and
        // duplicates, and FAILED_AND_WARNING adds warnings. ALL has no case here, so it writes
        // every row.
        switch (this.level)
        {
            case ERROR:
                if (status != ProcessResult.Validity.ERROR) return;
                break;
            case ALL_FAILED:
                if (status != ProcessResult.Validity.ERROR && status != ProcessResult.Validity.SKIP && status != ProcessResult.Validity.DUPLICATE) return;
                break;
            case FAILED_AND_WARNING:
                if (status != ProcessResult.Validity.ERROR && status != ProcessResult.Validity.SKIP && status != ProcessResult.Validity.WARNING&& status != ProcessResult.Validity.DUPLICATE) return;
                break;

        }
        // Columns follow HEADERS, so targetId goes first even though sourceId is the first
        // parameter. The Result text is looked up by the write state's ordinal.
        this.writeRow(new String[]{targetId, sourceId, AppConstants.STATUS_NAMES[migrateStatus.ordinal()],MigrationReportWriter.statusText(status), message});
    }

    public void setLevel(ReportLevel reportLevel)
    {
        this.level = reportLevel;
    }

    /**
     * SKIP and DUPLICATE share the label "Skip", and any value without a case returns "Unknown".
     */
    public static String statusText(ProcessResult.Validity status)
    {
        switch (status)
        {
            case ERROR: return "Error";
            case SKIP:
            case DUPLICATE:
                return "Skip";
            case WARNING: return "Warning";
            case VALID: return "Success";
        }
        return "Unknown";
    }

    /**
     * Returns the status labels in a fixed order, in which "Skip" appears twice, once from
     * DUPLICATE and once from SKIP.
     */
    public static List<String> writeHeaders()
    {
        List<String> statuses = new ArrayList<>();
        statuses.add(statusText(ProcessResult.Validity.DUPLICATE));
        statuses.add(statusText(ProcessResult.Validity.ERROR));
        statuses.add(statusText(ProcessResult.Validity.SKIP));
        statuses.add(statusText(ProcessResult.Validity.WARNING));
        statuses.add(statusText(ProcessResult.Validity.VALID));
        return statuses;
    }
}
