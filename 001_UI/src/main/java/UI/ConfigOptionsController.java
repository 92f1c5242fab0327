package UI;

import controls.IntegerTextField;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Objects;
import java.util.ResourceBundle;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import model.ConfigurationSettings;
import model.Utility;

/**
 * FXML Controller class
 */
public class ConfigOptionsController implements Initializable {

    private ConfigurationSettings configSettings = null;
    private Stage stage;

    /**
     * Boolean property to signal whether the current settings have been changed
     * without having been applied
     */
    private final BooleanProperty changed = new SimpleBooleanProperty();

    /**
     * Flag to indicate whether the ITSM Bridge needs to be restarted.
     */
    private boolean requiresRestart = false;

    /**
     * Invalidate listener method - called whenever the configuration settings
     * are changed in any way.
     *
     */
    private final InvalidationListener invalidationListener = new InvalidationListener() {
        @Override
        public void invalidated(Observable observable) {
            changed.setValue(configChanged());
        }
    };

    @FXML
    private Label lblARAPIPath;
    @FXML
    private CheckBox chkSupportAR;
    @FXML
    private IntegerTextField txtMaxMemory;
    @FXML
    private IntegerTextField txtInitialMemory;
    @FXML
    private TextField txtARAPIPath;
    @FXML
    private Button btnBrowseARAPIPath;
    @FXML
    private TextField txtAdditionalParams;
    @FXML
    private Button btnApply;
    @FXML
    private Button btnCancel;
    @FXML
    private Label lblMessage;
    @FXML
    private Button btnHelp;
    @FXML
    private CheckBox chkSupportOracle;
    @FXML
    private Label lblOracleDriverPath;
    @FXML
    private TextField txtOracleDriverPath;
    @FXML
    private Button btnBrowseOracleDriverPath;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Bind check boxes to enable/disable the panes on the configuration form

        // AR Settings Pane
        txtARAPIPath.disableProperty().bind(Bindings.not(chkSupportAR.selectedProperty()));
        lblARAPIPath.disableProperty().bind(txtARAPIPath.disableProperty());
        btnBrowseARAPIPath.disableProperty().bind(txtARAPIPath.disableProperty());

        // Oracle Settings Pane
        txtOracleDriverPath.disableProperty().bind(Bindings.not(chkSupportOracle.selectedProperty()));
        lblOracleDriverPath.disableProperty().bind(txtOracleDriverPath.disableProperty());
        btnBrowseOracleDriverPath.disableProperty().bind(txtOracleDriverPath.disableProperty());

        // Monitor any changes to the configuration parameters
        txtARAPIPath.textProperty().addListener(invalidationListener);
        txtOracleDriverPath.textProperty().addListener(invalidationListener);
        txtAdditionalParams.textProperty().addListener(invalidationListener);
        chkSupportAR.selectedProperty().addListener(invalidationListener);
        chkSupportOracle.selectedProperty().addListener(invalidationListener);
        txtMaxMemory.textProperty().addListener(invalidationListener);
        txtInitialMemory.textProperty().addListener(invalidationListener);

