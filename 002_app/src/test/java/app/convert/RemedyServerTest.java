package app.convert;

import static org.junit.jupiter.api.Assertions.*;

import app.connection.Logger;
import app.field.FormCache;
import app.field.FormField;
import app.mapping.Connection2;
import app.mapping.Project;
import app.mapping.Project2;
import app.mapping.RemedyConnection;
import app.mapping.VariableList;
import app.mapping.VariableProperty;
import app.model.FieldValue;
import app.model.ProcessResult.WriteState;
import app.model.RecordEntry;
import app.model.RecordSet;
import expression.AssignmentExpression.DataType2;

import com.bmc.arsys.api.DataType;
import com.bmc.arsys.api.DiaryListValue;
import com.bmc.arsys.api.Value;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A Remedy source and target against the AR System stand-in: its servers "localhost" (read only here) and
 * "target" (written) are the files under src/test/resources/arsystem.
 */
public class RemedyServerTest {

    private static final String HELP_DESK = "HPD:Help Desk";

    @BeforeAll
    public static void arSystemData() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        System.setProperty("arsys.data", Paths.get(RemedyServerTest.class.getResource("/arsystem").toURI()).toString());
    }

    /** A project whose source (or target) connection is the Remedy server of that name */
    private static Project2 project(String server, boolean asTarget) throws Exception {
        Project definition = new Project("Remedy", Files.createTempDirectory("projects").toString(), null, null);
        Project2 project = new Project2(definition);
        definition.setProjectFiles(project);
        RemedyConnection connection = new RemedyConnection(project, asTarget ? Connection2.Role.TARGET : Connection2.Role.SOURCE, false);
        connection.setServerName(server);
        connection.setCredentials("Demo", "demo", false);
        if (asTarget) {
            definition.setTarget(connection);
        } else {
            definition.setSource(connection);
        }
        return project;
    }

    @Test
    public void testConnection() throws Exception {
        RemedyServer server = new RemedyServer(null);
        server.login("localhost", "Demo", "demo", 0);
        assertTrue(server.isConnected());
        server.close();
        assertFalse(server.isConnected());

        Exception wrongPassword = assertThrows(Exception.class, () -> new RemedyServer(null).login("localhost", "Demo", "secret", 0));
        assertEquals("ERROR (623): Authentication failed; Demo", wrongPassword.getMessage());
        Exception unknownServer = assertThrows(Exception.class, () -> new RemedyServer(null).login("nowhere", "Demo", "demo", 0));
        assertTrue(unknownServer.getMessage().startsWith("ERROR (90): Cannot establish a network connection"), unknownServer.getMessage());
    }

    @Test
    public void formsAndFieldsThroughFormCache() throws Exception {
        FormCache cache = project("localhost", false).getSourceCache();

        assertEquals(Arrays.asList("CTM:People", HELP_DESK), cache.getFormNames());
        FormField status = cache.getField(HELP_DESK, "Status");
        assertEquals("7", status.getId());
        assertEquals(6, status.getDataType());
        assertEquals("4", cache.getFieldValueForLabel(HELP_DESK, "Status", "Resolved"));
        assertEquals("Request ID", cache.getKeyFieldName(HELP_DESK));
        assertEquals(DataType2.DATE, cache.getFieldDataType(HELP_DESK, "Due Date"));
        assertEquals(Arrays.asList("Attachment", "Attachment"), Arrays.asList(cache.getField(HELP_DESK, "Screenshot").getTypeLabel(), cache.getField(HELP_DESK, "Log File").getTypeLabel()));
    }

    @Test
    public void queryCountsAndPages() throws Exception {
        Project2 project = project("localhost", false);
        BaseServer server = project.getSourceServer();
        VariableList variables = new VariableList(project.getSourceCache());
        variables.addVariable("From", DataType2.DATE);
        Map<String, VariableProperty> values = variables.getPropertyMap();
        values.get("From").setValue("2024-03-05");

        BaseServer.QualificationResult open = server.buildQualification(HELP_DESK, values,
                "[Status] != 'Closed' AND [Create Date] < TIMESTAMP AND [Due Date] >= #From#");
        assertEquals(2, server.countMatches(HELP_DESK, open));

        java.util.LinkedHashMap<String, FormField> fields = project.getSourceCache().getFieldMap(HELP_DESK, new String[]{"Short Description", "Status"});
        List<String> pages = new ArrayList<>();
        for (int start = 0; start < 3; start++) {
            RecordSet page = server.queryEntries(HELP_DESK, open, start, 1, fields);
            for (RecordEntry entry : page.getEntries()) {
                FieldValue status = entry.getValue("Status");
                pages.add(entry.getEntryId() + " " + entry.getValueText("Short Description") + " " + ((Value) status.value).getIntValue() + "/" + status.valueType);
            }
        }
        assertEquals(Arrays.asList("000000000000002 Printer on floor 2 jams 2/6", "000000000000004 New laptop for starter in Finance 1/6"), pages);

        Exception invalid = assertThrows(Exception.class, () -> server.buildQualification(HELP_DESK, values, "[Status] = 'Lost'"));
        assertEquals("'Lost' is not a recognised value for field [Status]", invalid.getMessage());
    }

    @Test
    public void writesCreateMergeAndDelete() throws Exception {
        RemedyServer server = (RemedyServer) project("target", true).getTargetServer();
        List<FormField> fields = server.getSharedCache().getFieldsByNames(HELP_DESK, new String[]{"Status", "Short Description", "Work Log"});
        List<String> names = Arrays.asList("Status", "Short Description", "Work Log");

        RecordEntry created = new RecordEntry(names, new FieldValue[]{new FieldValue(new Value(Integer.valueOf(0), DataType.ENUM), 6),
                new FieldValue(new Value("Monitor flickers"), 4), new FieldValue(new Value("Reported by phone."), 5)});
        assertEquals(WriteState.CREATED, server.applyEntry(BaseServer.MigrateMethod.DEFAULT, HELP_DESK, created, fields));
        assertTrue(created.isWritten());

        RecordEntry updated = new RecordEntry(names, new FieldValue[]{new FieldValue(new Value(Integer.valueOf(2), DataType.ENUM), 6),
                null, new FieldValue(new Value(server.newDiaryValue("Cable replaced.")), 5)}, created.getEntryId());
        assertEquals(WriteState.UPDATED, server.applyEntry(BaseServer.MigrateMethod.DEFAULT, HELP_DESK, updated, fields));
        FieldValue[] stored = server.getEntryValues(HELP_DESK, created.getEntryId(), new int[]{7, 8, 1000000151}, new int[]{6, 4, 5});
        assertEquals(2, ((Value) stored[0].value).getIntValue());
        assertEquals("Monitor flickers", stored[1].toString());
        assertEquals("Reported by phone.\nCable replaced.", ((DiaryListValue) ((Value) stored[2].value).getValue()).getAppendedText());

        RecordEntry merged = new RecordEntry(names, new FieldValue[]{null, new FieldValue(new Value("Kept id"), 4), null}, "000000000000042");
        assertEquals(WriteState.CREATED, server.applyEntry(BaseServer.MigrateMethod.MERGE, HELP_DESK, merged, fields));
        assertEquals("000000000000042", merged.getEntryId());
        RecordEntry remerged = new RecordEntry(names, new FieldValue[]{null, new FieldValue(new Value("Kept id again"), 4), null}, "000000000000042");
        assertEquals(WriteState.UPDATED, server.applyEntry(BaseServer.MigrateMethod.MERGE, HELP_DESK, remerged, fields));

        RecordEntry incomplete = new RecordEntry(names, new FieldValue[]{null, null, null});
        assertEquals(WriteState.INCOMPLETE, server.applyEntry(BaseServer.MigrateMethod.DEFAULT, HELP_DESK, incomplete, fields));
        assertEquals("ERROR (326): Required field cannot be blank; Short Description", incomplete.getMessage());

        server.deleteEntry(HELP_DESK, created.getEntryId());
        assertNull(server.getEntryValues(HELP_DESK, created.getEntryId(), new int[]{8}, new int[]{4}));

        assertEquals("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAEElEQVR4nGP4z8AARAwQCgAf7gP9i18U1AAAAABJRU5ErkJggg==",
                server.getAttachmentBase64("000000000000001", 536880912, HELP_DESK));
    }

    @Test
    public void qualifierRules() throws Exception {
        Project2 project = project("localhost", false);
        RemedyServer server = (RemedyServer) project.getSourceServer();
        Map<String, VariableProperty> none = new VariableList(project.getSourceCache()).getPropertyMap();
        java.util.LinkedHashMap<String, FormField> id = project.getSourceCache().getFieldMap(HELP_DESK, new String[]{"Request ID"});

        BaseServer.QualificationResult mixed = server.buildQualification(HELP_DESK, none,
                "[Short Description] LIKE '%jams' OR ((NOT [Assigned To] = NULL) AND [Effort Hours] > 0)");
        assertEquals("('Short Description' LIKE \"%jams\") OR ((NOT ('Assigned To' = $NULL$)) AND ('Effort Hours' > 0))",
                server.formatQualification(HELP_DESK, (com.bmc.arsys.api.QualifierInfo) mixed.serverQualifier));
        assertEquals(Arrays.asList("000000000000002", "000000000000003"), new ArrayList<>(server.queryEntries(HELP_DESK, mixed, 0, 10, id).getIds()));

        BaseServer.QualificationResult unassigned = server.buildQualification(HELP_DESK, none, "[Assigned To] = NULL");
        assertEquals(Arrays.asList("000000000000001", "000000000000004"), new ArrayList<>(server.queryEntries(HELP_DESK, unassigned, 0, 10, id).getIds()));
    }
}
