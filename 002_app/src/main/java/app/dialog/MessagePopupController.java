/*
 * Controller for the message popup. showMessage turns an integer layout code into an icon,
 * captions, hidden buttons and key shortcuts, and stores the code. Each button handler reads that
 * stored code, maps its button to a result value, stores it and closes the stage. So showMessage
 * and setStage must both run before any button can be pressed, and getResult is read after the
 * window closes. The result stays -1 if no handler assigned one.
 */
package app.dialog;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.stage.Stage;

/**
 * FXML Controller class
 */
public class MessagePopupController implements Initializable {

    /**
     * Receives one of the four static icons chosen in showMessage.
     */
    @FXML
    private ImageView imgIcon;

    /**
     * Holds the message text set by showMessage.
     */
    @FXML
    private TextArea txtMessage;

    /**
     * Captioned per layout by showMessage; this first button is never hidden, the others are
     * hidden in layouts with fewer choices.
     */
    @FXML
    private Button btn1;

    @FXML
    private Button btn2;

    @FXML
    private Button btn3;

    @FXML
    private Button btn4;

    /**
     * Every handler calls close on it, so setStage must run before any button fires.
     */
    private Stage stage;
    /**
     * -1 equals RESULT_ABORT and RESULT_CANCEL, so a window closed without a button press reads as
     * abort or cancel.
     */
    private int result = -1;
    
    /**
     * Layout code kept so the handlers can translate a button into a result; unrecognized codes
     * are reset to 0 in showMessage.
     */
    private int messageType;
    
    /**
     * 1 marks the affirmative choice, 0 the negative or skip choice, 2 override and -1 abort or
     * cancel; a value is interpreted per layout.
     */
    static public final int RESULT_OK                              = 1;
    static public final int RESULT_YES                             = 1;
    static public final int RESULT_RETRY                           = 1;
    static public final int RESULT_CONTINUE                        = 1;
    static public final int RESULT_USE                             = 1;
    static public final int RESULT_OVERRIDE                        = 2;
    static public final int RESULT_SKIP                            = 0;
    static public final int RESULT_NO                              = 0;
    static public final int RESULT_IGNORE                          = 0;
    
    static public final int RESULT_ABORT                           = -1;
    static public final int RESULT_CANCEL                          = -1;
    /**
     * Loaded once at class initialization and shared by every popup.
     */
    static private final Image warningIcon = new Image(MessagePopupController.class.getResourceAsStream("/resources/icons/warning.png"));
    static private final Image errorIcon = new Image(MessagePopupController.class.getResourceAsStream("/resources/icons/error.png"));
    static private final Image infoIcon  = new Image(MessagePopupController.class.getResourceAsStream("/resources/icons/info.png"));
    static private final Image questionIcon  = new Image(MessagePopupController.class.getResourceAsStream("/resources/icons/question.png"));

    /**
     * Initializes the controller class.
     */
    public void initialize(URL url, ResourceBundle rb) {
    }
    

    public void setStage(Stage s)
    {
        this.stage = s;
    }
    
