package app.convert;

import static org.junit.jupiter.api.Assertions.*;

import app.connection.Logger;
import app.convert.BaseServer.MigrateMethod;
import app.convert.BaseServer.QualificationResult;
import app.field.FormCache;
import app.field.FormField;
import app.mapping.Connection2;
import app.mapping.Project;
import app.mapping.Project2;
import app.mapping.ServiceNowConnection;
import app.mapping.SettingsManager;
import app.mapping.VariableList;
import app.mapping.VariableProperty;
import app.model.ProcessResult;
import app.model.ProcessResult.WriteState;
import app.model.RecordEntry;
import expression.AssignmentExpression.DataType2;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import servicenow.StandInInstance;

/**
 * A ServiceNow source and target on the stand-in instance (stubs, data in src/test/resources/servicenow).
 */
public class ServiceNowServerTest {

    private static final String ABEL_TUTER = "b076c8ae1b2359d0a934620387b261f1";
    private StandInInstance instance;

    @BeforeAll
    public static void tempHome() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    @BeforeEach
    public void startInstance() throws Exception {
        instance = StandInInstance.start(0, new File(ServiceNowServerTest.class.getResource("/servicenow").toURI()));
    }

    @AfterEach
    public void stopInstance() {
        instance.stop();
    }

    private ServiceNowServer connect() throws Exception {
        Logger log = new Logger();
        ServiceNowServer server = new ServiceNowServer(log);
        new FormCache(server, log);
        server.login(instance.getUrl(), "admin", "admin");
        return server;
    }

    @SuppressWarnings("unchecked")
    private static List<String> journalTexts(RecordEntry entry, String field) {
        List<String> texts = new ArrayList<>();
        for (ServiceNowServer.JournalEntry item : (List<ServiceNowServer.JournalEntry>) entry.getValue(field).value) {
            texts.add(item.text);
        }
        return texts;
    }

    @Test
    public void testConnectionFailsWithWrongCredentials() throws Exception {
        ServiceNowServer server = new ServiceNowServer(new Logger());
        server.login(instance.getUrl(), "admin", "admin");
        server.testConnection();
        server.close();

        server.login(instance.getUrl(), "admin", "wrong");
        Exception refused = assertThrows(Exception.class, server::testConnection);
        assertTrue(refused.getMessage().contains(FaultResult.MSG_UNAUTHORIZED), refused.getMessage());
        server.close();
    }

    @Test
    public void tablesColumnsChoicesAndApplicationScopes() throws Exception {
        Project definition = new Project("Snow", Files.createTempDirectory("projects").toString(), null, null);
        Project2 project = new Project2(definition);
        definition.setProjectFiles(project);
        ServiceNowConnection target = new ServiceNowConnection(project, Connection2.Role.TARGET, false);
        target.setUrl(instance.getUrl());
        target.setCredentials("admin", "admin", false);
        definition.setTarget(target);

        BaseServer server = project.getTargetServer();
        FormCache cache = server.getSharedCache();
        assertEquals("Extends: Task", cache.getForm("incident").getDetail());
        assertEquals("In Progress", cache.getField("incident", "state").getLabelForValue("2"));
        assertEquals("sys_user", cache.getField("incident", "caller_id").getProperty(FormField.REFERENCE, true));
        assertEquals(11, cache.getField("incident", "comments").getDataType());
        assertEquals("number", cache.getDisplayFieldName("incident"));

        ApplicationServer applications = (ApplicationServer) server;
        assertEquals(Arrays.asList("{default}", "global", "x_itsmb_demo"), applications.getOptions());
        assertFalse(applications.changeApplication("{default}"));
        assertTrue(applications.changeApplication("x_itsmb_demo"));
        assertEquals("x_itsmb_demo", ((ServiceNowServer) server).getCurrentApplicationScope());
        applications.resetApplicationValue();
        assertEquals("global", ((ServiceNowServer) server).getCurrentApplicationScope());
    }

