/*
 * Runs one migration as a JavaFX background task. The constructor reloads the design-time project
 * into a separate execution project, opens its log and copies the variable values. It also builds
 * the id-mapping, record-mapper and value-set caches that steps reach through the getters. Callers
 * must call initialise and queue steps with addStep or insertStep before the task runs. call runs
 * the initialisation step, then each queued step in list order, releasing caches of earlier
 * mappings when the source mapping changes. It ends through closeExecution, which closes caches,
 * servers, report writers and the log.
 */
package app.config;

import app.connection.LogEntry;
import app.connection.Logger;
import app.convert.ApplicationServer;
import app.convert.BaseServer;
import app.field.FormCache;
import app.mapping.DataMappingDefinition;
import app.mapping.Project2;
import app.mapping.SettingsManager;
import app.mapping.VariableList;
import app.mapping.VariableProperty;
import app.migration.error.FatalMigrationException;
import app.migration.error.MappingTerminatedException;
import app.migration.report.MigrationReportWriter;
import migration.step.BaseStep;
import migration.step.InitialisationStep;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;

public class ExecutionTask extends Task {
    private final Project2 project;
    private final BaseServer sourceServer;
    private final BaseServer targetServer;
    private final FormCache sourceCache;
    private final FormCache targetCache;
    private final List<BaseStep> steps;
    /**
     * Set only by initialise; call and refreshProgress both dereference it, so initialise has to
     * run before either.
     */
    private InitialisationStep initialisationStep;
    private final IdMappingManager idMappings;
    private final RecordMapperCache transformFactory;
    private final ValueSetFactories valueSetFactories;
    private final String executionId;
    /**
     * Holds the last log entry published by logMessage or logException; other code reads it
     * through errorProperty, which exposes it read-only.
     */
    private final ReadOnlyObjectWrapper<LogEntry> error;
    public final boolean enabled;

    private final Logger log;
    private final String logFilePath;

    /**
     * Keyed by variable name and filled once in the constructor.
     */
    private final Map<String, VariableProperty> variables;

    /**
     * Filled lazily per mapping identifier by getReportWriter; closeExecution closes every writer
     * held here.
     */
    private final Map<String, MigrationReportWriter> reportWriters;

    /**
     * Observable slots for posting a Notice or a FormResult; listeners on these properties see
     * each new value set on them.
     */
    public final SimpleObjectProperty<Notice> notices = new SimpleObjectProperty<>();
    public final SimpleObjectProperty<FormResult> formResults = new SimpleObjectProperty<>();


    /**
     * Order matters here: the project and its settings give the log path, the log must be open
     * before variables are logged, and the servers must be set before the helper objects are
     * built, because ValueSetFactories reads the source cache and target server back from this
     * task.
     */
    public ExecutionTask(Project2 designTimeProject) throws Exception {
         project = createExecutionProject(designTimeProject);
         SettingsManager settings = project.getStore();

         executionId = settings.getLastExecIdentifier();
         enabled = SettingsManager.getInstance().getLicence().isEvaluation();

         //Initialise logger
         String logFilePath = project.getStore().getLogFile();
         // An empty configured log file falls back to a per-execution name in the logs folder,
         // e.g. execution id 42 gives execution_42.log.
         if (logFilePath.isEmpty())
            logFilePath = String.format("%s%sexecution_%s.log", project.getExecutionLogsFolder(), File.separator, executionId);
         this.logFilePath = logFilePath;
        log = new Logger(logFilePath, settings.getExecLogLevel(), false);
        project.attachLog(log, false);
         log.open(false);
        log.logFormat(Logger.Level.INFO, "ITSM Bridge version %s", project.getDefinition().getAppVersion());
        log.logFormat(Logger.Level.INFO, "Execution of %s version %s", project.getDefinition().getProjectName(), project.getDefinition().getVersion());

        //Init Variables from Migration Design Project
        variables = new HashMap<>();
        // Iterates the variable definitions, not the stored values, so a stored value whose name
        // has no definition never reaches the map.
        for(VariableList.Variable v: designTimeProject.getDefinition().getVariables().getVariables()){
            String val = designTimeProject.getStore().getVariables().get(v.getName());
            log.logFormat(Logger.Level.INFO, "Set Variable %s to value '%s'", v.getName(), val);
            variables.put(v.getName(), new VariableProperty(v, val));
        }

        //Placeholder for migration report writers
        reportWriters = new HashMap<>();

        //Servers and server-based caches
        sourceServer = project.getSourceServer();
        targetServer = project.getTargetServer();
        sourceCache = sourceServer.getSharedCache();
        targetCache = targetServer.getSharedCache();

        //Caches for id mappings (used to map ids between servers)
        idMappings = new IdMappingManager(this);

        transformFactory = new RecordMapperCache(this);

        //Value set factories used by inclusion filters
        valueSetFactories = new ValueSetFactories(this);

        //Collection of migration steps
        steps = new ArrayList<>();

        //Last error entry logged
        error = new ReadOnlyObjectWrapper<>(null);
    }

