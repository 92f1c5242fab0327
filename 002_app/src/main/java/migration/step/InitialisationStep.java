/*
 * Prepares an execution before migration. It connects the source and target servers, handles
 * target warnings and the application setting, loads both object caches and runs business-hours
 * checks. It then walks every data mapping definition and adds its follow-on steps to the
 * execution context. For each definition these may be a key or ID mapping cache step, a data
 * migrate step and a pair of deletion steps, ordered by the definition's delete timing.
 * Afterwards, optional field checks and a reference restriction check can each prompt the user and
 * end the step by returning false.
 */
package migration.step;

import app.mapping.DataMappingDefinition;
import app.mapping.DeleteOption;
import app.mapping.ProjectReference;
import app.mapping.ReferenceMapping;
import app.mapping.SettingsManager;
import app.convert.ApplicationServer;
import app.connection.Logger;
import app.connection.LogEntry;
import app.config.ExecutionTask;
import app.migrate.cache.CacheStep;
import app.migrate.cache.IdMappingStep;
import app.migrate.cache.KeyMappingStep;
import app.migration.error.FatalMigrationException;
import app.migration.error.MigrationException;
import app.util.AppConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * InitialisationStep is responsible for performing all of the actions necessary
 * to prepare the system to run the main Data Migrate Step.
 * - Both server connections and the object caches are initialised
 * - Project validation is performed (top level)
 * - On a DMD by DMD basis sub-steps are scheduled
 *   - The key mapping cache step is scheduled if necessary
 *   - Data migration and deletion sub-steps are scheduled
 */
public class InitialisationStep extends BaseStep {
    
    /**
     * Tags the step as INITIALISATION and uses the task's project as the step source. The base
     * constructor resolves the servers, caches and ID mapping cache from the task.
     */
    public InitialisationStep(ExecutionTask executionTask) throws Exception {
        super(executionTask, MigrationStep.StepType.INITIALISATION, executionTask.getProject());
    }
    
