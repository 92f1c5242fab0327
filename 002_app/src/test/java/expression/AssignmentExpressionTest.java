package expression;

import static org.junit.jupiter.api.Assertions.*;

import app.connection.Logger;
import app.mapping.VariableList;
import app.string.function.ImageTagMigrateFunction;
import expression.AssignmentExpression.DataType2;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/**
 * Assignment expressions are parsed, typed and evaluated as RecordMapper does it: resolveDataType against the
 * target's data type, then evaluate. Literals and functions need no server, so the caches are null here.
 */
public class AssignmentExpressionTest {

    private static Value2 evaluate(String text, DataType2 targetType) throws Exception {
        AssignmentExpression expression = new AssignmentExpression(text);
        expression.resolveDataType(null, "Form", targetType);
        return expression.evaluate(null, null, "Form", null, null, targetType);
    }

    @Test
    public void nestedFunctionsEvaluate() throws Exception {
        assertEquals("WORLD", evaluate("UPPER(SUBSTRING('hello world',6,0))", DataType2.STRING).asString());
        assertEquals("**Jane", evaluate("LPAD(TRUNC(PROPER('jANE doe'),4),'*',6)", DataType2.STRING).asString());
        assertEquals("xyzxa", evaluate("LPAD('a','xyz',5)", DataType2.STRING).asString());  // padding cut to the length
        assertEquals("The dog flew into the river", evaluate(
                "VALUE_MATCH_REPLACE('The cat flew over the hill','\"cat\",\"hill\",\"over\"','\"dog\",\"river\",\"into\"')",
                DataType2.STRING).asString());
        assertEquals(3, evaluate("DATEDIFF('2015-07-15 12:00:00','2015-07-19 11:00:00',4)", DataType2.INTEGER).asInteger());
        assertEquals("2015/07/15", evaluate("DATEFORMAT('2015-07-15 12:00:00','yyyy/MM/dd')", DataType2.STRING).asString());
    }

    @Test
    public void defaultValuesEvaluate() throws Exception {
        // a variable compared with a field takes a default value of the field's type (Variable.assignDefault)
        AssignmentExpression parent = new AssignmentExpression("'a'");
        for (DataType2 type : new DataType2[]{DataType2.BOOLEAN, DataType2.ENUM}) {
            assertEquals("", Value3.ofType(parent, type).evaluate(null, null, "Form", null, null, type).asString(), type.name());
        }
    }

    @Test
    public void arithmeticEvaluates() throws Exception {
        assertEquals(10, evaluate("2 * 3 + 4", DataType2.INTEGER).asInteger());
        assertEquals(14, evaluate("2 + 3 * 4", DataType2.INTEGER).asInteger());
        assertEquals(3, evaluate("1 + 5 MOD 3", DataType2.INTEGER).asInteger());
        assertEquals(20, evaluate("( (2 + 3) ) * 4", DataType2.INTEGER).asInteger());
        assertEquals(2.5, evaluate("'10.00 USD' / 4", DataType2.CURRENCY).asDouble());
        assertEquals(3.5, evaluate("7.0 / 2", DataType2.DECIMAL).asDouble());
        assertEquals(2, evaluate("(STRPOS('abcdef','cd') + 10) MOD 5", DataType2.INTEGER).asInteger());
        Value2 later = evaluate("'2015-07-15 12:00:00' + 3600", DataType2.TIMESTAMP);
        assertEquals(DataType2.TIMESTAMP, later.type);
        assertEquals("2015-07-15 13:00:00", later.asString());
    }

    @Test
    public void errorsAreReported() throws Exception {
        Exception count = assertThrows(Exception.class, () -> evaluate("UPPER('a','b')", DataType2.STRING));
        assertTrue(count.getMessage().contains("Incorrect number of parameters. Expected 1, found 2"), count.getMessage());

        // a temporary variable bound with its declared type (DATE) cannot be SUBSTRING's INTEGER start position
        VariableList variables = new VariableList(Logger::new);
        variables.addVariable("!When!", DataType2.DATE);
        AssignmentExpression typed = new AssignmentExpression("SUBSTRING('abcdef',#!When!#,2)");
        typed.bindVars(variables.getPropertyMap());
        Exception type = assertThrows(Exception.class, () -> typed.resolveDataType(null, "Form", DataType2.STRING));
        assertTrue(type.getMessage().contains("Parameter 2 cannot be cast to data type INTEGER"), type.getMessage());

        Exception unknown = assertThrows(Exception.class, () -> new AssignmentExpression("SHOUT('a')"));
        assertTrue(unknown.getMessage().contains("Function or Keyword expected"), unknown.getMessage());
        Exception open = assertThrows(Exception.class, () -> new AssignmentExpression("UPPER('abc'"));
        assertTrue(open.getMessage().contains("Expected ')' not found"), open.getMessage());
    }

    @Test
    public void imageTagCutOffAtTheEndOfTheTextEnds() throws Exception {
        // HTML that ends inside an <img> tag (no closing '>') is migrated, not looped over forever
        String out = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> new ImageTagMigrateFunction().replaceImageTags("<p>see</p><img alt=x", null, null, new String[0], new String[0]));
        assertEquals("<p>see</p><img alt=\"x\">", out);
    }
}
