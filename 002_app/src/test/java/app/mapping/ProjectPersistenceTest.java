package app.mapping;

import static org.junit.jupiter.api.Assertions.*;

import app.connection.LogEntry;
import expression.AssignmentExpression.DataType2;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A project is made, saved and opened again as ProjectWindowController does it, behind the licence gate.
 */
public class ProjectPersistenceTest {

    @BeforeAll
    public static void tempHome() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    private static Project2 newProject(String name, String location, boolean template) throws Exception {
        Project definition = new Project(name, location, null, null);
        definition.setTemplate(template);
        Project2 project = new Project2(definition);
        definition.setProjectFiles(project);
        RemedyConnection source = new RemedyConnection(project, Connection2.Role.SOURCE, false);
        source.setServerName("arsys");
        source.setPort(2020);
        source.setCredentials("Demo", "secret", true);
        ServiceNowConnection target = new ServiceNowConnection(project, Connection2.Role.TARGET, false);
        target.setUrl("http://127.0.0.1:1");
        definition.setSource(source);
        definition.setTarget(target);
        return project;
    }

    @Test
    public void newProjectSavesAndOpens() throws Exception {
        File location = Files.createTempDirectory("projects").toFile();
        Project2 project = newProject("Sample", location.getPath(), false);
        Project definition = project.getDefinition();
        definition.setNotes("Migrate incidents");
        definition.getVariables().addVariable("Cutoff", DataType2.DATE);
        definition.getBusinessHours().setHours(BusinessHoursSchedule.DayOfWeek.Monday, 8, 0, 17, 30);
        definition.save(project.getProjectFilePath());
        assertFalse(definition.isModified());

        File file = new File(location, "Sample" + File.separator + "Sample.xml");
        Project opened = Project2.load(file, true, true).getDefinition();
        assertEquals("Sample", opened.getProjectName());
        assertEquals(1, opened.getVersion());
        assertEquals("Migrate incidents", opened.getNotes());
        RemedyConnection source = (RemedyConnection) opened.getSource();
        assertEquals(definition.getSource(), source);
        assertEquals(2020, source.getPort());
        assertEquals("Demo", source.getUser());
        assertEquals("secret", source.getPassword());
        assertFalse(Files.getPosixFilePermissions(new File(location, "Sample" + File.separator + "src.dat").toPath())
                .contains(PosixFilePermission.OTHERS_READ));  // the saved password is the owner's alone
        assertEquals("http://127.0.0.1:1", ((ServiceNowConnection) opened.getTarget()).getEndpoint());
        assertEquals(DataType2.DATE, opened.getVariables().findVariable("Cutoff").getType());
        assertEquals(17, opened.getBusinessHours().getRange(BusinessHoursSchedule.DayOfWeek.Monday).getEndHour());

        // An Oracle source, saved again: the first version goes to the backups, the version goes up
        Project2 reopened = Project2.load(file, true, true);
        OracleConnection oracle = new OracleConnection(reopened, Connection2.Role.SOURCE, false);
        oracle.setDataSource("dbhost");
        oracle.setPort(1521);
        oracle.setServiceName("FREE");
        oracle.setSchema("ALL");
        reopened.getDefinition().setSource(oracle);
        reopened.backupProject();
        reopened.getDefinition().incrementVersion();
        reopened.getDefinition().save(reopened.getProjectFilePath());

        assertTrue(new File(location, "Sample" + File.separator + "backups" + File.separator + "Sample_1.xml").isFile());
        Project last = Project2.load(file, false, false).getDefinition();
        assertEquals(2, last.getVersion());
        assertEquals(oracle, last.getSource());
        assertEquals("ALL", ((OracleConnection) last.getSource()).getSchema());
    }

    @Test
    public void newProjectFromTemplate() throws Exception {
        File location = Files.createTempDirectory("templates").toFile();
        Project2 template = newProject("Base", location.getPath(), true);
        template.getDefinition().save(template.getProjectFilePath());
        template.getStore().setMigrateChunkSize(500);
        template.saveStore();

        // as ProjectWindowController.handleNewProjectFromTemplateAction does it
        File file = Project2.findProjectFile(new File(location, "_TEM_Base"), "", "xml", true);
        assertTrue(Project2.isValidFile(file));
        Project2 project = Project2.load(file, true, false);
        project.prepareTemplate();
        File projects = Files.createTempDirectory("projects").toFile();
        project.getDefinition().setProjectLocation(projects.getPath());
        project.getDefinition().setProjectName("MappingProject");
        project.getDefinition().setTemplate(false);
        project.getDefinition().setVersion("1");
        project.getDefinition().save(project.getProjectFilePath());
        project.saveStore();

        File saved = new File(projects, "MappingProject" + File.separator + "MappingProject.xml");
        assertFalse(Project2.isValidFile(saved));
        assertEquals(500, Project2.load(saved, false, true).getStore().getMigrateChunkSize());
        assertEquals("arsys", ((RemedyConnection) project.getDefinition().getSource()).getEndpoint());
        assertFalse(project.getDefinition().getSource().hasStoredCredentials());
    }

    @Test
    public void saveAsTemplateSavesIntoTheTemplateFolder() throws Exception {
        File location = Files.createTempDirectory("projects").toFile();
        Project2 project = newProject("Sample", location.getPath(), false);
        project.getDefinition().save(project.getProjectFilePath());

        // as ProjectWindowController.handleSaveAsAction does it, the Save As dialog's template box ticked
        ProjectTransfer action = ProjectTransfer.forCopy(project, location.getPath(), "Base", true,
                false, false, true, false, false, false, false);
        action.validate();
        action.execute();
        project.getDefinition().save(project.getProjectFilePath());

        File saved = new File(location, "_TEM_Base" + File.separator + "Base.xml");
        assertEquals(saved.getPath(), project.getProjectFilePath());
        assertTrue(Project2.isValidFile(saved));  // saved as a template
    }

    @Test
    public void fileThatIsNotAProjectIsRefused() throws Exception {
        File other = File.createTempFile("other", ".xml");
        Files.writeString(other.toPath(), "<Settings><version>1</version></Settings>");
        assertThrows(Exception.class, () -> Project2.isValidFile(other));
        assertThrows(Exception.class, () -> Project2.load(other, false, false));
    }

    @Test
    public void connectionWithoutStoredCredentials() throws Exception {
        File location = Files.createTempDirectory("projects").toFile();
        Project2 project = newProject("NoAuth", location.getPath(), false);
        Connection2 source = project.getDefinition().getSource();
        source.setCredentials("Demo", "secret", false);
        assertFalse(new File(source.getPath()).exists());
        project.getDefinition().save(project.getProjectFilePath());

        Connection2 opened = Project2.load(new File(project.getProjectFilePath()), false, true).getDefinition().getSource();
        assertFalse(opened.hasStoredCredentials());
        assertEquals("", opened.getUser());
        List<LogEntry> errors = new ArrayList<>();
        assertFalse(opened.validate(errors, "Source Connection"));
        assertEquals("Source Connection User Name is not defined", errors.get(0).getMessage());
    }
}
