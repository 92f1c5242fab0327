/*
 * Edits the lookup queries held by a DataMappingDefinition: a table lists the model's queries, and
 * selecting a row copies its values into the editor controls through loadQuery. Any edit to those
 * controls sets a dirty flag, which enables Apply and Revert. Moving to another row or starting a
 * new query while dirty asks whether to apply, discard or cancel. Applying builds a fresh
 * LookupQuery from the controls, validates it, warns about references, then adds it to the model
 * or replaces the stored one, and reloads the editor. setDataModel must be called after FXML
 * initialization, because the table, the blank query and the type list all depend on the model.
 */
package UI;

import Controls.FormsComboBox;
import app.connection.LogEntry;
import app.dialog.Dialogs;
import app.dialog2.DialogHelper;
import app.field.Form2;
import app.mapping.ChangeEvent;
import app.mapping.DataMappingDefinition;
import app.mapping.FieldMapping;
import app.mapping.LookupQuery;
import app.mapping.ProjectReference;
import app.util.AppConstants;
import expression.Expression;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * Observes the LookupQuery being shown so that model updates can refresh the controls, and uses
 * Initializable for the FXML listener wiring.
 */
public class QueryEditorController implements Observer, Initializable {

    /**
     * The query whose values are in the controls; only loadQuery assigns it, and it assigns a
     * non-null value each time, so after setDataModel it holds either a stored query or a blank
     * one that is not in the model list.
     */
    private LookupQuery currentQuery = null;
    /**
     * The last form seen by searchFormListener, so picking the same form again does not regenerate
     * the identifier.
     */
    private Form2 previousSearchForm;
    /**
     * True while the controls hold values that have not been applied; Apply and Revert are bound
     * to it.
     */
    private BooleanProperty dirtyProperty = new SimpleBooleanProperty();
    private DataMappingDefinition dataModel;
    private Stage stage;
    
    @FXML private AnchorPane paneMain;
    @FXML private TableView<LookupQuery> tblQueries;
    @FXML private TableColumn<LookupQuery, String> colIdentifier;
    @FXML private TableColumn<LookupQuery, String> colType;
    @FXML private TableColumn<LookupQuery, String> colForm;
    @FXML private TableColumn<LookupQuery, String> colQuery;
    @FXML private Button btnNewQuery;
    @FXML private Button btnRemove;
    @FXML private Label lblPropertiesHeader;
    @FXML private Label lblSearchForm;
    @FXML private TextField txtIdentifier;
    @FXML private FormsComboBox cboSearchForm;
    @FXML private ComboBox<String> cboType;
    @FXML private TextArea txtQuery;
    @FXML private Button btnQueryBuilder;
    @FXML private Button btnApply;
    @FXML private Button btnValidate;
    @FXML private Button btnRevert;
    