    /**
     * Runs in a fixed order: connections, then caches, then business-hours checks, then
     * per-definition scheduling, then the post checks. Connection, application, cache, project
     * validation and scheduling failures are thrown as fatal MigrationExceptions.
     */
    @Override
    public boolean execute() throws Exception {
        // This flag is never reassigned, so a normal finish returns true and every false outcome
        // comes from the early returns after the loop.
        boolean result = true;
        updateStatus("Initialisation Step Started...");
        
        // Check Connection
        if (!sourceServer.isConnected()) {
            // The source connection is opened only when not already connected, whereas the target
            // connection below is always initialised.
            try {
                sourceServer.initConnection(project.getSource());
            } catch (Exception ex) {
                throw createDetailedError(
                        MigrationException.ErrorLevel.FATAL,
                        getStepName(),
                        String.format("Failed to connect to Source Server%n%s",ex.getMessage()),
                        null, null, null, ex
                );
            }
        }
        logProgress(0.1,"Source Server Connected",Logger.Level.INFO,true);
        // Cancellation is polled between each setup phase so a cancel request stops the step
        // before the next connection or cache load starts.
        checkCancelled();
        
        boolean retry = true;
        try {
            targetServer.initConnection(project.getTarget());
        } catch (Exception ex) {
            throw createDetailedError(
                    MigrationException.ErrorLevel.FATAL,
                    getStepName(),
                    String.format("Failed to connect to Target Server%n%s",ex.getMessage()),
                    null, null, null, ex
            );
        }
        // Repeats while the target reports a search-syntax warning. An empty string means no
        // warning and ends the loop at once. A terminate response requests an abort and a proceed
        // response continues. Any other response re-reads the warning and prompts again.
        while (retry) {
            String warnMsg = targetServer.getSearchSyntax();
            if (!warnMsg.isEmpty()) {
                warnAndContinue(warnMsg);
                executionContext.notices.setValue(executionContext.createNotice(
                    "Target Server Warning",
                    String.format("%s\n\nHow do you want to proceed?", warnMsg),
                    11));

                // The user's choice is read back from the notices property straight after the
                // notice is set, and compared with the MigrationStep response constants.
                int r = executionContext.notices.getValue().getIndex();
                switch (r) {
                    case RESPONSE_TERMINATE: // Abort
                        String msg = String.format("Execution Terminated");
                        retry = false;
                        executionContext.abort(msg);
                        break;
                    case RESPONSE_PROCEED:
                        retry = false;
                }
            } else {
                retry = false;
            }
        }
        
        // Prompt to warn about possible external interference in the application setting
        if (!options.getApplicationScope().equals("{default}") && targetServer.hasApplicationScopes()) {
            String warnMsg = String.format("Note that the User Preferences 'Application' setting is shared " +
                            "between all sessions for the '%s' user. Therfore ANY sessions opened for this user " +
                            "during execution will use the '%s' Application. Also, if any external change is made " +
                            "to this setting during execution, the sucessful execution of the project may be affected. " +
                            "The setting will revert to its original value once execution has completed (or been cancelled).\n\n" +
                            "You are advised to ensure that no other users are connecting with the '%s' user id during execution.",
                            project.getTarget().getUser(), 
                            options.getApplicationScope(),
                            project.getTarget().getUser());
            executionContext.notices.setValue(executionContext.createNotice(
                    "Target Server Warning - Application Setting",
                    String.format("%s\n\nDo you want to continue with Execution?", warnMsg),
                    6));
            int r = executionContext.notices.getValue().getIndex();
            switch (r) {
                case RESPONSE_TERMINATE: // Abort
                    String msg = String.format("Execution Terminated");
                    retry = false;
                    executionContext.abort(msg);
                    break;
                }
            // End Target Server warning
        }
        
        logProgress(0.2,"Target Server Connected",Logger.Level.INFO,true);
        checkCancelled();

        try {
            
            // The cast to ApplicationServer is reached only when hasApplicationScopes returned
            // true, because the && short-circuits. The log and pause happen only when
            // changeApplication reports true.
            if (targetServer.hasApplicationScopes() && ((ApplicationServer) targetServer).changeApplication(options.getApplicationScope())) {
                logProgress(0.2,String.format("Target Server Application set to %s", options.getApplicationScope()),Logger.Level.INFO,true);
                Thread.sleep(2000);
            }
            
        } catch (Exception ex) {
            throw createDetailedError(
                    MigrationException.ErrorLevel.FATAL,
                    this.stepType.name().replace("_", " "),
                    String.format("Failed to set Target Server Application%n%s",ex.getMessage()),
                    null, null, null, ex
            );
        }
        
        if (executionContext.getProject().getSchemaDifference() != 3) {
            sourceServer.setRetrieveAttachments(false);
        }
        checkCancelled();
        
        // Build the Source Form Cache
        try {
            // Both caches must load before scheduling, since the steps built in the loop below are
            // created after this point. A load failure is rethrown as a fatal error.
            sourceObjectCache.load(project.getSource(), false);
        } catch (Exception ex) {
            throw createDetailedError(
                    MigrationException.ErrorLevel.FATAL,
                    this.stepType.name().replace("_", " "),
                    String.format("Failed to initialise Source Object Cache%n%s",ex.getMessage()),
                    null, null, null, ex
            );
        }
        logProgress(0.3,"Source Server Cache Initialised",Logger.Level.INFO,true);
        checkCancelled();
        
        // Build the Target Form Cache
        try {
            targetObjectCache.load(project.getTarget(), false);
        } catch (Exception ex) {
            throw createDetailedError(
                    MigrationException.ErrorLevel.FATAL,
                    this.stepType.name().replace("_", " "),
                    String.format("Failed to initialise Target Object Cache%n%s",ex.getMessage()),
                    null, null, null, ex
            );
        }
        logProgress(0.5,"Target Server Cache Initialised",Logger.Level.INFO,true);
        
        // Top level project validation
        try {
            // Project-level business-hours validation runs first and any exception it throws
            // becomes a fatal error carrying only its message.
            project.checkBusinessHours();
        } catch (Exception ex) {
            throw createDetailedError(
                    MigrationException.ErrorLevel.FATAL,
                    this.stepType.name().replace("_", " "),
                    String.format(ex.getMessage()),
                    null, null, null, ex
        );
        }
        logProgress(0.5,"Top Level Project Validation Completed",Logger.Level.DETAIL,true);
        
        // The interactive business-hours prompt is skipped entirely under OVERRIDE. The method
        // also rechecks OVERRIDE itself, and signals an abort through the execution context rather
        // than by throwing.
        if (options.getBusinessHoursAction() != SettingsManager.BusinessHoursAction.OVERRIDE) {
            checkBusinessHours();
        }
        
        // index or "progress ID"
        int dmdCount = project.getDmdList().size();
        CacheStep cacheStep;
        DeletionCandidateStep deletionCandidateStep;
        TargetDeletionStep targetDeletionStep;
        DataMigrateStep migrateStep;
        
        for (DataMappingDefinition dmd : project.getDmdList()) {
            // The step references are reset on each pass so nothing built for a previous
            // definition is added again.
            cacheStep = null;
            deletionCandidateStep = null;
            targetDeletionStep = null;
            migrateStep = null;
            try {
                checkCancelled();
                // The key mapping cache is required if the mapping is enabled, or if an
                // enabled mapping refers to it through a reference mapping
                boolean enabled = dmd.isEnabled();
                boolean keyMappingCacheRequired = false;

                // A disabled definition still needs its key mapping cache when any reference
                // mapping found by findReferences belongs to an enabled form definition. The first
                // such match is enough.
                if (!enabled) {
                    List<ProjectReference> rList = new ArrayList<>();
                    project.findReferences(dmd, "", rList, true);
                    for (ProjectReference r : rList) {                    
                        if (r.project instanceof ReferenceMapping && ((ReferenceMapping)r.project).getFieldDef().getFormDefinition().isEnabled()) {
                            keyMappingCacheRequired = true;
                            break;
                        }
                    }
                } else {
                    keyMappingCacheRequired = true;                    
                }
                
                // Built before the deletion steps because DeletionCandidateStep takes
                // migrateStep.getMappings(). The shared enabled condition guarantees it is
                // non-null there.
                if (enabled) {
                    migrateStep = new DataMigrateStep(executionContext, dmd);
                }
                if (keyMappingCacheRequired) {
                    // Mappings key types get a KeyMappingStep capped at AppConstants.MAX_ROWS, and
                    // RecordID gets an IdMappingStep. Any other type leaves cacheStep null and
                    // adds no cache step.
                    switch(dmd.getKeyMappingType()) {
                        case Mappings:
                            cacheStep = new KeyMappingStep(executionContext, dmd, AppConstants.MAX_ROWS);
                            break;
                        case RecordID:
                            cacheStep = new IdMappingStep(executionContext, dmd);
                            break;
                        default:
                    }
                }
                if (enabled) {
                    // Deletion steps are created only for enabled definitions whose delete mode is
                    // not NONE and whose target server kind is 0. TargetDeletionStep is fed the
                    // candidate step's target count and candidate list.
                    if (dmd.getDeleteOptions().getDeleteOption() != DeleteOption.DeleteMode.NONE && 
                        targetServer.getServerKind() == 0) {
                        deletionCandidateStep = new DeletionCandidateStep(executionContext, dmd, migrateStep.getMappings());
                        targetDeletionStep = new TargetDeletionStep(
                                executionContext,
                                dmd,
                                deletionCandidateStep.getTargetCount(),
                                deletionCandidateStep.getDeletionCandidates());
                    } else {
                        deletionCandidateStep = null;
                        targetDeletionStep = null;
                    }
                }
                
                // For each definition the cache step, when present, is added before its deletion
                // and migrate steps.
                if (cacheStep != null) {
                    executionContext.addStep(cacheStep);
                }
                if (enabled) {
                    if (deletionCandidateStep != null && targetDeletionStep != null) {
                        // With BEFORE_MIGRATION the candidate and deletion steps are added ahead
                        // of the migrate step; any other timing adds them after it. The candidate
                        // step always precedes the deletion step.
                        if (dmd.getDeleteOptions().getTiming() == DeleteOption.DeleteTiming.BEFORE_MIGRATION) {
                            executionContext.addStep(deletionCandidateStep);
                            executionContext.addStep(targetDeletionStep);
                            executionContext.addStep(migrateStep);
                        } else {
                            executionContext.addStep(migrateStep);
                            executionContext.addStep(deletionCandidateStep);
                            executionContext.addStep(targetDeletionStep);                            
                        }
                    } else {
                        executionContext.addStep(migrateStep);
                    }
                }
                if (enabled) {
                    // Enabled and cache-only definitions log to the wider log (toFileLogOnly
                    // false). A disabled definition with no cache requirement logs to the file log
                    // only.
                    logProgress( 0.5 + 0.5 * dmd.getOrder() / dmdCount,
                            String.format("Initialisation %d of %d [%s] Completed", dmd.getOrder(), dmdCount, dmd.getIdentifier()),
                            Logger.Level.INFO,false);
                } else {
                    if (keyMappingCacheRequired) {
                        logProgress(0.5 + 0.5 * dmd.getOrder() / dmdCount,
                                String.format("Initialisation %d of %d [%s] Disabled [Key Mapping Cache Initialised]",
                                    dmd.getOrder(),
                                    dmdCount,
                                    dmd.getIdentifier()), Logger.Level.INFO, false);
                    } else {
                        logProgress(0.5 + 0.5 * dmd.getOrder() / dmdCount,
                                String.format("Initialisation %d of %d [%s] Disabled",
                                    dmd.getOrder(),
                                    dmdCount,
                                    dmd.getIdentifier()), Logger.Level.INFO, true);
                    }
                }
            } catch (FatalMigrationException ex) {
                // A fatal error from building the steps is rewrapped through createError so it
                // carries the Initialisation step name.
                throw createError(MigrationException.ErrorLevel.FATAL, ex.getMessage(), null, ex);
            } catch (InterruptedException interrupt) {
                // Cancellation is rethrown unchanged so it is not turned into a fatal error by the
                // catch-all below.
                throw interrupt;
            } catch (Exception ex) {
                // Any other failure becomes fatal, with the definition identifier prefixed to the
                // message, for example "[id] message".
                FatalMigrationException fatalException = new FatalMigrationException(getStepName(),
                    String.format("[%s] %s", dmd.getIdentifier(), ex.getMessage()), ex);
                throw fatalException;
            }
        }
        // The unmapped and missing field checks run only when enabled in the options, while the
        // reference restriction check always runs. The first user refusal skips the step with a
        // warning and returns false.
        if (this.options.isUnmappedTargetFieldCheck()) {
            if (!checkUnmappedTargetFields()) {
                skipWithWarning("Initialisation Step Cancelled");
                return false;
            }
        }
        if (this.options.isMissingTargetFieldCheck()) {
            if (!checkMissingTargetFields()) {
                skipWithWarning("Initialisation Step Cancelled");
                return false;
            }
        }
        // Check for Any keys being used in reference mappings that will not accurately find the target
        // because the key has been mapped, but is not used during main migration.
        if (!checkReferenceRestrictions()) {
            skipWithWarning("Initialisation Step Cancelled");
            return false;
        }

        complete("### Initialisation Step Complete");
        return result;
    }
    
