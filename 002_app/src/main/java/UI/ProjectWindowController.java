/*
 * Runs the main window of a JavaFX mapping-project editor with one current project at a time,
 * showing its mapping definitions in a tree and hosting element tabs (mapping editors, mapping
 * list, difference report) and information tabs (executions, reports). Leaving a project goes
 * through promptProjectActions, which turns the user's answers into an ACTION_* bit mask, and
 * executeActionFlags, which stops, applies or discards, saves and closes in that order.
 * setCurrentProject swaps listeners and loads source and target caches on a background thread
 * while the tree and bars are locked. Every tab carries Project, Controller, Source and Type
 * properties from configureTab, which the lookups and change checks read.
 */
package UI;

import Controls.TreeViewWithData;
import Controls.UnlimitedDurationTooltip;

import app.util.AppConstants;
import app.util.FileUtils;
import app.util.LicenceKeyUtil;
import app.connection.CsvWriter;
import app.dialog.Dialogs;
import app.ui.dialogs.DifferenceReportController;
import app.config.ExecutionTask;
import app.dialog2.BackgroundTaskEvent;
import app.dialog2.DialogHelper;
import app.mapping.ChangeEvent;
import app.mapping.Configurable;
import app.mapping.DataMappingDefinition;
import app.mapping.Licence;
import app.mapping.Project;
import app.mapping.Project2;
import app.mapping.ProjectTransfer;
import app.mapping.SettingsManager;
import app.mapping.StatusEntity;
import app.mapping.StatusEntity.EntityStatus;
import app.counts.ReportSelectionController;
import app.counts.ReportViewController;
import app.counts.TargetCountController;
import app.tasks.RegionLockTask;
import app.tasks.TaskProgressTracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.ResourceBundle;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableSet;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Callback;

/**
 * Serves as the FXML controller, whose initialize runs after field injection, and as a
 * java.util.Observer that setCurrentProject registers on the current project's definition; update
 * receives mapping invalidation notices through that registration.
 */
public class ProjectWindowController implements Observer, Initializable {

    /**
     * Bit flags combined with | by the prompt methods and tested with & by applySaveFlags and
     * executeActionFlags; 2, 4, 8, 16 and 64 each occupy one bit. ACTION_ABORT is -1, whose
     * two's-complement form has every bit set, so it is always tested by equality before any &
     * test, and OR-ing anything into it leaves -1: for example -1 | 64 is still -1.
     */
    private static final int ACTION_ABORT = -1;
    private static final int ACTION_STOP_EXECUTION = 2;
    private static final int ACTION_SAVE = 4;
    private static final int ACTION_APPLY = 8;
    private static final int ACTION_RESET = 16;
    private static final int ACTION_CLOSE_PROJECT = 64;
    
    /**
     * Set by bindStage; every dialog opened here uses it as its modal owner, and refreshTitle
     * writes its title, doing nothing while it is null.
     */
    private Stage stage;
    /**
     * The single open project, or null; it changes through setCurrentProject and its error
     * callback, and most handlers read it instead of taking a project argument.
     */
    private Project2 currentProject;
    /**
     * Whether difference columns are shown: new mapping and mapping-list tabs copy its value,
     * setMappingsVisible pushes changes to open tabs, and closing a project resets it to false.
     */
    private BooleanProperty showMappingTabs = new SimpleBooleanProperty(false);

    /**
     * One execution task per project, added by registerExecution and removed when that task stops
     * running; lookups rely on Project2's equals and hashCode. isExecuting, hasRunningExecution
     * and the stop-execution flag all read it.
     */
    private final Map<Project2, ExecutionTask> executionTasks = new HashMap<>();
    /**
     * Background-task listener per mapping controller, kept under the controller so the entry can
     * be dropped when its mapping tab closes.
     */
    private final Map<Object,ChangeListener<BackgroundTaskEvent>> uiEventListeners = new HashMap<>();
    /**
     * Built lazily by getMappingContextMenu on first use, whereas projectContextMenu is built by
     * buildMenus during initialize.
     */
    private ContextMenu mappingContextMenu;
    private ContextMenu projectContextMenu;
    /**
     * Tree icons loaded once from the classpath at construction; iconFor wraps one in a new
     * ImageView per cell update, since a scene graph node can have only one parent.
     */
    private final Image projectIcon = new Image(getClass().getResourceAsStream("/resources/images/Project.png"));
    private final Image templateIcon = new Image(getClass().getResourceAsStream("/resources/images/ProjectTemplate.png"));
    private final Image projectErrorIcon = new Image(getClass().getResourceAsStream("/resources/images/Project_Error.png"));
    private final Image dmdIcon = new Image(getClass().getResourceAsStream("/resources/images/DMD.png"));
    private final Image dmdErrorIcon = new Image(getClass().getResourceAsStream("/resources/images/DMD_Error.png"));

    /**
     * Title listeners attached to the current definition's version and name; kept in fields so the
     * error callback of setCurrentProject can remove exactly these instances.
     */
    private ChangeListener<Number> versionListener = null;
    private ChangeListener<String> nameListener = null;
    /**
     * Created in initialize from the loading bar and label; it queues RegionLockTasks and reports
     * whether a source already has one, which showMappingsList uses to refuse a duplicate load.
     */
    private TaskProgressTracker loadingIndicator;
    private final ObservableSet<Task> runningTasks = null;

    /**
     * buildTemplateMenu looks for this CSV inside the templates folder, first under the jar
     * directory, then under the application root.
     */
    private static final String TEMPLATE_METADATA_FILE_NAME = "templateMetaData.csv";
    private static final String TEMPLATES_FOLDER_NAME = "templates";
    /**
     * Project tree whose cells are ProjectTreeCell instances; setTreeRoot replaces its root on
     * every project change.
     */
    @FXML
    TreeViewWithData treeProject;
    
    @FXML
    AnchorPane paneTree;

    /**
     * Element tabs such as mapping editors, the mapping list and the difference report; each tab
     * added here is tagged through configureTab, and the change checks read its Project property
     * without a null test.
     */
    @FXML
    TabPane tpElements;
    
    /**
     * Information tabs for executions and migration reports, also tagged through configureTab so
     * closeProjectTabs and findInformationTab can match them.
     */
    @FXML
    TabPane tpInformation;
    
    @FXML
    private MenuItem mi_NewProject;
    @FXML
    private MenuItem mi_openProject;
    @FXML
    private MenuItem mi_ProjectProperties;
    @FXML
    private MenuItem btnHelpAbout;
    @FXML
    private MenuItem mi_SaveProject;
    @FXML
    private MenuItem mi_CloseProject;
    @FXML
    private MenuItem mi_DMDList;
    @FXML
    private MenuItem mi_Execute;
    
    @FXML
    private SplitPane paneVerticalSplit;
    
    @FXML
    private AnchorPane paneMainArea;
    
    @FXML
    private AnchorPane paneElements;
    
    @FXML
    private AnchorPane paneStatus;
    
    @FXML
    private SplitPane paneHorizontalSplit;
    @FXML
    private MenuItem mi_NewMapping;
    @FXML
    private Label lblLoading;
    @FXML
    private ProgressBar pBarLoading;
    /**
     * menuBar and toolBar, together with the tree, are disabled while runLockedTask loads a
     * project's caches.
     */
    @FXML
    private Region menuBar;
    @FXML
    private Region toolBar;
    @FXML
    private Menu men_File;
    @FXML
    private Menu men_Project;
    @FXML
    private Menu men_Help;
    @FXML
    private MenuItem mi_Licence;
    @FXML
    private MenuItem mi_ProjectVariables;
    @FXML
    private MenuItem mi_ProjectBusinessHours;
    @FXML
    private MenuItem mi_ProjectLogging;
    @FXML
    private MenuItem mi_ViewMigrationReport;
    @FXML
    private MenuItem mi_SaveAs;
    @FXML
    private MenuItem mi_MoveProject;
    @FXML
    private MenuItem mi_RenameProject;
    @FXML
    private MenuItem mi_ExitApplication;
    @FXML
    private MenuItem mi_Configure;
    @FXML
    private Menu menNew;
    @FXML
    private MenuItem mi_NewTemplate;
    /**
     * Filled during initialize by buildTemplateMenu, one entry per row of the template metadata
     * CSV, nested under its category submenus.
     */
    @FXML
    private Menu menNewProjectFromTemplate;
    @FXML
    private MenuItem mi_NewProjectFromTemplateBrowse;
    @FXML
    private Menu men_Report;
    @FXML
    private MenuItem mi_TargetCountReport;
    @FXML
    private MenuItem mi_RunDifferenceReport;
    @FXML
    private MenuItem mi_userguide;

    
    /**
     * Stores the window and guards its close button: closeProject prompts for save, and a refused
     * close consumes the event so the window stays open. Global settings are saved only after the
     * project has closed and only when the settings manager reports it has loaded; an exception
     * while saving them is ignored and the window still closes.
     */
    public void bindStage(Stage s){
        stage = s;
        s.setOnCloseRequest(new EventHandler() {

            @Override
            public void handle(Event event) {
                try {
                    if (!closeProject(currentProject, true)) {
                        event.consume();
                        return;
                    }

                    if (SettingsManager.getInstance().isLoaded()) {
                        SettingsManager.saveGlobalSettings();
                    }
                } catch (Exception e) {
                }

            }
        });
    }
    
    public Stage getStage(){
        return stage;
    }
    
    public TabPane getElementTabs(){
        return tpElements;
    }


    /**
     * Shared by the New Project and New Template actions. The current project is settled first
     * (stop, save or apply, but not closed), then a fresh definition named MappingProject or
     * MappingProjectTemplate is placed in the last folder used for that kind and the properties
     * dialog opens in new mode. The old project is closed only after that dialog is confirmed,
     * because && skips the close when showProjectDialog returns false, so cancelling leaves the
     * old project open.
     */
    private void createProject(boolean isTemplate) {
        try {
            // Passing false means the user is asked before saving; ACTION_ABORT (-1) stops here,
            // and a failed stop or save makes executeActionFlags return false, which also stops.
            int flags = promptProjectActions(this.currentProject, false);
            if (flags == ACTION_ABORT) {
                return;
            }
            if (!executeActionFlags(this.currentProject, flags)) {
                return;
            }

            File lastProjectDir = new File(SettingsManager.getInstance().getLastFolder(isTemplate));

            Project pd = null;
            Project2 newProject;
            try {
                // Project is the editable definition and Project2 wraps it; the definition is
                // handed its wrapper through setProjectFiles before the dialog sees either.
                pd = new Project(String.format("MappingProject%s", isTemplate ? "Template" : ""), lastProjectDir.toString(), null, null);
                pd.setTemplate(isTemplate);
                newProject = new Project2(pd);
                pd.setProjectFiles(newProject);
            } catch (Exception ex) {
                Dialogs.showExceptionError(pd, String.format("Error Creating %s", isTemplate ? "Template" : "Project"), ex);
                return;
            }

            // open mode 2 = new project
            if (!(showProjectDialog(newProject, 2, null)
                    && executeActionFlags(this.currentProject, ACTION_CLOSE_PROJECT))) {
                return;
            }
            // Once the project is current its log file is updated and its root is remembered as
            // the last file of its kind, template or not.
            setCurrentProject(newProject);
            pd.updateLogFile();
            SettingsManager.getInstance().setLastFile(currentProject.getProjectRoot(), isTemplate);

        } catch (Exception ex) {
            Dialogs.showExceptionError(currentProject, "Unexpected Error", ex);
        }
    }

    public BooleanProperty showMappingTabsProperty(){
        return showMappingTabs;
    }
    
    @FXML
    private void handleNewProjectAction(ActionEvent event) {
        createProject(false);
    }

    @FXML
    private void handleNewTemplateAction(ActionEvent event) {
        createProject(true);
    }

    /**
     * Lets the user pick a template folder, asking again for a folder with no project file or with
     * a non-template file, loads it as a template and turns its definition into an ordinary
     * project named MappingProject, version 1, placed in the last used project folder, before the
     * new-project dialog runs. A load failure leaves the loop through its final break with no
     * template, so the method returns without asking again.
     */
    @FXML
    private void handleNewProjectFromTemplateAction(ActionEvent event) {

        DirectoryChooser dc = new DirectoryChooser();
        dc.setTitle("Select Template Root Folder");
        File lastTemplateDir = new File(SettingsManager.getInstance().getLastFolder(true));
        if (lastTemplateDir.isDirectory()) {
            dc.setInitialDirectory(lastTemplateDir);
        }

        File projectFile = null;
        Project2 templateProject = null;
        // Loops only while the chosen folder is rejected: a missing project file or a failed
        // isValidFile check continues, a cancelled chooser returns, and a load attempt, good or
        // bad, breaks.
        while (templateProject == null) {
            File projectDirectroy = dc.showDialog(stage);
            if (projectDirectroy == null) {
                return;
            }

            // Initial Directory For Open and Save
            File currentProjectFile = new File(projectDirectroy.getParent());
            // The next pass opens at the parent of the folder just picked, so a user who chose the
            // wrong template folder starts beside it.
            dc.setInitialDirectory(currentProjectFile);

            projectFile = null;
            try {
                projectFile = Project2.findProjectFile(projectDirectroy, "", "xml", true);
            } catch (Exception ex) {
                Dialogs.showExceptionError(currentProject, "Failed to obtain Template Definition file", ex);
            }
            if (projectFile == null) {
                Dialogs.showError("Not a Valid Template Project", String.format("Cannot find project file %s.xml in this folder", projectDirectroy.getName()));
                continue;
            }

            try {
                if (!Project2.isValidFile(projectFile)) {
                    Dialogs.showLoggedError(currentProject, "Project Selected is not a Template", "The project selected is not a template project.");
                    continue;
                }
                // prepareTemplate and checkCompatibility run right after the load;
                // checkCompatibility only shows a warning and its result is not used here.
                templateProject = Project2.load(projectFile, true, false);
                templateProject.prepareTemplate();
                checkCompatibility(templateProject);
            } catch (Exception e) {
                Dialogs.showExceptionError(currentProject, "Failed to Load Template", e);
            }
            break;
        }

        if (templateProject == null) {
            return;
        }

        try {

            // The current project is settled only after the template loaded, so a template that
            // fails to load never triggers a save prompt.
            int flags = promptProjectActions(currentProject, false);
            if (flags == ACTION_ABORT) {
                return;
            }
            if (!executeActionFlags(this.currentProject, flags)) {
                return;
            }

            // These setters change the loaded template definition in memory so it becomes a plain
            // project; showProjectDialog in mode 2 then saves it as new when confirmed.
            File lastProjectDir = new File(SettingsManager.getInstance().getLastFolder(false));
            templateProject.getDefinition().setProjectLocation(lastProjectDir.toString());
            templateProject.getDefinition().setProjectName("MappingProject");
            templateProject.getDefinition().setTemplate(false);
            templateProject.getDefinition().setVersion("1");
            
            // open mode 2 = new project
            if (!(showProjectDialog(templateProject, 2, projectFile==null?null:projectFile.getName())
                    && executeActionFlags(this.currentProject, ACTION_CLOSE_PROJECT))) {
                return;
            }
            setCurrentProject(templateProject);
            templateProject.getDefinition().updateLogFile();
            SettingsManager.getInstance().setLastFile(templateProject.getProjectRoot(), false);

        } catch (Exception ex) {
            Dialogs.showExceptionError(currentProject, "Unexpected Error", ex);
        }
    }    

