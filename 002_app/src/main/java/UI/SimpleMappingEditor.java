/*
 * Edits a simple field mapping, which is one source field plus a default value, inside a JavaFX
 * view. loadMapping attaches the editor to a project, a field-mappings definition and the mapping,
 * then starts loading the source form's fields into cboSource; a status listener keeps the combo
 * disabled and calls updateLoadingState until loading ends. The Apply and Validate actions check a
 * temporary copy built from the current UI values, and applyChanges then writes the values back,
 * notifies observers and adds the mapping to the definition. loadMapping must run before
 * hasChanges, isValid or applyChanges, because they dereference simpleMapping and mapping.
 */
package UI;

import Controls.ShortcutFriendlyTextField;
import Controls.SourceFieldComboBox;

import app.mapping.ChangeEvent;
import app.mapping.FieldMapping;
import app.mapping.FieldMappingsDefinition;
import app.mapping.Project2;
import app.mapping.SimpleMapping;
import app.util.AppConstants;
import app.dialog.Dialogs;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;

public class SimpleMappingEditor extends MappingEditorBase implements Initializable {
	
	/**
	 * Mapping under edit, assigned by loadMapping and changed only by applyChanges.
	 */
	private SimpleMapping simpleMapping;
	
    @FXML
    private SourceFieldComboBox cboSource;

    @FXML
    private ShortcutFriendlyTextField txtDefault;

    @FXML
    private Label lblTitle;

    @FXML
    private AnchorPane paneSimpleMapping;

    @FXML
    private Button btnSearchSourceField;

    @FXML
    private ProgressBar pBarLoading;

    @FXML
    private Button btnApply;

    @FXML
    private Label lblLoading;

    @FXML
    private Label lblSourceField;

    @FXML
    private AnchorPane paneMain;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    	super.initialize(url, rb);
    	