        /**
         * Recomputes dirty only when a value really changes and the flag is still false, so once
         * set it stays true until loadQuery, apply or discard clears it: changing identifier "Q1"
         * to "Q2" sets it, and typing "Q1" back leaves it true. The form is compared by name, and
         * a null form counts as changed only if the query has a form.
         */
        private final ChangeListener<Object> fieldChangeListener = new ChangeListener<Object>() {    
        @Override
        public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
            if (currentQuery == null) {
                dirtyProperty.setValue(false);
            }
            else  if ((oldValue == null ? newValue != null : !oldValue.equals(newValue))
                    && !dirtyProperty.getValue()) {
                dirtyProperty.setValue(!AppConstants.equalsOrEmpty(txtIdentifier.getText(), currentQuery.getIdentifier())
                        || !AppConstants.equalsOrEmpty(cboType.getValue(), currentQuery.getLookupType())
                        || (cboSearchForm.getValue() == null ? currentQuery.getForm() != null : !AppConstants.equalsOrEmpty(cboSearchForm.getValue().getName(), currentQuery.getForm()))
                        || !AppConstants.equalsOrEmpty(txtQuery.getText(), currentQuery.getQuery()));
            }

        }
    };
    
    private final ChangeListener <Number> typeIndexListener = new ChangeListener<Number>() {    
        public void onChange(ObservableValue observable, Number oldValue, Number newValue) {
            // The form combo stays enabled only at type index 2 or with no type selected (-1).
            cboSearchForm.disableProperty().set(newValue.intValue() != 2 && newValue.intValue() != -1);
            if(newValue.intValue() == 2) {
                cboSearchForm.selectByName(currentQuery.getForm());
            }
        }
        
        public void changed(ObservableValue value, Number o, Number o1) {
            onChange(value, o, o1);
        }
    };
    
    /**
     * Refills the form list whenever the type changes: "Target" loads forms from the target cache,
     * any other non-null type loads them from the source cache, and null empties the list; a load
     * failure is reported in a logged error dialog rather than thrown.
     */
    final private ChangeListener<String> typeChangeListener = new ChangeListener<String>() {
        public void onChange(ObservableValue<? extends String> observable, String oldValue, String newValue) {
            try {
                if (newValue == null) {
                    cboSearchForm.setItems(null);
                } else if (newValue.equals("Target")) {
                    cboSearchForm.loadForms(dataModel.getProject().getTargetCache(), null);
                }
                else {
                    cboSearchForm.loadForms(dataModel.getProject().getSourceCache(), null);
                }
            } catch (Exception ex) {
                Dialogs.showLoggedError(dataModel, "Failed to Load Search Form List", "Unexpected Error");
            }

        }

        public void changed(ObservableValue value, String o, String o1) {
            onChange(value, o, o1);
        }

    };
    
    /**
     * When the user picks a different form, a fresh unique identifier is generated from the form
     * name, but only if the identifier is empty or is not distinct from the old form's name, so
     * hand-typed identifiers survive. previousSearchForm is updated on every call, including null.
     */
    final private ChangeListener<Form2> searchFormListener = new ChangeListener<Form2>() {
        public void onChange(ObservableValue<? extends Form2> observable, Form2 oldValue, Form2 newValue) {
            if (newValue != null
                    && !newValue.equals(previousSearchForm)
                    && currentQuery != null) {
                // User has selected a new search form from the list:
                // update the lookup Identifier (if not manually changed)

                if (txtIdentifier.getText() == null
                        || txtIdentifier.getText().isEmpty()
                        || (oldValue != null
                            && !LookupQuery.isDistinctFromForm(txtIdentifier.getText(), oldValue.getName()))) {
                    // Assume that identifier hasn't been manually set
                    if (newValue != null) {
                        // Default a new identifier
                        txtIdentifier.setText(currentQuery.makeUnique(newValue.getName()));
                    }
                    else {
                        txtIdentifier.setText(null);
                    }
                }
            }
            previousSearchForm = newValue;
        }
    
        public void changed(ObservableValue value, Form2 o, Form2 o1) {
            onChange(value, o, o1);
        }
    };
    
    final private ChangeListener<LookupQuery> queryListSelectionListener = new ChangeListener<LookupQuery>() {
        public void onChange(ObservableValue<? extends LookupQuery> observable, final LookupQuery oldValue, LookupQuery newValue) {
            // Prompts only when the selection moves away from the query being shown while edits
            // are pending.
            if (currentQuery != newValue && dirtyProperty.getValue()) {
            	switch (confirmDiscardChanges(oldValue)) {
            	case Dialogs.RESULT_NO: // No
                    dirtyProperty.set(false);
                    break; // continue to execute callback behaviour
                case Dialogs.RESULT_YES: // Yes
                    // If applying fails, the method returns without loading newValue, so the
                    // editor keeps the edited values.
                    if (!applyQuery(oldValue))
                        return;
                    break;
                default:
                    // Cancel: restore the previous selection
                    Platform.runLater(new Runnable(){
                            @Override
                            public void run() {
                                dirtyProperty.set(false);
                                tblQueries.getSelectionModel().selectedItemProperty().removeListener(queryListSelectionListener);
                                if (oldValue == null) {
                                    tblQueries.getSelectionModel().clearSelection();
                                }
                                else {
                                    tblQueries.getSelectionModel().select(oldValue);
                                }
                                tblQueries.getSelectionModel().selectedItemProperty().addListener(queryListSelectionListener);
                                dirtyProperty.set(true);
                            }
                        });
                    return;
            	}    
            } 
            // A cleared selection loads a blank new query.
            if (newValue == null) {
                loadQuery((LookupQuery)null);
            }
            else {
                loadQuery(newValue);
            }        
        }
        
        public void changed(ObservableValue value, LookupQuery o, LookupQuery o1) {
            onChange(value, o, o1);
        }

    };    

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Add change handlers
        txtIdentifier.textProperty().addListener(fieldChangeListener);
        txtQuery.textProperty().addListener(fieldChangeListener);
        cboType.valueProperty().addListener(fieldChangeListener);
        cboSearchForm.valueProperty().addListener(fieldChangeListener);
        // Apply and Revert are enabled only while dirty.
        btnApply.disableProperty().bind(Bindings.not(dirtyProperty));
        btnRevert.disableProperty().bind(Bindings.not(dirtyProperty));
        cboType.valueProperty().addListener(fieldChangeListener);
        cboType.valueProperty().addListener(typeChangeListener);
        cboSearchForm.valueProperty().addListener(searchFormListener);


    }
    
    
    public void setStage(Stage stage) {
        this.stage = stage;
    }
    
    /**
     * initTable binds the table to the model's query list, then a blank query is shown, then the
     * type choices are filled from the model.
     */
    public void setDataModel(DataMappingDefinition dataModel) {
        this.dataModel = dataModel;
        initTable();
        loadQuery((LookupQuery)null);
        cboType.setItems(FXCollections.observableArrayList(LookupQuery.availableLookupTypes(dataModel)));
    }
    

    @FXML
    private void handleOpenQueryBuilder(ActionEvent event) {
        // Does nothing unless both a type and a form are chosen. "Target" maps to TARGET_LOOKUP
        // and every other type to SOURCE_LOOKUP; the builder dialog receives txtQuery to write its
        // result into.
        String lType = cboType.getValue();
        if (cboSearchForm.getValue() != null
                && lType != null) {
            try {
                Expression.ExpressionType queryType;
                switch (lType) {
                    case "Target":
                        queryType = Expression.ExpressionType.TARGET_LOOKUP;
                        break;
                    case "Source":
                    default:
                        queryType = Expression.ExpressionType.SOURCE_LOOKUP;
                }

                DialogHelper.openQueryBuilderDialog(
                        dataModel,
                        stage,
                        cboSearchForm.getValue().getName(),
                        queryType,
                        txtQuery,
                        null,
                        String.format("Build %s Lookup Query [%s]", cboType.getValue(), cboSearchForm.getValue()));
            } catch (Exception ex) {
                Dialogs.showExceptionError(dataModel.getProject(), "Unexpected Error", ex);
            }
        }
    }

    @FXML
    private void handleNewQueryAction(ActionEvent event) {
        // Uses the same apply/discard/cancel prompt as a row change; with no query passed, the
        // prompt title shows the identifier text.
        if (dirtyProperty.getValue()) {
            switch (confirmDiscardChanges(null)) {
                case Dialogs.RESULT_NO : // No
                    dirtyProperty.set(false);
                    break; // continue with new query
                case Dialogs.RESULT_YES : // Yes
                    if (!applyQuery(currentQuery))
                        return;
                    break;
                default: // Cancel
                    return;
            }
        }
        // Clearing the selection hands off to queryListSelectionListener, which loads a blank
        // query; dirty is already false here, so it does not prompt again.
        tblQueries.getSelectionModel().select(null);
    }

    @FXML
    private void handleRemoveAction(ActionEvent event) {
        // Kept before removal so the mapping warning can still read the removed query.
        LookupQuery removed = currentQuery;
        dataModel.removeLookupQuery(currentQuery.getIdentifier());
        // Field mapping may have been invalidated - warn the user
        warnAboutMappings(removed);
    }

    @FXML
    private void handleApplyAction(ActionEvent event) {
        // Reselects the applied query so the table row matches the editor, which matters for a
        // newly added query.
        if (!applyQuery(currentQuery))
            return;
        if (currentQuery != null) {
            tblQueries.getSelectionModel().select(currentQuery);
        }
    }

    @FXML
    private void handleValidateAction(ActionEvent event) {
        // Validates a throwaway copy built from the controls; the model and the dirty flag are
        // untouched.
        LookupQuery newQry = buildQueryFromForm();
        if (validateQuery(newQry)) {
            Dialogs.showInfo("Validation Success", "The Lookup Query is Valid");
        }
    }

    @FXML
    private void handleRevertAction(ActionEvent event) {
        // Reloading overwrites the controls with the stored values and clears dirty.
        loadQuery(currentQuery);
    }
    
    /**
     * Each column reads an observable property of LookupQuery, so cells follow changes to those
     * properties.
     */
    private void initTable() {
        // Define the value mappings for each table column
        colType.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<LookupQuery, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<LookupQuery, String> t) {
                return t.getValue().lookupTypeProperty();
            }
         });
        
        colForm.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<LookupQuery, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<LookupQuery, String> t) {
                return t.getValue().formProperty();
            }
         });
        colIdentifier.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<LookupQuery, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<LookupQuery, String> t) {
                return t.getValue().identifierProperty();
            }
         });
        colQuery.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<LookupQuery, String>, ObservableValue<String>>() {
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<LookupQuery, String> t) {
                return t.getValue().queryProperty();
            }
         });

         // Add the source data set
         tblQueries.setItems(dataModel.getLookupQueries());

        tblQueries.getSelectionModel().selectedItemProperty().addListener(queryListSelectionListener);
}
    
    /**
     * Stops observing the old query, substitutes a new LookupQuery(dataModel) for null, and copies
     * the values into the controls. The type is set before the form so that typeChangeListener has
     * already loaded the matching form list when selectByName runs.
     */
    private LookupQuery loadQuery(LookupQuery lookupQuery) {
        if (currentQuery != null) {
            currentQuery.deleteObserver(this);
        }
        if (lookupQuery == null) {
            lblPropertiesHeader.setText("New Lookup Query");
            lookupQuery = new LookupQuery(dataModel);
        }
        else {
            lblPropertiesHeader.setText(lookupQuery.getIdentifier());
        }
        txtIdentifier.setText(lookupQuery.getIdentifier());
        cboType.setValue(lookupQuery.getLookupType());
        cboSearchForm.selectByName(lookupQuery.getForm());
        txtQuery.setText(lookupQuery.getQuery());
        // Cleared after all the setters, because each setter can fire fieldChangeListener and set
        // dirty.
        dirtyProperty.setValue(false);
        currentQuery = lookupQuery;
        // Observing lets update() reload the controls when the model reports a change to this
        // query.
        lookupQuery.addObserver(this);
        return lookupQuery;
    }
    
    /**
     * Builds a new object on each call; the form is stored by name, or null if none is chosen.
     */
    private LookupQuery buildQueryFromForm() {
        return new LookupQuery(dataModel, 
                                cboType.getValue(), 
                                txtIdentifier.getText(), 
                                cboSearchForm.getValue() == null ? null : cboSearchForm.getValue().getName(), 
                                txtQuery.getText());
    }
    
    /**
     * Returns the dialog's result code, which callers compare with RESULT_YES and RESULT_NO; any
     * other value is treated as cancel.
     */
    private int confirmDiscardChanges(LookupQuery qry) {
        return Dialogs.showYesNoCancel(
                    String.format("Changes not Applied [%s]", (qry == null ? txtIdentifier.getText() : qry.getIdentifier())),
                "Changes made have not beeen applied.\n\n Do you want to these apply these changes first?");
    }
    
    /**
     * Validates first and returns false without touching dirty if that fails. It then warns about
     * references, adds or replaces the query in the model, and reloads the editor. It returns
     * false if the model update throws.
     */
    private boolean applyQuery(LookupQuery qry) {
        LookupQuery newQry = buildQueryFromForm();
        if (!validateQuery(newQry))
            return false;
        List<ProjectReference> refs = new ArrayList<>(10);
        // References to currentQuery are shown only as a warning; they do not stop the apply.
        if (dataModel.findReferences(currentQuery, "", refs, false)) {
            // Capacity is estimated at 100 characters per reference.
            StringBuilder referenceText = new StringBuilder(refs.size() * 100);
            for (ProjectReference ref : refs) {
                referenceText.append(ref.description);
            }
            referenceText.insert(0, "The following references to the lookup query were found:\n\n");
            referenceText.append("\n Your are advised to check that these are stil valid.");
            Dialogs.showWarning("References Found to the Updated Lookup Query", referenceText.toString());
        }

        try {
            // Cleared before the model changes so the discard prompt in queryListSelectionListener
            // stays silent if the change moves the table selection.
            dirtyProperty.set(false);
            // A query not in the model list (the blank new query) is added; otherwise the stored
            // one is replaced by its old identifier, so a rename replaces rather than duplicates.
            if (qry == null || !dataModel.getLookupQueries().contains(qry)) {
                dataModel.addLookupQuery(newQry);
                qry = newQry;
            }
            else {
                // Only a change of type or form triggers the mapping warning; identifier or query
                // text edits do not.
                boolean typeOrFormChanged = newQry.getLookupType() != qry.getLookupType()
                        || !AppConstants.equalsOrEmpty(newQry.getForm(), qry.getForm());
                dataModel.replaceLookupQuery(qry.getIdentifier(), newQry);
                if (typeOrFormChanged) {
                    // Field mapping may have been invalidated - warn the user
                    warnAboutMappings(qry);
                }
            }
            // In the add case qry is now newQry, so the editor shows and observes the stored
            // object.
            loadQuery(qry);
        } catch (Exception ex) {
            // Restoring dirty keeps Apply enabled and the edits flagged after a failed model
            // update.
            Dialogs.showError("Unable to Apply Changes", ex.getMessage());
            dirtyProperty.set(true);
            return false;
        }
        dirtyProperty.setValue(false);
        return true;
    }
    
    /**
     * Checks if the lookup query is valid, if so it is committed to the model
     * 
     * @return   Returns TRUE if the query is valid and has been committed
     */
    public boolean applyPendingChanges() {
        // Attempt to apply the current lookup query first
        if (currentQuery != null) {
            // Runs even when nothing is dirty, so the shown query is rebuilt, validated and
            // written back; returns false if either step fails.
            return applyQuery(currentQuery);
        }
        return true;
    }
    
    /**
     * The context label falls back to "<undefined>" for a null identifier, and only the first
     * logged error is shown to the user.
     */
    private boolean validateQuery(LookupQuery qry){
        List<LogEntry> errors = new ArrayList<>();
        if (qry.validate(errors,
                String.format("Lookup Query [%s]",
                        (qry.getIdentifier() == null ? "<undefined>" : qry.getIdentifier())))) {
            return true;
        }
        Dialogs.showError("Validation Error", errors.get(0).getSummary());
        return false;
    }

    /**
     * Indicates whether the UI has unapplied changes pending
     * 
     * @return   TRUE, if changes are pending
     */
    public boolean hasUnappliedChanges() {
        return dirtyProperty.getValue();
    }

    /**
     * Gets the lookup query currently displayed in the editor.
     * 
     * @return   The editor's currently selected lookup query.
     */
    public LookupQuery getCurrentQuery() {
        return currentQuery;
    }
    
    /**
     * Gets the text in the Lookup Query Identifier text box
     * 
     * @return  String value or "&lt;Undefined&gt;" if the text box is empty
     */
    public String getIdentifierText() {
        // Null and empty text both give the placeholder.
        if (txtIdentifier.getText() == null || txtIdentifier.getText().isEmpty()) {
            return "<Undefined>";
        }
        return txtIdentifier.getText();
    }
    
    /**
     * Warn user if mappings exists for a modified or removed lookup query 
     * 
     * @param lookupQuery 
     */
    private void warnAboutMappings(LookupQuery lookupQuery) {
        // Lists at most five target fields: with 8 mappings it shows five and then a count of the
        // remaining 3.
        if (lookupQuery != null) {
            List<FieldMapping> mappings = lookupQuery.getMappings();
            if (!mappings.isEmpty()) {
                StringBuilder builder = new StringBuilder("Lookup Mappings for the following Target Fields may have been invalidated following this change:\n");
                for (int i = 0; i < Integer.min(mappings.size(), 5); i++) {
                    builder.append(String.format("\n%s", mappings.get(i).getTargetField()));
                }
                if (mappings.size() > 5) {
                    builder.append(String.format("\n\n... (%d more", mappings.size() - 5));
                }
                Dialogs.showWarning("Possible Invalid Field Mappings", builder.toString());
            }
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only UPDATE_LOOKUP_QUERY events reload the controls. Reloading overwrites any unapplied
        // edits and clears dirty, and exceptions are ignored.
        if (arg instanceof ChangeEvent 
                && ((ChangeEvent)arg).getType() == ChangeEvent.ChangeType.UPDATE_LOOKUP_QUERY) {
            try {
                if (currentQuery != null) {
                    loadQuery(currentQuery);
                }
            } catch (Exception _ex) {
            }
        }
    }
    
    /**
     * Stops the shown query from notifying this controller, for use when the editor is closed.
     */
    public void detachObserver() {
        if (currentQuery != null) {
            currentQuery.deleteObserver(this);
        }
    }
}
