/*
 * Edits one value mapping, in which a target field or variable takes its values from a chosen
 * source field through a table of source-value-to-target-value pairs, plus a no-match action and a
 * default value. loadMapping fills the controls and copies the stored pairs into an observable
 * working map keyed by source value. A ValueMappingTable wraps that map as rows, and the table
 * shows them through a sorted view. The add, update and remove actions change only that working
 * map and set mappingsChanged. The source and target value combos load asynchronously and report
 * progress through status listeners; these refresh the loading indicator and, once both combos
 * have finished, offer to prune invalid pairs and reload the table. Nothing reaches the stored
 * ValueFieldMapping until applyChanges copies the working state back.
 */
package UI;

import Controls.ShortcutFriendlyTextField;
import Controls.SourceFieldComboBox;
import Controls.SourceFieldValueComboBox;
import Controls.TargetFieldValueComboBox;

import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import app.mapping.ChangeEvent;
import app.mapping.ConnectionView;
import app.mapping.FieldMapping;
import app.mapping.FieldMappingsDefinition;
import app.mapping.Project2;
import app.mapping.ValueFieldMapping;
import app.mapping.ValueMapping;
import app.util.AppConstants;
import app.dialog.Dialogs;
import app.dialog2.DialogHelper;
import app.field.ChoiceOption;
import app.field.FormField;
import form.mapping.ValueMappingTable;
import form.mapping.ValueMappingTable.ValueRow;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.collections.transformation.SortedList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

/**
 * FXML Controller class
 */
public class ValueMappingController extends MappingEditorBase implements Initializable {
	
    @FXML
    private TableView<ValueMappingTable.ValueRow> tblValueMappings;
    @FXML
    private TableColumn<ValueRow,String> colSourceValue;
    @FXML
    private TableColumn<ValueRow,String> colTargetValue;
    @FXML
    private TableColumn<ValueRow,String> colSourceLabel;
    @FXML
    private TableColumn<ValueRow,String> colTargetLabel;
    @FXML
    private Label lblTitle;
    @FXML
    private Tab tabSource;
    @FXML
    private Label lblDefaultValue;
    @FXML
    private ShortcutFriendlyTextField txtDefaultValue;
    @FXML
    private Label lblSourceField;
    @FXML
    private SourceFieldComboBox cboSourceField;
    @FXML
    private Button btnSearchSourceField;
    @FXML
    private ComboBox<String> cboNoMatchAction;
    @FXML
    private Label lblNoMatchAction;
    @FXML
    private Tab tabValueEdit;
    @FXML
    private Button btnUpdateMapping;
    @FXML
    private Button btnSearchTargetValue;
    @FXML
    private TargetFieldValueComboBox cboTargetValue;
    @FXML
    private Label lblTargetValue;
    @FXML
    private CheckBox chkTargetFreeText;
    @FXML
    private CheckBox chkSourceFreeText;
    @FXML
    private Label lblSourceValue;
    @FXML
    private SourceFieldValueComboBox cboSourceValue;
    @FXML
    private Button btnSearchSourceValue;
    @FXML
    private ShortcutFriendlyTextField txtSourceValue;
    @FXML
    private ShortcutFriendlyTextField txtTargetValue;
    @FXML
    private Button btnRemoveMapping;
    @FXML
    private Tab tabOptions;
    @FXML
    private VBox paneTableFilter;
    @FXML
    private Label lblTableFilter;
    @FXML
    private RadioButton optTableFilterAll;
    @FXML
    private RadioButton optTableFilterUnmappedSource;
    @FXML
    private RadioButton optTableFilterMappedSource;
    @FXML
    private VBox paneShowTarget;
    @FXML
    private Label lblShowTarget;
    @FXML
    private RadioButton optShowTargetValue;
    @FXML
    private VBox paneShowSource;
    @FXML
    private Label lblShowSource;
    @FXML
    private RadioButton optShowSourceValue;
    @FXML
    private RadioButton optShowSourceLabel;
    @FXML
    private Button btnRevert;
    @FXML
    private Button btnValidate;
    @FXML
    private Button btnApply;
    @FXML
    private TabPane thProperties;
    @FXML
    private AnchorPane paneValueMappings;
    @FXML
    private AnchorPane paneMain;
    @FXML
    private Label lblLoading;
    @FXML
    private ProgressBar pBarLoading;
    @FXML
    private RadioButton optShowTargetLabel;
    @FXML
    private ToggleGroup grpDisplay;
    @FXML
    private ToggleGroup grpShowTarget;
    @FXML
    private ToggleGroup grpShowSource;
    @FXML
    private AnchorPane paneValueEditing;
    
    /**
     * Set by the add, update and remove actions on the working map, and cleared by loadMapping and
     * applyChanges. hasChanges ORs it with its field comparisons because edits to valueMappings
     * are not otherwise compared against the stored mapping.
     */
    boolean         mappingsChanged;
    /**
     * While true, the table selection listener returns at once. putMapping and handleUpdateValue
     * raise it around map edits and reselection, so those selection changes do not run the
     * confirm-and-save logic or reload the editor inputs.
     */
    boolean         suppressSelection = false;

    /**
     * Either a target form field from the target cache or a project variable, chosen in
     * loadMapping by target type. It may be null; the free-text checkbox and the target display
     * options are only driven from it when it is not.
     */
    ConnectionView             targetField;
    ValueMappingTable    mappingTable;
    
    /**
     * Working copy of the pairs, keyed by source value, so each source value holds at most one
     * target. The ValueMappingTable is built over this map, and all edits land here until
     * applyChanges copies them into the stored mapping.
     */
    ObservableMap<String, ValueMapping>	valueMappings;
        
    /**
     * The currently chosen source field. While it is null, the bindings made in initialize disable
     * the value editing tab and, through it, the Map Values button. The table and loadRow read it
     * to resolve source choices.
     */
    SimpleObjectProperty<FormField>			sourceFieldProperty = new SimpleObjectProperty<>();
    
    @FXML
    private Button btnAddMapping;
    
