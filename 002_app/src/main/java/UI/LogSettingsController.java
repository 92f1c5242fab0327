/*
 * Edits the global logging settings (level, include-debug flag and overwrite option) and lets the
 * user view or clear the current project's log file. loadSettings must supply a project, whose
 * logger and log file path the handlers use, and setStage must be called because the OK and Cancel
 * handlers close the stage. Values are read from and written to the SettingsManager instance. OK
 * writes only the values that changed and saves global settings only if one did. It also pushes a
 * changed level straight onto the project's logger. The include-debug box is disabled and cleared
 * while the level is "None" or unset.
 */
package UI;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import app.connection.Logger;
import app.dialog.Dialogs;
import app.dialog2.DialogHelper;
import app.mapping.Project2;
import app.mapping.SettingsManager;

/**
 * FXML Controller class
 *
 */
public class LogSettingsController implements Initializable {
    // Log
    @FXML private ComboBox<String> cboLoggingLevel;
    @FXML private CheckBox chkIncludeDebug;
    @FXML private TextField txtLogFilePath;
    @FXML private CheckBox chkOverwrite;
    
    @FXML private Button btnOK;
    @FXML private Button btnCancel;
    @FXML private Button btnViewLog;
    @FXML private Button btnClearLog;
    
    /**
     * Set by loadSettings; OK, View Log and Clear Log all use it, so loadSettings must run first.
     */
    private Project2 project;
    private Stage stage;
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Populate the combo box with the log levels at runtime
        cboLoggingLevel.getItems().addAll(Logger.getLevelNames());

        // Disable the Include Debug if logging is off/blank
        chkIncludeDebug.disableProperty().bind(Bindings.or(
                Bindings.equal(cboLoggingLevel.valueProperty(), "None"),
                Bindings.isNull(cboLoggingLevel.valueProperty())));

        // Clears the tick whenever the box becomes disabled, so OK does not save include-debug as
        // true for a disabled box.
        chkIncludeDebug.disableProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // True if disabled
                if (newValue.booleanValue())
                    chkIncludeDebug.setSelected(false);
            }
        });
    }

    /**
     * The log path comes from the project; level, include-debug and overwrite come from
     * SettingsManager. The level is set first, so the disable binding already reflects it when the
     * debug box is ticked.
     */
    public void loadSettings(Project2 settings) {
        this.project = settings;
        txtLogFilePath.setText(settings.getLogFile());
        cboLoggingLevel.setValue(Logger.levelName(SettingsManager.getInstance().getLogLevel()));
        chkIncludeDebug.setSelected(SettingsManager.getInstance().isLogIncDebug());
        chkOverwrite.setSelected(SettingsManager.getInstance().isLogOverwriteOption());
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }
 
    @FXML
    private void handleOKButtonClick(ActionEvent event) {
        // Records whether any setting differs from SettingsManager, so an unchanged dialog does
        // not rewrite the settings file.
        boolean isChanged = false;
        
        if (SettingsManager.getInstance().isLogIncDebug() != chkIncludeDebug.isSelected()) {
            SettingsManager.getInstance().setLogIncDebug(chkIncludeDebug.isSelected());
            isChanged = true;
        }
        // A null or empty combo value is stored as NONE; otherwise the name is converted back with
        // Logger.levelOf.
        if (SettingsManager.getInstance().getLogLevel() != Logger.levelOf(cboLoggingLevel.getValue())) {
            if (cboLoggingLevel.getValue() == null || cboLoggingLevel.getValue().isEmpty())
                SettingsManager.getInstance().setLogLevel(Logger.Level.NONE);
            else
                SettingsManager.getInstance().setLogLevel(Logger.levelOf(cboLoggingLevel.getValue()));
            // The new level is applied to the live logger so it takes effect without a restart.
            project.getLogger().setLevel(SettingsManager.getInstance().getLogLevel());
            isChanged = true;
        }
        if (SettingsManager.getInstance().isLogOverwriteOption() != chkOverwrite.isSelected()) {
            SettingsManager.getInstance().setLogOverwriteOption(chkOverwrite.isSelected());
            isChanged = true;
        }
        
        // A failed save shows an error, but the dialog still closes and the values set in
        // SettingsManager stay in memory.
        try {
            if (isChanged)
                SettingsManager.saveGlobalSettings();
        }
        catch (Exception ex) {
            Dialogs.showExceptionError(project, "Unable to Update Settings File", ex);
        }
        
        stage.close();
    }

    @FXML
    private void handleCancelButtonClick(ActionEvent event) {
        stage.close();
    }
    
    @FXML
    private void handleViewLogClick(ActionEvent event) {
        // Tracks whether the finally block still has to reopen the logger it closed.
        boolean logClosed = false;
        
        try {
            File file = new File(project.getLogFile());                
            // The writer is closed before the file is handed to the viewer, and is reopened
            // afterwards.
            if (project.getLogger().isOpen()) {
                project.getLogger().closeWriter();
                logClosed = true;
            }
            
            // Check file exists and open
            if (!file.isFile()) {
                // For a missing file only a warning is shown, and the finally block reopens the
                // logger.
                Dialogs.showWarning("Cannot open log file", String.format("Log file %s does not exist", file.getAbsoluteFile()));
            }
            else {
                // Reopening passes to the second callback, which sleeps 3000 ms and then schedules
                // open(true) on the FX thread. Clearing logClosed stops the finally block from
                // reopening it a second time.
                boolean reopen = logClosed;
                logClosed = false; // reopened once the desktop has had the file
                DialogHelper.openFile(file, ex -> Dialogs.showLoggedError(project, "Failed to open Log File", String.format("Unable to open the log file %s.\n%s", project.getLogFile(), ex.getMessage())), () -> {
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                    }
                    if (reopen)
                        Platform.runLater(() -> project.getLogger().open(true));
                });
            }
        }
        finally {
            // Reopens the logger when reopening was not handed to the callback, such as a missing
            // file or an exception thrown before the handoff.
            if (logClosed)
                project.getLogger().open(true);
        }
    }
    
    @FXML
    private void handleClearLogClick(ActionEvent event) {
        try {
            // The log is reset only on RESULT_YES. Any exception from the prompt or the reset is
            // shown as a logged error.
            if (Dialogs.showYesNo("Confirm Clear Log", "The current contents of the log will be deleted.\n\nDo you want to continue?") == Dialogs.RESULT_YES)
                project.getLogger().reset();
        }
        catch (Exception ex) {
            Dialogs.showLoggedError(project, "Failed to clear Log File", String.format("Unable to clear the log file %s.\n%s", project.getLogFile(), ex.getMessage()));
        }
    }
}
