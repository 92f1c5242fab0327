package app.config;

import app.convert.BaseServer;
import app.mapping.Connection2;
import app.mapping.DataMappingDefinition;
import app.mapping.FieldMapping;
import app.mapping.FieldMapping.MappingType;
import app.mapping.FieldMapping.TargetType;
import app.mapping.KeyMapping;
import app.mapping.Project;
import app.mapping.Project2;
import app.mapping.RemedyConnection;
import app.mapping.ServiceNowConnection;
import app.mapping.SettingsManager;
import app.migration.report.MigrationReportWriter.ReportLevel;
import app.model.RecordEntry;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;

import servicenow.StandInInstance;

/**
 * Shared set-up of the run tests: fresh copies of the stand-in data (src/test/resources/arsystem and servicenow),
 * a saved project between two of their servers, and a run started as ExecutionDialog.runTask starts it.
 */
public class RunFixture implements AutoCloseable {

    public final StandInInstance instance;
    public final Project2 project;

    /**
     * Source and target: "snow" for the ServiceNow stand-in ("snow@localhost": the same stand-in under another host
     * name, so another instance to the program), otherwise the name of an AR System stand-in server
     */
    public RunFixture(String source, String target) throws Exception {
        try {
            Platform.startup(() -> { });  // the task reports its state on the JavaFX thread
        } catch (IllegalStateException alreadyStarted) {
        }
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Path data = Files.createTempDirectory("data");
        for (String folder : new String[]{"arsystem", "servicenow"}) {
            Path from = Paths.get(RunFixture.class.getResource("/" + folder).toURI());
            try (Stream<Path> files = Files.walk(from)) {
                for (Path file : files.collect(Collectors.toList())) {
                    Files.copy(file, data.resolve(folder).resolve(from.relativize(file).toString()));
                }
            }
        }
        System.setProperty("arsys.data", data.resolve("arsystem").toString());
        instance = StandInInstance.start(0, data.resolve("servicenow").toFile());
        Project definition = new Project("Run", Files.createTempDirectory("projects").toString(), null, null);
        project = new Project2(definition);
        definition.setProjectFiles(project);
        definition.setSource(connection(source, Connection2.Role.SOURCE));
        definition.setTarget(connection(target, Connection2.Role.TARGET));
    }

    private Connection2 connection(String server, Connection2.Role role) throws Exception {
        if (server.startsWith("snow")) {
            ServiceNowConnection connection = new ServiceNowConnection(project, role, false);
            connection.setUrl(server.equals("snow") ? instance.getUrl() : instance.getUrl().replace("127.0.0.1", "localhost"));
            connection.setCredentials("admin", "admin", false);
            return connection;
        }
        RemedyConnection connection = new RemedyConnection(project, role, false);
        connection.setServerName(server);
        connection.setCredentials("Demo", "demo", false);
        return connection;
    }

    public DataMappingDefinition dmd(String sourceForm, String targetForm, String identifier) throws Exception {
        return dmd(sourceForm, targetForm, identifier, KeyMapping.KeyType.None);
    }

    public DataMappingDefinition dmd(String sourceForm, String targetForm, String identifier, KeyMapping.KeyType key) throws Exception {
        DataMappingDefinition dmd = new DataMappingDefinition(project, sourceForm, targetForm, identifier);
        project.getDefinition().addDmdAt(dmd, -1);
        dmd.getKeyMapping().setKeyType(key);
        return dmd;
    }

    /** A field mapping as the mapping editors add it; source is the source field (none for an assignment) */
    public static FieldMapping map(DataMappingDefinition dmd, MappingType type, String target, String source) throws Exception {
        FieldMapping mapping = FieldMapping.create(dmd.getProject(), dmd.getFieldMappings(), type);
        mapping.setTarget(target, TargetType.FIELD);
        if (source != null) {
            mapping.getClass().getMethod("setSourceField", String.class).invoke(mapping, source);
        }
        dmd.getFieldMappings().addMapping(mapping);
        return mapping;
    }

    /** Saves the project and the settings the execution options dialog writes, then makes the task as ExecutionDialog does */
    public ExecutionTask start() throws Exception {
        project.getDefinition().save(project.getProjectFilePath());
        SettingsManager settings = project.getStore();
        settings.setWriteMigrateRpt(true);
        settings.setMigrateRptLevel(ReportLevel.ALL);
        settings.setLogFile("");
        settings.setLastExecIdentifier(settings.generateExecIdentifier());
        project.saveStore();
        ExecutionTask task = new ExecutionTask(project);
        task.initialise();
        return task;
    }

    /** Runs the task on this thread */
    public ExecutionTask run() throws Exception {
        ExecutionTask task = start();
        task.call();
        return task;
    }

    /** The target records the query finds, one "value|value|..." line each, sorted */
    public List<String> rows(String form, String query, String... fields) throws Exception {
        BaseServer server = project.getTargetServer();
        List<String> rows = new ArrayList<>();
        for (RecordEntry entry : server.queryEntries(form, server.buildQualification(form, new HashMap<>(), query), 0, 100,
                server.getSharedCache().getFieldMap(form, fields)).getEntries()) {
            List<String> values = new ArrayList<>();
            for (String field : fields) {
                values.add(entry.getValueText(field));
            }
            rows.add(String.join("|", values));
        }
        rows.sort(null);
        return rows;
    }

    private File root() {
        return new File(project.getProjectFilePath()).getParentFile();
    }

    public String log(ExecutionTask task) throws Exception {
        return Files.readString(Paths.get(task.getLogFilePath()));
    }

    /** The rows of a migration report without their header and timestamps, sorted */
    public List<String> report(ExecutionTask task, String dmd) throws Exception {
        File file = new File(root(), "reports/execution_" + task.getExecutionId() + "/migration_report_" + dmd + ".csv");
        return Files.readAllLines(file.toPath()).stream().skip(1).map(row -> row.substring(row.indexOf(',') + 1).replace("\"", ""))
                .sorted().collect(Collectors.toList());
    }

    public List<String> idHistory(String dmd) throws Exception {
        return Files.readAllLines(new File(root(), "IDHistory/" + dmd + ".dat").toPath());
    }

    @Override
    public void close() {
        instance.stop();
    }
}
