/*
 * Drives a modal message box with up to four buttons. setMessage takes a type code and sets the
 * icon, the button labels, which buttons show and their hot keys. Each button handler maps its
 * press to a result code that depends on the stored type, then closes the stage. The caller reads
 * the choice afterwards through getReturnValue. setStage must be called before any button is
 * pressed, since every handler closes that stage.
 */
package UI;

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
import javafx.scene.input.KeyCombination;
import javafx.stage.Stage;

public class MessagePopupController implements Initializable {

    @FXML
    private ImageView imgIcon;
    @FXML
    private TextArea txtMessage;
    @FXML
    private Button btn1;
    @FXML
    private Button btn2;
    @FXML
    private Button btn3;
    @FXML
    private Button btn4;

    private Stage stage;

    /**
     * Starts at -1, the value of RESULT_CANCEL and RESULT_ABORT, so closing the window from its
     * title bar reports cancel/abort. A handler with no case for the current type also leaves this
     * value unchanged.
     */
    private int result = -1;
    /**
     * Type code from setMessage; the four button handlers switch on it, and any code setMessage
     * does not know is stored as 0, the info type.
     */
    private int popupType;

    /**
     * Result codes share values, so a number means something only together with the popup type: 1
     * stands for yes, OK, continue, retry and invalidate alike, 0 for no, use and skip, -1 for
     * cancel and abort, and 2 only for override. For example, Skip on type 7 returns 0, the same
     * as No on type 4.
     */
    public static final int RESULT_YES = 1;
    public static final int RESULT_OK = 1;
    public static final int RESULT_CONTINUE = 1;
    public static final int RESULT_RETRY = 1;
    public static final int RESULT_INVALIDATE = 1;
    public static final int RESULT_OVERRIDE = 2;

    public static final int RESULT_NO = 0;
    public static final int RESULT_USE = 0;
    public static final int RESULT_SKIP = 0;
    public static final int RESULT_CANCEL = -1;
    public static final int RESULT_ABORT = -1;

    /**
     * Icons are loaded once from the classpath, when the class is first initialized, and shared by
     * every popup.
     */
    private static final Image imgWarning = new Image(MessagePopupController.class.getResourceAsStream("/resources/icons/warning.png"));
    private static final Image imgError = new Image(MessagePopupController.class.getResourceAsStream("/resources/icons/error.png"));
    private static final Image imgInfo = new Image(MessagePopupController.class.getResourceAsStream("/resources/icons/info.png"));
    private static final Image imgQuestion = new Image(MessagePopupController.class.getResourceAsStream("/resources/icons/question.png"));

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    /**
     * Set the stage for this form
     *
     * @param s The stage to set
     */
    public void setStage(Stage s) {
        stage = s;
    }

