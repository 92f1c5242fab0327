/*
 * Maps one source field's values to target values through a table of ValueMapping entries keyed by
 * source value. A no-match action and an optional default handle values that are not in the table.
 * Setters and table edits call setChanged, so the inherited modified state tracks edits, while
 * toXml and fromXml carry the mapping to and from XML and hand each table entry to ValueMapping.
 * validate reports configuration warnings into a LogEntry list. checkAgainstProject resolves the
 * source and target through the project caches and, when both fields exist, checks every value
 * mapping with validateValueMappings.
 */
package app.mapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.connection.LogEntry;
import app.connection.Logger;
import app.field.FormField;
import app.mapping.VariableList.Variable;

public class ValueFieldMapping extends FieldMapping implements Configurable {

    /**
     * Name of the one source field this mapping reads; null until set.
     */
    private String sourceField = null;

    public enum NoMatchAction {

        Set_Null,
        Skip_Record,
        Log_Error,
        Set_Default,
        Use_Source
    };
    /**
     * Starts as Set_Null. The enum names use underscores; getNoMatchActionLabel shows and stores
     * them with spaces, and parseNoMatchAction reads them back.
     */
    private NoMatchAction noMatchAction = NoMatchAction.Set_Null;
    private String defaultValue;

    /**
     * Keyed by each entry's source value, so adding an entry with an existing source value
     * replaces the old one.
     */
    private Map<String, ValueMapping> valueMappings;

    public ValueFieldMapping(Project2 project, FieldMappingsDefinition mappingsDefinition) {
        type = MappingType.Value;
        this.project = project;
        fieldDef = mappingsDefinition;
        valueMappings = new HashMap<>();
    }

    /**
     * project and fieldDef stay unassigned in this constructor, and the given map becomes the
     * table itself. No-match text that cannot be parsed falls back to Set_Null.
     */
    public ValueFieldMapping(String targetField, TargetType targetType, String srcFld, 
            String def, String strNoMatchAct, Map<String, ValueMapping> mappings) {
        type = MappingType.Value;
        sourceField = srcFld;
        this.targetField = targetField;
        this.targetType = targetType;
        this.defaultValue = def;
        this.valueMappings = mappings;
        try {
            parseNoMatchAction(strNoMatchAct);
        } catch(Exception ex) {
            noMatchAction = NoMatchAction.Set_Null;
        }
    }

    @Override
    public Set<String> getFieldNames() {
        Set<String> fieldNames = new HashSet<>();
        // Returns a set of at most one name: the source field, or an empty set when none is set.
        if (sourceField != null && !fieldNames.contains(sourceField)) {
            fieldNames.add(sourceField);
        }
        return fieldNames;
    }

    @Override
    public String getDetails(String sourceFormName, String targetFormName) {
        String sourceFieldDescription;
        // Details need both a source field and at least one value mapping; otherwise a fixed
        // placeholder is returned.
        if (sourceField == null || valueMappings.isEmpty()) {
            return "Incomplete Mapping";
        }
        try {
            sourceFieldDescription = project.getSourceCache().getFieldDescription(sourceFormName, sourceField);
        } catch (Exception e) {
            sourceFieldDescription = "#Error Obtaining Source Information#";
        }
        StringBuilder s = new StringBuilder();
        s.append(String.format("SOURCE #FIELD#: %s%n", sourceFieldDescription));
        s.append(String.format("ON NO MATCH: %s%n", getNoMatchActionLabel()));
        // The default line is shown only when the no-match action actually uses the default.
        if (noMatchAction == NoMatchAction.Set_Default && defaultValue != null) {
            s.append(String.format("DEFAULT: %s%n", defaultValue));
        }
        s.append("VALUE MAPPINGS\n('Source' -> 'Target'):\n");
        String[] sourceVals = valueMappings.keySet().toArray(new String[0]);
        // At most ten value mappings are listed, in the hash map's key order, so with 25 entries
        // an arbitrary 10 of them appear.
        for (int i = 0; i < 10 && i < sourceVals.length; i++) {
            s.append(valueMappings.get(sourceVals[i]).describe());
            s.append("\n");
        }
        return s.toString();
    }

    @Override
    public String describe() {
        if (this.broken) {
            return this.brokenLabel;
        }
        if (sourceField == null || valueMappings.isEmpty()) {
            return "--INCOMPLETE--";
        }
        return String.format("%s [%d mapped values]", sourceField, valueMappings.size());

    }

