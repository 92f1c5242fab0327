/*
 * Modal single-line text prompt. The static showPrompt loads the prompt FXML and gives the new
 * controller its label, initial text, optional validator and stage, then blocks until the window
 * closes and returns the stored value. OK stores the field text only when the validator accepts
 * it, leaving the window open otherwise, while Cancel stores the initial value. Closing the window
 * any other way leaves the value unset, so null comes back.
 */
package app.dialog;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

/**
 * FXML Controller class
 */
public class PromptPopupController implements Initializable {
    /**
     * Read by showPrompt after the window closes; null until OK succeeds or Cancel is pressed.
     */
    private final StringProperty valueProperty = new SimpleStringProperty();

    private String initialValue;
    private Callback <String, Boolean > validationCallback;
    private Stage stage;
    /**
     * Placeholder instances, replaced when FXMLLoader injects an element whose fx:id matches the
     * field name.
     */
    @FXML
    Label lblInstruction = new Label();
    @FXML
    TextField txtValue = new TextField();
    
    
    /**
     * Initializes the controller class.
     */
    public void initialize(URL url, ResourceBundle rb) {
    }
    
    public static String showPrompt(String title, String lbl, String initialValue, Callback<String, Boolean> validationCallback)
    {
        PromptPopupController controller = null;
        try {
            final FXMLLoader loader = new FXMLLoader(Dialogs.getInstance().getClass().getResource("/UI/Dialog/PromptPopup.fxml"));
            final Stage newStage = new Stage();
            final Parent root = (Parent) loader.load();
            
            // Private fields are assigned directly because showPrompt belongs to the same class.
            controller = loader.getController();
            
            newStage.initStyle(StageStyle.UTILITY);
            controller.initialValue = initialValue;
            controller.txtValue.setText(initialValue);
            controller.lblInstruction.setText(lbl);
            controller.validationCallback = validationCallback;
            newStage.setTitle(title);
            final Scene scene = new Scene(root);
            newStage.setScene(scene);
            newStage.setTitle(title);
            controller.setStage(newStage);
            newStage.initModality(Modality.APPLICATION_MODAL);
            newStage.showAndWait();
            
        } catch (IOException ex) {
            System.err.printf("Class: %s", Dialogs.getInstance().getClass().getName());
            System.err.println(ex.getMessage());
            // A load failure returns null, just like a window closed without OK or Cancel.
            return null;
        }
        
        return controller.valueProperty.getValue();
        
    }
    
    private void setStage(Stage s)
    {
        this.stage = s;
    }

    /**
     * A null validator accepts any text. A false result stores nothing and keeps the stage open
     * for another try.
     */
    @FXML
    private void handleOKAction(ActionEvent event) {
        boolean valid = true;
        if (validationCallback != null) {
            valid = validationCallback.call(txtValue.getText());
        }
        
        
        if (valid) {
            this.valueProperty.set(txtValue.getText());
            stage.close();
        }
    }
    
    /**
     * Storing the initial value makes Cancel indistinguishable, to the caller, from OK with
     * unchanged text.
     */
    @FXML
    private void handleCancelAction(ActionEvent event) {
        this.valueProperty.set(initialValue);
        stage.close();
    }
    
    public String getValue()
    {
        return this.valueProperty.get();
    }

}
