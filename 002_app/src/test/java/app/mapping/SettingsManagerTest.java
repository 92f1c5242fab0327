package app.mapping;

import static org.junit.jupiter.api.Assertions.*;

import app.connection.Logger;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Global settings (~/ITSMBridge/Settings.dat) and a project's own settings are written and read back.
 */
public class SettingsManagerTest {

    private static File home;

    @BeforeAll
    public static void tempHome() throws Exception {
        home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
    }

    @Test
    public void globalSettingsLoadBack() throws Exception {
        SettingsManager global = SettingsManager.getInstance();
        global.setLogLevel(Logger.Level.DETAIL);
        String lastProject = new File(home, "Sample").getPath();
        global.setLastFile(lastProject, false);
        global.getLicence().setCompany("Acme");
        global.getLicence().setOptionFlags(Licence.OPTION_DB_SOURCE);
        try {
            SettingsManager.saveGlobalSettings();
        } finally {
            global.getLicence().setOptionFlags((byte) 0);
        }

        File file = new File(home, "ITSMBridge" + File.separator + SettingsManager.SETTINGS_FILE);
        SettingsManager read = new SettingsManager();
        assertTrue(read.loadSettings(null, file.getPath()));
        assertEquals(Logger.Level.DETAIL, read.getLogLevel());
        assertEquals(lastProject, read.getLastFile(false));
        assertEquals("Acme", read.getLicence().getCompany());
        // the option flags in the file grant nothing without a validated key
        assertTrue(read.getLicence().isDbSourceEnabled());
        assertFalse(read.getLicence().isDatabaseSourceAddonLicensed());
    }

    @Test
    public void projectSettingsLoadBack() throws Exception {
        Project definition = new Project("Settings", Files.createTempDirectory("projects").toString(), null, null);
        Project2 project = new Project2(definition);
        definition.setProjectFiles(project);
        definition.save(project.getProjectFilePath());
        project.getStore().setUpdateOption(SettingsManager.UpdateOption.SKIP, false);
        project.getStore().setVariable("Region", "EMEA");
        project.saveStore();

        SettingsManager store = Project2.load(new File(project.getProjectFilePath()), false, false).getStore();
        assertEquals(SettingsManager.UpdateOption.SKIP, store.getUpdateOption());
        assertEquals("EMEA", store.getVariable("Region"));
    }
}
