/*
 * Backs an "Execute Project" dialog that shows a project's stored execution settings and either
 * saves them or confirms a migration run. The calls must come in order: FXML calls initialize to
 * set up bindings and fixed combo lists, loadProject then fills the controls from the project's
 * SettingsManager, and setStage reads the project name, so it needs loadProject to have run first.
 * On Save or Execute, readSettingsFromForm copies the controls into the private backing fields,
 * validateSettings checks those fields, and saveSettings writes them back to the store. After the
 * stage closes, the caller reads the public getters and isExecuted to learn whether and how to
 * run.
 */
package UI;

import Controls.EditingCell;
import controls.IntegerTextField;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import app.util.AppConstants;
import app.dialog.Dialogs;
import app.dialog2.DialogHelper;
import app.connection.Logger;
import app.connection.Logger.Level;
import app.mapping.Project2;
import app.mapping.SettingsManager;
import app.mapping.SettingsManager.BusinessHoursAction;
import app.mapping.SettingsManager.CreateOption;
import app.mapping.SettingsManager.UpdateOption;
import app.mapping.VariableProperty;
import app.migration.report.MigrationReportWriter.ReportLevel;
import app.convert.ApplicationServer;
import app.convert.BaseServer;
import app.convert.BaseServer.MigrateMethod;
import app.convert.ServiceNowServer;
import form.mapping.VariableValueList;

public class ArServer implements Initializable {

    /**
     * Set by loadProject; setStage, defaultLogFilePath, validateSettings and saveSettings all
     * dereference it, so none of them may run before loadProject.
     */
    private Project2 project;
    private Stage stage;
    /**
     * Becomes true only once the user confirms in handleExecuteButtonClick; Cancel and Save leave
     * it false, so the caller can tell a confirmed run from a closed dialog.
     */
    private boolean executed = false;
    /**
     * This field and the option fields below are backing values that readSettingsFromForm fills
     * from the controls; they stay null or at their defaults until Save or Execute is clicked.
     */
    private String logFilePath = null;
    private Level logLevel = null;
    private boolean includeDebug = false;
    private UpdateOption updateOption = null;
    private CreateOption createOption = null;
    private BusinessHoursAction businessHoursAction = null;
    private boolean missingTargetWarning = false;
    private boolean unmappedTargetWarning = false;
    private MigrateMethod migrationMethod = null;
    private boolean migrationReport = false;
    private ReportLevel migrationReportLevel = null;
    /**
     * Set from settings.generateExecIdentifier in loadProject before the default log path is
     * built, because that path embeds it.
     */
    private String runId = "";
    /**
     * Set only by checkLogFileExists when the chosen log file already exists; otherwise it is
     * reset to false.
     */
    private boolean overwriteLog = false;
    private SettingsManager settings;
    private VariableValueList variableHandler;
    /**
     * Overwritten from the chunk size field on each read; validateSettings rejects any value of
     * zero or less.
     */
    private int chunkSize = 10000;
    private boolean reloadObjectCache = false;
    /**
     * Holds the scope loaded from settings; readSettingsFromForm replaces it only when the
     * application combo has a value, and saveSettings writes it back.
     */
    private String application = "{default}";

