package app.idmapping;

import app.config.RecordMapper;
import app.convert.BaseServer;
import app.mapping.FieldMapping;
import app.model.FieldValue;
import app.model.RecordEntry;

import java.util.List;

/**
 * @ClassName: KeyBuilder
 * @Description: This class builds keys for any key handling needs
*/
public class KeyBuilder {

    /**
     * Build a key for indexing. This call resolves the key mappings using the key transform factory, marshalls the values
     * and concatenates the String format.
     * @param transformFactory -
     * @param sourceData -
     * @param mappings -
     * @return -
     * @throws Exception
     */
    public static String buildSourceKey(RecordMapper transformFactory, RecordEntry sourceData,
                                        List<FieldMapping> mappings) throws Exception {
        // Keys start with a separator so every field is enclosed by '\0' on both sides. Fields "a"
        // and "b" give "\0a\0b\0", and an empty mapping list gives "\0". hasNullMarker relies on
        // this framing.
        StringBuilder str = new StringBuilder(500);
        str.append('\0');
        for (FieldMapping fm : mappings) {
            str.append(transformFactory.mapEntry(fm, sourceData).toString()).append('\0');
        }
        return str.toString();
    }

    /**
     * Just extract key values
     * @param transformFactory -
     * @param sourceData -
     * @param keyMappings -
     * @param keyDataTypes -
     * @return -
     * @throws Exception -
     */
    public static FieldValue[] extractValues(RecordMapper transformFactory,
                                             RecordEntry sourceData, FieldMapping[] keyMappings,
                                             int[] keyDataTypes) throws Exception {
        FieldValue[] rst = new FieldValue[keyMappings.length];
        for (int i = 0; i < keyMappings.length; i++) {
            // keyDataTypes is read at the same index as keyMappings, so it must be at least as
            // long.
            rst[i] = new FieldValue(transformFactory.mapEntry(keyMappings[i], sourceData),
                                    keyDataTypes[i]);
        }
        return rst;
    }

    /**
     * Create a key from all the fields in the given entry.
     * @param targetData -
     * @return -
     */
    public static String buildTargetKey(RecordEntry targetData) {
        StringBuilder str = new StringBuilder(500);
        str.append('\0');
        for (FieldValue v : targetData.getValues()) {
            str.append(v.toString()).append('\0');
        }
        return str.toString();
    }


    /**
     * Create a key from the columns at the given indexes and ignore nulls.
     * @param server -
     * @param d1 -
     * @param keyValueIndexes -
     * @return -
     */
    public static String buildKeyIgnoringNulls(BaseServer server, RecordEntry d1, Integer[] keyValueIndexes) {
        StringBuilder key = new StringBuilder("\0");
        for (int i = 0; i < keyValueIndexes.length; i++) {
            FieldValue val = d1.getValueAt(keyValueIndexes[i]);
            // A null value is left out but its separator is still added, so field positions stay
            // aligned and a null column shows as an empty field "\0\0".
            if (! server.isNullValue(val.value)) {
                key.append(d1.getValueAt(keyValueIndexes[i]));
            }
            key.append('\0');
        }
        return key.toString();
    }

    /**
     * Create a key from the columns.
     * @param d1 -
     * @param keyFieldNames -
     * @return -
     */
    public static String buildKeyByFields(RecordEntry d1, List<String> keyFieldNames) {
        StringBuilder key = new StringBuilder("\0");
        for (String fld : keyFieldNames) {
            key.append(d1.getValue(fld).toString()).append('\0');
        }
        return key.toString();
    }

    /**
     * Build a key from the values.
     * @param values -
     * @return - 
     */
    public static String buildKeyFromValues(FieldValue[] values) {
        StringBuilder key = new StringBuilder("\0");
        for (int i = 0; i < values.length; i++) {
            key.append(values[i].toString()).append('\0');
        }
        return key.toString();
    }
    
    /**
     * Check if a key is marked as an internally managed null entry.
     * @param key - The key value
     * @param serverNullKeyValue - The server managed null string
     * @return true if null marker is found.
     */
    public static boolean hasNullMarker(String key, String serverNullKeyValue) {
        // Any of three markers counts: a field printed as "null", an empty field (a skipped null
        // or empty text), or a field equal to the server null value, which callers pass already
        // framed in '\0'. A key with no fields, "\0", has none of them.
        return key != null && (key.contains("\0null\0") || key.contains("\0\0") || key.contains(serverNullKeyValue)); 
    }
}