    /**
     * Each case captions the visible buttons, hides the unused ones, picks an icon and binds
     * keyboard shortcuts. Layouts 7 and 11 bind no shortcuts. Any code other than 1 through 12,
     * including 0, falls to default and becomes an information dialog.
     */
    public void showMessage(String msg, int msgType)
    {
        messageType = msgType;
        // Two blank lines are appended to the text; a null msg appears as the word null.
        txtMessage.setText(msg + "\n\n");
        
        switch(msgType)
        {
            // Warning and error differ only in icon; both show one OK button tied to Enter.
            case 1: // warning, OK
                btn1.setText("OK");
                btn2.visibleProperty().set(false);
                btn3.visibleProperty().set(false);
 		btn4.visibleProperty().set(false);
                imgIcon.setImage(warningIcon);
                bindAccelerator(btn1, KeyCode.ENTER);
                break;
                
                
            case 2: // error, OK
                btn1.setText("OK");
                btn2.visibleProperty().set(false);
                btn3.visibleProperty().set(false);
                btn4.visibleProperty().set(false);
                imgIcon.setImage(errorIcon);
                bindAccelerator(btn1, KeyCode.ENTER);
                break;
                
            // Enter confirms and Escape cancels.
            case 3: // OK / Cancel
                btn1.setText("OK");
                btn2.setText("Cancel");
                btn3.visibleProperty().set(false);
                btn4.visibleProperty().set(false);
                imgIcon.setImage(questionIcon);
                bindAccelerator(btn1, KeyCode.ENTER);
                bindAccelerator(btn2, KeyCode.ESCAPE);
                break;
                
           // Shortcuts are the Y and N keys; Enter and Escape are not bound here.
           case 4: // Yes / No
                btn1.setText("Yes");
                btn2.setText("No");
                btn3.visibleProperty().set(false);
                btn4.visibleProperty().set(false);
                imgIcon.setImage(questionIcon);                
               bindAccelerator(btn1, KeyCode.Y);
                bindAccelerator(btn2, KeyCode.N);
                break;
                
           case 5: // Yes / No / Cancel
               btn1.setText("Yes");
               btn2.setText("No");
               btn3.setText("Cancel");
               btn4.visibleProperty().set(false);
               imgIcon.setImage(questionIcon);                
               bindAccelerator(btn1, KeyCode.Y);
               bindAccelerator(btn2, KeyCode.N);
               bindAccelerator(btn3, KeyCode.ESCAPE);
               break;
                   
               
           case 6: // Continue / Cancel
               btn1.setText("Continue");
               btn2.setText("Cancel");
               btn3.visibleProperty().set(false);
               btn4.visibleProperty().set(false);
               imgIcon.setImage(warningIcon);
                bindAccelerator(btn1, KeyCode.ENTER);
                bindAccelerator(btn2, KeyCode.ESCAPE);
               break;
               
           // Only layout using btn4; no shortcuts are bound, so a button must be clicked.
           case 7: // Skip / Abort / Override / Retry
               btn1.setText("Skip");
               btn2.setText("Abort");
               btn3.setText("Override");
               btn4.setText("Retry");
               imgIcon.setImage(warningIcon);    
               break;
               
           case 8: // Yes / No, warning
                btn1.setText("Yes");
                btn2.setText("No");
                btn3.visibleProperty().set(false);
                btn4.visibleProperty().set(false);
                imgIcon.setImage(warningIcon);                
                bindAccelerator(btn1, KeyCode.Y);
                bindAccelerator(btn2, KeyCode.N);
                break;
                
            // Only Cancel gets a shortcut, Escape; Use and Invalidate have none.
            case 10: // Use / Invalidate / Cancel
                btn1.setText("Use");
                btn2.setText("Invalidate");
                btn3.setText("Cancel");
                btn4.visibleProperty().set(false);
                imgIcon.setImage(warningIcon);                
                bindAccelerator(btn3, KeyCode.ESCAPE);
                break;      
                
            case 11: // Abort / Override / Retry
                btn1.setText("Abort");
                btn2.setText("Override");
                btn3.setText("Retry");
                btn4.visibleProperty().set(false);
                imgIcon.setImage(errorIcon);
                break;
                
                
            // Enter is tied to Retry on btn2, not to the first button; layout 9 does the same.
            case 12: // Abort / Retry / Skip
                btn1.setText("Abort");
                btn2.setText("Retry");
                btn3.setText("Skip");
                btn4.visibleProperty().set(false);
                imgIcon.setImage(errorIcon);    
                bindAccelerator(btn2, KeyCode.ENTER);
                break;       
                
             case 9: // Abort / Retry
                btn1.setText("Abort");
                btn2.setText("Retry");
                btn3.visibleProperty().set(false);
                btn4.visibleProperty().set(false);
                imgIcon.setImage(errorIcon);    
                bindAccelerator(btn2, KeyCode.ENTER);
                break;                
                
                
            default: // information, OK
                // Resetting to 0 makes handleButton1Event return RESULT_OK for any unrecognized
                // code.
                messageType = 0;
                btn1.setText("OK");
                btn2.visibleProperty().set(false);
                btn3.visibleProperty().set(false);
                btn4.visibleProperty().set(false);
                imgIcon.setImage(infoIcon); 
                bindAccelerator(btn1, KeyCode.ENTER);
                break;
        }
    }
       
