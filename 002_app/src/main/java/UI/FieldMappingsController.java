/*
 * Drives the screen for editing one data mapping definition: a sortable, filterable table of
 * target fields and their mappings, a detail pane that hosts an editor for the selected mapping's
 * type, and tabs for source filtering, lookup queries, options, key mappings, deletions and notes.
 * FXML calls initialize, which builds the table cells, loads each tab's sub-controller from FXML
 * and sets up the split-pane divider. setStage needs the stage's scene and those sub-controllers,
 * and loadMappings, applyFilters and the tab initialisers need the definition that setDefinition
 * installs. Selecting a row attaches that row's FieldMapping to a cached editor for its type,
 * first offering to apply unsaved edits from the previous one. The controller observes the
 * definition and its mapping list, refreshes the deletion and filter tabs on their change events,
 * and reports, applies or reverts pending edits across all tabs.
 */
package UI;

import Controls.ShortcutFriendlyTextArea;

import app.dialog.Dialogs;
import app.mapping.ChangeEvent;
import app.mapping.DataMappingDefinition;
import app.mapping.FieldMapping;
import app.mapping.KeyMapping;
import app.mapping.Project2;
import app.mapping.ProjectReference;
import app.mapping.VariableList;
import app.tasks.RegionLockTask;
import app.ui.dialogs.DifferencesPopup;
import app.util.AppConstants;
import app.dialog2.BackgroundTaskEvent;
import app.dialog2.DialogHelper;
import app.dialog2.StatusIcons;
import expression.Variable;
import form.mapping.FormFieldList;

import javafx.scene.control.skin.TableViewSkin;
import javafx.scene.control.skin.VirtualFlow;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

public class FieldMappingsController implements Observer, Initializable {

    /**
     * Outgoing request channel: generateMappings stores a new BackgroundTaskEvent here, and
     * whatever listens to this property runs the task; this class never starts it. Each request is
     * a fresh event object, so a repeated request still counts as a change.
     */
    public final SimpleObjectProperty<BackgroundTaskEvent> backgroundTaskRequest = new SimpleObjectProperty();

    /**
     * Created at the end of initialize. The row selection, new-mapping and double-click handlers
     * use it to size the detail pane under the table.
     */
    private SplitPaneDividerController dividerController;
    /**
     * Whether the filter pane is open. toggleFilters acts only when the requested state differs
     * from this value.
     */
    private boolean filtersShown = false;

    /* Interface */
    public void setStage(Stage stage) {
        // Reads stage.getScene() below, so the stage must already hold its scene. The five tab
        // sub-controllers loaded in initialize also receive the stage here, so this relies on each
        // of them being non-null.
        this.stage = stage;
        sourceFilterController.setStage(stage);
        deletionController.setStage(stage);
        keyMappingController.setStage(stage);
        optionsController.setDialogStage(stage);
        lookupController.setStage(stage);

        DialogHelper.bindShortcut(stage.getScene(), btnApply, paneNotes, KeyCode.A);

        // When focus leaves the mapping editor pane and the table's selected row holds a different
        // mapping object (compared with identityEquals), the editor is torn down. The detail pane
        // then never goes on showing a mapping other than the selected one.
        stage.getScene().focusOwnerProperty().addListener((observableValue, oldOwner, newOwner) -> {
            if (mappingController != null) {
                if (mappingController.isInPane(oldOwner) && !mappingController.isInPane(newOwner)) {
                    //We have left the mapping pane, check if we are viewing a different one
                    if (tblFieldMappings.getSelectionModel().getSelectedItem() != null
                            && !mappingController.getMapping().identityEquals(tblFieldMappings.getSelectionModel().getSelectedItem().getMapping())) {
                        clearMappingDetail();
                    }
                } else if (!mappingController.isInPane(oldOwner) && mappingController.isInPane(newOwner)) {
                }

            }
        });

    }

    /**
     * Rewrites the fixed label and column texts through the project's source and target name
     * mapping and keeps the project. It then fills both mapping-type lists and installs the
     * definition. Errors in that step are only logged. Generate Mappings is disabled whenever the
     * project is not valid.
     */
    public void loadProject(Project2 project, DataMappingDefinition dmd) {

        //Update UI labels with project specific text
        lblSourceForm.setText(project.mapSourceName(lblSourceForm.getText()));
        lblTargetForm.setText(project.mapTargetName(lblTargetForm.getText()));
        lblTargetFieldFilter.setText(project.mapSourceName(lblTargetFieldFilter.getText()));
        lblFieldMappingHeader.setText(project.mapTargetName(lblFieldMappingHeader.getText()));
        colTargetFieldName.setText(project.mapTargetName(colTargetFieldName.getText()));
        colTargetFieldLabel.setText(project.mapTargetName(colTargetFieldLabel.getText()));

        this.project = project;

        try {
            // The first label that typeLabels returns is dropped from the new-mapping choice list.
            // typeLabels is called a second time for the filter list, whose first label is dropped
            // as well.
            List<String> list = FieldMapping.typeLabels(project.getSourceServer().isSystemTypeIncluded());
            list.remove(0);
            cboNewMappingType.setItems(FXCollections.observableList(list));

            list = FieldMapping.typeLabels(project.getSourceServer().isSystemTypeIncluded());
            list.remove(0);
            // An empty string goes first in the filter list as the no-filter choice. applyFilters
            // treats an empty or null value as no mapping type filter.
            list.add(0, "");
            cboMappingTypeFilter.setItems(FXCollections.observableList(list));
            // setDefinition sits inside the try, so a failure while building the type lists skips
            // it and leaves no definition installed.
            setDefinition(dmd);

        } catch (Exception ex) {
            project.getLogger().logError(ex);
        }

        btnGenerateMappings.disableProperty().set(!project.isValid());
    }

    /**
     * Fills the target field type filter with the target cache's field type names followed by the
     * supported variable type names. Any failure is rethrown with a project-specific message
     * followed by the cause's message.
     */
    public void populateTypeFilter() throws Exception {
        try {
            List<String> list = new ArrayList(20);
            list.addAll(project.getTargetCache().getFieldTypeNames());
            list.addAll(VariableList.getSupportedTypeNames());
            cboTargetFieldTypeFilter.setItems(FXCollections.observableList(list));
        } catch (Exception ex) {
            throw new Exception(String.format("%s\n%s", project.mapTargetName("Failed to populate [#Field#] Type list"), ex.getMessage()));
        }
    }

    /**
     * Builds a new FormFieldList for the current project and definition, attaches it, then binds
     * the table to its entries. setDefinition must have run first. Failures are rethrown with a
     * project-specific message and the original cause.
     */
    public void loadMappings(boolean applyDifferences) throws Exception {
        try {
            fieldMappings = new FormFieldList(project, mappingDefinition);
            fieldMappings.attach();
            populateTable();
        } catch (Exception ex) {
            throw new Exception(String.format(
                    "%s\n%s", project.mapTargetName("Failed to populate [#Field#] mappings table"), ex.getMessage()), ex);
        }
    }

    /**
     * Load errors are shown in a dialog instead of being thrown. The key mapping initialiser, by
     * contrast, rethrows them to its caller.
     */
    public void initialiseSourceTab() {
        try {
            sourceFilterController.loadSourceFilter(mappingDefinition);
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Failed to Initialise Source Filtering Tab", ex);
        }
    }

    public void initialiseOptionsTab() {
        try {
            optionsController.loadSettings(mappingDefinition);
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Failed to Initialise Options Tab", ex);
        }
    }

    public void initialiseNotesTab() {

    }

    public void initialiseFieldTab() throws Exception {

    }

    /**
     * Gives the key mapping tab the definition's field mappings and both forms, and shows the
     * stored key mapping. Every later key mapping change made in the tab is then copied back into
     * the definition.
     */
    public void initialiseKeyTab() throws Exception {
        try {
            keyMappingController.loadFields(project, mappingDefinition.getFieldMappings().getUnmodifiableMappings(), mappingDefinition.getTargetForm(), mappingDefinition.getSourceForm());
            keyMappingController.showKeyMapping(mappingDefinition.getKeyMapping());
            keyMappingController.keyMappingProperty.addListener(new ChangeListener<KeyMapping>() {
                @Override
                public void changed(ObservableValue observable, KeyMapping oldValue, KeyMapping newValue) {
                    mappingDefinition.setKeyMapping(keyMappingController.keyMappingProperty.getValue());
                }
            });

        } catch (Exception ex) {
            throw new Exception(String.format("Unable to initialise Key Mappings\n%s", ex.getMessage()), ex);
        }
    }

