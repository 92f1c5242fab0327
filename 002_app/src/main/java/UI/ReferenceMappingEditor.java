package UI;

import Controls.FieldMappingComboBox;
import Controls.KeyMappingSelectionComboBox;
import Controls.ShortcutFriendlyTextField;
import Controls.SourceFieldComboBox;

import app.mapping.ChangeEvent;
import app.mapping.DataMappingDefinition;
import app.mapping.FieldMapping;
import app.mapping.FieldMappingsDefinition;
import app.mapping.Project2;
import app.mapping.ReferenceMapping;
import app.util.AppConstants;
import app.dialog.Dialogs;
import app.connection.LogEntry;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

/** 
 * Controller class for the Reference Mapping editor.
 */
public class ReferenceMappingEditor extends MappingEditorBase {
	
	private ReferenceMapping referenceMapping;
	private ObservableList<DataMappingDefinition> keyMappings;
	private ListChangeListener<DataMappingDefinition> keyMappingListener;
	
    @FXML
    private Label lblTitle;

    @FXML
    private AnchorPane paneReferenceMapping;

    @FXML
    private SourceFieldComboBox cboSourceField;

    @FXML
    private ComboBox<String> cboNoMatchAction;

    @FXML
    private ComboBox<String> cboMultiMatchAction;

    @FXML
    private ShortcutFriendlyTextField txtDefaultValue;

    @FXML
    private Button btnSourceFieldSearch;

    @FXML
    private Label lblDefaultValue;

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

    @FXML
    private KeyMappingSelectionComboBox cboKeyMapping;

    @FXML
    private Label lblKeyMapping;

	@FXML
	private Label lblWarning;

    @FXML
    private Button btnValidate;

    @FXML
    private Button btnRevert;

    @FXML
    private VBox paneKeyMappingOptions;

    @FXML
    private RadioButton optUseRecordID;

    @FXML
    private ToggleGroup referenceSourceOption;

    @FXML
    private RadioButton optUseMapping;

    @FXML
    private FieldMappingComboBox cboSourceFieldMapping;

	@FXML
	private CheckBox chkUseSecondarySourceID;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    	super.initialize(url, rb);
    	
    	btnApply.setTooltip(new Tooltip("(CTRL+A)\nApply Changes made to this mapping."));
    	
		// Fires on every value change, including the programmatic sets in loadMapping and update,
		// so the warning, option pane and secondary-ID checkbox always follow the current key
		// mapping. A null value counts as usable so that the options pane stays visible.
		cboKeyMapping.valueProperty().addListener(
			new ChangeListener<DataMappingDefinition>() {
				public void changed(ObservableValue<? extends DataMappingDefinition> observable, 
							DataMappingDefinition oldValue, 
							DataMappingDefinition newValue) {
					//  If the key mapping can only be used to return unique values, permit
					//  additional selection/configuration, otherwise show a warning and only
					//  permit the use of the lookup field as the key value.
					if (newValue == null || newValue.getKeyMapping().isMappingsObserved()) {
						lblWarning.setVisible(false);
						paneKeyMappingOptions.setVisible(true);
						refreshKeyMappingOptions();
						if (newValue == null) {
							//  Clear the Source field mapping to prevent invalid defaulting
							cboSourceFieldMapping.setValue(null);
						}
					} else {
						lblWarning.setVisible(true);
						paneKeyMappingOptions.setVisible(false);
					}
					/*  If the Key Mapping is used to return a type that can be a 'reference list',
					 * 	there may be a requirement to lookup using the 'secondary identifier' (target
					 * 	instance ID). Provide this option for the user.
					 */
					if (newValue != null && newValue.getKeyMapping().isAlternateSourceId()) {
						chkUseSecondarySourceID.setVisible(true);
						/*
						 * If instanceIDs are required, get the instanceID field and note that this can
						 * only be used on lookup fields from the source form that point to 
						 * this record type.
						 */
						try {
							// The label is built from the source cache for the key mapping's
							// source form. Any failure while resolving it falls back to the
							// generic text below instead of leaving the checkbox unlabelled.
							chkUseSecondarySourceID.setText(String.format(
									project.getSourceCache().resolveSource("Source [#Field#] references the '%s' field"), 
									project.getSourceCache().getDisplayFieldName(newValue.getSourceForm())));
						} catch (Exception ex) {
							chkUseSecondarySourceID.setText("Source Field references the '<Secondary ID>' field");
						}
					} else {
						chkUseSecondarySourceID.setVisible(false);
						if (newValue != null) {
							// The warning appears only if the box was checked. The box is then
							// cleared either way, so an unsupported key mapping never keeps the
							// option. A null key mapping leaves the hidden box as it was.
							if (chkUseSecondarySourceID.isSelected()) {
								Dialogs.showWarning("Invalid Refeference Mapping", 
										"The Key Mapping selected does not support lookup using a Secondary Identifier (instance id).\n "
										+ "This option has been un-checked.");
							}
							chkUseSecondarySourceID.setSelected(false);
						}
					}
				}
		});
		