    /**
     * Meaningful once the stage has closed; see the result field for the no-press case.
     */
    public int getResult()
    {
        return result;
    }
    
          
    /**
     * First button: OK, Yes and Continue give 1; Skip in layout 7 and Use in layout 10 give 0;
     * Abort in layouts 9, 11 and 12 gives -1. Closing the stage releases the caller's showAndWait.
     */
    @FXML
    private void handleButton1Event(ActionEvent event) {
        
        switch(messageType)
        {
            // Layouts 0 to 3 all show OK here and return 1.
            case 0:
                result = RESULT_OK;
                break;
                
            case 1:
                result = RESULT_OK;
                break;
                
            case 2:
                result = RESULT_OK;
                break;
                
            case 3:
                result = RESULT_OK;
                break;
                
           case 4:
                result = RESULT_YES;
                break;
                
           case 5:
                result = RESULT_YES;
                break;
                   
               
           case 6:
               result = RESULT_CONTINUE;
               break;
               
           case 7:
               result = RESULT_SKIP;
               break;
               
           case 8:
               result = RESULT_YES;
               break;
            
            case 10:
                // Literal 0 rather than RESULT_USE, which is 1.
                result = 0; // "Use"
                break;
                
            case 11: 
                result = RESULT_ABORT;
                break;
                
            case 12: 
                result = RESULT_ABORT;
                break;
                
              case 9: 
                result = RESULT_ABORT;
                break;
                
            default:
                break;
        }
        
        stage.close();
    }

    /**
     * Second button: Cancel gives -1 in layouts 3 and 6, No gives 0 in 4, 5 and 8, Abort -1 in 7,
     * Retry 1 in 9 and 12, Invalidate 1 in 10, Override 2 in 11. It is hidden in layouts 0 to 2,
     * and any unlisted code leaves result unchanged.
     */
    @FXML
    private void handleButton2Event(ActionEvent event) {
        
        switch(messageType)
        {
            case 3:
                result = RESULT_CANCEL;
                break;
                
           case 4:
                result = RESULT_NO;
                break;
                
           case 5:
                result = RESULT_NO;
                break;
                   
               
           case 6:
               result = RESULT_CANCEL;
               break;
               
           case 7:
               result = RESULT_ABORT;
               break;
               
           case 8:
               result = RESULT_NO;
               break;
               
           case 9:
               result = RESULT_RETRY;
               break;
                
            case 10:
                result = 1; // "Invalidate"
                break;
                
            case 11: 
                result = RESULT_OVERRIDE;
                break;
                
             case 12: 
                result = RESULT_RETRY;
                break;
                
            default:
                break;
        }
        
        stage.close();
    }
    
    /**
     * Third button is visible in layouts 5, 7, 10, 11 and 12: Cancel -1, Override 2, Cancel -1,
     * Retry 1, Skip 0.
     */
    @FXML
    private void handleButton3Event(ActionEvent event) {
        
        switch(messageType)
        {
            case 5:
                result = RESULT_CANCEL;
                break;
                   
               
           case 7:
               result = RESULT_OVERRIDE;
               break;
                
            case 10:
                result = RESULT_CANCEL;
                break;
                
            case 11: 
                result = RESULT_RETRY;
                break;
                
             case 12: 
                result = RESULT_SKIP;
                break;
                
            default:
                break;
        }
        
        stage.close();
    }
    
    /**
     * Fourth button is hidden in every layout except 7, where it means Retry and returns 1.
     */
    @FXML
    private void handleButton4Event(ActionEvent event) {
        
        switch(messageType)
        {
           case 7:
               result = RESULT_RETRY;
               break;

                
            default:
                break;
        }
        
        stage.close();
    }  
    
    /**
     * Registers a scene-wide accelerator that fires the button for the bare key with no modifiers.
     * When the button is not yet attached to a Scene nothing is registered, so a binding only
     * exists if this runs after the root is placed in a Scene. Accelerators form a map, so a
     * second call with the same key replaces the first.
     */
    protected void bindAccelerator(final Button button, KeyCode key) {
        if (button.getScene() != null) {
                button.getScene().getAccelerators().put(new KeyCodeCombination(key),new Runnable() {
                    @Override public void run() {
                         button.fire();
                    }
                });
        }
    }
}