    /**
     * Builds the action for one template menu entry, bound to a fixed template folder. It follows
     * the same steps as picking a template by hand but stops at the first problem instead of
     * asking again, and it places the new project in the Projects folder given by FileUtils,
     * falling back to the last used project folder when that folder does not exist.
     */
    public EventHandler<ActionEvent> createTemplateHandler(File templateDirectroy){
        
        return new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                
            Project2 templateProject = null;
            // A null folder only shows an error; buildTemplateMenu installs this handler only for
            // entries whose project file was found.
            if (templateDirectroy == null) {
                Dialogs.showError("No Associated Template Found", "No template associated.");
                return;
            }

            File projectFile = null;
            try {
                projectFile = Project2.findProjectFile(templateDirectroy, "", "xml", true);
            } catch (Exception ex) {
                Dialogs.showExceptionError(currentProject, "Failed to obtain Template Definition file", ex);
                return;
            }
            
            if(projectFile == null){
                Dialogs.showError("Not a Valid Template Project", String.format("Cannot find project file %s.xml in this folder", templateDirectroy.getName()));
                return;
            }

            try {
                if (!Project2.isValidFile(projectFile)) {
                    Dialogs.showLoggedError(currentProject, "Project Selected is not a Template", "The project selected is not a template project.");
                    return;
                }
                templateProject = Project2.load(projectFile, true, false);
                templateProject.prepareTemplate();
                checkCompatibility(templateProject);
            } catch (Exception e) {
                Dialogs.showExceptionError(currentProject, "Failed to Load Template", e);
                return;
            }

            try {
                int flags = promptProjectActions(currentProject, false);
                if (flags == ACTION_ABORT) {
                    return;
                }
                if (!executeActionFlags(currentProject, flags)) {
                    return;
                }

                File templateDir = new File(FileUtils.getProjectsFolder("Projects", true));
                if(!templateDir.exists()){
                    templateDir = new File(SettingsManager.getInstance().getLastFolder(false));
                }
                Project pd = null;
                templateProject.getDefinition().setProjectLocation(templateDir.toString());
                templateProject.getDefinition().setProjectName("MappingProject");
                templateProject.getDefinition().setTemplate(false);
                templateProject.getDefinition().setVersion("1");
                
                // open mode 2 = new project
                if (!(showProjectDialog(templateProject, 2, templateDirectroy.getName())
                        && executeActionFlags(currentProject, ACTION_CLOSE_PROJECT))) {
                    return;
                }
                setCurrentProject(templateProject);
                templateProject.getDefinition().updateLogFile();
                SettingsManager.getInstance().setLastFile(templateProject.getProjectRoot(), false);

            } catch (Exception ex) {
                Dialogs.showExceptionError(currentProject, "Unexpected Error", ex);
            }

            }
        };
    }

    @FXML
    private void handleViewAboutAction(ActionEvent event) {
        showAboutDialog();
    }

    @FXML
    private void handleOpenUserGuide(ActionEvent event) {
        DialogHelper.openUserGuide();
    }

    @FXML
    private void handleViewProjectPropertiesAction(ActionEvent event) {
        try {
            if (currentProject != null) {
                // open mode 0 = properties
                showProjectDialog(currentProject, 0, null);
            }
        } catch (Exception ex) {
            Dialogs.showExceptionError(currentProject, "Unexpected Error", ex);
        }
    }

    @FXML
    private void handleViewProjectVariablesAction(ActionEvent event) {
        try {
            if (currentProject != null) {
                showProjectVariables(currentProject);
            }
        } catch (Exception ex) {
            Dialogs.showExceptionError(currentProject, "Unexpected Error", ex);
        }
    }

    @FXML
    private void handleViewProjectBusinessHoursAction(ActionEvent event) {
        try {
        if (currentProject != null) {
            showBusinessHours(currentProject);
        }
                
        } catch (Exception ex) {
            Dialogs.showExceptionError(currentProject, "Unexpected Error", ex);
        }    
    }

    @FXML
    private void handleViewMigrationReportAction(ActionEvent event) {
        try {
            showMigrationReport(currentProject);
            
        } catch (Exception ex) {
            Dialogs.showExceptionError(currentProject, "Unexpected Error", ex);
        }
    }

    @FXML
    private void handleViewTargetCountReport(ActionEvent event) {
        try {
            showTargetCountReport(currentProject);
            
        } catch (Exception ex) {
            Dialogs.showExceptionError(currentProject, "Unexpected Error", ex);
        }
    }

    @FXML
    private void handleDifferenceReport(ActionEvent event) {
        try {
            showDifferenceReport(currentProject);
            
        } catch (Exception ex) {
            Dialogs.showExceptionError(currentProject, "Unexpected Error", ex);
        }
    }

    @FXML
    private void handleViewLoggingAction(ActionEvent event) {
        try {
        if (currentProject != null) {
            showLoggingDialog(currentProject);
        }
        } catch (Exception ex) {
            Dialogs.showExceptionError(currentProject, "Unexpected Error", ex);
        }    
    }

    /**
     * Opens a project folder chosen by the user. The current project is settled (stop, save,
     * apply) before the chooser appears, and it is closed once the folder loop ends but before the
     * open dialog, so cancelling that dialog leaves no project open. Only a confirmed open dialog
     * makes the loaded project current.
     */
    @FXML
    private void handleOpenProjectAction(ActionEvent event) {

        try {

            int flags = promptProjectActions(currentProject, false);
            if (flags == ACTION_ABORT) {
                return;
            }
            if (!executeActionFlags(this.currentProject, flags)) {
                return;
            }
            
            DirectoryChooser dc = new DirectoryChooser();
            dc.setTitle("Select Project Root Folder");
            File lastProjectDir = new File(SettingsManager.getInstance().getLastFolder(false));
            dc.setInitialDirectory(lastProjectDir);
            Project2 openedProject = null;
            // Loops until a folder holds a project file; a cancelled chooser returns, and a load
            // failure breaks with openedProject still null.
            while (openedProject == null) {
                File projectDirectroy = dc.showDialog(stage);
                if (projectDirectroy == null) {
                    return;
                }

                // Initial Directory For Open and Save
                File currentProjectFile = new File(projectDirectroy.getParent());
                dc.setInitialDirectory(currentProjectFile);

                File projectFile = null;
                try {
                    projectFile = Project2.findProjectFile(projectDirectroy, "", "xml", true);
                } catch (Exception ex) {
                    Dialogs.showExceptionError(currentProject, "Failed to obtain Project Definition file", ex);
                }
                
                if (projectFile == null) {
                    Dialogs.showError("Not a Valid Mapping Project", String.format("Cannot find project file %s.xml in this folder", projectDirectroy.getName()));
                    continue;
                }
                
                // The project file's folder name decides the template flag by its _TEM_ prefix: a
                // folder named _TEM_Sales counts as a template, Sales does not. That flag picks
                // which last-file setting is updated, before the load is even tried.
                String projectRootFolderName = projectFile.getParentFile().getName();
                boolean isTemplate = projectRootFolderName.startsWith("_TEM_");
                SettingsManager.getInstance().setLastFile(projectDirectroy.getAbsolutePath(), isTemplate);
                
                try{
                    // Loaded with both flags true, whereas the template paths pass false as the
                    // last argument.
                    openedProject = Project2.load(projectFile, true, true);
                    checkCompatibility(openedProject);
                    
                    String projectRootFolder = projectFile.getParentFile().getAbsolutePath();
                    // When the folder prefix and the definition's template flag disagree the user
                    // is asked; a reply of 1 changes the definition's flag to match the folder,
                    // and any other reply leaves the mismatch in place.
                    if(isTemplate != openedProject.getDefinition().isTemplate()){
                        if(openedProject.getDefinition().isTemplate()){
                            // file says template, but the folder flag says not
                            
                            if (Dialogs.showYesNoWarning("Project Folder Prefix is inconsistent", 
                                String.format("The project folder does not have the prefix '%s', however the project definition indicates that this is a template project.\nDo you want to remove the template flag from this project?", 
                                        "_TEM_",
                                        "_TEM_")) == 1) {
                                openedProject.getDefinition().setTemplate(false);
                            }
                        }else{
                            if (Dialogs.showYesNoWarning("Project Folder Prefix is inconsistent", 
                                String.format("The project folder has the prefix '%s', however the project definition indicates that this is is NOT a template project.\nDo you want to add the template flag to this project?", 
                                        "_TEM_",
                                        "_TEM_")) == 1) {
                                openedProject.getDefinition().setTemplate(true);
                            }                            
                        }
                    }
                    
                    // check the project folder matches project name and location definition attributes
                    // after a manual rename operation is might need to be corrected
                    if(!projectRootFolder.equals(Project2.buildProjectRoot(projectDirectroy.getParent(), openedProject.getDefinition().getProjectName(), openedProject.getDefinition().isTemplate()))){
                        
                        // Reached when the folder path differs from the root that buildProjectRoot
                        // derives from the parent folder, the definition's name and its template
                        // flag, for instance after the folder was renamed outside the application;
                        // renameProject gets the chosen folder, then the definition is saved at
                        // the resulting project file path.
                        Dialogs.showWarning("Project File Name is Inconsistent", "The project folder location,file name and project do not match.\nThe project file names will be updated to be consistent.");
                        
                        if(openedProject.renameProject(projectDirectroy.getAbsolutePath())){
                            
                        }
                        openedProject.getDefinition().save(openedProject.getProjectFilePath());
                    }
                
                }catch(Exception e){
                    Dialogs.showExceptionError(currentProject, "Failed to Load Project", e);
                }                

                break;
                
            }

            // Closes the previous project without further questions, since its changes were
            // settled before the chooser appeared; the result is not checked.
            if (currentProject != null) {
                if (!executeActionFlags(this.currentProject, ACTION_CLOSE_PROJECT)) {
                    
                }
            }

            // The open dialog (mode 1) may change server settings; only a confirmed dialog makes
            // the loaded project current, which starts its cache load.
            if (openedProject != null && showProjectPropertiesDialog(openedProject)) {
                setCurrentProject(openedProject);
            }
            
        } catch (Exception e) {
            Dialogs.showExceptionError(currentProject, "Failed to Complete Open Project Action", e);
        }

        
    }

    @FXML
    private void handleDisplayDMDListAction(ActionEvent event) {
        
        try {
            showMappingsListTab(currentProject);
            
        } catch (Exception ex) {
            Dialogs.showExceptionError(currentProject, "Unexpected Error", ex);
        }
    }

    @FXML
    private void handleExecuteAction(ActionEvent event) {
        
        try {
            executeProject(currentProject);
            
        } catch (Exception ex) {
            Dialogs.showExceptionError(currentProject, "Unexpected Error", ex);
        }
        
    }
    
    @FXML
    private void handleTestAction(ActionEvent event) {
    }

    @FXML
    private void handleSaveProjectAction(ActionEvent event) {

        saveCurrentProject(currentProject);        
    }
 
    @FXML
    private void handleSaveAsAction(ActionEvent event) {
        
        ProjectTransfer action = CopyMoveRenameController.showDialog(stage, currentProject, ProjectTransfer.TransferType.COPY);
        if(action != null){
            try {
                action.execute();
                // With retainVersion false the copy is saved as new, with no backup and no version
                // increment; with true, saveProject backs it up and increments the version before
                // writing.
                saveProject(currentProject, ! action.retainVersion);
                SettingsManager.getInstance().setLastFile(currentProject.getProjectRoot(), currentProject.getDefinition().isTemplate());
            } catch (Exception ex) {
                Dialogs.showExceptionError(currentProject, "Save As Operation Failed", ex);
            }
        }
    }    
    
    @FXML
    private void handleMoveProjectAction(ActionEvent event) {
        
        // A move has no save step; only the last-file setting is refreshed from the project's root
        // after the transfer.
        ProjectTransfer action = CopyMoveRenameController.showDialog(stage, currentProject, ProjectTransfer.TransferType.MOVE);
        if(action != null){
            try {
                action.execute();
                SettingsManager.getInstance().setLastFile(currentProject.getProjectRoot(), currentProject.getDefinition().isTemplate());
            } catch (Exception ex) {
                Dialogs.showExceptionError(currentProject, "Move Operation Failed", ex);
            }
        }
        
    }
    
    @FXML
    private void handleRenameProjectAction(ActionEvent event) {
        
        ProjectTransfer action = CopyMoveRenameController.showDialog(stage, currentProject, ProjectTransfer.TransferType.RENAME);
        if(action != null){
            try {
                action.execute();
                // Menus are refreshed treating the project as open and initialised, then its root
                // becomes the last file for its kind.
                updateMenuState(true, true, currentProject.getDefinition().isTemplate());
                SettingsManager.getInstance().setLastFile(currentProject.getProjectRoot(), currentProject.getDefinition().isTemplate());
            } catch (Exception ex) {
                Dialogs.showExceptionError(currentProject, "Rename Operation Failed", ex);
            }
        }
        
    }
    
    @FXML
    private void handleCloseProjectAction(ActionEvent event) {
        closeProject(currentProject, true);
    }

    @FXML
    private void handleExitApplicationAction(ActionEvent event) {
        try {
            // Exit asks for confirmation, then closes the project with its save prompts; a cancel
            // at either step keeps the application running. Settings are saved before
            // System.exit(0) ends the JVM, which bypasses the window's close-request handler.
            if (Dialogs.showOkCancel("Close ITSM Bridge", "Are you sure you want to exit the Application?") != Dialogs.RESULT_OK) {
                return;
            }
            
            if (!closeProject(currentProject, true)) {
                return;
            }
            
            if (SettingsManager.getInstance().isLoaded()) {
                SettingsManager.saveGlobalSettings();
            }
                    
            System.exit(0);
            
        } catch (Exception e) {
            Dialogs.showExceptionError(currentProject, "Failed to Close Application", e);
        }
        
    }
    
    @FXML
    private void handleConfigureAction(ActionEvent event) {
        try {
            // Runs the configuration tool as a separate process and waits for it to finish; see
            // launchConfigTool.
            launchConfigTool();

        } catch (Exception e) {
            Dialogs.showExceptionError(currentProject, "Failed to Run Configuration Application", e);
        }    
        
    }
    
    @FXML
    private void handleNewMappingAction(ActionEvent event) {
        showNewMappingDialog(currentProject);
     }
 
    @FXML
    private void handleViewLicenceAction(ActionEvent event) {
        try {
            // After the licensing dialog the File and Project menus follow the licence state, so
            // an unlicensed product cannot reach the project actions.
            Licence licence = SettingsManager.getInstance().getLicence();
            showLicensingDialog(licence);
            setLicenceMenusEnabled(licence.isLicenced());
            
        } catch (Exception ex) {
            Dialogs.showExceptionError(currentProject, "Unexpected Error", ex);
        }
    }

