/*
 * Edits one lookup field mapping through a form of combo boxes and a text field. loadMapping
 * copies the stored LookupMapping into the controls. Listeners on those controls recompute a
 * shared dirty flag by comparing them with the stored mapping, and that flag enables Apply and
 * Revert. Choosing a lookup query reloads the lookup-field list from the target or source cache,
 * binds the info labels to that query, and moves this controller's observer registration to it.
 * Apply validates a temporary mapping built from the controls before writing values back into the
 * stored mapping and adding it to the definition.
 */
package UI;

import Controls.FieldsComboBox;

import app.dialog.Dialogs;
import app.field.FormField;
import app.mapping.FieldMapping;
import app.mapping.FieldMappingsDefinition;
import app.mapping.LookupMapping;
import app.mapping.LookupQuery;
import app.mapping.Project2;
import app.util.AppConstants;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

/**
 * FXML Controller class
 */
public class LookupMappingController extends MappingEditorBase implements Initializable {

    @FXML
    private AnchorPane paneMain;
    @FXML
    private VBox paneLookupMapping;
    @FXML
    private Button btnValidate;
    @FXML
    private Button btnRevert;
    @FXML
    private Button btnApply;
    
    @FXML
    private Label lblTitle;
    @FXML
    private Label lblLoading;
    @FXML
    private ProgressBar pBarLoading;
    
    @FXML
    private Label lblLookupQuery;
    @FXML
    private ComboBox<LookupQuery> cboLookupQuery;
    @FXML
    private Label lblLookupField;
    @FXML
    private FieldsComboBox cboLookupField;
    
    @FXML
    private Label lblQuerySource;
    @FXML
    private Label lblQueryForm;
    @FXML
    private Label lblQueryString;
    
    @FXML
    private ComboBox<String> cboNoMatchAction;
    @FXML
    private ComboBox<String> cboMultiMatchAction;
    @FXML
    private TextField txtDefault;
    @FXML Label lblDefault;

    /**
     * The mapping being edited; hasChanges compares the controls against it and applyChanges
     * writes into it, so edits stay in the controls until Apply.
     */
    private LookupMapping currentMapping;
    
    /**
     * True while any control differs from currentMapping; Apply and Revert are bound to its
     * negation in initialize.
     */
    public final SimpleBooleanProperty dirty = new SimpleBooleanProperty();
    
    /**
     * Shared by every editable control, so each edit reruns the full hasChanges comparison instead
     * of just setting the flag; editing a value back to its stored value clears dirty again.
     */
    private final ChangeListener<Object> dirtyListener = new ChangeListener<Object>() {
        @Override
        public void changed(ObservableValue observable, Object oldValue, Object newValue) {
        
            dirty.setValue(hasChanges());
        }
    };
    
    public final ChangeListener<LookupQuery> lookupQueryListener = new ChangeListener<LookupQuery>() {
        // Clearing the query empties the field list and unbinds the labels before nulling them,
        // since a bound property cannot be set directly. Otherwise the field list is reloaded, and
        // its selection cleared, only when there was no previous query or the lookup type or form
        // differs (forms compared with AppConstants.equalsOrEmpty), so switching between queries
        // with the same type and form keeps the loaded fields.
        public void onLookupQueryChanged(ObservableValue<? extends LookupQuery> observable, LookupQuery oldValue, LookupQuery newValue) {
            updateObserver(oldValue, newValue);
            if (newValue == null) {
                cboLookupField.setItems(null);
                cboLookupField.setValue(null);
                
                lblQuerySource.textProperty().unbind();
                lblQueryForm.textProperty().unbind();
                lblQueryString.textProperty().unbind();
                lblQuerySource.textProperty().setValue(null);
                lblQueryForm.textProperty().setValue(null);
                lblQueryString.textProperty().setValue(null);
            } 
            else {
                if (oldValue == null || oldValue.getLookupType() != newValue.getLookupType() || !AppConstants.equalsOrEmpty(oldValue.getForm(), newValue.getForm())) {
                    populateLookupFields(newValue.getLookupType(), newValue.getForm());
                    cboLookupField.setValue(null);
                }

                // Binding keeps the labels in step with later changes to the selected query's
                // type, form and query text.
                lblQuerySource.textProperty().bind(newValue.lookupTypeProperty());
                lblQueryForm.textProperty().bind(newValue.formProperty());
                lblQueryString.textProperty().bind(newValue.queryProperty());
            }
        }

        @Override
        public void changed(ObservableValue<? extends LookupQuery> observable, LookupQuery oldValue, LookupQuery newValue) {
            onLookupQueryChanged(observable, oldValue, newValue);
        }
    };
    
