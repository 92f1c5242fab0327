package app.config;

import static app.config.RunFixture.map;
import static org.junit.jupiter.api.Assertions.*;

import app.convert.BaseServer;
import app.mapping.AssignmentMapping;
import app.mapping.DataMappingDefinition;
import app.mapping.DeleteOption;
import app.mapping.FieldMapping.MappingType;
import app.mapping.FieldMapping.TargetType;
import app.mapping.KeyMapping.KeyType;
import app.mapping.KeyMapping.MultiMatchAction;
import app.mapping.LookupMapping;
import app.mapping.LookupQuery;
import app.mapping.ReferenceMapping;
import app.mapping.ValueFieldMapping;
import app.mapping.ValueMapping;
import app.mapping.ValueSetInclusionFilter;
import app.migration.error.FatalMigrationException;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Migrations run as the program runs them: ExecutionTask on a saved project, between the AR System and ServiceNow
 * stand-ins (RunFixture), checked through the target records, the execution log, the migration report and the ID history.
 */
public class MigrationRunTest {

    /** Remedy people, then their incidents, to ServiceNow with a field mapping of each kind */
    @Test
    public void remedyToServiceNow() throws Exception {
        try (RunFixture f = new RunFixture("localhost", "snow")) {
            DataMappingDefinition people = f.dmd("CTM:People", "sys_user", "People", KeyType.RecordID);
            people.setSourceQualification("[Profile Status] = 'Enabled'");
            map(people, MappingType.Simple, "user_name", "Remedy Login ID");
            map(people, MappingType.Simple, "name", "Full Name");
            DataMappingDefinition incidents = f.dmd("HPD:Help Desk", "incident", "Incidents", KeyType.RecordID);
            incidents.setSourceQualification("[Status] != 'Closed'");
            incidents.setMigrationChunkSize("1");
            map(incidents, MappingType.Simple, "short_description", "Short Description");
            map(incidents, MappingType.Simple, "opened_at", "Create Date");
            ValueFieldMapping state = (ValueFieldMapping) map(incidents, MappingType.Value, "state", "Status");
            state.addValueMapping(new ValueMapping(f.project, state, "0", "1"));
            state.addValueMapping(new ValueMapping(f.project, state, "2", "2"));
            state.setNoMatchAction(ValueFieldMapping.NoMatchAction.Set_Default);
            state.setDefaultValue("3");
            ((ReferenceMapping) map(incidents, MappingType.Reference, "caller_id", "Customer ID")).setKeyMapping(people);
            ((AssignmentMapping) map(incidents, MappingType.Assignment, "description", null)).setAssignment("UPPER([Short Description])");
            incidents.addLookupQuery(new LookupQuery(incidents, LookupQuery.TARGET_TYPE, "User", "sys_user", "[user_name] = #SRC.Assigned To#"));
            incidents.getFieldMappings().addMapping(new LookupMapping(incidents.getFieldMappings(), "assigned_to", TargetType.FIELD, "User",
                    "sys_id", "Set Null", "Use First", null));
            ValueSetInclusionFilter customers = incidents.getSourceInclusionFilter();  // incidents of the people migrated only
            customers.setType(ValueSetInclusionFilter.FilterType.FROM_MIGRATION);
            customers.setSourceField("Customer ID");
            customers.setValueSetMapping(people);
            customers.setValueSetSourceField("Request ID");
            ExecutionTask task = f.run();

            assertEquals(List.of("Allen|Allen Allbrook", "Demo|Demo User", "abel.tuter|Abel Tuter", "admin|System Administrator",
                    "beth.anglin|Beth Anglin", "david.miller|David Miller"), f.rows("sys_user", "", "user_name", "name"));
            assertEquals(List.of("Cannot log in to the VPN|1|CANNOT LOG IN TO THE VPN|2024-03-01 09:15:00",
                    "Outlook crashes when opening calendar|3|OUTLOOK CRASHES WHEN OPENING CALENDAR|2024-02-20 16:40:00",
                    "Printer on floor 2 jams|2|PRINTER ON FLOOR 2 JAMS|2024-03-04 09:05:00"),
                    f.rows("incident", "[opened_at] < '2024-04-01 00:00:00'", "short_description", "state", "description", "opened_at"));
            assertEquals(List.of("Cannot log in to the VPN", "Printer on floor 2 jams"), f.rows("incident", "[caller_id] = 'Demo User'", "short_description"));
            assertEquals(List.of("Outlook crashes when opening calendar", "Printer on floor 2 jams"),
                    f.rows("incident", "[assigned_to] = 'Allen Allbrook'", "short_description"));

            List<String> sources = new ArrayList<>();
            for (String row : f.report(task, "Incidents")) {
                String[] columns = row.split(",");  // Target ID, Source ID, Result, Status
                assertEquals("Created Success", columns[2] + " " + columns[3]);
                assertTrue(f.idHistory("Incidents").contains(columns[1] + "!->!" + columns[0]), row);
                sources.add(columns[1]);
            }
            sources.sort(null);
            assertEquals(List.of("000000000000001", "000000000000002", "000000000000003"), sources);
            assertEquals(3, f.idHistory("Incidents").size());
            String log = f.log(task);
            assertTrue(log.contains("[Incidents Chunk 3] Completed"), log);
            assertTrue(log.contains("Summary...  Created:3 Updated:0 Skipped:0 Errors:0"), log);
            assertTrue(log.trim().endsWith("[INFO] --END OF LOG--"), log);
        }
    }

