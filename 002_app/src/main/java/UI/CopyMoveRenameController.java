/*
 * Runs a modal JavaFX dialog that gathers the options for copying ("Save As"), moving or renaming
 * a project and returns them as a ProjectTransfer, or null when the user cancels or a check fails.
 * showDialog loads the FXML, injects the project, stage and mode, then calls applyModeView to
 * remove nodes the mode does not use and populateFields to set defaults before showAndWait blocks.
 * The bindings set up in initialize enable or disable controls as copyMode changes. On OK,
 * handleOKAction builds the transfer for the mode, may create the target folder, validates it and,
 * for copies, may ask for confirmation before closing.
 */
package UI;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

import app.dialog.Dialogs;
import app.mapping.DataMappingDefinition;
import app.mapping.Project2;
import app.mapping.ProjectTransfer;
import app.mapping.ProjectTransfer.TransferType;
import app.util.FileUtils;

public class CopyMoveRenameController implements Initializable {
	
	/**
	 * Drives the disable bindings and every mode switch; it defaults to COPY, but showDialog sets
	 * it before the view is built.
	 */
	private final SimpleObjectProperty<ProjectTransfer.TransferType> copyMode = new SimpleObjectProperty<>(TransferType.COPY);
	/**
	 * showDialog seeds this from the project, then syncProjectType binds it to the template radio
	 * button so it follows the user's selection.
	 */
	private final SimpleBooleanProperty templateSelected = new SimpleBooleanProperty(false);
	private Project2 project;
	private Stage stage;
	/**
	 * Returned by showDialog; it stays null unless handleOKAction passes every check.
	 */
	private ProjectTransfer result = null;
	
	@FXML private VBox paneLocation;
	@FXML private Label lblLocationTitle;
	@FXML private Label lblName;
	@FXML private Label lblLocation;
	@FXML private TextField txtName;
	@FXML private TextField txtLocation;
	@FXML private Button btnBrowse;
	@FXML private VBox paneProjectType;
	@FXML private Label lblProjectTypeTitle;
	@FXML private RadioButton optStandardProject;
	@FXML private RadioButton optTemplateProject;
	@FXML private VBox paneCopyOptions;
	@FXML private Label lblCopyOptionsTitle;
	@FXML private CheckBox chkRetainVersion;
	@FXML private CheckBox chkCopyHistory;
	@FXML private CheckBox chkCopyProjectSettings;
	@FXML private CheckBox chkCopyProjectLog;
	@FXML private CheckBox chkCopyExecutionLogs;
	@FXML private CheckBox chkCopyExecutionReports;
	@FXML private CheckBox chkCopyIDCache;
	@FXML private Button btnOK;
	@FXML private Button btnCancel;
	@FXML private ToggleGroup grpProjectType;

    @FXML
    private void handleGetFolderButton(ActionEvent event) {
    	try {
    		// The chooser starts from the current location and name text, and whatever it returns
    		// replaces the location field.
    		txtLocation.setText(FileUtils.chooseProjectLocation(stage, txtLocation.getText(), txtName.getText()));
    	} catch (Exception ex) {
    		Dialogs.showExceptionError(project, "Unexpected Error", ex);
    	}
    }