    ChangeListener<Number> queryTypeListener = new ChangeListener<Number>() {
        public void onQueryTypeChanged(ObservableValue observable, Number oldValue, Number newValue) {
            // The status number comes from the field-list loader; the field combo is enabled only
            // for 2 or -1 and disabled for any other value. -1 is also the value
            // updateLoadingState reports as a load failure.
            cboLookupField.disableProperty().set(newValue.intValue() != 2 && newValue.intValue() != -1);
            updateLoadingState();
        }

        @Override
        public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
            onQueryTypeChanged(observable, oldValue, newValue);
        }
    };
    
    ChangeListener<String> actionListener = new ChangeListener<String>() {
        public void onActionChanged(ObservableValue observable, String oldValue, String newValue) {
            // The default box is disabled only when neither action combo shows its Set_Default
            // text, with null counting as not Set_Default; for example, no-match set to
            // Set_Default with any multi-match value leaves it enabled.
            txtDefault.disableProperty().set((cboNoMatchAction.getValue() == null || !cboNoMatchAction.getValue().equals(LookupQuery.noMatchActionToString(LookupQuery.NoMatchAction.Set_Default)))
                && (cboMultiMatchAction.getValue() == null || !cboMultiMatchAction.getValue().equals(LookupQuery.multiMatchActionToString(LookupQuery.MultiMatchAction.Set_Default))));
        }

        @Override
        public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            onActionChanged(observable, oldValue, newValue);
        }
    };
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The loading label follows the progress bar, so updateLoadingState only has to toggle
        // pBarLoading.
        lblLoading.visibleProperty().bind(pBarLoading.visibleProperty());
        pBarLoading.setVisible(false);
        
        // The query combo feeds both the dirty check and the field-list reload in
        // lookupQueryListener.
        cboLookupQuery.valueProperty().addListener(dirtyListener);
        cboLookupQuery.valueProperty().addListener(lookupQueryListener);
        // Lookup-field edits are picked up from the editor text, while hasChanges compares the
        // combo's value.
        cboLookupField.getEditor().textProperty().addListener(dirtyListener);
        cboNoMatchAction.valueProperty().addListener(dirtyListener);
        cboMultiMatchAction.valueProperty().addListener(dirtyListener);
        cboNoMatchAction.valueProperty().addListener(actionListener);
        cboMultiMatchAction.valueProperty().addListener(actionListener);
        txtDefault.textProperty().addListener(dirtyListener);
        
        // The default label tracks the text box's disabled state from actionListener.
        lblDefault.disableProperty().bind(txtDefault.disableProperty());
        btnApply.disableProperty().bind(Bindings.not(dirty));
        btnRevert.disableProperty().bind(Bindings.not(dirty));
    }    
    
    
    @FXML
    private void handleValidateAction(ActionEvent event) {
        try {
            // validate shows its own dialog for invalid input, so only success needs a message
            // here.
            if (validate()) {
                Dialogs.showInfo("Validation Success", "The Lookup Mapping is Valid");
            }
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Unexpected Error", ex);
        }
    }
    
    @FXML
    private void handleRevertAction(ActionEvent event) {
        try {
            // Reloading from currentMapping and the current definition resets every control and
            // clears dirty; the project is unchanged, so the shortcut is not bound again.
            loadMapping(project, mapping, currentMapping);
        }
        catch (Exception ex) {
            Dialogs.showExceptionError(project, "Failed to Revert Changes to Lookup Mapping", ex);
        }    
    }
    
    @FXML
    private void handleApplyAction(ActionEvent event) {
        try {
            // applyChanges runs only when validation reports no errors; its false result, when no
            // query or field is selected, is ignored here.
            if (validate()) {
                this.applyChanges();
            }
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Unexpected Error", ex);
        }
    }
    
    @Override
    public void loadMapping(Project2 newProject, FieldMappingsDefinition fmd, FieldMapping fm) throws Exception {
        // bindShortcut is called only when a different project arrives, so repeated loads for the
        // same project do not repeat it.
        if (newProject != project) {
            project = newProject; 
            this.bindShortcut(btnApply.getScene(), btnApply, paneLookupMapping, KeyCode.A);
        }
        
        // The cast throws ClassCastException to the caller if fm is not a LookupMapping.
        currentMapping = (LookupMapping)fm;
        mapping = fmd;

        cboLookupQuery.setItems(fmd.getFormDefinition().getLookupQueries());
        // Setting the query fires lookupQueryListener, which may reload fields and clear the field
        // selection, so the stored field name is written into the editor after it.
        cboLookupQuery.setValue(fmd.getFormDefinition().getLookupQuery(currentMapping.getQueryId()));
        cboLookupField.getEditor().setText(currentMapping.getValueField());
        cboNoMatchAction.setValue(LookupQuery.noMatchActionToString(currentMapping.getNoMatchAction()));
        cboMultiMatchAction.setValue(LookupQuery.multiMatchActionToString(currentMapping.getMultiMatchAction()));
        txtDefault.setText(currentMapping.getDefaultValue());
        // The setters above fire dirtyListener while the controls only partly match the mapping;
        // resetting here clears that partial state.
        dirty.setValue(false);
        
        FormField field = newProject.getTargetCache().getField(fmd.getTargetForm(), fm.getTargetField());
        // A field missing from the target cache allows both options; a field the target server
        // reports as unique allows neither. The two flags are computed the same way.
        boolean allowDefault = field == null || !newProject.getTargetServer().isUniqueField(field);
        boolean allowConcatenate = field == null || !newProject.getTargetServer().isUniqueField(field);
       
        // Option lists are replaced after the values are set, so the visible choices follow the
        // current target field.
        cboNoMatchAction.setItems(FXCollections.observableList(LookupQuery.noMatchActionOptions(allowDefault)));
        cboMultiMatchAction.setItems(FXCollections.observableList(LookupQuery.multiMatchActionOptions(allowDefault, allowConcatenate)));
    }
    
    @Override
    public boolean applyChanges() {
        // Nothing is written when the query or field has no selected value; a field name only
        // typed into the editor counts as unselected.
        if (cboLookupQuery.getValue() == null || cboLookupField.getValue() == null) {
            return false;
        }
        else {
            currentMapping.setQueryId(cboLookupQuery.getValue().getIdentifier());
            currentMapping.setValueField(cboLookupField.getValue().getName());
            currentMapping.setNoMatchAction(LookupQuery.noMatchActionFromString(cboNoMatchAction.getValue()));
            currentMapping.setMultiMatchAction(LookupQuery.multiMatchActionFromString(cboMultiMatchAction.getValue()));
            currentMapping.setDefaultValue(txtDefault.getText());
        
            // The stored mapping is updated in place, added to the definition, and the form is
            // marked clean.
            mapping.addMapping(currentMapping);
            dirty.setValue(false);
            return true;
        }
    }
    
    @Override
    public FieldMapping getMapping() {
        return currentMapping;
    }
    
    @Override
    public Node getEditorNode() {
        return cboLookupQuery;
    }
    
    @Override
    public boolean hasChanges() {
        
         // Each clause compares one control with its stored value, a null control matching only a
         // null stored value; for example, an empty query combo against stored id "Q1" reports a
         // change. The default text uses AppConstants.equalsOrEmpty.
         return (cboLookupQuery.getValue() == null ? currentMapping.getQueryId() != null : !cboLookupQuery.getValue().getIdentifier().equals(currentMapping.getQueryId()))
            || (cboLookupField.getValue() == null ? currentMapping.getValueField() != null : !cboLookupField.getValue().getName().equals(currentMapping.getValueField()))
            || (cboMultiMatchAction.getValue() == null ? currentMapping.getMultiMatchAction() != null : !LookupQuery.multiMatchActionFromString(cboMultiMatchAction.getValue()).equals(currentMapping.getMultiMatchAction()))
            || (cboNoMatchAction.getValue() == null ? currentMapping.getNoMatchAction() != null : !LookupQuery.noMatchActionFromString(cboNoMatchAction.getValue()).equals(currentMapping.getNoMatchAction()))
            || !AppConstants.equalsOrEmpty(txtDefault.getText(), currentMapping.getDefaultValue());
    }
    
    private void populateLookupFields(String type, String searchForm) {
        try {
            // Any type other than "Target", including "Source", loads from the source cache; load
            // failures, including a null type, are shown in a dialog rather than thrown.
            switch (type) {
                case "Target":
                    cboLookupField.loadFields(project.getTargetCache(), searchForm, null, queryTypeListener);
                    break;
                case "Source":
                default:
                    cboLookupField.loadFields(project.getSourceCache(), searchForm, null, queryTypeListener);
                    break;
            }
        }
        catch (Exception ex) {
            Dialogs.showExceptionError(project, "Failure Populating Lookup Field List", ex);
        }
    }

    /**
     * Shows the loading indicator and cursor, and reports field list failures once loading has finished.
     */
    void updateLoadingState() {
        
        // Loading state comes from the field combo's isFinished, so errors are only gathered after
        // it finishes.
        boolean loading = !cboLookupField.isFinished();
        pBarLoading.visibleProperty().set(loading);
        
        if (loading) {
            ownerStage.getScene().setCursor(Cursor.WAIT);
        }
        else {
            ownerStage.getScene().setCursor(Cursor.DEFAULT);
        }
        
        if (!loading)
        {
            // Only the field list is checked, so errorCount ends at 0 or 1, giving the title "1
            // Failure while initialising lists".
            StringBuilder errors = new StringBuilder();
            int errorCount = 0;
            
            if (cboLookupField.statusProperty().get() == -1) {
                errors.append(String.format("Failed to Load Lookup Field List.\n%s", cboLookupField.messageProperty().get()));
                errorCount++;
            }
            
            if (errorCount > 0) {
                Dialogs.showLoggedError(project, String.format("%d Failure%s while initialising lists", errorCount, errorCount == 1 ? "" : "s"), errors.toString());
            }
        }
        
    }
    
    private boolean validate() {

        int errorCount;
           
        // A throwaway mapping is validated so the stored one stays untouched; combos without a
        // selected value fall back to their editor text, so typed names are validated too.
        LookupMapping lookupMapping = new LookupMapping(mapping, currentMapping.getTargetField(), currentMapping.getTargetType(),
            (cboLookupQuery.getValue() == null ? cboLookupQuery.getEditor().getText() : cboLookupQuery.getValue().getIdentifier()),
            (cboLookupField.getValue() == null ? cboLookupField.getEditor().getText() : cboLookupField.getValue().getName()),
            cboNoMatchAction.getValue(), cboMultiMatchAction.getValue(),
            txtDefault.getText() == null ? null : txtDefault.getText());

        try {
            StringBuilder messages = new StringBuilder();

            // validateAndReport appends messages to the builder and returns how many errors it
            // found.
            errorCount = lookupMapping.validateAndReport(messages, project, mapping);

            // Display errors, if any
            if (errorCount > 0) {
                Dialogs.showError("Lookup Mapping is Invalid", messages.toString());
            }
        }
        catch (Exception ex) {
            Dialogs.showExceptionError(project, "Error while Performing Validation", ex);
            // An exception during validation counts as invalid, so Apply does nothing.
            return false;
        }
        return errorCount == 0;
    }

    /*
    ===========================================================
        Release
    ===========================================================
    */

    @Override
    public synchronized void release() {
        // Releases only what the base class holds.
        super.release();
    }

    /*
     ===========================================================
        Private Methods
     ===========================================================
     */

    private void updateObserver(LookupQuery oldValue, LookupQuery newValue) {
        // The observer moves from the old query to the new one, so only the selected query
        // notifies this controller.
        if (oldValue != null) {
            oldValue.deleteObserver(this);
        }

        if (newValue != null) {
            newValue.addObserver(this);
        }
    }

    /*
     ===========================================================
        Properties
     ===========================================================
     */

    @Override
    public double getPreferredHeight() {
        // A fixed height, whatever the loaded content.
        return 238;
    }
}