    /**
     * Both calls receive the current definition, so setDefinition must have run before this tab is
     * initialised.
     */
    public void initialiseDeletionTab() throws Exception {
        deletionController.loadMigration(mappingDefinition);
        deletionController.populateControls(mappingDefinition);
    }

    /**
     * Installs the definition and wires this controller to it. The source filter tab's query flows
     * into the definition through filterListener, and the lookup tab gets the definition as its
     * model. This controller observes both the definition and its field mapping list, so update()
     * receives their change events.
     */
    public void setDefinition(DataMappingDefinition dmd) {
        this.mappingDefinition = dmd;

        sourceFilterController.getFilterProperty().addListener(filterListener);
        lookupController.setDataModel(dmd);

        dmd.getFieldMappings().addObserver(this);
        dmd.addObserver(this);

        // Apply is enabled only while the notes text differs from the definition's stored notes,
        // and Revert follows Apply. Both grey out again as soon as the text matches, whether it
        // was edited back or applied.
        btnApply.disableProperty().bind(Bindings.equal(txtNotes.textProperty(), dmd.notesProperty()));
        btnRevert.disableProperty().bind(btnApply.disableProperty());

        txtNotes.setText(dmd.getNotes());
        sourceForm.setText(dmd.getSourceDisplayName());
        targetForm.setText(dmd.getTargetDisplayName());
    }

    /**
     * The installed policy replaces itself on its first call. The first resize request swaps in
     * the unconstrained policy and reports the resize as handled.
     */
    public void configureColumnResize() {
        tblFieldMappings.setColumnResizePolicy(callback -> {
            tblFieldMappings.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
            return true;
        });
    }

    public void setDifferenceColumnVisible(boolean show) {

        colDifferenceFlag.setVisible(show);
    }

    /**
     * Observer interface
     * <p>
     * FieldMappingsController listens to changes in the data model and
     * takes appropriate steps to ensure consistency in the displayed data.
     */
    @Override
    public void update(Observable observable, Object arg) {

        // Only ChangeEvent notifications are handled. Any other argument from the observed
        // definition or mapping list is ignored.
        if (arg instanceof ChangeEvent) {
            ChangeEvent event = (ChangeEvent) arg;
            switch (event.getType()) {
                // After a mapping is removed, references it leaves broken are reported in a
                // warning. If the deletion options' findReferences also reports a match, the
                // deletion tab reloads its mapping list.
                case REMOVE:
                    if (event.getSource() instanceof FieldMapping) {
                        String warning = describeRemoval((FieldMapping) event.getSource());
                        if (warning != null) {
                            Dialogs.showWarning("Broken References Detected", warning);
                            if (mappingDefinition.getDeleteOptions().findReferences(mappingDefinition, "", null, false)) {
                                deletionController.refreshMappings();
                            }
                        }
                    }
                    break;
                // Added or updated field mappings make the deletion tab reload its mapping list.
                // Events from other sources are ignored.
                case ADD:
                case UPDATE:
                    if (event.getSource() instanceof FieldMapping) {
                        deletionController.refreshMappings();
                    }

                    break;

                // A change of qualification or the removal of a variable makes both the source
                // filter tab and the deletion tab revert their queries.
                case QUAL_CHANGE:
                case VARIABLE_REMOVE:
                    sourceFilterController.revertQuery();
                    deletionController.revertQueries();
                    break;
            }
        }
    }

    /**
     * Hiding sets the minimum, maximum and preferred height to 0, so the pane takes no layout
     * space instead of only becoming invisible. Showing pins all three heights at 75.
     */
    void setFilterPaneVisible(boolean showFlag) {
        paneFieldFilters.setVisible(showFlag);
        if (showFlag) {
            paneFieldFilters.setMaxHeight(75);
            paneFieldFilters.setMinHeight(75);
            paneFieldFilters.setPrefHeight(75);
        } else {
            paneFieldFilters.setMaxHeight(0);
            paneFieldFilters.setMinHeight(0);
            paneFieldFilters.setPrefHeight(0);
        }
    }

    /**
     * Opening the pane only relabels the button. Closing it also clears every filter value and
     * reloads the list. A call with the current state does nothing.
     */
    public void toggleFilters(boolean ef) {
        if (filtersShown != ef) {
            filtersShown = ef;
            if (ef) {
                btnFilterList.setText("Clear Filters");
            } else {
                btnFilterList.setText("Filter List");
                clearFilters();
                applyFilters();
            }
            setFilterPaneVisible(ef);
        }
    }

    /**
     * If the given selection contains anything to delete request the
     * action be confirmed from the user.
     *
     * @return true if the selected mappings were removed
     */
    boolean confirmDeletion(ObservableList<FormFieldList.FieldEntry> selectedMappings) {
        // Counts only non-null entries that already hold a mapping, and remembers the first one's
        // name for the single-item message. With none mapped, result stays 0, no dialog is shown
        // and nothing is removed.
        int result = 0;
        int mappingCount = 0;
        String firstMappingTarget = null;
        for (FormFieldList.FieldEntry entry : selectedMappings) {
            if (entry != null && entry.isMapped()) {
                if (firstMappingTarget == null) {
                    firstMappingTarget = entry.getName();
                }
                mappingCount++;
            }
        }

        // The wording depends on the count. More than one mapped entry gets a message with the
        // count; exactly one gets a message naming the field.
        if (mappingCount > 1) {
            result = Dialogs.showOkCancel(project.mapTargetName("Confirm Multiple [#Field#] Mapping Deletion"), String.format("Are you sure you want to remove %d Mappings?", mappingCount));
        } else if (mappingCount == 1) {
            result = Dialogs.showOkCancel(project.mapTargetName("Confirm [#Field#] Mapping Deletion"), String.format("Are you sure you want to remove the mapping for %n%s?", firstMappingTarget));
        }

        // A result of 1 is the OK answer from showOkCancel. Removal goes through removeMapping by
        // each entry's name.
        if (result == 1) {
            for (FormFieldList.FieldEntry entry : selectedMappings) {
                mappingDefinition.getFieldMappings().removeMapping(entry.getName());
            }
            return true;
        }
        return false;
    }

    /**
     * PRIVATE METHODS
     */
    private MappingEditorBase showMappingDetail(Pane parent, FieldMapping.MappingType mappingType) {
        // Editor panes are loaded from FXML once per mapping type and cached with their
        // controllers, so returning to a type reuses the same editor instance. A null or unlisted
        // type returns null and leaves the parent untouched.
        Pane pane = paneByType.get(mappingType);
        if (pane == null) {
            FXMLLoader loader;
            if (null == mappingType) {
                return null;
            } else switch (mappingType) {
                case Simple:
                    loader = new FXMLLoader(getClass().getResource("FieldMappingSimple.fxml"));
                    break;
                case Reference:
                    loader = new FXMLLoader(getClass().getResource("FieldMappingReference.fxml"));
                    break;
                case Assignment:
                    loader = new FXMLLoader(getClass().getResource("FieldMappingAssignment.fxml"));
                    break;
                case Value:
                    loader = new FXMLLoader(getClass().getResource("FieldMappingValue.fxml"));
                    break;
                case Lookup:
                    loader = new FXMLLoader(getClass().getResource("FieldMappingLookup.fxml"));
                    break;
                default:
                    return null;
            }
            try {
                pane = loader.load();
                paneByType.put(mappingType, pane);
                controllerByType.put(mappingType, loader.getController());
            } catch (IOException ex) {
                Dialogs.showExceptionError(project, "Failed to Open Mappings List", ex);
            }
        }
        // The pane replaces whatever the detail area showed. It is anchored on all four sides so
        // it fills the area.
        parent.getChildren().clear();
        parent.getChildren().add(pane);
        AnchorPane.setBottomAnchor(pane, 0.0);
        AnchorPane.setTopAnchor(pane, 0.0);
        AnchorPane.setLeftAnchor(pane, 0.0);
        AnchorPane.setRightAnchor(pane, 0.0);

        // The owner stage is passed on each call, so an editor cached before setStage ran still
        // receives the stage.
        MappingEditorBase editor = controllerByType.get(mappingType);
        editor.setOwnerStage(stage);
        return editor;

    }

