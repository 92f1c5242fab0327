/*
 * Shows licence request text built from a Licence and lets the user close the window or send the
 * text by email. setLicence fills in the message and the recipient line. The email action turns
 * the message area's current text into a mailto URI and asks the host to open it; if that fails,
 * an error dialog tells the user to copy the text and send it by hand.
 */
package UI;

import app.mapping.Licence;
import app.util.LicenceKeyUtil;
import app.dialog.Dialogs;

import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * FXML Controller class
 */
public class LicenceRequestController implements Initializable {
    
    private Licence licence;
    @FXML
    private TextArea txtMessage;
    @FXML
    private Button btnClose;
    @FXML
    private TextField txtEmailAddress;
    Stage   stage;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }    
    
    /**
     * Must be called before the email action, which reads the message text filled in here.
     */
    public void setLicence(Licence licence) {
        this.licence = licence;
        txtMessage.setText(buildRequestText(licence));
        txtEmailAddress.setText(String.format("Email to: %s", "licensing@vendor.example"));
    }
    
    public void setStage(Stage stage) {
        this.stage = stage;
    }
    
    @FXML
    private void handleCloseButton(ActionEvent event) {
        closeWindow();
    }
    
    @FXML
    private void handleEmailAction(ActionEvent event) {
        try {
            Application app = new Application() {
                @Override
                public void start(Stage primaryStage) throws Exception {
                    throw new UnsupportedOperationException("Not supported yet.");
                }
            };
            
            // Any exception, from building the URI or from opening it, leads to the fallback
            // dialog with the error message attached.
            app.getHostServices().showDocument(buildMailtoUri(licence));
        }
        catch(Exception ex) {
            Dialogs.showError("Failed to Open the Default Email Application.", String.format("Please copy the above text and email to %s\n\n[Error: %s]", "licensing@vendor.example", ex.getMessage()));
        }
    }
    
    /**
     * The type name is upper-cased for the heading. Licence types 1 and 2 add a duration when a
     * term option matches the active and expiry dates, and only type 2 adds the expiry date.
     */
    private String buildRequestText(Licence licence) {
        StringBuilder   text = new StringBuilder();
        
        text.append(String.format("Acme Migrator %s Licence Request\n\n", Licence.getTypeName(licence.getLicenceType()).toUpperCase()));
        text.append(String.format("Company Name: %s\n", licence.getCompany()));
        text.append(String.format("Contact Name: %s\n", licence.getContactName()));
        text.append(String.format("Contact Phone: %s\n", licence.getContactPhone()));
        text.append(String.format("Host ID: %s\n", licence.getMacAddress()));
        text.append(String.format("Product Version: %s\n", LicenceKeyUtil.getVersion()));
        text.append(String.format("Licence Type: %s\n", Licence.getTypeName(licence.getLicenceType())));
        text.append(String.format("Active Date: %s\n", licence.getActiveDateText()));
        
        if (licence.getLicenceType() == 2 || licence.getLicenceType() == 1) {
            Licence.TermOption  termOption = licence.getTermOption(licence.getActiveDate(), licence.getExpiryDate());
            
            if (termOption != null) {
                text.append(String.format("Duration: %s\n", termOption.toString()));
            }

            if (licence.getLicenceType() == 2) {
                text.append(String.format("Expiry Date: %s\n", licence.getExpiryDateText()));
            }
        }

        // Only options whose state is true are listed, in the map's iteration order.
        Map<String, Boolean>    enabledOptions = licence.getOptionStates();

        for (Map.Entry<String,Boolean> entry : enabledOptions.entrySet()){   
            if (entry.getValue()) {
                text.append(String.format("%s : Yes\n", entry.getKey()));
            }
        }
        
        return text.toString();
    }
    
    /**
     * The subject and body are percent-encoded separately; the body uses the text area's current
     * content, so edits the user made are sent too.
     */
    private String buildMailtoUri(Licence licence) throws Exception {
        try {
            StringBuilder   strURI = new StringBuilder("mailto:").append("licensing@vendor.example");    

            strURI.append("?subject="); 
            strURI.append(urlEncode("Acme Migrator Licence Request"));
        
            strURI.append("&body=");        

            strURI.append(urlEncode(String.format("%s", txtMessage.getText())));
            
            return strURI.toString();
        }
        catch (Exception ex) {
            throw new Exception(String.format("Failed to obtain mailTo: URI.\n%s", ex.getMessage()), ex);
        }
    }
    
    /**
     * URLEncoder uses form encoding, where a space becomes '+', so '+' is turned into %20, and the
     * escapes for ! ' ( ) ~ are turned back into plain characters. For example, "a b(1)" encodes
     * to "a+b%281%29" and ends as "a%20b(1)"; a literal '+' was already escaped as %2B.
     */
    private String urlEncode(String str) throws Exception {
        return URLEncoder.encode(str, "UTF-8").replaceAll("\\+", "%20").replaceAll("\\%21", "!").replaceAll("\\%27", "'").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\%7E", "~");
    }
    
    /**
     * Relies on setStage having been called; stage is null until then.
     */
    private void closeWindow() {
        stage.close();
    }
    
}
