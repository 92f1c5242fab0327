package attachment.migrate;

import static app.config.RunFixture.map;
import static org.junit.jupiter.api.Assertions.*;

import app.config.ExecutionTask;
import app.config.RunFixture;
import app.connection.Logger;
import app.convert.RemedyServer;
import app.mapping.AssignmentMapping;
import app.mapping.DataMappingDefinition;
import app.mapping.FieldMapping.MappingType;
import app.mapping.KeyMapping.KeyType;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Attachments migrated within a run (DataMigrateStep → AttachmentStep.create) between the AR System and ServiceNow
 * stand-ins. ServiceNow → Remedy has no attachment path in the code (AttachmentStep.create makes none for a Remedy
 * target, and the options tab disables attachments for it): no test.
 */
public class AttachmentRunTest {

    /** The attachment fields of the Remedy records become attachments of their ServiceNow records; image tags follow */
    @Test
    public void remedyToServiceNow() throws Exception {
        try (RunFixture f = new RunFixture("localhost", "snow")) {
            DataMappingDefinition incidents = f.dmd("HPD:Help Desk", "incident", "Incidents", KeyType.RecordID);
            map(incidents, MappingType.Simple, "short_description", "Short Description");
            incidents.setAttachmentsOption(2);  // all attachment fields
            f.project.getStore().setExecLogLevel(Logger.Level.DETAIL);
            ExecutionTask task = f.run();

            String printer = f.rows("incident", "[short_description] = 'Printer on floor 2 jams'", "sys_id").get(0);
            assertEquals(List.of("jam.png|73", "printer-error.log|221"), f.rows("sys_attachment", "[table_sys_id] = '" + printer + "'", "file_name", "size_bytes"));
            assertEquals(5, f.rows("sys_attachment", "", "sys_id").size());  // 3 in the stand-in data
            assertTrue(f.log(task).contains("Attachments Migration Complete [success 2, error 0]"), f.log(task));

            String jam = f.rows("sys_attachment", "[file_name] = 'jam.png'", "sys_id").get(0);  // migrated by the run before
            ((AssignmentMapping) map(incidents, MappingType.Assignment, "description", null)).setAssignment(
                    "SNOW_REPLACE_ARS_IMG_TAG([Description], 'jam.png', '" + jam + "', '\"Screenshot\"')");
            f.run();
            assertEquals(List.of("PRN-2F-01 jams on every print job from tray 2. <img src=\"sys_attachment.do?sys_id=" + jam + "\">"),
                    f.rows("incident", "[sys_id] = '" + printer + "'", "description"));
            assertEquals(5, f.rows("sys_attachment", "", "sys_id").size());  // found on the target, not copied again
        }
    }

    /** Remedy → Remedy: attachment fields are values of a field mapping, read with their content */
    @Test
    public void remedyToRemedy() throws Exception {
        try (RunFixture f = new RunFixture("localhost", "target")) {
            DataMappingDefinition incidents = f.dmd("HPD:Help Desk", "HPD:Help Desk", "Incidents", KeyType.RecordID);
            map(incidents, MappingType.Simple, "Short Description", "Short Description");
            map(incidents, MappingType.Simple, "Screenshot", "Screenshot");
            ExecutionTask task = f.run();

            assertTrue(f.report(task, "Incidents").contains("000000000000003,000000000000002,Created,Success,"), f.report(task, "Incidents").toString());
            assertEquals(((RemedyServer) f.project.getSourceServer()).getAttachmentBase64("000000000000002", 536880912, "HPD:Help Desk"),
                    ((RemedyServer) f.project.getTargetServer()).getAttachmentBase64("000000000000003", 536880912, "HPD:Help Desk"));
        }
    }

    /** Between two ServiceNow instances: the get-attachment service reads them, AttachmentCreator writes them */
    @Test
    public void serviceNowToAnotherInstance() throws Exception {
        try (RunFixture f = new RunFixture("snow", "snow@localhost")) {
            DataMappingDefinition incidents = f.dmd("incident", "incident", "Incidents", KeyType.None);
            map(incidents, MappingType.Simple, "short_description", "short_description");
            incidents.setAttachmentsOption(2);
            ExecutionTask task = f.run();

            List<String> report = f.report(task, "Incidents");
            String email = report.stream().filter(row -> row.contains(",2b1037d1e7765786b3838023ce6746da,")).findFirst().get().split(",")[0];
            assertEquals(List.of("readme.txt"), f.rows("sys_attachment", "[table_sys_id] = '" + email + "'", "file_name"));
            assertTrue(report.stream().anyMatch(row -> row.endsWith(",1664e0eec67252e9962a479ef8e26759,Created,Warning,Attachment laptop-bag.png"
                    + " was not migrated [Attachment data of 7d2e4c1a9f8b4e6d8c3a2b1f0e9d8c7b is not valid base64]")), report.toString());
            assertEquals(5, f.rows("sys_attachment", "", "sys_id").size());  // readme.txt and vpn-client.log copied
            assertTrue(f.log(task).contains("[Source Server] Scripted Web Service ITSMB:GetAttachment_3.5 added"), f.log(task));
        }
    }

    /** An attachment the migrate-attachments service cannot read is reported on its record; the others still move */
    @Test
    public void failedAttachmentIsReportedAndTheRunGoesOn() throws Exception {
        try (RunFixture f = new RunFixture("snow", "snow")) {
            DataMappingDefinition incidents = f.dmd("incident", "incident", "Incidents", KeyType.None);
            map(incidents, MappingType.Simple, "short_description", "short_description");
            incidents.setAttachmentsOption(2);
            ExecutionTask task = f.run();  // laptop-bag.png (INC0010003, the first record) has damaged data

            List<String> report = f.report(task, "Incidents");
            assertTrue(report.stream().anyMatch(row -> row.endsWith(
                    ",1664e0eec67252e9962a479ef8e26759,Created,Warning,Attachment Migration Failed [Last unit does not have enough valid bits]")), report.toString());
            String email = report.stream().filter(row -> row.contains(",2b1037d1e7765786b3838023ce6746da,")).findFirst().get().split(",")[0];
            assertEquals(List.of("readme.txt"), f.rows("sys_attachment", "[table_sys_id] = '" + email + "'", "file_name"));  // the next record's
            assertEquals(5, f.rows("sys_attachment", "", "sys_id").size());  // readme.txt and vpn-client.log copied
            String log = f.log(task);
            assertTrue(log.contains("Summary...  Created:4 Updated:0 Skipped:0 Errors:0 [Warnings 1]"), log);
            assertTrue(log.contains("Execution has completed"), log);
        }
    }
}
