/*
 * Runs a JavaFX dialog that edits a difference-report definition, runs the comparison through a
 * FormDiffer task, and shows, filters, loads and saves the results. A definition is a list of
 * target/source form pairs, each with three include flags; definitions are read from and written
 * to XML files, and results to and from eight-column CSV files. The boolean property running turns
 * most buttons on or off: it is bound to the FormDiffer's running state during an execution, or
 * set by hand from the background Tasks that load a CSV or push results into the project. allRows
 * holds every result row, and filteredRows holds the rows that pass the filter map; applyFilters
 * rebuilds filteredRows. setProject has to be called before the handlers are used, because column
 * setup and nearly every handler read project.
 */
package app.ui.dialogs;

import app.mapping.DataMappingDefinition;
import app.mapping.Project2;

import Controls.EditingCheckbox;

import UI.FormSelector;
import UI.ProjectWindowController;

import app.connection.CsvWriter;
import app.connection.Logger;
import app.dialog.Dialogs;
import app.migration.diff.DiffResult;
import app.migration.diff.FilterRule;
import app.migration.diff.FormDiffer;
import app.util.FileUtils;
import difference.report.DifferenceReport;
import difference.report.DifferenceReport.FieldMatchMethod;
import difference.report.FormDefinition;
import app.field.Form2;
import app.field.FormCache;
import app.field.FormField;
import app.ui.dialogs.MappingOptionController.MappingOption;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * FXML Controller class
 * 
 */
public class DifferenceReportController implements Initializable {

    /**
     * Controls injected by FXMLLoader from the matching FXML; they are null until initialize runs,
     * so only initialize and later calls may touch them.
     */
    @FXML private TabPane thReport;
    @FXML private Tab tabDefinition;
    @FXML private Tab tabResults;
    @FXML private TableView<FormDefinition> tblForms;
    @FXML private TableColumn<FormDefinition, String> colTargetForm;
    @FXML private TableColumn<FormDefinition, String> colSourceForm;
    @FXML private Button btnAddTargetForm;
    @FXML private Button btnAddAllFromProject;
    @FXML private Button btnRemoveSelected;
    @FXML private RadioButton optMatchID;
    @FXML private ToggleGroup grpMatchFieldOption;
    @FXML private RadioButton optMatchName;
    @FXML private CheckBox chkOptMissingSource;
    @FXML private CheckBox chkOptMissingTarget;
    @FXML private CheckBox chkOptFieldDifferences;
    @FXML private TableView<DiffResult> tblResults ;
    @FXML private TableColumn<DiffResult, String> colResultServer;
    @FXML private TableColumn<DiffResult, String> colResultType;
    @FXML private TableColumn<DiffResult, String> colResultLocation;
    @FXML private TableColumn<DiffResult, String> colResultSourceValue;
    @FXML private TableColumn<DiffResult, String> colResultTargetValue;
    @FXML private ProgressBar pbarProgress;
    @FXML private Label lblProgress;
    @FXML private Button btnLoadDefinition;
    @FXML private Button btnSaveDefinition;
    @FXML private Button btnNewDefinition;
    @FXML private Button btnFilter;
    @FXML private Button btnSaveReport;
    @FXML private Button btnExecute;
    @FXML private Button btnCancel;
    /**
     * Checkbox columns showing each FormDefinition's three include flags; initFormColumns binds
     * them straight to the entry properties, so a click writes through to the model.
     */
    @FXML private TableColumn<FormDefinition, Boolean> colMissingTgt;
    @FXML private TableColumn<FormDefinition, Boolean> colMissingSrc;
    @FXML private TableColumn<FormDefinition, Boolean> colDifferences;
    @FXML private Button btnApplyFormOptionsSelected;
    @FXML private HBox pnlApplyOptions;
    /**
     * Two checkboxes for the same view-in-project choice, kept in step by the bidirectional
     * binding made in initialize.
     */
    @FXML CheckBox chkViewInProject;
    @FXML CheckBox chkViewInProjectResults;
    @FXML private Button btnLoadResults;
    
    private static ObservableList<DiffResult> sharedRows = FXCollections.observableArrayList();
    
    private Stage ownerStage = null;
    private ProjectWindowController projectController = null;
    private Project2 project;
    
    /**
     * The latest FormDiffer, kept after executeReport returns so that Cancel and canClose can
     * still request cancellation.
     */
    private FormDiffer reportTask = null;
    
    /**
     * The definition being edited; its entry list backs tblForms, and its listener sets
     * definitionChanged. It starts in MATCH_ID field matching.
     */
    private final DifferenceReport reportDefinition = new DifferenceReport(FieldMatchMethod.MATCH_ID);
    /**
     * A list that is reused rather than replaced: applyFilters clears it and refills it in place,
     * and the results table shows it whenever a filter pass has run.
     */
    private final ObservableList<DiffResult> filteredRows = FXCollections.observableArrayList();
    /**
     * Not final, because executeReport swaps in the FormDiffer's own result list and loadResults
     * swaps in a fresh list. Code that keeps a reference to the old list stops seeing updates.
     */
    private ObservableList<DiffResult> allRows = FXCollections.observableArrayList();
    
    /**
     * True while any background job runs. It is sometimes bound (execution) and sometimes set by
     * hand (CSV load, apply), so every manual set must come after an unbind.
     */
    private final SimpleBooleanProperty running = new SimpleBooleanProperty(false);
    /**
     * Dirty flag: it turns on Save Definition and triggers the save prompts in canClose, Load and
     * New.
     */
    private final SimpleBooleanProperty definitionChanged = new SimpleBooleanProperty(false);
    /**
     * Path of the last loaded or saved definition XML; chooseDefinitionFile uses it to pick the
     * starting folder and file name.
     */
    private final SimpleStringProperty definitionPath = new SimpleStringProperty("");
    /**
     * Path of the last loaded or saved results CSV; chooseResultsFile uses only its folder.
     */
    private final SimpleStringProperty resultsPath = new SimpleStringProperty("");
    
    /**
     * True when the rows came from a CSV rather than an execution. It starts true, so Save Report
     * stays disabled until a run finishes. It also adds the stale-data warning to the completion
     * message and skips the overwrite prompt in handleExecuteAction.
     */
    private final SimpleBooleanProperty resultsFromFile = new SimpleBooleanProperty(true);
    
    /**
     * Filter rules edited by the filter dialog; matchesFilters reads only the values, so the keys
     * just identify rules for that dialog.
     */
    private final Map<String, FilterRule> filters = new HashMap<>();
    
    /**
     * Checked: pushes allRows into the project, but only if there is at least one row, so checking
     * with zero rows does nothing. Unchecked: clears the project's diffs. Both paths pass
     * promptOnComplete=true, so the user gets a completion message.
     */
    private final ChangeListener<Boolean> viewInProjectListener = (observable, oldValue, newValue) -> {
        if (newValue)  {
            if (allRows != null && allRows.size() > 0) {
                startApply(allRows, true);
            }
        } else startApply(null, true);
    };