    @Override
    public String getSummary(String sourceFormName, String targetFormName) throws Exception {
        if (this.broken) {
            return this.brokenLabel;
        }
        if (sourceField == null || valueMappings.isEmpty())
            return "--INCOMPLETE--";
        // The plural suffix follows the count: 1 gives "1 mapped value" and 3 gives "3 mapped
        // values".
        return String.format("%s [%d mapped value%s]", project.getSourceFieldName(sourceFormName, sourceField), 
                valueMappings.size(), valueMappings.size() == 1 ? "" : "s");
    }

    /**
     * Add a value mapping
     *
     * @param m
     * @return true if this is a new mapping, false if an existing mapping was replaced
     */
    public boolean addValueMapping(ValueMapping m) {
        // Marks the mapping changed even when the new entry replaces an identical one; the entry
        // is filed under its source value.
        setChanged();
        return (valueMappings.put(m.getSourceValue(), m) == null);
    }

    /**
     * Remove a value mapping
     *
     * @param sourceVal
     * @return true if the value mapping was removed, false if there was no match
     */
    public boolean removeValueMapping(String sourceVal) {
        // setChanged runs before the removal, so the mapping counts as modified even when
        // sourceVal had no entry.
        setChanged();
        return valueMappings.remove(sourceVal) != null;
    }

    /**
     * Returns the live table rather than a copy, and changes made through it do not call
     * setChanged.
     */
    public Map<String, ValueMapping> getValueMappings() {
        return valueMappings;
    }

    public void clearValueMappings() {
        setChanged();
        valueMappings.clear();
    }

    public NoMatchAction getNoMatchAction() {
        return noMatchAction;
    }

    public String getSourceField() {
        return sourceField;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Replaces underscores with spaces, so Skip_Record becomes "Skip Record"; this is also the
     * text written to XML.
     */
    public String getNoMatchActionLabel() {
        return noMatchAction.toString().replace("_", " ");
    }

    public void setDefaultValue(String defVal) {
        // setChanged runs only when the value really differs, using a null-safe comparison, and
        // the new value is stored either way; the source field and no-match action setters follow
        // the same pattern.
        if (!(defaultValue == null ? defVal == null : defaultValue.equals(defVal))) {
            setChanged();
        }
        defaultValue = defVal;
    }

    public void setSourceField(String srcFld) {
        if (!(sourceField == null ? srcFld == null : sourceField.equals(srcFld))) {
            setChanged();
        }
        sourceField = srcFld;
    }

    public void setNoMatchAction(NoMatchAction action) {
        if (!(noMatchAction == null ? action == null : noMatchAction.equals(action))) {
            setChanged();
        }
        noMatchAction = action;
    }

    /**
     * Null or empty text sets Set_Null directly without marking a change. Otherwise spaces become
     * underscores, so "Set Default" parses to Set_Default, and unknown text makes valueOf throw
     * IllegalArgumentException.
     */
    public final void parseNoMatchAction(String text) throws IllegalArgumentException {
        if (text == null || text.isEmpty()) {
            noMatchAction = NoMatchAction.Set_Null;
        } else {
            setNoMatchAction(NoMatchAction.valueOf(text.replace(" ", "_")));
        }
    }

    public static List<String> getNoMatchActionNames() {
        List<String> names = new ArrayList<>();
        NoMatchAction[] values = NoMatchAction.values();
        for (NoMatchAction value : values) {
            names.add(value.name().replace("_", " "));
        }
        return names;
    }

    @Override
    public Element toXml(Document doc, Element parent) {
        Element fm = super.toXml(doc, parent);
        // The Type attribute records the mapping kind, which FieldMappingsDefinition.fromXml turns
        // back into a type to create the right mapping when loading.
        fm.setAttribute("Type", FieldMapping.getTypeLabel(MappingType.Value));
        if (sourceField != null) {
            Element srcField = doc.createElement("SourceField");
            srcField.appendChild(doc.createTextNode(sourceField));
            fm.appendChild(srcField);
        }
        if (defaultValue != null) {
            Element defValue = doc.createElement("DefaultValue");
            defValue.appendChild(doc.createTextNode(defaultValue));
            fm.appendChild(defValue);
        }
        // NoMatchAction is always written as its spaced label, while SourceField and DefaultValue
        // are written only when set.
        Element noMatchActionElement = doc.createElement("NoMatchAction");
        noMatchActionElement.appendChild(doc.createTextNode(getNoMatchActionLabel()));
        fm.appendChild(noMatchActionElement);
        // ValueMapping.toXml serializes each table entry, which is appended under this mapping's
        // element in unspecified hash order.
        String[] sourceVals = valueMappings.keySet().toArray(new String[0]);
        for (String src : sourceVals) {
            ValueMapping vm = valueMappings.get(src);
            fm.appendChild(vm.toXml(doc, fm));
        }
        return fm;
    }

    @Override
    public void fromXml(Document doc, Element root) {
        // Child elements are matched by name ignoring case. Empty text clears the source field or
        // default value through their setters, which mark the mapping changed when the value
        // differs.
        super.fromXml(doc, root);
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            String textContent = nl.item(i).getTextContent();
            Node node = nl.item(i);
            if (node.getNodeName().equalsIgnoreCase("SourceField")) {
                if (!textContent.isEmpty()) {
                    this.setSourceField(textContent);
                } else {
                    this.setSourceField(null);
                }
            } else if (node.getNodeName().equalsIgnoreCase("DefaultValue")) {
                if (!textContent.isEmpty()) {
                    this.setDefaultValue(textContent);
                } else {
                    setDefaultValue(null);
                }
            } else if (node.getNodeName().equalsIgnoreCase("NoMatchAction")) {
                if (!textContent.isEmpty()) {
                    try {
                        this.parseNoMatchAction(textContent);
                    } catch (IllegalArgumentException e) {
                        // No-match text that cannot be parsed falls back to Set_Null instead of
                        // failing the load.
                        this.parseNoMatchAction((String) null);
                    }
                } else {
                    this.parseNoMatchAction((String) null);
                }
            } else if (node.getNodeName().equalsIgnoreCase("ValueMapping")) {
                Element e = (Element) node;
                ValueMapping vm = new ValueMapping(project, this);
                vm.fromXml(doc, e);
                if (vm.getSourceValue() != null) {
                    // Loaded entries go straight into the table, without clearing it first and
                    // without setChanged, and entries with no source value are dropped; when a
                    // source value repeats, the later entry wins.
                    this.valueMappings.put(vm.getSourceValue(), vm);
                }
            }
        }

    }