    /** Target records no source record matches are offered, the user confirms two, they are deleted and reported */
    @Test
    public void deletionsAreConfirmedDeletedAndReported() throws Exception {
        try (RunFixture f = new RunFixture("snow", "localhost")) {
            DataMappingDefinition incidents = f.dmd("incident", "HPD:Help Desk", "Incidents", KeyType.RecordID);
            map(incidents, MappingType.Simple, "Short Description", "short_description");
            DeleteOption delete = incidents.getDeleteOptions();
            delete.setDeleteOption(DeleteOption.DeleteMode.DELETE_UNMATCHED);
            delete.addMatchMapping("Short Description");
            delete.addDisplayField("Short Description");
            ExecutionTask task = f.start();
            List<String> offered = new ArrayList<>();
            task.formResults.addListener((observable, old, confirm) -> {  // as DeletionConfirmController answers
                confirm.rows.forEach(row -> offered.add(row.idProperty().get() + " " + row.column1Property().get()));
                confirm.rows.get(0).selectedProperty().set(true);
                confirm.rows.get(4).selectedProperty().set(true);
                confirm.markSubmitted();
            });
            task.call();

            assertEquals(List.of("000000000000001 Cannot log in to the VPN", "000000000000002 Printer on floor 2 jams",
                    "000000000000003 Outlook crashes when opening calendar", "000000000000004 New laptop for starter in Finance",
                    "000000000000005 Password reset for shared mailbox"), offered);
            assertEquals(List.of("000000000000002", "000000000000003", "000000000000004", "000000000000006", "000000000000007",
                    "000000000000008", "000000000000009"), f.rows("HPD:Help Desk", "", "Request ID"));
            List<String> report = f.report(task, "Incidents");
            assertEquals(List.of("000000000000001,,Deleted,Success,", "000000000000002,,Not Completed,Skip,User Skipped at Confirm Stage"),
                    report.subList(0, 2));
            assertTrue(report.contains("000000000000005,,Deleted,Success,"), report.toString());
            assertTrue(f.log(task).contains("Deletion of records on 'HPD:Help Desk' Complete. Deleted:2, Skipped: 3, Errors 0"));
        }
    }

    /** A second run updates the people through the key mapping and the incidents through the ID history */
    @Test
    public void secondRunUpdatesInsteadOfDuplicating() throws Exception {
        try (RunFixture f = new RunFixture("localhost", "snow")) {
            DataMappingDefinition people = f.dmd("CTM:People", "sys_user", "People", KeyType.Mappings);
            map(people, MappingType.Simple, "user_name", "Remedy Login ID");
            map(people, MappingType.Simple, "name", "Full Name");
            people.getKeyMapping().addMapping("user_name");
            people.getKeyMapping().setLoadCache(true);
            people.setSourceQualification("[Profile Status] = 'Enabled'");
            DataMappingDefinition incidents = f.dmd("HPD:Help Desk", "incident", "Incidents", KeyType.RecordID);
            map(incidents, MappingType.Simple, "short_description", "Short Description");
            ((ReferenceMapping) map(incidents, MappingType.Reference, "caller_id", "Customer ID")).setKeyMapping(people);
            f.run();
            ExecutionTask again = f.run();

            String log = f.log(again);
            assertTrue(log.contains("Summary...  Created:0 Updated:2 Skipped:0 Errors:0"), log);
            assertTrue(log.contains("Summary...  Created:0 Updated:5 Skipped:0 Errors:0"), log);
            assertEquals(6, f.rows("sys_user", "", "sys_id").size());
            assertEquals(9, f.rows("incident", "", "sys_id").size());
            assertEquals(5, f.idHistory("Incidents").size());
            assertEquals(List.of("Outlook crashes when opening calendar", "Password reset for shared mailbox"),
                    f.rows("incident", "[caller_id] = 'Allen Allbrook'", "short_description"));
        }
    }