    /**
     * Attached for one execution only. On the falling edge it unbinds running and removes itself.
     * It then marks the rows as coming from an execution and runs a filter pass; filters were
     * cleared at launch, so every result row shows.
     */
    private final ChangeListener<Boolean> runningListener = (observable, oldValue, newValue) -> {
        // Listener to task completion
        if (!newValue) {
            unbindRunning();
        }
        if (oldValue && !newValue) {
            resultsFromFile.set(false);
            applyFilters();
        } 
    };
    
    /**
     * Any change in the form selection puts the three option checkboxes back to indeterminate.
     * handleApplyFormOptionsSelectedAction skips indeterminate boxes, so a new selection is never
     * overwritten with settings chosen for the previous one.
     */
    private final InvalidationListener selectionListener = (Observable observable) -> {
        resetIndeterminate();
        chkOptFieldDifferences.setIndeterminate(true);
        chkOptMissingTarget.setIndeterminate(true);
        chkOptMissingSource.setIndeterminate(true);
    };

    /**
     * Fires on any invalidation reported by reportDefinition; this includes the bulk changes made
     * by clearEntries and load, which is why loadDefinition resets the flag afterwards.
     */
    private final InvalidationListener definitionChangedListener = (Observable observable) -> {
        definitionChanged.setValue(Boolean.TRUE);
    };

    private final ChangeListener<Boolean> resultsSyncListener =(observable, oldValue, newValue) -> {
        chkViewInProjectResults.setSelected(newValue);
        chkViewInProject.setSelected(newValue);
    };

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Hook the dirty flag to the definition first, so every later edit to the entries counts
        // as unsaved.
        reportDefinition.setListener (definitionChangedListener);
        
        // Execute needs an idle dialog and at least one entry; Bindings.isEmpty follows the entry
        // list live, so adding the first form turns the button on.
        btnExecute.disableProperty().bind(running.or(Bindings.isEmpty(reportDefinition.getEntries())));
        btnLoadDefinition.disableProperty().bind(running);
        btnNewDefinition.disableProperty().bind(running);
        btnLoadResults.disableProperty().bind(running);
        chkViewInProject.disableProperty().bind(running);
        chkViewInProjectResults.disableProperty().bind(running);
        // Remove and the apply-options panel both act on the selection, so they stay disabled
        // while no row is selected.
        btnRemoveSelected.disableProperty().bind(tblForms.getSelectionModel().selectedItemProperty().isNull());
        // Save Definition is enabled only while there are unsaved edits; saveDefinition clears the
        // flag after a successful write.
        btnSaveDefinition.disableProperty().bind(Bindings.not(definitionChanged));
        btnCancel.disableProperty().bind(Bindings.not(running));
        // Save Report is also disabled when resultsFromFile is true, which covers loaded CSVs and
        // the state before the first run.
        btnSaveReport.disableProperty().bind(running.or(resultsFromFile));
        btnFilter.disableProperty().bind(running);
        pnlApplyOptions.disableProperty().bind(tblForms.getSelectionModel().selectedItemProperty().isNull());
        // Indeterminate means "leave this flag unchanged" to the apply-options handler.
        resetIndeterminate();

        // With the bidirectional binding, a click on either checkbox toggles both. The listener
        // sits on chkViewInProject only, so one click triggers exactly one apply.
        chkViewInProjectResults.selectedProperty().bindBidirectional(chkViewInProject.selectedProperty());
        chkViewInProject.selectedProperty().addListener(viewInProjectListener);
        
