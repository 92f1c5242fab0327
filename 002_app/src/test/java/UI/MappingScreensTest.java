package UI;

import static org.junit.jupiter.api.Assertions.*;

import form.mapping.FormFieldList;
import app.mapping.Connection2;
import app.mapping.DataMappingDefinition;
import app.mapping.Project;
import app.mapping.Project2;
import app.mapping.RemedyConnection;
import app.mapping.SimpleMapping;
import app.mapping.AssignmentMapping;
import app.convert.BaseServer;
import app.model.RecordSet;
import expression.AssignmentExpression;
import expression.AssignmentExpression.DataType2;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import Controls.FieldsComboBox;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mapping screens of a form mapping, opened as the main window opens them (behind the licence gate the
 * controllers are driven directly). Both servers are the AR System stand-in over src/test/resources/arsystem:
 * "localhost" is the source, "target" the target.
 */
public class MappingScreensTest extends FxTest {

    static Path home;

    @BeforeAll
    static void folders() throws Exception {
        home = Files.createTempDirectory("home");
        System.setProperty("user.home", home.toString());
        System.setProperty("arsys.data", Paths.get(MappingScreensTest.class.getResource("/arsystem/localhost.xml").toURI()).getParent().toString());
    }

    /** A Remedy to Remedy project with one form mapping of HPD:Help Desk. */
    static Project2 newProject(String name) throws Exception {
        Project definition = new Project(name, Files.createTempDirectory(home, "projects").toString(), null, null);
        Project2 project = new Project2(definition);
        definition.setProjectFiles(project);
        for (Connection2.Role role : new Connection2.Role[]{Connection2.Role.SOURCE, Connection2.Role.TARGET}) {
            RemedyConnection connection = new RemedyConnection(project, role, false);
            connection.setServerName(role == Connection2.Role.SOURCE ? "localhost" : "target");
            connection.setCredentials("Demo", "demo", false);
            if (role == Connection2.Role.SOURCE) definition.setSource(connection);
            else definition.setTarget(connection);
        }
        definition.addDmdAt(new DataMappingDefinition(project, "HPD:Help Desk", "HPD:Help Desk", "Incidents"), -1);
        return project;
    }

    /** Opens the form mapping's tab in the main window (ProjectWindowController.showMappingsList) and returns it. */
    static Tab openMappingTab(Project2 project) throws Exception {
        FXMLLoader loader = new FXMLLoader(ProjectWindowController.class.getResource("Application.fxml"));
        Parent main = fx(() -> {
            Parent root = loader.load();
            ProjectWindowController window = loader.getController();
            Stage stage = new Stage();
            window.bindStage(stage);
            stage.setScene(new Scene(root, 1200, 800));
            stage.show();
            window.setCurrentProject(project);
            return root;
        });
        javafx.scene.control.TreeView tree = (javafx.scene.control.TreeView) main.lookup("#treeProject");
        waitFor(() -> tree.getRoot() != null && tree.getRoot().getValue() == project, "the project in the tree");
        fx(() -> {
            ((ProjectWindowController) loader.getController()).showMappingsList(project.getDefinition().getDmdList().get(0), project);
            return null;
        });
        TabPane tabs = (TabPane) main.lookup("#tpElements");
        waitFor(() -> tabs.getTabs().stream().anyMatch(t -> "DMD".equals(t.getProperties().get("Type"))), "the mappings tab");
        return fx(() -> tabs.getTabs().stream().filter(t -> "DMD".equals(t.getProperties().get("Type"))).findFirst().get());
    }

    /** Selects a target field in the mappings table and starts a new mapping of a type for it (context menu New). */
    static Parent newMapping(Parent pane, String target, String type) throws Exception {
        TableView<FormFieldList.FieldEntry> table = (TableView<FormFieldList.FieldEntry>) pane.lookup("#paneMappingList").lookup("#tblFieldMappings");
        fx(() -> {
            table.getSelectionModel().select(table.getItems().stream().filter(e -> e.getName().equals(target)).findFirst().get());
            ((ChoiceBox<String>) pane.lookup("#cboNewMappingType")).setValue(type);
            return null;
        });
        return (Parent) pane.lookup("#paneFieldMappingDetail");
    }