    /**
     * The step's weight equals the number of data mapping definitions.
     */
    @Override
    public double stepWeight() {
        return project.getDmdList().size();
    }
    
    /**
     * Always builds the error under the step name "Initialisation", with no source or target form,
     * letting createDetailedError choose the exception class from eType.
     */
    @Override
    protected MigrationException createError(MigrationException.ErrorLevel eType, String msg, String id, Throwable source) {
        return createDetailedError(eType,"Initialisation", msg, null, null, id, source);
    }
    
    @Override
    public String getStepName() {
        return "Initialisation";
    }

    @Override
    protected void cleanUp() {
        // Do Nothing...
    }
    
    /**
     * Returns false on every path. The prompt appears only when OVERRIDE is not set, the project
     * has business-hour restrictions and those hours are active now. Any failure is rethrown with
     * a "Failure during Business Hours Check" prefix.
     */
    private boolean checkBusinessHours() throws Exception {
        try {
            
            if (options.getBusinessHoursAction() == SettingsManager.BusinessHoursAction.OVERRIDE || 
                !project.hasBusinessHourRestrictions() ||
                !project.getBusinessHours().isActiveNow()) {
                return false;
            }
            executionContext.notices.setValue(executionContext.createNotice(
                    "Migration Within Business Hours Detected",
                    "The Migration is being initiated during Business Hours, and at least one Mapping has been defined to restrict migrations to Non-Business Hours.\n\n  Please Confirm you want to continue",
                    6));
            // An index of -1 equals RESPONSE_TERMINATE and triggers the abort. Any other response
            // continues silently.
            if (executionContext.notices.getValue().getIndex() == -1) {
                executionContext.abort( "Abort initiated following an attempt to migrate during business hours...");
                return false;
            }
            
            return false;
        } catch (Exception ex) {
            throw new Exception(String.format("Failure during Business Hours Check\n%s",ex.getMessage()),ex);
        }
    }

