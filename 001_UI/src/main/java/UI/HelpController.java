/*
 * Hosts a help window: once the caller supplies its stage, it loads an HTML page from the
 * classpath into the web view, and its close button hides that stage.
 */
package UI;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

public class HelpController implements Initializable {

    @FXML
    private WebView lbWebView;
    @FXML
    private Button btnClose;
    
    private Stage stage;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * Hides the stored stage, so setStage must have run before this button can be pressed.
     */
    @FXML
    private void handleCloseAction(ActionEvent event) {
        stage.hide();
    }

    /**
     * Sets the stage for this form
     *
     * @param s
     */
    public void setStage(Stage s) {
        stage = s;

        /*
         * Load the help page into the WebView
         *
         */
        WebEngine webEngine = lbWebView.getEngine();

        
        URL helpURL = getClass().getResource("/resources/html/Help.htm");
        webEngine.load(helpURL.toString());
    }
}
