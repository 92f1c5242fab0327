/*
 * Holds the field mappings for one source-to-target form pair, keyed by target field or variable
 * name, and sends ADD, UPDATE, REMOVE and REMOVEALL change events to its observers. Mappings come
 * in through addMapping, autoMapFields or fromXml. They leave through removeMapping, clearMappings
 * or a variable-removal event received in update. Every change calls setChanged, which also raises
 * a local modified flag. That flag outlives the flag notifyObservers clears, so isModified stays
 * true until clearModified or fromXml resets it. toXml reads the form names from the attached
 * DataMappingDefinition, so setFormDefinition must be called before saving.
 */
package app.mapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.connection.LogEntry;
import app.connection.Logger;
import app.field.Form2;
import app.field.FormField;
import app.mapping.VariableList.Variable;

/**
 * Acts both as an Observable for its own mapping changes and as an Observer, so it can be
 * registered on anything that publishes ChangeEvents about Variables and drop the matching mapping
 * when one is removed.
 */
public class FieldMappingsDefinition extends Observable implements Configurable, Observer {

    private final Project2 project;
    /**
     * Keyed by each mapping's targetField, so at most one mapping exists per target; clearMappings
     * and fromXml replace the map instance rather than clearing it.
     */
    private ObservableMap<String, FieldMapping> mappings;
    private String sourceForm = null;
    private String targetForm = null;
    /**
     * Local modified flag kept apart from Observable's own changed state, which notifyObservers
     * resets after each event it sends.
     */
    private boolean changed;
    /**
     * Supplies the form names used by toXml and the order and identifier used by
     * collectInvalidReferences; null until setFormDefinition is called.
     */
    private DataMappingDefinition formDefinition = null;

    public FieldMappingsDefinition(Project2 proj) {
        project = proj;
        mappings = FXCollections.observableHashMap();
    }

    public FieldMappingsDefinition(Project2 proj, String sourceFormName, String targetFormName) {
        project = proj;
        sourceForm = sourceFormName;
        targetForm = targetFormName;
        mappings = FXCollections.observableHashMap();
    }

    public String getSourceForm() {
        return sourceForm;
    }

    public String getTargetForm() {
        return targetForm;
    }

    public DataMappingDefinition getFormDefinition() {
        return formDefinition;
    }

    /**
     * Each call wraps the current value in a new, unbound property, so edits made to the returned
     * property never reach targetForm.
     */
    public Property getTargetFormProperty() {
        return new SimpleStringProperty(targetForm);
    }

    public Property getSourceFormProperty() {
        return new SimpleStringProperty(sourceForm);
    }

    public Iterator<String> iterateTargetFields() {
        return mappings.keySet().iterator();
    }

    public FieldMapping getMapping(String targetField) {
        return mappings.get(targetField);
    }

    public boolean hasMapping(String targetField) {
        return mappings.containsKey(targetField);
    }

    public int getMappingCount() {
        return mappings.size();
    }

    /**
     * An empty string is stored as null, so "" and null both mean no source form; s itself must
     * not be null because isEmpty is called on it. Logging and setChanged happen only on an actual
     * change, and no observer is notified here.
     */
    public void setSourceForm(String s) {
        if (s.isEmpty()) {
            s = null;
        }
        if (!(sourceForm == null ? s == null : sourceForm.equals(s))) {
            sourceForm = s;
            project.getLogger().logFormat(Logger.Level.DETAIL, "Source Form=%s", sourceForm);
            setChanged();
        }
    }

    /**
     * The assertions run only when the JVM has assertions enabled, and they require the definition
     * to name the same source and target forms already held here.
     */
    public void setFormDefinition(DataMappingDefinition d) {
        assert java.util.Objects.equals(d.getSourceForm(), sourceForm);
        assert java.util.Objects.equals(d.getTargetForm(), targetForm);
        formDefinition = d;
    }

    public void setTargetForm(String t) {
        if (t.isEmpty()) {
            t = null;
        }
        if (!(targetForm == null ? t == null : targetForm.equals(t))) {
            targetForm = t;
            project.getLogger().logFormat(Logger.Level.DETAIL, "Target Form=%s", targetForm);
            setChanged();
        }
    }

    public void addMapping(FieldMapping newMapping) {
        // put returns the mapping previously stored for the same target field, which decides
        // between the UPDATE and ADD events below.
        FieldMapping oldMapping = mappings.put(newMapping.targetField, newMapping);
        setChanged();
        // describe() is called only for the log text; any exception from it or from the logger is
        // ignored so the event is still sent.
        try {
            project.getLogger().logFormat(Logger.Level.DETAIL, "Add Mapping [%s->%s]", newMapping.targetField, newMapping.describe());
        } catch (Exception e) {
        }
        if (oldMapping == null) {
            notifyObservers(new ChangeEvent(newMapping, ChangeEvent.ChangeType.ADD));
        } else {
            notifyObservers(new ChangeEvent(newMapping, ChangeEvent.ChangeType.UPDATE));
        }
    }

