/*
 * Represents a named form whose string properties are kept locally and whose field definitions are
 * fetched from a BaseServer on first use and then cached. Every field accessor goes through
 * loadFields, so the server is asked at most once per instance once a non-null map comes back;
 * later lookups, filters and maps read that cached map. Properties whose key starts with "H_"
 * count as hidden: getProperty with includeHidden false and describe both leave them out. Sorting
 * compares form names case-insensitively, and toString, along with displayProperty, defers to an
 * optional stringifier callback.
 */
package app.field;

import app.convert.BaseServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;
import javafx.util.Callback;

public class Form2 implements Comparable {

    public static final String LABEL = "Label";
    public static final String OWNER = "Owner";
    /**
     * Keys starting with "H_" are hidden from getProperty(name, false) and from describe.
     */
    public static final String HIDDEN_ID = "H_ID";
    public static final String HIDDEN_SUBCLASS = "H_Subclass";
    private String name = null;
    private String type = null;
    private String detail = null;
    /**
     * When set, this replaces the plain name in toString and therefore in displayProperty.
     */
    private Callback<Form2, String> stringifier = null;
    private Map<String, String> properties = null;
    /**
     * Stays null until the first call that needs fields; loadFields fills it from the server.
     */
    private Map<String, FormField> fields = null;
    private BaseServer server;

