package UI;

import static org.junit.jupiter.api.Assertions.*;

import Controls.FieldsComboBox;
import Controls.FormsComboBox;
import Controls.SourceFieldValueComboBox;
import app.config.RunFixture;
import app.convert.BaseServer;
import app.field.ChoiceOption;
import app.field.Form2;
import app.mapping.AssignmentMapping;
import app.mapping.DataMappingDefinition;
import app.mapping.DeleteOption;
import app.mapping.FieldMapping;
import app.mapping.FieldMapping.MappingType;
import app.mapping.KeyMapping;
import app.mapping.LookupMapping;
import app.mapping.LookupQuery;
import app.mapping.Project;
import app.mapping.Project2;
import app.mapping.ReferenceMapping;
import app.mapping.SettingsManager;
import app.mapping.SimpleMapping;
import app.mapping.ValueFieldMapping;
import app.mapping.ValueSetInclusionFilter;
import app.model.RecordSet;
import expression.AssignmentExpression;
import expression.AssignmentExpression.DataType2;
import form.mapping.FormFieldList;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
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
        Project2 project = remedyProject(home, name);
        project.getDefinition().addDmdAt(new DataMappingDefinition(project, "HPD:Help Desk", "HPD:Help Desk", "Incidents"), -1);
        return project;
    }

    /** Opens (or selects) the tab of a form mapping in the main window (ProjectWindowController.showMappingsList) and returns it. */
    static Tab mappingTab(ProjectWindowController window, DataMappingDefinition dmd) throws Exception {
        onFx(() -> window.showMappingsList(dmd, dmd.getProject()));
        waitFor(() -> window.findElementTab("DMD", dmd) != null && window.findElementTab("DMD", dmd).getContent().lookup("#paneMappingList") != null, "the mappings tab");
        return fx(() -> window.findElementTab("DMD", dmd));
    }

    /** Opens the tab of the project's first form mapping in a new main window. */
    static Tab openMappingTab(Project2 project) throws Exception {
        return mappingTab(mainWindow(project).getController(), project.getDefinition().getDmdList().get(0));
    }

    /** A node of a pane once it is shown (the content of a tab appears with the tab pane's skin). */
    static <T> T find(Parent root, String id) throws Exception {
        waitFor(() -> root.lookup("#" + id) != null, id);
        return fx(() -> (T) root.lookup("#" + id));
    }

    /** Runs a step on the JavaFX thread and waits for it. */
    static void onFx(Runnable step) throws Exception {
        fx(() -> {
            step.run();
            return null;
        });
    }

    /** Fires a button that opens a Dialogs popup and returns the popup's message. */
    static String popupAfter(Parent root, String button, String title) throws Exception {
        later(() -> ((Button) root.lookup("#" + button)).fire());
        return closePopup(title);
    }

    /** The project as saved and opened again. */
    static Project reopened(Project2 project) throws Exception {
        project.getDefinition().save(project.getProjectFilePath());
        return Project2.load(new File(project.getProjectFilePath()), false, false).getDefinition();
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
            found.getSelectionModel().select(found.getItems().stream().filter(f -> f.getName().equals("Description")).findFirst().get());
            return null;
        });
        fire(search, "btnSelect");
        waitFor(() -> source.getValue() != null && source.getValue().getName().equals("Description"), "the picked field");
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
                project.getDefinition().getVariables().getPropertyMap(), "[Request ID] = '000000000000001'"), 0, 1,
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
    void optionsAndAttachmentFieldsSetOnTheOptionsTabAreSaved() throws Exception {
        try (RunFixture run = new RunFixture("localhost", "snow")) {
            run.dmd("HPD:Help Desk", "incident", "Incidents");
            Parent options = subTab(openMappingTab(run.project), "tabOptions");
            onFx(() -> {
                ((ComboBox<String>) options.lookup("#cboUpdateActionOption")).setValue("Skip Entry");
                ((ComboBox<String>) options.lookup("#cboCreateActionOption")).setValue("Create New Entry");
                ((ComboBox<String>) options.lookup("#cboBusinesHoursRestriction")).setValue("Migrate Out Of Hours Only");
                ((ComboBox<String>) options.lookup("#cboMigrationMethod")).setValue("Import Set");
                ((TextField) options.lookup("#txtMigrationChunkSize")).setText("25");
                ((ComboBox<String>) options.lookup("#cboAttachmentOption")).setValue("Selected Attachments");
            });
            later(() -> ((Button) options.lookup("#btnSelectAttachments")).fire());
            Parent picker = waitForWindow("Select Source Attachments to Migrate").getScene().getRoot();
            onFx(() -> {
                ListView<String> available = (ListView<String>) picker.lookup("#lstUnselected");
                assertEquals(List.of("Log File", "Screenshot"), available.getItems().sorted());
                available.getSelectionModel().select("Screenshot");
                ((Button) picker.lookup("#btnAdd")).fire();
            });
            fire(picker, "btnOk");
            DataMappingDefinition dmd = run.project.getDefinition().getDmdList().get(0);
            waitFor(() -> !dmd.getAttachments().getFields().isEmpty(), "the picked fields");
            assertEquals("Screenshot", fx(() -> ((TextArea) options.lookup("#txtSelectedAttachments")).getText()));

            DataMappingDefinition saved = reopened(run.project).getDmdList().get(0);
            assertEquals(List.of("Screenshot"), saved.getAttachments().getFields());
            assertEquals(1, saved.getAttachmentsOption());
            assertEquals(SettingsManager.UpdateOption.SKIP, saved.getUpdateOption());
            assertEquals(SettingsManager.CreateOption.CREATE, saved.getCreateOption());
            assertEquals(DataMappingDefinition.BusinessHoursOption.MIGRATE_OUT_OF_HOURS_ONLY, saved.getBusinessHours());
            assertEquals(BaseServer.MigrateMethod.IMPORT_SET, saved.getMigrateMethod());
            assertEquals(25, saved.getMigrationChunkSize());
        }
    }

    /** Picks a value in the Value Selection dialog that a "..." button of the value mapping editor opens. */
    static void pickValue(Parent editor, String button, String field, String value) throws Exception {
        later(() -> ((Button) editor.lookup("#" + button)).fire());
        Parent dialog = waitForWindow("Select Value [" + field + "]").getScene().getRoot();
        onFx(() -> {
            TableView<ChoiceOption> values = (TableView<ChoiceOption>) dialog.lookup("#tblValues");
            values.getSelectionModel().select(values.getItems().stream().filter(v -> v.getValue().equals(value)).findFirst().get());
        });
        fire(dialog, "btnSelect");
    }

    @Test
    void valueMappingOfTheServersChoicesIsValidatedAppliedAndReverted() throws Exception {
        Project2 project = newProject("Value");
        Parent editor = newMapping((Parent) openMappingTab(project).getContent(), "Status", "Value");
        FieldsComboBox source = find(editor, "cboSourceField");
        waitFor(() -> source.isFinished(), "the source fields");
        onFx(() -> source.selectByName("Status"));
        SourceFieldValueComboBox sourceValues = find(editor, "cboSourceValue");
        SourceFieldValueComboBox targetValues = find(editor, "cboTargetValue");
        waitFor(() -> sourceValues.isFinished() && targetValues.isFinished(), "the value lists");
        pickValue(editor, "btnSearchSourceValue", "Status", "2");  // In Progress on the source
        pickValue(editor, "btnSearchTargetValue", "Status", "1");  // Assigned on the target
        fire(editor, "btnAddMapping");
        TextField defaultValue = (TextField) editor.lookup("#txtDefaultValue");
        onFx(() -> {
            ((ComboBox<String>) editor.lookup("#cboNoMatchAction")).setValue("Set Default");
            defaultValue.setText("0");
        });
        assertEquals("The value mapping is valid.", popupAfter(editor, "btnValidate", "Value Mapping Validation"));
        fire(editor, "btnApply");
        ValueFieldMapping mapping = (ValueFieldMapping) reopened(project).getDmdList().get(0).getFieldMappings().getMapping("Status");
        assertEquals("Status", mapping.getSourceField());
        assertEquals(Set.of("2"), mapping.getValueMappings().keySet());
        assertEquals("1", mapping.getValueMappings().get("2").getTargetValue());
        assertEquals(ValueFieldMapping.NoMatchAction.Set_Default, mapping.getNoMatchAction());
        assertEquals("0", mapping.getDefaultValue());

        onFx(() -> defaultValue.setText("9"));  // no Status value of the target
        assertTrue(popupAfter(editor, "btnApply", "Mapping is Invalid").contains("Field cannot accept the value or label [9]"));
        fire(editor, "btnRevert");
        assertEquals("0", fx(defaultValue::getText));
    }

    /** Picks a form in the Form Selection dialog that a "..." button of the New Data Mapping dialog opens. */
    static void pickForm(Parent dialog, String button, String title, String form) throws Exception {
        later(() -> ((Button) dialog.lookup("#" + button)).fire());
        Parent picker = waitForWindow(title).getScene().getRoot();
        onFx(() -> {
            ((TextField) picker.lookup("#txtFormNameFilter")).setText(form);
            ((Button) picker.lookup("#btnApplyFilter")).fire();
            TableView<Form2> forms = (TableView<Form2>) picker.lookup("#tblForms");
            forms.getSelectionModel().select(forms.getItems().stream().filter(f -> f.getName().equals(form)).findFirst().get());
        });
        fire(picker, "btnSelect");
    }

    /** People (made in the New Data Mapping dialog, keyed on user_name in its Key Mapping tab) then Incidents referring to them. */
    @Test
    void referenceMappingUsesTheKeyMappingOfAnotherFormMapping() throws Exception {
        try (RunFixture run = new RunFixture("localhost", "snow")) {
            ProjectWindowController window = mainWindow(run.project).getController();
            later(() -> window.showNewMappingDialog(run.project));
            Parent dialog = waitForWindow("New Data Mapping").getScene().getRoot();
            pickForm(dialog, "btnSelectSourceForm", "Select Form", "CTM:People");
            pickForm(dialog, "btnSelectTargetForm", "Select Table", "sys_user");
            onFx(() -> ((TextField) dialog.lookup("#txtIdentifier")).setText("People"));
            fire(dialog, "btnSave");
            Project definition = run.project.getDefinition();
            waitFor(() -> definition.getDmdCount() == 1 && window.findElementTab("DMD", definition.getDmdList().get(0)) != null, "the new mapping's tab");
            DataMappingDefinition people = definition.getDmdList().get(0);
            RunFixture.map(people, MappingType.Simple, "user_name", "Remedy Login ID");
            Parent key = subTab(mappingTab(window, people), "tabKeyMappings");
            onFx(() -> {
                ((RadioButton) key.lookup("#optMappingsKey")).setSelected(true);
                ComboBox<FieldMapping> fields = (ComboBox<FieldMapping>) key.lookup("#cboTargetField");
                fields.setValue(fields.getItems().get(0));
                ((Button) key.lookup("#btnAddKeyField")).fire();
                ((ComboBox<String>) key.lookup("#cboMultiMatchAction")).setValue("Log Error");
            });

            Parent editor = newMapping((Parent) mappingTab(window, run.dmd("HPD:Help Desk", "incident", "Incidents")).getContent(), "caller_id", "Reference");
            FieldsComboBox source = find(editor, "cboSourceField");
            waitFor(() -> source.isFinished(), "the source fields");
            onFx(() -> {
                source.selectByName("Customer ID");
                ((ComboBox<DataMappingDefinition>) editor.lookup("#cboKeyMapping")).setValue(people);
                ((RadioButton) editor.lookup("#optUseMapping")).setSelected(true);
            });
            assertEquals("The mapping to use when populating the value has not been selected",
                    popupAfter(editor, "btnApply", "Error while Performing Validation"));
            onFx(() -> {
                ComboBox<FieldMapping> mappings = (ComboBox<FieldMapping>) editor.lookup("#cboSourceFieldMapping");
                mappings.setValue(mappings.getItems().get(0));  // user_name, the key of People
                ((ComboBox<String>) editor.lookup("#cboNoMatchAction")).setValue("Log Error");
            });
            assertEquals("The reference mapping is valid.", popupAfter(editor, "btnValidate", "Reference Mapping Validation"));
            fire(editor, "btnApply");

            Project saved = reopened(run.project);
            ReferenceMapping caller = (ReferenceMapping) saved.findDmdByIdentifier("Incidents").getFieldMappings().getMapping("caller_id");
            assertEquals("Customer ID", caller.getSourceField());
            assertSame(saved.findDmdByIdentifier("People"), caller.getKeyMapping());
            assertEquals("user_name", caller.getReferenceField().getTargetField());
            assertEquals(ReferenceMapping.NoMatchAction.Log_Error, caller.getNoMatchAction());
            KeyMapping peopleKey = saved.findDmdByIdentifier("People").getKeyMapping();
            assertEquals(KeyMapping.KeyType.Mappings, peopleKey.getKeyType());
            assertEquals(List.of("user_name"), peopleKey.getFieldNames());
            assertEquals(KeyMapping.MultiMatchAction.Log_Error, peopleKey.getMultiMatchAction());
        }
    }

    @Test
    void inclusionFilterTakesItsValueSetFromAnotherMigrationOrAQuery() throws Exception {
        try (RunFixture run = new RunFixture("localhost", "snow")) {
            DataMappingDefinition people = run.dmd("CTM:People", "sys_user", "People");
            DataMappingDefinition incidents = run.dmd("HPD:Help Desk", "incident", "Incidents");
            Parent filter = subTab(mappingTab(mainWindow(run.project).getController(), incidents), "tabFilter");
            ComboBox<String> method = (ComboBox<String>) filter.lookup("#cboValueSetMethod");
            ComboBox<String> nullAction = (ComboBox<String>) filter.lookup("#cboNullAction");
            FieldsComboBox source = (FieldsComboBox) filter.lookup("#cboSourceField");
            FieldsComboBox valueSetField = (FieldsComboBox) filter.lookup("#cboValueSetField");
            onFx(() -> method.setValue("From Previous Migration Set"));
            assertTrue(popupAfter(filter, "btnApply", "Source Filter Properties are Invalid").contains("Inclusion Filter: Value Set Mapping cannot be empty"));
            waitFor(() -> source.isFinished(), "the source fields");
            onFx(() -> {
                source.selectByName("Customer ID");
                ((ComboBox<DataMappingDefinition>) filter.lookup("#cboValueSetMapping")).setValue(people);
            });
            waitFor(() -> valueSetField.isFinished(), "the value set fields");
            onFx(() -> {
                valueSetField.selectByName("Request ID");
                nullAction.setValue("Include Records with NULL value");
            });
            fire(filter, "btnApply");
            ValueSetInclusionFilter applied = incidents.getSourceInclusionFilter();
            assertEquals(ValueSetInclusionFilter.FilterType.FROM_MIGRATION, applied.getType());
            assertEquals("Customer ID", applied.getSourceField());
            assertSame(people, applied.getValueSetMapping());
            assertEquals("Request ID", applied.getValueSetSourceField());
            assertEquals(ValueSetInclusionFilter.NullValueAction.INCLUDE_ENTRY, applied.getNullAction());

            onFx(() -> method.setValue("From Ad-hoc Query Set"));
            FormsComboBox forms = (FormsComboBox) filter.lookup("#cboValueSetForm");
            waitFor(() -> forms.isFinished(), "the source forms");
            onFx(() -> {
                forms.selectByName("CTM:People");
                source.selectByName("Customer ID");
                ((TextArea) filter.lookup("#txtValueSetQuery")).setText("[Profile Status] = 'Enabled'");
                nullAction.setValue("Exclude Records with NULL value");
            });
            waitFor(() -> valueSetField.isFinished() && valueSetField.getItems() != null, "the value set fields");
            onFx(() -> valueSetField.selectByName("Request ID"));
            fire(filter, "btnApply");
            ValueSetInclusionFilter saved = reopened(run.project).findDmdByIdentifier("Incidents").getSourceInclusionFilter();
            assertEquals(ValueSetInclusionFilter.FilterType.ADHOC_QUERY, saved.getType());
            assertEquals("Customer ID", saved.getSourceField());
            assertEquals("CTM:People", saved.getValueSetForm());
            assertEquals("Request ID", saved.getValueSetSourceField());
            assertEquals("[Profile Status] = 'Enabled'", saved.getValueSetQuery());
            assertEquals(ValueSetInclusionFilter.NullValueAction.EXCLUDE_ENTRY, saved.getNullAction());

            onFx(() -> method.setValue("Include All"));
            fire(filter, "btnApply");
            assertEquals(ValueSetInclusionFilter.FilterType.ALL, incidents.getSourceInclusionFilter().getType());
        }
    }

    /** The Key Mapping, Deletions and Lookup Queries tabs of a Remedy to Remedy form mapping, and a lookup mapping using the query. */
    @Test
    void keyDeletionAndLookupSettingsAreSavedWithTheProject() throws Exception {
        try (RunFixture run = new RunFixture("localhost", "target")) {
            DataMappingDefinition dmd = run.dmd("HPD:Help Desk", "HPD:Help Desk", "Incidents");
            FieldMapping summary = RunFixture.map(dmd, MappingType.Simple, "Short Description", "Short Description");
            Tab tab = mappingTab(mainWindow(run.project).getController(), dmd);

            Parent key = subTab(tab, "tabKeyMappings");
            TableView<FieldMapping> keyFields = (TableView<FieldMapping>) key.lookup("#tblKeyFieldMappings");
            onFx(() -> {
                ((RadioButton) key.lookup("#optMappingsKey")).setSelected(true);
                ((ComboBox<FieldMapping>) key.lookup("#cboTargetField")).setValue(summary);
                ((Button) key.lookup("#btnAddKeyField")).fire();
                assertEquals(List.of(summary), keyFields.getItems());
                ((RadioButton) key.lookup("#optRecordIDKey")).setSelected(true);
                assertEquals(List.of(), keyFields.getItems());  // an empty table, not none: JavaFX 21 fails to lay out a table without items
                assertEquals("Request ID", ((ComboBox<app.field.FormField>) key.lookup("#cboPrimarySourceFieldID")).getValue().getName());
            });

            Parent deletions = subTab(tab, "tabDeletions");
            TextArea targetQuery = (TextArea) deletions.lookup("#txtTargetQuery");
            onFx(() -> {
                ((RadioButton) deletions.lookup("#optDeleteByQuery")).setSelected(true);
                targetQuery.setText("[Submitter] = Demo");
            });
            assertTrue(popupAfter(deletions, "btnApply", "Delete Options are Invalid").contains("Target Scope Query is Invalid"));
            FieldsComboBox displayFields = (FieldsComboBox) deletions.lookup("#cboTargetDisplayFields");
            waitFor(() -> displayFields.isFinished(), "the target fields");
            onFx(() -> {
                ((RadioButton) deletions.lookup("#optDeleteUnmatched")).setSelected(true);
                targetQuery.setText("[Submitter] = 'Demo'");
                ((RadioButton) deletions.lookup("#optExcludeMigrated")).setSelected(true);
                ((RadioButton) deletions.lookup("#optUseDefinedMappings")).setSelected(true);
                ((ComboBox<FieldMapping>) deletions.lookup("#cboMapping")).setValue(summary);
                ((Button) deletions.lookup("#btnAddMapping")).fire();
                ((RadioButton) deletions.lookup("#optIncludeDefinedSourceRecords")).setSelected(true);
                ((TextArea) deletions.lookup("#txtSourceQuery")).setText("[Status] = 'Closed'");
                displayFields.selectByName("Short Description");
                ((Button) deletions.lookup("#btnAddTargetDisplayField")).fire();
            });
            assertEquals("The deletion options are valid.", popupAfter(deletions, "btnValidate", "Deletion Options Validation"));
            fire(deletions, "btnApply");

            Parent lookups = subTab(tab, "tabLookupQuery");
            TextArea query = (TextArea) lookups.lookup("#txtQuery");
            FormsComboBox forms = (FormsComboBox) lookups.lookup("#cboSearchForm");
            onFx(() -> {
                ((ComboBox<String>) lookups.lookup("#cboType")).setValue(LookupQuery.SOURCE_TYPE);  // loads the source forms
                forms.selectByName("CTM:People");  // names the query too
                query.setText("[Request ID] = ");
            });
            assertTrue(popupAfter(lookups, "btnApply", "Validation Error").contains("Lookup Query [CTM:People]: Invalid Query"));
            onFx(() -> query.setText("[Request ID] = #Customer ID#"));
            fire(lookups, "btnApply");

            subTab(tab, "tabFieldMappings");
            Parent editor = newMapping((Parent) tab.getContent(), "Submitter", "Lookup");
            assertTrue(popupAfter(editor, "btnValidate", "Lookup Mapping is Invalid").contains("Lookup Query is not defined"));
            FieldsComboBox returned = (FieldsComboBox) editor.lookup("#cboLookupField");
            onFx(() -> {
                ComboBox<LookupQuery> queries = (ComboBox<LookupQuery>) editor.lookup("#cboLookupQuery");
                queries.setValue(queries.getItems().get(0));
            });
            waitFor(() -> returned.isFinished(), "the fields of the lookup form");
            onFx(() -> {
                returned.selectByName("Remedy Login ID");
                ((ComboBox<String>) editor.lookup("#cboNoMatchAction")).setValue("Set Default");
                ((TextField) editor.lookup("#txtDefault")).setText("Demo");
            });
            fire(editor, "btnApply");

            DataMappingDefinition saved = reopened(run.project).findDmdByIdentifier("Incidents");
            assertEquals(KeyMapping.KeyType.RecordID, saved.getKeyMappingType());
            DeleteOption delete = saved.getDeleteOptions();
            assertEquals(DeleteOption.DeleteMode.DELETE_UNMATCHED, delete.getDeleteOption());
            assertEquals(DeleteOption.DeleteTiming.AFTER_MIGRATION, delete.getTiming());
            assertEquals("[Submitter] = 'Demo'", delete.getTargetQuery());
            assertEquals(DeleteOption.ExclusionOption.NOT_MIGRATED, delete.getExclusionOption());
            assertEquals(List.of("Short Description"), delete.getMappings().stream().map(FieldMapping::getTargetField).collect(java.util.stream.Collectors.toList()));
            assertEquals(DeleteOption.SourceOption.DEFINED_QUERY, delete.getSourceOption());
            assertEquals("[Status] = 'Closed'", delete.getSourceQuery());
            assertEquals(List.of("Short Description"), delete.getDisplayFields());
            LookupMapping submitter = (LookupMapping) saved.getFieldMappings().getMapping("Submitter");
            assertSame(saved.getLookupQuery("CTM:People"), submitter.getLookupQuery());
            assertEquals(LookupQuery.SOURCE_TYPE, submitter.getLookupQuery().getLookupType());
            assertEquals("[Request ID] = #Customer ID#", submitter.getLookupQuery().getQuery());
            assertEquals("Remedy Login ID", submitter.getValueField());
            assertEquals(LookupQuery.NoMatchAction.Set_Default, submitter.getNoMatchAction());
            assertEquals("Demo", submitter.getDefaultValue());
        }
    }

    @Test
    void fieldTableIsFilteredAndKeepsRemovalsVariablesAndNotes() throws Exception {
        Project2 project = newProject("Table");
        DataMappingDefinition dmd = project.getDefinition().getDmdList().get(0);
        RunFixture.map(dmd, MappingType.Simple, "Short Description", "Description");
        dmd.getKeyMapping().setKeyType(KeyMapping.KeyType.Mappings);
        dmd.getKeyMapping().addMapping("Short Description");
        Tab tab = openMappingTab(project);
        Parent pane = (Parent) tab.getContent();
        later(() -> ((Button) pane.lookup("#btnGenerateMappings")).fire());
        waitFor(() -> Window.getWindows().stream().anyMatch(w -> w.getScene().lookup("#optMatchFieldID") != null), "the options");
        Parent options = fx(() -> Window.getWindows().stream().filter(w -> w.getScene().lookup("#optMatchFieldID") != null)
                .findFirst().get().getScene().getRoot());
        onFx(() -> {
            ((RadioButton) options.lookup("#optMatchFieldID")).setSelected(true);  // AR System field ids
            ((CheckBox) options.lookup("#chkOverwrite")).setSelected(true);
        });
        fire(options, "btnOK");
        app.mapping.FieldMappingsDefinition mappings = dmd.getFieldMappings();
        waitFor(() -> "Short Description".equals(((SimpleMapping) mappings.getMapping("Short Description")).getSourceField()), "the generated mappings");
        assertEquals("Description", ((SimpleMapping) mappings.getMapping("Notes")).getSourceField());  // same id, other name
        assertSame(mappings.getMapping("Short Description"), dmd.getKeyMapping().getMappings().get(0));  // the key uses the new mapping

        TableView<FormFieldList.FieldEntry> table = (TableView<FormFieldList.FieldEntry>) pane.lookup("#paneMappingList").lookup("#tblFieldMappings");
        fire(pane, "btnFilterList");
        onFx(() -> {
            ((TextField) pane.lookup("#targetFieldFilter")).setText("stat");
            ((ComboBox<String>) pane.lookup("#cboMappingTypeFilter")).setValue("Simple");
            ((Button) pane.lookup("#btnApplyFilter")).fire();
            assertEquals(List.of("Status"), table.getItems().stream().map(FormFieldList.FieldEntry::getName).collect(java.util.stream.Collectors.toList()));
            table.getSelectionModel().select(0);
        });
        assertTrue(popupAfter(pane, "btnClear", "Confirm Field Mapping Deletion").contains("Status"));
        waitFor(() -> mappings.getMapping("Status") == null, "the removal");
        fire(pane, "btnFilterList");  // Clear Filters
        assertEquals(10, fx(() -> table.getItems().size()));

        later(() -> ((Button) pane.lookupAll(".button").stream().filter(b -> "Temporary Variables".equals(((Button) b).getText())).findFirst().get()).fire());
        Parent variables = waitForWindow("Temporary Variables").getScene().getRoot();
        onFx(() -> {
            ((TextField) variables.lookup("#txtIdentifier")).setText("Count");
            ((ComboBox<DataType2>) variables.lookup("#cboType")).setValue(DataType2.INTEGER);
            ((Button) variables.lookup("#btnUpdate")).fire();
        });
        fire(variables, "btnClose");
        waitFor(() -> table.getItems().stream().anyMatch(e -> e.getName().equals("!Count!")), "the variable in the table");
        Parent notes = subTab(tab, "tabNotes");
        onFx(() -> ((TextArea) notes.lookup("#txtNotes")).setText("Open incidents"));
        fire(notes, "btnApply");

        DataMappingDefinition saved = reopened(project).getDmdList().get(0);
        assertNull(saved.getFieldMappings().getMapping("Status"));
        assertEquals(DataType2.INTEGER, saved.getVariables().findVariable("!Count!").getType());
        assertEquals("Open incidents", saved.getNotes());
    }

    /** A new lookup query, applied and then changed and applied twice, stays one query of the form mapping holding the last change. */
    @Test
    void lookupQueryChangedAfterItIsAppliedIsReplacedInPlace() throws Exception {
        Project2 project = newProject("Queries");
        DataMappingDefinition dmd = project.getDefinition().getDmdList().get(0);
        Parent lookups = subTab(openMappingTab(project), "tabLookupQuery");
        TextArea query = (TextArea) lookups.lookup("#txtQuery");
        onFx(() -> {
            ((ComboBox<String>) lookups.lookup("#cboType")).setValue(LookupQuery.SOURCE_TYPE);
            ((FormsComboBox) lookups.lookup("#cboSearchForm")).selectByName("CTM:People");  // names the query too
            query.setText("[Request ID] = #Customer ID#");
        });
        fire(lookups, "btnApply");
        onFx(() -> query.setText("[Remedy Login ID] = #Customer ID#"));
        fire(lookups, "btnApply");
        assertEquals("[Remedy Login ID] = #Customer ID#", dmd.getLookupQuery("CTM:People").getQuery());
        onFx(() -> query.setText("[Request ID] = #Customer ID#"));
        fire(lookups, "btnApply");
        assertEquals(1, dmd.getLookupQueries().size());
        assertEquals("[Request ID] = #Customer ID#", dmd.getLookupQuery("CTM:People").getQuery());
    }

    /** Changing only the default value of an applied lookup mapping enables Apply, and the new default is kept. */
    @Test
    void lookupMappingDefaultValueChangedAloneIsApplied() throws Exception {
        Project2 project = newProject("LookupDefault");
        DataMappingDefinition dmd = project.getDefinition().getDmdList().get(0);
        Tab tab = openMappingTab(project);
        Parent lookups = subTab(tab, "tabLookupQuery");
        onFx(() -> {
            ((ComboBox<String>) lookups.lookup("#cboType")).setValue(LookupQuery.SOURCE_TYPE);
            ((FormsComboBox) lookups.lookup("#cboSearchForm")).selectByName("CTM:People");
            ((TextArea) lookups.lookup("#txtQuery")).setText("[Request ID] = #Customer ID#");
        });
        fire(lookups, "btnApply");
        subTab(tab, "tabFieldMappings");
        Parent editor = newMapping((Parent) tab.getContent(), "Submitter", "Lookup");
        FieldsComboBox returned = (FieldsComboBox) editor.lookup("#cboLookupField");
        onFx(() -> {
            ComboBox<LookupQuery> queries = (ComboBox<LookupQuery>) editor.lookup("#cboLookupQuery");
            queries.setValue(queries.getItems().get(0));
        });
        waitFor(() -> returned.isFinished(), "the fields of the lookup form");
        TextField defaultValue = (TextField) editor.lookup("#txtDefault");
        onFx(() -> {
            returned.selectByName("Remedy Login ID");
            ((ComboBox<String>) editor.lookup("#cboNoMatchAction")).setValue("Set Default");
            defaultValue.setText("Demo");
        });
        fire(editor, "btnApply");
        onFx(() -> defaultValue.setText("Guest"));
        fire(editor, "btnApply");
        assertEquals("Guest", ((LookupMapping) dmd.getFieldMappings().getMapping("Submitter")).getDefaultValue());
    }
}