    public ReadOnlyObjectProperty<LogEntry> errorProperty(){return error.getReadOnlyProperty();}

    public Project2 getProject() {return project;}
    public String getExecutionId() {return executionId;}
    public BaseServer getSourceServer(){return sourceServer;}
    public BaseServer getTargetServer(){return targetServer;}
    public FormCache getSourceCache(){return sourceCache;}
    public FormCache getTargetCache(){return targetCache;}
    public Map<String, VariableProperty> getVariables() {return variables;}

    /**
     * Returns one writer per mapping identifier, creating it on the first request; later calls
     * with the same identifier share that writer.
     */
    public MigrationReportWriter getReportWriter(String dmdIdentifier) throws Exception {
        MigrationReportWriter reportWriter = reportWriters.get(dmdIdentifier);
        if (reportWriter == null){
            reportWriter = new MigrationReportWriter(project, executionId, dmdIdentifier);
            reportWriters.put(dmdIdentifier, reportWriter);
        }
        return reportWriter;
    }

    /**
     * Must run before the task starts, since call asserts that the initialisation step exists;
     * always returns 0.
     */
    public int initialise() throws Exception {
        initialisationStep = new InitialisationStep(this);
        return 0;
    }

    //Sets the error that is exposed through the read-only errorProperty
    public void setError(LogEntry val){error.set(val);}

    /**
     * Writes msg to the file log; unless toFileLogOnly is set, a non-null returned entry also
     * becomes the current error, so errorProperty listeners see every such message and not only
     * failures. A null msg is ignored.
     */
    public void logMessage(String msg, Logger.Level level, boolean toFileLogOnly){
        if (msg != null){
            LogEntry entry = log.logMessage(msg, level);
            if (!toFileLogOnly && entry != null)
                setError(entry);
        }
    }

    /**
     * Logs the exception and publishes the resulting entry as the current error; a null exception
     * is ignored.
     */
    public void logException(Exception exception){
        if (exception != null) {
            LogEntry entry = log.logError(exception);
            if (entry != null)
                setError(entry);
        }
    }

    /**
     * Progress is a weighted average: each step adds its progress times its weight, the sum is
     * divided by the total weight and scaled to 80 percent, and initialisation adds 20 percent.
     * Example: initialisation at 1.0 with steps of weight 1 at 0.5 and weight 3 at 1.0 gives 0.2 +
     * (0.5 + 3.0) * 0.8 / 4 = 0.9.
     */
    public void refreshProgress(){
        double effort = 0d;
        double progress = 0d;
        for (BaseStep step: steps) {
            progress += step.getProgress() * step.stepWeight();
            effort += step.stepWeight();
        }
        // With no steps, or only zero-weight steps, the division by effort is avoided and progress
        // reaches at most 0.2 once initialisation reports 1.0.
        if (effort == 0d)
            updateProgress(initialisationStep.getProgress() * 0.2, 1d); //tot effort = 0.2*initialisation + 0.8*steps
        else
            updateProgress(initialisationStep.getProgress() * 0.2 + progress * 0.8 / effort, 1d); //tot effort = 0.2*initialisation + 0.8*steps
    }

    /**
     * Widens Task's protected updateMessage to public, so steps and listeners outside the task can
     * set the task message.
     */
    @Override
    public void updateMessage(String message) {
        super.updateMessage(message);
    }

    /**
     * Sets the task message and logs it; the logged entry also becomes the current error.
     */
    public void logAndUpdateMessage(String message, Logger.Level level){
        updateMessage(message);
        logMessage(message, level, false);
    }

    public IdMappingManager getIdMappings() throws Exception {
        return idMappings;
    }

    public RecordMapperCache getRecordMappers() throws Exception {
        return transformFactory;
    }

    public ValueSetFactories getValueSetFactories(){return valueSetFactories;}

    /**
     * Steps run in list order in call, so insertStep's index decides when a step runs; the list
     * must not change while call is iterating it, or the ArrayList iterator throws.
     */
    public void addStep(BaseStep step){
        steps.add(step);
    }

    public void insertStep(BaseStep step, int index){
        steps.add(index, step);
    }

    public void removeStep(BaseStep step){
        if (step != null) {
            steps.remove(step);
        }
    }

    public Logger getLog() {return log;}

    public String getLogFilePath(){return logFilePath;}

    @Override
    protected Object call() throws Exception {
        // Assertions only run with -ea; without that flag, a missing initialise fails at the first
        // use of initialisationStep.
        assert initialisationStep != null;

        try {
            // Forwards a running step's message to the task message; it is attached before each
            // step executes and detached after it.
            ChangeListener<String> messageListener = new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldVal, String newVal) {
                    updateMessage(newVal);
                }
            };