    @FXML
    private ComboBox<String> cboLoggingLevel;
    @FXML
    private TextField txtLogFilePath;
    @FXML
    private ComboBox<String> cboUpdateOption;
    @FXML
    private ComboBox<String> cboCreateOption;
    @FXML
    private Button btnCancel;
    @FXML
    private CheckBox chkIncludeDebug;
    @FXML
    private Button btnExecute;
    @FXML
    private ComboBox<String> cboMigrationMethod;
    @FXML
    private ComboBox<String> cboBusinessHoursRestrictionAction;
    @FXML
    private Label lblMigrationMethod;
    @FXML
    private Tab tabVariableValues;
    @FXML
    private TableView<VariableProperty> tblVariables;
    @FXML
    private TableColumn<VariableProperty, String> colIdentifier;
    @FXML
    private TableColumn<VariableProperty, String> colType;
    @FXML
    private TableColumn<VariableProperty, String> colValue;
    @FXML
    private Button btnVarSetNull;
    @FXML
    private Tab tabMigrationOptions;
    @FXML
    private Tab tabLogging;
    @FXML
    private TabPane thExecutionSettings;
    @FXML
    private CheckBox chkMigrationReport;
    @FXML
    private ComboBox<String> cboMigrationReportLevel;
    @FXML
    private Label lblMigrationReportLevel;
    @FXML
    private Label lblDisableWarning;
    @FXML
    private CheckBox chkUnmappedTargetWarning;
    @FXML
    private CheckBox chkMissingTargetFieldWarning;
    @FXML
    private Button btnBrowse;
    @FXML
    private Button btnSetLogDefaults;
    @FXML
    private IntegerTextField txtMigrationChunkSize;
    @FXML
    private CheckBox chkReloadObjectCache;
    @FXML
    private Label lblApplication;
    @FXML
    private ComboBox<String> cboApplication;
    @FXML
    private Tab tabAdvanced;
    @FXML
    private CheckBox chkAllowImportSetGeneration;
    @FXML
    private Button btnSaveSettings;
    @FXML
    private Label lblImportSetApplication;
    @FXML
    private ComboBox<String> cboImportSetApplication;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        //
        //bind/listeners/etc for various controls on this dialog
        //

        lblMigrationMethod.disableProperty().bind(cboMigrationMethod.disableProperty());
        lblApplication.disableProperty().bind(cboApplication.disableProperty());

        //initialize combo values

        cboUpdateOption.getItems().addAll(SettingsManager.getUpdateOptionLabels(false));
        cboCreateOption.getItems().addAll(SettingsManager.getCreateOptionLabels(false));

        cboLoggingLevel.getItems().addAll(Logger.getLevelNames());

        //disable the include debug checkbox when no log level is selected or the level is 'None'
        chkIncludeDebug.disableProperty().bind(Bindings.or(Bindings.equal(cboLoggingLevel.valueProperty(), "None"), Bindings.isNull(cboLoggingLevel.valueProperty())));

