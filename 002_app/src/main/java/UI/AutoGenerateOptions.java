/*
 * Backs a modal dialog for auto-generation options: match by field name (stored as 1) or by field
 * ID (stored as 2), whether to overwrite existing entries, and whether to include system ones. A
 * caller calls setStage, may call updateIdMatchAvailability, shows the stage, then reads
 * isConfirmed and the getters. The getters return their defaults (1, no overwrite, include system)
 * unless OK succeeded, because the values are copied from the controls only in handleOKAction.
 */
package UI;

import app.dialog.Dialogs;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class AutoGenerateOptions implements Initializable {

    private Stage stage;
    private boolean overwriteExisting = false;
    private boolean includeSystem = true;
    private int matchBy = 1;
    private boolean confirmed = false;

    @FXML
    private RadioButton optMatchFieldID;

    @FXML
    private ToggleGroup grpMatchBy;

    @FXML
    private RadioButton optMatchFieldName;

    @FXML
    private CheckBox chkOverwrite;

    @FXML
    private CheckBox chkIncludeSystem;

    @FXML
    private Button btnCancel;

    @FXML
    private Button btnOK;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Field name matching starts selected, which agrees with the default matchBy of 1.
        optMatchFieldName.selectedProperty().set(true);
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        this.stage.setTitle("Auto Generate Options");
        this.stage.initModality(Modality.WINDOW_MODAL);
    }

    public void updateIdMatchAvailability(boolean supportsIDMatching) {
        optMatchFieldID.setDisable(!supportsIDMatching);
        // When ID matching is switched off while it is the current choice, the selection moves to
        // field name, so the chosen option is not one that cannot be clicked.
        if (optMatchFieldID.isDisable() && optMatchFieldID.isSelected()) {
            optMatchFieldName.setSelected(true);
        }

    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public int getMatchBy() {
        return matchBy;
    }

    public boolean isIncludeSystem() {
        return includeSystem;
    }

    public boolean isOverwriteExisting() {
        return overwriteExisting;
    }

    @FXML
    private void handleCancelAction(ActionEvent event) {
        stage.close();
    }

    @FXML
    private void handleOKAction(ActionEvent event) {

        // The dialog stays open and no value is stored when neither radio button is on.
        if (!optMatchFieldID.isSelected() && !optMatchFieldName.isSelected()) {
            Dialogs.showError("Incomplete option Settings", "No Match By option selected.");
            return;
        }

        if (optMatchFieldID.isSelected()) {
            matchBy = 2;
        } else {
            matchBy = 1;
        }

        overwriteExisting = chkOverwrite.isSelected();
        includeSystem = chkIncludeSystem.isSelected();
        // confirmed becomes true only here, after every value has been copied. Cancel closes the
        // dialog without changing any field, so isConfirmed stays false.
        confirmed = true;
        stage.close();

    }
}
