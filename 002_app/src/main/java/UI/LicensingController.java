package UI;

import app.dialog.Dialogs;
import app.mapping.Licence;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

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

/**
 * FXML Controller class: shows the licence status, and takes the licensee details and a licence key
 */
public class LicensingController implements Initializable {

    private Licence licence;
    private Stage stage;

    @FXML
    private Label lblStatus;
    @FXML
    private TextField txtCompany;
    @FXML
    private TextField txtContact;
    @FXML
    private TextField txtPhone;
    @FXML
    private TextField txtLicenceKey;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void setLicence(Licence licence) {
        this.licence = licence;
        txtCompany.setText(licence.getCompany());
        txtContact.setText(licence.getContactName());
        txtPhone.setText(licence.getContactPhone());
        txtLicenceKey.setText(licence.getLicenceKey());
        lblStatus.setText(licence.getStatusMessage());
    }

    @FXML
    private void handleActivateAction(ActionEvent event) {
        applyDetails();
        licence.setLicenceKey(txtLicenceKey.getText());
        try {
            licence.activate();
            lblStatus.setText(licence.getStatusMessage());
        } catch (Exception ex) {
            lblStatus.setText(String.format("%s%n%s", licence.getStatusMessage(), ex.getMessage()));
        }
    }

    @FXML
    private void handleRequestAction(ActionEvent event) {
        applyDetails();
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("LicenceRequest.fxml"));
            Stage newStage = new Stage();

            Parent root = (Parent) loader.load();
            LicenceRequestController controller = (LicenceRequestController) loader.getController();
            controller.setStage(newStage);
            controller.setLicence(licence);
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            newStage.setTitle("ITSM Bridge - Licence Request");
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(stage);
            newStage.showAndWait();

        } catch (IOException ex) {
            Dialogs.showExceptionError(null, "Failed to open Licence Request", ex);
        }
    }

    @FXML
    private void handleCloseAction(ActionEvent event) {
        applyDetails();
        stage.close();
    }

    private void applyDetails() {
        licence.setCompany(txtCompany.getText());
        licence.setContactName(txtContact.getText());
        licence.setContactPhone(txtPhone.getText());
    }
}
