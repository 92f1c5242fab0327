/*
 * Builds a JavaFX dialog for choosing how migrated source records are matched to target records:
 * no key, the server's record ID (optionally with an alternate source field), or a set of key
 * field mappings. loadFields must run first: it resolves the source ID, target ID and alternate
 * source fields from the project caches and fills the ID combo boxes. showKeyMapping then puts a
 * KeyMapping into keyMappingProperty and sets every control from it. Listeners write the user's
 * changes back into that same object: the radio group sets the key type and re-renders, the ID
 * combos set the alternate flags, and the option controls set the match options.
 */
package UI;

import Controls.FieldMappingComboBox;
import app.dialog.Dialogs;
import app.mapping.FieldMapping;
import app.mapping.KeyMapping;
import app.mapping.Project2;
import app.field.FormField;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableMap;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;
import javafx.util.Callback;

public class KeyMappingController implements Initializable
{
    /**
     * Titles and descriptions below are chosen by showKeyMapping according to the key type and
     * shown in lblMethodTitle and lblMethodDescription.
     */
    private final static String noKeyTitle = "No Key Mapping";
    private final static String recordIdTitle = "Use Server Defined Record ID Mapping";
    private final static String mappingsTitle = "Use Selected 'Key' Mappings";

    private final static String noKeyDescription
            = "If no mapping for the source and target records is defined the following will take place at execution:\n" +
              " - ALL source records will be migrated as NEW records on the target server.\n" +
              " - This will be the case even if the target has unique indexes defined, or the same record has been migrated before.\n";

    private final static String recordIdDescription
            = "If the server defined record ID's are used to map records, the following will take place on execution:\n" +
              " - On the FIRST execution of the project, ALL source records will be migrated to NEW target records.\n" +
              " - When a record is created, the server generated record ID for source and target record are recorded. This ID mapping can be referenced in all subsequent runs of the project.\n" +
              " - On subsequent executions of the SAME project, source records that were migrated in earlier executions will be identified and used to UPDATE the same target record that was created in the first execution.\n" +
              " - Source records that have NOT been migrated before (using this project) will be migrated to NEW target records.\n" +
              " - Reference Mappings that use this ID mapping will ONLY be able to return a value for target records that have already been migrated.\n" +
              " - NOTE: Migrating records to the same server from a different project will NOT be able to map to target records created by another project.\n\n" +
              "This method can be used when no set of mappings that uniquely define the target record exists.";

    private final static String mappingsDescription
            = "If a set of mappings have been identified that can be used to identify a target record for a source record to be migrated to, the following will take place at run time:\n" +
              " - The key mapping target values for each source record will be calculated.\n" +
              " - These key mapping values, derived from the source record, will be compared with the values on the target records to identify a matching record.\n" +
              " - If a match is found for a target record, an UPDATE will be performed. If not, a NEW record will be added.\n" +
              " - If multiple source records map to a single target, only the first source entry is migrated. Subsequent entries will be either skipped or error\n" +
              " - If a source record maps to a more than one target, the Multiple Match option will apply\n" +
              " This mapping method is prefered if a set of mappings that UNIQUELY identify a target record exists";

    private Stage stage;
    private String sourceFormName;
    /**
     * Holds the KeyMapping being edited; the listeners and handlers modify it in place through
     * getValue, and the radio listener does so without a null check, so a mapping must be shown
     * before the user can switch type.
     */
    public final Property<KeyMapping> keyMappingProperty = new SimpleObjectProperty<>();

    /**
     * Resolved by loadFields and null until then; the listeners compare combo values to these by
     * identity, so the combo items must be these same instances.
     */
    private FormField sourceIdField = null;
    private FormField targetIdField = null;
    private FormField alternateSourceField = null;

    /**
     * Rebuilds the secondary choices whenever the primary changes: primary = source ID offers none
     * or the alternate field, primary = alternate offers only the source ID and selects it,
     * anything else disables the secondary combo.
     */
    private final ChangeListener<FormField> primarySourceListener
            = new ChangeListener<FormField>()
    {
        @Override
        public void changed(ObservableValue<? extends FormField> observable, FormField oldValue, FormField newValue)
        {
            cboSecondarySourceFieldID.getItems().clear();

            if (newValue == sourceIdField)
            {
                // The null entry lets the user choose no secondary field.
                cboSecondarySourceFieldID.getItems().add(null);
                cboSecondarySourceFieldID.getItems().add(alternateSourceField);

                cboSecondarySourceFieldID.setDisable(false);

                if (cboSecondarySourceFieldID.getValue() != null)
                {
                    // If the value was previously selected (e.g. Alt source id and switched back to use ID) re-select it from the list
                    cboSecondarySourceFieldID.setValue(alternateSourceField);
                }
                else
                {
                    cboSecondarySourceFieldID.setValue(null);
                }
            }
            else if (newValue == alternateSourceField)
            {
                // If we have selected alt source id as the primary, we only allow the ID to be used as the secondary for alt fallback
                cboSecondarySourceFieldID.getItems().add(sourceIdField);
                // With the alternate field as primary, the source ID becomes the fallback, so it
                // is selected rather than left for the user.
                cboSecondarySourceFieldID.setValue(sourceIdField);
            }
            else
            {
                // If we don't use the source ID for anything no secondary is selectable
                cboSecondarySourceFieldID.setDisable(true);
            }
        }
    };