    private ValueFieldMapping	valueMapping;
    /**
     * Kept in a field so that loadMapping can detach it before it resets the combos; otherwise
     * resetting the source combo would drive the table selection.
     */
    private ChangeListener<ChoiceOption> sourceValueListener = null;
    /**
     * Sorted view over the current table's rows, whose comparator follows the table header, so
     * clicking a column sorts the display without reordering the underlying row list.
     */
    private SortedList<ValueMappingTable.ValueRow> sortedMappings;
    @FXML
    private Button btnMapValues;
    @FXML
    private SplitPane paneHSplit;

    /**
     * Initializes the controller class.
     */

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The no-match action choices come from ValueFieldMapping. The literal 'Set Default'
        // matched further down must be one of these names for the default value field ever to
        // become editable.
        cboNoMatchAction.setItems(FXCollections.observableArrayList(ValueFieldMapping.getNoMatchActionNames()));

        //Value mapping table setup
        setTargetCellFactory(colTargetLabel);
        setTargetCellFactory(colTargetValue);
        setSourceCellFactory(colSourceLabel);
        setSourceCellFactory(colSourceValue);

        // Each free-text checkbox swaps between a choice combo with its search button and a plain
        // text field, so only one input per side is visible. The value key and label getters read
        // whichever input the checkbox selects.
        cboSourceValue.visibleProperty().bind(Bindings.not(chkSourceFreeText.selectedProperty()));

        btnSearchSourceValue.visibleProperty().bind(Bindings.not(chkSourceFreeText.selectedProperty()));
        txtSourceValue.visibleProperty().bind(chkSourceFreeText.selectedProperty());

        cboTargetValue.visibleProperty().bind(Bindings.not(chkTargetFreeText.selectedProperty()));
        btnSearchTargetValue.visibleProperty().bind(Bindings.not(chkTargetFreeText.selectedProperty()));
        txtTargetValue.visibleProperty().bind(chkTargetFreeText.selectedProperty());