    	btnApply.setTooltip(new Tooltip("(CTRL+A)\nApply Changes made to this mapping."));
    }
    
	@Override
	public boolean isInPane(Node n) {
		// A null node returns false here instead of being passed to isDescendantOf.
		if (n != null) {
			return isDescendantOf(paneMain, n);
		}
		return false;
	}
	
	@Override
	public void loadMapping(Project2 p, FieldMappingsDefinition fmd, 
			FieldMapping fieldMapping) throws Exception {
		
		// The search button follows the combo's disabled state, so it stays unusable while the
		// field list loads.
		btnSearchSourceField.disableProperty().bind(cboSource.disableProperty());
		
		// The current label text goes through mapSourceName on every load, so later loads remap
		// text that was already mapped.
		lblSourceField.setText(p.mapSourceName(lblSourceField.getText()));
		
		// Runs only when the project changes, so reloading within the same project does not bind
		// the CTRL+A shortcut again.
		if (p != project) {
			project = p;
			bindShortcut(btnApply.getScene(), btnApply, paneSimpleMapping, 
					KeyCode.A);
		}
				
		// Fields are fetched again only for a different definition, or when the list is empty, for
		// example after a failed or unfinished earlier load.
		if (mapping != fmd || cboSource.getItems().size() == 0) {
			mapping = fmd;
						
			ChangeListener<Number> listStatusListener = new ChangeListener<Number>() {
                // Status 2 means loaded and -1 means failed; any other value, such as 1, keeps the
                // combo disabled.
                public void changed(ObservableValue observable, Number oldValue, Number newValue) {
                    //  Keep the combo box disabled until the list has loaded (2) or failed (-1)
                    cboSource.disableProperty().set(
							newValue.intValue() != 2 && 
                            newValue.intValue() != -1);
                    updateLoadingState();
                }
			};
			
			//  Load the Source form fields
			cboSource.loadFields(p, fmd.getSourceForm(), listStatusListener);
		}
				
		// A mapping of any other type fails this cast, and the exception reaches the caller.
		simpleMapping = (SimpleMapping) fieldMapping;
		cboSource.resetValue();

		lblTitle.textProperty().setValue(String.format("%s   [Simple Mapping]",
				simpleMapping.getTargetField()));
		
		cboSource.selectByName(simpleMapping.getSourceField());
		txtDefault.setText(simpleMapping.getDefaultValue());
		
		if (!changed) {
			changed = true;
		}
	}
	
	@Override
	public boolean applyChanges() {
		// The values are written straight from the controls with no validation; handleApplyAction
		// calls isValid first.
		simpleMapping.setSourceField(fieldValueText(cboSource));
		simpleMapping.setDefaultValue(txtDefault.getText());
		
		//  Notify this change
		simpleMapping.notifyObservers(new ChangeEvent(simpleMapping, 
				ChangeEvent.ChangeType.UPDATE));
		
		//  Add this mapping to the definition
		this.mapping.addMapping(simpleMapping);
		
		return true;
	}
	
	/**
	 * Validates a new SimpleMapping built from the current UI values, leaving the edited mapping
	 * untouched. It returns true only when collectErrors reports zero errors; if errors are found
	 * it shows them, and if an exception occurs it reports it and returns false.
	 */
	boolean isValid() {
		SimpleMapping tmpFieldMapping = new SimpleMapping(simpleMapping.getTargetField(), 
				simpleMapping.getTargetType(), 
				selectedSourceFieldName(),
				txtDefault.getText());
		StringBuilder str = new StringBuilder();
		int errorCount;
		try {
			errorCount = tmpFieldMapping.collectErrors(str, project, mapping);
			if (errorCount > 0) {
				Dialogs.showError("Simple Mapping is Invalid", str.toString());
			}
		} catch (Exception ex) {
			Dialogs.showExceptionError(project, 
					"Error while Performing Validation", ex);
			return false;
		}
		return (errorCount == 0);		
	}
	
	@Override
	public Node getEditorNode() {
		return cboSource;
	}
	
	@FXML
	private void handleSourceFieldSearchAction(ActionEvent event) {
    	try {
    		populateSourceCombo(cboSource);
    	} catch (Exception ex) {
    		Dialogs.showExceptionError(project, 
    				project.mapSourceName("Unable to Open [#Field#] Search Dialog"), 
    				ex);
		}
	}
	
	@Override
	public boolean hasChanges() {
		boolean changed = false;
		if (!changed) {
			// Each check runs only while no difference has been found, so the first mismatch
			// decides the result.
			changed = !AppConstants.equalsOrEmpty(simpleMapping.getSourceField(), fieldValueText(cboSource));
		}
		if (!changed) {
			changed = !AppConstants.equalsOrEmpty(simpleMapping.getDefaultValue(), txtDefault.getText());
		}
		return changed;
	}
	
	@Override
	public FieldMapping getMapping() {
		return simpleMapping;
	}
	
	void updateLoadingState() {
    	// Loading ends when the combo reports that it is finished, whether the load succeeded or
    	// failed.
    	boolean loading = !cboSource.isFinished();
		lblLoading.visibleProperty().set(loading);
		pBarLoading.visibleProperty().set(loading);
		if (loading) {
			//  Update the progress indicators
			ownerStage.getScene().setCursor(Cursor.WAIT);
		} else {
			ownerStage.getScene().setCursor(Cursor.DEFAULT);
		}
		
		//  If the loading has finished, show a message if there 
    	//  were any failures
		if (!loading) {
    		StringBuilder s = new StringBuilder();
    		int errorCount = 0;
    		//  If the form load failed, show an error
    		if (cboSource.statusProperty().get() == -1) {
    			// Only a failed status (-1) adds a message, so errorCount here is 0 or 1 and the
    			// title reads "1 Failure while initialising lists".
    			s.append(project.mapSourceName(String.format(
    					"Failed to Load Source Server [#Field#] List.\n%s",
    					cboSource.messageProperty().get())));
    			errorCount++;
    		}
    		
    		if (errorCount > 0) {
    			Dialogs.showLoggedError(project, 
    					String.format("%d Failure%s while initialising lists",
    							errorCount, errorCount == 1 ? "" : "s"),
    							s.toString());
    		}
    	}
	}
	
	@FXML
	private void handleApplyAction(ActionEvent event) {
    	try {
    		// An invalid mapping is left unchanged, and the error dialog from isValid is the only
    		// result.
    		if (isValid()) {
    			applyChanges();
    		}
    	} catch (Exception ex) {
    		Dialogs.showExceptionError(project, "Unexpected Error", ex);
    	}    			
	}
	
	@FXML
	private void handleRevertAction(ActionEvent event) {
    	try {
    		// Reloads the same objects, which drops unapplied edits; the definition is unchanged,
    		// so fields are refetched only if the list is empty.
    		loadMapping(project, mapping, simpleMapping);    		
    	} catch (Exception ex) {
    		Dialogs.showExceptionError(project, 
    				"Failed to Display Mapping", ex);
    	}    			
	}
	
	@FXML
	private void handleValidateAction(ActionEvent event) {
    	try {
    		if (isValid()) {
    			//  Validation was successful
    			Dialogs.showInfo("Simple Mapping Validation", 
    					"The simple mapping is valid.");
    		}    		
    	} catch (Exception ex) {
    		Dialogs.showExceptionError(project, "Unexpected Error", ex);
    	}    			
	}
	
	private String selectedSourceFieldName() {
    	// With nothing selected, the validation copy receives a null source field name.
    	if (cboSource.getValue() == null) {
    		return null;
    	}
		return cboSource.getValue().getName();
	}

	@Override
	public double getPreferredHeight() {
		return paneMain.getPrefHeight();
	}
}