    /**
     * Registered on both ID combos, so a secondary value set by primarySourceListener also causes
     * the flags to be recalculated.
     */
    private final InvalidationListener keyFieldsListener = new InvalidationListener()
    {
        @Override
        public void invalidated(Observable observable)
        {
            updateMappingFlags();
        }
    };

    /**
     * Any change to the multi-match action or either checkbox copies all three option values into
     * the KeyMapping.
     */
    private final InvalidationListener optionsListener = new InvalidationListener()
    {
        @Override
        public void invalidated(Observable observable)
        {
            updateMatchOptions();
        }
    };

    /**
     * Passed to the error dialogs as their context.
     */
    private Project2 migrationContext;

    @FXML
    private RadioButton optNoKey;


    @FXML
    private RadioButton optRecordIDKey;

    @FXML
    private RadioButton optMappingsKey;

    @FXML
    private Label lblTitle;

    @FXML
    private HBox paneUseMappings;

    @FXML
    private FieldMappingComboBox cboTargetField;

    @FXML
    private Button btnAddKeyField;

    @FXML
    private TableView<FieldMapping> tblKeyFieldMappings;

    @FXML
    private TableColumn<FieldMapping, String> colTargetField;

    @FXML
    private TableColumn<FieldMapping, String> colSourceMapping;

    @FXML
    private Label lblTargetField;

    @FXML
    private Button btnRemoveKeyField;

    @FXML
    private GridPane paneUseIDFields;

    @FXML
    private Label lblSourceIDField;

    @FXML
    private Label lblSecondarySourceIDField;

    @FXML
    private ComboBox<FormField> cboPrimarySourceFieldID;

    @FXML
    private ComboBox<FormField> cboSecondarySourceFieldID;

    @FXML
    private ComboBox<String> cboMultiMatchAction;

    @FXML
    private TextField txtTargetIDField;

    @FXML
    private Label lblTargetIDField;

    @FXML
    private ToggleGroup grpKeyMappingType;

    @FXML
    private Label lblMethodTitle;

    @FXML
    private Label lblMethodDescription;

    @FXML
    private CheckBox chkBuildCache;

    @FXML
    private CheckBox chkAllowNulls;