        /*
         * If the current configuration is altered in any way, then display the
         * message to advise the user that they need to apply/save their
         * changes.
         */
        lblMessage.visibleProperty().bind(changed);
        btnApply.disableProperty().bind(Bindings.not(changed));
    }

    /**
     * Sets the Stage for the controller and adds a listener to ensure the
     * ConfigForm is handled correctly.
     *
     * @param stg The stage to set for this controller
     */
    public void setStage(Stage stg) {
        this.stage = stg;

        stage.setOnCloseRequest(new EventHandler() {
            @Override
            public void handle(Event event) {
                if (!confirmClose()) {
                    event.consume();
                }
            }
        });
    }

    public void initialiseSettings(boolean requiresRestart, File cfg) throws Exception {
        configSettings = new ConfigurationSettings();
        boolean configLoaded = configSettings.loadConfig(cfg);

        if (configLoaded) {
            System.out.print(String.format("Configuration File Loaded. [%s]", cfg.getAbsolutePath()));
        } else {
            System.out.print(String.format("Configuration File Not found, using defaults. [%s]", cfg.getAbsolutePath()));
        }
        initialiseARSettings();
        initialiseOracleSettings();
        initialiseAdvancedSettings();
        this.requiresRestart = requiresRestart;

        // Set changed flag according to whether the configuration file existed and is the current version
        changed.setValue((!configLoaded) || !configSettings.isCurrentVersion());
    }

    /**
     * Initialise the AR Webservice Settings pane from the ConfigurationSettings
     * object.
     */
    private void initialiseARSettings() {
        if (!configSettings.getARAPISupported()) {
            // Disable support for AR
            chkSupportAR.setSelected(false);

            try {
                // Attempt to determine a likely location for the ARAPI directory
                txtARAPIPath.setText(Utility.getDefaultARAPILibFolder());
            } catch (Exception ex) {
                System.err.printf(String.format("Error while looking for AR System API folders\n%s", ex.getMessage()));
                ex.printStackTrace(System.err);
            }
        } else {
            chkSupportAR.setSelected(true);
            txtARAPIPath.setText(configSettings.getARAPILib());
        }
    }

    /**
     * Initialise the Oracle Settings pane from the ConfigurationSettings
     * object.
     */
    private void initialiseOracleSettings() {
        if (!configSettings.getOracleSupported()) {
            // Disable support for Oracle
            chkSupportOracle.setSelected(false);
            txtOracleDriverPath.setText("");
        } else {
            chkSupportOracle.setSelected(true);
            txtOracleDriverPath.setText(configSettings.getOracleDriverPath());
        }
    }

    /**
     * Determines whether the current settings have been altered (i.e. changed
     * \ not saved)
     */
    private boolean configChanged() {
        if (configSettings == null) {
            return true;
        }

        if (!configSettings.isCurrentVersion()) {
            return true;
        }

        if (chkSupportAR.isSelected()) {
            if (!Objects.equals(txtARAPIPath.getText(), configSettings.getARAPILib())) {
                return true;
            }
        } else {
            if (!configSettings.getARAPILib().isEmpty()) {
                return true;
            }
        }

        if (chkSupportOracle.isSelected()) {
            if (!Objects.equals(txtOracleDriverPath.getText(), configSettings.getOracleDriverPath())) {
                return true;
            }
        } else {
            if (!configSettings.getOracleDriverPath().isEmpty()) {
                return true;
            }
        }

        if (!Objects.equals(txtInitialMemory.getText(), Integer.toString(configSettings.getInitialMemory()))) {
            return true;
        }

        if (!Objects.equals(txtMaxMemory.getText(), Integer.toString(configSettings.getMaxMemory()))) {
            return true;
        }

        if (!Objects.equals(txtAdditionalParams.getText(), configSettings.getOtherJVMParams())) {
            return true;
        }

        // No changes found
        return false;
    }

    /**
     * Initialise the Advanced Settings pane from the ConfigurationSettings
     * object.
     */
    private void initialiseAdvancedSettings() {
        txtMaxMemory.setText(Integer.toString(configSettings.getMaxMemory()));
        txtInitialMemory.setText(Integer.toString(configSettings.getInitialMemory()));
        txtAdditionalParams.setText(configSettings.getOtherJVMParams());
    }

    /**
     * Handles the click event for the Browse button for the AR API configuration
     * setting
     * @param event
     */
    @FXML
    private void handleARAPIBrowseButtonClick(ActionEvent event) {
        DirectoryChooser fc = new DirectoryChooser();
        fc.setTitle("Select AR API Library (lib) Directory");

        if (txtARAPIPath.getText().isEmpty()) {
            File initialFolder;
            try {
                // No path entered yet, try to determine the likely location
                initialFolder = new File(Utility.getDefaultARAPILibFolder() + "/*");
            } catch (Exception ex) {
                initialFolder = new File("");
            }
            if (initialFolder.isDirectory()) {
                fc.setInitialDirectory(initialFolder);
            }
        } else {
            File initialFile = new File(txtARAPIPath.getText());
            File initialFolder = initialFile.getParentFile();
            if (initialFolder != null && initialFolder.isDirectory()) {
                fc.setInitialDirectory(initialFolder);
            }
        }

        File f = fc.showDialog(stage.getOwner());
        if (f != null) {
            // Update AR API Library Path property
            txtARAPIPath.textProperty().set(f.getAbsolutePath());
        }
    }

    /**
     * Handles the click event for the Browse button for the Oracle JDBC driver
     * setting
     * @param event
     */
    @FXML
    private void handleOracleDriverBrowseButtonClick(ActionEvent event) {
        // Use File Chooser to allow the user to select the Oracle driver jar
        FileChooser fc = new FileChooser();
        fc.setTitle("Select Oracle Driver (ojdbc)");
        FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("Java Archive File", "*.jar");
        fc.getExtensionFilters().add(extFilter);

        if (txtOracleDriverPath.getText().isEmpty()) {
            File initialFolder = new File("");
            if (initialFolder.isDirectory()) {
                fc.setInitialDirectory(initialFolder);
            }
        } else {
            File initialFile = new File(txtOracleDriverPath.getText());
            File initialFolder = initialFile.getParentFile();
            if (initialFolder != null && initialFolder.isDirectory()) {
                fc.setInitialDirectory(initialFolder);
            }
        }

        File f = fc.showOpenDialog(stage.getOwner());
        if (f != null) {
            // Update Oracle Driver Path property
            txtOracleDriverPath.textProperty().set(f.getAbsolutePath());
        }
    }

    /**
     * Handles the click event for the apply button - validates and saves the
     * configuration settings.
     *
     * @param event
     */
    @FXML
    private void handleApplyAction(ActionEvent event) {

        ConfigurationSettings tmp = new ConfigurationSettings();

        tmp.setPathToJava(configSettings.getPathToJava());
        tmp.setMaxMemory(Integer.parseInt(txtMaxMemory.getText()));
        tmp.setInitialMemory(Integer.parseInt(txtInitialMemory.getText()));
        tmp.setARAPILib((chkSupportAR.isSelected() ? txtARAPIPath.getText() : null));
        tmp.setOracleDriverPath((chkSupportOracle.isSelected() ? txtOracleDriverPath.getText() : null));
        tmp.setOtherJVMParams(txtAdditionalParams.getText());
        tmp.setConfigFilePath(configSettings.getConfigFilePath());

        StringBuilder messages = new StringBuilder(200);
        // Validate the settings
        boolean valid = tmp.validateSettings(messages);

        if (!valid) {
            showDialog("Invalid Configuration Settings", messages.toString(), 2);
            return;
        }

        if ((chkSupportAR.isSelected()) && (txtARAPIPath.getText().isEmpty())) {
            showDialog("Invalid Configuration Settings", "No AR API Library Path has been selected.", 2);
            return;
        }

        if (messages.length() > 0) {
            messages.append("\nDo you want to apply these settings?");
            int result = showDialog("Configuration Settings - Warnings", messages.toString(), 8);
            if (result != MessagePopupController.RESULT_YES) {
                // Don't apply any changes
                return;
            }
        }

        // Save the new configuration settings to the configuration file
        configSettings = tmp;
        try {
            configSettings.writeSettings();
            promptForRestart();
            // Hide the configuration pane after applying the changes
            stage.hide();
        } catch (Exception ex) {
            showDialog("Failed to Write Configuration Settings", ex.getMessage(), 2);
        }
    }

    /**
     * Handles the click event for the cancel button. If there are any unapplied
     * changes, then the user is prompted to confirm whether they wish to leave
     * without applying the settings
     */
    @FXML
    private void handleCancelAction(ActionEvent event) {
        if (confirmClose()) {
            changed.setValue(false);
            stage.hide();
        }
    }

    /**
     * Checks to see whether the configuration settings have been applied before
     * closing the ConfigForm
     */
    private boolean confirmClose() {
        try {
            if (!changed.getValue()) {
                promptForRestart();
                return true;
            }

            int result = showDialog("Confirm Close", "Do you want to close the Configuration Options without saving?", 8);
            if (result != MessagePopupController.RESULT_NO) {
                return true;
            }

            return false;

        } catch (Exception e) {
            // Something went wrong - so allow the user to close the ConfigForm
            return true;
        }
    }

    /**
     * Displays a warning to advise the user that the ITSM Bridge application
     * will need to be restarted in order to pick up any changes to the
     * configuration settings.
     */
    private void promptForRestart() {
        try {
            if (requiresRestart && changed.getValue()) {
                showDialog("Restart Required", "You must restart the ITSM Bridge Application for these changes to take effect.", 0);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Shows a modal dialog with the specified title and message
     *
     * @param title The Title of the message popup window
     * @param message The message text to display
     * @return Status Code indicating which button was selected.
     */
    private static int showDialog(String title, String message, int type) {
        FXMLLoader loader;

        try {
            loader = new FXMLLoader(MessagePopupController.class.getResource("MessagePopup.fxml"));
            Stage newStage = new Stage();
            Parent root;
            root = (Parent) loader.load();
            MessagePopupController controller = loader.getController();
            newStage.initStyle(StageStyle.UTILITY);

            Scene scene = new Scene(root);
            controller.setMessage(message, type);
            newStage.setScene(scene);
            newStage.setTitle(title);
            controller.setStage(newStage);
            newStage.initModality(Modality.APPLICATION_MODAL);
            newStage.showAndWait();

            int result = controller.getReturnValue();

            return result;

        } catch (IOException ex) {
            System.out.printf("Class: %s", Utility.class.getName());
            System.out.printf(ex.getMessage());
            ex.printStackTrace(System.err);

            return -1;
        }
    }

    public ConfigurationSettings getConfigSettings() {
        return configSettings;
    }

    /**
     * Shows help about the configuration options screen
     *
     * @param event
     */
    @FXML
    private void handleHelpAction(ActionEvent event) {
        FXMLLoader loader;

        try {
            loader = new FXMLLoader(MessagePopupController.class.getResource("Help.fxml"));
            Stage newStage = new Stage();
            Parent root;
            root = (Parent) loader.load();
            HelpController controller = loader.getController();
            newStage.initStyle(StageStyle.UTILITY);

            Scene scene = new Scene(root);
            newStage.setScene(scene);
            newStage.setTitle("ITSM Bridge Configuration Tool Help");
            controller.setStage(newStage);

            newStage.initModality(Modality.APPLICATION_MODAL);
            newStage.showAndWait();
        } catch (IOException ex) {
            System.out.printf("Class: %s", Utility.class.getName());
            System.out.printf(ex.getMessage());
            ex.printStackTrace(System.err);
        }
    }
}
