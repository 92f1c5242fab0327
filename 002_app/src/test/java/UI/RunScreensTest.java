package UI;

import static org.junit.jupiter.api.Assertions.*;

import app.config.RunFixture;
import app.connection.Logger;
import app.mapping.DataMappingDefinition;
import app.mapping.DeleteOption;
import app.mapping.FieldMapping.MappingType;
import app.mapping.KeyMapping.KeyType;
import app.mapping.Project2;
import app.migration.diff.DiffResult;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The run and report screens, opened as the main window opens them (behind the licence gate the controllers are
 * driven directly; the Report menu stays enabled). Remedy runs go from the AR System stand-in's "localhost" to
 * "target" (src/test/resources/arsystem), copied by RunFixture.
 */
public class RunScreensTest extends FxTest {

    static MenuItem menuItem(Parent main, String id) throws Exception {
        return fx(() -> ((MenuBar) main.lookup("#menuBar")).getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> id.equals(i.getId())).findFirst().get());
    }

    /** Clicks an enabled menu item of the Report menu. */
    static void report(Parent main, String id) throws Exception {
        MenuItem item = menuItem(main, id);
        assertFalse(fx(() -> item.isDisable() || item.getParentMenu().isDisable()), id);
        later(item::fire);
    }

    static RunFixture remedyRun() throws Exception {
        RunFixture run = new RunFixture("localhost", "target");
        DataMappingDefinition dmd = run.dmd("HPD:Help Desk", "HPD:Help Desk", "Incidents", KeyType.RecordID);
        RunFixture.map(dmd, MappingType.Simple, "Short Description", "Short Description");
        return run;
    }

    @Test
    void runStartedFromTheExecutionOptionsCompletesInThePanel() throws Exception {
        try (RunFixture run = remedyRun()) {
            Project2 project = run.project;
            DataMappingDefinition dmd = project.getDefinition().getDmdList().get(0);
            dmd.setSourceQualification("[Submitter] = 'Allen'");  // 2 records; the target's one has no match and is offered for deletion
            DeleteOption delete = dmd.getDeleteOptions();
            delete.setDeleteOption(DeleteOption.DeleteMode.DELETE_UNMATCHED);
            delete.addMatchMapping("Short Description");
            delete.addDisplayField("Short Description");
            delete.setSourceOption(DeleteOption.SourceOption.DEFINED_QUERY);
            delete.setSourceQuery("[Submitter] = 'Allen'");
            project.getDefinition().save(project.getProjectFilePath());
            // ProjectWindowController.executeProject: the options dialog, then the execution panel
            FXMLLoader loader = new FXMLLoader(ProjectWindowController.class.getResource("ExecutionOptions.fxml"));
            Parent options = fx(() -> {
                Parent root = loader.load();
                ArServer controller = loader.getController();
                controller.loadProject(project);
                ((ComboBox<String>) root.lookup("#cboLoggingLevel")).setValue(Logger.levelName(Logger.Level.DETAIL));
                Stage stage = new Stage();
                controller.setStage(stage);
                stage.setScene(new Scene(root));
                stage.show();
                return root;
            });
            later(() -> ((Button) options.lookup("#btnExecute")).fire());
            assertTrue(closePopup("Confirm Execution").contains("Please confirm that you would like to execute this project"));
            ArServer controller = loader.getController();
            waitFor(controller::isExecuted, "the options accepted");

            FXMLLoader loader2 = new FXMLLoader(ProjectWindowController.class.getResource("ExecutionPanel.fxml"));
            AnchorPane panel = fx(() -> {
                AnchorPane p = loader2.load();
                ExecutionDialog execution = loader2.getController();
                Stage stage = new Stage();
                stage.setScene(new Scene(p));
                stage.show();
                execution.setOwnerStage(stage);
                execution.loadProject(project);
                execution.runTask();
                return p;
            });
            Parent confirm = waitForWindow("Confirm Record Deletions [HPD:Help Desk]").getScene().getRoot();
            fx(() -> {
                TableView<?> candidates = (TableView<?>) confirm.lookup("#tblDeletions");
                assertEquals("Printer on floor 2 jams", candidates.getColumns().get(2).getCellData(0));
                candidates.getSelectionModel().selectAll();
                ((Button) confirm.lookup("#btnCheckSelected")).fire();
                return null;
            });
            later(() -> ((Button) confirm.lookup("#btnDeleteChecked")).fire());
            closePopup("Confirm Target Record Deletion [HPD:Help Desk]");
            assertTrue(closePopup("Execution Completed").startsWith("Execution has Completed."));
            List<String> log = fx(() -> ((TableView<app.connection.LogEntry>) panel.lookup("#tblExecuteLog")).getItems().stream()
                    .map(app.connection.LogEntry::getMessage).collect(Collectors.toList()));
            assertTrue(log.stream().anyMatch(m -> m.contains("Created:2 Updated:0 Skipped:0 Errors:0")), log.toString());
            File runLog = new File(project.getExecutionLogsFolder()).listFiles((d, n) -> n.startsWith("execution_"))[0];
            assertTrue(java.nio.file.Files.readString(runLog.toPath()).contains("Log Level set to " + Logger.levelName(Logger.Level.DETAIL)));
            assertEquals(List.of("Outlook crashes when opening calendar", "Password reset for shared mailbox"),
                    run.rows("HPD:Help Desk", "", "Short Description").stream().sorted().collect(Collectors.toList()));
        }
    }

    @Test
    void templateCannotBeRun() throws Exception {
        try (RunFixture run = remedyRun()) {
            run.project.getDefinition().setTemplate(true);
            Parent main = mainWindow(run.project).getRoot();
            MenuItem execute = menuItem(main, "mi_Execute");
            MenuItem counts = menuItem(main, "mi_TargetCountReport");
            assertTrue(fx(execute::isDisable));
            assertFalse(fx(counts::isDisable));
        }
    }

    @Test
    void migrationReportOpensWithItsRows() throws Exception {
        try (RunFixture run = remedyRun()) {
            run.run();
            Parent main = mainWindow(run.project).getRoot();
            report(main, "mi_ViewMigrationReport");
            Parent dialog = waitForWindow("ITSM Bridge - Open Migration Execution Report").getScene().getRoot();
            fx(() -> {
                ComboBox<String> executions = (ComboBox<String>) dialog.lookup("#cboTimestamp");
                executions.setValue(executions.getItems().get(0));
                ((ComboBox<String>) dialog.lookup("#cboDMDIdentifier")).setValue("Incidents");
                return null;
            });
            fire(dialog, "btnView");
            TabPane information = (TabPane) main.lookup("#tpInformation");
            waitFor(() -> information.getTabs().stream().anyMatch(t -> t.getText().startsWith("Rpt: ")), "the report tab");
            TableView<app.counts.ReportViewController.ReportRow> rows = fx(() -> (TableView) information.getTabs().stream()
                    .filter(t -> t.getText().startsWith("Rpt: ")).findFirst().get().getContent().lookup("#tblReport"));
            assertEquals(5, fx(() -> rows.getItems().size()));
            assertEquals("000000000000001", fx(() -> rows.getItems().stream().map(r -> r.getSourceId()).sorted().findFirst().get()));
            assertEquals("Created", fx(() -> rows.getItems().get(0).getType()));
        }
    }

    @Test
    void fileThatIsNotAReportIsRefused() throws Exception {
        try (RunFixture run = remedyRun()) {
            Parent main = mainWindow(run.project).getRoot();
            report(main, "mi_ViewMigrationReport");
            closePopup("No Migration Reports Found");  // continue to pick a file
            Parent dialog = waitForWindow("ITSM Bridge - Open Migration Execution Report").getScene().getRoot();
            File notAReport = new File(run.project.getProjectFilePath());
            fx(() -> {
                ((TextField) dialog.lookup("#txtFileName")).setText(notAReport.getPath());
                return null;
            });
            later(() -> ((Button) dialog.lookup("#btnView")).fire());
            assertEquals("File must be of type .csv", closePopup("Invalid Report Selection"));
        }
    }

    @Test
    void targetCountsAreTheTargetsRecords() throws Exception {
        try (RunFixture run = remedyRun()) {
            run.dmd("CTM:People", "CTM:People", "People");  // a form the target does not have
            Parent main = mainWindow(run.project).getRoot();
            report(main, "mi_TargetCountReport");
            Parent dialog = waitForWindow("ITSM Bridge - Target Count Report").getScene().getRoot();
            Stage failure = waitForWindow("Failed to get count from target form CTM:People");
            fx(() -> {
                ((Button) failure.getScene().lookup("#btn3")).fire();  // Skip
                return null;
            });
            TableView<?> counts = (TableView<?>) dialog.lookup("#tblCounts");
            waitFor(() -> !dialog.lookup("#btnSave").isDisabled(), "the counts");
            List<String> rows = fx(() -> java.util.stream.IntStream.range(0, counts.getItems().size())
                    .mapToObj(i -> counts.getColumns().get(0).getCellData(i) + " " + counts.getColumns().get(2).getCellData(i))
                    .sorted().collect(Collectors.toList()));
            assertEquals(List.of("Incidents 1", "People Error"), rows);
        }
    }

    @Test
    void differenceReportListsAFieldThatDiffers() throws Exception {
        try (RunFixture run = remedyRun()) {
            Parent main = mainWindow(run.project).getRoot();
            report(main, "mi_RunDifferenceReport");
            TabPane elements = (TabPane) main.lookup("#tpElements");
            waitFor(() -> elements.getTabs().stream().anyMatch(t -> t.getText().equals("Difference Report")), "the report tab");
            Parent report = fx(() -> (Parent) elements.getTabs().stream().filter(t -> t.getText().equals("Difference Report")).findFirst().get().getContent());
            later(() -> ((Button) report.lookup("#btnAddTargetForm")).fire());
            Parent forms = waitForWindow("Select Target Form(s) to Add").getScene().getRoot();
            TableView<app.field.Form2> list = (TableView<app.field.Form2>) forms.lookup("#tblForms");
            waitFor(() -> !list.getItems().isEmpty(), "the target forms");
            fx(() -> {
                list.getSelectionModel().select(list.getItems().stream().filter(f -> f.getName().equals("HPD:Help Desk")).findFirst().get());
                return null;
            });
            fire(forms, "btnSelect");
            waitFor(() -> ((TableView<?>) report.lookup("#tblForms")).getItems().size() == 1, "the form in the definition");
            fx(() -> {
                ((RadioButton) report.lookup("#optMatchName")).setSelected(true);
                return null;
            });
            fire(report, "btnExecute");
            TableView<DiffResult> results = (TableView<DiffResult>) report.lookup("#tblResults");
            waitFor(() -> !results.getItems().isEmpty() && !report.lookup("#btnExecute").isDisabled(), "the differences");
            List<String> found = fx(() -> results.getItems().stream().map(r -> r.getType().get() + "|" + r.getLocation().get() + "|" + r.getSourceValue().get() + "|" + r.getTargetValue().get()).collect(Collectors.toList()));
            assertTrue(found.contains("Missing Field|HPD:Help Desk|Assigned To|#missing#"), found.toString());
            assertTrue(found.stream().anyMatch(r -> r.startsWith("Allowed Values|HPD:Help Desk->Status|")), found.toString());
        }
    }
}