    /**
     * Checks for fields that exist on the source server but not on the target
     * and prompts whether to proceed.
     * @return false if the user aborted the execution
     */
    private boolean checkMissingTargetFields() {
        // Lists at most 5 forms and 3 fields per form. An empty message means nothing to report
        // and no prompt.
        String str = buildMissingFieldsMessage(5, 3);
        if (!str.isEmpty()) {
            // Report a missing field issue and prompt for proceed or cancel of execution
            executionContext.notices.setValue(executionContext.createNotice(
                    "Missing Target Fields Detected",
                    str,
                    6));
            // Index -1 aborts; any other response proceeds and the override is logged as a
            // warning.
            if (executionContext.notices.getValue().getIndex() == -1) {
                executionContext.abort( "Abort initiated following failure of missing fields check...");
                return false;
            } else {
                logger.logMessage("Missing Target Fields Warning has been overridden by user.", Logger.Level.WARNING);
            }
        }
        return true;
    }

    private boolean checkReferenceRestrictions() {
        // Lists at most 10 restriction warnings, and an empty result skips the prompt.
        String warningStr = buildRestrictedKeyMessage(10);
        if (!warningStr.isEmpty()) {
            // Report the restrictions and prompt for proceed or cancel of execution
            executionContext.notices.setValue(executionContext.createNotice(
                    "Reference Mapping Restrictions Detected",
                    warningStr,
                    6));
            if (executionContext.notices.getValue().getIndex() == -1) {
                executionContext.abort( "Abort initiated following Reference Mapping Restrictions Warning...");
                return false;
            } else {
                logger.logMessage("Reference Mapping Restrictions Warning has been overridden by user.", Logger.Level.WARNING);
            }
        }
        return true;
    }

