/*
 * Runs a dialog that lists, adds, renames and removes the variables held by a MigrationTask. After
 * FXML injection and initialize, the caller must call setVariableSource, which binds the table to
 * the task's VariableList, and also setStage; setPrefix should come before the user selects a row.
 * Table selection drives the form: the listener fills the fields and sets the update button to Add
 * when nothing is selected or Update when a row is, and the update handler branches the same way.
 * Names are stored with the prefix on both sides and shown without it.
 */
package UI;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import app.dialog.Dialogs;
import app.mapping.DataMappingDefinition;
import app.mapping.MigrationTask;
import app.mapping.ProjectReference;
import app.mapping.VariableList;
import app.mapping.VariableList.Variable;
import expression.AssignmentExpression;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * Maintenance of the Project Variables
 *
 */
public class ProjectVariablesController implements Initializable {
    
    @FXML
    private TextField txtIdentifier;
    @FXML
    private ComboBox<AssignmentExpression.DataType2> cboType;
    
    @FXML
    private TableView<VariableList.Variable> tblVariableList;
    @FXML
    private TableColumn<VariableList.Variable,String> colIdentifier;
    @FXML
    private TableColumn<VariableList.Variable,String> colType;
    
    @FXML
    private Button btnRemove;
    @FXML
    private Button btnNew;
    @FXML
    private Button btnUpdate;
    
    @FXML
    private Button btnClose;

    private MigrationTask variableSource;
    
    /**
     * Empty by default, so names are stored exactly as typed; with prefix "$" and text "count" the
     * stored name becomes "$count$".
     */
    private String prefix = "";
    
    /**
     * Stays null until setStage is called, and handleCloseEvent closes it, so it must be set
     * before Close is pressed.
     */
    private Stage stage = null;
    /**
     * The source of the variables
     */
    private VariableList variableStore;
    /**
     * Selection Change Listener
     */
    private ChangeListener selectionListener;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The type choices come only from VariableList.getSupportedTypes().
        cboType.itemsProperty().set( VariableList.getSupportedTypes() );
        
        
        // Remove has nothing to act on without a selected row, so it stays disabled until one is
        // chosen.
        btnRemove.disableProperty().bind(
                tblVariableList.getSelectionModel().selectedItemProperty().isNull()
                );
        // New only clears the selection, so it is enabled only while there is a selection to
        // clear.
        btnNew.disableProperty().bind(
                tblVariableList.getSelectionModel().selectedItemProperty().isNull()
                );
          