    /**
     * Binds each column to the matching property of a FieldEntry and shows the entry list held by
     * fieldMappings. applyFilters relies on this binding: it calls reload and never resets the
     * table items.
     */
    private void populateTable() {

        colTargetFieldName.setCellValueFactory(cellData -> cellData.getValue().getNameProperty());
        colTargetFieldLabel.setCellValueFactory(cellData -> cellData.getValue().getMappingTypeProperty());
        colTargetType.setCellValueFactory(cellData -> cellData.getValue().getTypeProperty());
        colMappingType.setCellValueFactory(cellData -> cellData.getValue().getMappingNameProperty());
        colSource.setCellValueFactory(cellData -> cellData.getValue().getMappingLabelProperty());
        colDifferenceFlag.setCellValueFactory(cellData -> cellData.getValue().getMappingRequiredProperty());
        colMandatory.setCellValueFactory(cellData -> cellData.getValue().getRequiredProperty());

        // The column headers carry the same indicators as the cells, so each column head shows
        // which icon it holds.
        colDifferenceFlag.setGraphic(StatusIcons.differenceIndicator());
        colMandatory.setGraphic(StatusIcons.mandatoryIndicator());

        tblFieldMappings.setItems(fieldMappings.getEntries());
    }

    /**
     * The combo boxes and text fields are set to null rather than to empty strings; applyFilters
     * treats both as no filter. The reload at the end shows the unfiltered list.
     */
    private void clearFilters() {
        cboMappingTypeFilter.setValue(null);
        cboMappingStatusFilter.setValue(null);
        cboTargetFieldTypeFilter.setValue(null);
        targetFieldFilter.setText(null);
        sourceFilter.setText(null);
        applyFilters();
    }

    private void applyFilters() {

        Set<String> includeSet = null;
        Set<String> excludeSet = null;
        String nameFilter = null;
        String typeFilter = null;
        try {
            // The status choice maps onto three inputs. ALL_MAPPED gives includeSet only, and
            // ALL_UNMAPPED gives excludeSet only. ALL_MANDATORY gives the mandatory flag only.
            // MANDATORY_MAPPED gives the flag plus includeSet, and MANDATORY_UNMAPPED gives the
            // flag plus excludeSet.
            boolean mandatoryOnlyFlag = cboMappingStatusFilter.getValue() != null
                    && !cboMappingStatusFilter.getValue().equals("")
                    && (cboMappingStatusFilter.getValue().equals(AppConstants.ALL_MANDATORY)
                    || cboMappingStatusFilter.getValue().equals(AppConstants.MANDATORY_MAPPED)
                    || cboMappingStatusFilter.getValue().equals(AppConstants.MANDATORY_UNMAPPED));

            if (cboMappingStatusFilter.getValue() != null && !cboMappingStatusFilter.getValue().equals("") && (cboMappingStatusFilter.getValue().equals(AppConstants.MANDATORY_MAPPED) || cboMappingStatusFilter.getValue().equals(AppConstants.ALL_MAPPED))) {
                // Both sets come from the same set of mapped target fields. Whether it is passed
                // as the include or the exclude parameter decides whether mapped fields are kept
                // or dropped.
                includeSet = mappingDefinition.getFieldMappings().getMappedTargetFields();
            }
            if (cboMappingStatusFilter.getValue() != null && !cboMappingStatusFilter.getValue().equals("") && (cboMappingStatusFilter.getValue().equals(AppConstants.MANDATORY_UNMAPPED) || cboMappingStatusFilter.getValue().equals(AppConstants.ALL_UNMAPPED))) {
                excludeSet = mappingDefinition.getFieldMappings().getMappedTargetFields();
            }
            // An empty name text is passed on as an empty string. The source text and the type
            // choices, by contrast, turn empty into null.
            if (targetFieldFilter.getText() != null) {
                nameFilter = targetFieldFilter.getText();
            }
            if (cboTargetFieldTypeFilter.getValue() != null && !cboTargetFieldTypeFilter.getValue().equals("")) {
                typeFilter = cboTargetFieldTypeFilter.getValue();
            }

            String sourceDescriptionFilter = sourceFilter.getText() == null || sourceFilter.getText().isEmpty() ?
                    null : sourceFilter.getText();

            String mapTypeFilter = cboMappingTypeFilter.getValue() == null || cboMappingTypeFilter.getValue().isEmpty() ?
                    null : cboMappingTypeFilter.getValue();

            // reload receives both forms and every filter; any filter left unset arrives as null.
            fieldMappings.reload(
                    mappingDefinition.getTargetForm(),
                    mappingDefinition.getSourceForm(),
                    nameFilter,
                    typeFilter,
                    mandatoryOnlyFlag,
                    excludeSet,
                    includeSet, sourceDescriptionFilter, mapTypeFilter);
        } catch (Exception e) {
            Dialogs.showExceptionError(project, project.mapTargetName("Failed to Populate [#Field#] Mapping List"), e);
        }
    }

    /**
     * Clean up code to be executed prior to disposal of this controller.
     */
    public void dispose() {
        // Every cached type editor is released, not just the one on screen. The cache is then
        // emptied so that no editor is reused after disposal.
        for (MappingEditorBase controller : controllerByType.values()) {
            controller.release();
        }
        controllerByType.clear();

        // Observer registrations are removed from the project definition, its variables, the field
        // mapping list and the data mapping definition. None of them then keeps calling update()
        // on this controller.
        project.getDefinition().deleteObserver(this);
        project.getDefinition().getVariables().deleteObserver(this);
        mappingDefinition.getFieldMappings().deleteObserver(this);
        mappingDefinition.deleteObserver(this);

        // Finally the entry list, the lookup tab and the source filter tab drop their own hooks.
        fieldMappings.detach();
        lookupController.detachObserver();
        sourceFilterController.disposeInclusion();
    }

    /**
     * LISTENERS
     */
    private final ChangeListener<String> filterListener = new ChangeListener<String>() {

        // Pushes each new source filter query straight into the definition's source qualification.
        // setDefinition attaches this listener to the source filter tab.
        @Override
        public void changed(ObservableValue observable, String oldValue, String newValue) {
            mappingDefinition.setSourceQualification(newValue);
        }
    };


    /* FXML UI Settings */
    @FXML
    private ComboBox<String> cboTargetFieldTypeFilter;
    @FXML
    private Button btnApplyFilter;
    @FXML
    private ComboBox<String> cboMappingStatusFilter;
    @FXML
    private TextField targetFieldFilter;
    @FXML
    private TextField sourceFilter;
    @FXML
    private ComboBox<String> cboMappingTypeFilter;
    /**
     * Multi-select table of the entries from fieldMappings. Its selected item drives the detail
     * editor.
     */
    @FXML
    private TableView<FormFieldList.FieldEntry> tblFieldMappings;

    @FXML
    private TableColumn<FormFieldList.FieldEntry, String> colTargetFieldName;
    @FXML
    private TableColumn<FormFieldList.FieldEntry, String> colTargetFieldLabel;
    @FXML
    private TableColumn<FormFieldList.FieldEntry, String> colTargetType;
    @FXML
    private TableColumn<FormFieldList.FieldEntry, String> colMappingType;
    @FXML
    private TableColumn<FormFieldList.FieldEntry, String> colSource;
    /**
     * Holds the entry's mapping-required property, bound in populateTable. A primary click on a
     * cell opens the differences popup (see configureDifferenceColumn).
     */
    @FXML
    private TableColumn<FormFieldList.FieldEntry, Boolean> colDifferenceFlag;
    @FXML
    private TableColumn<FormFieldList.FieldEntry, Boolean> colMandatory;

    /**
     * Choosing a label here creates a new mapping of that type for the selected row. It is
     * disabled while no row is selected, and the context menu's New Mapping items also work by
     * setting its value.
     */
    @FXML
    private ChoiceBox<String> cboNewMappingType;
    @FXML
    private Button btnClear;

    @FXML
    private AnchorPane paneFieldMappingDetail;
    @FXML
    private AnchorPane paneDetail;
    @FXML
    private SplitPane paneSplitContent;
    @FXML
    private AnchorPane paneMappingList;

    /**
     * Filter pane whose height setFilterPaneVisible switches between 0 and 75.
     */
    @FXML
    private AnchorPane paneFieldFilters;
    @FXML
    private Label sourceForm;
    @FXML
    private Label targetForm;
    @FXML
    private Button btnFilterList;