    private boolean checkUnmappedTargetFields() {
        // Uses the same 5-form and 3-field limits as the missing field check, and the same -1
        // abort rule.
        String str = buildUnmappedFieldsMessage(5, 3);
        if (!str.isEmpty()) {
            // Let user know that fields exist that are not mapped
            executionContext.notices.setValue(executionContext.createNotice(
                    "Unmapped Target Fields Detected",
                    str,
                    6));
            if (executionContext.notices.getValue().getIndex() == -1) {
                executionContext.abort( "Abort initiated following detection of unmapped fields...");
                return false;
            } else {
                logger.logMessage("Unmapped Target Fields Warning has been overridden by user.", Logger.Level.WARNING);
            }
        }
        return true;
    }
    
    /**
     * Returns an empty string unless the connection types match and there is at least one
     * filterable definition.
     */
    private String buildMissingFieldsMessage(int maxFormsFound, int maxFieldsPerForm) {
        if (project.hasMatchingConnectionTypes()) {
            List<DataMappingDefinition> dmdList = project.getFilterableDmds();
            if (!dmdList.isEmpty()) {
                StringBuilder str = new StringBuilder(50 * dmdList.size());
                int frmCount = 0;
                for(DataMappingDefinition dmd: dmdList) {
                    try {
                        List<String> fl = dmd.getUnmatchedSourceFields();
                        // Forms with no missing fields are not counted. Beyond the per-form limit
                        // a summary line is added, so 5 fields with a limit of 3 list 3 names and
                        // then "2 additional missing target fields found...".
                        if (fl.size() > 0) {
                            if (frmCount < maxFormsFound) {
                                str.append(String.format(String.format("%s:\n", dmd.getTargetForm())));
                                int fldCount = 0;
                                for (String fld: fl) {
                                    if (fldCount >= maxFieldsPerForm) {
                                        str
                                                .append(String.format(
                                                        "\t%d additional missing target field%s found...\n",
                                                        fl.size() - maxFieldsPerForm,
                                                        fl.size() - maxFieldsPerForm > 1 ? "s" : ""));
                                        break;
                                    }
                                    fldCount++;
                                    str.append('\t').append(fld).append('\n');
                                }
                            }
                            // Counted even when the form is past the limit, so the check below can
                            // detect overflow.
                            frmCount++;
                        }
                    } catch (Exception ex) {
                        // A failing definition adds an error line naming its target form but does
                        // not raise frmCount.
                        str.append( "\t## Error while checking for missing fields [")
                                .append(dmd.getTargetForm())
                                .append("]\n");
                    }
                    // Stops as soon as one form beyond the limit is found. With a limit of 5 this
                    // happens when frmCount reaches 6, so the appended count is 1.
                    if (frmCount > maxFormsFound) {
                        str.append(String.format(
                                "%d additional form%s found with unmapped target fields...\n",
                                frmCount-maxFormsFound,
                                frmCount-maxFormsFound > 1 ? "s" : ""));
                        break;
                    }
                }
                // The header and closing question are added only when something was written, so an
                // empty builder returns an empty string.
                if (str.length()>0) {
                    str.insert(0, "The Following Fields exist on the source server, but not on the target\n\n");
                    str.append("\nPlease confirm you want to continue.");
                }
                return str.toString();
            }
        }
        return "";
    }
    