    @Override
    public boolean validate(List<LogEntry> errorList, String source) {
        int ec = errorList.size();
        // Without a target field nothing else is checked, and two warnings are added instead.
        if (targetField == null || targetField.isEmpty()) {
            errorList.add(new LogEntry(project.mapTargetName(String.format("%s: %s", source, 
                    "Target [#Field#] is empty")), Logger.Level.WARNING));
            errorList.add(new LogEntry(String.format("%s: %s", source, "Unable to validate Value Mapping properties"), 
                    Logger.Level.WARNING));
        } else {
            if (sourceField == null || sourceField.isEmpty()) {
                errorList.add(new LogEntry(String.format("%s: [Target] %s : %s", source, targetField,
                        project.mapSourceName("No source field specified")), Logger.Level.WARNING));
            }
            if (noMatchAction == NoMatchAction.Set_Default && (defaultValue == null || defaultValue.isEmpty())) {
                errorList.add(new LogEntry(String.format("%s: [Target] %s : %s", source, targetField,
                        project.mapSourceName("No default specified to use when value not mapped")), Logger.Level.WARNING));
            }
            if (valueMappings.isEmpty()) {
                errorList.add(new LogEntry(String.format("%s: [Target] %s : %s", source, targetField,
                        project.mapSourceName("No value mappings have been specified")), Logger.Level.WARNING));
            }
            // Each value mapping is validated with a prefix that names this mapping's target, so
            // its messages point back here.
            for (ValueMapping vm : valueMappings.values()) {
                String vmSource = String.format(String.format("%s: [Target] %s : ", source, targetField));
                vm.validate(errorList, vmSource);
            }
        }
        if (errorList.size() > ec) {
            return false;
        }
        return true;
    }