            ChangeListener<LogEntry> errorListener2 = new ChangeListener<LogEntry>() {
                @Override
                public void changed(ObservableValue<? extends LogEntry> observable, LogEntry oldVal, LogEntry newVal) {
                    setError(null);
                }
            };

            logAndUpdateMessage(String.format("Execution started... [Execution ID=%s]", executionId), Logger.Level.INFO);
            initialisationStep.messageProperty().addListener(messageListener);
            try{
                // A false result means initialisation was cancelled: the execution is closed
                // without a summary message and false is returned before any queued step runs.
                if (!initialisationStep.execute()){
                    initialisationStep.skipWithWarning("Execution has been cancelled during initialisation stage. No Data has been changed");
                    closeExecution(null, null);
                    return false;
                }
            }catch (FatalMigrationException ex){
                // Records the fatal error, marks initialisation failed and closes before
                // rethrowing; the outer catch skips FatalMigrationException, so the close is not
                // repeated.
                error.set(log.logError(ex));
                initialisationStep.fail("Execution Terminated during Initialisation due to Error - No Data has been changed");
                closeExecution(null, null);
                throw  ex;
            }
            initialisationStep.messageProperty().removeListener(messageListener);

            Object currentSource = null;
            for(BaseStep step: steps){
                //If the previous step was related to a DMD and the new step belongs to another DMD, release the caches that are no longer referenced
                if (currentSource != null && currentSource instanceof DataMappingDefinition && step.getSource() instanceof DataMappingDefinition && currentSource != step.getSource())
                    clearCachesBefore((DataMappingDefinition)step.getSource());
                // currentSource carries the previous step's source into the comparison above; a
                // step with a non-mapping source resets it, so the next mapping step after it
                // triggers no release.
                currentSource = step.getSource();

                if (currentSource instanceof DataMappingDefinition){
                }
                // Once the task is cancelled, each remaining step is marked skipped with a
                // warning.
                if (isCancelled()){
                    step.skipWithWarning(String.format("[%s not completed] Execution has been cancelled before completion", step.toString()));
                }

                // Only steps with a retry count of zero or more are executed and have their
                // message forwarded.
                if (step.getRetryCount() > -1){
                    step.messageProperty().addListener(messageListener);
                    try{
                        step.execute();
                    }catch (FatalMigrationException ex){
                        step.fail(String.format("Execution Terminated during Execution\n%s", ex.getMessage()));
                        closeExecution(null, null);
                        throw  ex;
                    }catch (MappingTerminatedException ex){
                        skipDependentSteps(step, ex);
                    }
                    step.messageProperty().removeListener(messageListener);
                }
            }
            refreshProgress();

