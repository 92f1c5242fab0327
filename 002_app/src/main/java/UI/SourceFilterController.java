package UI;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import app.connection.LogEntry;
import app.connection.Logger;
import app.convert.BaseServer;
import app.dialog.Dialogs;
import app.dialog2.DialogHelper;
import app.mapping.DataMappingDefinition;
import app.mapping.Project2;
import app.mapping.ValueSetInclusionFilter;
import app.mapping.VariableProperty;
import app.util.AppConstants;
import expression.Expression;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Fx Controller class for the Source Filter user control.  The Source
 * Filter UI embeds the Inclusion Filter UI and enables the user to
 * edit a seperate (top level) source query expression.
 */
public class SourceFilterController implements Initializable {

    @FXML private AnchorPane pnlMain;
    @FXML private VBox pnlFilterByQuery;
    @FXML private AnchorPane pnlFilterByInclusion;
    @FXML private TextArea txtQuery;
    @FXML private Label lblError;
    @FXML private Button btnApply;
    @FXML private Button btnRevert;
    @FXML private Button btnValidate;
    @FXML private Button btnSourceCount;

    private String sourceForm;  // Name of source form or collection
    private BaseServer sourceServer;
    
    /**
     * Last applied query text. hasChanges compares the text box against it.
     */
    public final Property<String> filterTextProperty = new SimpleStringProperty();   // Text of the currently applied query
    /**
     * Any text change sets this, even a change back to the same text. Reset and commit clear it.
     */
    private final SimpleBooleanProperty dirtyProperty = new SimpleBooleanProperty(false); 
    private Stage stage;
    private Map<String, VariableProperty> tableAliases;
    private DataMappingDefinition currentFilter;
    private InclusionFilterController inclusionController = null;
    
