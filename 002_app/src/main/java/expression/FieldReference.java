/*
 * Parses a bracketed field reference such as [Name] from the parent's text and keeps the field
 * name with doubled closing brackets reduced to one. resolveDataType looks the field's type up in
 * the form cache and stores it, and getDataType throws until that has run. evaluate reads the
 * field's raw value from the source entry and has the field cache turn it into a typed value.
 */
package expression;

import app.field.FormCache;
import app.model.RecordEntry;
import expression.AssignmentExpression.DataType2;

import java.util.Set;

public class FieldReference extends Expression implements Expression2 {

    private String fieldName;
    DataType2 resultType = null;

    /**
     * Parse a [<field name>] expression Form name in inherited from Parent
     * Expressions
     *
     * @param parent - parent expression
     * @throws Exception
     */
    public FieldReference(Expression parent) throws Exception {
        super(parent);

        this.chars = parent.chars;
        this.length = parent.length;
        this.offset = parent.offset;

        // The whole span must begin with '['; anything else is reported as a missing field at its
        // one-based position.
        if (chars[offset] == '[') {
            // Find closing []
            int delimEnd = skipDelimited(offset);
            // The closing bracket must be the span's last character: for "[A]x" the bracket sits
            // at offset+2 but lastIndex is offset+3, so the error points at delimEnd+2, the
            // one-based position of 'x'.
            if (delimEnd != this.lastIndex()) {
                throw new Exception(String.format("Unexpected characters found. [position %d]%n%s",
                        delimEnd + 2, this.errorContext(delimEnd + 2)));
            } else {
                // Set Start and End of Qualifying String
                advance(1);
                shorten(1);
                // With both brackets trimmed, "[a]]b]" yields the name "a]b".
                fieldName = String.copyValueOf(chars, offset, length).replace("]]", "]");
            }

        } else {
            throw new Exception(String.format("Field expected. [position %d]%n%s",
                    offset + 1, this.errorContext(offset + 1)));
        }
    }

    @Override
    public String toString() {
        // Doubles every ']' again so the printed text parses back to the same name.
        return String.format("[%s]", fieldName.replace("]", "]]"));
    }

    public String getFieldName() {
        return fieldName;
    }

    @Override
    public DataType2 getDataType() throws Exception {
        if (resultType == null) {
            throw new Exception("Unknown Assignment Data Type");
        } else {
            return resultType;
        }

    }

    @Override
    public Value2 evaluate(FormCache fieldCache, FormCache variableCache,
            String form, RecordEntry sourceEntry, RecordEntry targetEntry, DataType2 targetDataType) throws Exception {

        return (fieldCache.createFieldValue(form, fieldName, sourceEntry.getValue(fieldName)));
    }

    @Override
    public DataType2 resolveDataType(FormCache cache, String form, DataType2 targetDataType) throws Exception {
        resultType = cache.getFieldDataType(form, fieldName);
        return resultType;
    }

    @Override
    public void collectNames(Set<String> set) {
        if (!set.contains(fieldName)) {
            set.add(fieldName);
        }
    }

    /**
     * A field reference never counts as a replaced identifier.
     */
    @Override
    public int replaceIdentifier(String oldIdentifier, String newidentifier) {
        return 0;
    }
}
