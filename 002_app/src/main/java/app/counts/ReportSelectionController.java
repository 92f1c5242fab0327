/*
 * Lets the user choose one migration report CSV, either from a project's reports folder by
 * execution folder and target form, or as any file path typed or browsed. The caller is expected
 * to call setStage and then initDialog before showing the stage. initDialog fills the execution
 * combo from folder names and preselects from the last report the project remembers. Value
 * listeners cascade from timestamp to target form to migration order. The OK handler checks the
 * active option, stores selectedFile and closes the stage, and getSelectedFile, getDetails and
 * getTitle then read that file.
 */
package app.counts;

import app.mapping.Project2;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import app.dialog.Dialogs;
import app.util.AppConstants;

public class ReportSelectionController implements Initializable {

    @FXML private GridPane paneSelectProjectMigrationFields;
    @FXML private RadioButton optSelectProjectMigration;
    @FXML private Label lblTimestamp;
    @FXML private Label lblTargetForm;
    @FXML private ComboBox<String> cboTimestamp;
    @FXML private ComboBox<String> cboDMDIdentifier;
        
    @FXML private HBox paneSelectFileFields;
    @FXML private RadioButton optSelectFile;
    @FXML private Label lblFileName;
    @FXML private TextField txtFileName;
    @FXML private Button btnBrowse;

    @FXML private Button btnCancel;
    @FXML private Button btnView;

    /**
     * Null when the dialog is opened without a project; the project option is then disabled and
     * only the file option can be used.
     */
    private Project2 project;
    private Stage stage;
    
    /**
     * Stays null until OK passes validation, so after Cancel a caller reads null from
     * getSelectedFile.
     */
    private File selectedFile = null;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        //Binds disable property of paneSelectFileFields with the selected property of optSelectFile
        paneSelectFileFields.disableProperty().bind(Bindings.not(optSelectFile.selectedProperty()));
        //Binds disable property of paneSelectProjectMigrationFields with the selected property of optSelectProjectMigration
        paneSelectProjectMigrationFields.disableProperty().bind(Bindings.not(optSelectProjectMigration.selectedProperty()));

