package migration.step;

import app.mapping.Project;
import app.mapping.SettingsManager;
import app.convert.BaseServer;
import app.convert.ConnectionException;
import app.connection.Logger;
import app.config.ExecutionTask;
import app.config.IdMappingManager;
import app.field.FormCache;
import app.migration.error.EntryMigrationException;
import app.migration.error.FatalMigrationException;
import app.migration.error.MappingTerminatedException;
import app.migration.error.MigrationException;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Base abstract class used for all Migration Steps executed during the Migration process
 * Each individual step is independent of any other steps - which by the nature of the process
 * utilises the same underlying set of connections and data caches etc. This class provides
 * access to the important components of the execution context of the step.
 */
public abstract class MigrationStep{
        
    public enum StepType {
        INITIALISATION,
        MIGRATION,
        DATA_RETRIEVE,
        INITIALISE_KEY_CACHE,
        TRANSFORM,
        DATA_UPDATE,
        DELETE_RETRIEVE,
        TARGET_DELETE,
        ATTACH_MIGRATE,
        REPORT
    }
    
    public enum FailureAction {
        ABORT,
        RETRY,
        PROMPT
    }
    
    /**
     * Notice answers are compared with these values; the literal -1 used elsewhere matches
     * RESPONSE_TERMINATE.
     */
    public final static int RESPONSE_MINUS_FOUR = -4;
    public final static int RESPONSE_MINUS_THREE = -3;
    public final static int RESPONSE_MINUS_TWO = -2;
    public final static int RESPONSE_TERMINATE = -1;
    public final static int RESPONSE_PROCEED = 2;
    public final static int RESPONSE_YES = 1;
    public final static int RESPONSE_NONE = 0;
        
    protected final StepType stepType;
    protected final Project project;
    protected final SettingsManager options;
    protected final BaseServer sourceServer;
    protected final BaseServer targetServer;
    protected final FormCache sourceObjectCache;
    protected final FormCache targetObjectCache;
    protected final IdMappingManager idMappingCache;
    protected final ExecutionTask executionContext;
    protected final DoubleProperty progress;
    private final StringProperty messageProperty;
    protected final IntegerProperty state;
    protected final String sourceServerName;
    protected final String sourceServerUrl;
    protected final String targetServerName;
    protected final String targetServerUrl;
    protected final Logger logger;
    protected final Object source;
    
    /**
     * Connections, caches and the ID mapping cache are read from the task once here and held in
     * final fields. A failure fetching one is wrapped as a fatal error named after the step type,
     * so DATA_RETRIEVE becomes "DATA RETRIEVE".
     */
    public MigrationStep(ExecutionTask executionTask, StepType stepType, Object source) throws Exception {
        this.stepType = stepType;
        this.source = source;
        this.project = executionTask.getProject().getDefinition();
        this.options = executionTask.getProject().getStore();
        progress = new SimpleDoubleProperty(0.0);
        messageProperty = new SimpleStringProperty();
        executionContext = executionTask;
        // State starts at 0, and checkDone treats 2 as finished.
        state = new SimpleIntegerProperty(0);
        sourceServerName = executionTask.getSourceServer().getFormLabel();
        sourceServerUrl = executionTask.getSourceServer().getFieldLabel();
        targetServerName = executionTask.getTargetServer().getFormLabel();
        targetServerUrl = executionTask.getTargetServer().getFieldLabel();
        this.logger = executionTask.getLog();
        
        // Connect to the Source Server
        try {
            this.sourceServer = executionTask.getSourceServer();
        } catch (Exception ex) {
            throw createDetailedError(
                    MigrationException.ErrorLevel.FATAL,
                    stepType.name().replace("_", " "),
                    String.format("Failed to obtain Source Connection%n%s",ex.getMessage()),
                    null, null, null, ex
                );
        }
        // Connect to the Target Server
        try {
            this.targetServer = executionTask.getTargetServer();
        } catch (Exception ex) {
            throw createDetailedError(
                    MigrationException.ErrorLevel.FATAL,
                    stepType.name().replace("_", " "),
                    String.format("Failed to obtain Target Connection%n%s",ex.getMessage()),
                    null, null, null, ex
                );
        }
        
        // Test source cache
        try {
            this.sourceObjectCache = executionTask.getSourceCache();
        } catch (Exception ex) {
            throw createDetailedError(
                    MigrationException.ErrorLevel.FATAL,
                    stepType.name().replace("_", " "),
                    String.format("Failed to obtain Source Object Cache%n%s",ex.getMessage()),
                    null, null, null, ex
                );
        }
        // Test Target Cache
        try {
            this.targetObjectCache = executionTask.getTargetCache();
        } catch (Exception ex) {
            throw createDetailedError(
                    MigrationException.ErrorLevel.FATAL,
                    stepType.name().replace("_", " "),
                    String.format("Failed to obtain Target Object Cache%n%s",ex.getMessage()),
                    null, null, null, ex
                );
        }
        // Initialise the ID Cache for the mapping.
        try {
            this.idMappingCache = executionTask.getIdMappings();
        } catch (Exception ex) {
            throw createDetailedError(
                    MigrationException.ErrorLevel.FATAL,
                    stepType.name().replace("_", " "),
                    String.format("Failed to obtain ID Mapping Cache%n%s",ex.getMessage()),
                    null, null, null, ex
                );
        }
    }
    