        selectionListener = createSelectionListener();
        /** Listen for selection events 
         */
        tblVariableList.getSelectionModel().selectedItemProperty().addListener(  selectionListener  );
        // Puts the form in Add mode with empty fields before any row is selected.
        populateFields( (VariableList.Variable)null );
    }
    
    public void setVariableSource(MigrationTask varSrc ) {
        variableSource = varSrc;
        // select the appropriate Variable store
        variableStore = varSrc.getVariables();
        // initColumns reads variableStore, so the store must be assigned before this call.
        initColumns();
    }
    
    public void setPrefix(String prefix){
        this.prefix = prefix;
    }
    
    public void setStage(Stage stage){
        this.stage = stage;
    }
    /** Establish the data behind the columns
     */
    private void initColumns() {
         /** Establish the data behind the columns
         */
        colIdentifier.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Variable, String>, ObservableValue<String>>(){
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<VariableList.Variable, String> cell) {
                // Binding to the name property means a rename shows in the table without a
                // refresh.
                return cell.getValue().nameProperty();
            }
        });
        
        colType.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<Variable, String>, ObservableValue<String>>(){
            @Override
            public ObservableValue<String> call(TableColumn.CellDataFeatures<VariableList.Variable, String> cell) {
                // asString turns the type property into a string binding, so type changes also
                // show live.
                return cell.getValue().typeProperty().asString();
            }
        });
        
        // The table uses the store's list itself, so additions and removals in the store appear at
        // once.
        tblVariableList.setItems(variableStore.getVariables());
        
    }
    
    /**
     * Adds a new variable or updates the selected one
     * 
     * @param event
     */
    @FXML
    private void handleUpdateVariableEvent( ActionEvent event ) {
        
        // The current selection decides the action: null adds a new variable, otherwise the
        // selected one is renamed.
        final Variable selectedItem = tblVariableList.getSelectionModel().selectedItemProperty().getValue();
        
        if( selectedItem == null ){
            try {
                // The typed identifier is wrapped with the prefix on both sides; any failure is
                // reported in an error dialog instead of being thrown.
                variableStore.addVariable( prefix + txtIdentifier.getText() + prefix, cboType.getValue() );
            } catch (Exception ex) {
                Dialogs.showExceptionError(variableSource, "Failed to Add Variable", ex);
            }
        } else {
            // then update the variable
            try {
                // The task, the current stored name and the newly wrapped name are passed so the
                // store can rename the variable and apply the chosen type.
                variableStore.renameVariable( this.variableSource, selectedItem.getName(), prefix + txtIdentifier.getText() + prefix, cboType.getValue() );
            } catch (Exception ex) {
                Dialogs.showExceptionError(variableSource, "Failed to Update Variable", ex);
            }
        }
    }
    
    @FXML    
    private void handleRemoveVariableEvent( ActionEvent event ) {
        try {
            final Variable selectedItem = tblVariableList.getSelectionModel().selectedItemProperty().getValue();
            Variable removedVar = null;
            
            if( selectedItem != null ){
                /* List of references
                    */
                List<ProjectReference> rList = new ArrayList<>(10);
                // findReferences fills rList and returns true when the variable is in use; in that
                // case nothing is removed and the user is told where it is used.
                if( this.variableSource.findReferences(selectedItem, "", rList, true) ){
                    final StringBuilder message = new StringBuilder("This Variable is referenced in the following:\n\n");
                    for( ProjectReference reference : rList ) {
                        message.append("    - ").append( reference.description ).append("\n");
                    }
                    message.append("Please remove ");
                    // Wording follows the count: with two references the message says "these
                    // references" and the title reads "References to 'x' found"; with one it says
                    // "this reference" and "Reference to 'x' found".
                    if( rList.size() > 1 ){
                        message.append("these references");
                    } else {
                        message.append("this reference");
                    }
                    message.append(" before removing the variable '").append(selectedItem.getName()).append("'");
                    
                    Dialogs.showError(
                            String.format("Reference%s to '%s' found", ( rList.size()>1 ? "s" : "" ), selectedItem.getName()), 
                            message.toString()
                            );
                    
                } else if( (this.variableSource instanceof DataMappingDefinition) && 
                        ((DataMappingDefinition)this.variableSource).getFieldMappings().hasMapping(selectedItem.getName()) ) {
                    
                    // Reached only for a DataMappingDefinition whose field mappings hold this
                    // name; the dialog warns that the mapping goes too, and only RESULT_CONTINUE
                    // removes the variable.
                    switch( Dialogs.showContinueCancel(
                         String.format("%s has been Mapped", selectedItem.getName()),
                         "This mapping will also be removed.\n\nDo you want to continue?") 
                         ) {
                        case Dialogs.RESULT_CONTINUE:
                            /**
                             * Continue: remove the variable
                             */
                            removedVar = variableStore.removeVariable(selectedItem.getName());
                            break;
                        default:
                            break;
                    }
                } else {
                    /**
                     * Remove the variable
                     */
                    removedVar = variableStore.removeVariable(selectedItem.getName());
                }
            }
        } catch (Exception ex) {
            // Any exception from the lookup or removal is shown in a dialog rather than passed up
            // to the caller.
            Dialogs.showExceptionError( this.variableSource, "Failed to Remove Variable", ex );
        }
        
    }
    
    @FXML
    private void handleNewVariableEvent( ActionEvent event ) {
        // Clearing the selection fires the listener with null, which switches the form back to Add
        // mode.
        tblVariableList.getSelectionModel().clearSelection();
    }

    @FXML
    private void handleCloseEvent(ActionEvent event) {
        stage.close();
    }

    private ChangeListener<VariableList.Variable> createSelectionListener() {
        return new ChangeListener<VariableList.Variable>() {
            @Override
            public void changed(ObservableValue<? extends Variable> ov, Variable oldVariable, Variable newVariable) {
                // newVariable is null when the selection is cleared, and populateFields treats
                // that as Add mode.
                populateFields( newVariable );
            }
        };
    }

    private void populateFields(final VariableList.Variable variable) {
        if( variable == null ) {
            btnUpdate.setText("Add");
            cboType.setValue( null );
            txtIdentifier.setText( null );
        } else {
            btnUpdate.setText("Update");
            cboType.setValue(variable.getType());
            // The name is shown without its prefix, so saving wraps it once again instead of
            // doubling the delimiters.
            txtIdentifier.setText(variable.getUndelimitedName(prefix));
        }
    }
}
