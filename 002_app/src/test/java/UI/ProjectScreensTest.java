package UI;

import static org.junit.jupiter.api.Assertions.*;

import Controls.EditingCell;
import app.connection.Logger;
import app.mapping.BusinessHoursSchedule.DayOfWeek;
import app.mapping.Connection2;
import app.mapping.DataMappingDefinition;
import app.mapping.Project;
import app.mapping.Project2;
import app.mapping.RemedyConnection;
import app.mapping.SettingsManager;
import expression.AssignmentExpression.DataType2;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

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

    @Test
    void propertiesCreateTheConnectionsAndTheSavedFileHoldsThem() throws Exception {
        Project2 project = newProject("MappingProject");
        Parent root = open("ProjectProperties.fxml", (ProjectPropertiesController c, Stage s) -> {
            c.loadProject(project, false);
            c.setStage(s);
            c.setMode(ProjectPropertiesController.MODE_CREATE);
        });
        fx(() -> {
            ((ComboBox<String>) root.lookup("#sourceServerType")).setValue("Remedy");
            ((ComboBox<String>) root.lookup("#targetServerType")).setValue("Remedy");
            for (String side : new String[]{"#sourceConnectionPane", "#targetConnectionPane"}) {
                Node pane = root.lookup(side);
                ((TextField) pane.lookup("#serverName")).setText(side.startsWith("#source") ? "localhost" : "target");
                ((TextField) pane.lookup("#userName")).setText("Demo");
                ((TextField) pane.lookup("#password")).setText("demo");
            }
            return null;
        });
        set(root, "projectName", "");
        later(() -> ((javafx.scene.control.Button) root.lookup("#btnOK")).fire());
        assertEquals("Name cannot be empty", closePopup("Invalid Properties"));
        assertNull(project.getDefinition().getSource());

        set(root, "projectName", "Incidents");
        fire(root, "btnOK");
        assertEquals("localhost", ((RemedyConnection) project.getDefinition().getSource()).getEndpoint());
        assertEquals(Connection2.ServerType.REMEDY, project.getDefinition().getTarget().getServerType());

        project.getDefinition().save(project.getProjectFilePath());
        Path file = Paths.get(project.getProjectFilePath());
        assertEquals("Incidents.xml", file.getFileName().toString());
        String xml = Files.readString(file);
        assertTrue(xml.contains("<Server>localhost</Server>") && xml.contains("<Server>target</Server>"), xml);
    }

    @Test
    void newFormMappingAppearsInTheListAndTheTree() throws Exception {
        Project2 project = newProject("Mappings");
        for (Connection2.Role role : new Connection2.Role[]{Connection2.Role.SOURCE, Connection2.Role.TARGET}) {
            RemedyConnection connection = new RemedyConnection(project, role, false);
            connection.setServerName(role == Connection2.Role.SOURCE ? "localhost" : "target");
            connection.setCredentials("Demo", "demo", false);
            if (role == Connection2.Role.SOURCE) project.getDefinition().setSource(connection);
            else project.getDefinition().setTarget(connection);
        }
        FXMLLoader loader = new FXMLLoader(ProjectWindowController.class.getResource("Application.fxml"));
        Parent main = fx(() -> {
            Parent root = loader.load();
            ProjectWindowController window = loader.getController();
            Stage stage = new Stage();
            window.bindStage(stage);
            stage.setScene(new Scene(root));
            stage.show();
            window.setCurrentProject(project);
            return root;
        });
        TreeView tree = (TreeView) main.lookup("#treeProject");
        waitFor(() -> tree.getRoot().getValue() == project, "the project in the tree");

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
        assertEquals(DataType2.DATE, project.getDefinition().getTargetRecord().findVariable("Cutoff").getType());
        assertEquals(1, fx(() -> ((TableView) root.lookup("#tblVariableList")).getItems().size()));

        set(root, "txtIdentifier", "Cutoff");
        fx(() -> {
            ((ComboBox<DataType2>) root.lookup("#cboType")).setValue(DataType2.DATE);
            return null;
        });
        later(() -> ((javafx.scene.control.Button) root.lookup("#btnUpdate")).fire());
        closePopup("Failed to Add Variable");
        assertEquals(1, project.getDefinition().getTargetRecord().getVariableCount());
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
