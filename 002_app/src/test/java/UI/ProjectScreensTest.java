package UI;

import static org.junit.jupiter.api.Assertions.*;

import Controls.EditingCell;
import app.connection.Logger;
import app.mapping.BusinessHoursSchedule.DayOfWeek;
import app.mapping.DataMappingDefinition;
import app.mapping.Project;
import app.mapping.Project2;
import app.mapping.RemedyConnection;
import app.mapping.SimpleMapping;
import app.mapping.SettingsManager;
import expression.AssignmentExpression.DataType2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import servicenow.StandInInstance;

/**
 * The project screens, opened and joined as ProjectWindowController opens them (behind the licence gate, the
 * controllers are driven directly). The Remedy servers are the AR System stand-in over src/test/resources/arsystem.
 */
public class ProjectScreensTest extends FxTest {

    static Path home;

    @BeforeAll
    static void folders() throws Exception {
        home = Files.createTempDirectory("home");
        System.setProperty("user.home", home.toString());
        System.setProperty("arsys.data", Paths.get(ProjectScreensTest.class.getResource("/arsystem/localhost.xml").toURI()).getParent().toString());
    }

    /** A new project as ProjectWindowController.createProject makes it. */
    private static Project2 newProject(String name) throws Exception {
        Project definition = new Project(name, Files.createTempDirectory(home, "projects").toString(), null, null);
        Project2 project = new Project2(definition);
        definition.setProjectFiles(project);
        return project;
    }

    /** Loads a view with its controller, lets the caller set it up as its opener does, and shows it. */
    private static <C> Parent open(String fxml, java.util.function.BiConsumer<C, Stage> setUp) throws Exception {
        return fx(() -> {
            FXMLLoader loader = new FXMLLoader(ProjectWindowController.class.getResource(fxml));
            Parent root = loader.load();
            Stage stage = new Stage();
            setUp.accept(loader.getController(), stage);
            stage.setScene(new Scene(root));
            stage.show();
            return root;
        });
    }

    private static void set(Parent root, String id, String text) throws Exception {
        fx(() -> {
            ((TextField) root.lookup("#" + id)).setText(text);
            return null;
        });
    }

    /** Sets Remedy connections to the stand-in servers localhost (source) and target. */
    private static void connect(Parent root) throws Exception {
        fx(() -> {
            ((ComboBox<String>) root.lookup("#sourceServerType")).setValue("Remedy");
            ((ComboBox<String>) root.lookup("#targetServerType")).setValue("Remedy");
            ((TextField) root.lookup("#sourceConnectionPane").lookup("#serverName")).setText("localhost");
            ((TextField) root.lookup("#targetConnectionPane").lookup("#serverName")).setText("target");
            return null;
        });
        logIn(root);
    }

    /** Types the credentials of both connections, to be saved with the project. */
    private static void logIn(Parent root) throws Exception {
        fx(() -> {
            for (String side : new String[]{"#sourceConnectionPane", "#targetConnectionPane"}) {
                Node pane = root.lookup(side);
                ((TextField) pane.lookup("#userName")).setText("Demo");
                ((TextField) pane.lookup("#password")).setText("demo");
                ((CheckBox) pane.lookup("#chkSaveAuthentication")).setSelected(true);
            }
            return null;
        });
    }

    /** Clicks a menu item (behind the licence gate the File and Project menus are disabled, so it is fired). */
    private static void click(FXMLLoader main, String id) {
        later(() -> ((MenuItem) main.getNamespace().get(id)).fire());
    }

    /** Calls a private method of the main window as the program calls it. */
    private static Object call(ProjectWindowController window, String name, Class<?> type, Object arg) throws Exception {
        java.lang.reflect.Method m = ProjectWindowController.class.getDeclaredMethod(name, type);
        m.setAccessible(true);
        return m.invoke(window, arg);
    }

    /** The project open in the main window. */
    private static Project2 current(FXMLLoader main) throws Exception {
        java.lang.reflect.Field f = ProjectWindowController.class.getDeclaredField("currentProject");
        f.setAccessible(true);
        return (Project2) f.get(main.getController());
    }