    /* DATA OBJECTS */
    private Project2 project;

    private DataMappingDefinition mappingDefinition;

    private Stage stage;
    /**
     * Editor currently shown in the detail pane, or null. attachMapping sets it,
     * clearMappingDetail clears it, and every change-tracking method checks it.
     */
    private MappingEditorBase mappingController;
    /**
     * The tab sub-controllers on this and the following lines are created in initialize. Each one
     * is null if its FXML failed to load.
     */
    private SourceFilterController sourceFilterController;
    private QueryEditorController lookupController;
    private AttachmentMigrationController optionsController;
    private KeyMappingController keyMappingController;
    private DeleteOptionsController deletionController;

    /**
     * Caches of loaded editor panes and their controllers, one per mapping type. showMappingDetail
     * fills them on demand and dispose releases the editors.
     */
    private final Map<FieldMapping.MappingType, Pane> paneByType = new HashMap<>();
    private final Map<FieldMapping.MappingType, MappingEditorBase> controllerByType = new HashMap<>();
    /**
     * Entries behind the table. loadMappings replaces this list and applyFilters reloads it.
     */
    FormFieldList fieldMappings;
    /**
     * Single context menu shared by all table rows, built on first use.
     */
    private ContextMenu rowMenu;
    /**
     * Table's scrolling flow, looked up from the table skin when scrolling is first needed.
     */
    private VirtualFlow<?> virtualFlow;

    @FXML
    private Label lblTargetForm;
    @FXML
    private Label lblSourceForm;
    @FXML
    private Label lblTargetFieldFilter;
    @FXML
    private Label lblFieldMappingHeader;
    /**
     * Tab content roots kept from loading. Each one is anchored to fill its tab.
     */
    private AnchorPane filterPane;
    private AnchorPane lookupPane;
    private AnchorPane optionsPane;
    private AnchorPane keyMappingPane;
    @FXML
    private AnchorPane paneDeletions;

    @FXML
    private Tab tabFilter;
    @FXML
    private Tab tabOptions;
    @FXML
    private Tab tabLookupQuery;
    @FXML
    private Tab tabFieldMappings;
    @FXML
    private Tab tabKeyMappings;
    @FXML
    private Tab tabDeletions;
    @FXML
    AnchorPane paneNotes;
    @FXML
    private Tab tabNotes;
    @FXML
    private ShortcutFriendlyTextArea txtNotes;

    @FXML
    private Button btnGenerateMappings;
    @FXML
    private Button btnApply;
    @FXML
    private Button btnRevert;

    /*
     * INITIALISATION
     */

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Multiple selection lets Remove Selected Mapping(s) act on several rows. The detail
        // editor follows only the selection model's selected item.
        tblFieldMappings.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        setFilterPaneVisible(false);
        configureRows(tblFieldMappings);
        configureTargetColumn(colTargetFieldName);
        configureTargetColumn(colTargetType);
        configureTargetColumn(colTargetFieldLabel);
        configureSourceColumn(colSource);
        configureDifferenceColumn(colDifferenceFlag);
        configureMandatoryColumn(colMandatory);

        // Status filter choices. The leading empty string means no status filter, and applyFilters
        // maps each of the five constants to a mandatory flag plus an include or exclude set.
        List<String> list = new ArrayList();
        list.add("");
        list.add(AppConstants.ALL_UNMAPPED);
        list.add(AppConstants.ALL_MAPPED);
        list.add(AppConstants.ALL_MANDATORY);
        list.add(AppConstants.MANDATORY_MAPPED);
        list.add(AppConstants.MANDATORY_UNMAPPED);
        cboMappingStatusFilter.setItems(FXCollections.observableList(list));

        // On each selection change, the current editor's unsaved edits are offered for apply
        // first. Answer 1 applies them; any other answer leaves them unapplied, and the editor is
        // then cleared. The new entry's mapping is attached next, and an unmapped field leaves the
        // detail pane empty.
        tblFieldMappings.getSelectionModel().selectedItemProperty().addListener((observable, oldEntry, newEntry) -> {

            if ((mappingController != null) && mappingController.hasChanges()) {
                switch (mappingController.confirmApply()) {
                    case 1:
                        mappingController.applyChanges();
                        break;
                    default:
                        break;
                }
            }

            clearMappingDetail();
            if (newEntry != null) {
                attachMapping(newEntry.getMapping());
                // Sizes the detail pane to the editor's preferred height plus 10 pixels. This
                // happens only if the divider has not been dragged since the last programmatic
                // move and the pane is not collapsed. With no editor the target height is 0, which
                // sends the divider to the bottom.
                dividerController.fitManagedPane(mappingController == null ?
                        0.0 : mappingController.getPreferredHeight() + 10, true, true);

                // Deferred with runLater so the scroll happens after this change event is handled,
                // once the divider move has been applied.
                Platform.runLater(() -> scrollToRow(newEntry));
            }
        });