    /**
     * Sets the text, icon, labels and key bindings for one of the type codes 0 to 12, and adds two
     * trailing newlines to the message. It only ever hides buttons and never shows one again.
     */
    public void setMessage(String msg, int msgType) {
        popupType = msgType;
        txtMessage.setText(msg + "\n\n");

        switch (msgType) {
            case 2: // Error
                btn1.setText("OK");
                btn2.visibleProperty().set(false);
                btn3.visibleProperty().set(false);
                btn4.visibleProperty().set(false);

                imgIcon.setImage(imgError);

                // Set Enter to OK Button argument
                addAccelerator(btn1, KeyCode.ENTER);
                break;

            case 1: // Warning
                btn1.setText("OK");
                btn2.visibleProperty().set(false);
                btn3.visibleProperty().set(false);
                btn4.visibleProperty().set(false);

                imgIcon.setImage(imgWarning);

                // Set Enter to OK Button argument
                addAccelerator(btn1, KeyCode.ENTER);
                break;

            case 3: // OK / Cancel
                btn1.setText("OK");
                btn2.setText("Cancel");
                btn3.visibleProperty().set(false);
                btn4.visibleProperty().set(false);

                imgIcon.setImage(imgQuestion);

                // Set Enter to OK Button argument
                addAccelerator(btn1, KeyCode.ENTER);

                // Set Esc to Cancel Button
                addAccelerator(btn2, KeyCode.ESCAPE);
                break;

            case 4: // Yes / No
                btn1.setText("Yes");
                btn2.setText("No");
                btn3.visibleProperty().set(false);
                btn4.visibleProperty().set(false);

                imgIcon.setImage(imgQuestion);

                // Set Y and N hot keys
                addAccelerator(btn1, KeyCode.Y);
                addAccelerator(btn2, KeyCode.N);
                break;

            case 5: // Yes / No / Cancel
                btn1.setText("Yes");
                btn2.setText("No");
                btn3.setText("Cancel");
                btn4.visibleProperty().set(false);

                imgIcon.setImage(imgQuestion);

                // Set Y, N and Esc hot Keys
                addAccelerator(btn1, KeyCode.Y);
                addAccelerator(btn2, KeyCode.N);
                addAccelerator(btn3, KeyCode.ESCAPE);

                break;

            case 6: // Continue / Cancel
                btn1.setText("Continue");
                btn2.setText("Cancel");
                btn3.visibleProperty().set(false);
                btn4.visibleProperty().set(false);

                imgIcon.setImage(imgWarning);

                // Set Enter to OK Button argument
                addAccelerator(btn1, KeyCode.ENTER);
                // Set Esc to Cancel Button
                addAccelerator(btn2, KeyCode.ESCAPE);
                break;

            // Use and Invalidate get no hot key here; only Esc is bound, to Cancel.
            case 10: // Use / Invalidate / Cancel
                btn1.setText("Use");
                btn2.setText("Invalidate");
                btn3.setText("Cancel");
                btn4.visibleProperty().set(false);

                imgIcon.setImage(imgWarning);

                // Set Esc to Cancel Button
                addAccelerator(btn3, KeyCode.ESCAPE);

                break;

            // Same buttons and keys as type 4, but it shows the warning icon instead of the
            // question icon.
            case 8: // Yes / No (warning)
                btn1.setText("Yes");
                btn2.setText("No");
                btn3.visibleProperty().set(false);
                btn4.visibleProperty().set(false);

                imgIcon.setImage(imgWarning);

                // Set Y and N hot keys
                addAccelerator(btn1, KeyCode.Y);
                addAccelerator(btn2, KeyCode.N);
                break;

            // Abort is button 1 and Retry is button 2, but Enter is bound to Retry, so pressing
            // Enter chooses to try again.
            case 9: // Abort / Retry
                btn1.setText("Abort");
                btn2.setText("Retry");
                btn3.visibleProperty().set(false);
                btn4.visibleProperty().set(false);

                imgIcon.setImage(imgError);

                // Set Enter to Retry Button
                addAccelerator(btn2, KeyCode.ENTER);
                break;

            // The only type that shows all four buttons, and it binds no hot keys; the results are
            // Skip 0, Abort -1, Override 2 and Retry 1.
            case 7: // Skip / Abort / Override / Retry
                btn1.setText("Skip");
                btn2.setText("Abort");
                btn3.setText("Override");
                btn4.setText("Retry");

                imgIcon.setImage(imgWarning);
                break;

            // No hot keys here; Abort gives -1, Override 2 and Retry 1.
            case 11: // Abort / Override / Retry
                btn1.setText("Abort");
                btn2.setText("Override");
                btn3.setText("Retry");
                btn4.visibleProperty().set(false);

                imgIcon.setImage(imgError);
                break;

            // Like type 9, with Enter on Retry, plus a third Skip button that returns 0.
            case 12: // Abort / Retry / Skip
                btn1.setText("Abort");
                btn2.setText("Retry");
                btn3.setText("Skip");
                btn4.visibleProperty().set(false);

                imgIcon.setImage(imgError);

                // Set Enter to Retry Button
                addAccelerator(btn2, KeyCode.ENTER);
                break;

            // Any unknown code also lands here and is rewritten to 0, so the handlers treat it as
            // a plain OK box: setMessage(msg, 42) shows the info icon, and OK returns 1.
            case 0: // Info
            default:
                popupType = 0;
                btn1.setText("OK");
                btn2.visibleProperty().set(false);
                btn3.visibleProperty().set(false);
                btn4.visibleProperty().set(false);

                imgIcon.setImage(imgInfo);

                // Set Enter to OK Button argument
                addAccelerator(btn1, KeyCode.ENTER);
                break;
        }
    }

    /**
     * Gets the return value for this dialog
     *
     * @return Gets the return value for this dialog
     */
    public int getReturnValue() {
        return result;
    }

    /**
     * Button1 Event handler for all buttons - behaviour is determined by type
     * of MessageBox.
     */
    @FXML
    private void handleButton1Event(ActionEvent event) {
        // Button 1 returns 1 for the OK, Yes and Continue types, 0 for Skip (type 7) and Use (type
        // 10), and -1 for Abort (types 9, 11 and 12).
        switch (popupType) {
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

            case 10:
                result = RESULT_USE;
                break;

            case 8:
                result = RESULT_YES;
                break;

            case 9:
                result = RESULT_ABORT;
                break;

            case 11:
                result = RESULT_ABORT;
                break;

            case 12:
                result = RESULT_ABORT;
                break;

            default:
                break;
        }

        // Closes the window in every case, which lets the caller's showAndWait return; stage is
        // null until setStage has been called.
        stage.close();
    }

    @FXML
    private void handleButton2Event(ActionEvent event) {
        // Types 0, 1 and 2 hide button 2 and have no case here, so the result would stay as it
        // was.
        switch (popupType) {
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

            // Type 7 labels button 2 Abort but sets RESULT_CANCEL; both equal -1.
            case 7:
                result = RESULT_CANCEL;
                break;

            case 10:
                result = RESULT_INVALIDATE;
                break;

            case 8:
                result = RESULT_NO;
                break;

            case 9:
                result = RESULT_RETRY;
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

    @FXML
    private void handleButton3Event(ActionEvent event) {
        // Button 3 is shown only for types 5, 7, 10, 11 and 12, each of which has a case below.
        switch (popupType) {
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

    @FXML
    private void handleButton4Event(ActionEvent event) {

        // Only type 7 shows a fourth button, labelled Retry.
        switch (popupType) {
            case 7:
                result = RESULT_RETRY;
                break;

            default:
                break;
        }

        stage.close();
    }

    /**
     * Binds a plain key press, with no modifier keys, to firing the button through the scene's
     * accelerator map. The call does nothing if the button is not yet in a scene, and binding a
     * key again replaces its earlier binding in that scene.
     */
    protected void addAccelerator(final Button button, KeyCode key) {
        if (button.getScene() != null) {
            button.getScene().getAccelerators().put(
                    new KeyCodeCombination(key, new KeyCombination.Modifier[0]),
                    new Runnable() {
                @Override
                public void run() {
                    // fire() runs the button's action handler as if it had been clicked, so the
                    // key press sets the same result code and closes the window.
                    button.fire();
                }
            }
            );
        }
    }
}