        // Each display radio button shows or hides its own table column. When a toggle group
        // deselects a button, that button's column is hidden by the same change that shows the
        // newly selected one.
        optShowSourceLabel.selectedProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                colSourceLabel.visibleProperty().set(newValue.booleanValue());
            }

        });
        optShowSourceValue.selectedProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                colSourceValue.visibleProperty().set(newValue.booleanValue());
            }

        });
        optShowTargetLabel.selectedProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                colTargetLabel.visibleProperty().set(newValue.booleanValue());
            }

        });
        optShowTargetValue.selectedProperty().addListener(new ChangeListener<Boolean>() {

            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                colTargetValue.visibleProperty().set(newValue.booleanValue());
            }

        });
        // The search button follows the source field combo, which the status listeners keep
        // disabled while loading. Both the value tab and the Map Values button stay disabled while
        // no source field is chosen.
        btnSearchSourceField.disableProperty().bind(cboSourceField.disableProperty());
        tabValueEdit.disableProperty().bind(Bindings.isNull(sourceFieldProperty));
        btnMapValues.disableProperty().bind(tabValueEdit.disableProperty());
        // Add is enabled when the free-text box has text or the source combo has a value. The
        // binding does not consult the checkbox, so a value in the hidden input also enables it.
        btnAddMapping.disableProperty().bind(
        			txtSourceValue.textProperty().isEmpty()
        		.and(cboSourceValue.valueProperty().isNull()));
        		
        // Uses the same rule as Add. A click still does nothing unless getSourceValueKey, which
        // does honour the checkbox, returns a value.
        btnUpdateMapping.disableProperty().bind(
        			txtSourceValue.textProperty().isEmpty()
        		.and(cboSourceValue.valueProperty().isNull()));
        // The default value is editable only when the no-match action is exactly 'Set Default'.
        // Any other choice, or no choice, disables the field and its label.
        txtDefaultValue.disableProperty().bind(Bindings.not(cboNoMatchAction.valueProperty().isEqualTo("Set Default")));
        lblDefaultValue.disableProperty().bind(txtDefaultValue.disableProperty());

        // These listeners are attached once per controller. loadMapping relies on them already
        // being in place when it selects a source field and clears the table selection.
        setupFilterListener();
        setupSourceFieldListener();
        setupSelectionListener();


    }

    @Override
    public void loadMapping(Project2 newProject, FieldMappingsDefinition fmd, FieldMapping fm) throws Exception {
        // Shortcuts are bound only when a different project arrives, so a reload with the same
        // project, as handleRevert does, does not bind them again.
        if (newProject != project) {
            project = newProject;
            bindShortcut(btnApply.getScene(), btnApply, paneValueMappings, KeyCode.A);
            bindShortcut(paneHSplit.getScene(), btnUpdateMapping, paneValueEditing, KeyCode.U);
            bindShortcut(paneHSplit.getScene(), btnAddMapping, paneValueEditing, KeyCode.PLUS);
            bindShortcut(paneHSplit.getScene(), btnRemoveMapping, paneValueMappings, KeyCode.MINUS);

        }
        // The source field list is reloaded only for a different mapping definition or when the
        // list is still empty. The status listener passed here enables the combo again once the
        // load reports status 2 or -1.
        if (mapping != fmd || cboSourceField.getItems().size() == 0) {
            mapping = fmd;
            cboSourceField.loadFields(newProject,fmd.getSourceForm(),createSourceStatusListener());
        }
        // The previous table is disposed before loadMappings builds a new one over a fresh working
        // map.
        if(mappingTable != null)
            mappingTable.dispose();
        // Detaching the source value listener first keeps the combo resets below from changing the
        // table selection.
        if(sourceValueListener != null) {
            cboSourceValue.valueProperty().removeListener(sourceValueListener);
            
        }
        
        cboSourceValue.setValue(null);
        cboTargetValue.setValue(null);
        txtSourceValue.setText(null);
        txtTargetValue.setText(null);
        // The cast requires the FieldMapping handed to this editor to be a ValueFieldMapping; any
        // other subtype fails here with ClassCastException.
        valueMapping = (ValueFieldMapping) fm;
        lblSourceField.setText(newProject.mapSourceName(lblSourceField.getText()));
        lblTitle.textProperty().setValue(String.format("%s   [Value Mapping]", valueMapping.getTargetField()));
        // If this changes the combo's value, the listener from setupSourceFieldListener calls
        // setSourceField, which stores the field and starts loading its value list.
        cboSourceField.selectByName(valueMapping.getSourceField());

        txtDefaultValue.textProperty().set(valueMapping.getDefaultValue());
        cboNoMatchAction.setValue(valueMapping.getNoMatchActionLabel());
        tblValueMappings.getSelectionModel().clearSelection();
        if(!changed) changed = true;
        // A new map is built on each load, so working edits are discarded by a revert. Because
        // entries are keyed by source value, a later stored pair with the same source value
        // replaces an earlier one.
        valueMappings = FXCollections.observableHashMap();
        for(ValueMapping mapping:valueMapping.getValueMappings().values()) {
            valueMappings.put(mapping.getSourceValue(), mapping);
        }
        // Opens on the value tab when a source field is already selected, and on the source tab
        // otherwise.
        thProperties.getSelectionModel().select(cboSourceField.getValue()!=null?tabValueEdit:tabSource);
        // For a field target, the target value combo starts an asynchronous load, and the source
        // value listener is attached later by a status listener once both combos have finished. A
        // variable target has no combo load, so the listener is attached here straight away.
        if(valueMapping.getTargetType() == FieldMapping.TargetType.FIELD) {
            targetField = project.getTargetCache().getField(fmd.getTargetForm(), fm.getTargetField());
        cboTargetValue.load(project, mapping.getTargetForm(), fm.getTargetField(), createTargetStatusListener());
            
        } else {
            targetField = fmd.getFormDefinition().getVariables().findVariable(fm.getTargetField());
            setupSourceValueListener();
        }
        // Must run after targetField is set, because the table takes the target field when it is
        // built.
        loadMappings(sourceFieldProperty,valueMappings);
        // Cleared after the table is built, so the load itself does not count as an edit.
        mappingsChanged = false;
        updateFilterOptions();
        updateTargetFreeTextState();

    }

    /**
     * Maps the three filter buttons to a table mode, checked in order: Mapped gives 1, Unmapped
     * gives 2, and anything else, including All, gives 0. The mode goes to whichever table is
     * current when the toggle changes.
     */
    private void setupFilterListener() {
        grpDisplay.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {

            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
                // 0 = all rows, 1 = mapped source values, 2 = unmapped source values
                int mode = 0;
                if (optTableFilterMappedSource.isSelected()) {
                    mode = 1;
                } else if (optTableFilterUnmappedSource.isSelected()) {
                    mode = 2;
                }
                mappingTable.setMode(mode);
            }
        });
    }

    /**
     * Each change of source field goes through setSourceField. A failure while starting the value
     * load is shown in a dialog instead of propagating into the property change machinery.
     */
    private void setupSourceFieldListener() {
        cboSourceField.valueProperty().addListener(new ChangeListener<FormField>() {

            @Override
            public void changed(ObservableValue ov, FormField t, FormField t1) {
                try {
                    setSourceField(t1);
                } catch (Exception ex) {
                    Dialogs.showExceptionError(project, project.mapSourceName("Failed to Load Source [#Field#] Values List"), ex);
                }
            }

        });
    }

    /**
     * Builds a new listener on each call and stores it in sourceValueListener, which is the
     * reference loadMapping later removes.
     */
    private void setupSourceValueListener() {
        sourceValueListener = new ChangeListener<ChoiceOption>() {

            @Override
            public void changed(ObservableValue<? extends ChoiceOption> observable, ChoiceOption oldValue, ChoiceOption newValue) {
                selectSourceValue(newValue);
            }

        };
        cboSourceValue.valueProperty().addListener(sourceValueListener);
    }

    /**
     * When the selection moves from one row to another, the editor still holds the old row's
     * inputs. If a source value is entered and the entered target differs from the old row's
     * stored target, the user is asked whether to save; if no source value is entered but a source
     * field is chosen, the old row's pair is removed as invalid. The new row is then loaded into
     * the editor.
     */
    private void setupSelectionListener() {
        tblValueMappings.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<ValueMappingTable.ValueRow>() {

            @Override
            public void changed(ObservableValue<? extends ValueMappingTable.ValueRow> observable, ValueMappingTable.ValueRow oldValue, ValueMappingTable.ValueRow newValue) {
                if (suppressSelection) {
                    return;
                }
                if (newValue != null) {
                    if (oldValue != null) {
                        String oldTgtVal = getTargetValueText();
                        if (getSourceValueText() != null) {
                            // Example: the old row maps 'A' to 'X' and the editor now shows target
                            // 'Y'. confirmTargetChange sees that 'Y' differs from 'X' and asks;
                            // Yes makes handleUpdateValue save the current inputs before the new
                            // row loads.
                            switch (confirmTargetChange(oldValue.getSourceValue(), oldTgtVal, oldValue.getTargetValue())) {
                                case Dialogs.RESULT_YES:
                                    handleUpdateValue(null);
                                    break;
                                default:
                                    break;
                            }
                        } else if (sourceFieldProperty.getValue() != null) {
                            removeInvalidMapping(oldValue);
                        }
                    }
                    loadRow(newValue);
                } else {
                    // loadRow does nothing for null, so clearing the selection leaves the editor
                    // inputs as they were.
                    loadRow((ValueMappingTable.ValueRow) null);
                }
            }

        });
    }
    
    /**
     * The same kind of listener watches both the source field list load (from loadMapping) and the
     * source value load (from setSourceField). Whichever load reports, it is the source field
     * combo that is disabled until the status is 2 or -1. The loading state is then refreshed and
     * any finished source combo restores its selection.
     */
    private ChangeListener<Number> createSourceStatusListener(){
        ChangeListener<Number> cboSourceListStatusListener = new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue observable, Number oldValue, Number newValue) {
				// disabled until the list has loaded (2) or failed (-1)
				cboSourceField.disableProperty().set(newValue.intValue() != 2 && newValue.intValue()!=-1);
				updateLoadingState();
				if(cboSourceValue.isFinished())
				    cboSourceValue.restoreSelection();
				// Pruning and reloading wait until both value lists have finished, because a
				// pair's validity depends on both the source and the target choices.
				if(cboSourceValue.isFinished() && cboTargetValue.isFinished()){
					confirmInvalidMappingRemoval();
					mappingTable.reload();
					setupSourceValueListener();
				}
			}
        	
        };
        return cboSourceListStatusListener;
    }
    
    /**
     * Counterpart of the source status listener for the target value combo. It enables or disables
     * that combo by status, restores its selection once finished, and runs the same
     * prune-and-reload step when both combos are finished.
     */
    private ChangeListener<Number> createTargetStatusListener() {
        ChangeListener<Number> cboTgtValStatusListener = new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue observable, Number oldValue, Number newValue) {
				// disabled until the list has loaded (2) or failed (-1)
				cboTargetValue.disableProperty().set(newValue.intValue() != 2 && newValue.intValue()!=-1);
				updateLoadingState();
				if(cboTargetValue.isFinished())
				    cboTargetValue.restoreSelection();
				if(cboSourceValue.isFinished() && cboTargetValue.isFinished()){
					confirmInvalidMappingRemoval();
					mappingTable.reload();
					setupSourceValueListener();
				}
			}
        	
        };
        return cboTgtValStatusListener;
    }

    /**
     * Chooses the target input mode from targetField. Fixed values force the combo. A field with
     * choices allows both modes and starts in free text if any stored pair's target is not among
     * the choices; for example, choices Y and N with a stored target 'Maybe' switch free text on.
     * Any other field forces free text. This reads the stored mapping, not the working map, and a
     * null target leaves the checkbox as it is.
     */
    private void updateTargetFreeTextState() {
        if (targetField != null) {
            if (targetField.isFixedValues()) {
                chkTargetFreeText.selectedProperty().set(false);
                chkTargetFreeText.disableProperty().set(true);
            } else if (targetField.hasChoices()) {
                chkTargetFreeText.disableProperty().set(false);
                if (valueMapping.getValueMappings().values().stream().anyMatch(p -> (!targetField.hasChoiceValue(p.getTargetValue())))) {
                    chkTargetFreeText.selectedProperty().set(true);
                } else {
                    chkTargetFreeText.selectedProperty().set(false);
                }
            } else {
                chkTargetFreeText.disableProperty().set(true);
                chkTargetFreeText.selectedProperty().set(true);
            }
        }
    }

    /**
     * Driven by the source combo. A chosen option selects the row that findRow returns for it, and
     * clearing the combo clears the table selection.
     */
    private void selectSourceValue(ChoiceOption srcVal) {
        if (srcVal != null) {
            tblValueMappings.getSelectionModel().select(mappingTable.findRow(srcVal));
        } else {
            tblValueMappings.getSelectionModel().clearSelection();
        }
    }
    /**
     * Used by putMapping to reselect a row after a map edit, matched by the raw source value.
     */
    private void selectMappingByValue(String srcVal) {
            tblValueMappings.getSelectionModel().select(mappingTable.findRowByValue(srcVal));
    }

    /**
     * Copies a row into the editor, resolving its source and target values to choice options where
     * possible. A source marked as selected fills the combo; otherwise the raw value goes into the
     * free-text box, unless the source field has fixed values. A null row changes nothing.
     */
    private void loadRow(ValueRow row) {
        if (row != null) {
            FormField srcFld = sourceFieldProperty.get();

            ChoiceOption srcVal = null;
            if (srcFld != null && row.getSourceValue() != null) {
                srcVal = srcFld.getChoice(row.getSourceValue());
            }
            ChoiceOption tgtVal = null;
            if (targetField != null && row.getTargetValue() != null) {
                // Only form-field targets are resolved to choices; for a variable target, tgtVal
                // stays null.
                if (targetField instanceof FormField) {
                    tgtVal = ((FormField) targetField).getChoice(row.getTargetValue());

                }
            }
            if (row.isSourceSelected()) {
                cboSourceValue.valueProperty().set(srcVal);
                txtSourceValue.textProperty().set(null);
                chkSourceFreeText.selectedProperty().set(false);
            } else {
                cboSourceValue.valueProperty().set(null);
                // A fixed-values source field cannot take free text, so a value outside its
                // choices leaves both source inputs empty.
                if (srcFld != null && srcFld.isFixedValues()) {
                    txtSourceValue.textProperty().set(null);
                    chkSourceFreeText.selectedProperty().set(false);
                } else {
                    txtSourceValue.textProperty().set(row.getSourceValue());
                    chkSourceFreeText.selectedProperty().set(true);
                }
            }

            // For a mapped row, free text is on exactly when its target is not marked as selected,
            // and the matching input receives the value.
            if (row.isMapped()) {
                chkTargetFreeText.selectedProperty().set(!row.isTargetSelected());
                if (row.isTargetSelected()) {
                    cboTargetValue.valueProperty().set(tgtVal);
                    txtTargetValue.textProperty().set(null);
                } else {
                    cboTargetValue.valueProperty().set(null);
                    txtTargetValue.textProperty().set(row.getTargetValue());
                }
            } else {
                // For an unmapped row, both target inputs are cleared and combo mode is chosen
                // when the target has choices, so the user picks from the list by default.
                cboTargetValue.valueProperty().set(null);
                txtTargetValue.textProperty().set(null);

                if (targetField != null && targetField.hasChoices()) {
                    chkTargetFreeText.selectedProperty().set(false);
                } else {
                    chkTargetFreeText.selectedProperty().set(true);
                }
            }
        }
    }

    /**
     * Writes the editor state into the stored mapping: source field name, default value, no-match
     * action and pairs. The pairs are cleared and then re-added from the working map, so removed
     * pairs disappear. Observers are then notified, the change flag is reset and the mapping is
     * added to the definition. There is no false return; handleApply validates before calling
     * this.
     */
    @Override
    public boolean applyChanges() {
        valueMapping.setSourceField(fieldValueText(cboSourceField));
        valueMapping.setDefaultValue(txtDefaultValue.getText());
        valueMapping.parseNoMatchAction(cboNoMatchAction.getValue());
        valueMapping.clearValueMappings();
        for (ValueMapping mapping : valueMappings.values()) {
            valueMapping.addValueMapping(mapping);
        }
        valueMapping.notifyObservers(new ChangeEvent(valueMapping, ChangeEvent.ChangeType.UPDATE));
        mappingsChanged = false;
        mapping.addMapping(valueMapping);
        return true;
    }

    @Override
    public FieldMapping getMapping() {
        return valueMapping;
    }

    /**
     * Shows the tab that needs input next and returns a control to focus. With no stored source
     * field, that is the source field combo on the source tab. Otherwise the value tab is shown,
     * and the free-text box is returned when free text is on, or the source field combo when it is
     * not.
     */
    @Override
    public Node getEditorNode() {
        if (valueMapping.getSourceField() == null) {
            thProperties.getSelectionModel().select(tabSource);
            return cboSourceField;
        } else {
            thProperties.getSelectionModel().select(tabValueEdit);
            if (chkSourceFreeText.isSelected()) {
                return txtSourceValue;
            } else {
                return cboSourceField;
            }
        }
    }

    /**
     * Compares each control with the stored value through AppConstants.equalsOrEmpty, and stops at
     * the first difference because of ||. Changes to the pairs are known only through
     * mappingsChanged.
     */
    @Override
    public boolean hasChanges() {
        boolean changed = false;
        FormField src = cboSourceField.getValue();
        changed = changed || !AppConstants.equalsOrEmpty(valueMapping.getSourceField(), src == null ? null : src.getName());
        changed = changed || !AppConstants.equalsOrEmpty(valueMapping.getDefaultValue(), txtDefaultValue.getText());
        changed = changed || !AppConstants.equalsOrEmpty(valueMapping.getNoMatchActionLabel(), comboText(cboNoMatchAction));
        changed = changed || mappingsChanged;

        return changed;
    }

    /**
     * Opens the source field search for the combo; any failure is reported in an error dialog.
     */
    @FXML
    private void handleSourceFieldSearchAction(ActionEvent event) {
        try {
            populateSourceCombo(cboSourceField);
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, project.mapTargetName("Unable to Open [#Field#] Search Dialog"), ex);
        }
    }

    @FXML
    private void handleTargetValueSearchAction(ActionEvent event) {
        try {
            openTargetValueSearch(cboTargetValue);
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Unable to Open Value Search Dialog", ex);
        }
    }

    @FXML
    private void handleSourceValueSearchAction(ActionEvent event) {
        try {
            openSourceValueSearch(cboSourceValue);
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Unable to Open Value Search Dialog", ex);
        }
    }

    /**
     * Only switches tabs; the tab itself is disabled while no source field is chosen.
     */
    @FXML
    private void handleShowMapValuesTab(ActionEvent event) {
        thProperties.getSelectionModel().select(tabValueEdit);
    }

    /**
     * Reloads from the stored mapping, discarding the working edits. The project is unchanged, so
     * loadMapping does not bind the shortcuts again.
     */
    @FXML
    private void handleRevert(ActionEvent event) {
        try {
            loadMapping(project, mapping, valueMapping);
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Failed to Display Mapping", ex);
        }
    }

    /**
     * Shows a message only on success; validateMapping itself reports any errors it finds.
     */
    @FXML
    private void handleValidate(ActionEvent event) {
        try {
            if (validateMapping()) {
                Dialogs.showInfo("Value Mapping Validation", "The value mapping is valid.");
            }
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Unexpected Error", ex);
        }
    }

    /**
     * Stores the edits only when validation passes; a failed validation leaves the working state
     * unapplied.
     */
    @FXML
    private void handleApply(ActionEvent event) {
        try {
            if (validateMapping()) {
                applyChanges();
            }
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Unexpected Error", ex);
        }
    }

    /**
     * Saves the editor's source and target as one pair. If the selected row's source is not marked
     * as selected, meaning typed text, its old key is removed first, so changing the typed text
     * renames the pair. Example: row 'abc' is selected and the text is changed to 'abd'; 'abc' is
     * removed and 'abd' is put without a prompt because removed is not null. Without a removal, an
     * existing key is updated, and a new key needs the user's confirmation.
     */
    @FXML
    private void handleUpdateValue(ActionEvent event) {
        if (getSourceValueKey() != null) {
            ValueMapping newMapping = new ValueMapping(project, valueMapping, getSourceValueKey(), getTargetValueKey());
            ValueMapping removed = null;
            ValueRow selectedRow = tblValueMappings.getSelectionModel().selectedItemProperty().get();
            if (selectedRow != null && !selectedRow.getSourceSelectedProperty().get()) {
                // Muted so that removing the old row does not fire the selection listener's save
                // prompt in the middle of this update.
                suppressSelection = true;
                removed = valueMappings.remove(selectedRow.getSourceValue());
                suppressSelection = false;
            }
            if (removed != null || valueMappings.containsKey(getSourceValueKey())) {
                putMapping(newMapping.getSourceValue(), newMapping);
                mappingsChanged = true;
            } else if (Dialogs.showYesNo("No Existing Mapping", String.format("There is no current mapping for value '%s'. \nWould you like to add one?", getSourceValueLabel())) == Dialogs.RESULT_YES) {
                putMapping(newMapping.getSourceValue(), newMapping);
                mappingsChanged = true;
            }
        }
    }

    /**
     * Counterpart of update: a new key is added without asking, while an existing key is
     * overwritten only after the user confirms.
     */
    @FXML
    private void handleAddValue(ActionEvent event) {

        if (getSourceValueKey() != null) {
            ValueMapping newMapping = new ValueMapping(project, valueMapping, getSourceValueKey(), getTargetValueKey());
            if (!valueMappings.containsKey(getSourceValueKey())) {
                putMapping(newMapping.getSourceValue(), newMapping);
                mappingsChanged = true;
            } else if (Dialogs.showYesNo("Mapping Exists", String.format("There is already a mapping for value '%s'. \nWould you like to update it?", getSourceValueLabel())) == Dialogs.RESULT_YES) {
                putMapping(newMapping.getSourceValue(), newMapping);
                mappingsChanged = true;
            }
        }

    }

    /**
     * Removes the pair for the editor's source key after confirmation. With no key entered, it
     * falls back to the selected row and removes it without a prompt if the row is mapped;
     * otherwise an error is shown.
     */
    @FXML
    private void handleClearValue(ActionEvent event) {
        if (getSourceValueKey() != null) {
            if (Dialogs.showYesNo("Confirm Value Mapping Removal", String.format("Do you want to remove the mapping for value '%s'?", getSourceValueKey())) == Dialogs.RESULT_YES) {
                valueMappings.remove(getSourceValueKey());
                tblValueMappings.getSelectionModel().clearSelection();
                mappingsChanged = true;
            }

        } else {
            ValueRow selectedRow = tblValueMappings.getSelectionModel().getSelectedItem();
            if (selectedRow != null && selectedRow.isMapped()) {
                valueMappings.remove(selectedRow.getSourceValue());
                tblValueMappings.getSelectionModel().clearSelection();
                mappingsChanged = true;

            } else {
                Dialogs.showError("No Mapping Selected", "Please select a mapped value from the table first");
            }
        }

    }

    /**
     * The label, progress bar and wait cursor stay on until all three combos report finished.
     * After that, each combo whose status is -1 adds its message to one shared text. If any
     * failed, all three statuses are set to 2 and one logged error dialog is shown; for example,
     * two failures give the title '2 Failures while initialising lists'.
     */
    void updateLoadingState() {
        boolean loading = !(cboSourceField.isFinished() && cboSourceValue.isFinished() && cboTargetValue.isFinished());
        lblLoading.visibleProperty().set(loading);
        pBarLoading.visibleProperty().set(loading);
        if (loading) {
            ownerStage.getScene().setCursor(Cursor.WAIT);
        } else {
            ownerStage.getScene().setCursor(Cursor.DEFAULT);
        }
        if (!loading) {
            StringBuilder errors = new StringBuilder();
            int errorCount = 0;
            if (cboSourceField.statusProperty().get() == -1) {
                errors.append(project.mapSourceName(String.format("Failed to Load Source Server [#Field#] List.\n%s", cboSourceField.messageProperty().get())));
                errorCount++;
            }
            if (cboSourceValue.statusProperty().get() == -1) {
                errors.append(project.mapSourceName(String.format("Failed to Load Source [#Field#] Values List.\n%s", cboSourceValue.messageProperty().get())));
                errorCount++;
            }
            if (cboTargetValue.statusProperty().get() == -1) {
                errors.append(project.mapSourceName(String.format("Failed to Load Target [#Field#] Values List.\n%s", cboTargetValue.messageProperty().get())));
                errorCount++;
            }
            if (errorCount > 0) {
                cboSourceValue.statusProperty().set(2);
                cboTargetValue.statusProperty().set(2);
                cboSourceField.statusProperty().set(2);
                Dialogs.showLoggedError(project, String.format("%d Failure%s while initialising lists", errorCount, errorCount == 1 ? "" : "s"), errors.toString());
            }
        }
    }

    /**
     * Stores the field first so the bindings and the table see it, then starts its value load with
     * a fresh source status listener; a null field clears the value list instead.
     */
    private void setSourceField(FormField fld) throws Exception {
        sourceFieldProperty.set(fld);
        if (fld != null) {
            String fieldName = fld.getName();
            ChangeListener<Number> cboSrcValStatusListener = createSourceStatusListener();
            cboSourceValue.load(project,mapping.getSourceForm(),fieldName, cboSrcValStatusListener);
        } else {
            cboSourceValue.getItems().clear();
        }
        if (fld != null) {
            if (fld.isFixedValues()) { // Free save text field
                chkSourceFreeText.selectedProperty().set(false);
                chkSourceFreeText.disableProperty().set(true);
            } else if (fld.hasChoices()) {
                chkSourceFreeText.disableProperty().set(false);
                chkSourceFreeText.selectedProperty().set(false);
            } else { // Unknown Value's
                chkSourceFreeText.disableProperty().set(true);
                chkSourceFreeText.selectedProperty().set(true);
            }
        }
        // Runs last because the filter and display options depend on the field just stored.
        updateFilterOptions();
    }

    /**
     * Builds the table from sourceFieldProperty, targetField and the given map, binds the columns
     * and reloads it. Any failure is rethrown as a plain Exception whose message joins a heading
     * with the cause's message; the cause object itself is not attached.
     */
    public void loadMappings(SimpleObjectProperty<FormField> src, ObservableMap<String, ValueMapping> valueMaps) throws Exception {

        try {
            mappingTable = new ValueMappingTable(project, mapping, sourceFieldProperty, targetField, valueMaps);

            setupTableColumns();
            mappingTable.reload();
        } catch (Exception ex) {
            throw new Exception(String.format("%s\n%s", project.mapTargetName("Failed to populate [#Field#] mappings table"), ex.getMessage()));
        }
    }

    /**
     * Each column shows one observable property of the row, so a cell updates when that property
     * changes, without a table refresh.
     */
    private void setupTableColumns() {
        //Value mapping table setup
        colSourceValue.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ValueMappingTable.ValueRow, String>, ObservableValue<String>>() {

            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ValueMappingTable.ValueRow, String> features) {
                return features.getValue().getSourceValueProperty();
            }

        });
        colTargetValue.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ValueMappingTable.ValueRow, String>, ObservableValue<String>>() {

            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ValueMappingTable.ValueRow, String> features) {
                return features.getValue().getTargetValueProperty();
            }

        });
        colSourceLabel.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ValueMappingTable.ValueRow, String>, ObservableValue<String>>() {

            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ValueMappingTable.ValueRow, String> features) {
                return features.getValue().getSourceDisplayProperty();
            }

        });
        colTargetLabel.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<ValueMappingTable.ValueRow, String>, ObservableValue<String>>() {

            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<ValueMappingTable.ValueRow, String> features) {
                return features.getValue().getTargetDisplayProperty();
            }

        });

        // Rebuilt for every new table, because it wraps that table's own row list.
        sortedMappings = new SortedList<>(mappingTable.getRows());
        sortedMappings.comparatorProperty().bind(tblValueMappings.comparatorProperty());
        tblValueMappings.setItems(sortedMappings);
        //Sort order starts on "Source Value" mapping
        tblValueMappings.getSortOrder().add(colSourceValue);
    }

    /**
     * Returns the stored value, not the label, from whichever input the checkbox selects. In combo
     * mode with nothing chosen it returns null, which the add, update and clear handlers treat as
     * no source entered.
     */
    private String getSourceValueKey() {
        return chkSourceFreeText.isSelected() ? txtSourceValue.getText() : cboSourceValue.getValue() == null ? null : cboSourceValue.getValue().getValue();
    }

    /**
     * Same rule for the target side. A null result is passed into the new ValueMapping as is, and
     * the target cell factory shows such a mapped row as {NULL}.
     */
    private String getTargetValueKey() {
        return chkTargetFreeText.isSelected() ? txtTargetValue.getText() : cboTargetValue.getValue() == null ? null : cboTargetValue.getValue().getValue();
    }

    /**
     * Used only in dialog text, where the combo option's label reads better than its stored value.
     */
    private String getSourceValueLabel() {
        return chkSourceFreeText.isSelected() ? txtSourceValue.getText() : cboSourceValue.getValue() == null ? null : cboSourceValue.getValue().getLabel();
    }

    private String getTargetValueLabel() {
        return chkTargetFreeText.isSelected() ? txtTargetValue.getText() : cboTargetValue.getValue() == null ? null : cboTargetValue.getValue().getLabel();
    }

    /**
     * The mapped and unmapped filters and the label display make sense only for a source field
     * with choices. Without choices those controls are disabled, a selected filter falls back to
     * All and the value column is forced. The target display is handled the same way from
     * targetField.
     */
    private void updateFilterOptions() {
        FormField sourceField = sourceFieldProperty.get();
        if (sourceField != null && sourceField.hasChoices()) {
            optTableFilterUnmappedSource.disableProperty().set(false);
            optTableFilterMappedSource.disableProperty().set(false);
            optShowSourceLabel.selectedProperty().set(true);
            optShowSourceLabel.disableProperty().set(false);
            optShowSourceValue.disableProperty().set(false);
        } else {
            optTableFilterUnmappedSource.disableProperty().set(true);
            optTableFilterMappedSource.disableProperty().set(true);
            if (optTableFilterUnmappedSource.isSelected() || optTableFilterMappedSource.isSelected()) {
                optTableFilterAll.selectedProperty().set(true);
            }
            optShowSourceLabel.disableProperty().set(true);
            optShowSourceValue.disableProperty().set(true);
            grpShowSource.selectToggle(optShowSourceValue);
        }
        if (targetField != null && targetField.hasChoices()) {
            optShowTargetLabel.disableProperty().set(false);
            optShowTargetValue.disableProperty().set(false);
            optShowTargetLabel.selectedProperty().set(true);
        } else {
            optShowTargetLabel.disableProperty().set(true);
            optShowTargetValue.disableProperty().set(true);
            optShowTargetValue.selectedProperty().set(true);
        }
    }

    /**
     * Gives the same result as getTargetValueKey. The selection listener compares it with the old
     * row's stored target.
     */
    private String getTargetValueText() {
        if (chkTargetFreeText.isSelected()) {
            return txtTargetValue.getText();
        } else if (cboTargetValue.getValue() != null) {
            return cboTargetValue.getValue().getValue();
        } else {
            return null;
        }

    }

    private String getSourceFieldName() {
        if (cboSourceField.getValue() == null) {
            return null;
        }
        return cboSourceField.getValue().getName();
    }

    /**
     * Gives the same result as getSourceValueKey. The selection listener uses a non-null result to
     * mean the editor holds a source value.
     */
    private String getSourceValueText() {
        if (chkSourceFreeText.isSelected()) {
            return txtSourceValue.getText();
        } else if (cboSourceValue.getValue() != null) {
            return cboSourceValue.getValue().getValue();
        } else {
            return null;
        }
    }

    /**
     * Returns 0 without any dialog when the two targets are equal, both null included; otherwise
     * it returns the yes/no result from the dialog.
     */
    private int confirmTargetChange(String sourceValue, String oldTarget, String newTarget) {
        int result = 0;
        if (oldTarget == null ? newTarget != null : !oldTarget.equals(newTarget)) {
            result = Dialogs.showYesNo("Update Value?", String.format("The target value for '%s' has been changed, Do you want to update the mapping?", sourceValue));
        }
        return result;
    }

    /**
     * Warns, then removes the pair by its raw source value, using the display text only in the
     * message.
     */
    private void removeInvalidMapping(ValueRow row) {
        Dialogs.showWarning("Invalid Mapping", String.format("The mapping for '%s' is not valid and will be removed", row.getSourceDisplay()));
        valueMappings.remove(row.getSourceValue());
    }

    /**
     * Appends any error messages to the caller's builder and reports success only when the error
     * count is zero.
     */
    private boolean validateMappings(StringBuilder errors) {
        StringBuilder valStr = errors;
        int errorCount = ValueFieldMapping.validateValueMappings(sourceFieldProperty.getValue(), targetField, valueMappings, valStr);
        return errorCount == 0;
    }

    /**
     * Removing through the values view's iterator takes each entry out of the backing map, which
     * is the map the table was built on. The null passed to validateValues means no messages are
     * collected.
     */
    private void pruneInvalidMappings() {
            Iterator<ValueMapping> iterator = valueMappings.values().iterator();
            while(iterator.hasNext()){
                ValueMapping mapping = iterator.next();

                if(!mapping.validateValues(sourceFieldProperty.getValue(), targetField, null)){
                    iterator.remove();
                }
            }
    }

    private void confirmInvalidMappingRemoval() {

            // The builder starts with the question, so the dialog shows it followed by the
            // validation messages. Nothing is shown when every pair is valid.
            StringBuilder errors = new StringBuilder("The following errors were found in the mappings. would you like to remove the invalid mappings?\n\n");

        if(!validateMappings(errors)){
            switch(Dialogs.showYesNo("Confirm Deletion of Invalid Mappings", errors.toString())){
                case Dialogs.RESULT_YES:
                    pruneInvalidMappings();
                    tblValueMappings.getSelectionModel().clearSelection();
                    break;
                default:
                    break;
            }
            
        }
    }

    /**
     * Works on a temporary mapping so the stored one is untouched. Errors from the check appear in
     * a dialog, and an exception during the check is reported and counts as invalid.
     */
    private boolean validateMapping() {
        // Validate a temporary mapping built from the current editor state
        ValueFieldMapping newMapping = new ValueFieldMapping(valueMapping.getTargetField(), valueMapping.getTargetType(), getSourceFieldName(), txtDefaultValue.getText(), cboNoMatchAction.getValue(), valueMappings);
        StringBuilder errors = new StringBuilder();
        int errorCount;
        try {
            errorCount = newMapping.checkAgainstProject(errors, project, mapping);
            if (errorCount > 0) {
                Dialogs.showError("Mapping is Invalid", errors.toString());
            }
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Error while Performing Validation", ex);
            return false;
        }
        return errorCount == 0;
    }

    /**
     * Reached from the value tab, which is disabled while no source field is chosen, so the source
     * field is set whenever this runs. The set of values already used as sources goes to the
     * dialog together with the combo that receives the choice.
     */
    protected void openSourceValueSearch(ComboBox cbo) throws Exception {
        Set<String> sourceValues = collectSourceValues();
        DialogHelper.openValueSelectionDialog(project, this.ownerStage, mapping.getSourceForm(), sourceFieldProperty.getValue().getName(), cbo, project.getSourceCache(), sourceValues);
    }

    protected void openTargetValueSearch(ComboBox cbo) throws Exception {
        Set<String> targetValues = collectTargetValues();
        DialogHelper.openValueSelectionDialog(project, this.ownerStage, mapping.getTargetForm(), valueMapping.getTargetField(), cbo, project.getTargetCache(), targetValues);
    }

    /**
     * A HashSet, so repeated values collapse into one element.
     */
    private Set<String> collectSourceValues() {
        Set<String> valList = new HashSet<>();
        for (ValueMapping mapping : valueMappings.values()) {
            valList.add(mapping.getSourceValue());
        }
        return valList;
    }

    /**
     * A HashSet, so repeated targets collapse, and null targets from {NULL} pairs appear as a
     * single null element.
     */
    private Set<String> collectTargetValues() {
        Set<String> valList = new HashSet<>();
        for (ValueMapping mapping : valueMappings.values()) {
            valList.add(mapping.getTargetValue());
        }
        return valList;
    }

    /**
     * Cells are reused as the table scrolls, so every update either adds or removes the fixedValue
     * class, and empty cells drop it. This keeps one row's marking off the next row shown in the
     * same cell. Sources marked as selected get the class.
     */
    private void setSourceCellFactory(TableColumn<ValueMappingTable.ValueRow, String> col) {
        col.setCellFactory(new Callback<TableColumn<ValueMappingTable.ValueRow, String>, TableCell<ValueMappingTable.ValueRow, String>>() {

            @Override
            public TableCell<ValueMappingTable.ValueRow, String> call(TableColumn<ValueMappingTable.ValueRow, String> param) {
                return new TableCell<ValueMappingTable.ValueRow, String>() {

                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty) {
                            setText(item);
                            if (getTableRow().getItem() != null) {
                                if (getTableRow().getItem().getSourceSelectedProperty().getValue()) {
                                    getStyleClass().add("fixedValue");
                                } else {
                                    getStyleClass().remove("fixedValue");
                                }
                                setTooltip(new SourceTooltip(getTableRow().getItem()));

                            } else {
                                setTooltip(null);
                            }
                        } else {
                            setText(null);
                            setTooltip(null);
                            getStyleClass().remove("fixedValue");
                        }
                    }

                };
            }

        });
    }

    /**
     * Uses the same reuse handling as the source cells. In addition, a mapped row with a null
     * target shows {NULL}, which keeps it apart from unmapped rows, whose target cell is blank.
     */
    private void setTargetCellFactory(TableColumn<ValueMappingTable.ValueRow, String> col) {
        col.setCellFactory(new Callback<TableColumn<ValueMappingTable.ValueRow, String>, TableCell<ValueMappingTable.ValueRow, String>>() {

            @Override
            public TableCell<ValueMappingTable.ValueRow, String> call(TableColumn<ValueMappingTable.ValueRow, String> param) {
                return new TableCell<ValueMappingTable.ValueRow, String>() {

                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (!empty) {

                            setText(item);
                            ValueMappingTable.ValueRow tblItem = getTableRow().getItem();
                            if (tblItem != null) {
                                if (tblItem.getTargetSelectedProperty().getValue()) {
                                    getStyleClass().add("fixedValue");
                                } else {
                                    getStyleClass().remove("fixedValue");
                                }
                                if (tblItem.isMapped() && tblItem.getTargetValue() == null) {
                                    setText("{NULL}");
                                }
                                setTooltip(new TargetTooltip(tblItem));
                            } else {
                                setTooltip(null);
                            }
                        } else {
                            setText(null);
                            setTooltip(null);
                            getStyleClass().remove("fixedValue");
                        }
                    }

                };
            }

        });
    }

    /**
     * The text is set when the tooltip is built and computed again each time it is shown, so it
     * reflects later changes to the row. The style classes are reset to the single 'tooltip'
     * class.
     */
    private class TargetTooltip extends Tooltip {

        private ValueMappingTable.ValueRow mapping;

        public TargetTooltip(ValueMappingTable.ValueRow row) {
            this.mapping = row;
            getStyleClass().clear();
            getStyleClass().add("tooltip");
            this.setText(mapping.describeTarget());
            this.setOnShown(new EventHandler() {

                @Override
                public void handle(Event event) {
                    setText(mapping.describeTarget());
                }

            });
        }

    }

    /**
     * Source-side twin of TargetTooltip, built from the row's source description.
     */
    private class SourceTooltip extends Tooltip {

        private ValueMappingTable.ValueRow mapping;

        public SourceTooltip(ValueMappingTable.ValueRow row) {
            this.mapping = row;
            getStyleClass().clear();
            getStyleClass().add("tooltip");
            this.setText(mapping.describeSource());
            this.setOnShown(new EventHandler() {

                @Override
                public void handle(Event event) {
                    setText(mapping.describeSource());
                }

            });
        }

    }
    
    /**
     * Puts the pair and selects its row with the selection listener muted. The editor therefore
     * keeps its current inputs and no save prompt appears for the row being left.
     */
    private void putMapping(String key, ValueMapping mapping) {
        suppressSelection = true;
        valueMappings.put(key, mapping);
        selectMappingByValue(key);
        suppressSelection = false;
    }

    /**
     * Reports the main pane's preferred height as set on that pane.
     */
    @Override
    public double getPreferredHeight() {
        return this.paneMain.getPrefHeight();
    }

}