    /** ServiceNow date/times are UTC text: they keep their time in a JVM of another zone (Tokyo stands for one here) */
    @Test
    public void serviceNowTimesAreReadAsUtc() throws Exception {
        TimeZone zone = BaseServer.dateTimeFormat.getTimeZone();
        BaseServer.dateTimeFormat.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        try (RunFixture f = new RunFixture("snow", "localhost")) {
            DataMappingDefinition incidents = f.dmd("incident", "HPD:Help Desk", "Incidents", KeyType.RecordID);
            map(incidents, MappingType.Simple, "Short Description", "short_description");
            map(incidents, MappingType.Simple, "Create Date", "opened_at");
            f.run();
            assertEquals(List.of("1714637700"),  // 2024-05-02 08:15:00 UTC
                    f.rows("HPD:Help Desk", "[Short Description] = 'Email server is down'", "Create Date"));
        } finally {
            BaseServer.dateTimeFormat.setTimeZone(zone);
        }
    }

    /** A record the target refuses is reported and the run goes on */
    @Test
    public void failedRecordIsReportedAndTheRunGoesOn() throws Exception {
        try (RunFixture f = new RunFixture("localhost", "target")) {
            DataMappingDefinition incidents = f.dmd("HPD:Help Desk", "HPD:Help Desk", "Incidents", KeyType.RecordID);
            map(incidents, MappingType.Simple, "Short Description", "Description");  // required on the target, empty in 3 sources
            ExecutionTask task = f.run();

            assertEquals(List.of(",000000000000003,Not Completed,Error,ERROR (326): Required field cannot be blank; Short Description",
                    ",000000000000004,Not Completed,Error,ERROR (326): Required field cannot be blank; Short Description",
                    ",000000000000005,Not Completed,Error,ERROR (326): Required field cannot be blank; Short Description",
                    "000000000000002,000000000000001,Created,Success,", "000000000000003,000000000000002,Created,Success,"),
                    f.report(task, "Incidents"));
            String log = f.log(task);
            assertTrue(log.contains("Summary...  Created:2 Updated:0 Skipped:0 Errors:3"), log);
            assertTrue(log.contains("Execution has completed"), log);
        }
    }

    /** With 'Log Error' a key that finds several target records is an error for each source record that has it */
    @Test
    public void keyMatchingWithSeveralMatches() throws Exception {
        try (RunFixture f = new RunFixture("snow", "snow")) {
            DataMappingDefinition incidents = f.dmd("incident", "incident", "Incidents", KeyType.Mappings);
            map(incidents, MappingType.Simple, "caller_id", "caller_id");
            map(incidents, MappingType.Simple, "close_notes", "number");
            incidents.getKeyMapping().addMapping("caller_id");  // Abel Tuter is the caller of two incidents
            incidents.getKeyMapping().setMultiMatchAction(MultiMatchAction.Log_Error);
            incidents.getKeyMapping().setLoadCache(true);
            ExecutionTask task = f.run();

            assertEquals(List.of(",2b1037d1e7765786b3838023ce6746da,Not Completed,Error,Multiple matching target records found for update",
                    ",8d3eb1c0c532565bb9c84df55c06b792,Not Completed,Error,Multiple matching target records found for update",
                    "1664e0eec67252e9962a479ef8e26759,1664e0eec67252e9962a479ef8e26759,Updated,Success,",
                    "4bdb4e4f6fc95b06939305227c61080a,4bdb4e4f6fc95b06939305227c61080a,Updated,Success,"), f.report(task, "Incidents"));
            assertEquals(List.of("INC0010001|", "INC0010002|INC0010002", "INC0010003|INC0010003", "INC0010004|Replaced the fuser unit."),
                    f.rows("incident", "", "number", "close_notes"));
        }
    }