    /**
     * Panels follow the radio selection through bindings, so only the controls for the chosen key
     * type are visible.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        // Key Mapping type
        paneUseMappings.visibleProperty().bind(optMappingsKey.selectedProperty());
        paneUseIDFields.visibleProperty().bind(optRecordIDKey.selectedProperty());

        // Adding is impossible until a target field is chosen; removing is impossible until a
        // table row is selected.
        btnAddKeyField.disableProperty().bind(cboTargetField.valueProperty().isNull());
        // The secondary label greys out together with its combo.
        lblSecondarySourceIDField.disableProperty().bind(cboSecondarySourceFieldID.disableProperty());

        // Source ID Selection Controls
        cboPrimarySourceFieldID.valueProperty().addListener(primarySourceListener);
        cboPrimarySourceFieldID.valueProperty().addListener(keyFieldsListener);

        // Multi Match Action
        cboMultiMatchAction.setItems(FXCollections.observableArrayList(KeyMapping.getMultiMatchActionNames()));
        cboMultiMatchAction.valueProperty().addListener(optionsListener);

        chkAllowNulls.selectedProperty().addListener(optionsListener);
        chkBuildCache.selectedProperty().addListener(optionsListener);

        cboSecondarySourceFieldID.valueProperty().addListener(keyFieldsListener);

        // Key Field Mapping Controls
        btnRemoveKeyField.disableProperty().bind(tblKeyFieldMappings.getSelectionModel().selectedItemProperty().isNull());

        // Writes the chosen type into the current KeyMapping, then re-renders it with
        // showKeyMapping; that call re-selects the radio that is already selected, which does not
        // change the toggle, so it does not loop.
        grpKeyMappingType.selectedToggleProperty().addListener(new ChangeListener<Toggle>()
        {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue)
            {
                if (newValue == optRecordIDKey)
                {
                    keyMappingProperty.getValue().setKeyType(KeyMapping.KeyType.RecordID);
                }
                else if (newValue == optMappingsKey)
                {
                    keyMappingProperty.getValue().setKeyType(KeyMapping.KeyType.Mappings);
                    setupKeyMappingTable();
                }
                else
                {
                    keyMappingProperty.getValue().setKeyType(KeyMapping.KeyType.None);
                }

                showKeyMapping(keyMappingProperty.getValue());
            }
        });
    }

    public void setStage(Stage stage)
    {
        this.stage = stage;
    }

    /**
     * Must be called before showKeyMapping, which selects these resolved fields in the combos; any
     * cache failure is rethrown with a context message and the original cause.
     */
    public void loadFields(Project2 project, ObservableMap<String, FieldMapping> fieldMappings, String targetFormName, String sourceFormName) throws Exception
    {
        try
        {
            this.migrationContext = project;

            sourceIdField = project.getSourceCache().getKeyField(sourceFormName);
            targetIdField = project.getTargetCache().getKeyField(targetFormName);
            alternateSourceField = project.getSourceCache().getDisplayField(sourceFormName);
        }
        catch (Exception ex)
        {
            throw new Exception(String.format("Failed to Set Source or Target ID Fields\n%s", ex.getMessage()), ex);
        }

        // Without both ID fields the record-ID method cannot work, so its radio is disabled and
        // the ID combos stay empty.
        if ((sourceIdField == null) || (targetIdField == null))
        {
            optRecordIDKey.disableProperty().set(true);
        }
        else
        {
            txtTargetIDField.setText(targetIdField.getName());

            // Populate Source ID and the optional select fields
            cboSecondarySourceFieldID.getItems().add(null);
            cboPrimarySourceFieldID.getItems().add(sourceIdField);
            cboSecondarySourceFieldID.getItems().add(sourceIdField);

            if (alternateSourceField != null)
            {
                cboPrimarySourceFieldID.getItems().add(alternateSourceField);
                cboSecondarySourceFieldID.getItems().add(alternateSourceField);
            }

            // With no alternate field, the secondary could only repeat the source ID, so it is
            // disabled.
            if (alternateSourceField == null)
            {
                cboSecondarySourceFieldID.setDisable(true);
            }
            else
            {
                cboSecondarySourceFieldID.setDisable(false);
            }
        }

        cboTargetField.setMappings(fieldMappings, true, false);
    }

    /**
     * Stores the mapping before selecting any radio, because selecting a different radio fires the
     * toggle listener, which reads keyMappingProperty and calls this method again with the same
     * object.
     */
    public void showKeyMapping(KeyMapping km)
    {
        keyMappingProperty.setValue(km);

        switch (km.getKeyType())
        {
            case RecordID:
                // Use Server Defined Record ID fields
                boolean isDirty = km.isModified();

                optRecordIDKey.selectedProperty().set(true);
                // Non-mapping types show an empty list, so the table cannot show rows left over
                // from an earlier mapping.
                tblKeyFieldMappings.setItems(FXCollections.observableArrayList());

                boolean supportsAlternate = km.isAlternateSourceId();
                boolean useAlternateAsPrimary = km.isUseAlternateSourceIdAsPrimary();

                lblMethodTitle.setText(recordIdTitle);
                lblMethodDescription.setText(recordIdDescription);

                // Trace: alternate present and supported with useAlternateAsPrimary gives primary
                // = alternate, and the primary listener then forces secondary = source ID; without
                // useAlternateAsPrimary it gives primary = source ID and secondary = alternate.
                if ((alternateSourceField != null) && (supportsAlternate))
                {
                    if (useAlternateAsPrimary)
                    {
                        // Alt source field is the primary source field
                        cboPrimarySourceFieldID.setValue(alternateSourceField);
                    }
                    else
                    {
                        // Record ID field is the primary source field
                        cboPrimarySourceFieldID.setValue(sourceIdField);

                        // If we marked it as supported, make secondary alt source field.
                        if (supportsAlternate)
                        {
                            cboSecondarySourceFieldID.setValue(alternateSourceField);
                        }
                    }
                }
                else
                {
                    // We have no secondary record ID field. Ensure none is selected
                    cboPrimarySourceFieldID.setValue(sourceIdField);
                    cboSecondarySourceFieldID.setValue(null);
                }

                if (!isDirty)
                {
                    km.clearModified();
                }
                break;

            case Mappings:
                // User selected 'key' mappings - list the mappings for the table
                optMappingsKey.selectedProperty().set(true);
                setupKeyMappingTable();
                lblMethodTitle.setText(mappingsTitle);
                lblMethodDescription.setText(mappingsDescription);

                // Remove listeners while we set the value as we don't want to callback yet
                cboMultiMatchAction.valueProperty().removeListener(optionsListener);
                chkAllowNulls.selectedProperty().removeListener(optionsListener);
                chkBuildCache.selectedProperty().removeListener(optionsListener);

                // Set the values
                cboMultiMatchAction.valueProperty().set(km.getMultiMatchActionName());
                chkAllowNulls.selectedProperty().set(km.getAllowNullKeyValues());
                chkBuildCache.selectedProperty().set(km.getLoadCache());

                // Reinsert the listeners now we are going to detect user selections
                cboMultiMatchAction.valueProperty().addListener(optionsListener);
                chkAllowNulls.selectedProperty().addListener(optionsListener);
                chkBuildCache.selectedProperty().addListener(optionsListener);
                break;

            // Covers KeyType.None and any other type.
            default:
                // No key mapping fields at all
                optNoKey.selectedProperty().set(true);
                tblKeyFieldMappings.setItems(FXCollections.observableArrayList());

                lblMethodTitle.setText(noKeyTitle);
                lblMethodDescription.setText(noKeyDescription);
                break;
        }
    }