            // The closing message depends on cancellation: completion is logged at INFO and
            // cancellation at ERROR.
            if (!isCancelled())
                closeExecution(String.format("Execution has completed [Execution ID=%s]", executionId), Logger.Level.INFO);
            else
               closeExecution(String.format("Execution was cancelled before completion [Execution ID=%s]", executionId), Logger.Level.ERROR);
            Thread.sleep(50);
            if (log != null)
                log.closeWriter();
        }
        catch (InterruptedException ex){
            // Interruption is handled as cancellation: a warning is logged, the execution is
            // closed and false is returned instead of rethrowing.
            log.logWarning(ex);
            closeExecution(String.format("Execution was cancelled before completion [Execution ID=%s]", executionId), Logger.Level.WARNING);
            if (log != null)
                log.closeWriter();
            return false;
        }
        catch (Exception ex){
            // Fatal errors raised in initialisation or a step were already logged and closed where
            // they were caught, so only other exceptions are logged and closed here; all of them
            // are rethrown so the task ends in failure.
            if (!(ex instanceof FatalMigrationException)) {
                logException(ex);
                closeExecution(String.format("Execution terminated due to an error [Execution ID=%s]", executionId), Logger.Level.ERROR);
            }
            throw ex;
        }
        // true also covers a run where cancellation was noticed inside the step loop.
        return true;
    }

    /**
     * Requests cancellation without interrupting the worker thread, so the step loop notices
     * isCancelled and skips the steps that remain.
     */
    public void abort(String msg){
        updateMessage(msg);
        logMessage(msg, Logger.Level.WARNING, false);
        logMessage("Execution will terminate shortly. Please wait for confirmation", Logger.Level.INFO, false);
        cancel(false);
    }

    /**
     * Aborts only the steps after the failed one in list order whose source equals its source and
     * that are not paused; earlier steps and steps on other sources are left as they are.
     */
    private void skipDependentSteps(BaseStep step, Exception ex) {
        log.logError(ex);
        step.fail(ex.getMessage());
        for (int index = steps.indexOf(step) + 1; index < steps.size(); index++){
            BaseStep dependent = steps.get(index);
            if (dependent.getSource().equals(step.getSource()) && !dependent.isPaused()){
                dependent.abortWithWarning(String.format("%s step skipped. Failure in %s step.", dependent.getStepName(), step.getStepName()));
            }
        }
    }

    public Notice createNotice(String title, String message, int type){
        return new Notice(title, message, type);
    }

    /**
     * Inner class, so each Notice belongs to an ExecutionTask instance; its index stays -2 until
     * setIndex is called.
     */
    public class Notice {
        public final String message;
        public final int type;
        public final String title;
        private int index = -2;

        public Notice(String title, String message, int type){
            this.title = title;
            this.message = message;
            this.type = type;
        }
        public void setIndex(int index){this.index = index;}
        public int getIndex(){return index;}
    }

    public FormResult createFormResult(String formName, List<String> fieldColumnNames, ObservableList<ResultRow> list){
        return new FormResult(formName, fieldColumnNames, list);
    }

    /**
     * isSuccessful needs markSubmitted and no recorded failure; once markFailed has stored a
     * failure, a later markSubmitted still leaves the result unsuccessful because the failure is
     * never cleared.
     */
    public class FormResult {
        public final ObservableList<ResultRow> rows;
        public final String formName;
        public final List<String> columnNames;
        private boolean submitted = false;
        private Exception failure = null;

        public FormResult(String formName, List<String> columnNames, ObservableList<ResultRow> rows){
            this.formName = formName;
            this.rows = rows;
            this.columnNames = columnNames;
        }

        public void markSubmitted(){submitted = true;}
        public void markFailed(Exception failure){submitted = false; this.failure = failure;}
        public boolean isSuccessful(){return submitted && failure == null;}
        public Exception getFailure(){return failure;}
        public boolean hasFailure(){return failure != null;}
    }

    /**
     * Walks the mappings listed before currentDMD in the project definition and drops the
     * id-mapping cache of each one that IdMappingManager finds unreferenced; that mapping's record
     * mapper is removed only when its cache was removed.
     */
    private void clearCachesBefore(DataMappingDefinition currentDMD){
        List<DataMappingDefinition> dmdList = project.getDefinition().getDmdList();
        for (DataMappingDefinition dmd: dmdList.subList(0, dmdList.indexOf(currentDMD))) {
            if (idMappings.removeUnreferencedCache(project.getDefinition(), currentDMD, dmd)){
                transformFactory.removeMapperFor(dmd);
            }
        }
    }

    /**
     * Loads a fresh copy of the project from its file so execution works on its own instance, then
     * copies the source and target definitions from the design-time project.
     */
    private Project2 createExecutionProject(Project2 designTimeProject) throws Exception {
            Project2 executionProject = Project2.load(new File(designTimeProject.getProjectFilePath()), false, false);

            executionProject.getDefinition().getSource().copyFrom(designTimeProject.getDefinition().getSource());
            executionProject.getDefinition().getTarget().copyFrom(designTimeProject.getDefinition().getTarget());

            if (!executionProject.getStore().isRefreshObjectCache())
                executionProject.initFrom(designTimeProject); //To load object cache from migration design

            return executionProject;
    }

    /**
     * Cleanup goes in order: failures closing id mappings or mappers are logged and do not stop
     * the rest, the target application value is reset before the servers close, and report writers
     * close before the final message and the end-of-log marker.
     */
    public void closeExecution(String logMsg, Logger.Level level){
        log.logMessage("Closing Execution Task...", Logger.Level.DETAIL);
        try {
            idMappings.closeAll();
        } catch (Exception ex) {
            log.logError("Error while closing id mappings cache", ex);
        }

        try {
            transformFactory.clearMappers();
        } catch (Exception ex) {
            log.logError("Error while closing transform factory", ex);
        }

        // The cast requires a connected target server with application scopes to be an
        // ApplicationServer.
        if (targetServer.isConnected() && targetServer.hasApplicationScopes()){
            try {
                ((ApplicationServer)targetServer).resetApplicationValue();
            } catch (Exception ex) {
                logAndUpdateMessage(String.format("Failed to reset the application on the target server for user %s to its original value%n%s", project.getDefinition().getTarget().getUser(), ex.getMessage()), Logger.Level.WARNING);
            }
        }
           sourceServer.close();

           targetServer.close();

        for (MigrationReportWriter writer: reportWriters.values())
            writer.closeWriter();

        // A null logMsg, as passed on the early exits from call, closes without a summary message.
        if (logMsg != null)
            logAndUpdateMessage(logMsg, level);

        log.logMessage("--END OF LOG--", Logger.Level.INFO);
        if (log != null)
            log.closeWriter();
    }

}
