/*
 * Shows modal message, confirmation and prompt dialogs and returns the user's choice as an int
 * result code. Each show method except showPrompt passes a fixed type code to showDialog.
 * showDialog loads a popup layout from FXML, gives the message and code to its
 * MessagePopupController, blocks on an application-modal stage, and then reads the controller's
 * result. The error variants first log through an optional LoggerProvider and replace empty
 * messages with fallback text.
 */
package app.dialog;

import app.connection.Logger;
import app.connection.LoggerProvider;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Callback;

public class Dialogs {
    /**
     * Created lazily by getInstance and holds no state; showDialog uses it only to get a Class for
     * the resource lookup.
     */
    private static Dialogs _instance;
    
    public static final int RESULT_OK = MessagePopupController.RESULT_OK; 
    public static final int RESULT_RETRY = MessagePopupController.RESULT_RETRY; 
    public static final int RESULT_ABORT = MessagePopupController.RESULT_ABORT; 
    public static final int RESULT_NO = MessagePopupController.RESULT_NO;
    public static final int RESULT_YES = MessagePopupController.RESULT_YES;
    public static final int RESULT_SKIP = MessagePopupController.RESULT_SKIP; 
    public static final int RESULT_CONTINUE = MessagePopupController.RESULT_CONTINUE; 
    /**
     * RESULT_CANCEL and RESULT_ACCEPT share their values with RESULT_ABORT and RESULT_OK, so
     * callers cannot tell a cancel from an abort by value.
     */
    public static final int RESULT_CANCEL = MessagePopupController.RESULT_ABORT; 
    public static final int RESULT_IGNORE = MessagePopupController.RESULT_IGNORE;
    public static final int RESULT_ACCEPT = MessagePopupController.RESULT_OK;
    
    public static int showError(String title, String msg)
    {
        return showDialog(title, msg, 2);
    }
    
    public static Dialogs getInstance()
    {
        if (_instance == null)
            _instance = new Dialogs();
        return _instance;
    }
    
    public static int showLoggedError(LoggerProvider logProvider, String title, String msg)
    {
        if (logProvider != null) {
            // The caller's message is logged as given, before any fallback text replaces a null or
            // empty one.
            logProvider.getLogger().logMessage(msg, Logger.Level.ERROR);
            if (msg == null || msg.isEmpty()) {
                // When the logger includes stacks, the log holds the details, so the dialog points
                // there; for example, an empty msg with stacks enabled shows "See Log for
                // Details".
                if (logProvider.getLogger().isIncludeStack()) {
                    msg = "See Log for Details";
                }
                else {
                    msg = "Unknown Error";
                }
            }
        }
        else if (msg == null || msg.isEmpty()) {
             msg = "Unknown Error";
        }
        return showDialog(title,msg, 2);
    }
    
    public static int showExceptionError(LoggerProvider logProvider, String title, Throwable t)
    {
        // t must be non-null, because its message is read before any branch.
        String msg = t.getMessage();
        if (logProvider != null) {
            logProvider.getLogger().logError(t);
            if (msg == null || msg.isEmpty()) {
                if (logProvider.getLogger().isIncludeStack()) {
                    msg = "See Log for Details";
                }
                else {
                    // Falls back to the exception's class name, such as java.io.IOException, so
                    // the dialog text is never empty.
                    msg = t.getClass().getName();
                }
            }
        }
        else {
            if (msg == null || msg.isEmpty()) {
                msg = t.getClass().getName();
            }
            // Without a logger, the stack trace still goes to standard error.
            t.printStackTrace(System.err);
        }
        return showDialog(title,msg, 2);
    }
    
    public static int showInfo(String title, String msg)
    {
       return showDialog(title,msg, 0);
    }
    
    public static int showWarning(String title, String msg)
    {
       return showDialog(title,msg, 1);
    }
    
    public static int showContinueCancel(String title, String msg)
    {
       return showDialog(title,msg, 6);
    }
    
    public static int showSkipAbortOverrideRetry(String title, String msg)
    {
       return showDialog(title,msg, 7);
    }
    
    public static int showAbortOverrideRetry(String title, String msg)
    {
       return showDialog(title,msg, 11);
    }    
    
      public static int showAbortRetrySkip(String title, String msg)
    {
       return showDialog(title,msg, 12);
    }  
    
     public static int showAbortRetry(String title, String msg)
    {
       return showDialog(title,msg, 9);
    }  
     
    public static int showOkCancel(String title, String msg)
    {
       return showDialog(title,msg, 3);
    }
    
    public static int showYesNo(String title, String msg)
    {
       return showDialog(title,msg, 4);
    }
    
    public static int showYesNoWarning(String title, String msg)
    {
       return showDialog(title,msg, 8);
    }
    
    public static int showUseInvalidateCancel(String title, String msg)
    {
       return showDialog(title,msg, 10);
    }
    
    public static int showYesNoCancel(String title, String msg)
    {
        return showDialog(title,msg, 5);
    }
    
    public static String showPrompt(String title, String lbl, String initialValue, Callback validationCallback)
    {
        // Delegates entirely to PromptPopupController and passes the validation callback through
        // unchanged.
        return PromptPopupController.showPrompt(title, lbl, initialValue, validationCallback);
    }
    
    private static int showDialog(String title, String msg, int msgType)
    {
        // Starts at RESULT_ABORT, so a failed load reports abort rather than any positive choice.
        int result = MessagePopupController.RESULT_ABORT;
        
        try {
            final FXMLLoader loader = new FXMLLoader(getInstance().getClass().getResource("/UI/Dialog/MessagePopup.fxml"));
            final Stage newStage = new Stage();
            final Parent root = (Parent) loader.load();
            final MessagePopupController controller = loader.getController();
            
            // JavaFX requires style and modality to be set before the stage is first shown, and
            // throws an exception otherwise.
            newStage.initStyle(StageStyle.UTILITY);

            final Scene scene = new Scene(root);
            controller.showMessage(msg,msgType);
            newStage.setScene(scene);
            newStage.setTitle(title);
            controller.setStage(newStage);
            newStage.initModality(Modality.APPLICATION_MODAL);
            // Blocks the caller until the stage closes, and only then is the controller's result
            // read.
            newStage.showAndWait();
            result =  controller.getResult();
            
        } catch (IOException ex) {
            // Only an IOException from loading is caught; other runtime failures propagate to the
            // caller.
            System.err.printf("Class: %s\n", Dialogs.getInstance().getClass().getName());
            System.err.println(ex.getMessage());
            result = MessagePopupController.RESULT_ABORT;
        }
        
        return result;
        
    }
}