    @FXML
    private void handleOKAction(ActionEvent event) {
    	
    	// Confirmation is needed only when a standard project is being turned into a template, not
    	// when the project is already one.
    	if (!project.getDefinition().isTemplate() && grpProjectType.getSelectedToggle() == optTemplateProject) {
    		switch (Dialogs.showYesNoCancel(
    			"Confirm Make Project a Template", 
    			"Template projects cannot be executed, and cannot be changed back into standard projects.\n\nDo you still want to change this project to a template?")) {
    
    			// Cancel leaves the dialog open without building a transfer.
    			case Dialogs.RESULT_CANCEL:
    				return;
    				
    			case Dialogs.RESULT_NO:
    				// Because templateSelected is bound to this toggle group, reselecting standard
    				// here makes the transfer below be built as a standard project.
    				grpProjectType.selectToggle(optStandardProject);
    				break;
    				
    			default:
    				break;
    		}
    	}
    	
    	// Each mode reads only the fields it shows: MOVE ignores name and type, and RENAME ignores
    	// location and the copy options.
    	switch (copyMode.getValue()) {
    	
    		case COPY:
    	    	result = ProjectTransfer.forCopy(
    	    		project, 
    	    		txtLocation.getText(),
    	    		txtName.getText(), 
    	    		templateSelected.getValue(), 
    	    		chkRetainVersion.isSelected(),
    	    		chkCopyHistory.isSelected(),
    	    		chkCopyProjectSettings.isSelected(), 
    	    		chkCopyIDCache.isSelected(), 
    	    		chkCopyProjectLog.isSelected(),
    	    		chkCopyExecutionLogs.isSelected(), 
    	    		chkCopyExecutionReports.isSelected());
    	    	break;
    	    	
    		case MOVE:
    			result = ProjectTransfer.forMove(project, txtLocation.getText());
    			break;
    			
    		case RENAME:
    			result = ProjectTransfer.forRename(project, txtName.getText(), templateSelected.getValue());
    			break;
    			
    		default:
    			return;
    	}
    	
    	// Validate target folder location
    	File locFile = new File(result.newLocation);
    	// For a missing target folder, any answer other than 1 drops the result and keeps the
    	// dialog open.
    	if (!locFile.exists()) {
    		if (Dialogs.showYesNo(
    				"Target Directory Not Found", 
    				String.format("The Directory '%s' does not exist.\n\nWould you like to create it and continue?", result.newLocation)) != 1) {
    			result = null;
    			return;
    		}
    		
    		try {
    			// If creating the folders throws, the error is shown and the dialog stays open
    			// with no result.
    			locFile.mkdirs();
    			
    		} catch (Exception e) {
    			Dialogs.showExceptionError(project, "Failed to Create Directory", e);
    			result = null;
    			return;
    		}
    	}
    	
    	// Validate result
    	try {
    		result.validate();
    	} catch (Exception ex) {
    		// The title names the action for the current mode, as in "Invalid " + actionName + "
    		// Options".
    		Dialogs.showExceptionError(project, new StringBuilder(100).append("Invalid ").append(ProjectTransfer.actionName(copyMode.getValue())).append(" Options").toString(), ex);
    		result = null;
    		return;
    	}
    	
    	// Warn if ID History won't be copied
    	if (!result.copyIDCache && result.action == TransferType.COPY) {
    		if (!confirmIdCacheCopy()) {
    			result = null;
    			return;
    		}
    	}    	
    	
    	// Closing the stage ends showAndWait in showDialog, which then returns result.
    	stage.close();
    }
    
    /**
     * Loops through all mappings in the project's current definition to see if any of these have an ID Cache that would need to be copied.
     * Displays a warning and confirmation dialog if this is the case. 
     * @return true if the process should continue or is not necessary, false if the process should be cancelled.
     */
    private boolean confirmIdCacheCopy() {
		// The definition adds into this list the mappings to check; an empty list means there is
		// no ID data at risk.
		List<DataMappingDefinition> idCacheUserList = new ArrayList<>();
		project.getDefinition().fillRecordIdDmds(idCacheUserList);
		if (idCacheUserList.isEmpty()) return true;

		StringBuilder message = new StringBuilder(500);
		File file;
		int fileCount = 0;
		for (DataMappingDefinition mapping : idCacheUserList) {
			// The ID data file path is the history folder, a separator, the sanitized mapping
			// identifier and ".dat"; only mappings whose file exists are counted.
			file = new File(String.format("%s%s%s.dat", project.getIdHistoryFolder(), File.separator, FileUtils.sanitizeFileName(mapping.getIdentifier())));
			if (file.exists()) {
				fileCount++;
				// At most five target forms are listed. For example, eight existing files list
				// five forms and then "and 3more....".
				if (fileCount <= 5) message.append(mapping.getTargetForm()).append("\n");
			}
		}
		if (fileCount > 0) {
			if (fileCount > 5) message.append("and ").append(fileCount-5).append("more.... \n");
				// The explanation is inserted at position 0 so it appears before the list of forms
				// built above.
				message.insert(0, "Mappings for the following target forms appear to have recorded ID Mapping data from their previous executions.\n" +
								  "If these are not copied, the first execution of these mappings in the copied project will ALWAYS create new " +
								  "records, possibly resulting in duplicates. In addition, any reference mappings refrencing this form will " +
								  "ALWAYS be set to NULL in the first execution.\nThis is usually only desirable if you are planning to change " +
								  "the source and/or target server in the copied project.\n\n" );
			message.append("\nAre you sure you want to continue without copying these ID mappings?");
			// Only an explicit No cancels; any other dialog result lets the copy go ahead.
			return Dialogs.showYesNoWarning("Confirm Continue Without Copying ID Mapping Data", message.toString()) != Dialogs.RESULT_NO;
		}
		return true;
    }

