/*
 * Edits the deletion settings (a DeleteOption) of one DataMappingDefinition through a JavaFX form.
 * initialize binds the enabled and visible state of panes to the radio choices. loadMigration then
 * attaches the definition, observes its DeleteOption, fills the mapping combo and the tables and
 * adds the key-type listener, so it must run before populateControls, which copies the stored
 * options into the controls. Edits go into the working lists definedMappings and displayFields and
 * into the toggles. save validates them through a trial DeleteOption before writing them back, and
 * hasChanges compares the same control state with the stored options.
 */
package UI;

import Controls.FieldMappingComboBox;
import Controls.ShortcutFriendlyTextArea;
import Controls.TargetFieldComboBox;

import app.mapping.DataMappingDefinition;
import app.mapping.DeleteOption;
import app.mapping.FieldMapping;
import app.mapping.KeyMapping;
import app.mapping.ChangeEvent;
import app.dialog2.DialogHelper;
import app.dialog.Dialogs;
import expression.Expression.ExpressionType;
import app.field.FormField;
import app.connection.LogEntry;
import app.util.AppConstants;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;

public class DeleteOptionsController implements Observer, Initializable {

    /**
     * Owner window passed to the query builder dialogs; null until setStage is called.
     */
    private Stage stage;

    /**
     * Definition being edited, set by loadMigration; the handlers, validation and populateControls
     * all read it, so they assume loadMigration has run.
     */
    private DataMappingDefinition migration;

    /**
     * The definition's own DeleteOption, not a copy; save and the forced NONE in populateControls
     * write straight into it.
     */
    private DeleteOption deleteOptions;
    /**
     * Holds whichever list the mapping table shows: the key mapping's list or definedMappings. The
     * table's items are bound to it, so the add and remove handlers edit the list currently held
     * here.
     */
    private final SimpleObjectProperty<ObservableList<FieldMapping>> mappingsProperty = new SimpleObjectProperty();
    /**
     * Working copy of the match mappings used when defined mappings are chosen; populateControls
     * fills it and save writes it back as target field names.
     */
    private final ObservableList<FieldMapping> definedMappings = FXCollections.observableArrayList();
    /**
     * Working copy of the display fields, written back by field name in save.
     */
    private final ObservableList<FormField> displayFields = FXCollections.observableArrayList();
    /**
     * This and the next three fields keep the listener instance, so each register method can
     * remove the previous one before adding a new one; calling it again then leaves only one
     * listener attached.
     */
    private ChangeListener<Toggle> matchOptionListener = null;
    private ChangeListener<FieldMapping> mappingSelectionListener = null;
    private ChangeListener<FormField> displayFieldListener = null;
    private ChangeListener<KeyMapping.KeyType> mappingSourceListener = null;
    /**
     * Set in populateControls to whether the target server kind is 0; while false, the query and
     * unmatched delete methods can't be chosen.
     */
    private final SimpleBooleanProperty deletionEnabled = new SimpleBooleanProperty();
    @FXML
    private Button btnRemoveMapping;
    @FXML
    private FieldMappingComboBox cboMapping;
    @FXML
    private Label lblTargetField;
    @FXML
    private Button btnAddMapping;
    @FXML
    private TableView<FieldMapping> tblFieldMappings;
    @FXML
    private TableColumn<FieldMapping, String> colTargetField;
    @FXML
    private TableColumn<FieldMapping, String> colSourceMapping;
    @FXML
    private RadioButton optDeleteByQuery;
    @FXML
    private ToggleGroup grpDeleteMethod;
    @FXML
    private RadioButton optDeleteUnmatched;
    @FXML
    private RadioButton optDeleteNone;
    @FXML
    private RadioButton optExcludeNone;
    @FXML
    private RadioButton optExcludeMigrated;
    @FXML
    private RadioButton optExcludeMigratedAndFailed;
    @FXML
    private Label lblRecordMatchMappings;
    @FXML
    private RadioButton optUseKeyFieldMappings;
    @FXML
    private ToggleGroup grpMatchMappingsOption;
    @FXML
    private RadioButton optUseDefinedMappings;
    @FXML
    private Button btnRevert;
    @FXML
    private Button btnValidate;
    @FXML
    private Button btnApply;
    @FXML
    private ShortcutFriendlyTextArea txtTargetQuery;
    @FXML
    private ShortcutFriendlyTextArea txtSourceQuery;
    @FXML
    private Label lblTargetQueryError;
    @FXML
    private Button btnTargetQueryBuilder;
    @FXML
    private RadioButton optIncludeAllSourceRecords;
    @FXML
    private RadioButton optIncludeMigrationSourceRecords;
    @FXML
    private RadioButton optIncludeDefinedSourceRecords;
    @FXML
    private Label lblSourceQueryError;
    @FXML
    private Button btnSourceQueryBuilder;
    @FXML
    private VBox paneDeleteOptions;
    @FXML
    private VBox paneDeleteMethod;
    @FXML
    private VBox paneDeletionExclusions;
    @FXML
    private VBox paneTargetQuery;
    @FXML
    private VBox paneRecordMatchMappings;
    @FXML
    private AnchorPane paneMappingEditing;
    @FXML
    private VBox paneSourceQuery;
    @FXML
    private ToggleGroup grpExcludeOptions;
    @FXML
    private ToggleGroup grpSourceQueryOptions;
    @FXML
    private AnchorPane paneTargetDisplatFields;
    @FXML
    private Button btnRemoveTargetDisplayField;
    @FXML
    private TargetFieldComboBox cboTargetDisplayFields;
    @FXML
    private Label lblTargetDisplayFields;
    @FXML
    private Button btnAddTargetDisplayField;
    @FXML
    private TabPane thDeletion;
    @FXML
    private Tab tabDeleteOptions;
    @FXML
    private Tab tabDeleteDisplayFields;
    @FXML
    private TableView<FormField> tblDisplayFields;
    @FXML
    private TableColumn<FormField, String> colDisplayField;
    @FXML
    private VBox paneDeletionTiming;
    @FXML
    private RadioButton optDeleteBefore;
    @FXML
    private ToggleGroup grpTimingOptions;
    @FXML
    private RadioButton optDeleteAfter;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Choosing no deletion greys out both tabs, the target query and the timing; the error
        // label is hidden only in that case.
        tabDeleteDisplayFields.disableProperty().bind(optDeleteNone.selectedProperty());
        tabDeleteOptions.disableProperty().bind(optDeleteNone.selectedProperty());
        paneTargetQuery.disableProperty().bind(optDeleteNone.selectedProperty());
        lblTargetQueryError.visibleProperty().bind(Bindings.not(optDeleteNone.selectedProperty()));
        paneDeletionTiming.disableProperty().bind(optDeleteNone.selectedProperty());
        // Exclusions only apply to deletion after migration, so choosing before migration also
        // disables them.
        paneDeletionExclusions.disableProperty().bind(optDeleteNone.selectedProperty().or(optDeleteBefore.selectedProperty()));