        // Binding the disabled state does not clear the tick, and readSettingsFromForm reads
        // isSelected whether or not the box is disabled. This listener clears the box whenever it
        // becomes disabled, so a level of "None" or no level can never be saved with debug on.
        chkIncludeDebug.disableProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (newValue) {
                    chkIncludeDebug.setSelected(false);
                }
            }
        });

        //disable the 'Set Variable to NULL' button if no variable selected

        btnVarSetNull.disableProperty().bind(tblVariables.getSelectionModel().selectedItemProperty().isNull());

        //
        //initialize the value lists

        cboMigrationReportLevel.setItems(FXCollections.observableList(SettingsManager.getLogLevelLabels()));
        cboBusinessHoursRestrictionAction.setItems(FXCollections.observableList(SettingsManager.getActionLabels()));

        //Conditionally enable/disable controls

        cboMigrationReportLevel.disableProperty().bind(Bindings.not(chkMigrationReport.selectedProperty()));
        lblMigrationReportLevel.disableProperty().bind(cboMigrationReportLevel.disableProperty());

    }

    /**
     * Must be called after loadProject, because the title is built from the project's definition
     * name.
     */
    public void setStage(Stage stage) {

        this.stage = stage;

        this.stage.setTitle(String.format("Execute Project %s", project.getDefinition().getProjectName()));
    }

    /**
     * Populates every control from the project and its store. configureVariableTable runs after
     * variableHandler is assigned because it feeds that list into the table. The combos get their
     * item lists before their values are set from settings, and runId is generated before any
     * default log path is built from it.
     */
    public void loadProject(Project2 project) throws Exception {

        //capture reference to project all config/etc will be read from the assigned project
        this.project = project;

        //capture reference to project config store

        settings = project.getStore();

        //configure the variable value handler from the variables of the project definition

        variableHandler = new VariableValueList(project, project.getDefinition().getVariables());

        configureVariableTable();

        cboMigrationMethod.getItems().addAll(project.getTargetServer().getMethodLabelsForServer(false));
        // With one method or none there is nothing to choose, so the combo and its bound label are
        // disabled.
        cboMigrationMethod.disableProperty().set(cboMigrationMethod.getItems().size() <= 1);

        //configure application settings

        if (project.getTargetServer().hasApplicationScopes()) {

            //setup combo for custom apps and custom scopes

            cboApplication.setItems(FXCollections.observableList(((ApplicationServer) project.getTargetServer()).getOptions()));
            cboImportSetApplication.setItems(FXCollections.observableArrayList(ServiceNowServer.getImportSetApplications()));

        } else {

            cboApplication.disableProperty().set(true);
            cboImportSetApplication.disableProperty().set(true);
            lblImportSetApplication.disableProperty().set(true);
            cboImportSetApplication.disableProperty().set(true);

        }

        //set the execution identifier for this run

        runId = settings.generateExecIdentifier();

        //now we have all the data structures set up populate it from config
        //this will override the defaults set by the above

        cboMigrationMethod.setValue(settings.getMigrationMethodNameForServerType(project.getTargetServer().getServerKind()));
        cboUpdateOption.setValue(settings.getUpdateOptionLabel());
        cboCreateOption.setValue(settings.getCreateOptionLabel());

        //explicitly set the application combo to value read from settings, if it cannot
        //be found set value to '{default}' (This is also used as a 'default value' when
        //saving the config when no application combobox is used).

        application = settings.getApplicationScope();

        chkAllowImportSetGeneration.setSelected(this.settings.isAllowImportSetWsCreation());
        cboImportSetApplication.setValue(this.settings.getImportSetApplication());

        if (cboImportSetApplication.getValue() == null)
            cboImportSetApplication.setValue("global");

        // A stored scope that is not among the combo items falls back to "{default}". On the next
        // read, readSettingsFromForm copies that combo value into application, so the unmatched
        // scope is replaced when settings are saved.
        if (cboApplication.getItems() != null && cboApplication.getItems().contains(application)) {
            cboApplication.setValue(application);
        } else {
            cboApplication.setValue("{default}");
        }

        cboBusinessHoursRestrictionAction.setValue(settings.getBusinessHoursActionLabel());
        chkIncludeDebug.setSelected(settings.isExecLogIncDebug());
        cboLoggingLevel.setValue(Logger.levelName(settings.getExecLogLevel()));

        //if the log file has been set to some value other than the default read that value
        //otherwise set the default path

        String customLogFilePath = settings.getLogFile();

        // An empty stored path means "use the default", which saveSettings writes when the path
        // equals defaultLogFilePath. The default is rebuilt here with the current runId, so each
        // run proposes a fresh file name.
        if (customLogFilePath != null && !customLogFilePath.isEmpty()) {
            txtLogFilePath.setText(settings.getLogFile());
        } else {
            txtLogFilePath.setText(defaultLogFilePath());
        }

        chkMigrationReport.setSelected(settings.isWriteMigrateRpt());
        cboMigrationReportLevel.setValue(settings.getMigrateRptLevelLabel());
        txtMigrationChunkSize.setText(Integer.toString(settings.getMigrateChunkSize()));
        chkReloadObjectCache.setSelected(settings.isRefreshObjectCache());

        //update the disabled form mapping warning
        int disableCount = project.getDefinition().countIncompleteDmds();

        // Worked example: a count of 1 gives "1 Form Mapping is disabled and will not be
        // executed." and 3 gives "3 Form Mappings are disabled and will not be executed."
        if (disableCount > 0) {
            lblDisableWarning.setText(String.format("%d Form Mapping%s disabled and will not be executed.", disableCount, disableCount == 1 ? " is" : "s are"));
            lblDisableWarning.setVisible(true);
        } else {
            lblDisableWarning.setVisible(false);
        }

        //configure missing and unmapped field warning options

        if (project.getDefinition().isRemedyOrSnow()) {
            //enable the warning checkboxes
            chkMissingTargetFieldWarning.setDisable(false);
            chkUnmappedTargetWarning.setDisable(false);
            //now read values from settings
            chkMissingTargetFieldWarning.setSelected(settings.isMissingTargetFieldCheck());
            chkUnmappedTargetWarning.setSelected(settings.isUnmappedTargetFieldCheck());
        } else {
            chkMissingTargetFieldWarning.setDisable(true);
            chkUnmappedTargetWarning.setDisable(true);
            chkMissingTargetFieldWarning.setSelected(false);
            chkUnmappedTargetWarning.setSelected(false);
        }

    }

    @FXML
    private void handleBrowseButtonClick(ActionEvent event) {

        // The chosen path goes only into the text field; nothing reaches the backing fields until
        // readSettingsFromForm runs on Save or Execute.
        FileChooser fc = new FileChooser();

        fc.setTitle("Select Execution Log File");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("Log Files", "*.log"));
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*"));

        // An empty field means no path is set yet, so the chooser starts in the project's
        // execution logs folder and creates that folder when it is not a directory. The suggested
        // name is project name plus runId plus the log extension, without EXECUTION_FILE_PREFIX,
        // unlike defaultLogFilePath.
        if (txtLogFilePath.getText().isEmpty()) {

            //if we are relying on default path for location of log then default browse
            //location to the project target directory, if the default location doesn't
            //exist we create it

            File initialFolder = new File(project.getExecutionLogsFolder());

            if (initialFolder.isDirectory()) {
                fc.setInitialDirectory(initialFolder);
                fc.setInitialFileName(String.format("%s%s.%s", project.getDefinition().getProjectName(), runId, AppConstants.LOG_EXTENSION));
            } else {
                try {
                    initialFolder.mkdir();
                    fc.setInitialDirectory(initialFolder);
                    fc.setInitialFileName(String.format("%s%s.%s", project.getDefinition().getProjectName(), runId, AppConstants.LOG_EXTENSION));
                } catch (Exception e) {
                }
            }

        } else {

            //default the file chooser to wherever the current log file is located

            File initialFile = new File(txtLogFilePath.getText());
            File initialDirectory = initialFile.getParentFile();

            // If the current path's parent is not an existing directory, the chooser opens with no
            // initial directory or file name.
            if (initialDirectory.isDirectory()) {
                fc.setInitialDirectory(initialDirectory);
                fc.setInitialFileName(initialFile.getName());
            }

        }

        File f = fc.showSaveDialog(stage.getOwner());

        // showSaveDialog returns null when the user cancels, and then the field keeps its text.
        if (f != null)
            txtLogFilePath.textProperty().set(f.getAbsolutePath());

    }

    @FXML
    private void handleSaveSettingsAction(ActionEvent event) {
        // Unlike Execute, saving asks no business hours question, does not check for an existing
        // log file, and does not set executed or close the stage.
        try {
            //copy values from the form into the backing variables
            readSettingsFromForm();
            //validate the parameters read from the form
            if (!validateSettings()) {
                return;
            }
            //save the settings from form to current project
            saveSettings();

            Dialogs.showInfo("Settings Saved", "The execution settings have been saved.");
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Failed to Save Execution Settings", ex);
        }
    }

    @FXML
    private void handleExecuteButtonClick(ActionEvent event) {

        // Reading first matters: the business hours check and validateSettings both use the
        // backing fields, not the controls.
        readSettingsFromForm(); //copy values from form buttons set backing variables

        //confirm if user is executing with or without regard to business hours restrictions

        if (businessHoursAction == BusinessHoursAction.OVERRIDE) {
            // showContinueCancel returning -1 is treated as cancel. Any other result continues to
            // validation.
            if (Dialogs.showContinueCancel("Confirm Override of Business Hours Restriction",
                    String.format("You have disabled Business Hours Restrictions for this Execution. %nPlease confirm you would like to continue")) == -1) {
                return;
            }
        }

        if (!validateSettings()) //validate the parameters read from the form
            return;

        // Runs after validation, so logFilePath is known to be non-null here.
        checkLogFileExists(); //determine if we should append or overwrite existing log file

        //confirm if user wants to execute, if user clicks yes (1) record the execution settings

        if (Dialogs.showOkCancel("Confirm Execution", String.format("Please confirm that you would like to execute this project.%n"
                + "This will result in data being migrated to the Target Server")) == 1) {
            // Set before saving, so a failed save still reports the run as executed after the
            // error dialog, and the stage is closed either way.
            executed = true;
            //save all the settings to config, including the execution identifier of this run
            try {
                saveSettings();
            } catch (Exception ex) {
                Dialogs.showExceptionError(project, "Failed to save Execution Settings", ex);
            }
            stage.close();

        }

    }

    @FXML
    private void handleCancelButtonClick(ActionEvent event) {

        // Leaves executed false, so the caller sees no run.
        stage.close();

    }

    @FXML
    private void handleSetLogDefaultsButtonClick(ActionEvent event) {

        // The default path uses the current runId, and the debug box is cleared along with setting
        // the level to INFO.
        txtLogFilePath.setText(defaultLogFilePath());
        chkIncludeDebug.setSelected(false);
        cboLoggingLevel.setValue(Logger.levelName(Level.INFO));
    }

    /**
     * Inserts runId before every occurrence of "." plus LOG_EXTENSION in logFilePath. For example,
     * with an extension of "log" and runId "_7", "C:\logs\app.log" becomes "C:\logs\app_7.log". A
     * path without that suffix is returned unchanged. logFilePath is null until
     * readSettingsFromForm has run.
     */
    public String getExecutionLogFile() {
        //this returns the uniquely identified runtime log file using the
        //execution identifier.
        return logFilePath.replace("." + AppConstants.LOG_EXTENSION, String.format("%s.%s", runId, AppConstants.LOG_EXTENSION));
    }

    public Level getLogLevel() {
        return logLevel;
    }

    public SettingsManager getSettings() {
        return settings;
    }

    public boolean isIncludeDebug() {
        return includeDebug;
    }

    public UpdateOption getUpdateOption() {
        return updateOption;
    }

    public CreateOption getCreateOption() {
        return createOption;
    }

    public String getApplication() {
        return this.application;
    }

    public BusinessHoursAction getBusinessHoursAction() {
        return businessHoursAction;
    }

    public String getRunId() {
        return runId;
    }

    public boolean isExecuted() {
        return executed;
    }

    public boolean isOverwriteLog() {
        return overwriteLog;
    }

    /**
     * Builds folder, separator, prefix, project name, runId and extension. With folder "out",
     * prefix "exec_", project "P", runId "_3" and extension "log", the result on a "/" separator
     * is "out/exec_P_3.log".
     */
    private String defaultLogFilePath() {
        return String.format("%s%s%s%s%s.%s",
                project.getExecutionLogsFolder(),
                File.separator,
                AppConstants.EXECUTION_FILE_PREFIX,
                project.getDefinition().getProjectName(),
                runId,
                AppConstants.LOG_EXTENSION);
    }

    /**
     * Checks the backing fields in a fixed order and stops at the first problem, showing one
     * dialog and returning false. Variables come first; a failing variable switches to the
     * Variable Values tab and selects its row so the user lands on it.
     */
    private boolean validateSettings() {

        //start with variables
        for (VariableProperty v : variableHandler.getVariables()) {
            try {
                v.validate();
            } catch (Exception ex) {
                Dialogs.showExceptionError(project, "Invalid Variable Value", ex);
                thExecutionSettings.getSelectionModel().select(tabVariableValues);
                tblVariables.requestFocus();
                tblVariables.getSelectionModel().select(v);
                return false;
            }
        }
        if (updateOption == null) {
            Dialogs.showError("Invalid Execution Settings", "'Entry Exists' option is invalid or empty");
            return false;
        }
        if (createOption == null) {
            Dialogs.showError("Invalid Execution Settings", "'No Entry Exists' option is invalid or empty");
            return false;
        }
        if (businessHoursAction == null) {
            Dialogs.showError("Invalid Execution Settings", "'Business Hours Restriction Action' option is invalid or empty");
            return false;
        }

        try {
            //validate that migration method exists on the target server object
            if (migrationMethod == null || !project.getTargetServer().supportsMigrateMethod(migrationMethod)) {
                Dialogs.showError("Invalid Execution Settings", "'Migration Method' option is invalid or empty");
                return false;
            }
        } catch (Exception e) {
            Dialogs.showError("Invalid Execution Settings", "Unable to validate 'Migration Method' option");
            return false;
        }
        if (logLevel == null) {
            Dialogs.showError("Invalid Execution Settings", "'Log Level' selection is invalid or empty");
            return false;
        }
        // An empty path is accepted only when the level is NONE; a null path is always rejected.
        if (logFilePath == null || (logFilePath.isEmpty() && logLevel != Level.NONE)) {
            Dialogs.showError("Invalid Execution Settings", "'Log File Path' is empty");
            return false;
        } else if (!logFilePath.isEmpty()) {
            //log file path appears valid see if we can create the directory and that its writable
            File f1 = new File(logFilePath).getAbsoluteFile();
            // A missing parent directory is created here. Only a SecurityException from mkdir is
            // reported; the writability test in the else branch runs only when the parent already
            // exists.
            if (!f1.getParentFile().isDirectory()) {
                try {
                    f1.getParentFile().mkdir();

                } catch (SecurityException ex) {
                    Dialogs.showError("Invalid Execution Settings", String.format("'Log File Path' is invalid or cannot be reached%n%s", ex.getMessage()));
                    return false;
                }
            } else {
                try {
                    // An existing file must be writable; for a file not yet created, the parent
                    // directory must be readable.
                    if (f1.isFile() && !f1.canWrite() || !f1.isFile() && !f1.getParentFile().canRead()) {
                        throw new Exception("Log file is read only");
                    }
                } catch (Exception ex) {
                    Dialogs.showError("Invalid Execution Settings", "'Log File Path' cannot be written to");
                    return false;
                }
            }
        }
        if (migrationReport) {
            if (migrationReportLevel == null) {
                Dialogs.showError("Invalid Execution Settings", "'Migration Report Level' is invalid or empty");
                return false;
            }
        }
        if (chunkSize <= 0) {
            Dialogs.showError("Invalid Execution Settings", "'Migration Chunk Size' must be an integer greater than 0");
            return false;
        }

        try {
            // With application scopes, an import set application must be chosen and must pass
            // ServiceNowServer.validateApplication. Targets without scopes skip this check.
            if (project.getTargetServer().hasApplicationScopes() && cboImportSetApplication.getValue() != null) {
                try {
                    ServiceNowServer.validateApplication(cboImportSetApplication.getValue());
                } catch (Exception ex) {
                    Dialogs.showError("Invalid Execution Settings", String.format("Advanced Settings: Import Set Application is Invalid\n%s", cboImportSetApplication.getValue()));
                    return false;
                }
            } else if (project.getTargetServer().hasApplicationScopes()) {
                Dialogs.showError("Invalid Execution Settings", "'Import Set Application' is not selected");
                return false;
            }
        } catch (Exception e) {
            //a failure while checking the import set application does not block execution
        }

        return true;
    }

    /**
     * Asks only when logFilePath names an existing file: Yes sets overwriteLog, No clears it, and
     * any other result, such as cancel, leaves the previous value and does not stop the run. When
     * no file exists, appending is the default.
     */
    private void checkLogFileExists() {
        //see if the given log file already exists if it does then confirm we want to
        //override the existing log or append to have a complete log
        File f = new File(logFilePath);
        if (f.isFile()) {
            switch (Dialogs.showYesNoCancel("Confirm Execution Settings", "The log file already exists. Would you like to overwrite it?\n"
                    + "(Select 'No' below to append to the existing log)")) {
                case Dialogs.RESULT_NO:
                    overwriteLog = false;
                    break;
                case Dialogs.RESULT_YES:
                    overwriteLog = true;
                    break;
            }
        } else {
            overwriteLog = false;
        }
    }

    private void configureVariableTable() {
        //create cell factory and data adaptor to load the variable list into the table

        Callback<TableColumn<VariableProperty, String>, TableCell<VariableProperty, String>> cellFactory;

        cellFactory = new Callback<TableColumn<VariableProperty, String>, TableCell<VariableProperty, String>>() {
            @Override
            public TableCell call(final TableColumn<VariableProperty, String> column) {
                // Each value cell is an EditingCell built on the table and a new TextField; only
                // the value column gets this factory, so identifier and type stay read only.
                return new EditingCell(tblVariables, new TextField());
            }
        };

        colValue.setOnEditCommit(
                new EventHandler<TableColumn.CellEditEvent<VariableProperty, String>>() {
                    @Override
                    public void handle(TableColumn.CellEditEvent<VariableProperty, String> t) {
                        // The committed text is written into the row's VariableProperty through
                        // setValue, which is the list that validateSettings and saveSettings read.
                        t.getTableView().getItems().get(t.getTablePosition().getRow()).setValue(t.getNewValue());
                    }
                }
        );

        colValue.setCellFactory(cellFactory);

        colIdentifier.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<VariableProperty, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<VariableProperty, String> t) {
                return t.getValue().nameProperty();
            }
        });
        colType.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<VariableProperty, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<VariableProperty, String> t) {
                // The type property is shown through asString, so the column displays its string
                // form.
                return t.getValue().typeProperty().asString();
            }
        });
        colValue.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<VariableProperty, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<VariableProperty, String> t) {
                return t.getValue().valueProperty();
            }
        });

        // The table shows the handler's variable list itself, so edits reach the objects that are
        // later validated and saved.
        tblVariables.setItems(variableHandler.getVariables());

        DialogHelper.fitColumnWidths(tblVariables, 0.4, 120.0, 0.6);
    }

    /**
     * Copies every backing field into the store and then persists it through project.saveStore. A
     * failure there is rethrown, so callers show their own error. It returns true whenever it does
     * not throw.
     */
    private boolean saveSettings() throws Exception {

        settings.setCreateOption(createOption, true);
        settings.setBusinessHoursAction(businessHoursAction);
        settings.setMissingTargetFieldCheck(missingTargetWarning);
        settings.setUnmappedTargetFieldCheck(unmappedTargetWarning);
        settings.setUpdateOption(updateOption, true);
        settings.setMigrationMethod(project.getTargetServer(), migrationMethod, false);
        settings.setApplicationScope(application);
        settings.setImportSetApplication(cboImportSetApplication.getValue());
        settings.setAllowImportSetWsCreation(chkAllowImportSetGeneration.isSelected());
        settings.setMigrateChunkSize(chunkSize);
        settings.setRefreshObjectCache(reloadObjectCache);
        settings.setExecLogLevel(logLevel);
        settings.setExecLogIncDebug(includeDebug);
        settings.setWriteMigrateRpt(migrationReport);
        settings.setMigrateRptLevel(migrationReportLevel);
        // A path equal to the current default is stored as empty, so the next loadProject rebuilds
        // the default with a new runId instead of reusing this run's name.
        if (logFilePath.equals(defaultLogFilePath())) {
            settings.setLogFile("");
        } else {
            settings.setLogFile(logFilePath);
        }
        settings.setLastExecIdentifier(runId);

        // Clearing first means variables no longer in the definition do not remain in the store;
        // each current variable is then written by name.
        settings.clearVariables();

        for (VariableProperty v : variableHandler.getVariables()) {
            settings.setVariable(v.nameProperty().get(), v.getValue());
        }
        try {
            project.saveStore();
        } catch (Exception ex) {
            throw ex;
        }

        return true;
    }

    /**
     * Parses every control into its backing field. The results feed the null checks in
     * validateSettings, which is where unparseable or empty selections are reported.
     */
    private void readSettingsFromForm() {

        logFilePath = txtLogFilePath.getText();

        logLevel = Logger.levelOf(cboLoggingLevel.getValue());

        includeDebug = chkIncludeDebug.isSelected();
        migrationReport = chkMigrationReport.isSelected();

        migrationReportLevel = SettingsManager.parseLogLevel(cboMigrationReportLevel.getValue());

        updateOption = SettingsManager.parseUpdateOption(cboUpdateOption.getValue(), false);
        createOption = SettingsManager.parseCreateOption(cboCreateOption.getValue(), false);
        businessHoursAction = SettingsManager.parseBusinessHoursAction(cboBusinessHoursRestrictionAction.getValue());
        missingTargetWarning = chkMissingTargetFieldWarning.isSelected();
        unmappedTargetWarning = chkUnmappedTargetWarning.isSelected();
        migrationMethod = BaseServer.parseMigrateMethod(cboMigrationMethod.getValue(), false);
        chunkSize = SettingsManager.parseInt(txtMigrationChunkSize.getText());
        reloadObjectCache = chkReloadObjectCache.isSelected();
        //handle null condition by using application scope parsed from settings cfg
        if (cboApplication.getValue() != null) {
            application = cboApplication.getValue();
        }
    }

    @FXML
    private void handleSetVariableNULL(ActionEvent event) {

        // Stores "{NULL}" as the text value of the selected row; the button's binding guarantees a
        // row is selected when this runs.
        tblVariables.getSelectionModel().getSelectedItem().setValue("{NULL}");

    }

}