        // When the detail pane loses focus with unsaved edits, the user is offered the chance to
        // apply them. Declining keeps the edits in the editor.
        paneFieldMappingDetail.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue && mappingController != null && mappingController.hasChanges()
                    && mappingController.confirmApply() == 1) {
                mappingController.applyChanges();
            }
        });

        // One binding disables both the new-mapping choice and the Clear button while no row is
        // selected.
        BooleanBinding tableUnselectedBinding = Bindings.isNull(tblFieldMappings.getSelectionModel().selectedItemProperty());
        cboNewMappingType.disableProperty().bind(tableUnselectedBinding);
        // Setting the value to null (from clearMappingDetail, a declined confirmation or a context
        // menu item) re-enters this listener with null, which it ignores. Only a non-null label
        // creates a mapping.
        cboNewMappingType.valueProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue observable, String oldValue, String newValue) {
                if (newValue != null) {
                    FormFieldList.FieldEntry entry = tblFieldMappings.getSelectionModel().getSelectedItem();
                    FieldMapping.MappingType mappingType = FieldMapping.typeFromLabel(cboNewMappingType.getValue());
                    // The new mapping is built before the user confirms, and it is shown only if
                    // the choice survives the confirmation below.
                    FieldMapping newMapping = createMapping(entry, mappingType);
                    try {

                        // Replacing a mapping that is already shown needs confirmation. Cancelling
                        // sets the choice to null, which the check below then sees.
                        if (currentMapping() != null) {
                            if (Dialogs.showOkCancel("Confirm Create New Mapping",
                                    project.mapTargetName("Any existing mapping information for this [#Field#] will be lost")) != 1) {
                                cboNewMappingType.valueProperty().set(null);
                            }
                        }

                        if (cboNewMappingType.valueProperty().get() != null) {
                            attachMapping(newMapping);
                            // Unlike row selection, this always fits the pane to the new editor,
                            // even if the divider was dragged or the pane was collapsed.
                            dividerController.fitManagedPane(mappingController == null ?
                                    0.0 : mappingController.getPreferredHeight() + 10, false, false);

                            scrollToRow(entry);
                        }
                    } catch (Exception ex) {
                        Dialogs.showExceptionError(project, "Failed to Display the New Mapping", ex);
                    }
                }
            }
        });

        // Initialize sort
        tblFieldMappings.getSortOrder().add(colTargetFieldName);
        // The name column, added to the sort order above, sorts ascending at start.
        colTargetFieldName.setSortType(TableColumn.SortType.ASCENDING);
        colTargetFieldName.setSortable(true);

        btnClear.disableProperty().bind(tableUnselectedBinding);

        // The tab sub-controllers are loaded here so that setStage, setDefinition and the tab
        // initialisers can use them.
        sourceFilterController = loadSourceTab();
        lookupController = loadLookupTab();
        optionsController = loadOptionsTab();
        keyMappingController = loadKeyTab();
        deletionController = loadDeletionTab();

        // Manages the split pane's first divider, with the detail pane as the managed part below
        // it.
        dividerController = new SplitPaneDividerController(
                paneSplitContent, paneSplitContent.getDividers().get(0), paneFieldMappingDetail);
    }

    /*
     * Scrolls the table so that the given entry is visible.
     */
    private void scrollToRow(FormFieldList.FieldEntry entry) {
        // The flow is looked up on first use rather than in initialize, because it is taken from
        // the table's skin.
        if (virtualFlow == null) {
            findVirtualFlow();
        }

        // Nothing scrolls when the entry is not in the current, possibly filtered, item list or
        // when no cell is visible yet.
        int index = tblFieldMappings.getItems().indexOf(entry);
        if (index >= 0 && virtualFlow != null && virtualFlow.getFirstVisibleCell() != null) {

            int first = virtualFlow.getFirstVisibleCell().getIndex();
            int last = virtualFlow.getLastVisibleCell().getIndex();

            // Scrolls one pixel at a time. Going up, it continues until the first visible index
            // drops below the entry's index; going down, until the last visible index passes it.
            // scrollPixels returns the distance actually moved, so a result with no movement stops
            // the loop at either end. Example: entry 5 with rows 8 to 20 visible scrolls up until
            // the first visible index is below 5.
            if (index <= first) {//scroll up
                while (index <= first) {
                    if (virtualFlow.scrollPixels(-1) >= 0) {
                        break;
                    }
                    first = virtualFlow.getFirstVisibleCell().getIndex();
                }
            } else {//scroll down
                while (index >= last) {
                    if (virtualFlow.scrollPixels(1) <= 0) {
                        break;
                    }
                    last = virtualFlow.getLastVisibleCell().getIndex();
                }
            }
        }
    }

    /**
     * Takes the VirtualFlow as the second child of the table skin, so the skin must already exist.
     */
    private void findVirtualFlow() {
        @SuppressWarnings("unchecked")
        TableViewSkin<?> tableSkin = (TableViewSkin<?>) tblFieldMappings.getSkin();
        this.virtualFlow = (VirtualFlow<?>) tableSkin.getChildren().get(1);
    }

    /**
     * Mapping in the open editor, or null when no editor is attached.
     */
    private FieldMapping currentMapping() {
        if (mappingController != null) {
            return mappingController.getMapping();
        }
        return null;
    }

    /**
     * Creates a mapping of the given type tied to the definition's mapping list and points it at
     * the entry's name and mapping kind. FieldMapping.create may return null, which attachMapping
     * ignores.
     */
    private FieldMapping createMapping(FormFieldList.FieldEntry entry, FieldMapping.MappingType mappingType) {
        FieldMapping newMapping = FieldMapping.create(project, mappingDefinition.getFieldMappings(), mappingType);
        if (newMapping != null) {
            newMapping.setTarget(entry.getName(), entry.getMappingKind());
        }
        return newMapping;
    }

    /**
     * Display the given field mapping for editing
     */
    private void attachMapping(FieldMapping mapping) {
        // Null mappings are ignored and the detail pane is left as it was. The current editor is
        // first unregistered from this mapping, so the same editor is not registered twice. The
        // type's editor then loads the mapping and becomes its observer only after loading
        // succeeds.
        if (mapping != null) {
            mapping.deleteObserver(mappingController);
            mappingController = showMappingDetail(paneFieldMappingDetail, mapping.getType());
            if (mappingController != null) {
                // The detail pane's minimum height is set to the editor's preferred height so the
                // editor is not squeezed.
                paneFieldMappingDetail.minHeightProperty().set(mappingController.getPreferredHeight());
                try {
                    mappingController.loadMapping(project, mappingDefinition.getFieldMappings(), mapping);
                    mapping.addObserver(mappingController);
                } catch (Exception ex) {
                    Dialogs.showExceptionError(project, "Initialisation Failure", ex);
                }
            }
        }
    }

    /**
     * Releases and drops the editor and empties the detail pane. The released editor stays in
     * controllerByType for reuse. Resetting the new-mapping choice to null is ignored by that
     * choice's listener.
     */
    private void clearMappingDetail() {
        if (mappingController != null) {
            mappingController.release();
            mappingController = null;
            paneDetail.minHeightProperty().set(0);
            paneFieldMappingDetail.getChildren().clear();
            cboNewMappingType.valueProperty().set(null);
        }
    }

    /*
     * HELPER METHODS
     */


    private void configureTargetColumn(TableColumn<FormFieldList.FieldEntry, String> col) {

        // Shared by three target columns. It shows the text, a tooltip holding the entry's key,
        // and colours variable targets sea green. Empty cells, or rows without an entry, reset
        // text and colour because cells are recycled across rows.
        col.setCellFactory((TableColumn<FormFieldList.FieldEntry, String> column) -> {
            TableCell<FormFieldList.FieldEntry, String> cell = new TableCell<FormFieldList.FieldEntry, String>() {

                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        setText(item);

                        FormFieldList.FieldEntry fm = getTableRow().getItem();
                        if (fm != null) {
                            this.setTooltip(new MappingTargetTooltip(fm));

                            switch (fm.getMappingKind()) {
                                case VARIABLE:
                                    setTextFill(Color.SEAGREEN);
                                    break;
                                default:
                                    setTextFill(Color.BLACK);
                            }

                            // Return skips the reset below, which runs only for empty cells or
                            // rows without an entry.
                            return;
                        }
                    }
                    setText(null);
                    setTextFill(Color.BLACK);
                }
            };
            return cell;
        });
    }

    private void configureMandatoryColumn(TableColumn<FormFieldList.FieldEntry, Boolean> col) {
        // Shows the mandatory icon only for a true value; null or false shows nothing.
        col.setCellFactory((TableColumn<FormFieldList.FieldEntry, Boolean> column) -> {
            return new TableCell<FormFieldList.FieldEntry, Boolean>() {

                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && (item != null) && item) {
                        setGraphic(StatusIcons.mandatoryIndicator());
                    } else {
                        setGraphic(null);
                    }
                }
            };
        });
    }

    private void configureDifferenceColumn(TableColumn<FormFieldList.FieldEntry, Boolean> col) {
        // Shows a fresh difference icon for a true value and no graphic otherwise.
        col.setCellFactory((TableColumn<FormFieldList.FieldEntry, Boolean> column) -> {
            TableCell<FormFieldList.FieldEntry, Boolean> cell = new TableCell<FormFieldList.FieldEntry, Boolean>() {
                @Override
                protected void updateItem(Boolean item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && (item != null) && item) {
                        Node graphic = StatusIcons.differenceIndicator();
                        setGraphic(graphic);
                    } else {
                        setGraphic(null);
                    }
                }
            };

            // The filter sees clicks before the cell's own handlers. A primary click is consumed
            // and opens a popup listing the row entry's differences, titled with the entry's name
            // and type. Errors are only logged.
            cell.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
                @Override
                public void handle(MouseEvent event) {
                    try {
                        if (event.getButton() == MouseButton.PRIMARY) {
                            event.consume();

                            FormFieldList.FieldEntry fmElement = cell.getTableRow().getItem();
                            if (fmElement != null) {
                                DifferencesPopup.show(
                                        String.format("Differences for Field \'%s\' [%s]", fmElement.getName(), fmElement.getType()),
                                        fmElement.getDifferences());
                            }
                        }
                    } catch (Exception ex) {
                        project.getLogger().logError(ex);
                    }
                }
            });
            return cell;
        });
    }

    private void configureSourceColumn(TableColumn<FormFieldList.FieldEntry, String> col) {
        // Source cells show the mapping label with a tooltip that describes the mapping. Clearing
        // the tooltip on empty cells stops a recycled cell from keeping an earlier entry's
        // description.
        col.setCellFactory((TableColumn<FormFieldList.FieldEntry, String> column) -> {
            return new TableCell<FormFieldList.FieldEntry, String>() {

                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    if (!empty && item != null) {
                        setText(item);
                        FormFieldList.FieldEntry fm = getTableRow().getItem();
                        if (fm != null) {
                            setTooltip(new MappingDescriptionTooltip(fm));
                        }
                    } else {
                        setText(null);
                        setTooltip(null);
                    }
                }
            };
        });

    }

    private void configureRows(TableView<FormFieldList.FieldEntry> table) {

        // Every row, on every item update, is given the same context menu built by buildRowMenu.
        table.setRowFactory((TableView<FormFieldList.FieldEntry> tableView) -> {

            TableRow<FormFieldList.FieldEntry> row = new TableRow<FormFieldList.FieldEntry>() {

                @Override
                protected void updateItem(FormFieldList.FieldEntry item, boolean empty) {
                    super.updateItem(item, empty);
                    setContextMenu(buildRowMenu());
                }
            };
            return row;
        });
    }

    /*
     * EVENT HANDLERS
     */

    @FXML
    private void handleApplyFilterAction(ActionEvent event) {
        applyFilters();
    }

    @FXML
    private void handleFilterListAction(ActionEvent event) {
        toggleFilters(!filtersShown);
    }

    @FXML
    private void handleFilterKeyPressEvent(KeyEvent event) {
        // Enter in a filter field applies the filters at once, like the Apply button.
        if (event.getCode() == KeyCode.ENTER) {
            applyFilters();
        }
    }

    @FXML
    private void handleClearFieldMappingEvent(ActionEvent event) {
        // The detail editor is cleared only when confirmDeletion reports that the mappings were
        // removed. An empty selection does nothing.
        try {
            ObservableList<FormFieldList.FieldEntry> selectedMappings = tblFieldMappings.getSelectionModel().getSelectedItems();
            if (selectedMappings.size() > 0 && confirmDeletion(selectedMappings)) {
                clearMappingDetail();
            }
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Unexpected Error", ex);
        }
    }

    /**
     * Returns the table's selected entry, which may be null.
     */
    public FormFieldList.FieldEntry getSelectedMapping() {
        return tblFieldMappings.getSelectionModel().getSelectedItem();
    }

    private ContextMenu buildRowMenu() {

        // Built once and then shared, so later calls only return it. Each New Mapping item sets
        // the new-mapping choice to null before setting its label. Choosing the same type again
        // therefore still counts as a value change and creates a new mapping.
        if (rowMenu == null) {
            rowMenu = new ContextMenu();
            // Each time the menu is shown, the Remove item is made visible only when the selected
            // entry already has a mapping.
            rowMenu.setOnShown(new EventHandler() {
                @Override
                public void handle(Event event) {

                    FieldMapping selectedItem = getSelectedMapping().getMapping();

                    for (MenuItem item : rowMenu.getItems()) {
                        if (item.getId().equals("CLEAR_FIELD_MAPPING")) {
                            item.visibleProperty().set(selectedItem != null);
                        }
                    }
                }
            });

            Menu menNew = new Menu("New Mapping");
            menNew.setId("NEW_FIELD_MAPPING");

            MenuItem miNew_Simple = new MenuItem("Simple");
            miNew_Simple.setOnAction(new EventHandler() {
                @Override
                public void handle(Event event) {
                    try {
                        cboNewMappingType.valueProperty().set(null);
                        cboNewMappingType.valueProperty().set("Simple");
                    } catch (Exception ex) {
                        Dialogs.showExceptionError(project, "Unexpected Error", ex);
                    }
                }
            });

            MenuItem miNew_Value = new MenuItem("Value");
            miNew_Value.setOnAction(new EventHandler() {
                @Override
                public void handle(Event event) {
                    try {
                        cboNewMappingType.valueProperty().set(null);
                        cboNewMappingType.valueProperty().set("Value");
                    } catch (Exception ex) {
                        Dialogs.showExceptionError(project, "Unexpected Error", ex);
                    }
                }
            });

            MenuItem miNew_Reference = new MenuItem("Reference");
            miNew_Reference.setOnAction(new EventHandler() {
                @Override
                public void handle(Event event) {
                    try {
                        cboNewMappingType.valueProperty().set(null);
                        cboNewMappingType.valueProperty().set("Reference");
                    } catch (Exception ex) {
                        Dialogs.showExceptionError(project, "Unexpected Error", ex);
                    }
                }
            });

            MenuItem miNew_Assignment = new MenuItem("Assignment");
            miNew_Assignment.setOnAction(new EventHandler() {
                @Override
                public void handle(Event event) {
                    try {
                        cboNewMappingType.valueProperty().set(null);
                        cboNewMappingType.valueProperty().set("Assignment");
                    } catch (Exception ex) {
                        Dialogs.showExceptionError(project, "Unexpected Error", ex);
                    }
                }
            });

            MenuItem miNew_Lookup = new MenuItem("Lookup");
            miNew_Lookup.setOnAction(new EventHandler() {
                @Override
                public void handle(Event event) {
                    try {
                        cboNewMappingType.valueProperty().set(null);
                        cboNewMappingType.valueProperty().set("Lookup");
                    } catch (Exception ex) {
                        Dialogs.showExceptionError(project, "Unexpected Error", ex);
                    }
                }
            });

            // Removes the mappings of every selected row after confirmation, then clears the
            // editor.
            MenuItem miClear = new MenuItem("Remove Selected Mapping(s)");
            miClear.setId("CLEAR_FIELD_MAPPING");
            miClear.setOnAction(new EventHandler() {
                @Override
                public void handle(Event event) {
                    try {
                        getSelectedMapping();
                        if (confirmDeletion(tblFieldMappings.getSelectionModel().getSelectedItems())) {
                            clearMappingDetail();
                        }
                    } catch (Exception ex) {
                        Dialogs.showExceptionError(project, "Unexpected Error", ex);
                    }
                }
            });

            menNew.getItems().add(miNew_Simple);
            menNew.getItems().add(miNew_Assignment);
            menNew.getItems().add(miNew_Value);
            menNew.getItems().add(miNew_Reference);
            menNew.getItems().add(miNew_Lookup);
            rowMenu.getItems().add(menNew);
            rowMenu.getItems().add(miClear);
        }
        return rowMenu;
    }

    @FXML
    private void handleGenerateMappingsAction(ActionEvent event) {

        // Shows the auto-generate options dialog, owned by this stage, and blocks until it closes.
        // ID matching is offered only if the source server supports it. Closing without confirming
        // does nothing; otherwise generation starts with the chosen match mode, overwrite and
        // system-field options.
        try {

            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("AutoGenerateMappingsDialog.fxml"));
            Stage newStage = new Stage();
            Parent root = loader.load();
            AutoGenerateOptions dialogController = loader.getController();
            dialogController.setStage(newStage);
            dialogController.updateIdMatchAvailability(project.getSourceServer().isIdMatchAvailable());
            Scene scene = new Scene(root);

            newStage.setScene(scene);
            newStage.initOwner(stage);
            newStage.showAndWait();

            if (!dialogController.isConfirmed()) {
                return;
            }

            generateMappings(dialogController.getMatchBy(), dialogController.isOverwriteExisting(), dialogController.isIncludeSystem());

        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Failed to Generate Mappings", ex);
        }
    }

    @FXML
    private void handleEditVariablesAction(ActionEvent event) {
        // Opens the temporary variable editor for this definition as a window-modal dialog, with
        // Variable.markerText as its prefix, and waits until it closes.
        try {
            FXMLLoader loader = new FXMLLoader(this.getClass().getResource("ProjectVariableEditor.fxml"));
            Stage newStage = new Stage();
            Parent root = loader.load();
            ProjectVariablesController dialogController = loader.getController();
            dialogController.setStage(newStage);
            dialogController.setVariableSource(mappingDefinition);
            dialogController.setPrefix(Variable.markerText);

            Scene scene = new Scene(root);

            newStage.setScene(scene);
            newStage.setTitle("Temporary Variables");

            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(stage);
            newStage.showAndWait();

        } catch (IOException ex) {
            Dialogs.showExceptionError(project, "Failed to Display Temporary Variables List", ex);
        }
    }

    @FXML
    private void handleUpdateNotesAction(ActionEvent event) {
        // Storing the text in the definition makes the Apply and Revert bindings disable both
        // buttons again.
        mappingDefinition.setNotes(txtNotes.getText());
    }

    /**
     * Opens/closes mapping detailsheet on table double click
     */
    @FXML
    private void handleTableClick(MouseEvent event){

        // A double click collapses the detail pane or re-opens it at the current editor's height
        // plus 10 pixels, then keeps the selected row in view.
        if (event.getClickCount() == 2){
            dividerController.togglePane(mappingController == null ?
                    0.0 : mappingController.getPreferredHeight() + 10);

            if (tblFieldMappings.getSelectionModel().getSelectedItem() != null) {
                scrollToRow(tblFieldMappings.getSelectionModel().getSelectedItem());
            }
        }
    }

    @FXML
    private void handleRevertNotesAction(ActionEvent event) {
        // Restoring the stored notes also disables Apply and Revert through their bindings.
        txtNotes.setText(mappingDefinition.getNotes());
    }

    /**
     * Private utility methods
     */
    private SourceFilterController loadSourceTab() {
        // Each tab loader follows the same pattern. It loads the tab's FXML, puts the root into
        // the tab, anchors it to fill the tab and returns the controller. On an I/O failure it
        // shows an error and returns null instead.
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("DMDSourceFilter.fxml"));
        SourceFilterController controller;

        try {
            filterPane = loader.load();
            controller = loader.getController();
            tabFilter.setContent(filterPane);
        } catch (IOException ex) {
            Dialogs.showExceptionError(project, "Failed to Load Source Filtering Tab", ex);
            return null;
        }

        AnchorPane.setBottomAnchor(filterPane, 0.0);
        AnchorPane.setTopAnchor(filterPane, 0.0);
        AnchorPane.setLeftAnchor(filterPane, 0.0);
        AnchorPane.setRightAnchor(filterPane, 0.0);

        return controller;

    }

    private QueryEditorController loadLookupTab() {
        // Same pattern as loadSourceTab, applied to the lookup query tab.
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("DMDLookupQuery.fxml"));
        QueryEditorController controller;
        try {
            lookupPane = loader.load();
            controller = loader.getController();
            tabLookupQuery.setContent(lookupPane);
        } catch (IOException ex) {
            Dialogs.showExceptionError(project, "Failed to Load Lookup Queries Tab", ex);
            return null;
        }

        AnchorPane.setBottomAnchor(lookupPane, 0.0);
        AnchorPane.setTopAnchor(lookupPane, 0.0);
        AnchorPane.setLeftAnchor(lookupPane, 0.0);
        AnchorPane.setRightAnchor(lookupPane, 0.0);

        return controller;

    }

    private AttachmentMigrationController loadOptionsTab() {
        // Same pattern as loadSourceTab, applied to the options tab.
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("FieldMappingsOptions.fxml"));
        AttachmentMigrationController controller;

        try {
            optionsPane = loader.load();
            controller = loader.getController();
            tabOptions.setContent(optionsPane);
        } catch (IOException ex) {
            Dialogs.showExceptionError(project, "Failed to Load Options Tab", ex);
            return null;
        }


        AnchorPane.setBottomAnchor(optionsPane, 0.0);
        AnchorPane.setTopAnchor(optionsPane, 0.0);
        AnchorPane.setLeftAnchor(optionsPane, 0.0);
        AnchorPane.setRightAnchor(optionsPane, 0.0);

        return controller;

    }

    private KeyMappingController loadKeyTab() {
        // Same pattern as loadSourceTab, applied to the key mapping tab.
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("DMDKeyMappingDefinition.fxml"));
        KeyMappingController controller;
        try {
            keyMappingPane = loader.load();
            controller = loader.getController();
            tabKeyMappings.setContent(keyMappingPane);
        } catch (IOException ex) {
            Dialogs.showExceptionError(project, "Failed to Load Key Mapping Tab", ex);
            return null;
        }
        AnchorPane.setBottomAnchor(keyMappingPane, 0.0);
        AnchorPane.setTopAnchor(keyMappingPane, 0.0);
        AnchorPane.setLeftAnchor(keyMappingPane, 0.0);
        AnchorPane.setRightAnchor(keyMappingPane, 0.0);

        return controller;

    }


    private DeleteOptionsController loadDeletionTab() {

        // Same pattern as loadSourceTab. Here the loaded root replaces the FXML-injected
        // paneDeletions field.
        FXMLLoader loader = new FXMLLoader(this.getClass().getResource("DMDDeletionOptions.fxml"));
        DeleteOptionsController controller;
        try {
            paneDeletions = loader.load();
            controller = loader.getController();
            tabDeletions.setContent(paneDeletions);
        } catch (IOException ex) {
            Dialogs.showExceptionError(project, "Failed to Load Deletions Tab", ex);
            return null;
        }
        AnchorPane.setBottomAnchor(paneDeletions, 0.0);
        AnchorPane.setTopAnchor(paneDeletions, 0.0);
        AnchorPane.setLeftAnchor(paneDeletions, 0.0);
        AnchorPane.setRightAnchor(paneDeletions, 0.0);

        return controller;

    }

    /**
     * Execute Mapping Generation in background passing the supplied parameters
     */
    private void generateMappings(int matchType, boolean overwrite, boolean includeSystemFields) {

        // Both callbacks reapply the current filters so the table shows whatever mappings the task
        // created. The failure callback also shows the error.
        Callback<RegionLockTask, String> completionCallback = val -> {
            applyFilters();
            return null;
        };

        Callback<Throwable, String> exceptionCallback = val -> {
            applyFilters();
            Dialogs.showExceptionError(mappingDefinition, "Generate Mappings Failed", val);
            return null;
        };

        // The task runs autoMapFields on the definition with the dialog's options, and its title
        // names both forms.
        RegionLockTask task =
                new RegionLockTask(
                        String.format("Generating Mappings %s->%s...",
                                mappingDefinition.getSourceDisplayName(),
                                mappingDefinition.getTargetDisplayName()), mappingDefinition, exceptionCallback, completionCallback) {
                    @Override
                    protected Object call() throws Exception {
                        mappingDefinition.autoMapFields(matchType, overwrite, includeSystemFields);
                        return null;
                    }
                };

        task.setRegions(new Region[]{paneMappingList, paneFieldMappingDetail});

        // The task is not started here. It is published as a UI_RUN_BG_TASK event on
        // backgroundTaskRequest for the listener to run.
        backgroundTaskRequest.set(new BackgroundTaskEvent(BackgroundTaskEvent.EventType.UI_RUN_BG_TASK, this, task, "Generate Mappings"));

    }

    public boolean hasUnsavedChanges() {
        // True if any tab or the current editor reports changes, or if the notes text differs from
        // the stored notes. The notes test is null-safe: null text counts as unchanged only when
        // the stored notes are null too.
        return (sourceFilterController != null && sourceFilterController.hasChanges())
                || (mappingController != null && mappingController.hasChanges())
                || (deletionController != null && deletionController.hasChanges())
                || (lookupController != null && lookupController.hasUnappliedChanges())
                || (txtNotes.getText() == null ? mappingDefinition.getNotes() != null
                : !txtNotes.getText().equals(mappingDefinition.getNotes()));
    }

    public String describeUnsavedChanges() {
        // Lists each changed area on its own line in a fixed order: source filtering, delete
        // options, notes, the edited mapping's target field, then the lookup query's identifier.
        // Returns an empty string when nothing has changed.
        StringBuilder text = new StringBuilder(200);
        if (sourceFilterController != null && sourceFilterController.hasChanges()) {
            text.append("Source Filtering");
        }
        if (deletionController != null && deletionController.hasChanges()) {
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append("Delete Options");
        }
        if (txtNotes.getText() == null ? mappingDefinition.getNotes() != null
                : !txtNotes.getText().equals(mappingDefinition.getNotes())) {
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append("Notes");
        }
        if (mappingController != null && mappingController.hasChanges()) {
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append("Field Mapping : ").append(mappingController.getMapping().getTargetField());
        }
        if (lookupController != null && lookupController.hasUnappliedChanges()) {
            if (text.length() > 0) {
                text.append("\n");
            }
            text.append("Lookup Query : ").append(lookupController.getIdentifierText());
        }
        return text.toString();
    }

    public boolean applyChanges() {
        boolean success = true;

        try {

            // Notes are written first whenever they differ. After that come source filter
            // validation, deletion options, the lookup query and the field editor, each only if it
            // has changes. The first step that reports failure stops the rest; for example, failed
            // validation leaves the deletion options unsaved and returns false.
            if (txtNotes.getText() == null ? mappingDefinition.getNotes() != null
                    : !txtNotes.getText().equals(mappingDefinition.getNotes())) {
                mappingDefinition.setNotes(txtNotes.getText());
            }

            if (sourceFilterController != null && sourceFilterController.hasChanges()) {
                success = sourceFilterController.validate();
            }

            if (success && deletionController != null && deletionController.hasChanges()) {
                success = deletionController.save();
            }

            if (success && lookupController != null && lookupController.hasUnappliedChanges()) {
                success = success && lookupController.applyPendingChanges();
            }

            if (success && mappingController != null && mappingController.hasChanges()) {
                success = success && mappingController.applyChanges();
            }

            return success;
        } catch (Exception ex) {
            // Any exception from these steps is shown in a dialog and reported as failure.
            Dialogs.showExceptionError(mappingDefinition, "Failed to Apply Changes", ex);
            return false;
        }
    }

    /*
     * Cell factory that shows variable targets in light green; not currently attached to any column.
     */
    private void configureVariableHighlightColumn(TableColumn<FormFieldList.FieldEntry, String> col) {
        col.setCellFactory((TableColumn<FormFieldList.FieldEntry, String> column) -> {
            return new TableCell<FormFieldList.FieldEntry, String>() {

                @Override
                protected void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // Sets the text on every non-empty cell. It recolours only when the row has an
                    // entry, so other cells keep the colour they last had.
                    if (!empty) {
                        setText(item);
                        if (getTableRow() != null && getTableRow().getItem() != null) {
                            switch (getTableRow().getItem().getMappingKind()) {
                                case VARIABLE:
                                    setTextFill(Color.LIGHTGREEN);
                                    break;
                                default:
                                    setTextFill(Color.BLACK);
                                    break;
                            }
                        }
                    } else {
                        setText(null);
                        setTextFill(Color.BLACK);
                    }
                }
            };
        });
    }

    public void revertChanges() {
        try {
            // Puts the notes, source filter, deletion options and current field editor back to
            // their stored state, each only if it has changes. The field editor is reverted by
            // reloading its own mapping.
            if (txtNotes.getText() == null ? mappingDefinition.getNotes() != null
                    : !txtNotes.getText().equals(mappingDefinition.getNotes())) {
                txtNotes.setText(mappingDefinition.getNotes());
            }

            if (sourceFilterController != null && sourceFilterController.hasChanges()) {
                sourceFilterController.resetQuery();
            }

            if (deletionController != null && deletionController.hasChanges()) {
                deletionController.populateControls(mappingDefinition);
            }
            if (mappingController != null && mappingController.hasChanges()) {
                mappingController.loadMapping(project, mappingDefinition.getFieldMappings(), mappingController.getMapping());
            }
        } catch (Exception ex) {
            Dialogs.showExceptionError(mappingDefinition, "Failed to Revert Changes", ex);
        }
    }


    private String describeRemoval(FieldMapping removedMapping) {
        List<ProjectReference> rList = new ArrayList<>(10);
        // Collects project references to the removed mapping through findReferences and returns
        // null when there are none. Otherwise it builds a warning: the reference descriptions are
        // joined, the header naming the target field is inserted in front, and a closing line is
        // appended.
        if (mappingDefinition.findReferences(removedMapping, "", rList, false)) {
            // The capacity is only a starting estimate of 100 characters per reference.
            StringBuilder text = new StringBuilder(rList.size() * 100);
            for (ProjectReference ref : rList) {
                text.append(ref.description);
            }
            text.insert(0, String.format(
                    "Removal of the mapping for [%s] has invalidated the following:\n\n", removedMapping.getTargetField()));
            text.append("\nThese issues must be resolved before Execution");
            return text.toString();
        }
        return null;
    }

    public int deleteOrphanedMappings() throws Exception {
        // Finds mappings whose target no longer exists and asks before removing them. Returns the
        // number removed, or 0 when there are none or the user declines.
        List<FieldMapping> orphanList = mappingDefinition.getMissingVariableFields();
        if (orphanList.size() > 0) {
            //A dialog is needed to confirm the deletion
            StringBuilder msg = new StringBuilder();
            msg.append("The following Targets are mapped, but the target does not exist.\n\n");
            // At most the first 10 target names are listed. With 13 orphans, 10 names are listed,
            // followed by the count of the remaining 3.
            for (int i = 0; i < Integer.min(10, orphanList.size()); i++) {
                msg.append("\t").append(orphanList.get(i).getTargetField()).append("\n");
            }
            msg.append("\n");
            if (orphanList.size() > 10) {
                msg.append(orphanList.size() - 10).append("more...");
            }
            msg.append("Do you want to remove these mappings now?");

            // Answer 1 means yes. For each mapping, any broken references are shown as a warning,
            // and the mapping is then removed by its target field name.
            if (Dialogs.showYesNoWarning(
                    "Mappings Found for Non-Existent Targets", msg.toString()) == 1) {
                for (FieldMapping mapping : orphanList) {
                    String warning = describeRemoval(mapping);
                    if (warning != null) {
                        Dialogs.showWarning("Removal of Key Mapping", warning);
                    }
                    mappingDefinition.getFieldMappings().removeMapping(mapping.getTargetField());
                }
                return orphanList.size();
            }

        }
        return 0;
    }

    /**
     * Controller for the divider between the mapping list table and the details pane
     */
    private class SplitPaneDividerController {

        /**
         * True after togglePane has sent the divider to the bottom. fitManagedPane can move the
         * divider without changing this flag.
         */
        private boolean collapsed = false;
        /**
         * Divider position after the last programmatic move or pane resize. A current position
         * more than 0.01 away from it counts as a user drag.
         */
        private double lastPosition;

        private final SplitPane splitPane;
        private final SplitPane.Divider divider;
        private final Pane managedPane;

        protected SplitPaneDividerController(SplitPane splitPane, SplitPane.Divider divider, Pane managedPane) {
            this.splitPane = splitPane;
            this.divider = divider;
            this.managedPane = managedPane;

            lastPosition = divider.getPosition();

            // A resize of the split pane records the position again, so resizing alone is not
            // treated as a drag.
            splitPane.heightProperty().addListener(new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    lastPosition = divider.getPosition();
                }
            });
        }

        protected void togglePane(double prefSize) {
            // Divider positions are fractions of the split pane height, and 1.0 hides the detail
            // pane. Re-opening puts the divider prefSize pixels above the bottom: height 600 and
            // prefSize 210 give (600 - 210) / 600 = 0.65. With prefSize 0 the divider stays at the
            // bottom and the pane stays marked collapsed.
            if (collapsed) {
                if (prefSize > 0) {
                    divider.setPosition((splitPane.heightProperty().doubleValue() - prefSize)
                            / splitPane.heightProperty().doubleValue());
                    collapsed = false;
                } else {//nothing to show anyway
                    divider.setPosition(1.0);
                }
            } else {
                divider.setPosition(1.0);
                collapsed = true;
            }
            lastPosition = divider.getPosition();
        }

        protected void fitManagedPane(double prefHeight, boolean ifUnChangedOnly, boolean ifNotMinimised) {

            // ifUnChangedOnly skips the move once the divider has drifted more than 0.01 from
            // lastPosition, and ifNotMinimised skips it while collapsed. Example: lastPosition
            // 0.65 and current position 0.70 give a diff of 0.05, so a call with ifUnChangedOnly
            // true leaves the divider alone.
            double diff = divider.getPosition() - lastPosition;
            boolean hasChanged = diff > 0.01 || diff < -0.01;

            if (!ifUnChangedOnly || !hasChanged) {
                if (!ifNotMinimised || !collapsed) {
                    // Same fraction as togglePane. A prefHeight of 0 moves the divider to 1.0
                    // without setting collapsed.
                    double newPosition = (splitPane.heightProperty().doubleValue() - prefHeight) /
                            splitPane.heightProperty().doubleValue();
                    divider.setPosition(newPosition);
                    lastPosition = divider.getPosition();
                }
            }
        }
    }

    private class MappingDescriptionTooltip extends Tooltip {
        private FormFieldList.FieldEntry mapping;

        /**
         * Built on each cell update from the entry's mapping text and read again each time it is
         * shown, so later edits to the mapping appear. A failure at construction shows a fixed
         * error text; a failure on show keeps the earlier text.
         */
        public MappingDescriptionTooltip(FormFieldList.FieldEntry entry) {
            mapping = entry;
            getStyleClass().add("tooltip");
            try {
                setText(mapping.getMappingText());
            } catch (Exception ex) {
                setText("Error obtaining description");
            }
            setOnShown(new EventHandler() {
                @Override
                public void handle(Event event) {
                    try {
                        MappingDescriptionTooltip.this.setText(mapping.getMappingText());
                    } catch (Exception ignored) {
                    }
                }
            });
        }
    }

    private class MappingTargetTooltip extends Tooltip {
        private FormFieldList.FieldEntry mapping;

        /**
         * Shows the entry's key and reads it again each time the tooltip appears. Its style
         * classes are reset to just "tooltip".
         */
        public MappingTargetTooltip(FormFieldList.FieldEntry entry) {
            mapping = entry;
            getStyleClass().clear();
            getStyleClass().add("tooltip");
            setText(mapping.getKey());
            setOnShown(new EventHandler() {
                @Override
                public void handle(Event event) {
                    MappingTargetTooltip.this.setText(mapping.getKey());
                }
            });
        }
    }
}
