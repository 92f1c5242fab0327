package app.mapping;

import static org.junit.jupiter.api.Assertions.*;

import app.connection.LogEntry;
import app.convert.BaseServer;
import app.mapping.FieldMapping.MappingType;
import app.mapping.FieldMapping.TargetType;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A form mapping with a field mapping of each kind is saved with its project and read back, as the mapping editors
 * build it: FieldMapping.create, then the editor's setters, then FieldMappingsDefinition.addMapping.
 */
public class FormMappingTest {

    @BeforeAll
    public static void tempHome() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    private static Project2 newProject() throws Exception {
        Project definition = new Project("Mappings", Files.createTempDirectory("projects").toString(), null, null);
        Project2 project = new Project2(definition);
        definition.setProjectFiles(project);
        return project;
    }

    private static FieldMapping add(DataMappingDefinition dmd, MappingType type, String target) {
        FieldMapping mapping = FieldMapping.create(dmd.getProject(), dmd.getFieldMappings(), type);
        mapping.setTarget(target, TargetType.FIELD);
        return mapping;
    }

    @Test
    public void formMappingSavesAndOpens() throws Exception {
        Project2 project = newProject();
        DataMappingDefinition people = new DataMappingDefinition(project, "CTM:People", "sys_user", "People");
        project.getDefinition().addDmdAt(people, -1);
        SimpleMapping login = (SimpleMapping) add(people, MappingType.Simple, "user_name");
        login.setSourceField("Remedy Login ID");
        people.getFieldMappings().addMapping(login);
        people.getKeyMapping().setKeyType(KeyMapping.KeyType.Mappings);
        people.getKeyMapping().addMapping("user_name");

        DataMappingDefinition dmd = new DataMappingDefinition(project, "HPD:Help Desk", "incident", "Incidents");
        project.getDefinition().addDmdAt(dmd, -1);
        dmd.setSourceQualification("'Status' < \"Closed\"");
        dmd.setMigrationChunkSize("500");
        dmd.setMigrateMethod(BaseServer.getLabel(BaseServer.MigrateMethod.IMPORT_SET));
        dmd.setNotes("Open incidents");
        dmd.setAttachmentsOption(1);
        dmd.getAttachments().addField("z2AF Work Log01");
        FieldMappingsDefinition fmd = dmd.getFieldMappings();
        SimpleMapping number = (SimpleMapping) add(dmd, MappingType.Simple, "number");
        number.setSourceField("Incident Number");
        number.setDefaultValue("INC0");
        fmd.addMapping(number);
        ValueFieldMapping state = (ValueFieldMapping) add(dmd, MappingType.Value, "state");
        state.setSourceField("Status");
        state.setNoMatchAction(ValueFieldMapping.NoMatchAction.Set_Default);
        state.setDefaultValue("1");
        state.addValueMapping(new ValueMapping(project, state, "Closed", "7"));
        fmd.addMapping(state);
        ReferenceMapping caller = (ReferenceMapping) add(dmd, MappingType.Reference, "caller_id");
        caller.setSourceField("Customer Login ID");
        caller.setKeyMapping(people);
        caller.setReferenceField("user_name");
        caller.setNoMatchActionFromText("Log Error");
        fmd.addMapping(caller);
        AssignmentMapping summary = (AssignmentMapping) add(dmd, MappingType.Assignment, "short_description");
        summary.setAssignment("UPPER([Summary])");
        fmd.addMapping(summary);
        dmd.addLookupQuery(new LookupQuery(dmd, LookupQuery.SOURCE_TYPE, "Group", "CTM:Support Group",
                "'Support Group ID' = [Assigned Group ID]"));
        fmd.addMapping(new LookupMapping(fmd, "assignment_group", TargetType.FIELD, "Group", "Support Group Name",
                "Set Default", "Use First", "Service Desk"));
        dmd.getKeyMapping().setKeyType(KeyMapping.KeyType.RecordID);
        DeleteOption delete = dmd.getDeleteOptions();
        delete.setDeleteOption(DeleteOption.DeleteMode.DELETE_UNMATCHED);
        delete.addMatchMapping("number");
        delete.setSourceOption(DeleteOption.SourceOption.DEFINED_QUERY);
        delete.setSourceQuery("'Status' = \"Closed\"");
        delete.addDisplayField("number");
        ValueSetInclusionFilter filter = dmd.getSourceInclusionFilter();
        filter.setType(ValueSetInclusionFilter.FilterType.FROM_MIGRATION);
        filter.setSourceField("Customer Login ID");
        filter.setValueSetMapping(people);
        filter.setValueSetSourceField("Remedy Login ID");
        project.getDefinition().save(project.getProjectFilePath());

        Project opened = Project2.load(new File(project.getProjectFilePath()), false, false).getDefinition();
        DataMappingDefinition got = opened.findDmdByIdentifier("Incidents");
        assertEquals("incident", got.getTargetForm());
        assertEquals(dmd.getSourceQualification(), got.getSourceQualification());
        assertEquals(500, got.getMigrationChunkSize());
        assertEquals(BaseServer.MigrateMethod.IMPORT_SET, got.getMigrateMethod());
        assertEquals("Open incidents", got.getNotes());
        assertEquals(List.of("z2AF Work Log01"), got.getAttachments().getFields());
        assertEquals(KeyMapping.KeyType.RecordID, got.getKeyMappingType());
        assertEquals(List.of("user_name"), opened.findDmdByIdentifier("People").getKeyMapping().getFieldNames());

        FieldMappingsDefinition gotFmd = got.getFieldMappings();
        assertEquals(5, gotFmd.getMappingCount());
        assertEquals("INC0", ((SimpleMapping) gotFmd.getMapping("number")).getDefaultValue());
        ValueFieldMapping gotState = (ValueFieldMapping) gotFmd.getMapping("state");
        assertEquals(ValueFieldMapping.NoMatchAction.Set_Default, gotState.getNoMatchAction());
        assertEquals("1", gotState.getDefaultValue());
        assertEquals("7", gotState.getValueMappings().get("Closed").getTargetValue());
        ReferenceMapping gotCaller = (ReferenceMapping) gotFmd.getMapping("caller_id");
        assertSame(opened.findDmdByIdentifier("People"), gotCaller.getKeyMapping());
        assertEquals("user_name", gotCaller.getReferenceField().getTargetField());
        assertEquals(ReferenceMapping.NoMatchAction.Log_Error, gotCaller.getNoMatchAction());
        assertEquals(summary.getAssignment(), ((AssignmentMapping) gotFmd.getMapping("short_description")).getAssignment());
        LookupMapping gotGroup = (LookupMapping) gotFmd.getMapping("assignment_group");
        assertSame(got.getLookupQuery("Group"), gotGroup.getLookupQuery());
        assertEquals("CTM:Support Group", gotGroup.getLookupQuery().getForm());
        assertEquals("'Support Group ID' = [Assigned Group ID]", gotGroup.getLookupQuery().getQuery());
        assertEquals("Support Group Name", gotGroup.getValueField());
        assertEquals(LookupQuery.NoMatchAction.Set_Default, gotGroup.getNoMatchAction());

        DeleteOption gotDelete = got.getDeleteOptions();
        assertEquals(DeleteOption.DeleteMode.DELETE_UNMATCHED, gotDelete.getDeleteOption());
        assertEquals(List.of("number"), gotDelete.getMappingFieldNames());
        assertEquals("'Status' = \"Closed\"", gotDelete.getSourceQuery());
        assertEquals(List.of("number"), gotDelete.getDisplayFields());
        ValueSetInclusionFilter gotFilter = got.getSourceInclusionFilter();
        assertEquals(ValueSetInclusionFilter.FilterType.FROM_MIGRATION, gotFilter.getType());
        assertSame(opened.findDmdByIdentifier("People"), gotFilter.getValueSetMapping());
        assertEquals("Remedy Login ID", gotFilter.getValueSetSourceField());
        assertFalse(got.isModified());
    }