    public void removeMapping(String targetField) {
        // Nothing happens, and no event is sent, when no mapping exists for targetField.
        FieldMapping removedMapping = mappings.remove(targetField);
        if (removedMapping != null) {
            setChanged();
            // The mapping is marked broken before observers hear of the removal, so anything still
            // holding it shows its broken state; its own observers are cleared only after the
            // event has gone out.
            removedMapping.markBroken();
            notifyObservers(new ChangeEvent(removedMapping, ChangeEvent.ChangeType.REMOVE));
            removedMapping.clearObservers();
        }
    }

    /**
     * Read-only view of the current map instance; after clearMappings or fromXml swaps in a new
     * map, a view taken earlier keeps showing the old one.
     */
    public ObservableMap<String, FieldMapping> getUnmodifiableMappings() {
        return FXCollections.unmodifiableObservableMap(mappings);
    }

    /**
     * Snapshot copy of the values, so later additions or removals do not show up in the returned
     * list.
     */
    public ObservableList<FieldMapping> getMappingList() {
        return FXCollections.observableArrayList(mappings.values());
    }

    public List<String> getTargetFieldNames() {
        List<String> l = new ArrayList<>(mappings.size());
        for (FieldMapping m : mappings.values()) {
            l.add(m.getTargetField());
        }
        return l;
    }

    public void clearMappings() {
        // Unlike removeMapping, this swaps in a new empty map and sends one REMOVEALL event with
        // this definition as its source instead of one REMOVE per mapping.
        mappings = FXCollections.observableHashMap();
        setChanged();
        notifyObservers(new ChangeEvent(this, ChangeEvent.ChangeType.REMOVEALL));
    }

    /**
     * Returns the map's live key set rather than a copy; the null branch is reached only if
     * mappings is null, which neither constructor leaves it.
     */
    public Set<String> getTargetFieldKeys() {
        if (mappings != null) {
            return mappings.keySet();
        } else {
            return null;
        }
    }

    /**
     * Collects the targetField of each mapping whose target type is FIELD; getVariableSourceNames
     * does the same for VARIABLE targets.
     */
    public Set<String> getFieldSourceNames() {
        Set<String> s = new HashSet<>();
        if (mappings == null) {
            return null;
        } else {
            for (FieldMapping m : mappings.values()) {
                if (m.getTargetType() == FieldMapping.TargetType.FIELD) {
                    s.add(m.getTargetField());
                }
            }
        }
        return s;
    }

    public Set<String> getVariableSourceNames() {
        Set<String> s = new HashSet<>();
        if (mappings == null) {
            return null;
        } else {
            for (FieldMapping m : mappings.values()) {
                if (m.getTargetType() == FieldMapping.TargetType.VARIABLE) {
                    s.add(m.getTargetField());
                }
            }
        }
        return s;
    }

