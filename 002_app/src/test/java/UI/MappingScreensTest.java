package UI;

import static org.junit.jupiter.api.Assertions.*;

import Controls.FieldsComboBox;
import app.config.RunFixture;
import app.convert.BaseServer;
import app.mapping.AssignmentMapping;
import app.mapping.Connection2;
import app.mapping.DataMappingDefinition;
import app.mapping.Project;
import app.mapping.Project2;
import app.mapping.RemedyConnection;
import app.mapping.SimpleMapping;
import app.model.RecordSet;
import expression.AssignmentExpression;
import expression.AssignmentExpression.DataType2;
import form.mapping.FormFieldList;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;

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
        TreeView tree = (TreeView) main.lookup("#treeProject");
        waitFor(() -> tree.getRoot() != null && tree.getRoot().getValue() == project, "the project in the tree");
        fx(() -> {
            ((ProjectWindowController) loader.getController()).showMappingsList(project.getDefinition().getDmdList().get(0), project);
            return null;
        });
        TabPane tabs = (TabPane) main.lookup("#tpElements");
        waitFor(() -> tabs.getTabs().stream().anyMatch(t -> "DMD".equals(t.getProperties().get("Type"))), "the mappings tab");
        Tab tab = fx(() -> tabs.getTabs().stream().filter(t -> "DMD".equals(t.getProperties().get("Type"))).findFirst().get());
        waitFor(() -> tab.getContent().lookup("#paneMappingList") != null, "the mappings table");
        return tab;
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
        later(() -> ((Button) editor.lookup("#btnSearchSourceField")).fire());
        Parent search = waitForWindow("Select Field [HPD:Help Desk]").getScene().getRoot();
        fx(() -> {
            ((TextField) search.lookup("#txtFieldNameFilter")).setText("Descr");
            ((Button) search.lookup("#btnApplyFilter")).fire();
            TableView<app.field.FormField> found = (TableView<app.field.FormField>) search.lookup("#tblFields");
            found.getSelectionModel().select(found.getItems().stream().filter(f -> f.getLabel().equals("Description")).findFirst().get());
            return null;
        });
        fire(search, "btnSelect");
        waitFor(() -> source.getValue() != null && source.getValue().getLabel().equals("Description"), "the picked field");
        fire(editor, "btnApply");

        project.getDefinition().save(project.getProjectFilePath());
        Project2 saved = Project2.load(new File(project.getProjectFilePath()), false, false);
        SimpleMapping mapping = (SimpleMapping) saved.getDefinition().getDmdList().get(0).getFieldMappings().getMapping("Short Description");
        assertEquals("Description", mapping.getSourceField());
    }

    @Test
    void generatedMappingsMatchTheTargetFieldsByName() throws Exception {
        Project2 project = newProject("Generate");
        Parent pane = (Parent) openMappingTab(project).getContent();
        later(() -> ((Button) pane.lookup("#btnGenerateMappings")).fire());
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().lookup("#optMatchFieldName") != null), "the options");
        Parent options = fx(() -> Window.getWindows().stream().filter(w -> w.getScene().lookup("#optMatchFieldName") != null)
                .findFirst().get().getScene().getRoot());
        fx(() -> {
            ((javafx.scene.control.RadioButton) options.lookup("#optMatchFieldName")).setSelected(true);
            ((javafx.scene.control.CheckBox) options.lookup("#chkIncludeSystem")).setSelected(false);
            return null;
        });
        fire(options, "btnOK");
        app.mapping.FieldMappingsDefinition mappings = project.getDefinition().getDmdList().get(0).getFieldMappings();
        waitFor(() -> mappings.getMappingCount() > 0 && !pane.lookup("#paneMappingList").isDisabled(), "the generated mappings");
        assertEquals(java.util.Set.of("Screenshot", "Short Description", "Status", "Submitter", "Work Log"), mappings.getMappedTargetFields());
        assertEquals("Short Description", ((SimpleMapping) mappings.getMapping("Short Description")).getSourceField());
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
        waitFor(() -> ((TextArea) editor.lookup("#txtExpression")).getText().startsWith("UPPER("), "the built expression");
        fire(editor, "btnApply");

        AssignmentMapping mapping = (AssignmentMapping) project.getDefinition().getDmdList().get(0).getFieldMappings().getMapping("Short Description");
        DataMappingDefinition dmd = mapping.getFieldDef().getFormDefinition();
        BaseServer source = project.getSourceServer();
        AssignmentExpression expression = source.parseAssignment(dmd, mapping.getAssignment(), DataType2.STRING);
        RecordSet entries = source.queryEntries("HPD:Help Desk", source.buildQualification("HPD:Help Desk",
                project.getDefinition().getTargetRecord().getPropertyMap(), "[Request ID] = '000000000000001'"), 0, 1,
                project.getSourceCache().getFieldMap("HPD:Help Desk", new String[]{"Short Description"}));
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
        assertTrue(closePopup("Invalid Assignment Mapping").contains("Incorrect number of parameters"));
        assertNull(project.getDefinition().getDmdList().get(0).getFieldMappings().getMapping("Short Description"));
    }

    /** The content of a sub-tab (Source Filter, Options, ...) of the form mapping's tab, selected. */
    static Parent subTab(Tab tab, String id) throws Exception {
        return fx(() -> {
            TabPane tabs = (TabPane) tab.getContent().lookup(".tab-pane");
            Tab sub = tabs.getTabs().stream().filter(t -> id.equals(t.getId())).findFirst().get();
            tabs.getSelectionModel().select(sub);
            return (Parent) sub.getContent();
        });
    }

    @Test
    void sourceFilterBuiltInTheQueryBuilderValidatesAndCountsTheRecords() throws Exception {
        Project2 project = newProject("Filter");
        Parent filter = subTab(openMappingTab(project), "tabFilter");
        later(() -> ((Button) filter.lookup("#btnQueryBuilder")).fire());
        Parent builder = waitForWindow("Build Source Filter Query").getScene().getRoot();
        FieldsComboBox fields = (FieldsComboBox) builder.lookup("#cboField");
        waitFor(() -> fields.isFinished(), "the source fields");
        fx(() -> {
            fields.selectByName("Submitter");
            ((Button) builder.lookup("#btnAddField")).fire();
            ((Button) builder.lookup("#btnEquals")).fire();
            ((Button) builder.lookup("#btnString")).fire();
            TextArea text = (TextArea) builder.lookup("#txtQuery");
            text.insertText(text.getCaretPosition(), "Demo");
            return null;
        });
        fire(builder, "btnOK");
        waitFor(() -> "[Submitter] = 'Demo'".equals(((TextArea) filter.lookup("#txtQuery")).getText()), "the built query");

        later(() -> ((Button) filter.lookup("#btnValidate")).fire());
        assertEquals("The source filter properties are valid", closePopup("Source Filter Validation"));
        later(() -> ((Button) filter.lookup("#btnSourceCount")).fire());
        Parent count = waitForWindow("Query Result Count: HPD:Help Desk").getScene().getRoot();
        assertEquals("3", fx(() -> ((Label) count.lookup("#lblCount")).getText()));
        fire(count, "btnClose");
        fire(filter, "btnApply");
        assertEquals("[Submitter] = 'Demo'", project.getDefinition().getDmdList().get(0).getSourceQualification());
    }

    @Test
    void invalidSourceFilterIsRefused() throws Exception {
        Project2 project = newProject("BadFilter");
        Parent filter = subTab(openMappingTab(project), "tabFilter");
        fx(() -> {
            ((TextArea) filter.lookup("#txtQuery")).setText("[Submitter] = Demo");
            return null;
        });
        later(() -> ((Button) filter.lookup("#btnApply")).fire());
        assertTrue(closePopup("Source Filter Properties are Invalid").contains("Keyword not recognised"));
        assertNull(project.getDefinition().getDmdList().get(0).getSourceQualification());
    }

    @Test
    void attachmentFieldsPickedOnTheOptionsTabAreSelected() throws Exception {
        try (RunFixture run = new RunFixture("localhost", "snow")) {
            run.dmd("HPD:Help Desk", "incident", "Incidents");
            Parent options = subTab(openMappingTab(run.project), "tabOptions");
            fx(() -> {
                ((ComboBox<String>) options.lookup("#cboAttachmentOption")).setValue("Selected Attachments");
                return null;
            });
            later(() -> ((Button) options.lookup("#btnSelectAttachments")).fire());
            Parent picker = waitForWindow("Select Source Attachments to Migrate").getScene().getRoot();
            fx(() -> {
                ListView<String> available = (ListView<String>) picker.lookup("#lstUnselected");
                assertEquals(java.util.List.of("Log File", "Screenshot"), available.getItems().sorted());
                available.getSelectionModel().select("Screenshot");
                ((Button) picker.lookup("#btnAdd")).fire();
                return null;
            });
            fire(picker, "btnOk");
            DataMappingDefinition dmd = run.project.getDefinition().getDmdList().get(0);
            waitFor(() -> !dmd.getAttachments().getFields().isEmpty(), "the picked fields");
            assertEquals(java.util.List.of("Screenshot"), dmd.getAttachments().getFields());
            assertEquals(1, dmd.getAttachmentsOption());
            assertEquals("Screenshot", fx(() -> ((TextArea) options.lookup("#txtSelectedAttachments")).getText()));
        }
    }
}
