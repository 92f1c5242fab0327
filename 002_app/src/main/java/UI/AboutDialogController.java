/*
 * Fills the About dialog's logo, version, release, product name and licence status labels once
 * FXML injection is done. The licence text comes from the shared SettingsManager instance. The OK
 * button closes whichever stage was passed to setStage, so setStage must be called before the
 * dialog is shown.
 */
package UI;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import app.mapping.SettingsManager;
import app.util.AppConstants;

public class AboutDialogController implements Initializable {

    @FXML
    private Button btnOK;

    @FXML
    private Label lblCopyright;

    @FXML
    private ImageView imgLogo;

    @FXML
    private Label lblProductName;

    @FXML
    private Label lblVersion;

    @FXML
    private Label lblRelease;

    @FXML
    private Label lblLicence;

	private Stage stage;
	
	@Override
	public void initialize(URL url, ResourceBundle rb) {
		Image img = new Image("/resources/images/Logo.png"); 
		imgLogo.setImage(img);
		lblVersion.setText(String.format("Version %d.%d.%d%s", 3, 6,
				6, ""));
		lblRelease.setText(String.format("Released %s",
				"February 2018"));
		lblProductName.setText(AppConstants.APP_NAME);
		lblLicence.setText(SettingsManager.getInstance().getLicence().getStatusMessage());
	}

	public void setStage(Stage stage) {
        this.stage = stage;
	}
	

    @FXML
    private void handleOKEvent(ActionEvent event) {
    	// Uses the stage from setStage; if setStage was never called, stage is still null here.
    	stage.close();
    }
}