    /**
     * The target column shows targetFieldProperty and the source column shows descriptionProperty.
     * The table's items are the KeyMapping's own mappings list, so the add and remove handlers
     * change the KeyMapping, not the table.
     */
    private void setupKeyMappingTable()
    {
        // Set up the columns in the table
        colTargetField.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<FieldMapping, String>, ObservableValue<String>>()
        {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<FieldMapping, String> t)
            {
                return t.getValue().targetFieldProperty();
            }
        });

        colSourceMapping.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<FieldMapping, String>,
                ObservableValue<String>>()
        {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<FieldMapping, String> t)
            {
                return t.getValue().descriptionProperty();
            }
        });

        tblKeyFieldMappings.setItems(keyMappingProperty.getValue().getMappings());
    }

    @FXML
    private void handleAddMappingEvent(ActionEvent event)
    {
        // Repeats the button's disable binding in case the handler is invoked another way.
        if(cboTargetField.getValue() != null)
        {
            try
            {
                // Adds the target field of the chosen field mapping as a key; any exception, such
                // as a refused addition, is shown in a dialog instead of being thrown.
                keyMappingProperty.getValue().addMapping(cboTargetField.getValue().getTargetField());
            }
            catch (Exception ex)
            {
                Dialogs.showExceptionError(migrationContext, "Could Not Add New Key Mapping", ex);
            }
        }
    }

    @FXML
    private void handleRemoveMappingEvent(ActionEvent event)
    {
        try
        {
            // Nothing happens if no row is selected; the mapping is removed by the target field of
            // the selected row.
            if (tblKeyFieldMappings.getSelectionModel().selectedItemProperty().getValue() != null)
            {
                keyMappingProperty.getValue().removeMapping(tblKeyFieldMappings.getSelectionModel().selectedItemProperty().getValue().getTargetField());
            }
        }
        catch (Exception ex)
        {
            Dialogs.showExceptionError(migrationContext, "Could not remove Key Mapping", ex);
        }
    }

    /**
     * Skips the update while no mapping is shown. Trace: primary = source ID with secondary =
     * alternate gives alternate on and primary off; primary = alternate gives both on; secondary =
     * null gives both off.
     */
    private void updateMappingFlags()
    {
        if (keyMappingProperty.getValue() != null)
        {
            keyMappingProperty.getValue().setAlternateSourceId((alternateSourceField != null) && ((cboSecondarySourceFieldID.getValue() == alternateSourceField) || (cboPrimarySourceFieldID.getValue() == alternateSourceField)));
            keyMappingProperty.getValue().setUseAlternateSourceIdAsPrimary((alternateSourceField != null) && (cboPrimarySourceFieldID.getValue() == alternateSourceField));
        }
    }

    /**
     * Copies all three options on each change, so each KeyMapping setter receives the current
     * control values even when only one changed.
     */
    private void updateMatchOptions()
    {
        if (keyMappingProperty.getValue() != null)
        {
            keyMappingProperty.getValue().setMultiMatchActionName(cboMultiMatchAction.getValue());
            keyMappingProperty.getValue().setAllowNullKeyValues(chkAllowNulls.isSelected());
            keyMappingProperty.getValue().setLoadCache(chkBuildCache.isSelected());
        }
    }
}