		// The field-mapping combo is enabled only while the 'use mapping' option is selected.
		cboSourceFieldMapping.disableProperty().
			bind(Bindings.not(optUseMapping.selectedProperty()));
		    	    	
    }
            
	@Override
	public double getPreferredHeight() {
		return paneMain.getPrefHeight();
	}
	
	@Override
	public boolean isInPane(Node n) {
		return isDescendantOf(paneMain, n);
	}
	
	@Override
	public void loadMapping(Project2 p, FieldMappingsDefinition fmd, 
			FieldMapping fieldMapping) throws Exception {
		
		//  Release any previously registered listeners to prevent memory leaks.
		if (keyMappingListener != null) {
			// This uses the project from the previous load, before it is replaced below, so the
			// listener is removed from the same list it was added to.
			this.project.getDefinition().getDmdList().
				removeListener(keyMappingListener);
		}
		
		// The search button follows the combo's disabled state, so it stays unusable while the
		// field list is loading.
		btnSourceFieldSearch.disableProperty().bind(cboSourceField.disableProperty());
		
		lblSourceField.setText(p.mapSourceName(lblSourceField.getText()));
		
		// The Apply shortcut and the action lists are set up only when the project changes, not on
		// every load.
		if (project != p) {
			project = p;
			bindShortcut(btnApply.getScene(), btnApply, paneReferenceMapping, 
					KeyCode.A);
			
			cboNoMatchAction.setItems(FXCollections.observableArrayList(ReferenceMapping.listNoMatchActions()));
			cboMultiMatchAction.setItems(FXCollections.observableArrayList(ReferenceMapping.listMultiMatchActions()));
		}
				
		// The field list is reloaded only for a different definition or when it is null or empty.
		// Otherwise the loaded list is reused.
		if (mapping != fmd || cboSourceField.getItems() == null ||
				cboSourceField.getItems().size() == 0) {
			mapping = fmd;
						
			ChangeListener<Number> listStatusListener = new ChangeListener<Number>() {
                public void changed(ObservableValue observable, Number oldValue, Number newValue) {
                    //  Keep the combo box disabled until the list has loaded (2) or failed (-1)
                    cboSourceField.disableProperty().set(
							newValue.intValue() != 2 && 
                            newValue.intValue() != -1);
                    // Runs on every status change, so the loading indicators and cursor track each
                    // transition.
                    updateLoadingState();
                }
			};
			
			cboSourceField.loadFields(p, fmd.getSourceForm(), listStatusListener);
		}			
		// The value is cleared before selectByName below, so a field from the previous mapping
		// cannot stay selected if the new name is not found.
		cboSourceField.resetValue();
		
		//  Get the Key Mapping currently defined
		keyMappings = p.getDefinition().getPrecedingDmds(fmd.getFormDefinition());
		//  Re-load the combo box
		cboKeyMapping.setItems(null);
		// Setting null first forces the combo to take the list even when getPrecedingDmds returns
		// the same instance as before.
		cboKeyMapping.setItems(keyMappings);
		//  Add the Key Mappings change listener
		keyMappingListener = keyMappingListenerFor(fmd.getFormDefinition());
		// Registered on the project's full list. It is removed again at the next load or in
		// release.
		project.getDefinition().getDmdList().addListener(keyMappingListener);
				
		if (referenceMapping != null) {
			//  If this is being changed after initial load, ensure the observer is removed
			referenceMapping.deleteObserver(this);
		}
		referenceMapping = (ReferenceMapping) fieldMapping;
		referenceMapping.addObserver(this);
		
		cboSourceField.selectByName(referenceMapping.getSourceField());
		txtDefaultValue.textProperty().set(referenceMapping.getDefaultValue());
		chkUseSecondarySourceID.setSelected(referenceMapping.isUseSecondarySourceId());
		// This must follow the checkbox set above. The key mapping listener runs here and may
		// clear the checkbox, with a warning, when the key mapping does not support secondary IDs.
		// It also refreshes the field-mapping items before the reference field is selected below.
		cboKeyMapping.valueProperty().set(referenceMapping.getKeyMapping());
		
		// Exactly one option is selected: a null reference field means the record ID is used.
		optUseMapping.setSelected(referenceMapping.getReferenceField() != null);
		optUseRecordID.setSelected(referenceMapping.getReferenceField() == null);
		cboSourceFieldMapping.valueProperty().set(referenceMapping.getReferenceField());
		cboNoMatchAction.valueProperty().set(referenceMapping.getNoMatchActionText());
		cboMultiMatchAction.valueProperty().set(referenceMapping.getMultiMatchActionText());
		
		lblTitle.textProperty().setValue(String.format("%s   [Reference Mapping]",
				referenceMapping.getTargetField()));
				
		// The default value is enabled only while at least one of the two actions is 'Set
		// Default'. It is disabled only when neither is.
		txtDefaultValue.disableProperty().bind(
				(Bindings.notEqual(cboNoMatchAction.valueProperty(), 
						new SimpleStringProperty("Set Default"))).and
						(Bindings.notEqual(cboMultiMatchAction.valueProperty(), 
						new SimpleStringProperty("Set Default"))));
		lblDefaultValue.disableProperty().bind(txtDefaultValue.disableProperty());
	}
	
	/**
	 * With no key mapping selected, a null map is passed, so the field-mapping combo gets no
	 * mappings to offer.
	 */
	private void refreshKeyMappingOptions() {
		ObservableMap<String, FieldMapping> fieldMappingMap = null;
		if (cboKeyMapping.getSelectionModel().getSelectedItem() != null) {
			fieldMappingMap =  
					cboKeyMapping.getSelectionModel().getSelectedItem().
						getFieldMappings().getUnmodifiableMappings();
		}
		
		cboSourceFieldMapping.setMappings(fieldMappingMap, true, false);
	}
	
	/**
	 * Determine if any changes have been made to the mapping since it was
	 * initially loaded or last applied.
	 * @return  True if any changes have been made to the mapping, false otherwise
	 */
	@Override
	public boolean hasChanges() {
		boolean changed = false;
		// Stops at the first difference found; later fields are not compared.
		if (!changed) {
			changed = !AppConstants.equalsOrEmpty(referenceMapping.getSourceField(), 
					fieldValueText(cboSourceField));
		}
		if (!changed) {
			changed = !AppConstants.equalsOrEmpty(referenceMapping.getDefaultValue(), 
					txtDefaultValue.getText());
		}
		if (!changed) {
			changed = !java.util.Objects.equals(referenceMapping.getKeyMapping(),
						cboKeyMapping.getValue());
		}
		if (!changed) {
			changed = !AppConstants.equalsOrEmpty(referenceMapping.getNoMatchActionText(), 
					comboText(cboNoMatchAction));
		}
		if (!changed) {
			changed = !AppConstants.equalsOrEmpty(referenceMapping.getMultiMatchActionText(), 
					comboText(cboMultiMatchAction));
		}
		if (!changed) {
			changed = chkUseSecondarySourceID.isSelected() != referenceMapping.isUseSecondarySourceId();
		}
		return changed;
	}
	
	@Override
	public boolean applyChanges() {
		//  If the selected key mapping is no longer in the list, it may have
		//  been removed by the list change listener; if so show a warning
		if (cboKeyMapping.getValue() != null && 
				!cboKeyMapping.getItems().contains(cboKeyMapping.getValue())) {
			Dialogs.showWarning("Invalid Key Mapping", "Value has been cleared. "
					+ "Select a key value and click 'Apply' again.");
		}
		
		try {
			if (cboKeyMapping.getValue() != null && 
							cboKeyMapping.getItems().contains(cboKeyMapping.getValue())) {
				referenceMapping.setKeyMapping(cboKeyMapping.getValue());
			} else {
			referenceMapping.setKeyMapping((DataMappingDefinition) null);
			}
		} catch (Exception ex) {
			try {
				referenceMapping.setKeyMapping((DataMappingDefinition) null);
				Dialogs.showInfo("Invalid Key Mapping Selected",
						String.format("%s\n\nThe Key mapping selected will be removed", ex.getMessage()));
			} catch (Exception e1) {}
		}
				
		try {
			// The reference field is touched only when a key mapping is set. An invalid selection
			// leaves the stored reference field unchanged and only warns.
			if (referenceMapping.getKeyMapping() != null) {
				if (optUseMapping.isSelected()) {
					if (cboSourceFieldMapping.getValue() != null && 
							cboSourceFieldMapping.getItems().contains(cboSourceFieldMapping.getValue())) {
						referenceMapping.setReferenceField(cboSourceFieldMapping.getValue().getTargetField());
					} else {
						Dialogs.showWarning("Invalid Mapping Selected", 
								"Value has been cleared. "
								+ "Select a mapping to use to populate the value and click 'Apply' again.");
					}
				} else {
				referenceMapping.setReferenceField((String) null);
				}
			}
		} catch (Exception ex) {
			try {
				referenceMapping.setKeyMapping((DataMappingDefinition) null);
				Dialogs.showInfo("Invalid Mapping Selected",
						String.format("%s\n\nThe mapping selected to populate the value will be removed", ex.getMessage()));
			} catch (Exception e1) {}
		}
		
		// These fields are applied whatever happened above, so an apply that warned still saves
		// them.
		referenceMapping.setSourceField(fieldValueText(cboSourceField));
		referenceMapping.setDefaultValue(txtDefaultValue.getText());
		
		referenceMapping.setNoMatchActionFromText(cboNoMatchAction.getValue());
		referenceMapping.setMultiMatchActionFromText(cboMultiMatchAction.getValue());
		referenceMapping.setUseSecondarySourceId(chkUseSecondarySourceID.isSelected());
		
		//  Notify this change
		referenceMapping.notifyObservers(new ChangeEvent(referenceMapping, 
				ChangeEvent.ChangeType.UPDATE));
		
		//  Add this mapping to the definition
		this.mapping.addMapping(referenceMapping);
		
		return true;
	}
	
	@Override
	public Node getEditorNode() {
		return cboSourceField;
	}
	
	@FXML
	private void handleSourceFieldSearchAction(ActionEvent event) {
    	try {
    		populateSourceCombo(cboSourceField);
    	} catch (Exception ex) {
    		Dialogs.showExceptionError(project, 
    				project.mapSourceName("Unable to Open [#Field#] Search Dialog"), 
    				ex);
		}
	}
	
	@Override
	public FieldMapping getMapping() {
		return referenceMapping;
	}
		
	void updateLoadingState() {
    	boolean loading = !cboSourceField.isFinished();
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
    		if (cboSourceField.statusProperty().get() == -1) {
    			if (s.length() > 0) s.append("\n\n");
    			s.append(project.mapSourceName(String.format(
    					"Failed to Load Target Server [#Field#] List.\n%s",
    					cboSourceField.messageProperty().get())));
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
    		// Both 0 (valid) and 1 (restricted use, already warned) are applied; only 2 blocks the
    		// apply.
    		if (validateMapping() != 2) {
    			applyChanges();
    		}    		
    	} catch (Exception ex) {
    		Dialogs.showExceptionError(project, "Unexpected Error", ex);
    	}    			
	}
	
	@Override
	public void update(Observable o, Object arg) {
		//  Only handle notifications from a reference mapping carrying its observer code
		if (o instanceof ReferenceMapping && 
				arg instanceof Integer &&
				((Integer) arg).equals(ReferenceMapping.observerCode)) {
			ReferenceMapping changedMapping = (ReferenceMapping) o;
			
			/*  If the key mapping has been invalidated by a change of lookup field, 
			 *  remove it to prevent invalid entries.
			 */
			if (cboKeyMapping.getValue() != null && 
					!changedMapping.isValidKeyMapping(cboKeyMapping.getValue())) {
				//  Reset the combo box to the mapping's current key mapping.
				//  The change listener will be triggered by this.
				cboKeyMapping.valueProperty().set(changedMapping.getKeyMapping());
			}
		}
	}
	
	private ListChangeListener<DataMappingDefinition> keyMappingListenerFor(
			DataMappingDefinition currentDMD) {
		ListChangeListener<DataMappingDefinition> listener = 
				new ListChangeListener<DataMappingDefinition>() {
			public void onChanged(ListChangeListener.Change<? extends DataMappingDefinition> c) {
				// The selection is captured before the list is refilled in place, so it can be
				// restored once the contents change.
				DataMappingDefinition keyMappingDMD = 
						cboKeyMapping.getValue();
				project.getDefinition().fillPrecedingDmds(keyMappings, currentDMD);
				
				//  Re-set the current mapping (if there is one)
				cboKeyMapping.valueProperty().set(keyMappingDMD);
			}
		};
		return listener;
	}
	
	@Override
	public void release() {
		// Does nothing unless a mapping was loaded. Clearing the fields makes a second call a
		// no-op.
		if (keyMappings != null) {
			if (project != null) {
				this.project.getDefinition().getDmdList().
					removeListener(keyMappingListener);
			}
			keyMappingListener = null;
			keyMappings = null;
			
			if (referenceMapping != null) {
				referenceMapping.deleteObserver(this);
			}
		}
	}
	
	private String selectedSourceFieldName() {
    	if (cboSourceField.getValue() == null) {
    		return null;
    	}
		return cboSourceField.getValue().getName();
	}
	
	@FXML
	private void handleValidateAction(ActionEvent event) {
    	try {
    		if (validateMapping() == 0) {
    			//  Validation was successful
    			Dialogs.showInfo("Reference Mapping Validation", 
    					"The reference mapping is valid.");
    		}    		
    	} catch (Exception ex) {
    		Dialogs.showExceptionError(project, "Unexpected Error", ex);
    	}    			
	}
	
	@FXML
	private void handleRevertAction(ActionEvent event) {
    	try {
    		// Reloads from the stored mapping, discarding every unapplied edit in the controls.
    		loadMapping(project, mapping, referenceMapping);    		
    	} catch (Exception ex) {
    		Dialogs.showExceptionError(project, 
    				"Failed to Display Mapping", ex);
    	}    			
	}
	
	/**
	 * Validate the mapping based on UI selections
	 * @return  0 if valid, 1 if valid but restricted in use, 2 if invalid
	 */
	private int validateMapping() {
		// Validation runs on a temporary mapping built from the controls, so the stored mapping is
		// not changed until Apply.
		ReferenceMapping tmpFieldMapping = new ReferenceMapping(referenceMapping.getTargetField(), 
				referenceMapping.getTargetType(),
				selectedSourceFieldName(),
				cboNoMatchAction.getValue(),
				cboMultiMatchAction.getValue(),
				txtDefaultValue.getText(),
				cboKeyMapping.getValue(),
				cboSourceFieldMapping.getValue(),
				chkUseSecondarySourceID.isSelected());
		StringBuilder str = new StringBuilder();
		
		//  Perform any additional pre-validation
		//  If using mapping, need to be able to identify which field mapping to use 
		if (optUseMapping.isSelected() &&
				cboSourceFieldMapping.getValue() == null) {
			Dialogs.showLoggedError(project, "Error while Performing Validation", 
					"The mapping to use when populating the value has not been selected");
			return 2;
		}
		
		try {
			int errorCount = tmpFieldMapping.collectErrors(str, project, mapping);
			if (errorCount > 0) {
				Dialogs.showError("Mapping is Invalid", str.toString());
				return 2;
			}
			
			//  Build the warning message about key mapping usage. This should only
			//  be displayed if the key mapping validation completes successfully.
			List<LogEntry> warnings = new ArrayList<>();
			// A true result here means the key mapping works only for records already migrated in
			// this run, so the mapping is usable with restrictions and 1 is returned.
			if (tmpFieldMapping.validateKeyMapping("", warnings)) {
				// 300 is only the initial capacity; the builder grows as the warning lines are
				// appended.
				StringBuilder warningStr = new StringBuilder(300);
				warningStr.append("The Key Mapping selected can only be used to return mappings "
						+ "for records previously migrated. ");
				warningStr.append("If, during migration, an attempt is made to identify a "
						+ "target record that has NOT been migrated earlier in this execution\n");
				warningStr.append(" the reference mapping will be unable to lookup the target value "
						+ "and the 'No Match' action will be followed.\n");
				warningStr.append("\nThe reason for this restriction is given below:\n");
				warnings.stream().forEach(p -> warningStr.append("\n    ").append(p.getMessage()));
				Dialogs.showWarning("Restricted Use Warning", warningStr.toString());
				return 1;
			}
			return 0;
		} catch (Exception ex) {
			Dialogs.showExceptionError(project, 
					"Error while Performing Validation", ex);
			return 2;
		}
	}
}