    @FXML
    private void handleCancelAction(ActionEvent event) {
    	// Clearing result makes showDialog return null after a cancel.
    	result = null;
    	stage.close();
    }

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		
		// Location controls are disabled in RENAME and name controls in MOVE. The text fields and
		// browse button follow the labels' disabled state, so one binding per mode drives each
		// group.
		lblLocation.disableProperty().bind(copyMode.isEqualTo(TransferType.RENAME));
		lblName.disableProperty().bind(copyMode.isEqualTo(TransferType.MOVE));
		
		txtLocation.disableProperty().bind(lblLocation.disableProperty());
		txtName.disableProperty().bind(lblName.disableProperty());
		btnBrowse.disableProperty().bind(lblLocation.disableProperty());

		// Copy options are active only in COPY mode, and history can be chosen only while the
		// retain version box is ticked.
		paneCopyOptions.disableProperty().bind(copyMode.isNotEqualTo(TransferType.COPY));
		chkCopyHistory.disableProperty().bind(Bindings.not(chkRetainVersion.selectedProperty()));
		chkRetainVersion.selectedProperty().addListener(new ChangeListener<Boolean>(){
			@Override public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue,	Boolean newValue) {
				// Unticking retain version also unticks history, so the history box cannot stay
				// selected while it is disabled.
				if (oldValue && !newValue) {
					chkCopyHistory.setSelected(false);
				}
			}
		});
	}

	/**
	 * Needs stage and project to be set first. It removes the nodes a mode does not use: COPY (the
	 * default branch) drops only the project type pane, while MOVE and RENAME drop much more.
	 */
	private void applyModeView() {
		switch (copyMode.get()) {
    	
    		case MOVE:
    			stage.setTitle(new StringBuilder(100).append("Move")
	    			.append(project.getDefinition().isTemplate()? " Template [" : " Project [")
					.append(project.getDefinition().getProjectName())
					.append("]").toString());
    			lblLocationTitle.setText("Move To [Location]");
    			detachNode(paneProjectType);
    			detachNode(paneCopyOptions);
    			detachNode(txtName);
    			detachNode(lblName);
    			break;
    			
    		case RENAME:
    			stage.setTitle(new StringBuilder(100).append("Rename")
	    			.append(project.getDefinition().isTemplate()? " Template [" : " Project [")
					.append(project.getDefinition().getProjectName())
					.append("]").toString());
    			lblLocationTitle.setText("Rename To [Name]");
    			// A template cannot be turned back into a standard project, so the type choice is
    			// removed; a standard project may be turned into a template while renaming.
    			if (project.getDefinition().isTemplate()) {
    				detachNode(paneProjectType);
    				
    			} else {
    				lblProjectTypeTitle.setText("Change Project Type");
    			}
    			detachNode(paneCopyOptions);
    			detachNode(btnBrowse);
    			detachNode(txtLocation);
    			detachNode(lblLocation);
    			txtName.setText(project.getDefinition().getProjectName());
    			// The current name is preselected so typing replaces it at once.
    			txtName.selectAll();
    			txtName.requestFocus();
    			break;
    			
    		default:
    			stage.setTitle(new StringBuilder(100).append("Save As").toString());
        		lblLocationTitle.setText("Save As [Name and Location]");
        		detachNode(paneProjectType);
    			break;
		}
	}

	/**
	 * MOVE and RENAME tick every copy option even though their copy pane is detached; COPY ticks
	 * only project settings and ID cache by default.
	 */
	private void populateFields() {
		txtLocation.setText(project.getDefinition().getProjectLocation());
		txtName.setText(project.getDefinition().getProjectName());
		syncProjectType();
    	switch (copyMode.get()) {
	    	
			case MOVE:
				txtLocation.requestFocus();
				chkCopyHistory.setSelected(true);
				chkRetainVersion.setSelected(true);
	    		chkCopyProjectLog.setSelected(true);
				chkCopyProjectSettings.setSelected(true);
				chkCopyIDCache.setSelected(true);
				chkCopyExecutionReports.setSelected(true);
				chkCopyExecutionLogs.setSelected(true);
				break;
				
			case RENAME:
				txtName.requestFocus();
				chkCopyHistory.setSelected(true);
				chkRetainVersion.setSelected(true);
	    		chkCopyProjectLog.setSelected(true);
				chkCopyProjectSettings.setSelected(true);
				chkCopyIDCache.setSelected(true);
				chkCopyExecutionReports.setSelected(true);
				chkCopyExecutionLogs.setSelected(true);
				break;
				
			default:
				txtName.requestFocus();
				txtLocation.selectAll();
				txtName.setText(project.getDefinition().getProjectName());
				chkCopyHistory.setSelected(false);
				chkRetainVersion.setSelected(false);
	    		chkCopyProjectLog.setSelected(false);
				chkCopyProjectSettings.setSelected(true);
				chkCopyIDCache.setSelected(true);
				chkCopyExecutionReports.setSelected(false);
				chkCopyExecutionLogs.setSelected(false);
        		break;
		}
	}
	
	/**
	 * A toggle is selected before the binding is made, so templateSelected starts from the
	 * project's current type.
	 */
	private void syncProjectType() {
		// Sync fields to project type
		if (project.getDefinition().isTemplate()) {
			grpProjectType.selectToggle(optTemplateProject);
		} else {
			grpProjectType.selectToggle(optStandardProject);
		}
		
		// Bind template flag to project type option selection
		templateSelected.bind(grpProjectType.selectedToggleProperty().isEqualTo(optTemplateProject));
	}

	public static ProjectTransfer showDialog(Stage parentStage, Project2 project, TransferType transferType) {
		try {
			// The FXML is resolved relative to this class's package; loading it runs initialize
			// before any context is injected.
			FXMLLoader loader = new FXMLLoader(CopyMoveRenameController.class.getResource("CopyMoveRenameDialog.fxml"));
            
        	Stage newStage = new Stage();
        	
        	// Load from FXML
            Parent root = (Parent)loader.load();
            
            // Inject the necessary context into the controller
            CopyMoveRenameController controller = (CopyMoveRenameController)loader.getController();
            controller.project = project;
            // This gives the flag a value before populateFields calls syncProjectType to bind it.
            controller.templateSelected.setValue(project.getDefinition().isTemplate());
            controller.stage = newStage;
            // The mode must be set before applyModeView and populateFields, since both switch on
            // it, and the bindings from initialize react to this change.
            controller.copyMode.set(transferType);
            controller.applyModeView();
            controller.populateFields();
            
            // Display modal dialog and return the chosen transfer
            Scene scene = new Scene(root);
            
            newStage.setScene(scene);
            // WINDOW_MODAL with an owner blocks only the parent window, and showAndWait returns
            // once the stage is closed.
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(parentStage);
            newStage.showAndWait(); 
            
            return controller.result;
            
		} catch(Exception ex) {
			// A failure while loading or setting up the dialog is reported, and null is returned
			// just as for a cancel.
			Dialogs.showExceptionError(project, "Failed to Open Dialog", ex);
			return null;
		}
	}
	
	/**
	 * Returns true only when the node had a Pane parent and was removed from it; a node with no
	 * parent or a non-Pane parent is left alone and false is returned.
	 */
	private boolean detachNode(Node node) {
		Parent parent = node.getParent();
		if (parent != null && parent instanceof Pane) {
			Pane parentNode = (Pane)parent;
			return parentNode.getChildren().remove(node);
		}
		return false;
	}
}