// ------------- UTILITY METHODS   
    private boolean closeProject(Project2 prj, boolean promptForSave) {
        // promptForSave true asks before saving; false passes saveConfirmed true, so changes are
        // saved without asking. ACTION_CLOSE_PROJECT is OR-ed into the answers, and an abort stays
        // an abort because -1 | 64 is -1. Returns false on abort, on a failed stop or save, or on
        // any exception, which is shown as an error.
        try {
            int flags = promptProjectActions(prj, !promptForSave);
            return executeActionFlags(prj, (flags | ACTION_CLOSE_PROJECT));

        } catch (Exception ex) {
            Dialogs.showExceptionError(currentProject, "Unexpected Error", ex);
        }
        return false;
    }

    /**
     * Asks whether to save and whether to apply pending tab edits, and returns an ACTION_* mask; a
     * null project gives 0. For a modified project, Yes then Yes to applying gives 4 | 8 | 4 = 12;
     * No to saving skips the apply question and gives 0; Cancel at either question gives -1. An
     * unmodified project with pending edits and Yes gives 12. With saveConfirmed true the save
     * question is skipped and SAVE (4) is set directly.
     */
    private int promptSaveChanges(Project2 project, boolean saveConfirmed){
        
        int rVal = 0;
        if (rVal >= 0) {

            boolean saveCancelled = false;            
            if (project == null) {
                return 0;
            }

            if (project.isModified()) {
                if (saveConfirmed) {
                    rVal |= ACTION_SAVE;
                } else {
                    // dialog result: 1 = yes, 0 = no, -1 = cancel
                    switch (Dialogs.showYesNoCancel("Save Changes?", String.format("Do you want to save changes to %s?", project.getDefinition().getProjectName()))) {
                        case Dialogs.RESULT_CANCEL:
                            rVal = ACTION_ABORT;
                            break;
                        case Dialogs.RESULT_NO:
                            saveCancelled = true;
                            break;
                        case Dialogs.RESULT_YES:
                            rVal |= ACTION_SAVE;
                            break;
                    }

                }
            }

            // Skipped after a No to saving, so declining to save also declines applying; a No here
            // leaves the mask unchanged, and executeActionFlags later discards those pending
            // edits.
            if (!saveCancelled && rVal >= 0)  {
                if (hasUnappliedChanges(project)) {
                    switch (Dialogs.showYesNoCancel("Changes Made but not Applied",
                            new StringBuilder(500)
                                    .append("Changes to the following elements have not yet been Applied:\n\n")
                                    .append(describeUnappliedChanges(project)).append("\nDo you want to Apply and save these changes?")
                                    .toString())) {
                        case Dialogs.RESULT_CANCEL:
                            rVal = ACTION_ABORT;
                            break;
                        case Dialogs.RESULT_YES:
                            rVal = rVal | (ACTION_APPLY | ACTION_SAVE);
                            break;
                    }
                }
            }
        }
        return rVal;
    }
    
    /**
     * Returns ACTION_ABORT when an open difference report refuses to close, else 0; only the
     * element tabs are consulted, not the project argument.
     */
    private int checkReportChanges(Project2 project){
        
            DifferenceReportController ctl = findDifferenceReportController();
            if(ctl == null){
                return 0;
            }
            if (!ctl.canClose()){
                return ACTION_ABORT;
            }
            return 0;    
    }   
    /**
     * Returns the stored controller of the first element tab whose Type is DifferenceReport, or
     * null when none is open.
     */
    private DifferenceReportController findDifferenceReportController(){
        for(Tab t : tpElements.getTabs()){
            if (Objects.equals(t.getProperties().get("Type"), "DifferenceReport")){
                return (DifferenceReportController) t.getProperties().get("Controller");
            }
        }
        return null;
}
    
    

    /**
     * Gathers the user's decisions for leaving a project into one mask. A running execution is
     * asked about first: Cancel sets STOP_EXECUTION (2), Continue sets ABORT. The save, apply and
     * report checks then run on the current project. Example: Cancel on the execution question,
     * then Yes to saving, gives 2 | 4 = 6; Continue gives -1, and -1 | 4 stays -1, so the abort
     * survives the later ORs.
     */
    private int promptProjectActions(Project2 prj, boolean saveConfirmed) {

        int rVal = 0;
        if(prj == null){
            return 0;
        }
        // check if project is executing and if yes ask if the user wants to stop and terminate the execution or 
        // cancel this navigation
        if (isExecuting(prj)) {
            switch (Dialogs.showContinueCancel("Project Still Executing", "Do you want to continue the execution, or cancel it?")) {
                case Dialogs.RESULT_CANCEL:
                    // stop the currently running execution
                    rVal = ACTION_STOP_EXECUTION;
                    break;
                case Dialogs.RESULT_CONTINUE:
                    rVal = ACTION_ABORT;
                    break;
            }
        }

        // ask if the user want to save changes to the project definition
        // (this includes updates to mapping definitions)
        int actionFlags = promptSaveChanges(this.currentProject, saveConfirmed);
        if (actionFlags == ACTION_ABORT) {
            return ACTION_ABORT;
        }
        rVal |= actionFlags;

        actionFlags = checkReportChanges(this.currentProject);
        if(actionFlags == ACTION_ABORT){
            return ACTION_ABORT;
        }
        rVal |= actionFlags;
        
        return rVal;
    }

    /**
     * Prompts through promptSaveChanges and carries out only the apply and save parts of the
     * answer, with no execution stop and no close.
     */
    private boolean saveProjectIfNeeded(Project2 prj, boolean saveConfirmed, boolean isNew){
        int flags = promptSaveChanges(prj, saveConfirmed);      
        
        return applySaveFlags(prj, flags, isNew);
    }
    
    /**
     * Applies pending tab edits when APPLY is set, then saves when SAVE is set; a failed apply
     * skips the save through the && short-circuit. A mask of 0 returns true with nothing done, and
     * ABORT returns false.
     */
    private boolean applySaveFlags(Project2 prj, int actionFlags, boolean isNewProject){

        boolean success = true;
        if (actionFlags == ACTION_ABORT) {
            return false;
        }

        if ((actionFlags & ACTION_APPLY) > 0) {
            success = canApplyChanges(prj);
        }

        if ((actionFlags & ACTION_SAVE) > 0) {
            success = success && saveProject(prj, isNewProject);
        }
        
        return success;
    }
    
    /**
     * Carries out a mask in a fixed order: stop the project's execution, apply and save, discard
     * edits left unapplied, then close, each step running only if the earlier ones succeeded. The
     * close acts on currentProject whatever prj is: its tabs are closed, the difference flag
     * reset, its caches closed, and setCurrentProject(null) clears the tree, title and menus.
     */
    private boolean executeActionFlags(Project2 prj, int actionFlags) {

        boolean success = true;
        if (actionFlags == ACTION_ABORT) {
            return false;
        }

        // STOP_EXECUTION is set only by promptProjectActions after isExecuting found a running
        // task for this project, so the map entry exists; cancel(true) may interrupt the running
        // task, and its result decides whether saving goes ahead.
        if ((actionFlags & ACTION_STOP_EXECUTION) > 0) {
            // stop running tasks
            success = executionTasks.get(prj).cancel(true);
        }

        // save needed changes
        if (success) {
            success = applySaveFlags(prj, actionFlags, false);
        }

        // handle changes that were not applied
        if (hasUnappliedChanges(prj) && success) {

            // Edits still pending when APPLY was not requested go to applyChanges, which reverts
            // them in each mapping editor, so a No to the apply question drops them.
            if ((actionFlags & ACTION_APPLY)==0) {
                applyChanges(prj);
            }
        }

        if (success && (currentProject != null) && ((actionFlags & ACTION_CLOSE_PROJECT) > 0)) {
            // close project
            // current project is set to null!
            closeProjectTabs();
            showMappingTabs.setValue(false);
            currentProject.closeCaches();
            setCurrentProject(null);
        }
        return success;
    }
    /**
     * buildMenus runs first, then setCurrentProject(null) puts the menus, tree and title into the
     * no-project state; loadingIndicator is created last from the injected bar and label.
     */
    public void initialize(URL url, ResourceBundle rb) {
        
        buildMenus();
        setCurrentProject(null);
        
        // Every tree cell is a ProjectTreeCell, which supplies text, icon, tooltip, context menu
        // and double-click handling for its item.
        treeProject.setCellFactory(new Callback<TreeView<String>, TreeCell<String>>() {
            @Override
            public TreeCell<String> call(TreeView<String> p) {
                return new ProjectTreeCell<>();
            }
        });
        loadingIndicator = new TaskProgressTracker(pBarLoading, lblLoading);
        
    }

    /**
     * Removes every element tab showing the given mapping definition and fires its close events so
     * the tab's handlers, such as the mapping editor's dispose step, run. Removing through the
     * iterator avoids a ConcurrentModificationException during the loop; a null source matches
     * nothing.
     */
    public void closeMappingTabs(DataMappingDefinition source) {
        Iterator<Tab> i = tpElements.getTabs().iterator();
        while (i.hasNext()) {
            Tab t = i.next();
            Configurable d = (Configurable) t.getProperties().get("Source");
            if (d != null && source != null && d.equals(source)) {
                i.remove();
                // here fire the onCloseRequest event handler to ensure the controller is disposed of
                closeTab(t);
                
            }
        }
    }

    /**
     * Element tabs are matched by Project equality and closed through closeTab; information tabs
     * are matched by definition equality, and among them only execution tabs get close events,
     * while others are just removed.
     */
    public void closeProjectTabs() {
        // close elements tabs
        Iterator<Tab> i = tpElements.getTabs().iterator();
        while (i.hasNext()) {
            Tab t = i.next();
            Project2 p = (Project2) t.getProperties().get("Project");
            if (p != null && currentProject != null && (p.equals(currentProject))) {
                i.remove();
                closeTab(t);
            }
        }
        

        i = tpInformation.getTabs().iterator();
        while (i.hasNext()) {
            Tab t = i.next();
            Project2 p = (Project2) t.getProperties().get("Project");
            if (p != null && currentProject != null && (currentProject.getDefinition().equals(p.getDefinition()))) {
                
                // An execution tab closes only after its task finished; while the task runs the
                // tab stays and a warning appears for it.
                if(t.getProperties().get("Controller") instanceof ExecutionDialog){
                    ExecutionDialog ec = (ExecutionDialog) t.getProperties().get("Controller");
                    if(!ec.isTaskRunning()){
                        i.remove();
                        closeTab(t);
                    }else{
                        Dialogs.showWarning("Execution still Running", "Unable to close Execution Tab, since the Execution process has not yet completed.");
                    }
                }else{
                    i.remove();
                }
            }
        }
    }


    // fire the close request of a removed tab and, unless it is refused, its closed event
    private void closeTab(Tab t) {
        // The tab is already out of the list when this runs, so a consumed request does not bring
        // it back; it only suppresses the closed event.
        Event request = new Event(t, t, Tab.TAB_CLOSE_REQUEST_EVENT);
        Event.fireEvent(t, request);
        if (!request.isConsumed() && t.getOnClosed() != null) {
            Event.fireEvent(t, new Event(Tab.CLOSED_EVENT));
        }
    }

    /**
     * The modal dialogs in this class share one pattern: load the FXML, hand the controller its
     * stage, make the main window the owner and block in showAndWait until the dialog closes.
     */
    private void showAboutDialog() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("About.fxml"));
            Stage newStage = new Stage();

            Parent root = (Parent) loader.load();
            AboutDialogController controller = (AboutDialogController) loader.getController();
            controller.setStage(newStage);

            Scene scene = new Scene(root);
            newStage.setScene(scene);
            newStage.setTitle("About ITSM Bridge");
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(stage);
            newStage.showAndWait();

        } catch (IOException ex) {
            Dialogs.showExceptionError(currentProject, "Failed to open About Dialog", ex);
        }
        
    }

    /**
     * Open-mode properties dialog (mode 1) used when opening a project. After a confirmed dialog
     * that changed server settings the user is asked whether to save; then the project is
     * disconnected, and a failure there only shows an error. Returns whether the dialog was
     * confirmed, or false when its FXML fails to load.
     */
    private boolean showProjectPropertiesDialog(Project2 prj) {
        
        ProjectPropertiesController controller;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("ProjectProperties.fxml"));
            Stage newStage = new Stage();

            Parent root = (Parent) loader.load();
            controller = (ProjectPropertiesController) loader.getController();
            controller.loadProject(prj, false);
            controller.setStage(newStage);
            // open mode 1 = open project
            controller.setMode(1);
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            
            if (prj.getDefinition().isTemplate()){
                newStage.setTitle(String.format("Open Template [%s]", prj.getDefinition().getProjectName()));
            }else{
                newStage.setTitle(String.format("Open Project [%s]", prj.getDefinition().getProjectName()));
            }
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(stage);
            newStage.showAndWait();

        } catch (IOException ex) {
            Dialogs.showExceptionError(prj, "Failed to open Project Properties", ex);
            return false;
        }
        if (controller.isConfirmed()) {
            if(controller.hasServerChanges()){
                saveProjectIfNeeded(prj, false, false);
            }
            // now update the connections
            try {
                prj.disconnect();
            } catch (Exception ex) {
                Dialogs.showExceptionError(prj, "Authentication Update Failed", ex);
            }
        }
        return controller.isConfirmed();
    }
    
    // open modes: 0 = properties, 1 = open, 2 = new
    private boolean showProjectDialog(Project2 prj, int openType, String newFromTemplateName){
        
        // Properties dialog for all three modes. Mode 2 passes false to loadProject and gets
        // new-project titles, naming the template when one is given. After it closes: changed
        // servers clear the current project's caches, a confirmed new project is saved and
        // announced, a confirmed dialog disconnects the project, and in mode 0 with server changes
        // the caches reload in the background with the tree and bars locked. Returns whether it
        // was confirmed.
        boolean isTemplate = prj.getDefinition().isTemplate();
        ProjectPropertiesController controller;
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("ProjectProperties.fxml"));
            Stage newStage = new Stage();

            Parent root = (Parent) loader.load();
            controller = (ProjectPropertiesController) loader.getController();
            controller.loadProject(prj, openType != 2);
            controller.setStage(newStage);
            controller.setMode(openType);
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            switch (openType) {
                case 1:
                    if (isTemplate){
                        newStage.setTitle(String.format("Open Template [%s]", prj.getDefinition().getProjectName()));
                    }else{
                        newStage.setTitle(String.format("Open Project [%s]", prj.getDefinition().getProjectName()));
                    }
                    break;

                case 2:
                    if (isTemplate){
                        newStage.setTitle("New Template");
                    }else{
                        if(newFromTemplateName != null){
                            newStage.setTitle(String.format("New Project from Template [%s]", newFromTemplateName));
                        }else{
                            newStage.setTitle("New Project");
                        }
                    }
                    break;
 
                default:
                    if (isTemplate){
                        newStage.setTitle(String.format("Template Properties [%s]", prj.getDefinition().getProjectName()));
                    }else{
                        newStage.setTitle(String.format("Project Properties [%s]", prj.getDefinition().getProjectName()));
                    }
                    break;
            }
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(stage);
            newStage.showAndWait();

        } catch (IOException ex) {
            Dialogs.showExceptionError(currentProject, "Failed to open Project Properties", ex);
            return false;
        }

        // Cache clearing targets currentProject rather than prj and is skipped when no project is
        // open.
        if(this.currentProject != null){
            if(controller.isSourceServerChanged()){
                currentProject.clearSourceCache();
            }
            if(controller.isTargetServerChanged()){
                currentProject.clearTargetCache();
            }
        }
        
        if(controller.isConfirmed()){
            if(openType == 2){
                // isNew is true here, so the new project is written without a backup or version
                // increment.
                if(saveProject(prj, (openType == 2))){
                    Dialogs.showInfo(String.format("%s Created", isTemplate?"Template":"Project"), String.format("%s %s has been created.", isTemplate?"Template":"Project", prj.getDefinition().getProjectName()));
                }
            }
        }
        
        if (controller.isConfirmed()) {
            try {
                prj.disconnect();
            } catch (Exception ex) {
                Dialogs.showExceptionError(prj, "Authentication Update Failed", ex);
            }    
        }
        
        if(controller.hasServerChanges() && controller.isConfirmed()){


            // Only the properties mode reloads caches here; the open and new modes leave loading
            // to setCurrentProject.
            if(openType == 0 ){
                
                Region[] lockControls = {treeProject, menuBar, toolBar};
                // Used for both outcomes of the reload: it recomputes the menus from the
                // connection state and hides the loading bar and label, which runLockedTask had
                // bound to the task's running state.
                Callback runOnComplete = new Callback() {
                    @Override
                    public Object call(Object param) {
                        setProjectMenusEnabled(currentProject != null);
                        updateMenuState(currentProject != null, currentProject != null && currentProject.isConnected(), currentProject != null && currentProject.getDefinition().isTemplate());
                        pBarLoading.visibleProperty().unbind();
                        lblLoading.visibleProperty().unbind();
                        lblLoading.setVisible(false);
                        pBarLoading.setVisible(false);
                        return null;
                    }
                };
                runLockedTask(prj, pBarLoading, lblLoading, lockControls, runOnComplete, runOnComplete);                
            }
            
        }
        return controller.isConfirmed();
    }
    
    private void showProjectVariables(Project2 prj){
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("ProjectVariableEditor.fxml"));
            Stage newStage = new Stage();

            Parent root = (Parent) loader.load();
            ProjectVariablesController controller = (ProjectVariablesController) loader.getController();
            controller.setVariableSource(prj.getDefinition());
            controller.setStage(newStage);
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            newStage.setTitle(String.format("ITSM Bridge - Project Variables"));
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(stage);
            newStage.showAndWait();

        } catch (IOException ex) {
            Dialogs.showExceptionError(currentProject, "Failed to open Project Variables", ex);
        }
        
    }
    
    private void showBusinessHours(Project2 prj){
        
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("BusinessHours.fxml"));
            Stage newStage = new Stage();

            Parent root = (Parent) loader.load();
            BusinessHoursEditor controller = (BusinessHoursEditor) loader.getController();
            controller.setStage(newStage);
            controller.load(prj);
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            newStage.setTitle(String.format("ITSM Bridge - Project Business Hours", prj.getDefinition().getProjectName()));
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(stage);
            newStage.showAndWait();

        } catch (IOException ex) {
            Dialogs.showExceptionError(currentProject, "Failed to open Project Business Hours", ex);
        }
        
    }

    /**
     * Two steps: a selection dialog picks a report file, then the report view loads it into a new
     * information tab. initDialog returning false, or closing the dialog with no file selected,
     * ends quietly; failures in either step show an error. When prj is null the tab's Source is
     * null, so findInformationTab never matches it.
     */
    public void showMigrationReport(Project2 prj) {
        ReportSelectionController dialogController = null;
        AnchorPane p = null;
        
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("reports/OpenMigrationReportDialog.fxml"));
            Stage newStage = new Stage();

            Parent root = (Parent) loader.load();
            dialogController = (ReportSelectionController) loader.getController();
            
            if(!dialogController.initDialog(prj, null)){
                return;
            }
            dialogController.setStage(newStage);
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            newStage.setTitle(String.format("ITSM Bridge - Open Migration Execution Report"));
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(stage);
            newStage.showAndWait();
            if(dialogController.getSelectedFile() == null) {
                return;
            }

        } catch (Exception ex) {
            Dialogs.showExceptionError(prj, "Failed to open report dialog", ex);
            return;
        }
        
        try {
            // build the report viewer controller
            FXMLLoader loader = new FXMLLoader(getClass().getResource("reports/MigrationReport.fxml"));
            p = (AnchorPane) loader.load();

            ReportViewController reportController = (ReportViewController) loader.getController();
            reportController.loadReport(prj, dialogController.getSelectedFile());

            // The tab title prefixes the selection dialog's title with "Rpt: ", and the dialog's
            // details become the tooltip.
            Tab report = new Tab(String.format("Rpt: %s", dialogController.getTitle()));
            configureTab(report, prj, reportController, "Report", prj == null ? null : prj.getDefinition(), dialogController.getDetails());
            report.setContent(p);
            tpInformation.getTabs().add(report);
            tpInformation.getSelectionModel().select(report);

        } catch (Exception ex) {
            Dialogs.showExceptionError(prj, "Failed to load report data", ex);
        }
        
        
    }
    
    /**
     * The project is set and refresh is called before showAndWait, so the counts are requested
     * before the window appears.
     */
    public void showTargetCountReport(Project2 prj) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("reports/TargetCountReportDialog.fxml"));
            Stage newStage = new Stage();

            Parent root = (Parent) loader.load();
            TargetCountController rptController = (TargetCountController) loader.getController();
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            rptController.setStage(newStage);
            newStage.setTitle(String.format("ITSM Bridge - Target Count Report"));
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(stage);
            rptController.setProject(prj);
            rptController.refresh();
            newStage.showAndWait();
            
        } catch (Exception ex) {
            Dialogs.showExceptionError(prj, "Failed to open report dialog", ex);
            return;
        }
    }
    
    private void showLoggingDialog(Project2 prj){
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("DesignTimeLogging.fxml"));
            Stage newStage = new Stage();

            Parent root = (Parent) loader.load();
            LogSettingsController controller = (LogSettingsController) loader.getController();
            controller.loadSettings(prj);
            controller.setStage(newStage);
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            newStage.setTitle(String.format("ITSM Bridge - Logging", prj.getDefinition().getProjectName()));
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(stage);
            newStage.showAndWait();

        } catch (IOException ex) {
            Dialogs.showExceptionError(currentProject, "Failed to open Project Variables", ex);
        }

    }

    
    /**
     * Opens the new-mapping dialog; if it produced a mapping, that mapping's editor tab is opened
     * for the current project. Returns false only when the dialog's FXML fails to load.
     */
    public boolean showNewMappingDialog(Project2 p) {
        NewFormMappingController controller;

        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("NewDMDMapping.fxml"));
            Stage popupStage = new Stage();

            Parent root = (Parent) loader.load();
            Scene scene = new Scene(root);
            popupStage.setScene(scene);
            popupStage.setTitle(String.format("New Data Mapping"));
            popupStage.initModality(Modality.WINDOW_MODAL);
            popupStage.initOwner(stage);

            controller = (NewFormMappingController) loader.getController();
            controller.setProject(p);
            controller.setStage(popupStage);
            popupStage.showAndWait();
            // Resets the main window cursor once the modal dialog has closed.
            this.getStage().getScene().setCursor(Cursor.DEFAULT);

        } catch (IOException ex) {
            Dialogs.showExceptionError(currentProject, "Failed to Open New Mapping Dialog", ex);
            return false;
        }
        if (controller.getFormMapping() != null) {
            showMappingsList(controller.getFormMapping(), currentProject);
            return true;
        }
        return true;
    }

    public void setProjectMenusEnabled(boolean projectIsOpen){
        
        mi_CloseProject.setDisable(!projectIsOpen);
        mi_SaveProject.setDisable(!projectIsOpen);
        mi_MoveProject.setDisable(!projectIsOpen);
        mi_SaveAs.setDisable(!projectIsOpen);
        mi_RenameProject.setDisable(!projectIsOpen);
        
    }
    
    /**
     * Enabling rules: properties and logging need an open project; the mapping list, new mapping,
     * variables, business hours and target count also need it initialised, which callers derive
     * from the connection state; execute additionally excludes templates; the difference report
     * additionally needs a current project whose definition passes its connection-type check.
     */
    public void updateMenuState(boolean projectIsOpen, boolean projectIsInitialised, boolean projectIsTemplate) {
                
                mi_ProjectProperties.setDisable(!projectIsOpen);
                mi_DMDList.setDisable(!projectIsOpen || !projectIsInitialised);

                mi_Execute.setDisable(!projectIsOpen || !projectIsInitialised || projectIsTemplate);
                mi_NewMapping.setDisable(!projectIsOpen || !projectIsInitialised);
                
                mi_ProjectVariables.setDisable(!projectIsOpen || !projectIsInitialised);
                mi_ProjectBusinessHours.setDisable(!projectIsOpen || !projectIsInitialised);
                mi_ProjectLogging.setDisable(!projectIsOpen);
                mi_TargetCountReport.setDisable(!projectIsOpen || !projectIsInitialised);
                mi_RunDifferenceReport.setDisable(!projectIsOpen || !projectIsInitialised || currentProject==null || !currentProject.getDefinition().isRemedyConnections());
    }

    /**
     * Disables the whole File and Project menus while the product is unlicensed.
     */
    public void setLicenceMenusEnabled(boolean productIsLicenced){
        men_File.setDisable(!productIsLicenced);
        men_Project.setDisable(!productIsLicenced);
    }
    
    /**
     * The old definition stops observing this controller, the new one gains the observer and fresh
     * title listeners, and the title updates at once. A null project finishes synchronously;
     * otherwise the source and target caches load on a background thread and the completion
     * callback then fills the tree, title and menus. If loading fails, the error callback detaches
     * the listeners and falls back to no project.
     */
    public void setCurrentProject(Project2 prj) {

        Region[] lockControls = {treeProject, menuBar, toolBar};
        
        Callback runOnComplete = new Callback() {
            @Override
            public Object call(Object param) {
                    if (prj != null){
                        prj.getDefinition().generateMissingIdentifiers();
                    }
                    setTreeRoot(prj);
                    refreshTitle();
                    setProjectMenusEnabled(prj != null);
                    updateMenuState(prj != null, prj != null && prj.isConnected(), prj != null && prj.getDefinition().isTemplate());
                return null;
            }
        };
        Callback runOnError = new Callback() {
            @Override
            public Object call(Object param) {
                if (currentProject != null) {
                    // Removes every observer of the definition, not only this controller, along
                    // with the two title listeners attached when it became current.
                    currentProject.getDefinition().deleteObservers();
                    currentProject.getDefinition().versionProperty().removeListener(versionListener);
                    currentProject.getDefinition().projectNameProperty().removeListener(nameListener);
                }

                currentProject = null;
                setProjectMenusEnabled(false);
                updateMenuState(false, false, false);
                setTreeRoot(null);
                refreshTitle();
                return null;
            }
        };

        if (currentProject != null) {
            currentProject.getDefinition().deleteObserver(this);
        }
        currentProject = prj;
        
        if (currentProject != null) {
            currentProject.getDefinition().addObserver(this);
            versionListener = createTitleNumberListener();
            currentProject.getDefinition().versionProperty().addListener(versionListener);
            nameListener = createTitleStringListener();
            currentProject.getDefinition().projectNameProperty().addListener(nameListener);
        }
        refreshTitle();
        
        if (prj == null) {
            runOnComplete.call(null);
        } else {
            // runLockedTask locks the tree and bars while loading and runs runOnError if either
            // cache load throws.
            runLockedTask(prj, pBarLoading, lblLoading, lockControls, runOnComplete, runOnError);
        }

    }
    
    /**
     * Finds an element tab by the Type and Source properties set by configureTab; Source is
     * compared with equals, and tabs missing either property never match. Returns the first match
     * or null.
     */
    public Tab findElementTab(String tabType, Object source){
        for (Tab t : tpElements.getTabs()) {
            String iType = (String) t.getProperties().get("Type");
            Object iSource = (Object) t.getProperties().get("Source");
            
            if (iType != null && iSource != null && iType.equals(tabType) && iSource.equals(source)) {
                return t;
            }
        }
        return null;
        
    }
    
    /**
     * Same lookup as findElementTab, over the information tabs.
     */
    public Tab findInformationTab(String tabType, Object source){
        for (Tab t : tpInformation.getTabs()) {
            String iType = (String) t.getProperties().get("Type");
            Object iSource = (Object) t.getProperties().get("Source");
            
            if (iType != null && iSource != null && iType.equals(tabType) && iSource.equals(source)) {
                return t;
            }
        }
        return null;
        
    }

    /**
     * Tags a tab with the four properties the rest of the class reads: Project for the change
     * checks and closeProjectTabs, Controller for dispatch, Source and Type for the tab lookups.
     * Element tabs need a non-null Project, since hasUnappliedChanges and the related scans call
     * equals on it directly.
     */
    public void configureTab(Tab tab, Project2 project, Object controller, String type, StatusEntity source, String tooltip) {
        tab.getProperties().put("Project", project);
        tab.getProperties().put("Controller", controller);
        tab.getProperties().put("Source", source);
        tab.getProperties().put("Type", type);
        tab.setTooltip(new Tooltip(tooltip));

    }

    /**
     * Only an INVALIDATE_MAPPING change event from a Project shows a warning, using the event's
     * message as its text; every other notification is ignored.
     */
    @Override
    public void update(Observable o, Object arg) {

        // display a warning if a DMD mapping has been saved that is used by other mappings
        if (o instanceof Project && arg instanceof ChangeEvent) {
            if (((ChangeEvent) arg).getType() == ChangeEvent.ChangeType.INVALIDATE_MAPPING) {
                Dialogs.showWarning("Invalid References to the Updated Mapping Detected", ((ChangeEvent) arg).getMessage());
            }
        }        
    }

    /**
     * Opens or focuses the editor tab for one mapping definition. Quick setup runs at once;
     * loading filters, mappings, fields, keys and deletions runs inside a RegionLockTask handed to
     * loadingIndicator, and only its completion callback creates and adds the tab, so a failed
     * load adds no tab. A definition already being loaded is refused with a warning, and an
     * existing tab for it is just selected.
     */
    public void showMappingsList(DataMappingDefinition dmd, Project2 project) {
        if(dmd == null){
            return;
        }

        if(loadingIndicator.containsSource(dmd)){
            Dialogs.showWarning("Operation in Progress", "Please wait for the current operation to complete");
            return;
        }
        // first load the list of in scope mappings
        // then set up the tab
        try {
            
            // The FXML is loaded before the existing-tab check, so a call that only focuses a tab
            // still loads the view and then drops it.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("DMD.fxml"));
            final AnchorPane p1 = (AnchorPane) loader.load();

            Tab existingTab = findElementTab("DMD", dmd);
            if(existingTab != null){
                getElementTabs().getSelectionModel().select(existingTab);
                return;
            }
            
            final FieldMappingsController controller = (FieldMappingsController) loader.getController();
            controller.setStage(stage);
            controller.loadProject(project, dmd);
           
            controller.initialiseSourceTab();
            controller.initialiseNotesTab();
            controller.initialiseOptionsTab();
            // New editors start with the difference columns in the state last chosen through
            // setMappingsVisible.
            controller.setDifferenceColumnVisible(showMappingTabs.getValue());
        
            Callback <Throwable,String> exceptionCallback = new Callback<Throwable,String>(){
                @Override
                public String call (Throwable ex){
                    // show the exception as an alert
                    // return text for the task failed message
                        Dialogs.showExceptionError(project, "Failed to Initialise Mappings List", ex);
                        return ex.getMessage();
                }
            };

            Callback <RegionLockTask, String> completionCallback = new Callback<RegionLockTask, String>(){
                @Override
                public String call (RegionLockTask val){
                    if(!val.hasFailed()){

                        controller.toggleFilters(false);
                        // task runs ok
                        final Tab dmdTab = new Tab(String.format("%s Mappings", dmd.getTargetDisplayName()));
                        // The tab title is bound to the identifier, so changeIdentifier renames
                        // it; the text given to the constructor is replaced by the binding at
                        // once.
                        dmdTab.textProperty().bind(Bindings.concat(dmd.identifierProperty(), " Mappings"));
                        configureTab(dmdTab, project, controller, "DMD", dmd, String.format("Mappings %s->%s", dmd.getSourceDisplayName(), dmd.getTargetDisplayName()));
                        dmdTab.setContent(p1);
                        // When the definition is marked DELETED, as the tree's Delete action does,
                        // this listener detaches itself and closes every tab for that definition.
                        dmd.statusProperty().addListener(new ChangeListener<EntityStatus>(){

                            @Override
                            public void changed(ObservableValue<? extends EntityStatus> observable, EntityStatus oldValue, EntityStatus newValue) {
                                if(newValue == EntityStatus.DELETED){
                                    dmd.statusProperty().removeListener(this);
                                    closeMappingTabs(dmd);
                                }
                            }
                        });
                
                        dmdTab.setOnCloseRequest(new EventHandler<Event>() {
                            @Override
                            public void handle(Event event) {

                                // Prompts only when there are pending edits on a mapping that
                                // still exists: Cancel keeps the tab, Yes applies and keeps the
                                // tab if applying fails, No closes it and drops the edits.
                                if (controller != null && controller.hasUnsavedChanges() && dmd.statusProperty().getValue() != EntityStatus.DELETED) {
                                    switch (Dialogs.showYesNoCancel(dmdTab.getText() + " : Changes not Applied ", controller.describeUnsavedChanges() + "\n\nDo you want to apply these changes before closing?")) {
                                        case Dialogs.RESULT_CANCEL:
                                            event.consume();
                                            break;
                                        case Dialogs.RESULT_YES:
                                            if (!controller.applyChanges()) {
                                                event.consume();
                                            }
                                            break;
                                    }
                                }
                            }
                        });
                
                        // Runs after a close that was not vetoed: the map entry for the
                        // controller's background listener is dropped and the controller disposed.
                        dmdTab.setOnClosed(new EventHandler<Event>(){

                            @Override
                            public void handle(Event event) {
                                if (controller != null){
                                    uiEventListeners.remove(controller);
                                    controller.dispose();
                                }
                            }
                        });
                
                        getElementTabs().getTabs().add(dmdTab);

                        
                        // run background tasks requested by the controller
                        ChangeListener<BackgroundTaskEvent> uiEventListener = new ChangeListener<BackgroundTaskEvent>(){
                            @Override
                            public void changed(ObservableValue<? extends BackgroundTaskEvent> observable, BackgroundTaskEvent oldValue, BackgroundTaskEvent newValue) {
                                if(newValue != null){
                                   handleUiEvent(newValue);
                                }
                            }
                        };
                        
                        // The controller asks for background work by setting
                        // backgroundTaskRequest, and handleUiEvent queues that work on
                        // loadingIndicator; the listener is stored under the controller so closing
                        // the tab can drop it.
                        controller.backgroundTaskRequest.addListener(uiEventListener);
                        uiEventListeners.put(controller, uiEventListener);
                
                        getElementTabs().getSelectionModel().select(dmdTab);
                
                        try{
                            // Orphan cleanup runs only after the tab is shown; a failure there is
                            // reported but the tab stays open.
                            controller.deleteOrphanedMappings();
                        }catch(Exception ex){
                            Dialogs.showExceptionError(dmd, "Orphan Mapping Check Failed", ex);
                        }
                
                        
                        controller.configureColumnResize();

                    }
                    return null;
                }
            };
            
            // The task is labelled with the mapping's source and target names and tied to dmd,
            // which is what containsSource checks on a later call.
            RegionLockTask task = new RegionLockTask(String.format("Loading Mappings %s->%s...", dmd.getSourceDisplayName(), dmd.getTargetDisplayName()), dmd, exceptionCallback, completionCallback){
                @Override
                protected Object call() throws Exception {
                    controller.populateTypeFilter();
                    controller.loadMappings(dmd.hasDifferences()); 
                    controller.initialiseFieldTab();
                    controller.initialiseKeyTab();
                    controller.initialiseDeletionTab();
                    return null;
                }
            };            

            loadingIndicator.addTask(task);   
            
            
        } catch (IOException ex) {
            Dialogs.showExceptionError(project, "Failed to Open Mappings List", ex);
        }
    }

    /**
     * Sets the difference flag and pushes it to every open mapping editor, refreshing its entries
     * first, and to every mapping list tab; other tab types are skipped.
     */
    public void setMappingsVisible(boolean show){
        // set the field mapping controller to show or not show the difference columns

        showMappingTabs.setValue(show);

        for (Tab tab : tpElements.getTabs()) {
            String tabType = (String) tab.getProperties().get("Type");
            if (tabType != null) {
                if (tabType.equals("DMD")) {
                    FieldMappingsController controller = (FieldMappingsController) tab.getProperties().get("Controller");
                    controller.fieldMappings.refreshEntries();
                    controller.setDifferenceColumnVisible(show);
                }
                
                if (tabType.equals("DMDList")) {
                    DmdListController controller = (DmdListController) tab.getProperties().get("Controller");
                    controller.setDifferencesVisible(show);
                }
            }
        }
    }
    
    /**
     * An existing project is backed up and its version incremented before the definition is
     * written, so saving version 3 writes version 4; a new project is written as is. A failure
     * before or during the definition save returns false, while a failure saving the project store
     * only shows an error and still returns true.
     */
    private boolean saveProject(Project2 prj, boolean isNew){
        // back up an existing project and increment its version before saving
        
        try{
            if(!isNew){
                prj.backupProject();
                prj.getDefinition().incrementVersion();
            }
        }catch(Exception e){
            Dialogs.showExceptionError(prj, "Save Project Failed.", e);
            return false;
        }
        
        // now save the project
        try{

            prj.getDefinition().save(prj.getProjectFilePath());
            
        }catch(Exception e){
            if (isNew) {
                Dialogs.showExceptionError(prj, "Failed to Create New Project", e);
                
            }else{
                Dialogs.showExceptionError(prj, "Failed to Save Project", e);
            }
            return false;
        }        
            
            // now save any settings
            try {
                prj.saveStore();
            } catch (Exception ex) {
                Dialogs.showLoggedError(prj, "Failed to Save ProjectSettings", String.format("The Project Definition was saved, but failed to save Project Settings%n%s", ex.getMessage()));
            }

        return true;
    }
    
    /**
     * saveConfirmed true skips the save question but still asks about unapplied edits; a false
     * result, including Cancel on that question, reports that nothing was saved.
     */
    private void saveCurrentProject(Project2 project){
        try {
            if (project == null) {
                Dialogs.showError("Failed to Save Project", "No project is currently open");

            } else {
                if (!saveProjectIfNeeded(project, true, false)) {
                    Dialogs.showError("Save Failed", String.format("Project '%s' was not saved", project.getDefinition().getProjectName()));
                }
            }
        } catch (Exception ex) {
            Dialogs.showExceptionError(project, "Unexpected Error", ex);
        }
    }
    
    /**
     * Asks for a new identifier through a validator that accepts only non-empty text unique within
     * the project and shows an error for anything else, then assigns the prompt's result to the
     * mapping. A null mapping does nothing.
     */
    public void changeIdentifier(DataMappingDefinition dmd) {

        if (dmd != null) {
            String newIdentifier = Dialogs.showPrompt("Set New Identifier", "Enter New Identifier", dmd.getIdentifier(), new Callback<String, Boolean>() {
                @Override
                public Boolean call(String param) {
                    if (param != null && !param.isEmpty() && dmd.hasUniqueIdentifier(param)) {
                        return true;
                    }
                    Dialogs.showError("Invalid Value", String.format("The Identifier for this Form Mapping must be non-null and unique within the Project\n[%s]", param));
                    return false;
                }
            });
            dmd.setIdentifier(newIdentifier);
        }
    }
    
    /**
     * Opens or focuses the single mapping list tab of a project, keyed by its definition. Its
     * tooltip is the project location and name passed through mapTargetName; the list controller
     * gets this controller through setMappingDialogs, and its difference display follows the
     * current flag.
     */
    private void showMappingsListTab(Project2 project) {
        
        AnchorPane p;
        
        try {

            FXMLLoader loader = new FXMLLoader(getClass().getResource("DMDList.fxml"));
            p = (AnchorPane) loader.load();
            
            Tab existingTab = findElementTab("DMDList", project.getDefinition());
            if(existingTab != null){
                tpElements.getSelectionModel().select(existingTab);
                return;
            }
            
            final DmdListController controller = (DmdListController) loader.getController();
            controller.setProject(project);
            controller.setMappingDialogs(this);

            Tab dmdList = new Tab("Mappings List");

            configureTab(dmdList, project, controller, "DMDList", project.getDefinition(), project.mapTargetName(String.format("%s/%s - [#Form#] Mapping List", project.getDefinition().getProjectLocation(), project.getDefinition().getProjectName())));
            dmdList.setContent(p);
            tpElements.getTabs().add(dmdList);
            tpElements.getSelectionModel().select(dmdList);
            controller.setDifferencesVisible(showMappingTabs.getValue());
            controller.applyTableLayout();

        } catch (IOException ex) {
            Dialogs.showExceptionError(project, "Failed to Open Mappings List", ex);
        }

    }

    /**
     * Checks for an existing tab before loading any FXML. The report holds a reference back to
     * this controller; its close request asks canClose and, when allowed, clears that reference.
     * checkReportChanges asks the same canClose before a project is left.
     */
    private void showDifferenceReport(Project2 project){

        AnchorPane p;
        try {
            Tab existingTab = findElementTab("DifferenceReport", project.getDefinition());
            if(existingTab != null){
                tpElements.getSelectionModel().select(existingTab);
                return;
            }

            FXMLLoader loader = new FXMLLoader(getClass().getResource("reports/difference/DifferenceReport.fxml"));
            p = (AnchorPane) loader.load();
            
            final DifferenceReportController rptController = (DifferenceReportController) loader.getController();
            rptController.setProjectController(this);
            rptController.setProject(project);
            
            Tab tabDiffRpt = new Tab("Difference Report");
            configureTab(tabDiffRpt, project, rptController, "DifferenceReport", project.getDefinition(), "Difference Report");
            
            tabDiffRpt.setOnCloseRequest(new EventHandler<Event>() {
                @Override
                public void handle(Event event) {
                    if(!rptController.canClose()){
                        event.consume();
                    }else{
                        rptController.setProjectController(null);
                    }
                }
            });            
            
            tabDiffRpt.setContent(p);
            tpElements.getTabs().add(tabDiffRpt);
            tpElements.getSelectionModel().select(tabDiffRpt);


        } catch (IOException ex) {
            Dialogs.showExceptionError(project, "Failed to Open Differences Report", ex);
        }

    }    
    
    
    /**
     * Refuses templates and any run while another running execution targets the same server key.
     * Pending changes are saved after the user confirms, then the execution options dialog opens;
     * only a confirmed run loads the execution panel, registers its task, adds an information tab
     * that cannot close while the task runs, and starts the task.
     */
    private boolean executeProject(Project2 project){

        Project2 execProject;
        
        if(project.getDefinition().isTemplate()){
            Dialogs.showError("Cannot Execute Template Project", "To execute a template project, you must first create a project from the template (using File -> New -> Project From Template.");
            return false;
        }
        if(hasRunningExecution(project)){
            Dialogs.showWarning("Existing Execution Detected", "An Execution migration to the same target server has been detected.\nPlease wait for this process to complete, or cancel its execution before executing this project.");
            return false;
        }

        if(project.isModified() || hasUnappliedChanges(project)){
            if(Dialogs.showContinueCancel("Save Project", "The Project will be saved before Execution\nPlease confirm you want to continue") != Dialogs.RESULT_CONTINUE){
                return false;
            }
            // Saving is forced but unapplied edits still prompt; a mask of 0 or -1 stops the run.
            // For example, an unmodified project whose pending edits the user declines gives 0,
            // since SAVE is set only for a modified project or a Yes to applying.
            int saveFlags = promptSaveChanges(project, true);
            if(saveFlags <= 0){
                return false;
            }
            
            if(!applySaveFlags(project, saveFlags, false)){
                return false;
            }
        }
        

        try {
            // display the dialog used to set execution options
            // then call executeProject with the selected options
            FXMLLoader loader = new FXMLLoader(getClass().getResource("ExecutionOptions.fxml"));
            Stage newStage = new Stage();

            Parent root = (Parent) loader.load();
            ArServer execOptionsController = (ArServer) loader.getController();
            execOptionsController.loadProject(project);
            execOptionsController.setStage(newStage);
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            newStage.setTitle(String.format("Execution - %s", project.getDefinition().getProjectName()));
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(stage);
            newStage.showAndWait();
            // then get the options selected and start executing the project using the selected options
            if(execOptionsController.isExecuted()){
                try {

                    FXMLLoader loader2 = new FXMLLoader(getClass().getResource("ExecutionPanel.fxml"));
                    AnchorPane p = (AnchorPane) loader2.load();
                    final ExecutionDialog controller = (ExecutionDialog) loader2.getController();
                    controller.setOwnerStage(stage);
                    
                    try {
                        // The panel loads its own project instance; the tab uses that execProject,
                        // while registerExecution keys the task by the project passed in, which
                        // isExecuting later looks up.
                        controller.loadProject(project);
                        execProject = controller.getProject();
                    } catch (Exception ex) {
                        Dialogs.showExceptionError(project, "Failed to Load the Project for Excecution", ex);
                        return false;
                    }

                    // Throws when this project already has a running task; the surrounding catch
                    // then shows an initialisation error and no tab is added.
                    registerExecution(project, controller.getTask());

                    Tab execution = new Tab(String.format("%.20s Execution", execProject.getDefinition().getProjectName())); 
                    configureTab(execution, execProject, controller, "Execution", execProject.getDefinition(), String.format("Execution of Project %s [Execution ID=%s]", execProject.getDefinition().getProjectName(), controller.getTask().getExecutionId()));
                    execution.setContent(p);

                    // set an ON Close handler to check if the executiuon thread is running and prevent closing if it is
                    // once the execution thread finishes, the tab can be closed normally
                    execution.setOnCloseRequest(new EventHandler<Event>(){

                        @Override
                        public void handle(Event event) {
                            if (controller.isTaskRunning()) {
                                event.consume();
                                Dialogs.showWarning("Unable to Close Execution Tab", "Execution is still running. To close, please cancel execution then close the tab");
                            }
                        }
                    });

                    
                    tpInformation.getTabs().add(execution);
                    tpInformation.getSelectionModel().select(execution);
                    
                    // The task starts only after its tab is in place and selected.
                    controller.runTask();
                    
                } catch (IOException ex) {
                    Dialogs.showExceptionError(project, "Failed to Open the Execution Panel", ex);
                    return false;
                }catch(Exception ex){
                    Dialogs.showExceptionError(project, "Failed to Initialise the Execution Panel", ex);
                    return false;
                    
                }
            }else{
                return false;
            }
            
        } catch (IOException ex) {
            Dialogs.showExceptionError(project, "Failed to open Execution Options Dialog", ex);
            return false;
        } catch(Exception ex){
            Dialogs.showExceptionError(project, "Failed to initialise Execution Options Dialog", ex);
            return false;
        }
        
        return false;
    }

    /**
     * Chooses by exact class: mapping definitions get the mapping menu, projects the shared
     * project menu, and any other class, subclasses included, gets none.
     */
    private ContextMenu menuForClass(Class c) {
        if (c.equals(DataMappingDefinition.class)) {
            return getMappingContextMenu();
        }
        if (c.equals(Project2.class)) {
            return getProjectContextMenu();
        }
        return null;

    }

    /**
     * Icons follow the same exact-class rule; a project without a definition gets no icon, and a
     * template project gets the template icon.
     */
    private ImageView iconFor(Object item) {
        if (item.getClass().equals(Project2.class)) {
            if (((Project2) item).getDefinition() == null) {
                return null;
            }
            if (((Project2) item).getDefinition().isTemplate()) {
                return new ImageView(templateIcon);
            }else{
                return new ImageView(projectIcon);
            }
        }
        if (item.getClass().equals(DataMappingDefinition.class)) {
            return new ImageView(dmdIcon);
        }
        return null;
    }

    /**
     * Any Configurable gets a ProjectTooltip; other items get none.
     */
    private Tooltip tooltipFor(Object item) {
        if (item instanceof Configurable) {
            return new ProjectTooltip((Configurable) item);
        }
        return null;
    }

    /**
     * Built once, on first request; its onShown handler recomputes item states each time the menu
     * appears rather than at build time.
     */
    private ContextMenu getMappingContextMenu() {

        if (mappingContextMenu == null) {
            mappingContextMenu = new ContextMenu();

            mappingContextMenu.setOnShown(new EventHandler() {
                @Override
                public void handle(Event t) {
                    // Move Up and Move Down are found by their text and disabled at the ends of
                    // the definition's list; the toggle item is found by its id and relabelled
                    // from the mapping's enabled state.
                    DataMappingDefinition selectedItem = (DataMappingDefinition) getSelectedItemValue();
                    
                    for(MenuItem m : mappingContextMenu.getItems()){
                        if(m.getText() != null){
                            if(m.getText().equals("Move Up")){
                                m.setDisable(currentProject.getDefinition().isFirstDmd(selectedItem));
                            }
                            if(m.getText().equals("Move Down")){
                                m.setDisable(currentProject.getDefinition().isLastDmd(selectedItem));
                            }
                            if(m.getId() != null && m.getId().equals("toggleEnable")){
                                if(! selectedItem.isEnabled()){
                                   m.setText("Enable");
                                }else{
                                   m.setText("Disable");
                                }
                            }
                        }
                        // Items flagged NEEDS_CACHE are disabled while no project is open or the
                        // current one is not connected.
                        if(m.getProperties().get("NEEDS_CACHE") != null){
                            m.disableProperty().set(currentProject == null || !currentProject.isConnected());
                        }
                    }
                }
            });

            // The label runs through the current project's mapTargetName when the menu is first
            // built; NEEDS_CACHE marks the item for the connection check in onShown.
            MenuItem viewMappings = new MenuItem(currentProject.mapTargetName("View [#Field#] Mappings"));
            viewMappings.getProperties().put("NEEDS_CACHE", true);
            
            viewMappings.setOnAction(new EventHandler() {
                @Override
                public void handle(Event t) {
                    DataMappingDefinition selectedItem = (DataMappingDefinition) getSelectedItemValue();
                    if (selectedItem != null) {
                        showMappingsList(selectedItem, currentProject);
                    }
                }
            });

            MenuItem moveUpItem = new MenuItem("Move Up");
            moveUpItem.setOnAction(new EventHandler() {
                @Override
                public void handle(Event t) {
                    try {
                        // The tree item is captured before the move and selected again after it,
                        // keeping the moved mapping selected.
                        TreeItem selectedItem = getSelectedTreeItem();
                        DataMappingDefinition selectedObject = (DataMappingDefinition) getSelectedItemValue();
                        if (selectedItem != null) {
                            currentProject.getDefinition().moveDmdUp(selectedObject);
                            treeProject.getSelectionModel().select(selectedItem);
                        }
                    } catch (Exception ex) {
                        Dialogs.showExceptionError(currentProject, "Unexpected Error", ex);
                    }
                }
            });

            MenuItem moveDownItem = new MenuItem("Move Down");
            moveDownItem.setOnAction(new EventHandler() {
                @Override
                public void handle(Event t) {
                    try {
                    TreeItem selectedItem = getSelectedTreeItem();
                    DataMappingDefinition selectedObject = (DataMappingDefinition) getSelectedItemValue();
                    if (selectedItem != null) {
                        currentProject.getDefinition().moveDmdDown(selectedObject);
                        treeProject.getSelectionModel().select(selectedItem);
                    }
                    } catch (Exception ex) {
                        Dialogs.showExceptionError(currentProject, "Unexpected Error", ex);
                    }
                }
            });

            MenuItem deleteItem = new MenuItem("Delete");
            deleteItem.setOnAction(new EventHandler() {
                @Override
                public void handle(Event t) {
                    try{
                    DataMappingDefinition selectedItem = (DataMappingDefinition) getSelectedItemValue();

                    if (selectedItem != null) {
                        if (Dialogs.showOkCancel(String.format("Confirm Delete of mapping for %s", selectedItem.getTargetDisplayName()), currentProject.mapTargetName(String.format("Any [#Field#] mappings or other information stored will also be removed.%nDo you still want to delete the Mapping for '%s'", selectedItem.getTargetDisplayName()))) == Dialogs.RESULT_OK) {
                            // After the definition drops the mapping and the selection is cleared,
                            // setting DELETED fires the status listener from showMappingsList,
                            // which closes any open editor tab for it without the unsaved-changes
                            // prompt.
                            currentProject.getDefinition().removeDmd(selectedItem);
                            treeProject.getSelectionModel().select(null);
                            selectedItem.statusProperty().set(EntityStatus.DELETED);
                        }
                    }
                    } catch (Exception ex) {
                        Dialogs.showExceptionError(currentProject, "Unexpected Error", ex);
                    }                    
                }
            });
            
            MenuItem changeIDItem = new MenuItem("Change Identifier");
            changeIDItem.setOnAction(new EventHandler() {
                @Override
                public void handle(Event t) {
                    try{
                    DataMappingDefinition selectedItem = (DataMappingDefinition) getSelectedItemValue();
                    changeIdentifier(selectedItem);
                    
                    } catch (Exception ex) {
                        Dialogs.showExceptionError(currentProject, "Unexpected Error", ex);
                    }                      
                }
            });
            
            // Identified by its id in onShown, since its text switches between Enable and Disable.
            MenuItem toggleEnableItem = new MenuItem("Enable");
            toggleEnableItem.setId("toggleEnable");
            toggleEnableItem.setOnAction(new EventHandler() {
                @Override
                public void handle(Event t) {
                    try{
                    DataMappingDefinition selectedItem = (DataMappingDefinition) getSelectedItemValue();
                    selectedItem.setEnabled(!selectedItem.isEnabled());
                    
                    } catch (Exception ex) {
                        Dialogs.showExceptionError(currentProject, "Unexpected Error", ex);
                    }                      
                }
            });    
            
            mappingContextMenu.getItems().add(viewMappings);
            
            mappingContextMenu.getItems().add(new SeparatorMenuItem());
            mappingContextMenu.getItems().add(changeIDItem);
            mappingContextMenu.getItems().add(toggleEnableItem);
            mappingContextMenu.getItems().add(moveUpItem);
            mappingContextMenu.getItems().add(moveDownItem);
            mappingContextMenu.getItems().add(new SeparatorMenuItem());
            mappingContextMenu.getItems().add(deleteItem);

        }
        return mappingContextMenu;
    }

    private ContextMenu getProjectContextMenu() {
        return projectContextMenu;
    }
    
    /**
     * Returns the selected item's value only while the tree has focus, so menu actions act on the
     * tree selection and nothing else; otherwise null.
     */
    private Object getSelectedItemValue() {
        if (treeProject.isFocused()) {
            return ((TreeItem) treeProject.getSelectionModel().getSelectedItem()).getValue();
        }
        return null;
    }

    private TreeItem getSelectedTreeItem() {
        if (treeProject.isFocused()) {
            return ((TreeItem) treeProject.getSelectionModel().getSelectedItem());
        }
        return null;

    }

    /**
     * Tree cells are reused for different items, so updateItem sets or clears every per-item
     * setting: text, context menu, icon, disabled style, tooltip and the double-click filter.
     */
    private class ProjectTreeCell<T> extends TreeCell<T> {

        /**
         * A double click on a mapping opens its editor and on a project opens the mapping list
         * tab, both only while the current project is connected.
         */
        private final EventHandler<MouseEvent> doubleClickHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                if (event.getClickCount() > 1) {
                    ProjectTreeCell clickedItem = (ProjectTreeCell) event.getSource();
                    if (clickedItem != null) {
                        Class c = clickedItem.getItem().getClass();
                        if (c.equals(DataMappingDefinition.class) && currentProject.isConnected()) {
                            showMappingsList((DataMappingDefinition) clickedItem.getItem(), currentProject);
                        }
                        if (c.equals(Project2.class) && currentProject.isConnected()) {
                            showMappingsListTab((Project2) clickedItem.getItem());
                        }
                    }
                }
            }
        };

        @Override
        public void updateItem(T item, boolean empty) {
            super.updateItem(item, empty);

            if (item != null && !empty) {
                setText(item.toString());

                setContextMenu(menuForClass(item.getClass()));

                setGraphic(iconFor(item));

                // The style class is also removed for enabled mappings because a reused cell may
                // still carry it from a disabled one.
                if(item instanceof DataMappingDefinition){
                    if(! ((DataMappingDefinition)item).isEnabled()){
                        getStyleClass().add("treeItemDisabled");
                    }else{
                        getStyleClass().remove("treeItemDisabled");
                    }
                }
                
                setTooltip(tooltipFor(item));
                // The filter is the same handler instance each time, so the removal in the empty
                // branch detaches it.
                addEventFilter(MouseEvent.MOUSE_CLICKED, doubleClickHandler);
            } else {
                setText(null);
                setGraphic(null);
                setTooltip(null);
                setContextMenu(null);
                removeEventFilter(MouseEvent.MOUSE_CLICKED, doubleClickHandler);
                getStyleClass().remove("treeItemDisabled");
            }
        }
    }

    /**
     * Recomputes its text from the item's describe() each time it is shown, so it reflects edits
     * made since the cell was built.
     */
    private class ProjectTooltip extends Tooltip {

        private Configurable source;

        public ProjectTooltip(Configurable item) {
            source = item;
            getStyleClass().add("tooltip");
            setText(source.describe());
            this.setOnShown(new EventHandler() {
                @Override
                public void handle(Event e) {
                    setText(source.describe());
                }
            });
        }
    }

    /**
     * Example for a non-template project named Sales at version 3: the application name followed
     * by " - Sales [version 3]"; a template reads "[TEMPLATE version 3]", and with no project only
     * the application name is shown.
     */
    private void refreshTitle
        () {
        if (stage !=null){
            if (currentProject == null) {
                stage.setTitle(AppConstants.APP_NAME);
            } else {
                stage.setTitle(String.format("%s - %s [%sversion %d]", AppConstants.APP_NAME, currentProject.getDefinition().getProjectName(), (currentProject.getDefinition().isTemplate()?"TEMPLATE ":""), currentProject.getDefinition().getVersion()));
            }
        }
    }
    
    /**
     * Loads the project's source cache, then its target cache, on a new thread. While the task
     * runs, the lock controls are disabled through a binding and show a wait cursor, and the bar
     * and label show an indeterminate bar and the task's message. When running turns false the
     * success or error callback runs, and cursors and the bar and label bindings are reset.
     */
    private void runLockedTask(final Project2 prj, ProgressBar pBar, Label pLabel,  Region[] lockControls, final Callback runOnSuccess, final Callback runOnError){
        
        Task task = new Task(){
            @Override
            protected Object call() throws Exception {
                
                try{
                    updateMessage("Initialising Source Connection and Cache...");
                    prj.getSourceCache().load(prj.getDefinition().getSource(), true);
                }catch(Exception ex){
                    // Rewraps the failure with a message naming the side that failed, keeping the
                    // original stack trace; a source failure also ends call() before the target
                    // cache is touched.
                    Exception newEx = new Exception(String.format("Source Server Initialisation Failed.\n%s", ex.getMessage()));
                    newEx.setStackTrace(ex.getStackTrace());
                    throw newEx;
                }

                try{
                    updateMessage("Initialising Target Connection and Cache...");
                    prj.getTargetCache().load(prj.getDefinition().getTarget(), true);
                }catch(Exception ex){
                    Exception newEx = new Exception(String.format("Target Server Initialisation Failed.\n%s", ex.getMessage()));
                    newEx.setStackTrace(ex.getStackTrace());
                    throw newEx;
                }
    
                return null; // no significance to the result
                
            }

        };
        
        // Every failure of the load is shown as an error dialog here, in addition to whatever the
        // error callback does.
        task.exceptionProperty().addListener(new ChangeListener<Throwable>(){

            @Override
            public void changed(ObservableValue observable, Throwable oldValue, Throwable newValue){
                Dialogs.showExceptionError(currentProject, "Initialisation Error", newValue);
            }            
        });
        
        task.runningProperty().addListener(new ChangeListener<Boolean>(){
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // Task properties change on the JavaFX application thread, so these callbacks can
                // touch the UI. The error callback is reached only when a success callback is
                // supplied, as every caller in this class does.
                if (newValue == false) {
                    if (runOnSuccess != null){
                        if (task.exceptionProperty().getValue() == null) {
                            runOnSuccess.call(this);
                        }else{
                            runOnError.call(this);
                        }
                        
                    }

                    if (lockControls != null) {
                        for (Region c : lockControls) {
                            c.setCursor(Cursor.DEFAULT);
                        }
                    }
                    if (pLabel != null) {
                        pLabel.visibleProperty().unbind();
                        pLabel.textProperty().unbind();
                    }
                    if (pBar != null) {
                        pBar.visibleProperty().unbind();
                    }

                }
            }
        });
        
        // The bindings are set before the thread starts, so the controls are locked before any
        // loading work begins.
        if (lockControls != null) {
            for (Region c : lockControls) {
                c.disableProperty().bind(task.runningProperty());
                c.setCursor(Cursor.WAIT);
            }
        }
        
        if (pBar != null) {
            pBar.visibleProperty().bind(task.runningProperty());
            // A progress of -1 puts the bar into indeterminate mode.
            pBar.setProgress(-1);
        }
        
        if (pLabel != null) {
            pLabel.visibleProperty().bind(task.runningProperty());
            pLabel.textProperty().bind(task.messageProperty());
        }        
        Thread th = new Thread(task);
        th.start();           
    }
    
    /**
     * Tries to activate a stored key, ignoring failures, then checks the licence. An unlicensed
     * product opens the licence dialog; a licensed one warns when it expires within 5 days: 1 day
     * left reads "1 day", 3 reads "3 days", 0 or less reads that it ends today. The File and
     * Project menus follow the final state, which is returned.
     */
    public boolean checkLicence(){
        
        Licence licence = SettingsManager.getInstance().getLicence();
        if(licence.hasLicenceKey()){
            try{
                licence.activate();
            }catch(Exception e){
                
            }
        }
        
        if (! licence.isLicenced()){
            showLicensingDialog(licence);
        }else{
            
            if(licence.isExpiringWithin(5)){
                int days = licence.getDaysRemaining();
                if(days > 0){
                    Dialogs.showWarning("Product Licence Expires Soon", String.format("Your Licence will expire in %d day%s", days, days==1?"":"s"));
                }else{
                    Dialogs.showWarning("Product Licence Expires Soon", "Your Licence expires at the end of today!");
                }
            }
            
            
        }
        setLicenceMenusEnabled(licence.isLicenced());

        return licence.isLicenced();
    }
    /**
     * Global settings are saved after the dialog closes whatever happened in it; a save failure
     * shows the exception message, or the class name when the message is null.
     */
    private boolean showLicensingDialog(Licence licence){
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("Licensing.fxml"));
            Stage newStage = new Stage();

            Parent root = (Parent) loader.load();
            LicensingController controller = (LicensingController) loader.getController();
            controller.setStage(newStage);
            controller.setLicence(licence);
            Scene scene = new Scene(root);
            newStage.setScene(scene);
            newStage.setTitle("ITSM Bridge - Licence Properties");
            newStage.initModality(Modality.WINDOW_MODAL);
            newStage.initOwner(stage);
            newStage.showAndWait();
            
            try {
                SettingsManager.saveGlobalSettings();
            } catch (Exception ex) {
                Dialogs.showError("Failed to Save Licence Information", (ex.getMessage()==null?ex.getClass().getName():ex.getMessage()));
            }

        } catch (IOException ex) {
            Dialogs.showExceptionError(currentProject, "Failed to open Project Properties", ex);
            return false;
        }
        return licence.isLicenced();
        
    }
    
    /**
     * With no project, a placeholder root wrapping Project2(null) has its children cleared;
     * otherwise a ProjectTreeItem becomes the root and the definition's tree items are passed to
     * setData.
     */
    private void setTreeRoot(Project2 prj){
        if (prj==null){
            TreeItem<Project2> dummyNode = new TreeItem<Project2>(new Project2(null));
            treeProject.setRoot(dummyNode);
            treeProject.getRoot().getChildren().clear();
        }else{
            TreeItem<Project2> rootNode = new ProjectTreeItem(prj);
            treeProject.setRoot(rootNode); 
            treeProject.setData(prj.getDefinition().getTreeItems()); 
        }        
    }

    /**
     * True when any running execution, of any project, targets a server with the same key as this
     * project's target, which makes executeProject refuse a second run against that target.
     */
    private boolean hasRunningExecution(Project2 project){
        // check if any tasks in the list are running
        // and are for the same target cache/connection
        for(ExecutionTask e : executionTasks.values()){
            if(e.getProject().getDefinition().getTarget().getServerKey().equals(project.getDefinition().getTarget().getServerKey())){
                // now check if its still running
                if(e.isRunning()){
                    return true;
                }
            }
        }
        return false;
        
    }
    
    /**
     * Looks only at this project's own entry; a finished task that has not been removed yet reads
     * as not running.
     */
    private boolean isExecuting(Project2 project){
        if (executionTasks.get(project) != null) {
            return executionTasks.get(project).isRunning();
        }
        return false;
    }

    /**
     * Records a task for the project, throwing when its current task still runs and replacing a
     * finished one. The entry removes itself when the task's running state goes from true to
     * false.
     */
    private void registerExecution(Project2 project, ExecutionTask task) throws Exception {

        // ensure the execution task list does not already have a running task for this project
        if (executionTasks.get(project) != null){
            if( executionTasks.get(project).isRunning()){
                throw new Exception(String.format("Project %s is already executing. Please either cancel this execution or wait for it to complete.", project.getDefinition().getProjectName()));
            }
        }        
        executionTasks.put(project, task);
        
        
        task.runningProperty().addListener(new ChangeListener<Boolean>(){
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if(!newValue && oldValue){
                    executionTasks.remove(project);
                }
            }

        });
    }

    /**
     * Snapshots the items of the Project, File and Report menus as loaded from FXML and lists the
     * shared items of the project context menu. Each menu reloads its snapshot when it is about to
     * show, so items added to these menus at runtime would vanish at the next showing; changes
     * belong in the snapshot lists.
     */
    private void buildMenus() {
        List<MenuItem> projectMenuItems = new ArrayList<>();
        List<MenuItem> fileMenuItems = new ArrayList<>();
        List<MenuItem> reportMenuItems = new ArrayList<>();
        List<MenuItem> projectContextMenuItems = new ArrayList<>();

        // The template submenu is filled first; the snapshots hold the menu objects themselves, so
        // the submenu's contents are carried along.
        buildTemplateMenu(menNewProjectFromTemplate);

        projectMenuItems.addAll(men_Project.getItems());
        fileMenuItems.addAll(men_File.getItems());
        reportMenuItems.addAll(men_Report.getItems());

        // The context menu reuses the same MenuItem objects as the main menus, so the enable
        // states set by setProjectMenusEnabled and updateMenuState apply in both places.
        projectContextMenuItems.add(mi_SaveProject);
        projectContextMenuItems.add(mi_SaveAs);
        projectContextMenuItems.add(new SeparatorMenuItem());
        projectContextMenuItems.add(mi_MoveProject);
        projectContextMenuItems.add(mi_RenameProject);
        projectContextMenuItems.add(new SeparatorMenuItem());
        projectContextMenuItems.add(mi_CloseProject);
        projectContextMenuItems.add(new SeparatorMenuItem());
        projectContextMenuItems.add(mi_DMDList);
        projectContextMenuItems.add(mi_NewMapping);
        projectContextMenuItems.add(new SeparatorMenuItem());
        projectContextMenuItems.add(mi_ProjectProperties);
        projectContextMenuItems.add(mi_ProjectVariables);
        projectContextMenuItems.add(mi_ProjectBusinessHours);
        projectContextMenuItems.add(new SeparatorMenuItem());
        projectContextMenuItems.add(mi_ProjectLogging);
        projectContextMenuItems.add(mi_ViewMigrationReport);
        projectContextMenuItems.add(mi_TargetCountReport);

        // menu items are shared with the project context menu, so restore them whenever a menu is shown
        men_Project.setOnShowing(new EventHandler() {
            @Override
            public void handle(Event event) {
                men_Project.getItems().clear();
                men_Project.getItems().addAll(projectMenuItems);
            }
        });

        men_File.setOnShowing(new EventHandler() {
            @Override
            public void handle(Event event) {
                men_File.getItems().clear();
                men_File.getItems().addAll(fileMenuItems);
            }
        });

        men_Report.setOnShowing(new EventHandler() {
            @Override
            public void handle(Event event) {
                men_Report.getItems().clear();
                men_Report.getItems().addAll(reportMenuItems);
            }
        });

        projectContextMenu = new ContextMenu();
        projectContextMenu.getItems().addAll(projectContextMenuItems);
        projectContextMenu.setOnShowing(new EventHandler() {
            @Override
            public void handle(Event event) {
                projectContextMenu.getItems().clear();
                projectContextMenu.getItems().addAll(projectContextMenuItems);
            }
        });
    }

    /**
     * Only UI_RUN_BG_TASK is handled: its argument is cast to RegionLockTask and joins
     * loadingIndicator's queue; other event types are ignored.
     */
    private void handleUiEvent(BackgroundTaskEvent event) {
        switch (event.type) {
            case UI_RUN_BG_TASK: {
                RegionLockTask task = (RegionLockTask) event.argument;
                loadingIndicator.addTask(task);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Scans the element tabs of prj for mapping editors with unsaved edits, ignoring other
     * controllers; every element tab must carry a non-null Project property, which configureTab
     * sets.
     */
    private boolean hasUnappliedChanges(Project2 prj) {
        for (Tab t : tpElements.getTabs()) {
            if (t.getProperties().get("Project").equals(prj)) {
                Object controller = t.getProperties().get("Controller");
                if (controller != null && controller instanceof FieldMappingsController) {
                    FieldMappingsController fmController = (FieldMappingsController) controller;
                    if (fmController.hasUnsavedChanges()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * One line per editor with edits: the tab text, a colon, then its description with newlines
     * turned into commas and replaceLast called with ", " and " and ".
     */
    private String describeUnappliedChanges(Project2 prj) {
        StringBuilder str = new StringBuilder(500);
        for (Tab t : tpElements.getTabs()) {
            if (t.getProperties().get("Project").equals(prj)) {
                Object controller = t.getProperties().get("Controller");
                if (controller != null && controller instanceof FieldMappingsController) {
                    FieldMappingsController fmController = (FieldMappingsController) controller;
                    if (fmController.hasUnsavedChanges()) {
                        str.append(t.getText()).append(": ");
                        str.append(DialogHelper.replaceLast(fmController.describeUnsavedChanges().replaceAll("\n", ", "), ", ", " and ")).append("\n");
                    }
                }
            }
        }
        return str.toString();
    }

    /**
     * Applies edits editor by editor and stops at the first failure, returning false; editors
     * earlier in tab order keep the changes already applied.
     */
    private boolean canApplyChanges(Project2 prj) {
        for (Tab t : tpElements.getTabs()) {
            if (t.getProperties().get("Project").equals(prj)) {
                Object controller = t.getProperties().get("Controller");
                if (controller != null && controller instanceof FieldMappingsController) {
                    FieldMappingsController fmController = (FieldMappingsController) controller;
                    if (fmController.hasUnsavedChanges() && !fmController.applyChanges()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Drops pending edits by calling revertChanges on each editor of prj that has unsaved changes;
     * executeActionFlags uses it for edits the user chose not to apply.
     */
    private void applyChanges(Project2 prj) {
        for (Tab t : tpElements.getTabs()) {
            if (t.getProperties().get("Project").equals(prj)) {
                Object controller = t.getProperties().get("Controller");
                if (controller != null && controller instanceof FieldMappingsController) {
                    FieldMappingsController fmController = (FieldMappingsController) controller;
                    if (fmController.hasUnsavedChanges()) {
                        fmController.revertChanges();
                    }
                }
            }
        }
    }

    /**
     * Both title listeners ignore the old and new values and rebuild the whole title through
     * refreshTitle.
     */
    private ChangeListener<Number> createTitleNumberListener() {
        return new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                refreshTitle();
            }
        };
    }

    private ChangeListener<String> createTitleStringListener() {
        return new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                refreshTitle();
            }
        };
    }

    /**
     * Shows the later-version warning and returns true when isVersionAbove returns true for the
     * definition's recorded application version; returns false otherwise or if the check throws.
     */
    private boolean checkCompatibility(Project2 p) {
        try {
            if (!LicenceKeyUtil.isVersionAbove(p.getDefinition().getAppVersion(), true)) {
                return false;
            }
            Dialogs.showWarning("Compatibility Warning", String.format("This Project was created using a later version of ITSM Bridge.\nYou are advised to edit and execute and edit this project using ITSM Bridge version %s or later.\nIf you continue using the current product version [%s] to edit and execute, please review the project carefully before execution.", p.getDefinition().getAppVersion(), LicenceKeyUtil.getVersion()));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

        /**
         * Root tree item that fires a value-changed event when the project's version or name
         * changes, so the tree redraws the root cell without the value object being replaced. If
         * the value itself is replaced, the listeners move from the old project's definition to
         * the new one.
         */
        private class ProjectTreeItem extends TreeItem<Project2>{
            
            /**
             * Lets the anonymous listeners below name this item as the event source.
             */
            TreeItem selfItem = this;
            private final ChangeListener<Number> numberListener = new ChangeListener<Number>() {
                @Override
                public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                    // this fires this tree item value changed event
                    TreeItem.TreeModificationEvent<Number> event =
                                        new TreeItem.TreeModificationEvent<Number>(TreeItem.valueChangedEvent(), selfItem);
                    Event.fireEvent(selfItem, event);
                }
            };   
            private final ChangeListener<String> stringListener = new ChangeListener<String>() {
                @Override
                public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                    // this fires this tree item value changed event
                    TreeItem.TreeModificationEvent<String> event =
                                        new TreeItem.TreeModificationEvent<String>(TreeItem.valueChangedEvent(), selfItem);
                    Event.fireEvent(selfItem, event);
                }
            };               
            
            public ProjectTreeItem(Project2 project){
                super(project);

                project.getDefinition().versionProperty().addListener(numberListener);
                project.getDefinition().projectNameProperty().addListener(stringListener);
                this.valueProperty().addListener(new ChangeListener<Project2>(){
                    @Override
                    public void changed(ObservableValue<? extends Project2> observable, Project2 oldValue, Project2 newValue) {

                      if(oldValue != null){
                            oldValue.getDefinition().versionProperty().removeListener(numberListener);
                            oldValue.getDefinition().projectNameProperty().removeListener(stringListener);
                        }
                        if(newValue != null){
                            newValue.getDefinition().versionProperty().addListener(numberListener);
                            newValue.getDefinition().projectNameProperty().addListener(stringListener);
                        }
                        
                    }
                });
                
            }
        }
    /**
     * Starts the configuration tool as a new JVM: java, the JavaFX module options when this JVM
     * has a module path, -jar with the jar in the parent of the application directory, then three
     * flags. Output is logged to startup.log in the settings folder, or to standard error when
     * that folder is missing or the file cannot be opened. The calling thread blocks until the
     * tool exits.
     */
    private void launchConfigTool() throws Exception {
        List<String> command = new ArrayList<>();
        
        command.add("java");
        // the configuration tool is a JavaFX program too: pass on this JVM's JavaFX module path
        String modulePath = System.getProperty("jdk.module.path");
        // The module list is fixed to controls, fxml and web; without a module path only -jar and
        // the flags follow java.
        if (modulePath != null) {
            command.add("--module-path");
            command.add(modulePath);
            command.add("--add-modules");
            command.add("javafx.controls,javafx.fxml,javafx.web");
        }
        command.add("-jar");
        
        try {
            String root = DialogHelper.getApplicationDirectory();
            File rootFile = new File(root);
            if (!rootFile.exists()) {
                throw new Exception("Unable to build the ITSM Bridge Config tool path");
            }
            
            String appPath = String.format("%s%s%s", rootFile.getParentFile().getAbsolutePath(), File.separator, AppConstants.JAR_NAME);
            command.add(appPath);
            
        } catch (Exception ex) {
            Dialogs.showExceptionError(currentProject, "Failed to open the Congiguration Tool", ex);
        }

        // additional run arguments
        command.add("-configOnly");
        command.add("-openConfig");
        command.add("-promptForRestart");
        
        PrintStream outputLog = null;
        
        try{
            try {
                String userHome = "";
                try {
                    userHome = FileUtils.getSettingsFolder();
                    if (userHome != null && new File(userHome).isDirectory()) {
                        String startupFilePath = String.format("%s%s%s", userHome, File.separator, "startup.log");
                        outputLog = new PrintStream(startupFilePath);

                    } else {
                        userHome = "";
                        outputLog = System.err;
                    }
                } catch (FileNotFoundException ex) {
                    outputLog = System.err;
                    outputLog.printf("ERROR: Unable initialise output streams\n%s", ex.getMessage());
                    ex.printStackTrace(outputLog);
                    userHome = "";
                }
                
                outputLog.println("Opening ITSM Bridge Configuration Tool...");
                outputLog.println("Executing Java....");
                for(String s : command){
                    outputLog.print(s +" ");
                }
                outputLog.printf("\n");
                
                // one output stream, read to its end before the wait: a full pipe cannot hold the tool up
                Process newProcess = new ProcessBuilder(command).redirectErrorStream(true).start();
                
                // With redirectErrorStream(true) the process error stream is empty, so this loop
                // ends at once; ready() would also end it when no data is waiting.
                try(BufferedReader err = new BufferedReader(new InputStreamReader(newProcess.getErrorStream()));){
                    String s;
                    while(err.ready() && (s = err.readLine()) != null){
                        outputLog.println(s);
                    }
                    err.close();
                }catch(Exception ex){
                    outputLog.println(String.format("WARNING: Unable to Collect error output.\n%s", ex.getMessage()));
                    ex.printStackTrace(outputLog);    
                }
                
                // All tool output, errors included, arrives on this stream and is copied to the
                // log line by line until the tool closes it.
                try(BufferedReader in = new BufferedReader(new InputStreamReader(newProcess.getInputStream()));){
                    String s;
                    while((s = in.readLine()) != null){
                        outputLog.println(s);
                    }
                    in.close();
                }catch(Exception ex){
                    outputLog.println(String.format("WARNING: Unable to Collect system output.\n%s", ex.getMessage()));
                    ex.printStackTrace(outputLog);    
                }
                newProcess.waitFor();

            } catch (IOException | InterruptedException ex) {
                outputLog.println(String.format("ERROR: Failed to run ITSM Bridge Config [%s]\n%s", command.toString(), ex.getMessage()));
                ex.printStackTrace(outputLog);
            }
            
        }finally{
            // Only a log file this method opened is closed; System.err stays open.
            if(outputLog != null && outputLog != System.err){
                try{
                    outputLog.close();
                }catch(Exception e){
                    // ignore
                }
            }
        }
    }    

    /**
     * The templates folder and the CSV are each looked up under the jar directory, then under the
     * application root; either missing returns false with nothing added. Each data row becomes an
     * entry, disabled when its project file is absent. A read or parse failure stops reading but
     * keeps the entries already added and still returns true.
     */
    private boolean buildTemplateMenu(Menu rootMenu){

        String appFolder = FileUtils.getJarDirectory();
        if(appFolder == null){
            System.err.printf("ERROR: Unable to build template menu.\n");
            return false;
        }
        
        File templateFolder = new File(String.format("%s%s%s", appFolder, File.separator, TEMPLATES_FOLDER_NAME));
        if(!templateFolder.exists()){
            System.err.printf("ERROR: OOTB Templates folder not found. File not found\n [%s]\n", templateFolder.getPath());
            templateFolder = new File(String.format("%s%s%s", FileUtils.getAppRootDirectory(), File.separator, TEMPLATES_FOLDER_NAME));
            if(!templateFolder.exists()){
                System.err.printf("ERROR: OOTB Templates folder not found. File not found\n [%s]\n", templateFolder.getPath());
                return false;
            }
        }
        
        File templateDefinitionsCSV = new File(String.format("%s%s%s%s%s", appFolder, File.separator, TEMPLATES_FOLDER_NAME, File.separator, TEMPLATE_METADATA_FILE_NAME));
        if(!templateDefinitionsCSV.exists()){
            System.err.printf("ERROR: Unable to build template menu. File not found\n [%s]\n", templateDefinitionsCSV.getPath());
            templateDefinitionsCSV = new File(String.format("%s%s%s%s%s", FileUtils.getAppRootDirectory(), File.separator, TEMPLATES_FOLDER_NAME, File.separator, TEMPLATE_METADATA_FILE_NAME));
            if(!templateDefinitionsCSV.exists()){
                System.err.printf("ERROR: Unable to build template menu. File not found\n [%s]\n", templateDefinitionsCSV.getPath());
                return false;
            }
        }

        
        BufferedReader f = null;
        try{

            f = new BufferedReader(new FileReader(templateDefinitionsCSV));
            // the first line is the header
            String[] values = CsvWriter.parseCsvLine(f, 8);
            // Rows are read 8 fields at a time after the header row consumed just above; the
            // commented column list gives indexes 0 to 7 in order.
            while ((values = CsvWriter.parseCsvLine(f, 8)) != null) {
                // template category 1
                // template category 2
                // template category 3
                // display name
                // file path
                // file name
                // description
                // version
                
                CustomMenuItem m = new CustomMenuItem(new Label(values[3]));
                // Example with / as separator: a path column of core\sets and a file name column
                // of _TEM_Basic give the folder <templates>/core/sets/_TEM_Basic, and the project
                // file Basic.xml inside it, with the _TEM_ prefix removed.
                File templateProjectFolder = new File(String.format("%s%s%s%s%s",templateFolder, File.separator, values[4].replace("\\", File.separator), File.separator, values[5]));
                File templateProjectFile = new File(String.format("%s%s%s.xml", templateProjectFolder.toString(), File.separator, values[5].replace("_TEM_","")));
                if(! templateProjectFile.exists()){
                    m.setDisable(true);
                    System.err.printf("ERROR: Template %s does not exist. Project File not found\n [%s]\n", values[5], templateProjectFile.getPath());
                }else{
                    // Bound to the folder, not the file; createTemplateHandler searches for the
                    // project file again when the entry is chosen.
                    m.setOnAction(createTemplateHandler(templateProjectFolder));

                    // A tooltip is added only for a non-empty description; it shows the file name,
                    // the release from the version column, and the description on a new line,
                    // wrapped at 400 pixels.
                    if (!values[6].isEmpty()) {
                        UnlimitedDurationTooltip t = new UnlimitedDurationTooltip(String.format("%s [Release %s]\n%s", values[5], values[7], values[6]));
                        t.setMaxWidth(400);
                        t.setWrapText(true);

                        UnlimitedDurationTooltip.installTooltip(m.getContent(), t);

                    }

                }

                // Columns 0 to 2 give the category path; every entry is attached, disabled or not.
                attachMenuItem(rootMenu, values[0], values[1], values[2], m);


            }
        }catch(Exception ex){
            System.err.printf("ERROR: Unable to build template menu\n[%s]\n", ex.getMessage());
            ex.printStackTrace(System.err);
            
        }finally{
            if(f != null){
                try{
                    f.close();
                }catch(Exception e){
                    // ignore
                }
            }
        }
        return true;
    }
    /* attaches the menu item below up to three levels of category sub menus,
    creating any sub menu that does not exist yet
    */
    private static void attachMenuItem(Menu rootMenu, String cat1, String cat2, String cat3, MenuItem menuItem) {

        // An empty first category attaches the item straight to the root and ignores the other
        // two; an empty second stops at the first level, and an empty third at the second.
        // Example: categories A, B and empty put the item in A then B, reusing menus with those
        // texts when they exist.
        Menu attachToMenu = rootMenu;

        if (!cat1.isEmpty()) {

            boolean found = false;
            // Matching compares menu text exactly and considers only submenus, so a plain item
            // with the same text does not count.
            for (MenuItem m : attachToMenu.getItems()) {

                if (m instanceof Menu) {
                    if (m.getText().equals(cat1)) {
                        // found the menu item
                        attachToMenu = (Menu) m;
                        found = true;
                        break;
                    }
                }
            }
            if (!found) {
                Menu m = new Menu(cat1);
                // New first-level menus are inserted at index 0, above entries already in the
                // root, while new second and third level menus are appended.
                attachToMenu.getItems().add(0, m);
                attachToMenu = m;
            }
            
            if(!cat2.isEmpty()){

                found = false;
                for (MenuItem m : attachToMenu.getItems()) {

                    if (m instanceof Menu) {
                        if (m.getText().equals(cat2)) {
                            // found the menu item
                            attachToMenu = (Menu) m;
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    Menu m = new Menu(cat2);
                    attachToMenu.getItems().add(m);
                    attachToMenu = m;
                }            

                if(!cat3.isEmpty()){

                    found = false;
                    for (MenuItem m : attachToMenu.getItems()) {

                        if (m instanceof Menu) {
                            if (m.getText().equals(cat3)) {
                                // found the menu item
                                attachToMenu = (Menu) m;
                                found = true;
                                break;
                            }
                        }
                    }
                    if (!found) {
                        Menu m = new Menu(cat3);
                        attachToMenu.getItems().add(m);
                        attachToMenu = m;
                    }                        


                }
            }


        }
        attachToMenu.getItems().add(menuItem);

    }

}