    @Test
    public void filterIsCountedAndReadInRowWindows() throws Exception {
        ServiceNowServer server = connect();
        VariableList variables = new VariableList(server.getSharedCache());
        variables.addVariable("Caller", DataType2.STRING);
        Map<String, VariableProperty> values = variables.getPropertyMap();
        values.get("Caller").setValue("Abel Tuter");

        QualificationResult filter = server.buildQualification("incident", values, "[active] = 'true' AND [caller_id] = #Caller#");
        assertEquals("active=1^caller_id=" + ABEL_TUTER, filter.serverQualifier);
        assertEquals(2, server.countMatches("incident", filter));

        LinkedHashMap<String, FormField> fields = server.getSharedCache().getFieldMap("incident", new String[]{"number", "active", "comments"});
        RecordEntry first = server.queryEntries("incident", filter, 0, 1, fields).getFirstEntry();
        assertEquals("INC0010001", first.getValueText("number"));
        assertEquals("1", first.getValueText("active"));
        assertEquals(Arrays.asList("I cannot send email since this morning.", "Email works again for me, thanks."), journalTexts(first, "comments"));
        assertEquals("INC0010004", server.queryEntries("incident", filter, 1, 1, fields).getFirstEntry().getValueText("number"));

        Exception invalid = assertThrows(Exception.class, () -> server.queryEntries("incident", "numberBOGUS", 0, 1, fields));
        assertTrue(invalid.getMessage().contains("Invalid encoded query"), invalid.getMessage());
    }

    @Test
    public void insertUpdateDeleteAndImportSetWrites() throws Exception {
        ServiceNowServer server = connect();
        List<String> names = Arrays.asList("short_description", "caller_id", "comments");
        List<FormField> fields = server.getSharedCache().getFieldsByList("incident", names);
        LinkedHashMap<String, FormField> read = server.getSharedCache().getFieldMap("incident", new String[]{"number", "short_description", "comments"});

        RecordEntry entry = new RecordEntry(names);
        entry.putValue("short_description", "Monitor flickers", 1);
        entry.putValue("caller_id", ABEL_TUTER, 9);
        entry.putValue("comments", "First note", 11);
        assertEquals(WriteState.CREATED, server.applyEntry(MigrateMethod.WEB_SERVICE, "incident", entry, fields));
        RecordEntry update = new RecordEntry(names);
        update.setEntryId(entry.getEntryId());
        update.putValue("comments", "Second note", 11);
        assertEquals(WriteState.UPDATED, server.applyEntry(MigrateMethod.WEB_SERVICE, "incident", update, fields));

        List<String> id = Arrays.asList(entry.getEntryId());
        RecordEntry written = server.queryEntriesByIds("incident", id, 0, 1, read).getFirstEntry();
        assertEquals("INC0010005", written.getValueText("number"));
        assertEquals("Monitor flickers", written.getValueText("short_description"));
        assertEquals(Arrays.asList("First note", "Second note"), journalTexts(written, "comments"));
        server.deleteEntry("incident", entry.getEntryId());
        assertEquals(0, server.queryEntriesByIds("incident", id, 0, 1, read).size());

        TargetDescriptor importSet = server.createMigrationMapping(SettingsManager.getInstance(), MigrateMethod.IMPORT_SET,
                server.getSharedCache().getForm("incident"), Arrays.asList("short_description", "caller_id"));
        assertEquals("u_incident", importSet.targetName);
        assertEquals(ScriptedWebServices.RESULT_ACTIVE, ScriptedWebServices.findWebServiceStatus(server, "ITSMB:sync_import_set_ws_3.6", null));
        RecordEntry imported = new RecordEntry(names);
        imported.putValue("short_description", "Keyboard misses keys", 1);
        imported.putValue("caller_id", ABEL_TUTER, 9);
        assertEquals(WriteState.CREATED, server.applyEntry(MigrateMethod.IMPORT_SET, importSet.targetName, imported, importSet.targetFields));
        RecordEntry reimported = new RecordEntry(names);
        reimported.setEntryId(imported.getEntryId());
        reimported.putValue("short_description", "Keyboard replaced", 1);
        assertEquals(WriteState.UPDATED, server.applyEntry(MigrateMethod.IMPORT_SET, importSet.targetName, reimported, importSet.targetFields));
        assertEquals("Keyboard replaced", server.queryEntriesByIds("incident", Arrays.asList(imported.getEntryId()), 0, 1, read)
                .getFirstEntry().getValueText("short_description"));
        RecordEntry unchanged = new RecordEntry(names);  // the same values again: the row is ignored, no error
        unchanged.setEntryId(imported.getEntryId());
        unchanged.putValue("short_description", "Keyboard replaced", 1);
        server.applyEntry(MigrateMethod.IMPORT_SET, importSet.targetName, unchanged, importSet.targetFields);
        assertEquals(ProcessResult.Validity.SKIP, unchanged.getValidity());
    }