    /**
     * Programmatic text changes count too, including the rewrite during validation. That is why
     * resetQuery clears dirty only after setting the text.
     */
    private final InvalidationListener textChangeListener = new InvalidationListener() {
        @Override
        public void invalidated(Observable observable) {
            dirtyProperty.setValue(true);
        }
    };
    
    
    
    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Bind button Apply button enable to change notification
        btnApply.disableProperty().bind(Bindings.not(dirtyProperty));
        // Revert follows Apply's state, so when Apply is rebound to the inclusion filter's dirty
        // flag, Revert follows as well.
        btnRevert.disableProperty().bind(btnApply.disableProperty());
        txtQuery.textProperty().addListener(textChangeListener);

    }    

    /**
     * Sets the parent window stage
     * 
     * @param stage 
     */
    public void setStage(Stage stage) {
        this.stage = stage;
    }
    
    /**
     * Load an available inclusion filter control.
     * 
     * @param dmd 
     * @throws Exception 
     */
    public void loadInclusionFilter(DataMappingDefinition dmd) throws Exception {
        // Replaces any previously loaded inclusion pane and anchors it on all four sides so it
        // fills its panel.
        FXMLLoader loader = new FXMLLoader(getClass().getResource("InclusionFilterDefinition.fxml"));
        try {
            Pane pane = (Pane)loader.load();

            pnlFilterByInclusion.getChildren().clear();
            pnlFilterByInclusion.getChildren().add(pane);
            AnchorPane.setBottomAnchor(pane, 0.0);
            AnchorPane.setTopAnchor(pane, 0.0);
            AnchorPane.setLeftAnchor(pane, 0.0);
            AnchorPane.setRightAnchor(pane, 0.0);

            // Associate the inclusion filter controller and data object
            inclusionController = loader.getController();
            // The stage must already be set. Apply is then rebound so changes in either the query
            // text or the inclusion filter enable it.
            inclusionController.setStage(stage);
            inclusionController.attachDmd(dmd);
            
            // Bind button Apply button enable to change notification
            btnApply.disableProperty().bind(Bindings.not(dirtyProperty.or(inclusionController.dirtyProperty())));

        }
        catch (Exception ex) {
            throw ex;
        }        
    }

    /**
     * Set the data model and initializes the user interface with its
     * source qualification and inclusion filter.
     * 
     * @param dmd 
     * @throws Exception 
     */
    public void loadSourceFilter(DataMappingDefinition dmd) throws Exception {
        
        // Loaded first because resetQuery calls the inclusion controller. The form, server and
        // aliases must also be set before resetQuery.
        loadInclusionFilter(dmd);
        
        sourceForm = dmd.getSourceForm();
        currentFilter = dmd;
        sourceServer = dmd.getProject().getSourceServer();
        
        // Alias for the source table(s)
        tableAliases = dmd.getProject().getDefinition().getVariables().getPropertyMap();
        
        resetQuery();
    }
    
    /**
     * Revert any changes to the values in the source query and inclusion filter
     * 
     */
    public void resetQuery() {
        // Checks the stored qualification, not the text box. Tokens in the error message are
        // substituted, and a null message shows the exception's class name.
        filterTextProperty.setValue(currentFilter.getSourceQualification());
        txtQuery.setText(currentFilter.getSourceQualification());
        inclusionController.loadInclusionFilter();
        
        // Check qualified expression
        try {
            sourceServer.getQualificationText(sourceForm, tableAliases, currentFilter.getSourceQualification());
            lblError.setText("");
        } catch (Exception ex) {
            String msg = sourceServer.substituteTokens(ex.getMessage());
            lblError.setText(msg);
            lblError.setText(ex.getMessage() == null ? ex.getClass().getName() : msg);
        }
        // Cleared last, because setting the text above marks the filter dirty.
        dirtyProperty.set(false);
    }
    
    public Property<String> getFilterProperty() {
        return filterTextProperty;
    }
    
    /**
     * Apply the current filter value
     * 
     * @param event 
     */
    @FXML
    private void handleApply(ActionEvent event) {
        try {
            try {
                // Validation rewrites the query text. The commit runs only if validation passed.
                validateFilter();
                commitQuery();
            } catch (Exception ex) {
                Dialogs.showError("Source Filter Properties are Invalid",
                    ex.getMessage());
            }
        } catch (Exception ex) {
            Dialogs.showExceptionError(sourceServer, "Unexpected Error", ex);
        }
    }

    /**
     * Revert to previous source qualification properties
     * 
     * @param event 
     */
    @FXML
    private void handleRevert(ActionEvent event) {
        if (Dialogs.showOkCancel(
                "Confirm Revert", 
                "Do you want to return the source filter properties previous values?") == 1) {
            resetQuery();
        }
    }

    /**
     * Checks if the source query is well formed
     * 
     * @param event 
     */
    @FXML
    private void handleValidate(ActionEvent event) {
        try {
            validateFilter();
            Dialogs.showInfo("Source Filter Validation", "The source filter properties are valid");
        } catch (Exception ex) {
            Dialogs.showError("Source Filter Properties are Invalid", ex.getMessage());
        } 
    }

    /**
     * Opens the dialog counting the source records returned by the current query
     * 
     * @param event 
     */
    @FXML
    private void handleSourceCountAction(ActionEvent event) {
        try {
            buildQualifiedQuery();    
        } catch (Exception ex) {
            Dialogs.showError("Invalid Source Query",
                ex.getMessage());
        }
        openCountDialog(currentFilter.getProject(), sourceForm, txtQuery.getText());
    }

    /**
     * Opens the wizard for constructing query expressions
     * 
     * @param event 
     */
    @FXML
    private void handleQueryBuilderAction(ActionEvent event) {
        try {
            // The query builder works on the source form using the source filter expression type,
            // and is given the text area and the error label.
            DialogHelper.openQueryBuilderDialog(
                    currentFilter,
                    stage,
                    currentFilter.getSourceForm(),
                    Expression.ExpressionType.SOURCE_FILTER,
                    txtQuery,
                    lblError,
                    "Build Source Filter Query");
        } catch (Exception ex) {
            Dialogs.showExceptionError(currentFilter.getProject(), "Unexpected Error", ex);
        }    
    }
    
    /**
     * Substitutes the current user selection with formatted text
     * 
     * @param text 
     */
    private void replaceSelection(String text) {
        if (txtQuery.getSelection() != null) {
            txtQuery.deleteText(txtQuery.getSelection());
        }
        txtQuery.insertText(txtQuery.getCaretPosition(), text);
        txtQuery.positionCaret(txtQuery.getCaretPosition() + text.length());
        txtQuery.requestFocus();
    }

    /**
     * Inserts a token
     * 
     * @param token Substitution token text
     */
    private void insertToken(String token) {
        if (txtQuery.getSelection() != null) {
            txtQuery.deleteText(txtQuery.getSelection());
        }
        int pos = txtQuery.getCaretPosition();
        if (pos > 0 && txtQuery.getText().charAt(pos - 1) != ' ') {
            txtQuery.insertText(pos, " ");
            pos++;
        }
        txtQuery.insertText(pos, token);
        pos += token.length();
        if (pos < txtQuery.getText().length() && txtQuery.getText().charAt(pos) != ' ') {
            txtQuery.insertText(pos, " ");
            pos++;
        }
        txtQuery.positionCaret(pos);
        txtQuery.requestFocus();
    }
    
    /**
     * Translate modelled expressions to source query text
     */
    private String buildQualifiedQuery() throws Exception {
        try {
            // Clears the error label on success. Failures propagate to the caller, which chooses
            // how to report them.
            String qualStr = sourceServer.getQualificationText(sourceForm, tableAliases, txtQuery.getText());
            lblError.setText("");
                return qualStr;
        } catch (Exception ex) {
            throw ex;
        }
    }
    
    /**
     * Checks if the user has made changes to the source query text or
     * value set inclusion filter
     * 
     * @return   Returns TRUE if there have been changes
     */
    public boolean hasChanges() {
        // Compares values rather than reading the dirty flag, so text edited back by hand counts
        // as no change.
        return !AppConstants.equalsOrEmpty(filterTextProperty.getValue(), txtQuery.getText())
                || inclusionController.hasChanges();
    }

    /**
     * Assign query text to filter property and save any changes to the
     * value set inclusion filter
     */
    private boolean commitQuery() {
        // The inclusion filter is saved before dirty is cleared. This method always returns true.
        filterTextProperty.setValue(txtQuery.getText());
        inclusionController.save();
        dirtyProperty.set(false);
        return true;
    }
    
    /**
     * Validate any user changes then assigns them
     * 
     * @return   TRUE if the validation and assignments succeeded.
     */
    public boolean validate() {
        try {
            validateFilter();    
            // Used by callers outside the control. On success the changes are committed at once.
            return commitQuery();
        } catch (Exception ex) {
            Dialogs.showError(String.format("Validation Failure %s : Source Filter",
                    currentFilter.getIdentifier()), 
                    ex.getMessage());
            return false;
        }
    }

    /**
     * Reset the query text to the applied value, if the text box is not empty
     */
    public void revertQuery() {
        if (txtQuery.getText() != null && !txtQuery.getText().isEmpty()) {
            txtQuery.setText(filterTextProperty.getValue());
        }
        
    }
    
    private void openCountDialog(Project2 project, String form, String query) {
        // Loaded by absolute path. The dialog is window-modal over this stage and blocks until
        // closed. Any failure, including loading the FXML, is shown as an error.
        Stage dialogStage = new Stage();
        try {

            FXMLLoader loader = new FXMLLoader(getClass().getResource("/UI/QueryCountDialog.fxml"));
            Parent root = loader.load();
            Scene scene = new Scene(root);
            dialogStage.setScene(scene);

            QueryResultController controller = loader.getController();
            controller.setStage(dialogStage);
            controller.loadQuery(project, form, query);
            dialogStage.initModality(Modality.WINDOW_MODAL);
            dialogStage.initOwner(stage);

            dialogStage.showAndWait();
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Failed to Open Source Count Dialog", ex);
        }    }

    /**
     * Regenerates the qualified query text and validates it together with
     * the inclusion filter.  Up to five error messages are reported in the
     * thrown exception.
     * 
     * @return   TRUE if valid
     * @throws Exception 
     */
    private boolean validateFilter() throws Exception {
        // A query error is collected rather than thrown, so inclusion filter errors are reported
        // in the same message.
        List<LogEntry> errList = new ArrayList<>();
        try {
            refreshQueryText();           
        } catch (Exception ex) {
                errList.add(new LogEntry(String.format(
                        "Invalid Source Query: %s", 
                        ex.getMessage()), 
                        Logger.Level.ERROR));
        }

        // The inclusion filter is validated on a new filter object filled from the inclusion
        // controller.
        ValueSetInclusionFilter inclusionFilter = new ValueSetInclusionFilter(currentFilter);
        inclusionController.writeInclusionFilter(inclusionFilter);
        inclusionFilter.validate(errList, "Inclusion Filter: ");
        
        if (errList.size() > 0) {
            StringBuilder messages = new StringBuilder(500);
            // At most five messages are reported. With 7 errors only the first 5 lines appear.
            for (int i=0; i< errList.size() && i < 5; i++) {
                messages.append(errList.get(i).getMessage()).append("\n");
            }
            throw new Exception(messages.toString());
        }
        return true;
    }

    /**
     * Replaces the query text with the generated qualified query text.  On
     * failure the error is shown in the error label and rethrown.
     */
    private void refreshQueryText() throws Exception {
        try {
            // On success the text box holds the translated text. This fires the text listener and
            // marks the filter dirty.
            txtQuery.setText(buildQualifiedQuery());
        } catch (Exception ex) {
                String msg = sourceServer.substituteTokens(ex.getMessage());
                lblError.setText(msg); 
                throw ex;
        }
    }

    /**
     * Clean up function that disables any change listeners on the inclusion filter
     * controller
     */
    public void disposeInclusion() {
        // Null when no inclusion filter has been loaded.
        if (inclusionController != null) {
            inclusionController.detachListeners();
        }
    }
}