    @Test
    void simpleMappingAppliedInItsEditorIsInTheSavedProject() throws Exception {
        Project2 project = newProject("Simple");
        Parent pane = (Parent) openMappingTab(project).getContent();
        Parent editor = newMapping(pane, "Short Description", "Simple");
        FieldsComboBox source = (FieldsComboBox) editor.lookup("#cboSource");
        waitFor(() -> source.isFinished(), "the source fields");
        fx(() -> {
            source.selectByName("Description");
            return null;
        });
        fire(editor, "btnApply");

        project.getDefinition().save(project.getProjectFilePath());
        Project2 saved = Project2.load(new File(project.getProjectFilePath()), false, false);
        SimpleMapping mapping = (SimpleMapping) saved.getDefinition().getDmdList().get(0).getFieldMappings().getMapping("Short Description");
        assertEquals("Description", mapping.getSourceField());
    }

    @Test
    void assignmentBuiltInTheExpressionBuilderEvaluates() throws Exception {
        Project2 project = newProject("Assignment");
        Parent editor = newMapping((Parent) openMappingTab(project).getContent(), "Short Description", "Assignment");
        later(() -> ((Button) editor.lookup("#btnExpressionBuilder")).fire());
        Parent builder = waitForWindow("Expression Builder").getScene().getRoot();
        FieldsComboBox fields = (FieldsComboBox) builder.lookup("#cboSourceField");
        waitFor(() -> fields.isFinished(), "the source fields");
        fx(() -> {
            ((ComboBox<String>) builder.lookup("#cboFunction")).setValue("UPPER");
            ((Button) builder.lookup("#btnAddFunction")).fire();
            TextArea text = (TextArea) builder.lookup("#txtExpression");
            text.selectRange(text.getText().indexOf("<<"), text.getText().indexOf(">>") + 2);  // the parameter, as a click selects it
            fields.selectByName("Short Description");
            ((Button) builder.lookup("#btnAddField")).fire();
            return null;
        });
        fire(builder, "btnOK");
        fire(editor, "btnApply");

        AssignmentMapping mapping = (AssignmentMapping) project.getDefinition().getDmdList().get(0).getFieldMappings().getMapping("Short Description");
        DataMappingDefinition dmd = mapping.getFieldDef().getFormDefinition();
        BaseServer source = project.getSourceServer();
        AssignmentExpression expression = source.parseAssignment(dmd, mapping.getAssignment(), DataType2.STRING);
        RecordSet entries = source.queryEntries("HPD:Help Desk", source.buildQualification("HPD:Help Desk",
                project.getDefinition().getTargetRecord().getPropertyMap(), "'Request ID' = \"000000000000001\""), 0, 1,
                project.getSourceCache().getFieldMap("HPD:Help Desk", null));
        assertEquals("CANNOT LOG IN TO THE VPN", expression.evaluate(project.getSourceCache(), project.getTargetCache(),
                "HPD:Help Desk", entries.getFirstEntry(), null, DataType2.STRING).asString());
    }

    @Test
    void assignmentWithAWrongArgumentCountIsRefused() throws Exception {
        Project2 project = newProject("BadAssignment");
        Parent editor = newMapping((Parent) openMappingTab(project).getContent(), "Short Description", "Assignment");
        fx(() -> {
            ((TextArea) editor.lookup("#txtExpression")).setText("UPPER([Short Description], 'x')");
            return null;
        });
        later(() -> ((Button) editor.lookup("#btnApply")).fire());
        assertTrue(closePopup("Invalid Assignment").contains("Incorrect number of parameters"));
        assertNull(project.getDefinition().getDmdList().get(0).getFieldMappings().getMapping("Short Description"));
    }
}