    /** A fatal error ends the run with its message; cancelling skips the steps not yet run */
    @Test
    public void fatalErrorAndCancellationEndTheRun() throws Exception {
        try (RunFixture f = new RunFixture("localhost", "target")) {
            DataMappingDefinition first = f.dmd("HPD:Help Desk", "HPD:Help Desk", "First", KeyType.RecordID);
            map(first, MappingType.Simple, "Short Description", "Short Description");
            DataMappingDefinition second = f.dmd("HPD:Help Desk", "HPD:Help Desk", "Second", KeyType.None);
            map(second, MappingType.Simple, "Short Description", "Short Description");
            second.setSourceQualification("[Nothing] = 'x'");
            ExecutionTask failing = f.start();
            Exception fatal = assertThrows(FatalMigrationException.class, failing::call);
            assertTrue(fatal.getMessage().contains("[Second] Invalid Source Data Filter Query"), fatal.getMessage());
            assertTrue(f.log(failing).contains("Execution Terminated during Initialisation due to Error - No Data has been changed"));

            second.setSourceQualification("");
            ExecutionTask cancelled = f.start();
            cancelled.errorProperty().addListener((observable, old, entry) -> {  // the user cancels once the first mapping is done
                if (entry != null && entry.getMessage().startsWith("Summary..."))
                    cancelled.abort("User Request to Cancel Execution received...");
            });
            cancelled.call();
            assertTrue(f.log(cancelled).contains("Execution was cancelled before completion"));
            assertEquals(6, f.rows("HPD:Help Desk", "", "Request ID").size());
        }
    }

    /** 'Skip Record' skips the record whose reference finds nothing; an empty reference is no miss and skips nothing */
    @Test
    public void referenceSkipRecordAndEmptyReference() throws Exception {
        try (RunFixture f = new RunFixture("localhost", "snow")) {
            DataMappingDefinition people = f.dmd("CTM:People", "sys_user", "People", KeyType.RecordID);
            people.setSourceQualification("[Profile Status] = 'Enabled'");  // PPL000000000003 (Obsolete) is not migrated
            map(people, MappingType.Simple, "user_name", "Remedy Login ID");
            map(people, MappingType.Simple, "name", "Full Name");
            DataMappingDefinition incidents = f.dmd("HPD:Help Desk", "incident", "Incidents", KeyType.RecordID);
            map(incidents, MappingType.Simple, "short_description", "Short Description");
            ReferenceMapping caller = (ReferenceMapping) map(incidents, MappingType.Reference, "caller_id", "Customer ID");
            caller.setKeyMapping(people);
            caller.setNoMatchAction(ReferenceMapping.NoMatchAction.Skip_Record);  // incident 000000000000004 -> PPL000000000003
            // 'Assigned To' is empty in 000000000000001 and 000000000000004: nothing to look up, no skip (Set Null)
            ((ReferenceMapping) map(incidents, MappingType.Reference, "assigned_to", "Assigned To")).setKeyMapping(people);
            ExecutionTask task = f.run();

            String log = f.log(task);
            assertTrue(log.contains("Summary...  Created:4 Updated:0 Skipped:1 Errors:0"), log);
            assertEquals(List.of(), f.rows("incident", "[short_description] = 'New laptop for starter in Finance'", "short_description"));
            assertEquals(List.of("Cannot log in to the VPN"), f.rows("incident", "[short_description] = 'Cannot log in to the VPN'", "short_description"));
        }
    }

    /** A lookup query shared with a 'Concatenate CSV' mapping keeps the multiple-match check of a 'Log Error' mapping */
    @Test
    public void sharedLookupQueryKeepsMultiMatchCheck() throws Exception {
        try (RunFixture f = new RunFixture("localhost", "snow")) {
            DataMappingDefinition incidents = f.dmd("HPD:Help Desk", "incident", "Incidents", KeyType.RecordID);
            map(incidents, MappingType.Simple, "short_description", "Short Description");
            incidents.addLookupQuery(new LookupQuery(incidents, LookupQuery.TARGET_TYPE, "Users", "sys_user", "[user_name] != 'nobody'"));  // the 4 stand-in users
            incidents.getFieldMappings().addMapping(new LookupMapping(incidents.getFieldMappings(), "description", TargetType.FIELD, "Users",
                    "user_name", "Set Null", "Concatenate CSV", null));
            incidents.getFieldMappings().addMapping(new LookupMapping(incidents.getFieldMappings(), "assigned_to", TargetType.FIELD, "Users",
                    "sys_id", "Set Null", "Log Error", null));
            ExecutionTask task = f.run();

            String log = f.log(task);
            assertTrue(log.contains("assigned_to-Lookup Mapping: Multiple values found in query 'Users'"), log);
            assertEquals(List.of(), f.rows("incident", "[short_description] = 'Cannot log in to the VPN'", "short_description"));
        }
    }

