package app.convert;

import static org.junit.jupiter.api.Assertions.*;

import app.connection.Logger;
import app.field.Form2;
import app.field.FormCache;
import app.field.FormField;
import app.mapping.Connection2;
import app.mapping.OracleConnection;
import app.mapping.Project;
import app.mapping.Project2;
import app.mapping.VariableList;
import app.mapping.VariableProperty;
import app.model.FieldValue;
import expression.AssignmentExpression.DataType2;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * An Oracle source: the licence gate on connecting, and the SQL filter built from a query.
 */
public class OracleSourceTest {

    @BeforeAll
    public static void tempHome() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    @Test
    public void oracleSourceWithoutAddonIsRefused() throws Exception {
        Project definition = new Project("Gate", Files.createTempDirectory("projects").toString(), null, null);
        Project2 project = new Project2(definition);
        definition.setProjectFiles(project);
        OracleConnection source = new OracleConnection(project, Connection2.Role.SOURCE, false);
        source.setDataSource("127.0.0.1");
        source.setPort(1521);
        source.setServiceName("FREE");
        source.setSchema("HR");
        definition.setSource(source);

        Exception refused = assertThrows(Exception.class, project::getSourceServer);
        assertTrue(refused.getMessage().startsWith("Licence Restriction"), refused.getMessage());
    }

    /**
     * The table's columns stand for what the driver's metadata gives (getFieldsByForm): no database is reached
     */
    private static OracleDataSource tickets(Logger log) {
        return new OracleDataSource(log) {
            @Override
            public Map<String, Form2> getForms() {
                Map<String, Form2> forms = new TreeMap<>();
                forms.put("HR.TICKETS", new Form2(this, "HR.TICKETS", "Table", null));
                return forms;
            }

            @Override
            public Map<String, FormField> getFieldsByForm(String formName) {
                Map<String, FormField> fields = new HashMap<>();
                column(fields, "STATUS", "VARCHAR2", Types.VARCHAR);
                column(fields, "TITLE", "VARCHAR2", Types.VARCHAR);
                column(fields, "OWNER", "VARCHAR2", Types.VARCHAR);
                column(fields, "PRIORITY", "INTEGER", Types.INTEGER);
                column(fields, "CLOSED_AT", "DATE", Types.TIMESTAMP);
                column(fields, "CREATED_AT", "TIMESTAMP", Types.TIMESTAMP);
                return fields;
            }

            private void column(Map<String, FormField> fields, String name, String type, int sqlType) {
                FormField field = new FormField(name, name, type, false);
                field.setDataType(sqlType);
                fields.put(name, field);
            }
        };
    }

    @Test
    public void filterBuildsOracleSql() throws Exception {
        Logger log = new Logger();
        FormCache cache = new FormCache(tickets(log), log);
        VariableList variables = new VariableList(cache);
        variables.addVariable("Owner", DataType2.STRING);
        Map<String, VariableProperty> values = variables.getPropertyMap();
        values.get("Owner").setValue("O'Brien");

        BaseServer.QualificationResult filter = cache.buildQualification("HR.TICKETS", values,
                "[STATUS] = 'Open' AND ([PRIORITY] > 2 OR NOT [TITLE] LIKE 'Test%') AND [CLOSED_AT] = NULL"
                + " AND [CREATED_AT] >= '2024-01-31 08:00:00' AND [OWNER] = #Owner#");

        assertEquals("\"STATUS\" = 'Open' AND (\"PRIORITY\" > 2 OR (NOT \"TITLE\" LIKE 'Test%')) AND \"CLOSED_AT\" IS NULL"
                + " AND \"CREATED_AT\" >= TO_TIMESTAMP('2024-01-31 08:00:00','YYYY-MM-DD HH24:MI:SS') AND \"OWNER\" = 'O''Brien'",
                filter.serverQualifier);
        assertEquals("(\"STATUS\" = 'Open' AND \"PRIORITY\" > 2) OR \"OWNER\" = 'Ann'",  // AND binds tighter than OR
                cache.buildQualification("HR.TICKETS", values, "[STATUS] = 'Open' AND [PRIORITY] > 2 OR [OWNER] = 'Ann'").serverQualifier);
    }

    @Test
    public void wholeNumberBeyondAnIntegerIsNotCutDown() throws Exception {
        // a NUMBER(19) id read for an expression: refused, not wrapped round to another number
        OracleDataSource oracle = tickets(new Logger());
        assertEquals(7, oracle.createFieldValue("HR.TICKETS", "PRIORITY", new FieldValue(new BigDecimal("7"), Types.INTEGER)).asInteger());
        assertThrows(ArithmeticException.class,
                () -> oracle.createFieldValue("HR.TICKETS", "PRIORITY", new FieldValue(new BigDecimal("12345678901"), Types.INTEGER)));
    }

    @Test
    public void emptyVariableComparesWithNull() throws Exception {
        Logger log = new Logger();
        FormCache cache = new FormCache(tickets(log), log);
        VariableList variables = new VariableList(cache);
        variables.addVariable("Owner", DataType2.STRING);
        variables.getPropertyMap().get("Owner").setValue("");

        BaseServer.QualificationResult filter = cache.buildQualification("HR.TICKETS", variables.getPropertyMap(), "[OWNER] != #Owner#");
        assertEquals("\"OWNER\" IS NOT NULL", filter.serverQualifier);
    }
}
