/*
 * Runs a dialog that creates one new form mapping between a source form and a target form inside a
 * project. The caller must call setProject and then setStage before showing the stage. When the
 * stage is showing, both combo boxes load their form lists, and each stays disabled until it
 * reports loaded or failed. updateLoadingState shows a wait cursor and progress bar until both
 * lists finish, then reports any load failures in one dialog. Picking a target form can propose a
 * unique identifier. Save checks the inputs, adds the new definition to the project and closes the
 * stage; getFormMapping then returns it, or null if none was created.
 */
package UI;

import Controls.SourceFormsComboBox;
import Controls.TargetFormsComboBox;
import app.connection.Logger;
import app.connection.LoggerProvider;
import app.dialog.Dialogs;
import app.dialog2.DialogHelper;
import app.field.Form2;
import app.mapping.DataMappingDefinition;
import app.mapping.Project2;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class NewFormMappingController implements LoggerProvider, Initializable {
    private Project2 project;
    private Stage stage, parentStage;
    private DataMappingDefinition formMapping = null;
    /**
     * Target form last seen by targetFormListener, so picking the same form again does not
     * regenerate the identifier.
     */
    private Form2 previousTargetForm;

    @FXML private TargetFormsComboBox targetForm;
    @FXML private SourceFormsComboBox sourceForm;
    @FXML private Button btnSave;
    @FXML private Button btnSelectSourceForm;
    @FXML private Button btnSelectTargetForm;
    @FXML private Button btnCancel;
    @FXML private Label lblLoading;
    @FXML private ProgressBar pBarLoading;
    @FXML private Label lblTarget;
    @FXML private Label lblSource;
    @FXML private TextField txtIdentifier;

    /**
     * Rewrites the identifier only when a non-null target differs from the previous one and one of
     * these holds: the field is null or empty, or isNotFormDerived returns false for the current
     * text against the old target's name.
     */
    private final ChangeListener<Form2> targetFormListener = new ChangeListener<Form2>() {
        @Override
        public void changed(ObservableValue<? extends Form2> ov, Form2 oldVal, Form2 newVal) {
            if((newVal != null)
                    && !newVal.equals(previousTargetForm)
                    && ((txtIdentifier.getText() == null)
                        || txtIdentifier.getText().isEmpty()
                        || ((oldVal != null)
                            && !DataMappingDefinition.isNotFormDerived(txtIdentifier.getText(), oldVal.toString())))) {
                // The new identifier is built from the new form's name and made unique against the
                // project definition, with the same null second argument that
                // isIdentifierAvailable gets on save.
                txtIdentifier.setText(DataMappingDefinition.makeUniqueIdentifier(project.getDefinition(), null, newVal.toString()));
            }
            // Recorded even when the identifier is left alone, so the next comparison uses the
            // latest selection.
            previousTargetForm = newVal;
        }
    };


    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The listener reads project only when it fires, so it can be registered here before
        // setProject has run.
        targetForm.valueProperty().addListener(targetFormListener);
    }

    @Override
    public Logger getLogger() {
        // Delegates to the project, so this needs setProject to have been called first.
        return project.getLogger();
    }
    
    @FXML private void handleCancelNewDMDAction(ActionEvent event) {
        // Cleared so that a caller reading getFormMapping after a cancel gets null.
        formMapping = null;
        stage.close();
    }

    @FXML private void handleCreateNewDMDAction(ActionEvent event) throws Exception {
        // Typed text with no selected value means the entry matched no form on the server, which
        // gets a different message from an empty field.
        if(sourceForm.getValue() == null) {
            if((sourceForm.getEditor().getText() != null) && !sourceForm.getEditor().getText().isEmpty())
                Dialogs.showError("Invalid Property", project.mapSourceName("Source [#Form#] entered does not exist on this server."));
            else
                Dialogs.showError("Invalid Property", project.mapSourceName("No Source [#Form#] Selected."));
            return;
        }
        if(targetForm.getValue() == null) {
            if((targetForm.getEditor().getText() != null) && !targetForm.getEditor().getText().isEmpty())
                Dialogs.showError("Invalid Property", project.mapTargetName("Target [#Form#] entered does not exist on this server."));
            else
                Dialogs.showError("Invalid Property", project.mapTargetName("No Target [#Form#] Selected."));

            return;
        }


        // Only a null identifier is rejected here; other text goes on to the uniqueness check
        // below.
        if(txtIdentifier.getText() == null) {
                Dialogs.showError("Invalid Property", project.mapTargetName("You must specify an Identifier for this Form Mapping."));
                return;
        }

        if(!DataMappingDefinition.isIdentifierAvailable(project.getDefinition(), null, txtIdentifier.getText())) {
                Dialogs.showError("Invalid Property", project.mapTargetName("The Identifier must be unique within this project."));
                return;
        }

        // The mapping stores form names, not Form2 objects, and is added to the project definition
        // before the stage closes.
        formMapping = new DataMappingDefinition(project, sourceForm.getValue().getName(), targetForm.getValue().getName(), txtIdentifier.getText());
        project.getDefinition().addDmdAt(formMapping, -1);
        stage.close();
    }

    @FXML private void handleSourceFormSearchAction(ActionEvent event) {
        // Identifiers already used by this project's mappings are passed to the selection dialog
        // together with the combo box and the source cache.
        Set<String> existingNames = project.getDefinition().getSourceIds();
        try {
           DialogHelper.openFormSelectionDialog(project, stage, sourceForm, project.getSourceCache(), existingNames, null);
        }
        catch(Exception e) {
            Dialogs.getInstance();
            Dialogs.showExceptionError(this, "Failed to obtain data from Source Server", e);
        }
    }

    @FXML private void handleTargetFormSearchAction(ActionEvent event) {
        Set<String> existingNames = project.getDefinition().getTargetIds();

        try {
            // Offers only non-null forms that the target server allows; if the server check
            // throws, the candidate is treated as not allowed.
            Form2.FieldFilter filter = new Form2.FieldFilter() {
                @Override
                public boolean matches(Form2 candidate) {
                    try {
                        return  ((candidate != null) && project.getTargetServer().isFormAllowed(candidate));
                    }
                    catch(Exception e) {
                        return false;
                    }
                }
            };

            DialogHelper.openFormSelectionDialog(project, stage, targetForm, project.getTargetCache(), existingNames, filter);
         }
        catch (Exception e) {
            Dialogs.getInstance();
            Dialogs.showExceptionError(project, "Failed to obtain data from Target Server", e);
        }
    }

    /**
     * Must run after FXML injection, because the labels' FXML text is passed through the project's
     * source and target name mapping.
     */
    public void setProject(Project2 p) {
        this.project = p;
        this.lblSource.setText(p.mapSourceName(this.lblSource.getText()));
        this.lblTarget.setText(p.mapTargetName(this.lblTarget.getText()));
    }

    public void setStage(Stage stage) {
        this.stage = stage;
        // Form loading starts when the stage is about to show, so setStage must be called before
        // show().
        this.stage.setOnShowing(new EventHandler() {
            @Override public void handle(Event e) {
                bindLoadingState();
            }
        });

        sourceForm.valueProperty().addListener(new ChangeListener<Form2>() {
            @Override public void changed(ObservableValue ov, Form2 oldVal, Form2 newVal) {
                Form2 selected = sourceForm.valueProperty().get();
            }
        });
    }

    public DataMappingDefinition getFormMapping() {
        return formMapping;
    }

    /**
     * Search buttons are bound to their combo boxes' disabled state, so they stay unusable while
     * each list loads.
     */
    private void bindLoadingState() {
        this.pBarLoading.progressProperty().set(ProgressBar.INDETERMINATE_PROGRESS);
        this.lblLoading.textProperty().set("Loading. Please Wait...");
        btnSelectSourceForm.disableProperty().bind(sourceForm.disableProperty());
        btnSelectTargetForm.disableProperty().bind(targetForm.disableProperty());

        // The combo box stays disabled until its list status is 2 (loaded) or -1 (failed)
        ChangeListener<Number> listStatusListener = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue observable, Number oldValue, Number newValue) {
                // For example, status 1 keeps the source combo disabled, while status 2 or -1
                // enables it.
                sourceForm.disableProperty().set((newValue.intValue() != 2) && (newValue.intValue() != -1));
                updateLoadingState();
            }
        };

        try {
            // The source list is loaded without a filter; status changes reach listStatusListener.
            sourceForm.loadForms(project, listStatusListener, null);
        }
        catch(Exception ex) {
            Dialogs.showExceptionError(project, "Source: Initialisation Failure", ex);
        }


        listStatusListener = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue observable, Number oldValue, Number newValue) {
                // Uses the same enable rule as the source list, but for the target combo.
                targetForm.disableProperty().set((newValue.intValue() != 2) && (newValue.intValue() != -1));
                updateLoadingState();
                if((newValue.intValue() != 2) && (newValue.intValue() != -1)) {
                }
            }
        };

        try {
            Form2.FieldFilter filter = new Form2.FieldFilter() {
                @Override
                public boolean matches(Form2 candidate) {
                    try {
                        return project.getTargetServer().isFormAllowed(candidate);
                    }
                    catch(Exception e) {
                        return false;
                    }
                }
            };

            // The target list uses the same server permission check as the search dialog's filter.
            targetForm.loadForms(project, listStatusListener, filter);
        }
        catch(Exception ex) {
            Dialogs.showExceptionError(project, "Target: Initialisation Failure", ex);
        }
    }

    private void updateLoadingState() {
        // Stays in the loading state until both combo boxes report finished.
        boolean loading = !(sourceForm.isFinished() && targetForm.isFinished());

        lblLoading.visibleProperty().set(loading);
        pBarLoading.visibleProperty().set(loading);
        if(loading)
            stage.getScene().setCursor(Cursor.WAIT);
        else
            stage.getScene().setCursor(Cursor.DEFAULT);

        if(!loading) {
            StringBuilder message = new StringBuilder();
            int errorCount = 0;
            // A status of -1 marks a failed load, and its message is appended to the combined
            // error text.
            if(sourceForm.statusProperty().get() == -1) {
                message.append(project.mapSourceName(String.format("Failed to Load Source Server [#Form#] List.\n%s", sourceForm.messageProperty().get())));
                errorCount++;
            }
            if(targetForm.statusProperty().get() == -1) {
                // A blank line separates the target failure from a source failure when both
                // occurred.
                if(message.length() > 0)
                    message.append("\n\n");
                message.append(project.mapTargetName(String.format("Failed to Load Target Server [#Form#] List.\n%s", targetForm.messageProperty().get())));
                errorCount++;
            }

            // For example, two failures give the title "2 Failures while initialising lists" and
            // one gives "1 Failure while initialising lists".
            if(errorCount > 0)
                Dialogs.showLoggedError(project,
                                String.format("%d Failure%s while initialising lists", errorCount, (errorCount == 1) ? "" : "s"),
                                message.toString());
        }
     }
}
