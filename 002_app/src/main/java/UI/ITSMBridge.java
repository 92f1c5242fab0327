package UI;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Date;

import app.util.AppConstants;
import app.util.FileUtils;
import app.dialog2.DialogHelper;
import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class ITSMBridge extends Application {
    
    private static File errorLogFile = null;
    
    public void start(Stage stage) throws Exception {
        /** Redirect the error stream
         */
        PrintStream pserr = null;
        // Any startup failure is caught and written to pserr, so it is not passed on to the JavaFX
        // launcher.
        try {
            if( ITSMBridge.errorLogFile != null ) {
                // then substitute the error stream
                pserr = new PrintStream(ITSMBridge.errorLogFile);                
            } else {
                pserr = System.err;
            }
            /** Load the FXML Loader
             */
            FXMLLoader loader = new FXMLLoader(getClass().getResource("Application.fxml"));
            /** Identify the Root to load
             */
            Parent root = (Parent) loader.load();
            /** Retrieve the controller
             */
            ProjectWindowController controller = (ProjectWindowController) loader.getController();
            /** Bind the stage
             */
            controller.bindStage(stage);
            /** Create the Scene
             */
            Scene scene = new Scene(root);
            /** Place the scene in the stage
             */
            stage.setScene(scene);
            stage.setTitle(AppConstants.APP_NAME);
            /** configure the stage icon
             */
            DialogHelper.setStageIcon(stage);
            /** Set the maximised state property
             */
            stage.setMaximized( true );
            stage.show();
            
            // Runs only once the window is shown; an exception here is logged by the catch below
            // like any other startup failure.
            controller.checkLicence();
            
        } catch (Exception ex) {
            // route the message to the error stream
            pserr.println( ex.getMessage() );
            ex.printStackTrace(pserr);
        } finally {
            // System.err belongs to the whole process and must stay open. Only a stream opened in
            // this method is closed.
            if( (pserr != null) && (pserr != System.err) ) {
                pserr.close();
            }
        }
    }
    
    /**
     * 
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        
        try {
            
            /** Set up an traditional Stream to handle exceptions
             */
            String userHome = FileUtils.getSettingsFolder();
            /**  Only when the settings folder exists
             */
            if((userHome != null) && new File(userHome).isDirectory()){
                // This gives the settings folder, the platform separator, then "error.log", for
                // example "<settings>/error.log".
                String startupFilePath = String.format("%s%s%s",
                        userHome,File.separator, "error.log"
                        );
                
                // PrintStream(String) creates or truncates the file, so each launch starts a fresh
                // log. If the file cannot be opened, System.err stays on the console.
                System.setErr( new PrintStream(startupFilePath) );
                
                System.err.println( String.format("Logging started [%s]",
                        AppConstants.TIMESTAMP_FORMAT.format(new Date())) );
            }
        } catch ( FileNotFoundException ex) {
            
            System.err.printf("ERROR: Unable initialise error output stream\n[%s]\n",ex.getMessage());
            ex.printStackTrace(System.err);
        }
        // Reached whether or not redirection succeeded; this blocks until the application exits.
        launch(args);
    }
    
}