    /**
     * Counts the value mappings that fail validateValues against the given fields, adding a
     * newline to errors after each failure. Once the count exceeds five, null is passed instead,
     * so later failures are counted but not described. At the end, a summary of the count minus
     * five is added, so 8 failures give "...[3 further value mapping errors found]". With one to
     * five failures, the trailing newline is removed instead. errors must not be null whenever a
     * value mapping fails.
     */
    public static int validateValueMappings(FormField sourceField, ConnectionView targetField, 
            Map<String, ValueMapping> valueMappings, StringBuilder errors) {
        int errorCount = 0;
        StringBuilder valStr = errors;
        for (ValueMapping m : valueMappings.values()) {
            if (!m.validateValues(sourceField, targetField, valStr)) {
                // Errors detected
                if (valStr != null) {
                    valStr.append("\n");
                }
                errorCount++;
            }
            if (errorCount > 5) {
                valStr = null;
            }
        }
        if (errorCount > 0) {
            if (errorCount > 5) {
                errors.append(String.format("...[%d further value mapping errors found]", errorCount - 5));
            } else {
                errors.deleteCharAt(errors.length() - 1);
            }
        }
        return errorCount;
    }

    /**
     * Checks this mapping against live server data and returns the number of problems, adding one
     * message ending in a newline to errors for each. It uses the project passed in for cache
     * lookups rather than the field, and fmd supplies the form names and, for variable targets,
     * the variable list.
     */
    public int checkAgainstProject(StringBuilder errors, Project2 project, 
            FieldMappingsDefinition fmd) throws Exception {
        int errorCount = 0;
        StringBuilder valStr = errors;
        FormField src = null;
        FormField tgt = null;
        if (getSourceField() == null) {
            errors.append("Source field cannot be NULL\n");
            errorCount++;
        }
        if (targetField == null) {
            errors.append("Target field cannot be NULL\n");
            errorCount++;
        }
        // Variable targets are looked up in the form definition's variable list, and their default
        // is checked against that variable. Field targets are fetched from the target cache, and
        // the default is checked against that field.
        if ((targetField != null)) {
            // Ensure that target variable or field exists
            if (targetType == FieldMapping.TargetType.VARIABLE) {
                Variable var = fmd.getFormDefinition().getVariables().findVariable(targetField);
                if (var == null) {
                    errors.append(String.format("Variable %s is not defined\n", targetField));
                    errorCount++;
                } else {
                    errorCount += validateVariableDefault(defaultValue, var, errors);
                }
            } else {
                tgt = project.getTargetCache().getField(fmd.getTargetForm(), 
                        targetField);
                if (tgt == null) {
                    errors.append(String.format("Target field %s does not exist on the server\n", targetField));
                    errorCount++;
                } else {
                    // Ensure that default value is valid for field
                    if (defaultValue != null) {
                        errorCount += validateDefault(defaultValue, tgt, errors, project.getTargetServer());
                    }
                }
            }
        }
        // A null action can be set through setNoMatchAction(null), and it is counted as an error
        // here.
        if (noMatchAction == null) {
            errors.append("No Match Action cannot be NULL\n");
            errorCount++;
        }
        if (noMatchAction == NoMatchAction.Set_Default && (defaultValue == null
                || defaultValue.isEmpty())) {
            errors.append("Default value cannot be NULL is 'Set Default' is specified as the No Match Action\n");
            errorCount++;
        }
        // Ensure that Default value is valid for field
        if ((tgt != null && defaultValue != null)) {
            errorCount += validateDefault(defaultValue, tgt, errors, project.getTargetServer());
        }    
        if (valueMappings.isEmpty()) {
            errors.append("No value mappings have been specified\n");
            errorCount++;
        }
        // Cache lookups may throw; any failure is rethrown as one Exception that keeps the
        // original as its cause and repeats its message.
        try {
            if (getSourceField() != null) {
                // Ensure that source field exists
                src = project.getSourceCache().getField(fmd.getSourceForm(), getSourceField());
                if (src == null) {
                    errors.append(String.format("Source field %s does not exist on the server\n", getSourceField()));
                    errorCount++;
                }
            }
            if (targetField != null && targetType == FieldMapping.TargetType.FIELD) {
                tgt = project.getTargetCache().getField(fmd.getTargetForm(), targetField);
                if (tgt == null) {
                    errors.append(String.format("Target field %s does not exist on the server\n", targetField));
                    errorCount++;
                }
            }
        } catch (Exception ex) {
            throw new Exception(String.format("Failure while obtaining source and target server data\n%s\n", 
                    ex.getMessage()), ex);
        }
        // The value table is checked only when both fields resolved, so a missing source or target
        // field skips the per-value checks.
        if ((src != null && tgt != null)) {
            errorCount += validateValueMappings(src, tgt, valueMappings, valStr);
        }
        return errorCount;
    }

}