    /** A reference by secondary source id on a later run, when First's ID history (three columns) is read from its file */
    @Test
    public void referenceBySecondarySourceIdOnALaterRun() throws Exception {
        try (RunFixture f = new RunFixture("localhost", "target")) {
            DataMappingDefinition first = f.dmd("HPD:Help Desk", "HPD:Help Desk", "First", KeyType.RecordID);
            first.getKeyMapping().setAlternateSourceId(true);  // the ID history keeps a secondary source id column
            map(first, MappingType.Simple, "Short Description", "Short Description");
            DataMappingDefinition second = f.dmd("HPD:Help Desk", "HPD:Help Desk", "Second", KeyType.RecordID);
            map(second, MappingType.Simple, "Short Description", "Short Description");
            ReferenceMapping copy = (ReferenceMapping) map(second, MappingType.Reference, "Notes", "Short Description");
            copy.setKeyMapping(first);
            copy.setUseSecondarySourceId(true);
            f.run();
            ExecutionTask again = f.run();

            String log = f.log(again);
            assertEquals(2, log.split("Summary\\.\\.\\.  Created:0 Updated:5 Skipped:0 Errors:0", -1).length - 1, log);
            assertEquals(5, f.idHistory("First").size());  // not written again when nothing changed
        }
    }

    /** A lookup mapping moved to another query looks its value field up on the new query's form */
    @Test
    public void lookupMappingFollowsItsNewQuery() throws Exception {
        try (RunFixture f = new RunFixture("localhost", "target")) {
            DataMappingDefinition incidents = f.dmd("HPD:Help Desk", "HPD:Help Desk", "Incidents", KeyType.RecordID);
            incidents.addLookupQuery(new LookupQuery(incidents, LookupQuery.SOURCE_TYPE, "Incident", "HPD:Help Desk", "[Request ID] = #SRC.Request ID#"));
            incidents.addLookupQuery(new LookupQuery(incidents, LookupQuery.SOURCE_TYPE, "Person", "CTM:People", "[Remedy Login ID] = #SRC.Submitter#"));
            LookupMapping lookup = new LookupMapping(incidents.getFieldMappings(), "Description", TargetType.FIELD, "Incident",
                    "Assigned To", "Set Null", "Use First", null);
            assertNotNull(lookup.getSearchField());  // HPD:Help Desk has 'Assigned To'
            lookup.setQueryId("Person");             // as LookupMappingController.applyChanges sets it
            assertNull(lookup.getSearchField());     // CTM:People has no 'Assigned To'
        }
    }

    /** The other source/target pairs: records are created, or merged where the key mapping finds them */
    @ParameterizedTest
    @CsvSource({"localhost, target, 4, 1, 5", "snow, target, 4, 0, 5", "snow, snow, 0, 4, 4"})
    public void otherPairs(String source, String target, int created, int updated, int records) throws Exception {
        try (RunFixture f = new RunFixture(source, target)) {
            String sourceField = source.equals("snow") ? "short_description" : "Short Description";
            String targetField = target.equals("snow") ? "short_description" : "Short Description";
            String targetForm = target.equals("snow") ? "incident" : "HPD:Help Desk";
            DataMappingDefinition dmd = f.dmd(source.equals("snow") ? "incident" : "HPD:Help Desk", targetForm, "Incidents", KeyType.Mappings);
            map(dmd, MappingType.Simple, targetField, sourceField);
            dmd.getKeyMapping().addMapping(targetField);
            ExecutionTask task = f.run();

            String log = f.log(task);
            assertTrue(log.contains(String.format("Summary...  Created:%d Updated:%d Skipped:0 Errors:0", created, updated)), log);
            assertEquals(records, f.rows(targetForm, "", targetField).size());
        }
    }
}
