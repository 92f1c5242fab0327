/*
 * Controls the project properties dialog, which has edit, open and create modes. The caller wires
 * it with setStage, loadProject and setMode. loadProject fills the fields from the project
 * definition and loads one connection sub-form per server type; the sub-form's ExpressionHost
 * controller is kept for the source and for the target. Changing a server type combo swaps in the
 * matching FXML pane. On OK the inputs and licence rules are checked in turn. If a server changed
 * while mappings exist, the user chooses to keep or invalidate the ID history before the
 * definition is updated and the stage hidden. Callers then read isConfirmed and the change flags.
 */
package UI;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import app.convert.BaseServer;
import app.dialog.Dialogs;
import app.mapping.Connection2;
import app.mapping.DataMappingDefinition;
import app.mapping.Project2;
import app.mapping.SettingsManager;
import app.util.FileUtils;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

/**
 * FXML Controller class
 */
public class ProjectPropertiesController implements Initializable {
    /**
     * Mode constants passed to setMode; they decide which fields are editable and the OK button's
     * label.
     */
    public static final int MODE_EDIT = 0;
    public static final int MODE_OPEN = 1;
    public static final int MODE_CREATE = 2;

    private Project2 project = null;
    private Stage stage = null;
    /**
     * Controller of the loaded source connection sub-form; null when the selected type has no
     * matching FXML.
     */
    private ExpressionHost sourceConnection = null;
    private ExpressionHost targetConnection = null;
    private boolean confirmed = false;
    private int mode = MODE_EDIT;
    /**
     * Set in handleOKAction from each connection's isServerChanged and reset by loadProject.
     */
    private boolean sourceServerChanged = false;
    private boolean targetServerChanged= false;
    /**
     * Set in handleOKAction from each connection's isCredentialsChanged.
     */
    private boolean sourceChangePending = false;
    private boolean targetChangePending = false;

    @FXML private Pane sourceConnectionPane;
    @FXML private Pane targetConnectionPane;
    @FXML private TextField projectName;
    @FXML private ComboBox<String> sourceServerType;
    @FXML private ComboBox<String> targetServerType;
    @FXML private Button btnCancel;
    @FXML private Button btnOK;
    @FXML private TextField projectLocation;
    @FXML private Button btnBrowse;
    @FXML private TabPane thProperties;
    @FXML private Tab tabConnections;
    @FXML private Tab tabNotes;
    @FXML private TextArea txtNotes;
    @FXML private Label lblName;
    @FXML private Label lblProjectPropertiesNote;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // The target combo gets its own list from getServerTypesWithoutOracle, and
        // loadTargetConnectionPane has no Oracle case to match it.
        sourceServerType.setItems(FXCollections.observableList(BaseServer.getAvailableServerTypes()));
        targetServerType.setItems(FXCollections.observableList(BaseServer.getServerTypesWithoutOracle()));
        // Browse is disabled whenever the location field is not editable, which setMode allows
        // only in create mode.
        btnBrowse.disableProperty().bind(Bindings.not(projectLocation.editableProperty()));
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void setMode(int type) {
        // Name and location can be edited only when creating a project.
        projectName.setEditable(type == MODE_CREATE);
        projectLocation.setEditable(type == MODE_CREATE);
        mode = type;

        switch (type) {
            case MODE_OPEN:
                btnOK.setText("Open");
                break;
            case MODE_CREATE:
                btnOK.setText("Create");
                break;
            default:
                btnOK.setText("OK");
        }
        // Server types are locked in edit mode; sub-forms already loaded are told the same, so
        // calling setMode after loadProject reaches them too.
        sourceServerType.disableProperty().set(type == MODE_EDIT);
        targetServerType.disableProperty().set(type == MODE_EDIT);
        if(sourceConnection != null)
            sourceConnection.setServerEditable(type != MODE_EDIT);

        if(targetConnection != null)
            targetConnection.setServerEditable(type != MODE_EDIT);

        lblProjectPropertiesNote.setText(buildNoteText(project, mode));
    }

    public boolean isSourceServerChanged() {
        return sourceServerChanged;
    }

    public boolean isTargetServerChanged() {
        return targetServerChanged;
    }

    public boolean isSourceChangePending() {
        return sourceChangePending;
    }

    public boolean isTargetChangePending() {
        return targetChangePending;
    }