    @Test
    public void encodedQueryRules() throws Exception {
        ServiceNowServer server = connect();
        VariableList variables = new VariableList(server.getSharedCache());
        variables.addVariable("Group", DataType2.STRING);
        Map<String, VariableProperty> values = variables.getPropertyMap();
        values.get("Group").setValue("");

        String[][] rules = {
            {"[priority] != 1 AND [short_description] LIKE '%down'", "priority!=1^short_descriptionENDSWITHdown"},
            {"([state] = 'In Progress' OR [state] = 'New') AND [short_description] LIKE 'VPN%'", "state=2^ORstate=1^short_descriptionSTARTSWITHVPN"},
            {"[category] = 'Hardware' OR [caller_id] = 'Abel Tuter'", "category=hardware^NQcaller_id=" + ABEL_TUTER},
            {"[closed_at] = NULL AND [assigned_to] != NULL AND [assignment_group] = #Group#", "closed_atISEMPTY^assigned_toISNOTEMPTY^assignment_groupISEMPTY"},
            {"[opened_at] > DAYSAGO(30) OR [resolved_at] = [closed_at]", "opened_at>javascript:gs.daysAgo(30)^NQresolved_atSAMEASclosed_at@HOUR"},
            {"[due_date] = DATE AND [opened_at] >= '2024-05-01 00:00:00'", "due_date=Today@javascript:gs.daysAgoStart(0)@javascript:gs.daysAgoEnd(0)^opened_at>=2024-05-01 00:00:00"},
        };
        for (String[] rule : rules) {
            assertEquals(rule[1], server.buildQualification("incident", values, rule[0]).serverQualifier, rule[0]);
        }
        assertEquals(3, server.countMatches("incident", server.buildQualification("incident", values, "[category] = 'Hardware' OR [caller_id] = 'Abel Tuter' OR [priority] = 3")));
        Exception not = assertThrows(Exception.class, () -> server.buildQualification("incident", values, "NOT [priority] = 1"));
        assertTrue(not.getMessage().contains("NOT operator is not supported"), not.getMessage());
    }

    @Test
    public void faultsOfTheInstance() throws Exception {
        ServiceNowServer server = connect();
        List<String> names = Arrays.asList("short_description");
        RecordEntry missing = new RecordEntry(names);
        missing.setEntryId("0123456789abcdef0123456789abcdef");
        missing.putValue("short_description", "Not there", 1);
        assertNull(server.updateRecord("incident", missing, server.getSharedCache().getFieldsByList("incident", names)));

        ServiceNowServer closed = new ServiceNowServer(new Logger());
        closed.login("http://127.0.0.1:1", "admin", "admin");
        assertThrows(ConnectionException.class, closed::testConnection);
    }

    /** Times and durations keep their meaning between ServiceNow and Remedy types: seconds, not milliseconds, and the sign */
    @Test
    public void timesAndDurationsConvertBetweenServiceNowAndRemedy() throws Exception {
        ToValueConverter toRemedy = new ToValueConverter(new ServiceNowServer(new Logger()), null, SettingsManager.getInstance());
        FormField opened = new FormField("opened_at", "opened_at", "glide_date_time", false);
        opened.setDataType(4);
        FormField worked = new FormField("time_worked", "time_worked", "glide_duration", false);
        worked.setDataType(13);
        com.bmc.arsys.api.Value time = (com.bmc.arsys.api.Value) toRemedy.convertValue(null, "2024-03-05 10:30:15", opened,
                com.bmc.arsys.api.Constants.AR_DATA_TYPE_TIME_OF_DAY);
        assertEquals(new com.bmc.arsys.api.Time(37815), time.getValue());
        com.bmc.arsys.api.Value seconds = (com.bmc.arsys.api.Value) toRemedy.convertValue(null, "1970-01-01 02:00:00", worked,
                com.bmc.arsys.api.Constants.AR_DATA_TYPE_INTEGER);
        assertEquals(com.bmc.arsys.api.DataType.INTEGER, seconds.getDataType());
        assertEquals(7200, seconds.getIntValue());

        TextValueConverter toServiceNow = new TextValueConverter(null, new ServiceNowServer(new Logger()), SettingsManager.getInstance());
        assertEquals("-0 01:00:00", toServiceNow.convertValue(null, new com.bmc.arsys.api.Value(-3600), null, 13));
        assertEquals("-1 00:00:00", toServiceNow.convertValue(null, new com.bmc.arsys.api.Value(-86400), null, 13));
    }
}