    /**
     * Same structure and limits as buildMissingFieldsMessage, but lists the fields returned by
     * getAvailableTargetFields(true) under a "not mapped" header.
     */
    private String buildUnmappedFieldsMessage(int maxFormsFound, int maxFieldsPerForm) {
        if (project.hasMatchingConnectionTypes()) {
            List<DataMappingDefinition> dmdList = project.getFilterableDmds();
            if (!dmdList.isEmpty()) {
                StringBuilder str = new StringBuilder(50 * dmdList.size());
                int frmCount = 0;
                for(DataMappingDefinition dmd: dmdList) {
                    try {
                        List<String> fl = dmd.getAvailableTargetFields(true);
                        if (fl.size() > 0) {
                            if (frmCount < maxFormsFound) {
                                str.append(String.format(String.format("%s:\n", dmd.getTargetForm())));
                                int fldCount = 0;
                                for (String fld: fl) {
                                    if (fldCount >= maxFieldsPerForm) {
                                        str
                                                .append(String.format(
                                                        "\t%d additional unmapped target field%s found...\n",
                                                        fl.size() - maxFieldsPerForm,
                                                        fl.size() - maxFieldsPerForm > 1 ? "s" : ""));
                                        break;
                                    }
                                    fldCount++;
                                    str.append('\t').append(fld).append('\n');
                                }
                            }
                            frmCount++;
                        }
                    } catch (Exception ex) {
                        str.append( "\t## Error while checking for unmapped fields [")
                                .append(dmd.getTargetForm())
                                .append("]\n");
                    }
                    if (frmCount > maxFormsFound) {
                        str.append(String.format(
                                "%d additional form%s found with unmapped target fields...\n",
                                frmCount-maxFormsFound,
                                frmCount-maxFormsFound > 1 ? "s" : ""));
                        break;
                    }
                }
                if (str.length()>0) {
                    str.insert(0, "The Following Target Server fields are not mapped\n\n");
                    str.append("\nPlease confirm you want to continue.");
                }
                return str.toString();
            }
        }
        return "";
    }
    
    private String buildRestrictedKeyMessage(int maxNumber) {
        List<LogEntry> warnings = new ArrayList<>();
        // Collects warnings from every definition, enabled or not, into one shared list.
        project.getDmdList().forEach((DataMappingDefinition dmd) -> {
            dmd.checkMappings("", warnings);
        });
        if (warnings.size() > 0) {
            StringBuilder str = new StringBuilder(1000);
            str.append("Key mapping(s) have been identified that have restricted use in the reference\n");
            str.append("mappings that use them. If, during migration, an attempt is made to identify \n");
            str.append("a target record that has NOT been migrated earlier in this execution, the \n");
            str.append("reference mapping will be unable to look up the target value and the 'No Match' action will be followed.\n");
            str.append("The Key mappings and the reason(s) for this restriction are given below:\n\n");
            // Only the first maxNumber warnings are listed. With 12 warnings and a limit of 10,
            // two are summarised as "2 additional warnings...", and exactly one extra gives the
            // singular form.
            warnings.stream().limit(maxNumber).forEach((warning) -> {
                str.append("  - ").append(warning.getMessage()).append("\n");
            });
            if (warnings.size() > maxNumber) {
                str.append(warnings.size() - maxNumber).append(" additional warning")
                    .append(warnings.size() - maxNumber == 1 ? "" : "s").append("...\n");
            }
            str.append("\nPlease confirm you want to continue.");
            return str.toString();
        }
        return "";
    }

}
