/*
 * Collects, for each registered field, the distinct values of written source records that the
 * source server does not treat as null, so later mappings can use them as inclusion values. Fields
 * are registered with addField or addFields, and each field's set is created lazily on its first
 * collection or read. collectValues fills the sets from record sets, and getValueSet hands out
 * read-only views.
 */
package app.config;

import app.convert.BaseServer;
import app.mapping.DataMappingDefinition;
import app.mapping.Project2;
import app.mapping.ValueSetInclusionFilter;
import app.model.FieldValue;
import app.model.RecordEntry;
import app.model.RecordSet;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Object to handle filters consisting of set of values per field
 * The sets are filled from source values collected during the execution
 * and then read as inclusion values in filtering
 */
public class ValueSetFilter {
    private final DataMappingDefinition dmd;
    private final Project2 project;
    private final BaseServer sourceServer;
    /**
     * True unless the mapping's inclusion filter excludes entries with null values.
     */
    private final boolean includeEntries;
    private final Map<String, Set<FieldValue>> valueSets;
    /**
     * Initial capacity of each field's HashSet.
     */
    private final int valueSetSize;


    public ValueSetFilter(DataMappingDefinition dmd, int valueSetSize) throws Exception {
        this.project = dmd.getProject();
        this.dmd = dmd;
        this.valueSets = new HashMap<>();
        this.valueSetSize = valueSetSize;
        this.sourceServer = project.getSourceServer();
        this.includeEntries = (dmd.getSourceInclusionFilter().getNullAction() != ValueSetInclusionFilter.NullValueAction.EXCLUDE_ENTRY);
    }

    /**
     * A new field maps to null until its set is needed; an already registered field returns false
     * and keeps the values it has collected.
     */
    public boolean addField(String fieldName) {
        if (!valueSets.containsKey(fieldName)) {
            valueSets.put(fieldName, null);
            return true;
        }
        return false;
    }

    /**
     * Returns true if at least one of the fields was new.
     */
    public boolean addFields(Set<String> fieldNameSet) {
        boolean added = false;
        for(String fldName: fieldNameSet){
            added |= addField(fldName);
        }
        return added;
    }

    /**
     * Returns null for unregistered fields; a registered field gets its set on first use.
     */
    private Set<FieldValue> getOrCreateValueSet(String fieldName){
        if (valueSets.containsKey(fieldName)){
            Set<FieldValue> set = valueSets.get(fieldName);
            if (set == null) {
                set = new HashSet<>(valueSetSize);
                valueSets.put(fieldName, set);
            }
            return set;
        }
        return null;
    }

    /**
     * Only entries marked written contribute, and values the source server treats as null are
     * skipped; repeated values collapse in the set by FieldValue equality.
     */
    public void collectValues(RecordSet values){
        for(String fld : this.valueSets.keySet()){
            Set<FieldValue> valueSet = getOrCreateValueSet(fld);
            // The field is looked up in each record set, so record sets may order their columns
            // differently.
            int index = values.indexOfField(fld);
            for(RecordEntry entry: values.getEntries()){
                FieldValue val = entry.getValueAt(index);
                if (entry.isWritten() && !sourceServer.isNullValue(val.value))
                    valueSet.add(entry.getValueAt(index));
            }
        }
    }

    /**
     * Adds each non-null value of valueSetField from every entry, without the written check that
     * collectValues applies.
     */
    public static void collectValuesMissingOnServer(BaseServer sourceServer, Set<FieldValue> valueSet , RecordSet values, String valueSetField) throws Exception {
        int index = values.indexOfField(valueSetField);
        if (valueSetField == null)
            throw new Exception(String.format("Field %s is not included in the inclusion values result set", valueSetField));

        for(RecordEntry entry: values.getEntries()){
            if (!sourceServer.isNullValue(entry.getValueAt(index).value))
                valueSet.add(entry.getValueAt(index));
        }
    }

    /**
     * The view reflects values collected later; the field must be registered, since an
     * unregistered field has no set to wrap.
     */
    public Set<FieldValue> getValueSet(String field){
        return Collections.unmodifiableSet(getOrCreateValueSet(field)); //Return read only
    }
}