    @Test
    void newSaveSaveAsMoveRenameCloseOpenAndExit() throws Exception {
        FXMLLoader main = mainWindow();
        ProjectWindowController window = main.getController();
        Path location = Files.createTempDirectory(home, "projects");
        click(main, "mi_NewProject");
        Parent root = waitForWindow("New Project").getScene().getRoot();
        connect(root);
        set(root, "projectName", "");
        set(root, "projectLocation", location.toString());
        press(root, "btnOK");
        assertEquals("Name cannot be empty", closePopup("Invalid Properties"));
        set(root, "projectName", "Incidents");
        fire(root, "btnOK");
        assertEquals("Project Incidents has been created.", closePopup("Project Created"));
        waitFor(() -> current(main) != null && current(main).isConnected(), "the new project connected");
        Project2 project = current(main);
        String xml = Files.readString(location.resolve("Incidents/Incidents.xml"));
        assertTrue(xml.contains("<Server>localhost</Server>") && xml.contains("<Server>target</Server>"), xml);

        fx(() -> { project.getDefinition().setNotes("Saved once"); return null; });
        click(main, "mi_SaveProject");
        waitFor(() -> !project.isModified(), "the project saved");
        assertTrue(Files.isRegularFile(location.resolve("Incidents/backups/Incidents_1.xml")));
        assertTrue(Files.readString(location.resolve("Incidents/Incidents.xml")).contains("<version>2</version>"));

        click(main, "mi_SaveAs");
        root = waitForWindow("Save As").getScene().getRoot();
        set(root, "txtName", "Copy");
        fire(root, "btnOK");
        waitFor(() -> Files.isRegularFile(location.resolve("Copy/Copy.xml")), "the copy");
        assertEquals("Copy", project.getDefinition().getProjectName());
        assertTrue(Files.isRegularFile(location.resolve("Incidents/Incidents.xml")));

        Path elsewhere = Files.createTempDirectory(home, "elsewhere");
        click(main, "mi_MoveProject");
        root = waitForWindow("Move Project [Copy]").getScene().getRoot();
        set(root, "txtLocation", elsewhere.toString());
        fire(root, "btnOK");
        waitFor(() -> !Files.exists(location.resolve("Copy")), "the move");
        assertTrue(Files.isRegularFile(elsewhere.resolve("Copy/Copy.xml")));

        click(main, "mi_RenameProject");
        root = waitForWindow("Rename Project [Copy]").getScene().getRoot();
        set(root, "txtName", "Renamed");
        fire(root, "btnOK");
        waitFor(() -> !Files.exists(elsewhere.resolve("Copy")), "the rename");
        assertTrue(Files.isRegularFile(elsewhere.resolve("Renamed/Renamed.xml")));

        fx(() -> { project.getDefinition().setNotes("Saved on close"); return null; });
        click(main, "mi_CloseProject");
        assertEquals("Do you want to save changes to Renamed?", closePopup("Save Changes?"));
        waitFor(() -> current(main) == null, "the project closed");
        assertTrue(Files.readString(elsewhere.resolve("Renamed/Renamed.xml")).contains("Saved on close"));

        // Open: the folder chooser's answer, then the program's next steps (load, the Open properties dialog)
        Project2 opened = Project2.load(Project2.findProjectFile(elsewhere.resolve("Renamed").toFile(), "", "xml", true), true, true);
        later(() -> {
            try {
                if ((Boolean) call(window, "showProjectPropertiesDialog", Project2.class, opened)) window.setCurrentProject(opened);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Parent openDialog = waitForWindow("Open Project [Renamed]").getScene().getRoot();
        logIn(openDialog);  // Save As leaves the saved credentials behind
        fire(openDialog, "btnOK");
        waitFor(() -> current(main) == opened && opened.isConnected(), "the project opened");
        assertEquals("localhost", ((RemedyConnection) opened.getDefinition().getSource()).getEndpoint());

        click(main, "mi_ExitApplication");
        Parent confirm = waitForWindow("Close ITSM Bridge").getScene().getRoot();
        fire(confirm, "btn2");
        assertTrue(fx(() -> window.getStage().isShowing()) && current(main) == opened);
        System.setSecurityManager(new SecurityManager() {  // Java 17: System.exit is seen, not run
            @Override
            public void checkPermission(java.security.Permission p) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("Exit " + status);
            }
        });
        try {
            click(main, "mi_ExitApplication");
            closePopup("Close ITSM Bridge");
            assertEquals("Exit 0", closePopup("Failed to Close Application"));
        } finally {
            System.setSecurityManager(null);
        }
        assertNull(current(main));
    }

    @Test
    void newTemplateIsSavedInATemplateFolder() throws Exception {
        FXMLLoader main = mainWindow();
        click(main, "mi_NewTemplate");
        Parent dialog = waitForWindow("New Template").getScene().getRoot();
        connect(dialog);
        set(dialog, "projectName", "Incidents");
        fire(dialog, "btnOK");
        assertEquals("Template Incidents has been created.", closePopup("Template Created"));
        waitFor(() -> current(main) != null && current(main).isConnected(), "the new template connected");
        Path template = Paths.get(current(main).getProjectRoot());
        assertEquals("_TEM_Incidents", template.getFileName().toString());
        assertTrue(Files.readString(template.resolve("Incidents.xml")).contains("Type=\"Template\""));
    }

    @Test
    void projectIsCreatedFromTheShippedTemplateInTheMenu() throws Exception {
        StandInInstance instance = StandInInstance.start(0, Paths.get(ProjectScreensTest.class.getResource("/servicenow").toURI()).toFile());
        try {
            FXMLLoader main = mainWindow();
            // File > New > Project From Template: built from templates/templateMetaData.csv beside the application
            Menu menu = (Menu) main.getNamespace().get("menNewProjectFromTemplate");
            CustomMenuItem item = fx(() -> {
                Menu category = menu;
                for (String name : new String[]{"Remedy", "ServiceNow", "Incident Management"}) {
                    category = (Menu) category.getItems().stream().filter(i -> name.equals(i.getText())).findFirst().get();
                }
                return (CustomMenuItem) category.getItems().get(0);
            });
            Label label = (Label) item.getContent();
            assertEquals("Remedy Incidents to ServiceNow", label.getText());
            assertTrue(((Tooltip) label.getProperties().get("javafx.scene.control.Tooltip")).getText().startsWith("_TEM_RemedyIncidentToServiceNow [Release 3.6.6]\nHPD:Help Desk incidents"));
            later(item::fire);
            Parent fromTemplate = waitForWindow("New Project from Template [_TEM_RemedyIncidentToServiceNow]").getScene().getRoot();
            set(fromTemplate, "serverURL", instance.getUrl());
            fx(() -> {
                Node source = fromTemplate.lookup("#sourceConnectionPane"), target = fromTemplate.lookup("#targetConnectionPane");
                ((TextField) source.lookup("#userName")).setText("Demo");
                ((TextField) source.lookup("#password")).setText("demo");
                ((TextField) target.lookup("#userName")).setText("admin");
                ((TextField) target.lookup("#password")).setText("admin");
                return null;
            });
            press(fromTemplate, "btnOK");
            closePopup("Target Server Changed");  // another URL than the template's
            assertEquals("Project MappingProject has been created.", closePopup("Project Created"));
            waitFor(() -> current(main) != null && !current(main).getDefinition().isTemplate() && current(main).isConnected(), "the new project connected");
            Project2 project = current(main);
            Path root = home.resolve("ITSM Bridge Projects/Projects/MappingProject");
            assertEquals(root.toString(), project.getProjectRoot());
            assertTrue(Files.readString(root.resolve("MappingProject.xml")).contains("Type=\"Standard\""));
            assertEquals(root.resolve("logs/MappingProject.log").toString(), project.getLogger().getPath());
            DataMappingDefinition incidents = project.getDefinition().getDmdList().get(0);
            assertEquals("incident", incidents.getTargetForm());
            assertEquals("Short Description", ((SimpleMapping) incidents.getFieldMappings().getMapping("short_description")).getSourceField());
        } finally {
            instance.stop();
        }
    }

    @Test
    void configureRunsTheLaunchersConfigurationToolFromBesideTheApplication() throws Exception {
        FXMLLoader main = mainWindow();
        Path firstStart = Files.createTempDirectory("home");  // no settings folder yet: it is made for the log
        System.setProperty("user.home", firstStart.toString());
        Path startupLog = firstStart.resolve("ITSMBridge").resolve("startup.log");
        try {
            click(main, "mi_Configure");  // the tool is not built beside target/classes, so java starts and stops at once
            waitFor(() -> Files.exists(startupLog) && Files.readString(startupLog).contains("Unable to access jarfile"), "the tool's run logged");
        } finally {
            System.setProperty("user.home", home.toString());
        }
        Path beside = Paths.get(ProjectWindowController.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
        assertTrue(Files.readString(startupLog).contains("java -jar " + beside.resolve("RunITSMBridge.jar") + " -configOnly -openConfig -promptForRestart "),
                Files.readString(startupLog));
    }

    @Test
    void newFormMappingAppearsInTheListAndTheTree() throws Exception {
        Project2 project = remedyProject(home, "Mappings");
        FXMLLoader loader = mainWindow(project);
        TreeView tree = (TreeView) ((ProjectWindowController) loader.getController()).getStage().getScene().lookup("#treeProject");

        Parent list = open("DMDList.fxml", (DmdListController c, Stage s) -> {
            c.setProject(project);
            c.setMappingDialogs(loader.getController());
        });
        Parent dialog = newMappingDialog(list);
        fire(dialog, "btnSave");
        DataMappingDefinition dmd = project.getDefinition().getDmdList().get(0);
        assertEquals("HPD:Help Desk", dmd.getIdentifier());
        assertTrue(fx(() -> ((TableView) list.lookup("#dmdTable")).getItems().contains(dmd)));
        assertTrue(fx(() -> tree.getRoot().getChildren().stream().anyMatch(i -> ((TreeItem) i).getValue() == dmd)));

        dialog = newMappingDialog(list);
        set(dialog, "txtIdentifier", "HPD:Help Desk");
        Parent d = dialog;
        later(() -> ((javafx.scene.control.Button) d.lookup("#btnSave")).fire());
        assertEquals("The Identifier must be unique within this project.", closePopup("Invalid Property"));
        fire(dialog, "btnCancel");
        assertEquals(1, project.getDefinition().getDmdCount());
    }

    @Test
    void mappingsListAndTreeMenusActOnTheMappings() throws Exception {
        Project2 project = remedyProject(home, "Mappings");
        for (String id : new String[]{"First", "Second", "Third"}) {
            project.getDefinition().addDmdAt(new DataMappingDefinition(project, "HPD:Help Desk", "HPD:Help Desk", id), -1);
        }
        List<DataMappingDefinition> dmds = new ArrayList<>(project.getDefinition().getDmdList());
        FXMLLoader main = mainWindow(project);
        ProjectWindowController window = main.getController();
        TreeView tree = window.treeProject;

        // the project node's context menu holds Mappings List
        MenuItem mappingsList = contextItem(tree, project, "Mappings List");
        later(mappingsList::fire);
        waitFor(() -> window.getElementTabs().getTabs().stream().anyMatch(t -> "Mappings List".equals(t.getText())), "the Mappings List tab");
        Parent list = fx(() -> (Parent) window.getElementTabs().getSelectionModel().getSelectedItem().getContent());
        TableView<DataMappingDefinition> table = (TableView<DataMappingDefinition>) list.lookup("#dmdTable");
        java.util.function.Supplier<List<String>> order = () -> project.getDefinition().getDmdList().stream().map(DataMappingDefinition::getIdentifier).collect(Collectors.toList());

        fx(() -> { table.getSelectionModel().select(dmds.get(1)); return null; });
        fire(list, "btnMoveUpOrder");
        assertEquals(List.of("Second", "First", "Third"), order.get());
        fire(list, "btnMoveDownOrder");
        assertEquals(List.of("First", "Second", "Third"), order.get());
        assertEquals(order.get(), fx(() -> ((List<TreeItem>) tree.getRoot().getChildren()).stream().map(i -> ((DataMappingDefinition) i.getValue()).getIdentifier()).collect(Collectors.toList())));

        press(list, "btnChangeIdentifier");
        Parent prompt = waitForWindow("Set New Identifier").getScene().getRoot();
        fx(() -> { ((TextField) prompt.lookup("#txtValue")).setText("Third"); return null; });
        later(() -> okButton(prompt).fire());
        assertTrue(closePopup("Invalid Value").contains("unique within the Project"));
        fx(() -> { ((TextField) prompt.lookup("#txtValue")).setText("Renamed"); okButton(prompt).fire(); return null; });
        waitFor(() -> "Renamed".equals(dmds.get(1).getIdentifier()), "the new identifier");

        fx(() -> {  // the Enabled box of the first row
            ((CheckBox) table.lookupAll(".table-cell").stream().filter(n -> n instanceof Controls.EditingCheckbox
                    && ((Controls.EditingCheckbox) n).getTableRow().getItem() == dmds.get(0)).findFirst().get().lookup(".check-box")).fire();
            return null;
        });
        assertFalse(dmds.get(0).isEnabled());

        fire(list, "btnOpenDMD");
        waitFor(() -> window.findElementTab("DMD", dmds.get(1)) != null, "the mapping's tab");

        fx(() -> { table.getSelectionModel().select(dmds.get(2)); return null; });
        press(list, "btnDeleteDMD");
        closePopup("Confirm Delete of mapping for HPD:Help Desk");
        waitFor(() -> order.get().equals(List.of("First", "Renamed")), "the mapping deleted");
        assertFalse(fx(() -> table.getItems().contains(dmds.get(2))));

        // a mapping node's context menu: Enable, Move Up, Delete
        MenuItem enable = contextItem(tree, dmds.get(0), "Enable");
        fx(() -> { enable.fire(); return null; });
        assertTrue(dmds.get(0).isEnabled());
        MenuItem moveUp = contextItem(tree, dmds.get(1), "Move Up");
        fx(() -> { moveUp.fire(); return null; });
        assertEquals(List.of("Renamed", "First"), order.get());
        assertSame(dmds.get(1), fx(() -> ((TreeItem) tree.getSelectionModel().getSelectedItem()).getValue()));
        MenuItem delete = contextItem(tree, dmds.get(1), "Delete");
        later(delete::fire);
        closePopup("Confirm Delete of mapping for HPD:Help Desk");
        waitFor(() -> order.get().equals(List.of("First")), "the mapping deleted");
        assertEquals(1, fx(() -> tree.getRoot().getChildren().size()));
        waitFor(() -> window.findElementTab("DMD", dmds.get(1)) == null, "the deleted mapping's tab closed");
        fx(() -> {  // a cell left empty by the deletes takes a double-click: it holds no mapping to open
            List<Node> empty = tree.lookupAll(".tree-cell").stream().filter(n -> ((TreeCell) n).isEmpty()).collect(Collectors.toList());
            assertFalse(empty.isEmpty());
            for (Node n : empty) n.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2,
                    false, false, false, false, true, false, false, true, false, false, null));
            return null;
        });
    }

    /** Right-clicks the tree node of a value (it is selected, the tree focused) and picks an item of its context menu. */
    private static MenuItem contextItem(TreeView tree, Object value, String text) throws Exception {
        java.util.concurrent.Callable<TreeCell> cell = () -> (TreeCell) tree.lookupAll(".tree-cell").stream()
                .filter(n -> ((TreeCell) n).getItem() == value).findFirst().get();
        fx(() -> {
            tree.getSelectionModel().select(cell.call().getTreeItem());
            tree.getScene().getWindow().requestFocus();
            tree.requestFocus();
            return null;
        });
        waitFor(tree::isFocused, "the tree focused");
        return fx(() -> {
            ContextMenu menu = cell.call().getContextMenu();
            menu.show(tree, javafx.geometry.Side.BOTTOM, 0, 0);
            menu.hide();
            return menu.getItems().stream().filter(i -> text.equals(i.getText())).findFirst().get();
        });
    }

    private static Button okButton(Parent prompt) {
        return (Button) prompt.lookupAll(".button").stream().filter(b -> "OK".equals(((Button) b).getText())).findFirst().get();
    }

    /** Mappings List > New: picks HPD:Help Desk on both servers once the form lists are loaded. */
    private static Parent newMappingDialog(Parent list) throws Exception {
        later(() -> ((javafx.scene.control.Button) list.lookup("#btnNewDMD")).fire());
        Parent dialog = waitForWindow("New Data Mapping").getScene().getRoot();
        for (String id : new String[]{"#sourceForm", "#targetForm"}) {
            ComboBox<app.field.Form2> forms = (ComboBox<app.field.Form2>) dialog.lookup(id);
            waitFor(() -> !forms.isDisabled() && forms.getItems() != null && !forms.getItems().isEmpty(), id);
            fx(() -> {
                forms.setValue(forms.getItems().stream().filter(f -> f.getName().equals("HPD:Help Desk")).findFirst().get());
                return null;
            });
        }
        return dialog;
    }

    @Test
    void variableIsAddedOnceToTheProject() throws Exception {
        Project2 project = newProject("Variables");
        Parent root = open("ProjectVariableEditor.fxml", (ProjectVariablesController c, Stage s) -> {
            c.setVariableSource(project.getDefinition());
            c.setStage(s);
        });
        set(root, "txtIdentifier", "Cutoff");
        fx(() -> {
            ((ComboBox<DataType2>) root.lookup("#cboType")).setValue(DataType2.DATE);
            return null;
        });
        fire(root, "btnUpdate");
        assertEquals(DataType2.DATE, project.getDefinition().getVariables().findVariable("Cutoff").getType());
        assertEquals(1, fx(() -> ((TableView) root.lookup("#tblVariableList")).getItems().size()));

        set(root, "txtIdentifier", "Cutoff");
        fx(() -> {
            ((ComboBox<DataType2>) root.lookup("#cboType")).setValue(DataType2.DATE);
            return null;
        });
        later(() -> ((javafx.scene.control.Button) root.lookup("#btnUpdate")).fire());
        closePopup("Failed to Add Variable");
        assertEquals(1, project.getDefinition().getVariables().getVariableCount());
    }

    @Test
    void businessHoursAreTypedPerDayAndChecked() throws Exception {
        Project2 project = newProject("Hours");
        Parent root = open("BusinessHours.fxml", (BusinessHoursEditor c, Stage s) -> {
            c.setStage(s);
            c.load(project);
        });
        type(root, DayOfWeek.Monday, "colStartTime", "0830");
        type(root, DayOfWeek.Monday, "colEndTime", "1700");
        type(root, DayOfWeek.Tuesday, "colStartTime", "17");
        type(root, DayOfWeek.Tuesday, "colEndTime", "08");
        later(() -> ((javafx.scene.control.Button) root.lookup("#btnApply")).fire());
        assertTrue(closePopup("Failed to Update Business Hours").contains("Invalid Business Hours for Tuesday"));
        assertNull(project.getDefinition().getBusinessHours().getRange(DayOfWeek.Monday));

        type(root, DayOfWeek.Tuesday, "colEndTime", "2");  // 08:00 becomes 20:00
        fire(root, "btnApply");
        assertEquals("08:30", project.getDefinition().getBusinessHours().getRange(DayOfWeek.Monday).startTime.toString());
        assertEquals("20:00", project.getDefinition().getBusinessHours().getRange(DayOfWeek.Tuesday).endTime.toString());

        type(root, DayOfWeek.Thursday, "colStartTime", "18");
        type(root, DayOfWeek.Thursday, "colEndTime", "07");
        later(() -> ((javafx.scene.control.Button) root.lookup("#btnApply")).fire());
        closePopup("Failed to Update Business Hours");  // refused, as Tuesday was
        fx(() -> {
            ((TableView) root.lookup("#tblBusinessHours")).getSelectionModel().select(DayOfWeek.Thursday.ordinal());
            return null;
        });
        fire(root, "btnClearSelected");
        fire(root, "btnApply");
        assertNull(project.getDefinition().getBusinessHours().getRange(DayOfWeek.Thursday));
    }

    /** Types digits into the time field of a day's row, from its first position. */
    private static void type(Parent root, DayOfWeek day, String column, String digits) throws Exception {
        fx(() -> {
            for (Node n : root.lookupAll(".table-cell")) {
                if (n instanceof EditingCell && ((EditingCell) n).getTableRow().getItem() != null
                        && ((BusinessHoursEditor.BusinessHourRow) ((EditingCell) n).getTableRow().getItem()).getDayOfWeek() == day
                        && column.equals(((EditingCell) n).getTableColumn().getId())) {
                    TextField field = (TextField) ((EditingCell) n).getGraphic();
                    field.positionCaret(0);
                    for (char c : digits.toCharArray()) {
                        field.insertText(field.getCaretPosition(), String.valueOf(c));
                    }
                    return null;
                }
            }
            throw new AssertionError(day + " " + column);
        });
    }

    @Test
    void loggingSettingsAreSaved() throws Exception {
        Project2 project = newProject("Logging");
        Parent root = open("DesignTimeLogging.fxml", (LogSettingsController c, Stage s) -> {
            c.loadSettings(project);
            c.setStage(s);
        });
        Logger.Level level = SettingsManager.getInstance().getLogLevel() == Logger.Level.DETAIL ? Logger.Level.INFO : Logger.Level.DETAIL;
        fx(() -> {
            ((ComboBox<String>) root.lookup("#cboLoggingLevel")).setValue(Logger.levelName(level));
            return null;
        });
        fire(root, "btnOK");
        assertEquals(level, SettingsManager.getInstance().getLogLevel());
        assertEquals(level, project.getLogger().getLevel());
        assertTrue(Files.readString(home.resolve("ITSMBridge").resolve("Settings.dat")).contains("Log_Level:" + level.name()));
    }
}