    public Object getSource() {
        return this.source;
    }
    
    public MigrationStep.StepType getType() {
        return stepType;
    }
    
    public double getProgress() {
        return this.progress.get();
    }
    
    protected String getMessage() {
        return messageProperty.get();
    }
    
    public StringProperty messageProperty() {
        return messageProperty;
    }
    
    /**
     * Each step should know how it is named
     * @return 
     */
    public abstract String getStepName();
    
    /**
     * Sets the progress of the step and also applies a message to
     * identify the current point of processing.
     * @param p Percentage Progress
     * @param msg Any optional message that needs to be updated. If not required
     * simply pass a null value
     */
    protected void updateProgress(double p, String msg) {
        // The task refreshes overall progress after this step's value changes. A null message
        // leaves the current message as it is.
        progress.set(p);
        executionContext.refreshProgress();
        if (msg != null) {
            executionContext.updateMessage(msg);
        }
    }
    
    protected void logProgress(double p, String msg, Logger.Level level, boolean toFileLogOnly) {
        updateProgress(p, msg);
        log(msg, level, toFileLogOnly);
    }

    /**
     * The header appears only in the log line; the progress message shows msg alone. A null msg is
     * still logged, as "[header] null".
     */
    protected void logProgressWithHeader(double p, String header, String msg, Logger.Level level, boolean toFileLogOnly) {
        updateProgress(p, msg);
        log(String.format("[%s] %s", header, msg), level, toFileLogOnly);
    }

    protected void setProgress(double p) {
        updateProgress(p, null);
    }

    /**
     * Null messages are dropped rather than logged.
     */
    protected void log(String msg, Logger.Level level, boolean toFileLogOnly) {
        if (msg !=null) {
            executionContext.logMessage(msg, level, toFileLogOnly);
        }
    }
    
    protected void logException(Exception e) {
        executionContext.logException(e);
    }

    protected void setMessage(String msg) {
        if (msg !=null) {
            messageProperty.set(msg);
        }
    }

    abstract protected MigrationException createError(MigrationException.ErrorLevel eType, String msg, String id, Throwable t);

    public int getRetryCount() {
        return state.get();
    }
    
    /**
     * Action to be performed just before a new step starts processing
     */
    protected void onStart() {
        // Do nothing...
    }
    
    /**
     * Completion actions following step completion
     */
    protected abstract void cleanUp();
    