    /**
     * Find any mappings that reference this mapping and remove the references
     *
     * @param invalidList Return list of fields that referenced this mapping
     * @param withRemove When true clears the invalid references
     */
    public void collectInvalidReferences(List<String> invalidList, DataMappingDefinition updatedDMD, boolean withRemove) {
        // Find any definitions that will break references to this definition
        for (FieldMapping f : mappings.values()) {
            if (f instanceof ReferenceMapping) {
                ReferenceMapping fr = (ReferenceMapping) f;
                // When a specific definition is being updated and it is not this one, every
                // reference mapping here is skipped, so nothing is reported for this definition.
                if (updatedDMD != null && updatedDMD != this.getFormDefinition()) {
                    continue;
                }
                // A reference is reported only when it has a key mapping and either that
                // definition's key type is None or this definition's order is not greater than the
                // referenced one's. For example, with this order 3 and a keyed reference of order
                // 1 it is skipped, while this order 1 and reference order 3 is reported.
                if (fr.getKeyMapping() == null || 
                        (fr.getKeyMapping().getKeyMapping().getKeyType() != KeyMapping.KeyType.None &&
                        this.getFormDefinition().getOrder() > fr.getKeyMapping().getOrder())) {
                    continue;
                }
                invalidList.add(String.format("%s: Reference Field Mapping: [%s]",
                        this.getFormDefinition().getIdentifier(), fr.getTargetField()));
                if (withRemove) {
                    // Clearing the key mapping is best effort: any exception is ignored, but the
                    // entry has already been added to invalidList.
                    try {
                        fr.setKeyMapping((DataMappingDefinition) null);
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    @Override
    public Element toXml(Document doc, Element parent) {
        Element fmd = doc.createElement("FieldMappingsDefinition");
        parent.appendChild(fmd);
        // Form names come from formDefinition, not from the sourceForm and targetForm fields, so
        // formDefinition must be set before saving; a null name leaves its element out.
        if (this.getFormDefinition().getTargetForm() != null) {
            Element tgtForm = doc.createElement("TargetForm");
            tgtForm.appendChild(doc.createTextNode(this.getFormDefinition().getTargetForm()));
            fmd.appendChild(tgtForm);
        }
        if (this.getFormDefinition().getSourceForm() != null) {
            Element sourceFormElement = doc.createElement("SourceForm");
            sourceFormElement.appendChild(doc.createTextNode(this.getFormDefinition().getSourceForm()));
            fmd.appendChild(sourceFormElement);
        }
        if (mappings != null) {
            // Mappings are written in the hash map's iteration order, which is unspecified, so
            // element order may differ between saves of the same data.
            Iterator<String> i = mappings.keySet().iterator();
            while (i.hasNext()) {
                FieldMapping fm = mappings.get(i.next());
                fm.toXml(doc, fmd);
            }
        }
        return fmd;
    }

    @Override
    public void fromXml(Document doc, Element root) {
        // Loading starts from an empty map, and the previous mappings are dropped without REMOVE
        // events.
        mappings = FXCollections.observableHashMap();

        // Form names are seeded from the attached definition; any non-empty SourceForm or
        // TargetForm element then overrides them through the setters, which log only when the
        // value differs.
        if (formDefinition != null) {
            sourceForm = formDefinition.getSourceForm();
            targetForm = formDefinition.getTargetForm();
        } else {
            sourceForm = null;
            targetForm = null;
        }

        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            String textContent = nl.item(i).getTextContent();
            if (nl.item(i).getNodeName().equals("SourceForm")) {
                if (textContent != null && !textContent.isEmpty()) {
                    this.setSourceForm(textContent);
                }
            } else if (nl.item(i).getNodeName().equals("TargetForm")) {
                if (textContent != null && !textContent.isEmpty()) {
                    this.setTargetForm(textContent);
                }
            } else if (nl.item(i).getNodeName().equals("FieldMapping")
                    && nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) nl.item(i);
                // typeFromLabel turns the Type attribute into a mapping type, and create builds an
                // empty mapping of that type or returns null, in which case the element is
                // skipped.
                FieldMapping.MappingType mapType = FieldMapping.typeFromLabel(e.getAttribute("Type"));

                FieldMapping fm = FieldMapping.create(project, this, mapType);
                if (fm != null) {
                    fm.fromXml(doc, e);
                    // Mappings that load without a target field are dropped. The rest go through
                    // addMapping, so observers receive an ADD event for each, or an UPDATE when a
                    // later element reuses a target field.
                    if (fm.targetField != null) {
                        this.addMapping(fm);
                    }
                }
            }
        }
        // Both flags on this definition are reset last, so the load itself does not count as a
        // change here; the mappings' own modified flags are not cleared by this step.
        clearChanged();
        changed = false;
    }

    @Override
    public boolean validate(List<LogEntry> errorList, String source) {
        int ec = errorList.size();
        // Mappings are checked only when a target form is set. Every mapping is validated even
        // after earlier ones fail, and the result is false when this call added any entry to
        // errorList.
        if (targetForm != null) {
            Iterator<String> i = mappings.keySet().iterator();
            while (i.hasNext()) {
                mappings.get(i.next()).validate(errorList, source);
            }
            if (errorList.size() > ec) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void clearModified() {
        // Resets this definition's flags and then each mapping's, so isModified returns false
        // until the next change.
        clearChanged();
        changed = false;
        for (FieldMapping o : mappings.values()) {
            o.clearModified();
        }
        changed = false;
    }

    @Override
    public String describe() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Overridden so every change also sets the local changed flag, which survives the reset
     * notifyObservers performs on Observable's own flag.
     */
    @Override
    public void setChanged() {
        super.setChanged();
        changed = true;
    }

    /**
     * True when this definition changed since the last clearModified or fromXml, or when any
     * mapping reports itself modified.
     */
    @Override
    public boolean isModified() {
        if (changed) {
            return true;
        }
        if (mappings != null) {
            for (FieldMapping m : mappings.values()) {
                if (m.isModified()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Union of the field names each mapping reads, with duplicates removed by the set.
     */
    public Set<String> getRequiredSourceFields() {
        Set<String> mappedFields = new HashSet<>();
        for (FieldMapping f : mappings.values()) {
            mappedFields.addAll(f.getFieldNames());
        }
        return mappedFields;
    }

    public Set<String> getMappedTargetFields() {
        Set<String> mappedFields = new HashSet<>();
        for (FieldMapping f : mappings.values()) {
            mappedFields.add(f.targetField);
        }
        return mappedFields;
    }

    /**
     *
     * @param matchType
     * @param canOverwrite automatch can cause existing mappings to be replaced
     * @param includeSystemFields
     * @return count of mappings added
     * @throws java.lang.Exception
     */
    public int autoMapFields(int matchType, boolean canOverwrite, boolean includeSystemFields) throws Exception {
        // Names in exclude are passed to the target field lookup. They are the already-mapped
        // targets when overwriting is off, and the target server's system fields when those are
        // not wanted.
        Set<String> exclude = new HashSet<>();
        if (!canOverwrite) {
            // Remove existing fields mapped
            exclude.addAll(mappings.keySet());
        }
        if (!includeSystemFields) {
            // Remove system fields from list of possible auto-maps
            exclude.addAll(project.getTargetCache().getServer().getSystemFields(targetForm));
        }
        // Get a list of fields from target form that we can exclude/check if we can edit them
        List<FormField> targetFieldList = project.getTargetCache().findFieldList(targetForm, null, null, false, exclude, null);
        // Get a list of fields from source form that we can map to
        List<FormField> sourceFieldList = project.getSourceCache().findFieldList(sourceForm, null, null, false, null, null);
        int addedCount = 0;
        if (targetFieldList != null && sourceFieldList != null) {
            for (FormField tgtFld : targetFieldList) {
                // Read-only target fields are never mapped, even when a source field matches.
                if (!project.getTargetServer().isReadOnly(tgtFld)) {
                    FormField srcMatch = null;
                    // Check for match on target field
                    for (FormField srcFld : sourceFieldList) {
                        // A matchType of 2 compares field ids; any other value compares names. For
                        // example, a target field Status against source fields Name and Status
                        // maps to the source Status under name matching, and the first match ends
                        // the search.
                        switch (matchType) {
                            case 2:
                                // Compare field Ids
                                srcMatch = srcFld.getId().equals(tgtFld.getId())
                                        ? srcFld : null;
                                break;
                            default:
                                // Compare field names (default)
                                srcMatch = srcFld.getName().equals(tgtFld.getName())
                                        ? srcFld : null;
                                break;
                        }
                        if (srcMatch != null) {
                            // Match found, add mapping
                            SimpleMapping newMapping = new SimpleMapping(project, this);
                            newMapping.setTarget(tgtFld.getName(), FieldMapping.TargetType.FIELD);
                            newMapping.setSourceField(srcMatch.getName());
                            // With canOverwrite true, an existing mapping for this target is
                            // replaced and sent as an UPDATE, and it still counts towards the
                            // returned total.
                            addMapping(newMapping);
                            // Increment count of added mappings
                            addedCount++;
                            // We found a match, no need to search for more
                            break;
                        }
                    }
                }
            }
        }
        return addedCount;
    }

    /**
     * True when fm matches, by identityEquals, the reference field of any reference mapping in
     * this definition.
     */
    public boolean isReferenceConflict(FieldMapping fm) {
        for (FieldMapping f : getMappingList()) {
            if (f instanceof ReferenceMapping) {
                ReferenceMapping rf = (ReferenceMapping) f;
                if (fm.identityEquals(rf.getReferenceField())) {
                    return true;
                }
            }
        }
        return false;
    }

    protected List<String> getReferencingTargets(DataMappingDefinition d) {
        List<String> list = new ArrayList<>();
        for (FieldMapping f : getMappingList()) {
            // Reference mappings are picked by their type field and then cast. Only those whose
            // key mapping is the very instance d and that have a reference field add that field's
            // target name.
            if (f.type == FieldMapping.MappingType.Reference) {
                ReferenceMapping refMapping = (ReferenceMapping) f;
                if (refMapping.getKeyMapping() == d && refMapping.getReferenceField() != null) {
                    list.add(refMapping.getReferenceField().targetField);
                }
            }
        }
        return list;
    }

    /**
     * Find and return all the field mappings that have a target field not in the
     * current list of available fields
     * @return The list of identified field mappings
     */
    public List<FieldMapping> getMissingTargetMappings() throws Exception {
        List<FieldMapping> list = new ArrayList<>();
        Form2 tgtFrm = project.getTargetCache().getForm(targetForm);
        // If the target form is not in the cache, every mapping is returned as missing. Otherwise
        // only FIELD mappings whose key is not a field on the form are returned, so variable
        // mappings are not reported in that case.
        if (tgtFrm != null) {
            for (Map.Entry<String, FieldMapping> e : mappings.entrySet()) {
                if (e.getValue().getTargetType() == FieldMapping.TargetType.FIELD && !tgtFrm.hasField(e.getKey())) {
                    list.add(e.getValue());
                }
            }
        } else {
            list.addAll(mappings.values());
        }
        return list;
    }

    /**
     * Starts from the cached target field names, removes each name that already has a mapping, and
     * optionally removes system fields; the list returned by getFieldNames is modified in place.
     */
    public List<String> getAvailableTargetFields(boolean excludeSystemFields) {
        try {
            List<String> l = project.getTargetCache().getFieldNames(targetForm);
            if (l != null) {
                Iterator<String> i = l.iterator();
                while (i.hasNext()) {
                    if (hasMapping(i.next())) {
                        i.remove();
                    }
                }
                if (excludeSystemFields) {
                    Set<String> systemFields = project.getTargetServer().getSystemFields(targetForm);
                    for (String fieldName : systemFields) {
                        l.remove(fieldName);
                    }
                }
                return l;
            }
        } catch (Exception e) {
        }
        // A null name list or any lookup failure yields the shared immutable empty list, so
        // callers must not add to the result.
        return Collections.EMPTY_LIST;
    }

    public List<String> getUnmatchedSourceFields() {
        try {
            List<FormField> targetList = project.getTargetCache().findFieldList(targetForm, null, null, false, null, null);
            // Source fields left over after excluding those matched by the target form's field
            // list are returned by name; lookup failures and an empty remainder both give the
            // immutable empty list.
            List<FormField> remainingList = project.getSourceCache().excludeFields(sourceForm, targetList);
            if (!remainingList.isEmpty()) {
                List<String> l = new ArrayList<>();
                for (FormField f : remainingList) {
                    l.add(f.getName());
                }
                return l;
            }
        } catch (Exception e) {
        }
        return Collections.EMPTY_LIST;
    }

    /**
     * Modified the target field for all mapping definitions in this field mapping
     * definition. This is used to keep the references current when the target 
     * field name is changed.
     * @param oldID
     * @param newID
     * @return count of replacements made
     */
    public int replaceTargetField(String oldID, String newID) {
        // renameVariable is asked to rename oldID to newID in every mapping, and the counts it
        // returns are summed.
        int replaceCount = 0;
        Map.Entry<String, FieldMapping> updateEntry = null;
        for (Map.Entry<String, FieldMapping> e : mappings.entrySet()) {
            replaceCount += e.getValue().renameVariable(oldID, newID);
            // A mapping whose targetField no longer equals its key is recorded here and re-keyed
            // after the loop, so the map is not changed while its entry set is being iterated; the
            // entry recorded last is the one moved.
            if (replaceCount > 0 && !e.getKey().equals(e.getValue().targetField)) {
                updateEntry = e;
            }
        }
        if (updateEntry != null) {
            mappings.remove(updateEntry.getKey());
            mappings.put(updateEntry.getValue().targetField, updateEntry.getValue());
        }
        return replaceCount;
    }

    /**
     * Run all warning checks on the mappings.
     * @param source Prefix to label the log entry with when a warning is found.
     * @param warnings List of warnings messages for any detected issues
     * @return True when any warning messages are added, false otherwise
     */
    public boolean collectWarnings(String source, List<LogEntry> warnings) {
        int count = warnings.size();
        // Only reference mappings are checked, each adding any key-mapping warnings it finds to
        // the list.
        mappings.values().stream().filter((mapping) -> (mapping.type == FieldMapping.MappingType.Reference)).forEach((mapping) -> {
            ((ReferenceMapping)mapping).validateKeyMapping(source, warnings);
        });
        return warnings.size() > count;
    }

    @Override
    public void update(Observable o, Object arg) {
        if (arg instanceof ChangeEvent) {
            ChangeEvent evt = (ChangeEvent) arg;
            // A removed Variable takes the mapping that targets its name with it; removeMapping
            // ignores names with no mapping, and every other event is ignored.
            if (evt.getType() == ChangeEvent.ChangeType.REMOVE
                    && evt.getSource() instanceof Variable) {
                // Variable removed update mappings
                removeMapping(((Variable) evt.getSource()).getName());
            }
        }
    }
}