        // Any change of execution, including a programmatic setValue, reloads the target form
        // list.
        cboTimestamp.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue ov, String oldValue, String newValue) {
                onTimestampChanged();
            }
        });

        // Runs whenever the target form changes, including when loadTargetForms resets it to null
        // or auto-selects a single entry.
        cboDMDIdentifier.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue ov, String oldValue, String newValue) {
                onIdentifierChanged();
            }
        });

    }

    public void setStage(Stage s){
        stage = s;
    }
    
    /**
     * Returns false only when the user answers Cancel to a "no reports" prompt; the caller should
     * then not show the dialog. Returns true in every other case, including when there is no
     * project, in which case the file option is forced.
     */
    public boolean initDialog(Project2 p, String execIdentifier) {
        
        project = p;
        
        optSelectProjectMigration.disableProperty().setValue(project == null);
        if(p != null){

            // Must run before selectCurrentFile, which chooses among the timestamp items this call
            // fills.
            loadExecutions(execIdentifier);
            
            File initialFile = new File(project.getStore().getLastMigrationReport());
            txtFileName.setText(project.getStore().getLastMigrationReport());
            // Setting the timestamp here fires onTimestampChanged, which fills the target form
            // items that selectCurrentFile then checks.
            selectCurrentFile(initialFile, execIdentifier);

            optSelectProjectMigration.setSelected(true);

            // With no execution given, an empty execution list prompts the user. With an execution
            // given, the prompt appears when that execution has no target forms. In either case
            // the dialog falls back to the file option when the user continues.
            if(execIdentifier == null){
                if(cboTimestamp.getItems().isEmpty()){
                    if(Dialogs.showContinueCancel("No Migration Reports Found", String.format(
                        "There are no reports currently in the report folder%n%n Do you still want to view Migration Reports?")) == -1){
                        return false;
                    } else {
                        optSelectFile.setSelected(true);
                    }
                }
            } else {
                if(cboDMDIdentifier.getItems().size() == 0) {
                    if(Dialogs.showContinueCancel("No Migration Reports Found", String.format(
                        "There are no reports currently in the report folder for Execution %s%n%n Do you still want to view Migration Reports?",execIdentifier)) == -1){
                        return false;
                    } else {
                        optSelectFile.setSelected(true);
                    }
                }
                // When opened for one execution, the timestamp combo is locked, so only target
                // forms of that execution can be chosen.
                cboTimestamp.disableProperty().set(true);
            }
            
        } else {
            // Without a project, the project controls stay disabled through their bindings.
            optSelectFile.setSelected(true);
        }
        
        return true;
        
    }
    
    public File getSelectedFile() {
        return selectedFile;
    }

    @FXML
    private void handleFileBrowseAction(ActionEvent event) {
        
        FileChooser fc = new FileChooser();
        
        fc.setTitle("Select Migration Report File");
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("CSV Files", "*.csv"));
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter("All Files", "*.*"));
       
        // use selected file's directory to initialize the file chooser or project history folder
        if(txtFileName.getText().isEmpty()){
            // With an empty path, the chooser starts in the project's reports folder, and only if
            // that folder exists. Otherwise it starts at the platform default.
            if(project != null){
                File initialFolder = new File(project.getReportsFolder());
                if(initialFolder.isDirectory())
                    fc.setInitialDirectory(initialFolder);
            }
        } else {
            // A typed path seeds both the start folder and the proposed file name, each only if it
            // exists on disk.
            File initialFile = new File(txtFileName.getText());
            File initialDirectory = initialFile.getParentFile();
            if(initialDirectory != null && initialDirectory.isDirectory())
                fc.setInitialDirectory(initialDirectory);
            if(initialFile.isFile())
                fc.setInitialFileName(initialFile.getName());
        }        
        
        // The chooser is shown over the stage's owner window. A cancelled chooser returns null and
        // leaves the text unchanged.
        File f = fc.showOpenDialog(stage.getOwner());
        if(f != null){
            txtFileName.textProperty().set(f.getAbsolutePath());
        }

    }

    @FXML
    private void handleCancelButtonAction(ActionEvent event) {
        stage.close();
    }

    @FXML
    private void handleOKButtonAction(ActionEvent event) {

        // Each failed check shows an error and returns with the stage open and selectedFile
        // unchanged, so the user can correct the input.
        if(optSelectFile.isSelected()){
            
            if(txtFileName.getText() == null || txtFileName.getText().isEmpty()){
                Dialogs.showError("Invalid Report Selection", "Select the report file you want to open");
                return;
            }
            
            // The extension check is case-sensitive: "report.CSV" is rejected even though the
            // browse filter can list it.
            if(!txtFileName.getText().endsWith(".csv")){
                Dialogs.showError("Invalid Report Selection", "File must be of type .csv");
                return;
            }
            
            File f = new File(txtFileName.getText());
            if(!f.isFile()){
                Dialogs.showError("Invalid Report Selection", "Selected file not found");
                return;
            }
            
            selectedFile = f;
            
        } else if(optSelectProjectMigration.isSelected()) {
            
            if(cboTimestamp.getValue() == null){
                Dialogs.showError("Invalid Report Selection", "No Execution Timestamp has been selected.");
                return;
            }

            if(cboDMDIdentifier.getValue() == null){
                Dialogs.showError("Invalid Report Selection", "No Target Form has been selected.");
                return;
            }

            if(cboDMDIdentifier.getValue() == null){
                Dialogs.showError("Invalid Report Selection", "No Migration Order has been selected.");
                return;
            }
            
            // The report path is built by the project from the chosen execution and target form,
            // and is accepted only if that file exists.
            File f = new File(project.getDmdCsvPath(cboTimestamp.getValue(),cboDMDIdentifier.getValue()));
            if(!f.isFile()){
                Dialogs.showError("Invalid Report Selection", "No Report file found with these properties");
                return;
            }
            
            selectedFile = f;
            // Only reports picked through the project option are remembered; a file chosen by path
            // does not update the project's last report.
            if(project != null){
                project.getStore().setLastMigrationReport(f.getPath());
            }

        } else {

            Dialogs.showError("Invalid Report Selection", "No option or report file selected");
            return;
            
        }

        stage.close();
        
    }

    /**
     * An empty or cleared execution clears the target forms. A value whose execution folder is not
     * a directory leaves the previous list in place.
     */
    private void onTimestampChanged(){
        
        if(cboTimestamp.getValue() == null || cboTimestamp.getValue().isEmpty()){
            loadTargetForms((File) null);
        } else {
            File selectedExecFolder = new File(project.getExecutionPath(cboTimestamp.getValue()));
            if(selectedExecFolder.isDirectory()){
                loadTargetForms(selectedExecFolder);
            }
        }
    }

    /**
     * Both an execution and a target form are needed; otherwise the order lookup is called with
     * nulls and returns at once.
     */
    private void onIdentifierChanged(){
        if(cboTimestamp.getValue() == null || cboTimestamp.getValue().isEmpty() || 
        cboDMDIdentifier.getValue() == null || cboDMDIdentifier.getValue().isEmpty()){
            loadMigrationOrders((File) null, null);
        } else {
            File selectedExecFolder = new File(project.getExecutionPath(cboTimestamp.getValue()));
            if(selectedExecFolder.isDirectory()){
                loadMigrationOrders(selectedExecFolder, cboDMDIdentifier.getValue());
            }
        }
    }
    
    /**
     * Execution identifiers are directory names with the execution prefix removed. When
     * execIdentifier is given, only that one identifier is listed.
     */
    private void loadExecutions(String execIdentifier){
    
        //Check that the project history folder exists
        File folder = new File(project.getReportsFolder());
        if(!folder.exists()){
            return;
        }
        
        // A folder name must be at least prefix length plus timestamp pattern length long to
        // count. With a 5-character prefix and a 15-character pattern, a 19-character name is
        // skipped.
        int prefixLen = AppConstants.EXECUTION_PREFIX.length();
        int timestampLen = AppConstants.TIMESTAMP_FORMAT.toPattern().length();
        int minFileLength = prefixLen + timestampLen;
        
        List<String> l1 = new ArrayList<>();
        String dirName;
        String eID;
        
        //Copy execution timestamp value to arraylist
        try{
            // Any exception while listing, including a null listing when the path is not a
            // directory, is reported in a dialog and leaves the combo items unchanged.
            File[] listOfDirectories = folder.listFiles();
            for (File dir : listOfDirectories) {
                dirName = dir.getName();
                //If dirName length >= minlength && dirName is a dir && dirName starts with execution prefix
                if (dirName.length() >= minFileLength && dir.isDirectory() && dirName.startsWith(AppConstants.EXECUTION_PREFIX)) {
                    eID = dirName.substring(prefixLen);
                    if(execIdentifier == null || eID.equals(execIdentifier)){
                        l1.add(eID); //isolate the substring timestamp in the foldername
                    }
                }
            }            
            // Sorting and then reversing puts identifiers in descending text order, so the first
            // item is the lexically greatest.
            Collections.sort(l1);
            Collections.reverse(l1); //newest Executions at the top of the list
            cboTimestamp.setItems(FXCollections.observableArrayList(l1));
        } catch(Exception ex) {
            Dialogs.showExceptionError(project, "Failed to populate Execution Instance List", ex);
        }
        
    }

    /**
     * The items and value are reset first, so a stale target form from a previous execution can
     * never stay selected.
     */
    private void loadTargetForms(File execFolder){
        
        cboDMDIdentifier.setItems(null);
        cboDMDIdentifier.setValue(null);
                        
        if(execFolder == null) return;
        
        List<String> l = new ArrayList<>();
        String targetFormName;
        
        //Get all the Target Forms in the Exec folder, in reports folder
        File[] listOfFiles = execFolder.listFiles();
        // A target form is everything between the report prefix and ".csv" in a file name. Each
        // name is added once, and names of other files yield null and are skipped.
        for(File file : listOfFiles) {
            String fileName = file.getName();
            targetFormName = extractTargetForm(fileName);
            if(targetFormName != null && !l.contains(targetFormName)){
                l.add(targetFormName);
            }
        }
        
        Collections.sort(l);
        
        cboDMDIdentifier.setItems(FXCollections.observableArrayList(l));

        // A single target form is selected automatically, which fires onIdentifierChanged.
        if(l.size() == 1) {
            cboDMDIdentifier.getSelectionModel().select(l.get(0));
        }
            
    }
    
    private void loadMigrationOrders(File execFolder, String targetForm){
        
        if(execFolder == null || targetForm == null) return;

        List<String> l = new ArrayList<>();
        String order;
        
        //Get the Migration Orders in the Exec folder, in reports folder, for the target form
        File[] listOfFiles = execFolder.listFiles();
        // An order is collected once per distinct value, and only from file names that begin with
        // the report prefix immediately followed by the selected target form.
        for(File file : listOfFiles) {
            String fileName = file.getName();
            order = extractOrder(fileName);
            if(order != null && !l.contains(order) && fileName.startsWith(AppConstants.MIGRATION_REPORT_PREFIX + targetForm)){
                l.add(order);
            }
        }
    }
    
    /**
     * Returns the four characters just before ".csv". For "X0012.csv" (length 9) that is
     * substring(1, 5), giving "0012". Names of 8 characters or fewer, or without the prefix or
     * extension, give null.
     */
    private String extractOrder(String fileName){
        if(fileName.startsWith(AppConstants.MIGRATION_REPORT_PREFIX) && fileName.endsWith(".csv") && (fileName.length() > 8)) {
            return fileName.substring(fileName.length() - 8, fileName.length() - 4);
        } else {
            return null;
        }
        
    }
    
    /**
     * Returns the text between the prefix and ".csv", so any order digits at the end of the name
     * are part of the result.
     */
    private String extractTargetForm(String fileName){

        if(fileName.startsWith(AppConstants.MIGRATION_REPORT_PREFIX) && fileName.endsWith(".csv") && (fileName.length() > 4)){
            return fileName.substring(AppConstants.MIGRATION_REPORT_PREFIX.length(), fileName.length() - 4);
        } else {
            return null;
        }
        
    }

    /**
     * Returns null for a folder name without the execution prefix, which getDetails then formats
     * as "null".
     */
    private String extractExecution(String dirName){

        if(dirName.startsWith(AppConstants.EXECUTION_PREFIX)){
            return dirName.substring(AppConstants.EXECUTION_PREFIX.length());
        } else {
            return null;
        }
        
    }
    
    /**
     * Works only for files whose path string starts with the reports folder path. Otherwise the
     * combos keep whatever loadExecutions left.
     */
    private void selectCurrentFile(File file, String execIdentifier){
        
        String targetForm = null;
        String migOrder = null;

        if(!file.getPath().startsWith(project.getReportsFolder()))
            return;
        
        if(file.exists()){
            // set the controls to match the file
            String fileName = file.getName();
            targetForm = extractTargetForm(fileName);
            migOrder = extractOrder(fileName);
        }

        // A given execution is selected only if it was listed. Otherwise, the first and lexically
        // greatest execution is selected, or none if the list is empty.
        if(execIdentifier != null) {
            if(cboTimestamp.getItems().contains(execIdentifier)) {
                cboTimestamp.setValue(execIdentifier);
            } else {
                cboTimestamp.setValue(null);
            }
        } else {
            if(cboTimestamp.getItems().size() > 0) {
                cboTimestamp.setValue(cboTimestamp.getItems().get(0));
            } else {
                cboTimestamp.setValue(null);
            }
        }
        
        // The remembered target form is applied only when the chosen execution actually contains
        // it.
        if(targetForm != null && cboDMDIdentifier.getItems().contains(targetForm)) {
            cboDMDIdentifier.setValue(targetForm);
        }
        
    }

    /**
     * Execution, target form and order are all derived from the selected file's folder and file
     * name, not from the combo values.
     */
    public String getDetails() {
        
        if(selectedFile == null)
            return "{Report not selected}";
        
        return String.format(
            "Execution: %s%nTarget Form: %s%nOrder%s%nFile Path:%s",
            extractExecution(selectedFile.getParentFile().getName()),
            extractTargetForm(selectedFile.getName()),
            extractOrder(selectedFile.getName()),
            selectedFile.getPath()
        );
    }

    /**
     * Formats as "targetForm [order]" from the file name; the fallback title is used while nothing
     * is selected.
     */
    public String getTitle(){
        if(selectedFile == null) return "Migration Report";
        
        return String.format("%s [%s]", extractTargetForm(selectedFile.getName()),extractOrder(selectedFile.getName()) );
        
    }
    
}