        // Radio buttons to model: any toggle other than optMatchName, including a cleared
        // selection, maps to MATCH_ID.
        grpMatchFieldOption.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {
                if (newValue == optMatchName) reportDefinition.fieldMatchMethodProperty().set(FieldMatchMethod.MATCH_NAME);
                else reportDefinition.fieldMatchMethodProperty().set(FieldMatchMethod.MATCH_ID);
            }
        });

        // Model to radio buttons, so that a definition read from XML updates the buttons. The two
        // listeners do not loop, because setting a property or toggle to its current value fires
        // no change event.
        reportDefinition.fieldMatchMethodProperty().addListener(new ChangeListener<FieldMatchMethod>() {
            @Override
            public void changed(ObservableValue<? extends FieldMatchMethod> observable, FieldMatchMethod oldValue, FieldMatchMethod newValue) {
                if (newValue == FieldMatchMethod.MATCH_NAME) grpMatchFieldOption.selectToggle(optMatchName);
                else grpMatchFieldOption.selectToggle(optMatchID);
            }
        });
        
        // Listens to the selected-items list itself, so multi-select additions and removals each
        // reset the option boxes.
        tblForms.getSelectionModel().getSelectedItems().addListener(selectionListener);
        
    }
   
    /**
     * Marks all three option checkboxes as "no change" for handleApplyFormOptionsSelectedAction.
     */
    private void resetIndeterminate() {
        chkOptFieldDifferences.setIndeterminate(true);
        chkOptMissingTarget.setIndeterminate(true);
        chkOptMissingSource.setIndeterminate(true);        
    }
    
    /**
     * A non-null controller links chkViewInProject to its showMappingTabs property. JavaFX copies
     * the project window's current value into the checkbox when it binds, which fires
     * viewInProjectListener if the value differs. Passing null undoes the link to the controller
     * held so far.
     */
    public void setProjectController(final ProjectWindowController controller) {
        if (controller != null) {
            projectController = controller;
            // Keep the checkbox bidirectionally bound to the project window's mappings-visible property.
            chkViewInProject.selectedProperty().bindBidirectional(controller.showMappingTabsProperty());
        }  else if (projectController != null) {
            chkViewInProject.selectedProperty().unbindBidirectional(projectController.showMappingTabsProperty());
            projectController = null;
        }
    }
    
    /**
     * Returns false to keep the window open. The unsaved-definition prompt comes before the
     * running-task prompt, so cancelling the first prompt never reaches the second.
     */
    public boolean canClose() {
        // If there are unsaved changes, prompt to save.
        if (definitionChanged.getValue()) {
            switch (Dialogs.showYesNoCancel("Save Report Definition","Do you want to Save changes to the current Difference Report Definition?")) {
                case Dialogs.RESULT_CANCEL:  
                    return false;
                case Dialogs.RESULT_YES: 
                    boolean saved = false;
                    // saveDefinition returns false when the file chooser is dismissed; that counts
                    // as a cancel, so the window stays open.
                    try { saved = saveDefinition(); 
                    if (!saved) return false;// canceled, don't close the window.
                    } catch (Exception ex) { Dialogs.showError("Save Difference Report Definition Failed", ex.getMessage()== null ? ex.getClass().getName(): ex.getMessage()); return false; }
                    break;
                default:
                    // "No" discards the edits by clearing the dirty flag, so later checks do not
                    // prompt again.
                    definitionChanged.setValue(Boolean.FALSE);
                    break;
            }
        }
        // If the task is currently active, prompt to cancel.
        if (running.getValue()) {
            switch (Dialogs.showYesNoWarning("Difference Report is Running", "Do you want to cancel execution of the Difference Report?")) {
                case Dialogs.RESULT_YES:  
                    // cancel only sends a request. canClose returns true right away, so the window
                    // can close while the task is still winding down.
                    if (reportTask != null) reportTask.cancel();
                    break;
                default:
                    return false;
            }
        }
        return true;
    }
    
    /**
     * Sets the current project to work with.
     * 
     * @param p         The project to work with.
    */
    public void setProject(final Project2 p) {
        // Rows already stored on the project definition are appended to allRows and shown without
        // a filter pass.
        project = p;
        // Show any existing mappings in the report.
        if (p.getDefinition().getDiffs().getValue() != null) {
            allRows.addAll(p.getDefinition().getDiffs().getValue());
            showResults(allRows);
        }
        // Select all the filer/ apply checkboxes by default
        selectAllOptions();
        // The dialog starts clean whatever happened above. selectAllOptions changes only the
        // selected state, and the indeterminate flags set in initialize stay.
        definitionChanged.set(false);
        
        initFormColumns();
        initResultColumns();
    }
    
    private void selectAllOptions() {
        chkOptMissingSource.selectedProperty().set(true);
        chkOptMissingTarget.selectedProperty().set(true);
        chkOptFieldDifferences.selectedProperty().set(true);
    }
    
    @FXML
    private void handleAddTargetFormsAction(ActionEvent event) {
        try {
            // Opens the target-form selector from the target cache as a modal child, with multiple
            // selection on.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/UI/FormSelection.fxml"));
            Stage newStage = new Stage();
            Parent root = loader.load();
            FormSelector frmSelectController = loader.<FormSelector>getController();
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            frmSelectController.setStage(newStage);
            newStage.setTitle("Select Target Form(s) to Add");
            newStage.initModality(Modality.WINDOW_MODAL);  // Nothing else will get top level focus until the form selector is dismissed. 
            newStage.initOwner(ownerStage);
            frmSelectController.setContext(project, project.getTargetCache());
            frmSelectController.setUpTable();
            frmSelectController.setMultiSelect(true);
            
            // Blocks until the selector closes; getSelectedForms is read only after that.
            newStage.showAndWait();   // iterate through selector and add missing mapping elements

            List<FormDefinition> replaceList = new ArrayList<>();

            // Each chosen form becomes a same-name entry with all three flags on. If a same-name
            // entry already exists, the new entry goes to replaceList instead of being added
            // twice.
            for (Form2 form : frmSelectController.getSelectedForms()) {
                // findFormEntry matches only entries whose target and source both equal the name,
                // so an existing A→B pair does not count as a duplicate of A.
                FormDefinition duplicate = findFormEntry(form.getName());
                FormDefinition newEntry = new FormDefinition(form.getName(), form.getName(), true, true, true);

                if (duplicate == null) {
                    reportDefinition.addEntry(newEntry);
                } else {
                    replaceList.add(newEntry);
                }           
            }
            // Confirm whether to overwrite existing form entries.
            if (replaceList.size() > 0) {
                confirmReplace(replaceList, reportDefinition);
            }
            
        } catch (Exception ex) {
            // Covers FXML load failures as well as errors while adding entries.
            Dialogs.showExceptionError(project, "Failed to open Add Form Dialog", ex);
        }
    }         

    /**
     * Lists the entries that would be replaced and replaces them only on Yes. Any other answer
     * drops the new entries and keeps the existing ones.
     */
    private void confirmReplace(List<FormDefinition> replacementEntryList, DifferenceReport reportDefinition) {

        StringBuilder str = new StringBuilder(500);
        
        str.append(String.format("Definitions for the following %s in the list:\n\n", replacementEntryList.size() == 1 ? "Target [Source] Forms":"Target [Source] Forms already exist"));

        for (int i = 0; i < replacementEntryList.size(); i++) {
            str.append(replacementEntryList.get(i).targetFormProperty().getValue());
            // The source name is shown in brackets only when it differs from the target name.
            if (!replacementEntryList.get(i).isSameForm()) str.append(" [").append(replacementEntryList.get(i).sourceFormProperty().getValue()).append("]");
            str.append("\n");

            // Truncates long lists. With 10 entries, names 0–6 are printed, then at i=6 the text
            // "[3 more]..." (10-6-1) is added and the loop stops. With exactly 7 entries the
            // condition never holds, so all seven are printed.
            if (i > 5 && i < replacementEntryList.size() -1) {
                str.append("[").append(replacementEntryList.size() - i -1).append(" more]...\n");
                break;
            }
            replacementEntryList.size();
        }

        str.append("\nDo you want to replace?");

        if (Dialogs.showYesNoWarning("Replace Existing Entries Confirmation", str.toString()) == Dialogs.RESULT_YES) {
            // Replace the existing entries and check the checkboxes.
            reportDefinition.replaceEntries(replacementEntryList);
        }    
    }

    /*Attempt to add all forms based on the source/target form mappings in the project. If some of the forms have different
    source form names, get the user to select how to deal with those forms.*/
    @FXML
    private void handleAddAllFromProjectAction(ActionEvent event) {
        try {                              
            List<FormDefinition> allEntriesList = new ArrayList<>();
            List<FormDefinition> replaceList = new ArrayList<>();
            // Counts mappings whose source and target form names differ; only a non-zero count
            // triggers the option dialog.
            int diffCount = 0;
            MappingOption diffFormOption = MappingOption.SAME_NAME_SOURCE;

            for (DataMappingDefinition dmd: project.getDefinition().getDmdList()) {
                if (!dmd.getSourceForm().equals(dmd.getTargetForm())) diffCount ++;
            }

            // Ask user how to deal with differences in form names.
            if (diffCount > 0) {
                // A null option aborts the whole action before any entry is added.
                diffFormOption = chooseDifferentNameOption(diffCount);
                if (diffFormOption == null) return;
            }

            // Builds one candidate per mapping. allEntriesList.contains relies on
            // FormDefinition.equals to drop repeats, such as two mappings that both give X/X.
            for (DataMappingDefinition dmd: project.getDefinition().getDmdList()) {
                FormDefinition newEntry = null;
                // Example for mappings X→X and Y→Z: MAPPED_SOURCE gives X/X and Y/Z;
                // SAME_NAME_SOURCE gives X/X and Y/Y; any other option gives only X/X.
                switch (diffFormOption) {
                    // Differing pairs keep their mapped source, with only the last of the three
                    // include flags set.
                    case MAPPED_SOURCE: 
                        if (dmd.getSourceForm().equals(dmd.getTargetForm())) newEntry =new FormDefinition(dmd.getTargetForm(), dmd.getSourceForm(), true, true, true);
                        else newEntry =new FormDefinition(dmd.getTargetForm(), dmd.getSourceForm(), false, false, true);
                        break ;
                    // Every target is compared with the same-named source form, whatever the
                    // mapping says.
                    case SAME_NAME_SOURCE:
                        newEntry =new FormDefinition(dmd.getTargetForm(), dmd.getTargetForm(), true, true, true);
                        break;
                    // Differing pairs leave newEntry null and are skipped.
                    default: 
                        if (dmd.getSourceForm().equals(dmd.getTargetForm())) newEntry =new FormDefinition(dmd.getTargetForm(), dmd.getSourceForm(), true, true, true);   
                        break;
                }
                // Skip missing entries and entries already in the list.
                if (newEntry != null && !allEntriesList.contains(newEntry)) allEntriesList.add(newEntry);
            }
            // Process the final list
            for(FormDefinition entry : allEntriesList) {
                // Candidates already in the definition, by reportDefinition.contains, are queued
                // for the replace prompt instead of being added.
                if (reportDefinition.contains(entry)) replaceList.add(entry);
                else reportDefinition.addEntry(entry);
            }
            // Confirm whether to overwrite existing form entries.
            if (replaceList.size() > 0) {
                confirmReplace(replaceList, reportDefinition);
            }
        } catch (Exception ex) { 
            Dialogs.showExceptionError(project, "Failed to open Add Form Dialog", ex);
        }
    }
    
    @FXML
    private void handleRemoveSelectedAction(ActionEvent event) {
         // Confirm if more than one entry being removed.
        if (tblForms.getSelectionModel().getSelectedItems().size() > 1 )  {
            // A single-row removal happens without confirmation; the prompt appears only for two
            // or more rows.
            if (Dialogs.showOkCancel("Confirm Remove", String.format("%d forms are selected. Do you want to remove them?", tblForms.getSelectionModel().getSelectedItems().size())) == Dialogs.RESULT_CANCEL) {
                return;
            }
        }
        // Copies the selection first, because removing entries changes the table's selected-items
        // list during iteration.
        List<FormDefinition> removeSet = new ArrayList();
        for (FormDefinition entry: tblForms.getSelectionModel().getSelectedItems()) {
            removeSet.add(entry) ;    
        }
        reportDefinition.removeEntries(removeSet);
    }

    @FXML
    private void handleLoadDefinitionAction(ActionEvent event) {
        try {
            // check for unsaved changes
            if (definitionChanged.getValue()) {
                // Any answer other than Cancel or Yes falls through and discards the edits.
                switch (Dialogs.showYesNoCancel("Save Changes", "Do you want to save changes to the current definitions?")) {
                    case Dialogs.RESULT_CANCEL:
                        return;
                    case Dialogs.RESULT_YES:
                        try {
                            // Dismissing the save chooser aborts the load as well, so unsaved
                            // edits are never lost silently.
                            if(!saveDefinition()) return;
                        } catch (Exception ex) { 
                            Dialogs.showExceptionError(project, "Error While Saving Project", ex);
                            return; 
                        }
                        break;
                }
            }
            // Load the definition file (returns false if cancelled)
            loadDefinition();
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Error While Loading Definition", ex);
        }
    }

    @FXML
    private void handleNewDefinitionAction(ActionEvent event) {
        try {
            // check for unsaved changes
            if (definitionChanged.getValue()) {
                switch (Dialogs.showYesNoCancel("Save Changes", "Do you want to save changes to the current definitions?")) {
                    case Dialogs.RESULT_CANCEL:
                        return;
                    case Dialogs.RESULT_YES:
                        try {
                            if(!saveDefinition()) return;
                        } catch (Exception ex) { 
                            Dialogs.showExceptionError(project, "Error While Saving Project", ex);
                            return; 
                        }
                        break;
                }
            }
            // Clearing the entries may fire the change listener, so the dirty flag is reset after
            // it. Clearing the path makes the next save propose a generated file name.
            reportDefinition.clearEntries();
            definitionPath.setValue("");
            definitionChanged.setValue(false);
        }  catch (Exception ex) {
            Dialogs.showExceptionError(project, "Error While Creating New Definition", ex);
        }
    }
    
    // Load csv. Apply differences if "apply option selected"
    @FXML
    private void handleLoadResultsAction(ActionEvent event) {
        try {
            // Passes the current view-in-project choice so the completion listener knows whether
            // to push the loaded rows into the project.
            loadResults(chkViewInProject.isSelected());
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Error While Loading Results", ex);
        }
    }

    @FXML
    private void handleSaveDefinitionAction(ActionEvent event) {
        try {
            saveDefinition();
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Failure while saving Report Definition", ex);
        }
    }

    @FXML
    private void handleFilterResultsAction(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/UI/reports/difference/DifferenceReportFilter.fxml"));
            Stage newStage = new Stage();
            Parent root = loader.load();
            FilterController rptController = loader.<FilterController>getController();
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            rptController.setStage(newStage);
            newStage.setTitle("Difference Report Filter");
            newStage.initModality(Modality.WINDOW_MODAL);  // Nothing else will get top level focus until the filter dialog is dismissed. 
            newStage.initOwner(ownerStage);
            // Pass filter definitions to the dialog and get the modified version on save.
            rptController.setFilters(filters);
             // Blocks until the filter dialog closes; the dialog received the current map just
             // above.
             newStage.showAndWait();
             // Replaces the whole map rather than merging, so rules removed in the dialog
             // disappear; the rows are then filtered again.
             filters.clear();
             filters.putAll(rptController.getFilters());
             applyFilters();
        } catch (Exception ex) { 
                Dialogs.showExceptionError(project,"Failed to filter dialog", ex);
            }
    }
       
    @FXML
    private void handleSaveReportAction(ActionEvent event) {
        try {
            saveReport();
        } catch (Exception ex) { 
            Dialogs.showExceptionError(project, "Failure while saving Report", ex);
        }
    }

    @FXML
    private void handleExecuteAction(ActionEvent event) {
        try {
            // Prompts only when the current rows came from an execution. Rows loaded from a CSV
            // are replaced without asking.
            if (allRows.size() > 0 && resultsFromFile.getValue() == false) {
                if (Dialogs.showContinueCancel("Confirm Overwrite of Existing Results","Existing results will be cleared before execution.\n\nDo you want to continue?") == Dialogs.RESULT_CANCEL) {
                    return;
                }  
            }
            // Set before launch so that buildCompletionMessage leaves out the loaded-from-file
            // warning for this run.
            resultsFromFile.setValue(false);
            executeReport(chkViewInProject.isSelected());
        }   catch (Exception ex) { 
            Dialogs.showExceptionError(project, "Difference Report Execution Failed", ex);
            }
    }
        
    @FXML
    private void handleCancelAction(ActionEvent event) {
        // All three checks are needed: a click before any run, or after the task has finished,
        // does nothing and shows no message.
        if (running.getValue() && reportTask != null && reportTask.task.isRunning()) {
            reportTask.cancel();
            Dialogs.showInfo("Report Processing Cancelled", "A request has been sent to the report processing task and it will terminate shortly.");
        }
    }
    
    // Set up columns and bind to definition
    private void initFormColumns() {
        // The cell value factories return the model's own properties, so table cells and entries
        // stay in sync in both directions.
        colTargetForm.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<FormDefinition, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<FormDefinition, String> t) {
                return t.getValue().targetFormProperty();
            }
        });
        colSourceForm.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<FormDefinition, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<FormDefinition, String> t) {
                return t.getValue().sourceFormProperty();
            }
        });
        colMissingTgt.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<FormDefinition, Boolean>, ObservableValue<Boolean>>() {
            @Override
            public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<FormDefinition, Boolean> t) {
                return t.getValue().incMissingTgtProperty();
            }
        });
        colMissingTgt.setCellFactory(new Callback<TableColumn<FormDefinition, Boolean>, TableCell<FormDefinition, Boolean>>() {
            @Override
            public TableCell call(TableColumn column) {
                return new EditingCheckbox<FormDefinition, CheckBox>(tblForms, new CheckBox());
            }
        });
        colMissingSrc.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<FormDefinition, Boolean>, ObservableValue<Boolean>>() {
            @Override
            public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<FormDefinition, Boolean> t) {
                return t.getValue().incMissingSrcProperty();
            }
        });
        colMissingSrc.setCellFactory(new Callback<TableColumn<FormDefinition, Boolean>, TableCell<FormDefinition, Boolean>>() {
            @Override
            public TableCell call(TableColumn column) {
                return new EditingCheckbox<FormDefinition, CheckBox>(tblForms, new CheckBox());
            }
        });
        colDifferences.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<FormDefinition, Boolean>, ObservableValue<Boolean>>() {
            @Override
            public ObservableValue<Boolean> call(TableColumn.CellDataFeatures<FormDefinition, Boolean> t) {
                return t.getValue().incMissingDiffProperty();
            }
        });
        colDifferences.setCellFactory(new Callback<TableColumn<FormDefinition, Boolean>, TableCell<FormDefinition, Boolean>>() {
            @Override
            public TableCell call(TableColumn column) {
                return new EditingCheckbox<FormDefinition, CheckBox>(tblForms, new CheckBox());
            }
        });
        
        // Source cells get the greenText style when the entry's source differs from its target.
        colSourceForm.setCellFactory(new Callback<TableColumn<FormDefinition, String>, TableCell<FormDefinition, String>>() {
            @Override
            public TableCell<FormDefinition, String> call(TableColumn<FormDefinition, String> param) {
                return new TableCell<FormDefinition, String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        // Cells are reused for different rows, so the style is removed first;
                        // otherwise a reused cell would stay green for a same-name row.
                        getStyleClass().remove("greenText");
                        if (!empty) {
                            setText(item);
                            // The row item can be null while a cell is being reused; no style is
                            // added then.
                            if (getTableRow().getItem() != null) {
                                FormDefinition entry = getTableRow().getItem();
                                if (!Boolean.valueOf(entry.isSameForm())) getStyleClass().add("greenText");
                            } 
                        } else {
                            setText(null);
                            setTooltip(null);
                        }
                    }
                };
            }
        });
        
        // Multiple selection is what makes bulk remove and bulk apply-options possible.
        tblForms.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // The table shows the definition's live entry list, so addEntry, replaceEntries and
        // removeEntries update it directly.
        tblForms.setItems(reportDefinition.getEntries());

    }
    
    private void initResultColumns() {
        // The DiffResult getters return observable values, which serve directly as cell values.
        colResultServer.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DiffResult, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<DiffResult, String> t) {
                return t.getValue().getServer();
            }
        });
        colResultType.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DiffResult, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<DiffResult, String> t) {
                return t.getValue().getType();
            }
        });
        colResultLocation.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DiffResult, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<DiffResult, String> t) {
                return t.getValue().getLocation();
            }
        });
        colResultSourceValue.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DiffResult, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<DiffResult, String> t) {
                return t.getValue().getSourceValue();
            }
        });
        colResultTargetValue.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<DiffResult, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<DiffResult, String> t) {
                return t.getValue().getTargetValue();
            }
        });
    }

    /**
     * Swaps the list the table shows, either allRows or filteredRows; later changes to the shown
     * list appear without another call.
     */
    private void showResults (final ObservableList<DiffResult> resultList) {
        tblResults.setItems(resultList);
    }
    
    /**
     * With an empty filter map every row passes, so filteredRows becomes a full copy of allRows
     * and the table switches to that copy.
     */
    private void applyFilters() {
        filteredRows.clear();
        for (DiffResult rst: allRows) {
            if (matchesFilters(rst)) filteredRows.add(rst);
        }
        showResults(filteredRows);
    }
    
    private void executeReport(boolean viewInProject) throws Exception { 
        // A new FormDiffer is made for each run, built over the current project and definition.
        reportTask = new FormDiffer(project, reportDefinition);
        // From here until unbindRunning, running follows the task; a manual set in the meantime
        // would throw because the property is bound.
        running.bind(reportTask.running());
        // Drops any binding left by an earlier load or apply before attaching the progress bar and
        // label to this task.
        pbarProgress.progressProperty().unbind();
        lblProgress.textProperty().unbind();
        pbarProgress.progressProperty().bind(reportTask.progress());
        lblProgress.textProperty().bind(reportTask.message());
        // The task's value decides, through the completion listener, whether results are pushed
        // into or cleared from the project.
        reportTask.task.valueProperty().addListener(createCompletionListener(viewInProject));
        // Allow the task to be activated again.
        running.addListener(runningListener);
        // Each run starts unfiltered, and the table is pointed at the task's result list before
        // the task starts.
        filters.clear();
        allRows = reportTask.getResults();
        showResults(allRows);
        // Every change to the task's exception value is reported in an error dialog.
        reportTask.exception().addListener(new ChangeListener<Exception>() {

            @Override
            public void changed(ObservableValue<? extends Exception> observable, Exception oldValue, Exception ex) {
                Dialogs.showExceptionError(project, "Difference Report Execution Failed", ex);
            }
        
        });
        // Resets the cancelled flag before starting.
        reportTask.cancelledProperty().set(false);
        // Switch to display the results.
        thReport.getSelectionModel().select(tabResults);
        // Started last, once every listener and binding is in place, so no state change is missed.
        reportTask.start();
    }

    /**
     * Acts only if showInProject was true when the job launched. It compares the value by identity
     * with Boolean.TRUE and Boolean.FALSE, so a null value (a failed task) triggers nothing.
     */
    private final ChangeListener createCompletionListener(boolean showInProject) {
        return new ChangeListener() {
            @Override
            public void changed(ObservableValue observable, Object oldValue, Object newValue) {
                StringBuilder msg = new StringBuilder(200);
                // Reads allRows when the listener fires, not when it was created. The info dialog
                // opens while the apply task is still running in the background.
                if ((newValue == Boolean.TRUE) && showInProject) {
                    startApply(allRows, false);
                    Dialogs.showInfo("Execution Complete", buildCompletionMessage());
               }
               // FALSE clears the project's diffs, with a warning that nothing will be shown in
               // the project.
               if ((newValue == Boolean.FALSE) && showInProject) {
                    startApply(null, false);
                    Dialogs.showWarning("Execution did not Complete", "No differences will be shown in the project");
                } 
            }
        };
    }

    private String buildCompletionMessage() {
        StringBuilder msg = new StringBuilder(200);
        msg.append("Forms and Target Fields that are different to the corresponding Form/Field\n on the source form will be identified with the (!) icon in the Form Mapping and Field Mapping lists.");
        // The stale-data warning depends on resultsFromFile at the moment the message is built, so
        // rows loaded from a CSV get it.
        if (resultsFromFile.getValue()) {
            msg.append("\n\nWARNING: This report was loaded from file and does not nessecarily reflect \nthe current differences between the objects on the source and target server.\n" +
                               "This is particularly true if the report was generated using a \ndifferent source and target server.");
        }
        return msg.toString();
    }

    /**
     * Unbind must come first, since setting a bound property throws. The listener is then removed
     * so that later manual changes to running do not trigger runningListener.
     */
    private void unbindRunning() {
        running.unbind();
        running.set(false);
        running.removeListener(runningListener);
    }
    
    /**
     * Rules combine with AND: the first failing rule returns false, and an empty map or only
     * disabled rules returns true. Example: Server is "TARGET" and Type contains "field" passes
     * only rows that match both.
     */
    private boolean matchesFilters(final DiffResult rst) {
        boolean include = true;
        // Start with true/ short circuit if any false.
        for (FilterRule filter: filters.values()) {
            // Each rule type reads a different DiffResult column; "Value" checks both the source
            // and target values.
            switch (filter.type) {
                case "Server":
                    include = include && matchesFilter(rst.getServer().getValue(), filter);
                    break;
                case "Type":
                    include = include && matchesFilter(rst.getType().getValue(), filter);
                    break;
                case "Location":
                    include = include && matchesFilter(rst.getLocation().getValue(), filter);
                    break;
                case "Value":
                    include = include && matchesEitherValue(rst.getSourceValue().getValue(), rst.getTargetValue().getValue(), filter);
                    break;
                // Rules of an unknown type leave include unchanged, so they never exclude a row.
                default:
            }
            if (!include) return false;
        }
        return include;
    }
    
    /**
     * Case-insensitive comparison; a disabled rule or an unknown operation passes every value.
     * Example: "Missing Field" with "starts with" "miss" returns true.
     */
    private boolean matchesFilter(String value, FilterRule filter) {
        // If the filter is disabled, return true.
        if (!filter.enabled) return true;
        // Null cells are compared as an empty string, so they never cause a NullPointerException.
        if (value == null) value = "";
        switch (filter.operation) {
            case "is":
                return (value.equalsIgnoreCase(filter.filterValue));
            case "is not":
                return !(value.equalsIgnoreCase(filter.filterValue));
            case "contains":
                return (value.toLowerCase().contains(filter.filterValue.toLowerCase()));
            case "starts with":
                return (value.toLowerCase().startsWith(filter.filterValue.toLowerCase()));
            default :
                return true;
        }
    }
    
    /**
     * The positive operations pass if either value matches. "is not" passes only if neither
     * matches: with source "abc" and target "xyz", "is not abc" returns false.
     */
    private boolean matchesEitherValue(String value1, String value2, FilterRule filter) {
        // If the filter is disabled, return true.
        if (!filter.enabled) return true;
        if (value2 == null ) value2 = ""; 
        if (value1 == null ) value1 = "";
        switch (filter.operation) {
            case "is":
                return (value1.equalsIgnoreCase(filter.filterValue) || value2.equalsIgnoreCase(filter.filterValue));
            case "is not":
                return !(value1.equalsIgnoreCase(filter.filterValue)) && !(value2.equalsIgnoreCase(filter.filterValue));
            case "contains":
                return (value1.toLowerCase().contains(filter.filterValue.toLowerCase()) || value2.toLowerCase().contains(filter.filterValue.toLowerCase()));
            case "starts with":
                return (value1.toLowerCase().startsWith(filter.filterValue.toLowerCase()) || value2.toLowerCase().startsWith(filter.filterValue.toLowerCase()));
            default :
                return true;
        }
    }    
    
    @FXML
    private void handleApplyFormOptionsSelectedAction(ActionEvent event) {
        // Each option box that is not indeterminate writes its selected state to every selected
        // entry; indeterminate boxes leave that flag alone on all entries.
        for (FormDefinition entry: tblForms.getSelectionModel().getSelectedItems()) {
            if (!chkOptMissingTarget.isIndeterminate()) entry.incMissingTgtProperty().set(chkOptMissingTarget.isSelected());
            if (!chkOptMissingSource.isIndeterminate()) entry.incMissingSrcProperty().set(chkOptMissingSource.isSelected());
            if (!chkOptFieldDifferences.isIndeterminate()) entry.incMissingDiffProperty().set(chkOptFieldDifferences.isSelected());
        }
    }
    
    /**
     * Returns the option picked in a modal dialog that shows how many forms differ. On any failure
     * it logs the exception, shows an error and returns null, which makes the caller abort.
     */
    private MappingOption chooseDifferentNameOption(int formCount) {
          // Open the dialog.
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/UI/reports/difference/SelectDifferentSourceFormOptionDialog.fxml"));
            Stage newStage = new Stage();
            Parent root = loader.load();
            MappingOptionController dlgController = loader.<MappingOptionController>getController();
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            dlgController.setStage(newStage);
            newStage.setTitle("Different Form Names Detected");
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(ownerStage);
            dlgController.showFormCount(formCount);
            newStage.showAndWait();
            return dlgController.getSelected();
        } catch (Exception ex) {
            project.getLogger().logError(ex);
            Dialogs.showExceptionError(project,"Failed to open dialog", ex);
            return null;
        }
    }
    
    /**
     * Finds the first entry whose target and source both equal frm, or returns null. A search for
     * "A" ignores an "A"/"B" entry.
     */
    private FormDefinition findFormEntry(String frm) {
        for (FormDefinition entry: reportDefinition.getEntries()) {
            if (entry.targetFormProperty().getValue().equals(frm) && entry.sourceFormProperty().getValue().equals(frm)) return entry;
        }
        return null;
    }
    
    // Return true if a definition is loaded.
    private boolean loadDefinition() throws Exception {
        // A dismissed chooser returns false and leaves the current definition untouched.
        File file = chooseDefinitionFile(false);
        if (file == null) return false;
        // Entries are cleared before reading, so a parse failure leaves an empty definition; the
        // exception goes up to handleLoadDefinitionAction.
        reportDefinition.clearEntries();
        // Clearing may fire the change listener, so the flag is reset here and again after the
        // load.
        definitionChanged.setValue(false);
        if (readDefinition(file.toString())) {
            definitionChanged.setValue(false);
            return true;
        } 
        return false;
    }
    
    /**
     * Returns false without side effects if the file does not exist. Otherwise the definition
     * reads itself from the parsed DOM, and the path is remembered for the next chooser.
     */
    private boolean readDefinition(final String filePath) throws Exception {
        File xmlFile = new File(filePath);
        if (!xmlFile.exists()) return false;
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Reject DOCTYPE declarations so external entities are never resolved.
        dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(xmlFile);
        // Normalizing merges adjacent text nodes, so text content is read as one node.
        doc.getDocumentElement().normalize();
        reportDefinition.load(doc);
        definitionPath.setValue(xmlFile.toString());
        return true;
    }
    
    /**
     * Runs on the CSV load task's background thread. Returns false if the file is missing,
     * otherwise appends one row per record to resultList. The column order matches the header
     * written by saveReport.
     */
    private boolean loadResultsCsv(ObservableList<DiffResult> resultList, final String filePath) throws Exception{
        File csvFile = new File(filePath);
        if (!csvFile.exists()) return false;
        // The finally block below closes the reader whether parsing succeeds or throws.
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        try {
            String[] values;
            // Discard the header
            values = CsvWriter.parseCsvLine(reader, 8);
            // Form and field lookups use the project's caches, so related forms resolve only if
            // they exist in the current source and target caches.
            FormCache srcCache = project.getSourceCache();
            FormCache tgtCache = project.getTargetCache();
            // parseCsvLine returns null at end of input, which ends the loop; each record is read
            // as eight columns.
            while ((values = CsvWriter.parseCsvLine(reader,8)) != null) {
                // The first five columns go to the DiffResult constructor; columns 5–7 name the
                // related target form, source form and field.
                DiffResult newRow = new DiffResult(values[0],values[1],values[2],values[3],values[4]);
                //  Check for field within target form or source form (if missing field)
                Form2 tgtForm = values[5] == null ? null: tgtCache.getForm(values[5]);
                // An empty related-form column leaves that form null, and the field lookup below
                // is then skipped.
                Form2 srcForm = values[6] == null ? null: srcCache.getForm(values[6]) ;
                FormField fld = null;
                // for missing fields, use the source field
                if (newRow.getServer().getValue().equals("TARGET") && newRow.getType().getValue().equals("Missing Field")) {
                    // Get source field if possible
                    if (values[6] != null && srcForm != null) fld = srcForm.getField(values[7]);
                } else {
                    // For every row except a TARGET "Missing Field" row, the field comes from the
                    // target form. The target form does not have a missing field, so those rows
                    // look it up on the source form instead.
                    if (values[6] != null && tgtForm != null) fld = tgtForm.getField(values[7]);
                }
                // Attaches the resolved forms and field to the row; any of them may be null.
                newRow.setContext(tgtForm,srcForm, fld);
                resultList.add(newRow);
            }
            // Recorded only after the whole file parses, so chooseResultsFile later opens in this
            // file's folder.
            resultsPath.setValue(csvFile.toString());
        } catch (Exception ex) {
            throw ex;
        } finally {
            reader.close();
        }
        return true;
    }
    
    private boolean loadResults(boolean viewInProject) throws Exception {    
        // Open file
        try {
            // A dismissed chooser returns false before any state changes.
            File file = chooseResultsFile(false);
            if (file == null) return false;
            // A fresh list replaces allRows, so a list still held by an earlier task no longer
            // feeds the table.
            allRows = FXCollections.observableArrayList();
            filteredRows.clear();
            showResults(allRows);
            // Load asynchronously.
            startLoadResults(allRows, viewInProject, file.toString());
        } catch (Exception ex) { 
            Dialogs.showError("Failed to Load Report", ex.getMessage()); 
            return false;
        }
            // True means the load was started, not finished; load errors surface through the
            // task's exception listener.
            return true;
   }
            
 /// Return true unless cancelled.
    private boolean saveDefinition() throws Exception {
        // Always asks for a target file in save mode, starting from the remembered definition
        // path; a dismissed chooser returns false, which callers treat as a cancel.
        File xmlFile = new File(definitionPath.getValue());
        xmlFile = chooseDefinitionFile(true);
        if (xmlFile == null) return false;
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.newDocument();
        // The definition writes its own content into the empty DOM document.
        reportDefinition.toXml(doc);
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        DOMSource source = new DOMSource(doc);
        // createNewFile does nothing if the file already exists; the transform below overwrites
        // the content either way.
        xmlFile.createNewFile();
        StreamResult result = new StreamResult(xmlFile);
        transformer.transform(source, result);
        // The flag is cleared only after a successful transform, so a failed write keeps the edits
        // marked unsaved.
        definitionChanged.setValue(false);
        project.getLogger().logFormat(Logger.Level.INFO, "Report Definition Saved.\n [%s]", xmlFile.toString());
        definitionPath.setValue(xmlFile.toString());
        // The project store is saved after every successful definition save.
        project.saveStore();
        return true;

    }
    
    /**
     * Returns false if the user cancels the content prompt or dismisses the chooser. Otherwise it
     * writes an eight-column CSV, with a header, of either all rows or the filtered rows.
     */
    private boolean saveReport() throws Exception {
        boolean applyFilter;
        
        // The content prompt appears only when a filter hides rows. Example: 100 rows with 12
        // shown; Yes writes 12, No writes 100, Cancel stops before the chooser opens.
        if (allRows.size() != tblResults.getItems().size()) {
            switch (Dialogs.showYesNoCancel("Confirm Report Content","Do you want to apply the current filter to the content of the saved report?")) {
                case Dialogs.RESULT_NO:
                    applyFilter = false;
                    break;
                case Dialogs.RESULT_YES:
                    applyFilter = true;
                    break;
                default:
                    return false;
            }
        } else {
            applyFilter = false;
        }
            
        File rptFile = chooseResultsFile(true);
        List<DiffResult> resultList;
        
        if (applyFilter) {
            resultList = tblResults.getItems();
        } else resultList = allRows;
            
        if (rptFile == null) return false;
        CsvWriter report = new CsvWriter(rptFile.getPath(), false, false);
        // The header order is the column order that loadResultsCsv expects when reading the file
        // back.
        report.writeRow(new String[]{"Server", "Type","Location Description","Target Value","Source Value","Related Target Form","Related Source Form","Related Field"});
        for(DiffResult row: resultList) {
            // A row with no related field writes a null cell in the last column.
            report.writeRow(new String[]{row.getServer().getValue(),row.getType().getValue(), row.getLocation().getValue(), row.getTargetValue().getValue(), row.getSourceValue().getValue(), row.getTargetName(),row.getSourceName(), row.getField() == null ? null : row.getField().getName()});
        }
        resultsPath.setValue(rptFile.toString());
        report.closeWriter();
        Dialogs.showInfo("Report Saved", String.format("Location: %s", rptFile));
        return true;
    }
    
    /**
     * Starting folder: the folder of the remembered file if it exists, otherwise the project's
     * last difference-report folder, otherwise a Definitions subfolder under the reports folder.
     * The remembered file's name is proposed even if that file is gone; without a remembered path
     * a unique generated name is used. Returns null when the chooser is dismissed.
     */
    private File chooseDefinitionFile(boolean openAsSave){
        FileChooser fc = new FileChooser();
        fc.setTitle(String.format("%s Report Definition", (openAsSave ?  "Save":"Load")));
        File file = null;
        String fileName = "";
        String filePathStr = definitionPath.getValue();
        file = new File(filePathStr);
        fileName = file.getName();
        File folder;
        if (file.exists()) {
            folder = file.getParentFile();
        }  else {
            // File not found. Try the last used directory
            file = new File(project.getStore().getLastDiffReportFolder());
            if (file.exists()) {
                folder = file;  
            }
            else {
                // Use the history directory.
                folder = new File(String.format("%s%s%s%s%s",project.getReportsFolder(),File.separator, "Definitions",File.separator, "Difference Report Definitions"));
            }
        }  
        if (fileName.isEmpty()) fileName = FileUtils.uniqueFileName(folder, "Difference Definition", "xml");
        // The folder is created if missing, so the chooser always opens in an existing directory.
        if (!folder.isDirectory()) folder.mkdirs();
        fc.setInitialDirectory(folder);
        fc.setInitialFileName(fileName);

        // Set extension filter
        fc.getExtensionFilters().add(new ExtensionFilter("XML Files", "*.xml"));
        fc.getExtensionFilters().add(new ExtensionFilter("All Files","*.*"));

        // Show save or open file dialog
        File f = (openAsSave ? fc.showSaveDialog(ownerStage) : fc.showOpenDialog(ownerStage));
        return f;
    }
    
    /**
     * Uses the same folder fallback as chooseDefinitionFile, with a "Difference Reports" folder as
     * the last choice, but always proposes a fresh unique CSV name.
     */
    private File chooseResultsFile(boolean openAsSave){
        FileChooser fc = new FileChooser();
        fc.setTitle(String.format("%s Report Results", (openAsSave ?  "Save":"Load")));
        File file = null;
        String filePathStr = resultsPath.getValue();
        file = new File(filePathStr);
        File folder;
        if (file.exists()) {
            folder = file.getParentFile();
        }  else {
            // File not found. Try the last used directory
            file = new File(project.getStore().getLastDiffReportFolder());
            if (file.exists()) {
                folder = file;  
            }
            else {
                // Use the history directory.
                folder = new File(String.format("%s%s%s",project.getReportsFolder(),File.separator, "Difference Reports"));
            }
        }  
        String fileName = FileUtils.uniqueFileName(folder, "Difference Report", "csv"); 
        if (!folder.isDirectory()) folder.mkdirs();
        fc.setInitialDirectory(folder);
        fc.setInitialFileName(fileName);

        // Set extension filter
        fc.getExtensionFilters().add(new ExtensionFilter("XML Files", "*.csv"));
        fc.getExtensionFilters().add(new ExtensionFilter("All Files","*.*"));

        // Show save or open file dialog
        File f = (openAsSave ? fc.showSaveDialog(ownerStage) : fc.showOpenDialog(ownerStage));
        return f;
    }
    
    // Returns a task that will load the current csv file.
    private Task createCsvLoadTask(ObservableList<DiffResult> resultList, final String filePath) {
        // The task clears the project's current diffs before parsing. It returns TRUE even when
        // the file was missing and no rows were read; an exception leaves the value null, so the
        // completion listener does nothing.
        Task t =  new Task() {
                @Override
                protected Object call() throws Exception {
                    project.getDefinition().clearDiffs();
                    ObservableList<DiffResult> rows = FXCollections.observableArrayList();
                    // Rows are parsed into a private list off the FX thread. runLater runs posted
                    // actions in order, and this one is posted before the task's success state and
                    // value, so the rows reach resultList before the finish listeners run.
                    loadResultsCsv(rows, filePath);
                    // the table shows resultList: it takes the rows on the UI thread
                    Platform.runLater(() -> resultList.addAll(rows));
                    return Boolean.TRUE;
                }
        };
        return t;
    }

    // Returns a task that will apply differences to the project.
    private Task createApplyTask(ObservableList<DiffResult> resultList) {
        // Clears the project's diffs, then stores resultList unless it is null. The TRUE or FALSE
        // result tells startApply's listener whether diffs are now visible.
        Task t =  new Task() {
                @Override
                protected Object call() throws Exception {
                    project.getDefinition().clearDiffs();
                    if (resultList != null) {
                        project.getDefinition().setDiffs(resultList);
                        return Boolean.TRUE;
                    } 
                    return Boolean.FALSE;
                }
        };
        return t;
    }
        
    /**
     * running is unbound here because this path sets it by hand. The task runs on a daemon thread,
     * so it does not keep the application alive on exit.
     */
    private void startLoadResults(final ObservableList<DiffResult> resultList, final boolean viewInProject, final String filePath) {
        Task t = createCsvLoadTask(resultList, filePath);
        // Unbind texts and progress from any previous task.
        pbarProgress.progressProperty().unbind();
        lblProgress.textProperty().unbind();
        running.unbind();
        // Display dialog when completed.
        t.valueProperty().addListener(createCompletionListener(viewInProject));
        // On start: the bar shows indeterminate progress (-1), the rows are marked as loaded from
        // file, and a filter pass shows the still-empty list. On finish: filters are cleared and
        // applied again so all loaded rows show.
        t.runningProperty().addListener((observable, oldValue, newValue) -> {
            pbarProgress.progressProperty().setValue(newValue ? -1:1);
            lblProgress.setText(newValue ?  "Loading Results..." : "Processing Complete");
            running.setValue(newValue);
            if (newValue) {
                resultsFromFile.set(true);
                applyFilters();
            }
            if (oldValue && !newValue) {
                filters.clear();
                applyFilters();
            }
        });
        
        // Only non-null exceptions are reported.
        t.exceptionProperty().addListener(new ChangeListener<Throwable>() {

            @Override
            public void changed(ObservableValue<? extends Throwable> observable, Throwable oldValue, Throwable newValue) {
                if (newValue != null) Dialogs.showExceptionError(project,"Load Results Failed", newValue);
            }
        
        });
        
        Thread th = new Thread(t);
        th.setDaemon(true);
        th.start();
    }
    
    /**
     * Runs createApplyTask on a daemon thread. When it finishes, it can announce the result and
     * tells the project window whether mappings should now be visible.
     */
    private void startApply(ObservableList<DiffResult> resultList, final boolean promptOnComplete) {
        Task t = createApplyTask(resultList);
        // Unbind texts and progress from any previous task.
        pbarProgress.progressProperty().unbind();
        lblProgress.textProperty().unbind();

        t.runningProperty().addListener((observable, oldValue, newValue) -> {
            pbarProgress.progressProperty().setValue(newValue ? -1:1);
            lblProgress.setText(newValue ? "Applying Differences to Project..." : "Processing Complete");

            // Unbind before each set, because an execution may have left running bound and setting
            // a bound property throws.
            running.unbind();
            running.setValue(newValue);
            // Acts only on the running-to-stopped edge, after the task's value is available.
            if (oldValue && !newValue) {
                // Example: unchecking view-in-project calls startApply(null, true); the task
                // returns FALSE, so the user sees the "no longer visible" message and the project
                // window hides mappings.
                if (promptOnComplete) {
                    // TRUE = loading, false = resetting display to empty.
                    if (t.getValue() == Boolean.TRUE) Dialogs.showInfo("Action Complete", buildCompletionMessage());
                    else if (t.getValue() == Boolean.FALSE) Dialogs.showInfo("Action Complete", "The current difference results are no longer visible in the project.");
                }
                // A failed task has a null value, so the instanceof check skips the visibility
                // update.
                if (projectController != null && t.getValue() instanceof Boolean) {
                    // TRUE = loading, false = resetting display to empty.
                    projectController.setMappingsVisible (((Boolean)t.getValue()).booleanValue());
                }
            }
        });

        t.exceptionProperty().addListener(new ChangeListener<Throwable>() {

            @Override
            public void changed(ObservableValue<? extends Throwable> observable, Throwable oldValue, Throwable newValue) {
                if (newValue != null) Dialogs.showExceptionError(project,"Apply Differences to Project Failed", newValue);
            }
        
        });
        
        // Standard task startup
        Thread th = new Thread(t);
        th.setDaemon(true);
        th.start();
    }
}