    /**
     * Allows for creation of contextual errors. The idea here is to provide a
     * number of levels of error response. These escalate from fatal errors
     * that result in the whole Migration process being aborted to more
     * Mapping specific errors that can result in the offending Mapping being
     * disabled allowing the rest of the Migration Process to continue
     * processing, through skipping errors for individual entries.
     * @param errorLevel The level of error required
     * @param step The step that is being processed
     * @param msg The details of the error
     * @param sourceForm The source form. Can be null
     * @param targetForm The target form. Can be null
     * @param id The entry ID
     * @param source The underlying exception
     * @return MigrationException object of the relevant level
     */
    protected final MigrationException createDetailedError(
            MigrationException.ErrorLevel errorLevel,
            String step,
            String msg,
            String sourceForm,
            String targetForm,
            String id,                
            Throwable source) {
        // Any level other than MAPPING_LEVEL or ENTRY_LEVEL produces a fatal exception. The fatal
        // constructor takes step before message, while the other two take message first, and only
        // the entry exception keeps the id. This method reads no instance fields, which is what
        // allows the constructor to call it before every field is assigned.
        switch (errorLevel) {
            case MAPPING_LEVEL:
                MigrationException mappingException = new MappingTerminatedException(msg,step, targetForm, sourceForm, source);
                mappingException.setStackTrace(mappingException.getStackTrace());
                return mappingException;
            case ENTRY_LEVEL:
                MigrationException entryException = new EntryMigrationException(msg,step, targetForm, sourceForm, id, source);
                return entryException;
            default:
                MigrationException fatalException = new FatalMigrationException(step, msg, source);
                return fatalException;
        }
    }
    
    /**
     * Tests whether the execution has been cancelled. This method can be
     * called throughout a processing loop and throws an InterruptedException
     * once a cancellation has been requested.
     * @throws InterruptedException
     */
    public void checkCancelled() throws InterruptedException {
        // A null context never counts as cancelled. Cancellation is reported as a checked
        // InterruptedException carrying the execution ID; the thread's interrupt status is not
        // consulted.
        if (this.executionContext != null && this.executionContext.isCancelled()) {
            throw new InterruptedException(String.format(
                    "Execution has been Cancelled %n[Execution ID=%s]",
                    this.executionContext.getExecutionId()));
        }
    }

    public boolean isPaused() {
        return false;
    }
    
    /**
     * Determines how a connection error should be handled.
     * @param heading Heading Text
     * @param ex Connection Exception
     * @param retryCount Used for autoretry option to indicate how many times already retried
     * @return enumerated FailureAction instruction
     * @throws InterruptedException
     */
    public FailureAction handleConnectionError(String heading, ConnectionException ex, int retryCount) throws InterruptedException {
        int maxRetryCount = 10;  //TODO: Retrieve from TASK object
        // The action starts as RETRY, so the prompt is reached only by falling through once
        // retryCount reaches 10. Each earlier call waits 30 s (1000 * 30 ms) and returns RETRY,
        // even when the sleep is interrupted. With retryCount counting up from 0, that is up to
        // 300 s of waiting before the first prompt.
        FailureAction action = FailureAction.RETRY;
        int retryWait = 30;  //TODO: Retrieve from TASK object
        boolean promptAfterRetryMaxReached = true; //TODO: Retrieve from TASK object        
        String serverDesc;
        checkCancelled();
        
        // The source server is recognised by reference identity with the exception's server; any
        // other server is described as the target.
        if (executionContext.getSourceServer() == ex.server) {
            serverDesc = "Source Server";
        } else {
            serverDesc = "Target Server";
        }
                
        switch(action) {
            case RETRY:
                if (retryCount < maxRetryCount) {
                    // Wait for the retry timer
                    try {
                        Thread.sleep(1000 * retryWait);
                    } catch (InterruptedException e) {}
                    return FailureAction.RETRY;
                }
                if (!promptAfterRetryMaxReached) {
                    return FailureAction.ABORT;
                }
                // ...and go on to report the error...
            case PROMPT:
                // Report an error so that a response can be obtained
                executionContext.notices.setValue(executionContext.createNotice(
                        heading,
                        String.format("Connection Error Detected on %s.%n[%s]%n%nHow do you want to proceed?",
                                serverDesc,
                                ex.getMessage()),
                        9));
                // An answer of -1 aborts, and any other answer retries.
                switch (executionContext.notices.getValue().getIndex()) {
                    case -1:
                        return FailureAction.ABORT;
                    default:
                        return FailureAction.RETRY;
                }
            // End Report Error with Escalation to Prompt
            default:
                // Anything else will result in Abort
                return FailureAction.ABORT;
        }        
    }
    
    /**
     * Returns whether or not the step has completed. The conditions of
     * completion will be determined by the state of the 'state' variable
     * @return True/False to indicate if the taks is complete or not 
     */
    public boolean checkDone() {
        return state.getValue() == 2;
    }
}