    /**
     * True if either server identity changed on OK, or if either connection's built result reports
     * itself modified.
     */
    public boolean hasServerChanges() {
        return  sourceServerChanged
                || targetServerChanged
                || ((sourceConnection != null) && (sourceConnection.getResult() != null) && sourceConnection.getResult().isModified())
                || ((targetConnection != null) && (targetConnection.getResult() != null) && targetConnection.getResult().isModified());
    }

    public void loadProject(Project2 p, boolean isNew) {
        project = p;

        // Template projects relabel the name field.
        if(project.getDefinition().isTemplate())
            lblName.setText("Template Name");

        if(project.getDefinition().getSource() != null)
            sourceServerType.valueProperty().set(project.getDefinition().getSource().getTypeName());


        // A sub-form is loaded only into an empty pane, so calling loadProject again keeps the
        // existing connection forms and their state.
        if(sourceConnectionPane.getChildren().size() == 0) {
            loadSourceConnectionPane(sourceServerType.valueProperty().get());
            // The last argument is true for an existing project and false for a new one.
            if(sourceConnection != null)
                sourceConnection.loadConnection(Connection2.Role.SOURCE, project.getDefinition().getSource(), project, !isNew);
        }

        if(project.getDefinition().getTarget() != null)
            targetServerType.valueProperty().set(project.getDefinition().getTarget().getTypeName());

        if(targetConnectionPane.getChildren().size() == 0) {
            loadTargetConnectionPane(targetServerType.valueProperty().get());
            if(targetConnection != null)
                targetConnection.loadConnection(Connection2.Role.TARGET, project.getDefinition().getTarget(), project, !isNew);
        }

        projectName.setText(project.getDefinition().getProjectName());
        projectLocation.setText(project.getDefinition().getProjectLocation());
        txtNotes.setText(project.getDefinition().getNotes());

        // Change flags are reset so they describe only what the next OK produces.
        sourceServerChanged = false;
        targetServerChanged = false;
        thProperties.getSelectionModel().select(tabConnections);
        lblProjectPropertiesNote.setText(buildNoteText(project, mode));
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    @FXML private void handleOKAction(ActionEvent event) {
        confirmed = true;

        // Checks run in a fixed order (name, location, folder, existing project file, connections,
        // licence) and stop at the first failure, leaving the dialog open.
        if((projectName.getText() == null) || projectName.getText().isEmpty()) {
            Dialogs.showLoggedError(project, "Invalid Properties", "Name cannot be empty");
            return;
        }

        if((projectLocation.getText() == null) || projectLocation.getText().isEmpty()) {
            Dialogs.showLoggedError(project, "Invalid Properties", "Location cannot be empty");
            return;
        }

        File testFile = new File(projectLocation.getText());

        try {
            // Any SecurityException from the file system check is reported and ends the attempt.
            if(!testFile.isDirectory()) {
                Dialogs.showLoggedError(project, "Invalid Properties", "Location specified does not exist");
                return;
            }
        }
        catch(SecurityException e) {
            Dialogs.showExceptionError(project, "Invalid Properties", e);
            return;
        }

        // For example, location "C:\p" and name "Demo" give "C:\p//Demo//Demo.xml", which is
        // refused in create mode if it already exists.
        testFile = new File(String.format("%s//%s//%s.xml", projectLocation.getText(), projectName.getText(), projectName.getText()));

        try {
            if((mode == MODE_CREATE)
                    && testFile.exists()) {
                Dialogs.showLoggedError(project, "Invalid Properties", "This project already exists. Please specify a different name or location");
                return;
            }
        }
        catch(SecurityException e) {
            Dialogs.showExceptionError(project, "Invalid Properties", e);
            return;
        }

        // A null connection means the chosen server type loaded no sub-form.
        if(sourceConnection == null) {
            Dialogs.showLoggedError(project, "Invalid Properties", "No Source Server Specified");
            return;
        }

        if(!sourceConnection.validateInput("Source Connection"))
            return;

        if(targetConnection == null) {
            Dialogs.showLoggedError(project, "Invalid Properties", "No Target Server Specified");
            return;
        }

        if(!targetConnection.validateInput("Target Connection"))
            return;

        // Under a same-type licence, the source and target server types must match.
        if(SettingsManager.getInstance().getLicence().isSameTypeRestricted() && (sourceConnection.getResult().getServerType() != targetConnection.getResult().getServerType())) {
            Dialogs.showLoggedError(project, "Licence Restriction", "The current licence only allows you to migrate records between the same type of server.\n\nUpgrade to an unrestricted licence if you want to migrate between different server types.");
            return;
        }


        // Under a same-server licence, both connections are built with the TEST role and no
        // project, then compared with equals.
        if(SettingsManager.getInstance().getLicence().isSameServerRestricted() && !sourceConnection.buildResult(null, Connection2.Role.TEST, false).equals(targetConnection.buildResult(null, Connection2.Role.TEST, false))) {
            Dialogs.showLoggedError(project, "Licence Restriction", "The current licence only allows you to migrate records between the same source and target server.\n\nUpgrade to an unrestricted licence if you want to migrate between different servers");
            return;
        }


        try {
            sourceServerChanged = sourceConnection.isServerChanged();
            targetServerChanged = targetConnection.isServerChanged();
            sourceChangePending = sourceConnection.isCredentialsChanged();
            targetChangePending = targetConnection.isCredentialsChanged();

            // The ID mapping question is asked only when a server identity changed and the project
            // already has mappings.
            if((sourceServerChanged || targetServerChanged)
                    && (project.getDefinition().getDmdCount() > 0)) {
                // A result equal to Dialogs.RESULT_CANCEL stops here, 1 invalidates the ID
                // history, and any other result continues without invalidating.
                switch(confirmIdMappingReset(sourceServerChanged, targetServerChanged)) {
                    case Dialogs.RESULT_CANCEL:
                        return;
                    case 1:
                        project.invalidateIdHistory();
                }
                showServerChangedNotice(sourceServerChanged, targetServerChanged);
            }

            project.getDefinition().setProjectName(projectName.getText());
            project.getDefinition().setProjectLocation(projectLocation.getText());
            project.getDefinition().setNotes(txtNotes.getText());
            // Connections are built with their real roles; the last argument is false only in
            // create mode.
            project.getDefinition().setSource(sourceConnection.buildResult(project, Connection2.Role.SOURCE, mode != MODE_CREATE));
            project.getDefinition().setTarget(targetConnection.buildResult(project, Connection2.Role.TARGET, mode != MODE_CREATE));
         }
        catch(Exception ex) {
            Dialogs.showExceptionError(project, "Error While Setting Project Properties", ex);
            return;
        }
        // The stage is hidden on success, while cancel closes it.
        stage.hide();
    }

    @FXML private void handleCancelProjectPropertiesAction(ActionEvent event) {
        try {
            // Cleared so the caller treats the dialog as dismissed.
            confirmed = false;
            stage.close();
        } catch (Exception ex) {
            Dialogs.showError("Unexpected Error", ex.getMessage() == null ? ex.getClass().getName() : ex.getMessage());
        }
    }

    @FXML private void handleGetFolderButton(ActionEvent event) {
        try {
            // The chooser gets the current location and project name, and its result replaces the
            // location text.
            projectLocation.setText(FileUtils.chooseProjectLocation(stage, projectLocation.getText(), projectName.getText()));
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Unexpected Error", ex);
        }
    }

    @FXML private void handleSelectSourceServerType(ActionEvent event) {
        try {
            loadSourceConnectionPane(sourceServerType.getValue());

            // Reloads the new sub-form from the saved source connection; it passes true for every
            // mode except create.
            if(sourceConnection != null)
                sourceConnection.loadConnection(Connection2.Role.SOURCE, project.getDefinition().getSource(), project, mode != MODE_CREATE);
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Unexpected Error", ex);
        }
    }

    @FXML private void handleSelectTargetServerType(ActionEvent event) {
        try {
            loadTargetConnectionPane(targetServerType.getValue());

            if(targetConnection != null)
                targetConnection.loadConnection(Connection2.Role.TARGET, project.getDefinition().getTarget(), project, mode != MODE_CREATE);
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Unexpected Error", ex);
        }
    }

    private void loadSourceConnectionPane(String selectedServerType) {
        try {
            Pane pane;
            String fxml = null;
            // Each known type maps to its own FXML; an unparsed or unmatched type leaves fxml
            // null.
            Connection2.ServerType serverType = Connection2.parseServerType(selectedServerType);

            if(serverType != null) {
                switch(serverType) {
                    case REMEDY:
                        fxml = "ConnectionPropertiesRemedy.fxml";
                        break;
                    case SNOW:
                        fxml = "ConnectionPropertiesSNow.fxml";
                        break;
                    case ORACLE:
                        fxml = "ConnectionPropertiesOracleDB.fxml";
                        break;
                }
            }

            if(fxml != null) {
                FXMLLoader loader = new FXMLLoader(this.getClass().getResource(fxml));
                pane = (Pane) loader.load();
                sourceConnection = loader.<ExpressionHost>getController();
            }
            else {
                pane = new Pane();
                sourceConnection = null;
            }

            // The pane holds at most one child, because every load removes index 0 before adding
            // the new one.
            if(sourceConnectionPane.getChildren().size() > 0)
                sourceConnectionPane.getChildren().remove(0);

            sourceConnectionPane.getChildren().add(pane);
            // Resizes the dialog so the new pane fits.
            sizeToConnectionPanes();
        }
        catch(Exception e) {
            Dialogs.showExceptionError(project, "Failed to Initialise and Display Source Connection Properties", e);
        }
    }

    private void loadTargetConnectionPane(String selectedServerType) {
        try {
            Pane pane;
            String fxml = null;
            Connection2.ServerType serverType = Connection2.parseServerType(selectedServerType);

            if(serverType != null) {
                switch(serverType) {
                    case REMEDY:
                        fxml = "ConnectionPropertiesRemedy.fxml";
                        break;
                    case SNOW:
                        fxml = "ConnectionPropertiesSNow.fxml";
                        break;
                }
            }

            if(fxml != null) {
                FXMLLoader loader = new FXMLLoader(this.getClass().getResource(fxml));
                pane = (Pane) loader.load();
                targetConnection = loader.<ExpressionHost>getController();
            }
            else {
                // Same fallback as for the source; an Oracle type lands here for the target.
                pane = new Pane();
                targetConnection = null;
            }

            if(targetConnectionPane.getChildren().size() > 0)
                targetConnectionPane.getChildren().remove(0);

            targetConnectionPane.getChildren().add(pane);
            sizeToConnectionPanes();
        }
        catch(Exception e) {
            Dialogs.showExceptionError(project, "Failed to Initialise and Display Target Connection Properties", e);
        }
    }

    /* the dialog grows to show connection panes loaded after it was sized;
       the tab pane's size is kept until it is asked again */
    private void sizeToConnectionPanes() {
        // Sizing is skipped while no stage has been set.
        if(stage != null) {
            thProperties.requestLayout();
            stage.sizeToScene();
        }
    }

    /**
     * Returns 0 to keep the ID history, 1 to invalidate it, or -1 if the user backs out at either
     * of the two prompts.
     */
    private int confirmIdMappingReset(boolean srcServerChanged, boolean tgtServerChanged) {
        List<DataMappingDefinition> idCacheUserList = new ArrayList<>();
        String serversAffectedString = describeChangedServers(srcServerChanged, tgtServerChanged);

        if(serversAffectedString == null) // No Servers Changed - Confirmation not required
            return 0;

        // Collects the mappings that use server defined record IDs; only those with a saved .dat
        // history file count.
        project.getDefinition().fillRecordIdDmds(idCacheUserList);

        if(!idCacheUserList.isEmpty()) {
            StringBuilder message = new StringBuilder(500);
            int fileCount = 0;

            for(DataMappingDefinition mapping : idCacheUserList) {
                // The history file sits in the project's ID history folder and is named from the
                // sanitized mapping identifier.
                File file = new File(String.format("%s%s%s.dat", project.getIdHistoryFolder(), File.separator, FileUtils.sanitizeFileName(mapping.getIdentifier())));

                if(file.exists()) {
                    fileCount++;
                    // At most five mappings are listed; for example, eight files list five plus a
                    // line counting the remaining three.
                    if((fileCount) <= 5)
                        message.append(mapping.getSourceForm()).append(" -> ").append(mapping.getIdentifier()).append("\n");
                }
            }

            if(fileCount > 0) {
                if(fileCount > 5)
                    message.append("and ").append(fileCount - 5).append("more.... \n");

                message.insert(0, String.format("The following Form Mappings use 'Server Defined Record ID' mapping and appear to have recorded ID Mapping data from their previous executions against the previous %s.\n\n",
                                                serversAffectedString,
                                                serversAffectedString));

                // The verb is "have" when both servers changed and "has" when only one did.
                message.append(String.format("\nIf the Record ID's on the new %s are NOT in sync with those on the previously used %s, these mappings may not operate correctly at execution time, resulting in possible update of the wrong record and execution time errors.\n\nIf you want to continue to use these mappings in future executions click 'USE'\nIf you want to invalidate these mappings, so they will not be used, click 'INVALIDATE'\n\nAlways click 'USE' if the actual %s being referenced with these connection details %s not changed.",
                                                serversAffectedString,
                                                serversAffectedString,
                                                serversAffectedString,
                                                ((srcServerChanged && tgtServerChanged) ? "have" : "has") ));

                // Each choice needs a second confirmation where only RESULT_RETRY goes ahead; both
                // inner switches return on every path, so no case falls through.
                switch(Dialogs.showUseInvalidateCancel("Server Changed: Confirm Use/Invalidate existing ID Mapping Data", message.toString())) {
                    case 0: // Keep Existing Mapping
                        switch(Dialogs.showAbortOverrideRetry("Confirm Continued Use all ID Mapping History",
                                         "-  All form migrations using 'Server Defined Record ID' key mapping will\n" +
                                         "   use existing ID mapping history records from previous executions to\n" +
                                         "   identify the target record to update (if any).\n\n" +

                                         "-  If the record ID's are NOT in sync on the old and new server, the wrong \n" +
                                         "   target entry can be updated or duplicates can be created.\n\n" +

                                         "-  Target Fields using a reference mapping defined against a\n" +
                                         "   'Server Defined Record ID' key mapping may be set incorrectly\n" +
                                         "   or set to NULL.\n\n" +

                                         "If you are in any way unsure, select 'Cancel', and make a copy" +
                                         " of the project folder before changing the Source/Target Server.")) {
                                                case Dialogs.RESULT_RETRY:
                                                    return 0;
                                                default:
                                                    return -1;
                                                }
                    case 1: // Invalidate Existing Mapping Entries
                        switch(Dialogs.showAbortOverrideRetry("Confirm Invalidation of all ID Mapping History",
                                    "-  All form migrations using 'Server Defined Record ID' key mapping will\n" +
                            "   ALWAYS create a new record on first execution.\n\n" +

                            "-  All target fields using a reference mapping defined against\n" +
                            "   a 'Server Defined Record ID' key mapping will be set to NULL unless\n" +
                            "   the record they reference was created in this execution.\n\n" +


                            "This will make changes in the project folder, however mapping information will not be deleted.\n" +
                            "If you are in any way unsure, select 'Cancel' and make a copy of the project folder" +
                            " before changing the Source/Target Server.")) {
                                                case Dialogs.RESULT_RETRY:
                                                    return 1;
                                                default:
                                                    return -1;
                    }
                    default:
                        return -1;
                }
            }
            else
                return 0;
        }
        else
            return 0;
    }

    private void showServerChangedNotice(boolean srcServerChanged, boolean tgtServerChanged) {
        String serversAffectedString = describeChangedServers(srcServerChanged, tgtServerChanged);

        // For example, a source-only change gives the title "Source Server Changed"; "(s)" is
        // appended only when both servers changed.
        if(serversAffectedString != null)
            Dialogs.showWarning(String.format("%s Changed", serversAffectedString),
                                              String.format("You are advised to check that all form, field and value references within the project still exist on the new %s%s.\n\nChanges made to Project Properties will apply immediately , and be recorded next time the project is saved.",
                                                             serversAffectedString,
                                                             ((srcServerChanged && tgtServerChanged) ? "(s)" : "")
                                                          )
                                             );
    }

    /**
     * Returns null when neither server changed, and callers treat that as nothing to report.
     */
    private String describeChangedServers(boolean srcServerChanged, boolean tgtServerChanged) {
        if(srcServerChanged) {
            if(tgtServerChanged)
                return "Source and Target Servers";
            else
                return "Source Server";
        }
        else if(tgtServerChanged)
            return "Target Server";
        else
            return null;
    }

    /**
     * Returns an empty string when neither note applies; a null project skips the template check.
     */
    private String buildNoteText(Project2 p, int dialogTypeInt) {
        StringBuilder note = new StringBuilder();

        if(dialogTypeInt == MODE_EDIT)
            note.append("Note: Server identity can only be changed when the project is first opened.\n");

        if((p != null) && p.getDefinition().isTemplate())
            note.append("Note: This is a Template Project and cannot be executed,\n");

        return note.toString();
    }
}