    @Test
    public void referenceNeedsAKeyMappingThatRunsBefore() throws Exception {
        Project2 project = newProject();
        DataMappingDefinition first = new DataMappingDefinition(project, "HPD:Help Desk", "incident", "Incidents");
        DataMappingDefinition later = new DataMappingDefinition(project, "CTM:People", "sys_user", "People");
        project.getDefinition().addDmdAt(first, -1);
        project.getDefinition().addDmdAt(later, -1);
        ReferenceMapping caller = (ReferenceMapping) add(first, MappingType.Reference, "caller_id");

        Exception noKey = assertThrows(Exception.class, () -> caller.setKeyMapping(later));
        assertTrue(noKey.getMessage().startsWith("Key Mapping is not defined"), noKey.getMessage());
        later.getKeyMapping().setKeyType(KeyMapping.KeyType.RecordID);
        Exception order = assertThrows(Exception.class, () -> caller.setKeyMapping(later));
        assertTrue(order.getMessage().contains("executes after"), order.getMessage());
        assertNull(caller.getKeyMapping());
    }

    @Test
    public void valueMappingSetDefaultNeedsADefault() throws Exception {
        Project2 project = newProject();
        DataMappingDefinition dmd = new DataMappingDefinition(project, "HPD:Help Desk", "incident", "Incidents");
        ValueFieldMapping state = (ValueFieldMapping) add(dmd, MappingType.Value, "state");
        state.setSourceField("Status");
        state.addValueMapping(new ValueMapping(project, state, "Closed", "7"));
        state.setNoMatchAction(ValueFieldMapping.NoMatchAction.Set_Default);

        List<LogEntry> errors = new ArrayList<>();
        assertFalse(state.validate(errors, "Incidents"));
        assertTrue(errors.get(0).getMessage().endsWith("No default specified to use when value not mapped"));
        state.setDefaultValue("1");
        assertTrue(state.validate(new ArrayList<>(), "Incidents"));
    }

    @Test
    public void keyOfMappingsNeedsAField() throws Exception {
        Project2 project = newProject();
        DataMappingDefinition dmd = new DataMappingDefinition(project, "CTM:People", "sys_user", "People");
        dmd.getKeyMapping().setKeyType(KeyMapping.KeyType.Mappings);
        List<LogEntry> errors = new ArrayList<>();
        assertFalse(dmd.getKeyMapping().validate(errors, "People"));
        assertEquals("People:Invalid Key Mapping [No Mappings Selected for the Key]", errors.get(0).getMessage());
    }
}