    public Form2(BaseServer server, String name, String formType, String detail) {
        this.name = name;
        type = formType;
        this.detail = detail;
        this.server = server;
        properties = new HashMap<>();
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDetail() {
        return detail;
    }

    public void putProperty(String name, String value) {
        properties.put(name, value);
    }

    /**
     * Get a value from the list of properties.
     *
     * @param name          key for the value
     * @param includeHidden true => include hidden key/value pairs otherwise reject them.
     * @return value or null
     */
    public String getProperty(String name, boolean includeHidden) {
        String val = properties.get(name);
        // The hidden check looks only at the key prefix, e.g. getProperty("H_ID", false) gives
        // null while getProperty("H_ID", true) gives the stored value.
        if (!includeHidden && (name != null) && name.startsWith("H_")) {
            return null;
        } else {
            return val;
        }
    }

    /**
     * Unlike getProperty, this returns hidden "H_" entries as well.
     */
    public String getPropertyValue(String name) {
        return properties.get(name);
    }


    public FormField getField(String fieldName) throws Exception {
        // Looks the key up in the map the server returned for this form name; returns null when
        // absent.
        loadFields(server);
        return fields.get(fieldName);
    }

    public boolean hasField(String fieldName) throws Exception {
        loadFields(server);
        return fields.get(fieldName) != null;
    }

    List<String> getFieldNames() throws Exception {
        loadFields(server);
        Iterator<String> iterator = fields.keySet().iterator();
        // Copies the cached keys so callers cannot change the cache; order follows the server
        // map's iteration order.
        List<String> fieldNames = new ArrayList<>(fields.keySet().size());
        while (iterator.hasNext()) {
            fieldNames.add(iterator.next());
        }
        return fieldNames;
    }

    List<String> getFieldIds() throws Exception {
        loadFields(server);
        Iterator<FormField> iterator = fields.values().iterator();
        List<String> fieldIDs = new ArrayList<>(fields.keySet().size());
        // Collects each field's own ID rather than the map key.
        while (iterator.hasNext()) {
            fieldIDs.add(iterator.next().getId());
        }
        return fieldIDs;
    }

    List<String> findFieldNames(String nameFilter, boolean mandatoryOnly, String typeFilter, Set<String> excludeSet, Set<String> includeSet) throws Exception {
        String uFilter = null;
        if (nameFilter != null) {
            uFilter = nameFilter.toUpperCase();
        }
        loadFields(server);
        Iterator<Map.Entry<String, FormField>> iterator = fields.entrySet().iterator();
        List<String> fieldNames = new ArrayList<>(fields.keySet().size());
        while (iterator.hasNext()) {
            FormField f = iterator.next().getValue();
            if (matchesFilter(f, nameFilter, mandatoryOnly, typeFilter, excludeSet, includeSet)) {
                // Adds the field's getName value rather than the map key.
                fieldNames.add(f.getName());
            }
        }
        return fieldNames;
    }

    private Collection<FormField> getFieldValues() throws Exception {
        loadFields(server);
        return fields.values();
    }

    List<FormField> findFields(String nameFilter, boolean mandatoryOnly, String typeFilter, Set<String> excludeSet, Set<String> includeSet) throws Exception {
        loadFields(server);
        Iterator<Map.Entry<String, FormField>> iterator = fields.entrySet().iterator();
        List<FormField> fieldList = new ArrayList<>(fields.keySet().size());
        while (iterator.hasNext()) {
            FormField f = iterator.next().getValue();
            if (matchesFilter(f, nameFilter, mandatoryOnly, typeFilter, excludeSet, includeSet)) {
                fieldList.add(f);
            }
        }
        return fieldList;
    }

    public LinkedHashMap<String, FormField> getFieldsByName(Collection<String> fieldNames) throws Exception {
        LinkedHashMap<String, FormField> map = new LinkedHashMap<>();
        // Names that resolve to no field are skipped silently; the result keeps the order of the
        // given collection.
        for (String fName : fieldNames) {
            FormField fld = getField(fName);
            if (fld != null) {
                map.put(fName, fld);
            }
        }
        return map;
    }

    public LinkedHashMap<String, FormField> getAllFields() throws Exception {
        LinkedHashMap<String, FormField> map = new LinkedHashMap<>();
        for (String fName : getFieldNames()) {
            // Each getField call runs loadFields again, which does nothing once the cache is
            // filled.
            FormField fld = getField(fName);
            if (fld != null) {
                map.put(fName, fld);
            }
        }
        return map;
    }

    public LinkedHashMap<String, FormField> getAllFieldsById() throws Exception {
        LinkedHashMap<String, FormField> map = new LinkedHashMap<>();
        for (String fID : getFieldIds()) {
            // getFieldById scans all fields each time; if two fields share an ID, both lookups
            // find the first match and the map holds a single entry for it.
            FormField fld = getFieldById(fID);
            if (fld != null) {
                map.put(fID, fld);
            }
        }
        return map;
    }

    public List<FormField> getFieldList(List<String> fieldNameList) throws Exception {
        List<FormField> fieldObjList = new ArrayList<>();
        loadFields(server);
        for (String f : fieldNameList) {
            FormField fld = getField(f);
            if (fld != null) {
                fieldObjList.add(fld);
            } else {
                // Unlike getFieldsByName, a missing name aborts the whole call, e.g. "Status not
                // found in Orders".
                throw new Exception(String.format("%s not found in %s", f, name));
            }
        }
        return fieldObjList;
    }

    public List<FormField> getAllFieldList() throws Exception {
        List<FormField> fieldObjList = new ArrayList<>();
        loadFields(server);
        // With every filter null or false, matchesFilter accepts each field, so this returns all
        // cached fields.
        return findFields(null, false, null, null, null);
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setStringifier(Callback stringifier) {
        this.stringifier = stringifier;
    }

    /**
     * standard strcmpi like comparison that is suitable for sorting in ascending order where null strings come first.
     *
     * @param other Form2 to use as comparison
     * @return 1 if this > other; 0 if this == other; -1 if this < other;
     */
    public int compareByName(Form2 other) {
        // A null name on this form sorts first and is checked before the other's name.
        if (name == null) {
            return -1;
        }
        if (other.name == null) {
            return 1;
        }
        return name.compareToIgnoreCase(other.name);
    }

    // fetches the fields from the server on first use and caches them
    private Map<String, FormField> loadFields(BaseServer s) throws Exception {
        // Only the first call with a null cache reaches the server; the passed server is ignored
        // once fields is set.
        if (fields == null) {
            fields = s.getFieldsByForm(name);
        }
        return fields;
    }

    private boolean matchesFilter(FormField f, String nameFilter, boolean mandatoryOnly, String typeFilter, Set<String> excludeSet, Set<String> includeSet) {
        boolean include = true;
        String uNameFilter = null;
        if (nameFilter != null) {
            uNameFilter = nameFilter.toUpperCase();
        }

        // The name filter is a case-insensitive substring test against the name, ID and label, and
        // a hit on any one keeps the field, e.g. "cust" matches ID "CUST_ID".
        if (uNameFilter != null) {
            include = false;
            if ((f.getName() != null) && (f.getName().toUpperCase().contains(uNameFilter))) {
                include = true;
            }
            if ((f.getId() != null) && (f.getId().toUpperCase().contains(uNameFilter))) {
                include = true;
            }
            if ((f.getLabel() != null) && (f.getLabel().toUpperCase().contains(uNameFilter))) {
                include = true;
            }
        }
        // A field with no type label passes the type filter; only a non-null label that differs
        // ignoring case excludes it.
        if (include && ((typeFilter != null) && (f.getTypeLabel() != null) && !f.getTypeLabel().equalsIgnoreCase(typeFilter))) {
            include = false;
        }
        if (include && mandatoryOnly && !f.isMandatory()) {
            include = false;
        }

        // The exclude and include sets compare against field names only, and the include set, when
        // given, keeps just the names it lists.
        if (include && (excludeSet != null) && excludeSet.contains(f.getName())) {
            include = false;
        }
        if (include && (includeSet != null) && !includeSet.contains(f.getName())) {
            include = false;
        }

        return include;
    }

    /**
     * Each property call builds a new snapshot property, so later changes to the form do not reach
     * it.
     */
    public Property nameProperty() {
        return new SimpleStringProperty(name);
    }

    public Property displayProperty() {
        return new SimpleStringProperty(toString());
    }

    public Property detailProperty() {
        return new SimpleStringProperty(detail);
    }

    public Property typeProperty() {
        return new SimpleStringProperty(type);
    }

    public String describe() {
        StringBuilder str = new StringBuilder();
        str.append(String.format("Name: %s%n", name));
        if (type != null && !type.isEmpty()) {
            str.append(String.format("Type: %s%n", type));
        }
        // Hidden "H_" keys are skipped; the rest appear in the property map's iteration order.
        for (String key : properties.keySet()) {
            if (!key.startsWith("H_")) {
                str.append(String.format("%s: %s%n", key, properties.get(key)));
            }
        }
        if ((detail != null) && !detail.isEmpty()) {
            str.append(String.format("Other Properties: %s%n", detail));
        }
        // Drops the last character written by the final %n, so the text does not end on an empty
        // line.
        str.delete(str.length() - 1, str.length());
        return str.toString();
    }

    @Override
    public String toString() {
        if (stringifier == null) {
            return this.name;
        }
        return stringifier.call(this);
    }

    public FormField getFieldById(String ID) throws Exception {
        // Linear search over the cached fields, so cost grows with the field count; returns null
        // when no ID matches.
        for (FormField f : getFieldValues()) {
            if (f.getId().equals(ID)) {
                return f;
            }
        }
        return null;

    }

    public Iterator<FormField> fieldIterator() throws Exception {
        loadFields(server);
        // Iterates the cached map directly rather than a copy.
        return fields.values().iterator();
    }

    @Override
    public int compareTo(Object o) {
        // Casts the argument, so comparing with anything other than a Form2 throws
        // ClassCastException.
        return compareByName((Form2) o);
    }

    /**
     * Callback that decides whether a given form should be kept.
     */
    public interface FieldFilter {

        public boolean matches(Form2 form);
    }
}