        // Record-match mappings and the source query matter only for the unmatched method; the
        // mapping editor is usable only while defined mappings are chosen.
        paneRecordMatchMappings.disableProperty().bind(Bindings.not(optDeleteUnmatched.selectedProperty()));
        paneSourceQuery.disableProperty().bind(Bindings.not(optDeleteUnmatched.selectedProperty()));
        paneMappingEditing.disableProperty().bind(Bindings.not(optUseDefinedMappings.selectedProperty()));

        // Registered before populateControls selects a match option, so the table's list follows
        // that first selection.
        registerMatchOptionListener();
        // The source query text is editable, and its error label shown, only for the defined-query
        // option.
        txtSourceQuery.disableProperty().bind(Bindings.not(optIncludeDefinedSourceRecords.selectedProperty()));
        lblSourceQueryError.visibleProperty().bind(optIncludeDefinedSourceRecords.selectedProperty());

        // Add and remove for display fields need a field picked in the combo.
        btnAddTargetDisplayField.disableProperty().bind(cboTargetDisplayFields.valueProperty().isNull());
        btnRemoveTargetDisplayField.disableProperty().bind(cboTargetDisplayFields.valueProperty().isNull());
        optDeleteByQuery.disableProperty().bind(Bindings.not(deletionEnabled));
        optDeleteUnmatched.disableProperty().bind(Bindings.not(deletionEnabled));

    }

    /**
     * Must be set before the query builder buttons are used, as both pass this stage to the
     * dialog.
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }

    /**
     * Attaches the controller to a definition. It registers as an observer of the definition's
     * DeleteOption, loads the combo with the definition's unmodifiable field mappings and wires
     * the tables. It then loads the target form's fields into the display-field combo and
     * registers the key-type listener. Exceptions from these calls propagate to the caller.
     */
    public void loadMigration(DataMappingDefinition migration) throws Exception {
        this.migration = migration;
        this.deleteOptions = this.migration.getDeleteOptions();
        // Lets update() swap in new FieldMapping objects for entries in definedMappings.
        this.deleteOptions.addObserver(this);
        this.cboMapping.setMappings(this.migration.getFieldMappings().getUnmodifiableMappings(), true, false);
        setupTables();

        // Receives a numeric list status from loadFields; the display-field combo stays enabled
        // only for the values 2 and -1, so a status of 0 or 1, for example, disables it.
        ChangeListener<Number> listStatusListener = new ChangeListener<Number>() {
            public void onStatusChanged(ObservableValue observable, Number oldValue, Number newValue) {
                DeleteOptionsController.this.cboTargetDisplayFields.disableProperty().set(newValue.intValue() != 2 && newValue.intValue() != -1);
            }

            @Override
            public void changed(ObservableValue<? extends Number> value, Number previousValue, Number newValue) {
                onStatusChanged(value, previousValue, newValue);
            }
        };

        this.cboTargetDisplayFields.loadFields(this.migration.getProject(), this.migration.getTargetForm(), listStatusListener);
        // Comes last because it reads the key mapping of the definition set above.
        registerExclusionListener();
    }

    /**
     * Copies the stored DeleteOption into the controls, reading the server kind, key mapping,
     * target form and cache from dmd. It reads the options loaded by loadMigration, not dmd's own.
     * Values the switches don't list fall back to no deletion, deletion after migration, excluding
     * migrated and failed records, and all source records.
     */
    public void populateControls(DataMappingDefinition dmd) throws Exception {

        deletionEnabled.setValue(dmd.getProject().getTargetServer().getServerKind() == 0);
        // When deletion isn't allowed, the stored mode is forced to NONE without going through
        // save. The method returns before the working lists are cleared or any other control is
        // refilled.
        if (!deletionEnabled.getValue()) {
            optDeleteNone.setSelected(true);
            if (deleteOptions.getDeleteOption() != DeleteOption.DeleteMode.NONE) {
                deleteOptions.setDeleteOption(DeleteOption.DeleteMode.NONE);
            }

            return;
        }

        // Cleared first so a repeated call, as from Revert, doesn't add the same entries twice.
        definedMappings.clear();
        displayFields.clear();

        switch (deleteOptions.getDeleteOption()) {
            case DELETE_USING_QUERY:
                optDeleteByQuery.setSelected(true);
                break;
            case DELETE_UNMATCHED:
                optDeleteUnmatched.setSelected(true);
                break;
            case NONE:
            default:
                optDeleteNone.setSelected(true);
                break;
        }

        switch (deleteOptions.getTiming()) {
            case BEFORE_MIGRATION:
                optDeleteBefore.setSelected(true);
                break;
            case AFTER_MIGRATION:
            default:
                optDeleteAfter.setSelected(true);
                break;
        }

        switch (deleteOptions.getExclusionOption()) {
            case NONE:
                optExcludeNone.setSelected(true);
                break;
            case NOT_MIGRATED:
                optExcludeMigrated.setSelected(true);
                break;
            case NOT_FAILED_OR_MIGRATED:
            default:
                optExcludeMigratedAndFailed.setSelected(true);
                break;
        }

        // Puts the stored query into the text area and sets the error label from a trial parse.
        validateTargetQuery(deleteOptions.getTargetQuery());

        // Selecting the radio here also fires the match-option listener, which calls
        // refreshMappings. That sets the same list again, so the order of these two lines doesn't
        // matter. A null stored list leaves definedMappings empty.
        if (deleteOptions.isUseKeyMapping()) {
            optUseKeyFieldMappings.setSelected(true);
            this.mappingsProperty.setValue(dmd.getKeyMapping().getMappings());
        } else {
            optUseDefinedMappings.setSelected(true);
            this.mappingsProperty.setValue(definedMappings);
            if (deleteOptions.getMappings() != null) {
                definedMappings.addAll(deleteOptions.getMappings());
            }
        }

        switch (deleteOptions.getSourceOption()) {
            case DEFINED_QUERY:
                optIncludeDefinedSourceRecords.setSelected(true);
                break;
            case USE_MAPINGS_SOURCE_QUERY:
                optIncludeMigrationSourceRecords.setSelected(true);
                break;
            case NONE:
            default:
                optIncludeAllSourceRecords.setSelected(true);
                break;
        }
        validateSourceQuery(deleteOptions.getSourceQuery());

        // Display fields are stored as names and turned back into FormField objects of the target
        // form through the target cache.
        displayFields.clear();
        displayFields.addAll(dmd.getProject().getTargetCache().getFieldsByList(dmd.getTargetForm(), deleteOptions.getDisplayFields()));

    }

    /**
     * Removes the combo's mapping from whatever list the table currently shows and clears the
     * table selection; any exception is reported in a dialog instead of propagating.
     */
    @FXML
    private void handleRemoveMappingEvent(ActionEvent event) {
        try {
            if (this.cboMapping.getValue() != null) {
                this.mappingsProperty.getValue().remove(cboMapping.getValue());
                this.tblFieldMappings.getSelectionModel().clearSelection();
            }
        } catch (Exception ex) {
            Dialogs.showExceptionError(migration, "Could not Remove Mapping", ex);
        }
    }

    /**
     * Adds the combo's mapping to the shown list only while it holds fewer than
     * DeleteOption.maxSelectionCount entries and doesn't already contain it; otherwise the click
     * does nothing. Selecting the new row fires the selection listener, which then disables Add.
     */
    @FXML
    private void handleAddMappingEvent(ActionEvent event) {
        if (this.cboMapping.getValue() != null) {
            try {
                if ((this.mappingsProperty.getValue().size() < DeleteOption.maxSelectionCount)
                        && !this.mappingsProperty.getValue().contains(this.cboMapping.getValue())) {
                    this.mappingsProperty.getValue().add(this.cboMapping.getValue());
                    tblFieldMappings.getSelectionModel().select(this.cboMapping.getValue());
                }
            } catch (Exception ex) {
                Dialogs.showExceptionError(migration, "Could Not Add Mapping", ex);
            }
        }
    }

    /**
     * The dialog receives the text area and error label so it can write the built query and its
     * error state back into them.
     */
    @FXML
    private void handleOpenTargetQueryBuilderEvent(ActionEvent event) {
        try {
            DialogHelper.openQueryBuilderDialog(migration, stage,
                    migration.getTargetForm(),
                    ExpressionType.TARGET_FILTER,
                    txtTargetQuery,
                    lblTargetQueryError,
                    "Build Target Scope Query for Deletions");
        } catch (Exception ex) {
            Dialogs.showExceptionError(migration.getProject(), "Unexpected Error", ex);
        }
    }

    /**
     * Same as the target builder, but against the source form with a source-filter expression.
     */
    @FXML
    private void handleOpenSourceQueryBuilderEvent(ActionEvent event) {
        try {
            DialogHelper.openQueryBuilderDialog(migration, stage,
                    migration.getSourceForm(),
                    ExpressionType.SOURCE_FILTER,
                    txtSourceQuery,
                    lblSourceQueryError,
                    "Build Source Scope Query for Record Matching");
        } catch (Exception ex) {
            Dialogs.showExceptionError(migration.getProject(), "Unexpected Error", ex);
        }
    }

    /**
     * The result of save is ignored here, because a failed validation has already been shown in a
     * dialog.
     */
    @FXML
    private void handleApplyAction(ActionEvent event) {
        save();
    }

    /**
     * Shows the query and checks it by building a qualification for the target form with the
     * project variables. Success clears the error label; any exception puts the query text itself
     * into the label.
     */
    private void validateTargetQuery(String queryString) {
        txtTargetQuery.setText(queryString);
        try {
            migration.getProject().getTargetCache().buildQualification(
                    migration.getTargetForm(),
                    migration.getProject().getDefinition().getVariables().getPropertyMap(),
                    queryString);
            lblTargetQueryError.setText(null);
        } catch (Exception ex) {
            lblTargetQueryError.setText(queryString);
        }
    }

    /**
     * Same check as validateTargetQuery, against the source cache and source form.
     */
    private void validateSourceQuery(String queryString) {
        txtSourceQuery.setText(queryString);
        try {
            migration.getProject().getSourceCache().buildQualification(
                    migration.getSourceForm(),
                    migration.getProject().getDefinition().getVariables().getPropertyMap(),
                    queryString);
            lblSourceQueryError.setText(null);
        } catch (Exception ex) {
            lblSourceQueryError.setText(queryString);
        }
    }

    /**
     * Sets up the cell value factories and the items of both tables, then attaches their selection
     * listeners; loadMigration calls it once.
     */
    private void setupTables() {
        colTargetField.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures<FieldMapping, String>, ObservableValue<String>>() {
                    public ObservableValue<String> call(TableColumn.CellDataFeatures<FieldMapping, String> t) {
                        return t.getValue().targetFieldProperty();
                    }
                });

        colSourceMapping.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures<FieldMapping, String>, ObservableValue<String>>() {
                    public ObservableValue<String> call(TableColumn.CellDataFeatures<FieldMapping, String> t) {
                        return t.getValue().descriptionProperty();
                    }
                });

        // Bound rather than set, so replacing mappingsProperty's value swaps the table's rows.
        tblFieldMappings.itemsProperty().bind(mappingsProperty);
        registerMappingSelectionListener();

        // The display table always shows the same displayFields list, so edits to that list appear
        // directly.
        tblDisplayFields.itemsProperty().setValue(displayFields);
        colDisplayField.setCellValueFactory(
                new Callback<TableColumn.CellDataFeatures<FormField, String>, ObservableValue<String>>() {
                    public ObservableValue<String> call(TableColumn.CellDataFeatures<FormField, String> t) {
                        return t.getValue().nameProperty();
                    }
                });
        registerDisplayFieldListener();
    }

    /**
     * Builds a throwaway DeleteOption from the current control state and validates it, leaving the
     * stored options untouched. Only the first logged message is shown, with the count: for
     * example, three entries end with "3 Errors Detected" and one entry with "1 Error Detected".
     * It returns true only when nothing was logged. A constructor or validation exception is
     * reported in a dialog and gives false.
     */
    private boolean validateOptions() {
        try {
            DeleteOption testObject = new DeleteOption(
                    migration,
                    selectedDeleteMethod(),
                    selectedDeleteTiming(),
                    txtTargetQuery.getText(),
                    selectedExclusionOption(),
                    isUsingKeyMappings(),
                    definedMappings,
                    selectedSourceOption(),
                    txtSourceQuery.getText(),
                    DialogHelper.fieldNames(displayFields)
            );

            List<LogEntry> eList = new ArrayList<>();
            if (!testObject.validate(eList, "")) {

            }

            if (eList.size() > 0) {
                Dialogs.showLoggedError(migration,
                        "Delete Options are Invalid",
                        String.format("%s\n\n%d Error%s Detected",
                                eList.get(0).getMessage(),
                                eList.size(),
                                (eList.size() == 1) ? "" : "s"));
            } else {
                return true;
            }

        } catch (Exception ex) {
            Dialogs.showExceptionError(migration,
                    "Error Encountered while Validating the Delete Options",
                    ex);
        }
        return false;
    }

    /**
     * Any change of the match-mappings option points the table at the matching list through
     * refreshMappings.
     */
    private void registerMatchOptionListener() {
        if (matchOptionListener != null) {
            grpMatchMappingsOption.selectedToggleProperty().removeListener(matchOptionListener);
        }

        matchOptionListener = new ChangeListener<Toggle>() {

            public void onToggleChanged(ObservableValue<? extends Toggle> observable,
                    Toggle oldValue,
                    Toggle newValue) {
                refreshMappings();
            }

            @Override
            public void changed(ObservableValue<? extends Toggle> ov, Toggle t, Toggle t1) {
                onToggleChanged(ov, t, t1);
            }
        };

        grpMatchMappingsOption.selectedToggleProperty().addListener(matchOptionListener);
    }

    /**
     * One listener watches both the table selection and the combo value, keeping the two in step.
     * Because a JavaFX property only fires when its value really changes, setting the combo to the
     * value it already holds ends the ping-pong. Remove is enabled only for a value already in the
     * shown list. Add is enabled only for a non-null value not yet in it.
     */
    private void registerMappingSelectionListener() {
        if (mappingSelectionListener != null) {
            tblFieldMappings.getSelectionModel().selectedItemProperty().removeListener(mappingSelectionListener);
            cboMapping.valueProperty().removeListener(mappingSelectionListener);
        }

        mappingSelectionListener = new ChangeListener<FieldMapping>() {

            public void onMappingChanged(ObservableValue<? extends FieldMapping> observable,
                    FieldMapping oldValue,
                    FieldMapping newValue) {

                DeleteOptionsController.this.cboMapping.setValue(newValue);
                if (DeleteOptionsController.this.tblFieldMappings.getItems().contains(newValue)) {
                    DeleteOptionsController.this.tblFieldMappings.getSelectionModel().select(newValue);
                    DeleteOptionsController.this.btnRemoveMapping.disableProperty().set(false);
                } else {
                    DeleteOptionsController.this.tblFieldMappings.getSelectionModel().select(null);
                    DeleteOptionsController.this.btnRemoveMapping.disableProperty().set(true);
                }

                DeleteOptionsController.this.btnAddMapping.disableProperty().set(
                        (newValue == null)
                        || (DeleteOptionsController.this.tblFieldMappings.getItems().contains(newValue)));
            }

            @Override
            public void changed(ObservableValue<? extends FieldMapping> ov, FieldMapping t, FieldMapping t1) {
                onMappingChanged(ov, t, t1);
            }
        };

        tblFieldMappings.getSelectionModel().selectedItemProperty().addListener(mappingSelectionListener);
        cboMapping.valueProperty().addListener(mappingSelectionListener);
    }

    /**
     * Clicking a display field in the table selects it in the combo, but only if the combo's
     * loaded items contain it.
     */
    private void registerDisplayFieldListener() {
        if (displayFieldListener != null) {
            tblDisplayFields.getSelectionModel().selectedItemProperty().removeListener(displayFieldListener);
        }

        displayFieldListener = new ChangeListener<FormField>() {

            public void onDisplayFieldChanged(ObservableValue<? extends FormField> observable,
                    FormField oldValue,
                    FormField newValue) {

                if (DeleteOptionsController.this.cboTargetDisplayFields.getItems().contains(newValue)) {
                    DeleteOptionsController.this.cboTargetDisplayFields.setValue(newValue);
                }
            }

            @Override
            public void changed(ObservableValue<? extends FormField> ov, FormField t, FormField t1) {
                onDisplayFieldChanged(ov, t, t1);
            }
        };

        tblDisplayFields.getSelectionModel().selectedItemProperty().addListener(displayFieldListener);
    }

    /**
     * Reacts to changes of the key mapping's key type, not its initial value. The key-mapping
     * option is enabled only for the Mappings type. If that option was selected and the type moves
     * away from Mappings, a warning is shown. Every change then selects defined mappings, which
     * through the match-option listener switches the table to definedMappings.
     */
    private void registerExclusionListener() {
        if (this.mappingSourceListener != null) {
            this.migration.getKeyMapping().keyTypeProperty().removeListener(mappingSourceListener);
        }

        this.mappingSourceListener = new ChangeListener<KeyMapping.KeyType>() {
            public void onKeyTypeChanged(ObservableValue<? extends KeyMapping.KeyType> observable,
                    KeyMapping.KeyType oldValue,
                    KeyMapping.KeyType newValue) {
                DeleteOptionsController.this.optUseKeyFieldMappings.disableProperty().set(!newValue.equals(KeyMapping.KeyType.Mappings));
                if (!newValue.equals(KeyMapping.KeyType.Mappings)
                        && DeleteOptionsController.this.optUseKeyFieldMappings.isSelected()) {
                    Dialogs.showWarning("Deletion Options Invalidated",
                            "The Deletion Options currently use 'Key Mappings' to map entries.\n\n On the Delete Options tab, you will need to select the field mappings to be used when obtaining objects for deletion.");
                }
                DeleteOptionsController.this.optUseDefinedMappings.setSelected(true);

            }

            @Override
            public void changed(ObservableValue<? extends KeyMapping.KeyType> ov, KeyMapping.KeyType t, KeyMapping.KeyType t1) {
                onKeyTypeChanged(ov, t, t1);
            }
        };

        this.migration.getKeyMapping().keyTypeProperty().addListener(mappingSourceListener);
    }

    /**
     * Reloads the stored options into the controls, discarding unsaved edits; errors are reported
     * in a dialog.
     */
    @FXML
    private void handleRevertAction(ActionEvent event) {
        try {
            populateControls(this.migration);
        } catch (Exception ex) {
            Dialogs.showExceptionError(this.migration,
                    "Error while Performing Revert Action",
                    ex);
        }
    }

    /**
     * A failure dialog is already shown inside validateOptions, so only success needs a message
     * here.
     */
    @FXML
    private void handleValidateAction(ActionEvent event) {
        if(validateOptions()) {
            Dialogs.showInfo("Deletion Options Validation",
                    "The deletion options are valid."
            );
        }
    }

    /**
     * Checks the query option first, then the unmatched option; anything else counts as no
     * deletion.
     */
    private DeleteOption.DeleteMode selectedDeleteMethod() {
        return ((optDeleteByQuery.isSelected())
                ? DeleteOption.DeleteMode.DELETE_USING_QUERY
                : ((optDeleteUnmatched.isSelected())
                        ? DeleteOption.DeleteMode.DELETE_UNMATCHED
                        : DeleteOption.DeleteMode.NONE));
    }

    /**
     * Checks excluding migrated first, then excluding nothing; anything else means excluding both
     * failed and migrated.
     */
    private DeleteOption.ExclusionOption selectedExclusionOption() {
        return ((optExcludeMigrated.isSelected())
                ? DeleteOption.ExclusionOption.NOT_MIGRATED
                : ((optExcludeNone.isSelected())
                        ? DeleteOption.ExclusionOption.NONE
                        : DeleteOption.ExclusionOption.NOT_FAILED_OR_MIGRATED));
    }

    /**
     * Gives before migration only when its radio is selected; every other state gives after
     * migration.
     */
    private DeleteOption.DeleteTiming selectedDeleteTiming() {
        return ((optDeleteBefore.isSelected())
                ? DeleteOption.DeleteTiming.BEFORE_MIGRATION
                : ((optDeleteBefore.isSelected())
                        ? DeleteOption.DeleteTiming.AFTER_MIGRATION
                        : DeleteOption.DeleteTiming.AFTER_MIGRATION));
    }

    /**
     * Checks the migration's source query first, then the defined query; anything else means all
     * source records.
     */
    private DeleteOption.SourceOption selectedSourceOption() {

        return ((optIncludeMigrationSourceRecords.isSelected())
                ? DeleteOption.SourceOption.USE_MAPINGS_SOURCE_QUERY
                : ((optIncludeDefinedSourceRecords.isSelected())
                        ? DeleteOption.SourceOption.DEFINED_QUERY
                        : DeleteOption.SourceOption.NONE));

    }

    /**
     * True only while the key-mapping option is selected.
     */
    private boolean isUsingKeyMappings() {
        return optUseKeyFieldMappings.isSelected();
    }

    /**
     * Compares every control with the stored options, with the two queries compared through
     * AppConstants.equalsOrEmpty. Match mappings are compared only when nothing else differs, in
     * unmatched mode with defined mappings. Mappings and display fields are compared as
     * containsAll plus equal size, so order is ignored: stored names [a, b] against working [b, a]
     * count as unchanged.
     */
    public boolean hasChanges() {
        boolean changed = ((selectedDeleteMethod() != deleteOptions.getDeleteOption())
                || !AppConstants.equalsOrEmpty(deleteOptions.getTargetQuery(), txtTargetQuery.getText())
                || (selectedExclusionOption() != deleteOptions.getExclusionOption())
                || (selectedDeleteTiming() != deleteOptions.getTiming())
                || (isUsingKeyMappings() != deleteOptions.isUseKeyMapping())
                || (selectedSourceOption() != deleteOptions.getSourceOption())
                || !AppConstants.equalsOrEmpty(txtSourceQuery.getText(), deleteOptions.getSourceQuery()));

        if (!changed
                && (selectedDeleteMethod() == DeleteOption.DeleteMode.DELETE_UNMATCHED)
                && !isUsingKeyMappings()) {
            changed = changed || 
                    !definedMappings.containsAll(deleteOptions.getMappings())
                    || (definedMappings.size() != deleteOptions.getMappings().size());
        }

        changed = changed || 
                !DialogHelper.fieldNames(displayFields).containsAll(deleteOptions.getDisplayFields())
                || (displayFields.size() != deleteOptions.getDisplayFields().size());
        
        return changed;
    }

    /**
     * Nothing is written unless validation passes. The stored mappings and display fields are
     * cleared and rebuilt from the working lists, mappings by target field and display fields by
     * name.
     */
    public boolean save() {

        if (!validateOptions()) {
            return false;
        }

        deleteOptions.setDeleteOption(selectedDeleteMethod());
        deleteOptions.setTiming(selectedDeleteTiming());
        deleteOptions.setTargetQuery(txtTargetQuery.getText());
        deleteOptions.setExclusionOption(selectedExclusionOption());
        deleteOptions.setUseKeyMapping(isUsingKeyMappings());
        deleteOptions.clearMappings();
        for (FieldMapping m : definedMappings) {
            deleteOptions.addMatchMapping(m.getTargetField());
        }
        deleteOptions.setSourceOption(selectedSourceOption());
        deleteOptions.setSourceQuery(txtSourceQuery.getText());

        deleteOptions.clearDisplayFields();
        for (FormField f : displayFields) {
            deleteOptions.addDisplayField(f.getName());
        }

        return true;
    }

    /**
     * Points the table at the key mapping's list or at definedMappings, depending on the option;
     * refresh redraws rows whose values changed in place.
     */
    public void refreshMappings() {

        if (isUsingKeyMappings()) {
            mappingsProperty.setValue(migration.getKeyMapping().getMappings());
        } else {
            mappingsProperty.setValue(definedMappings);
        }
        tblFieldMappings.refresh();
    }

    /**
     * Puts the stored queries back only into text areas that currently hold text; an empty area
     * stays empty.
     */
    public void revertQueries() {
        if (txtTargetQuery.getText() != null && !txtTargetQuery.getText().isEmpty()) {
            txtTargetQuery.setText(deleteOptions.getTargetQuery());
        }

        if (txtSourceQuery.getText() != null && !txtSourceQuery.getText().isEmpty()) {
            txtSourceQuery.setText(deleteOptions.getSourceQuery());
        }
    }

    /**
     * Called when the observed DeleteOption notifies. For an ADD event whose source is a
     * FieldMapping, the first entry in definedMappings with the same target field is replaced by
     * the new object. Nothing is added when no entry matches, and other event types are ignored.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof ChangeEvent) {
            ChangeEvent event = (ChangeEvent) arg;
            switch (event.getType()) {
                case ADD:
                    if (event.getSource() instanceof FieldMapping) {
                        FieldMapping newMapping = (FieldMapping) event.getSource();
                        for (int i = 0; i < definedMappings.size(); i++) {
                            FieldMapping fm = definedMappings.get(i);
                            if (fm.getTargetField().equals(newMapping.getTargetField())) {
                                definedMappings.set(i, newMapping);
                                break;
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Removing a field that isn't in the list leaves the list unchanged.
     */
    @FXML
    private void handleRemoveTargetDisplayFieldEvent(ActionEvent event) {
        if (cboTargetDisplayFields.getValue() != null) {
            displayFields.remove(cboTargetDisplayFields.getValue());
        }
    }

    /**
     * Adds the combo's field only while the list holds fewer than DeleteOption.maxSelectionCount
     * entries and doesn't already contain it; otherwise nothing happens.
     */
    @FXML
    private void handleAddTargetDisplayFieldEvent(ActionEvent event) {
        if (cboTargetDisplayFields.getValue() != null
                && (displayFields.size() < DeleteOption.maxSelectionCount)
                && !displayFields.contains(cboTargetDisplayFields.getValue())) {
            displayFields.add(cboTargetDisplayFields.getValue());
        }
    }

    /**
     * Detaches the match-option listener, the display-field listener and the table-selection side
     * of the mapping listener, each only if it was registered.
     */
    public void removeListeners() {
        if(matchOptionListener != null) {
            grpMatchMappingsOption.selectedToggleProperty().removeListener(matchOptionListener);
        }
        if(displayFieldListener != null) {
            tblDisplayFields.getSelectionModel().selectedItemProperty().removeListener(displayFieldListener);
        }
        if(mappingSelectionListener != null) {
            tblFieldMappings.getSelectionModel().selectedItemProperty().removeListener(mappingSelectionListener);
        }
        
    }
    
}
