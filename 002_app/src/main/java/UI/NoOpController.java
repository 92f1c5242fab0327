package UI;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;

/**
 * Controller that does nothing on initialisation
 */
public class NoOpController implements Initializable {

    /**
     * Empty, so it can serve as an FXML controller that needs no setup.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        
    }
    
}
