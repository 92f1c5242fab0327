/*
 * Asks the user how target forms mapped to a source form of a different name should be handled in
 * a report, offering three choices that match MappingOption. showFormCount sets the message text.
 * OK stores the chosen option and closes the stage, while Cancel closes it with no choice. The
 * caller reads the outcome through getSelected after the stage closes.
 */
package app.ui.dialogs;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.stage.Stage;

import app.dialog.Dialogs;

public class MappingOptionController implements Initializable {

    public enum MappingOption {
        SAME_NAME_SOURCE,
        MAPPED_SOURCE,
        DO_NOT_ADD
    }
    
    private Stage stage;

    @FXML
    private Label lblMessage;
    
    @FXML
    private RadioButton optSameName;

    @FXML
    private RadioButton optMappedForm;

    @FXML
    private RadioButton optDoNotAdd;

    @FXML
    private Button btnOK;

    @FXML
    private Button btnCancel;
    
    @FXML
    private ToggleGroup grpOptions;
    
    /**
     * Null means the dialog was cancelled or no option was confirmed.
     */
    private MappingOption selected = null;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // OK stays disabled until an option in the toggle group is selected.
        btnOK.disableProperty().bind(grpOptions.selectedToggleProperty().isNull());
    }    
    
    public void showFormCount(int formCount) {
        StringBuilder builder = new StringBuilder(200);
        // A count of one gets a singular sentence; any other count, zero included, uses the plural
        // with the number, such as "3 target forms".
        if (formCount == 1) {
            builder.append("One target form is mapped to a source form of a different name.\n");
        } else {
            builder.append(formCount).append(" target forms are mapped to a source form of a different name.\n");
        }
        builder.append("Please select how you want to configure these forms in the report.");
        lblMessage.setText(builder.toString());
    }
    
    @FXML
    private void handleOKAction(ActionEvent event) {
        try {
            if (grpOptions.getSelectedToggle() == null) {
                Dialogs.showError("No Option Selected", "Please select one of the otions above");
            } else {
                // The radio button ids match the enum constant names
                selected = MappingOption.valueOf(((RadioButton)grpOptions.getSelectedToggle()).getId());
            }        
            // If valueOf rejects the id, the exception skips this close, and the error is shown
            // with the dialog still open.
            stage.close();
        } catch (Exception ex) {
            Dialogs.showError("Unexpected Error", ex.getMessage());
        }
    }

    @FXML
    private void handleCancelAction(ActionEvent event) {
        selected = null;
        stage.close();
    }
    
    public void setStage(Stage s) {
        this.stage = s;
    }

    public MappingOption getSelected() {
        return selected;
    }

}
