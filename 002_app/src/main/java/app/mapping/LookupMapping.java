/*
 * Configures a field mapping that fills its target, which is a form field or a variable, with a
 * value taken from a named lookup query. The mapping stores the query's identifier and the query
 * object together, and it observes that query so it can refresh the identifier after an update
 * event. The value field is resolved lazily into a FormField through the target or source cache
 * that matches the query's lookup type. Setters call setChanged only when a value really changes.
 * validate and validateAndReport check the configuration, and fromXml and toXml move it to and
 * from a DOM element.
 */
package app.mapping;

import app.field.FormField;
import app.connection.LogEntry;
import app.connection.Logger;
import expression.Expression;
import expression.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LookupMapping extends FieldMapping implements Configurable, Observer {
    /**
     * Identifier used to find the query in the form definition; it is the value written to XML, so
     * it can outlive a null lookupQuery.
     */
    private String queryId;
    /**
     * Query this mapping observes; any replacement must go through setLookupQuery so the observer
     * registration moves with it.
     */
    private LookupQuery lookupQuery;
    /**
     * Name of the field on the query's form whose value is read; it is resolved through the target
     * or source cache by the query's lookup type.
     */
    private String valueField;

    /**
     * Reacts only to UPDATE_LOOKUP_QUERY events sent by a LookupQuery. It compares the stored
     * query's current identifier with queryId, and on a mismatch passes the sender back to
     * setLookupQuery, which copies the new identifier into queryId. When the sender is the stored
     * query, the query object stays the same and only queryId and the changed flag move.
     */
    @Override
    public void update(Observable o, Object arg) {
        if (o instanceof LookupQuery && arg instanceof ChangeEvent) {
            if (((ChangeEvent)arg).getType() == ChangeEvent.ChangeType.UPDATE_LOOKUP_QUERY) {
                if (lookupQuery != null && !lookupQuery.getIdentifier().equals(getQueryId())) {
                    // the identifier of the observed query no longer matches the stored one
                    setLookupQuery((LookupQuery) o);
                }
            }
        }
    }
    /**
     * Cache of the FormField resolved from valueField; null means not yet resolved, and it is
     * reset whenever the query or the value field changes.
     */
    private FormField searchField = null;
    /**
     * Default actions used when neither a constructor argument nor XML supplies one; toXml writes
     * nothing for a null action, so after a reload such a field comes back as these defaults
     * rather than null.
     */
    private LookupQuery.NoMatchAction noMatchAction = LookupQuery.NoMatchAction.Set_Null;
    private LookupQuery.MultiMatchAction multiMatchAction = LookupQuery.MultiMatchAction.Use_First;
    private String defaultValue;


    /**
     * Leaves the query, value field and default value null. The caller fills them later, for
     * example through fromXml.
     */
    public LookupMapping(Project2 project, FieldMappingsDefinition fmd) {
        this.type = FieldMapping.MappingType.Lookup;
        this.project = project;
        this.fieldDef = fmd;
    }

    /**
     * fieldDef must be assigned before setQueryId, because that setter resolves the query through
     * fieldDef's form definition. project is taken from the form definition last, and nothing
     * called above needs it.
     */
    public LookupMapping(FieldMappingsDefinition fmd, String target, FieldMapping.TargetType targetType, String queryID,
                         String valField, String noMatchActionName, String multiMatchActionName, String defaultVal) {
        this.type = FieldMapping.MappingType.Lookup;
        this.fieldDef = fmd;
        this.setQueryId(queryID);
        this.valueField = valField;
        // The action setters compare against the field defaults, so passing Set_Null or Use_First
        // here does not mark the mapping as changed.
        this.setNoMatchAction(LookupQuery.noMatchActionFromString(noMatchActionName));
        this.setMultiMatchAction(LookupQuery.multiMatchActionFromString(multiMatchActionName));
        this.defaultValue = defaultVal;
        this.targetType = targetType;
        this.targetField = target;
        project = fmd.getFormDefinition().getProject();
    }

    public String getQueryId() {
        return queryId;
    }

    public LookupQuery getLookupQuery() {
        return lookupQuery;
    }

    /**
     * Compares by reference, so a different query object with the same identifier returns false.
     */
    public boolean isCurrentQuery(LookupQuery query) {
        return query == lookupQuery;
    }

    public String getValueField() {
        return valueField;
    }

    /**
     * Resolves the value field lazily on the first call and caches it. Only the lookup types
     * "Target" and "Source" pick a cache, and any other type leaves the result null. If the cache
     * throws, the error is logged and null is returned; because the cache stays null, the next
     * call tries again.
     */
    public FormField getSearchField() {
        if (searchField == null) {
            if (lookupQuery != null) {
                try {
                    switch (lookupQuery.getLookupType()) {
                        case "Target":
                            searchField = project.getTargetCache().getField(lookupQuery.getForm(), valueField);
                            break;
                        case "Source":
                            searchField = project.getSourceCache().getField(lookupQuery.getForm(), valueField);
                            break;
                    }
                } catch (Exception ex) {
                    project.getLogger().logMessage(String.format("Unable to obtain Lookup Value Field Object.\n[%s] %s",
                            ex.getClass().getName(), ex.getMessage()),
                            Logger.Level.ERROR);
                }
            }
        }
        return searchField;
    }

    /**
     * Returns the NoMatchAction setting
     */
    public LookupQuery.NoMatchAction getNoMatchAction() {
        return noMatchAction;
    }

    /**
     * Returns the MultiMatchAction setting
     */
    public LookupQuery.MultiMatchAction getMultiMatchAction() {
        return multiMatchAction;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * A null query leaves queryId unchanged, so the identifier still names the query that was
     * wanted. When the object differs, this mapping stops observing the old query, starts
     * observing the new one and drops the cached search field. setChanged is called even when the
     * same query is passed again.
     */
    public void setLookupQuery(LookupQuery query) {
        if (query != null) {
            queryId = query.getIdentifier();
        }
        if (lookupQuery != query) {
            if (lookupQuery != null) {
                lookupQuery.deleteObserver(this);
            }
            lookupQuery = query;
            searchField = null;
            if (lookupQuery != null) {
                lookupQuery.addObserver(this);
            }
        }
        setChanged();
    }

    /**
     * Uses a null-safe comparison, so passing the current identifier, or null while none is set,
     * does nothing. queryId itself is set from the resolved query's identifier, so when the form
     * definition yields no query it keeps its previous value.
     */
    public final void setQueryId(String identifier) {
        if (queryId == null ? identifier != null : !queryId.equals(identifier)) {
            LookupQuery newLookupQuery = fieldDef.getFormDefinition().getLookupQuery(identifier);
            setLookupQuery(newLookupQuery);
        }
    }

    public void setValueField(String field) {
        // Null-safe comparison. A real change also clears the cached search field, so
        // getSearchField resolves the new name through the cache.
        if (field == null ? valueField != null : !field.equals(valueField)) {
            valueField = field;
            searchField = null;
            setChanged();
        }
    }

    /**
     * Enum constants are compared by reference, which is sufficient for enums; null is accepted
     * and is reported later by validate.
     */
    public final void setNoMatchAction(LookupQuery.NoMatchAction action) {
        if (action != noMatchAction) {
            noMatchAction = action;
            setChanged();
        }
    }

    public final void setMultiMatchAction(LookupQuery.MultiMatchAction action) {
        if (action != multiMatchAction) {
            multiMatchAction = action;
            setChanged();
        }
    }

    /**
     * An empty string counts as a value here, but validate treats it like null when a Set_Default
     * action needs it.
     */
    public final void setDefaultValue(String defVal) {
        if (defVal == null ? defaultValue != null : !defVal.equals(defaultValue)) {
            defaultValue = defVal;
            setChanged();
        }
    }

    /**
     * Returns a set of source field identifiers to which the Lookup Query refers
     * This may return an empty set.
     */
    @Override
    public Set<String> getFieldNames() {
        // Field names are collected only when the query engine reports a source lookup or a SOURCE
        // scope, and then a new mutable set is returned. Every other case, including any exception
        // (which is logged), returns the shared immutable empty set, so callers must not add to
        // the result.
        Set<String> fields = new HashSet<>();
        if (lookupQuery != null) {
            try {
                Query query = lookupQuery.getEngine();
                if (query != null && (query.isSourceLookup() || (query.getScope() == Expression.ExpressionScope.SOURCE))) {
                    for (String currentFieldID : query.getSourceNames()) {
                        fields.add(currentFieldID);
                    }
                    return fields;
                }
            } catch (Exception ex) {
                project.getLogger().logMessage(ex.getMessage(), Logger.Level.ERROR);
            }
        }
        return Collections.<String>emptySet();
    }

    @Override
    public String getDetails(String sourceFormName, String targetFormName) {
        // Builds one text line per property, each ending in a newline; without a query only the
        // fixed "Incomplete Mapping" text is returned.
        StringBuilder builder = new StringBuilder();
        if (lookupQuery != null) {
            builder.append(String.format("Lookup Query ID: %s\n", lookupQuery.getIdentifier()));
            builder.append(String.format("    Type: %s\n", lookupQuery.getLookupType()));
            builder.append(String.format("    Search Form: %s\n", lookupQuery.getForm()));
            builder.append(String.format("    Query: %s\n", lookupQuery.getQuery()));
            builder.append(String.format("Value Field: %s\n", valueField));
            builder.append(String.format("On No Match: %s\n", LookupQuery.noMatchActionToString(noMatchAction)));
            builder.append(String.format("On Multiple Match: %s\n", LookupQuery.multiMatchActionToString(multiMatchAction)));
            return builder.toString();
        }
        return "Incomplete Mapping";
    }

    /**
     * Returns a String representation of this Field Mapping's brief summary
     */
    @Override
    public String getSummary(String sourceFormName, String targetFormName) throws Exception {
        // A broken mapping shows the shared broken label before any other check.
        if (broken) {
            return FieldMapping.brokenLabel;
        }
        if (lookupQuery != null && valueField != null) {
            // Form and field names come through the project, unlike describe, which prints the raw
            // identifiers. Any lookup type other than "Target" falls through to the source form.
            switch (lookupQuery.getLookupType()) {
                case "Target":
                    return String.format("Tgt: [%s : %s]", project.getTargetFormName(lookupQuery.getForm()), project.getTargetFieldName(lookupQuery.getForm(), valueField));
                case "Source":
                default:
                    return String.format("Src: [%s : %s]", project.getSourceFormName(lookupQuery.getForm()), project.getSourceFieldName(lookupQuery.getForm(), valueField));
            }
        }
        return "--INCOMPLETE--";
    }

    /**
     * Returns a String description of this Field Mapping's configuration
     */
    @Override
    public String describe() {
        if (broken) {
            return FieldMapping.brokenLabel;
        }
        if (lookupQuery != null && valueField != null) {
            // Same branching as getSummary, but it prints the query form and value field as
            // stored, so the project is not consulted.
            switch (lookupQuery.getLookupType()) {
                case "Target":
                    return String.format("Tgt [%s : %s]", lookupQuery.getForm(), valueField);
                case "Source":
                default:
                    return String.format("Src [%s : %s]", lookupQuery.getForm(), valueField);
            }
        }
        return "--INCOMPLETE--";
    }

    /**
     * Validates all information necessary to populate a Lookup Mapping
     *
     * Errors are added to the specified List
     *
     * @param errorList An ArrayList<Validation.ValidationMessage> to which errors messages are appended
     * @return true if mapping is valid; false otherwise
     */
    @Override
    public boolean validate(List<LogEntry> errorList, String source) {
        // Success is decided by whether entries were added after this count, so warnings fail
        // validation just as errors do. For example, an empty target field adds two warnings and
        // the method returns false even when everything else is valid.
        int initialCount = errorList.size();

        try {
            // Check the Target Field
            if (targetField == null || targetField.isEmpty()) {
                errorList.add(new LogEntry(project.mapTargetName(String.format("%s: %s", source, "Target [#Field#] is empty")), Logger.Level.WARNING));
                errorList.add(new LogEntry(String.format("%s: %s", source, "Unable to validate Lookup Mapping properties"), Logger.Level.WARNING));
            } else if (targetType == TargetType.VARIABLE) {
                // Check if Variable exists
                VariableList.Variable var = fieldDef.getFormDefinition().getVariables().findVariable(targetField);
                if (var == null) {
                    errorList.add(new LogEntry(String.format("%s: Variable %s is not defined\n", source, targetField), Logger.Level.WARNING));
                }
            } else {
                // Check target field exists
                FormField targetFormField = project.getTargetCache().getField(fieldDef.getTargetForm(), targetField);
                if (targetFormField == null) { // Field not found
                    errorList.add(new LogEntry(String.format("%s Target field %s does not exist on the server\n", source, targetField), Logger.Level.WARNING));
                }
            }

            if (lookupQuery == null) {
                // Lookup Query is not defined
                errorList.add(new LogEntry(String.format("%s : %s", source, "Lookup Query is not defined"), Logger.Level.ERROR));
            } else if (fieldDef.getFormDefinition().getLookupQuery(queryId) == null) {
                // Query ID has changed, but mapping has not been refreshed
                errorList.add(new LogEntry(String.format("%s : Lookup Query with Identifier '%s' does not exist", source, queryId), Logger.Level.ERROR));
            }

            if (valueField == null || valueField.isEmpty()) {
                // Value field is not defined
                errorList.add(new LogEntry(String.format("%s : %s", source, "The field to obtain the value from is not defined"), Logger.Level.ERROR));
            } else if (lookupQuery == null) {
                // Unable to determine query form
            } else {
                // Check if the Value Field exists on the Search form
                boolean fieldExists;
                // Uses the same type-to-cache choice as getSearchField, except that any unknown
                // type is checked against the source cache.
                switch (lookupQuery.getLookupType()) {
                    case "Target":
                        fieldExists = fieldDef.getFormDefinition().getProject().getTargetCache().getField(lookupQuery.getForm(), valueField) != null;
                        break;
                    case "Source":
                    default:
                        fieldExists = fieldDef.getFormDefinition().getProject().getSourceCache().getField(lookupQuery.getForm(), valueField) != null;
                }
                if (!fieldExists) {
                    errorList.add(new LogEntry(String.format("%s : Field '%s' does not exist on the Query Form [%s]", source, valueField, lookupQuery.getForm()), Logger.Level.ERROR));
                }
            }

            if (noMatchAction == null) {
                errorList.add(new LogEntry(String.format("%s : %s", source, "Must specify an action to perform if no entry is found when the query is executed"), Logger.Level.ERROR));
            }

            if (multiMatchAction == null) {
                errorList.add(new LogEntry(String.format("%s : %s", source, "Must specify an action to perform if multiple entries are found when the query is executed"), Logger.Level.ERROR));
            }

            // Only a Set_Default action needs a default value; with both actions set to something
            // else, an empty default passes.
            if ((defaultValue == null || defaultValue.isEmpty()) && (noMatchAction == LookupQuery.NoMatchAction.Set_Default || multiMatchAction == LookupQuery.MultiMatchAction.Set_Default)) {
                errorList.add(new LogEntry(String.format("%s : %s", source, "Must specify a default value to use"), Logger.Level.ERROR));
            }

        } catch (Exception ex) {
            // Any exception thrown by the checks becomes a single error entry, and the checks
            // after it in the block are skipped.
            errorList.add(new LogEntry(String.format("%s : Unable to Validate Lookup Mapping %s", source, ex.getMessage()), Logger.Level.ERROR));
        }

        if (errorList.size() > initialCount) {
            return false;
        }
        return true;
    }

    /**
     * Returns a count rather than a boolean. The count starts at the number of entries from
     * validate, and the checks below add to it, so a condition that both stages detect is counted
     * in both. For example, a missing target field yields 1 from validate plus 1 here, a total of
     * 2. Messages from validate are copied into errors, one per line.
     */
    public int validateAndReport(StringBuilder errors, Project2 project, FieldMappingsDefinition fmd) throws Exception {
        List<LogEntry> errorList = new ArrayList<>();
        this.validate(errorList, "Lookup Mapping");
        for (LogEntry message : errorList) {
            errors.append(message.getMessage()).append("\n");
        }

        int errorCount = errorList.size();

        if (targetField != null) {
            if (targetType == FieldMapping.TargetType.VARIABLE) {
                VariableList.Variable var = fmd.getFormDefinition().getVariables().findVariable(targetField);
                if (var == null) {
                    errors.append(String.format("Variable %s is not defined\n", targetField));
                    errorCount += 1;
                } else if (this.noMatchAction == LookupQuery.NoMatchAction.Set_Default || this.multiMatchAction == LookupQuery.MultiMatchAction.Set_Default) {
                    // For a variable target, the default is checked against the variable only when
                    // a Set_Default action would use it. The helper's return value is added to the
                    // count.
                    errorCount += validateVariableDefault(this.defaultValue, var, errors);
                }
            } else {

                FormField tgt = project.getTargetCache().getField(fmd.getTargetForm(), targetField);
                if (tgt == null) { // Field not found
                    errors.append(String.format("Target field %s does not exist on the server\n", targetField));
                    errorCount += 1;
                } else {
                    // For a field target, the default is checked against the target field and
                    // server only when it is non-null and a Set_Default action is selected.
                    if (defaultValue != null && (this.noMatchAction == LookupQuery.NoMatchAction.Set_Default || this.multiMatchAction == LookupQuery.MultiMatchAction.Set_Default)) {
                        errorCount += this.validateDefault(this.defaultValue, tgt, errors, project.getTargetServer());
                    }
                    // Restricted target types cannot take a default value on no match; for
                    // multiple matches, both the default and a comma-separated concatenation are
                    // rejected.
                    if ((this.noMatchAction == LookupQuery.NoMatchAction.Set_Default) && project.getTargetServer().isRestrictedType(tgt)) {
                        errors.append(String.format("The No Match Action '%s' is not valid for this target data type\n",
                                LookupQuery.noMatchActionToString(this.noMatchAction)));
                        errorCount += 1;
                    }

                    if ((this.multiMatchAction == LookupQuery.MultiMatchAction.Set_Default
                            || this.multiMatchAction == LookupQuery.MultiMatchAction.Concatenate_CSV)
                            && project.getTargetServer().isRestrictedType(tgt)) {
                        errors.append(String.format("The Multi Match Action '%s' is not valid for this target data type\n",
                                LookupQuery.multiMatchActionToString(this.multiMatchAction)));
                        errorCount += 1;
                    }

                    // Check Search Field
                    if (lookupQuery == null) {
                        errors.append("Lookup Query is not defined");
                        errorCount += 1;
                    } else {
                        // Uses the lazily resolved search field, so a cache failure here is logged
                        // by getSearchField and then reported as a missing search field.
                        FormField src = this.getSearchField();
                        if (src == null) { // Field not found
                            errors.append(String.format("Search field %s does not exist on the server\n", valueField));
                            errorCount += 1;
                        } else if (targetType == TargetType.VARIABLE) {
                            if (project.getSourceServer().isRestrictedType(src)) {
                                errors.append(String.format("Fields of type '%s' cannot be used to set a temporary value\n", src.getTypeLabel()));
                                errorCount += 1;
                            }
                        }
                    }
                }
            }
        }
        return errorCount;
    }

    @Override
    public void fromXml(Document doc, Element root) {
        // The base class reads the shared mapping properties first. This class then reads its own
        // child elements, matching their names without regard to case and ignoring any it does not
        // know.
        super.fromXml(doc, root);

        NodeList children = root.getChildNodes();

        for (int i = 0; i < children.getLength(); i++) {
            String textContent = children.item(i).getTextContent();
            if (children.item(i).getNodeName().equalsIgnoreCase("LookupQuery")) {
                // Empty element text is stored as null and not as an empty string, so an element
                // that is present but blank clears the setting.
                if (!textContent.isEmpty()) {
                    // This resolves the query through the form definition immediately, so that
                    // definition's lookup queries must be loaded before this mapping is read.
                    setQueryId(textContent);
                } else {
                    setQueryId((String) null);
                }
            } else if (children.item(i).getNodeName().equalsIgnoreCase("LookupField")) {
                if (!textContent.isEmpty()) {
                    setValueField(textContent);
                } else {
                    setValueField(null);
                }
            } else if (children.item(i).getNodeName().equalsIgnoreCase("NoMatchAction")) {
                if (!textContent.isEmpty()) {
                    setNoMatchAction(LookupQuery.noMatchActionFromString(textContent));
                } else {
                    setNoMatchAction((LookupQuery.NoMatchAction)null);
                }
            } else if (children.item(i).getNodeName().equalsIgnoreCase("MultiMatchAction")) {
                if (!textContent.isEmpty()) {
                    setMultiMatchAction(LookupQuery.multiMatchActionFromString(textContent));
                } else {
                    setMultiMatchAction((LookupQuery.MultiMatchAction)null);
                }
            } else if (children.item(i).getNodeName().equalsIgnoreCase("DefaultValue")) {
                if (!textContent.isEmpty()) {
                    setDefaultValue(textContent);
                } else {
                    setDefaultValue(null);
                }
            }
        }
    }

    @Override
    public Element toXml(Document doc, Element parent) {
        Element fieldMapping = super.toXml(doc, parent);

        // Sets the Type attribute here, after the base class builds the element, so the element is
        // marked as a lookup mapping.
        fieldMapping.setAttribute("Type", FieldMapping.getTypeLabel(FieldMapping.MappingType.Lookup));

        // Each property is written only when it is non-null, mirroring fromXml, where a missing
        // element leaves the constructor default in place.
        if (queryId != null) {
            Element srcField = doc.createElement("LookupQuery");
            srcField.appendChild(doc.createTextNode(queryId));
            fieldMapping.appendChild(srcField);
        }

        if (valueField != null) {
            Element defValue = doc.createElement("LookupField");
            defValue.appendChild(doc.createTextNode(valueField));
            fieldMapping.appendChild(defValue);
        }

        if (noMatchAction != null) {
            Element defValue = doc.createElement("NoMatchAction");
            defValue.appendChild(doc.createTextNode(LookupQuery.noMatchActionToString(noMatchAction)));
            fieldMapping.appendChild(defValue);
        }
        if (multiMatchAction != null) {
            Element defValue = doc.createElement("MultiMatchAction");
            defValue.appendChild(doc.createTextNode(LookupQuery.multiMatchActionToString(multiMatchAction)));
            fieldMapping.appendChild(defValue);
        }

        if (defaultValue != null) {
            Element defValue = doc.createElement("DefaultValue");
            defValue.appendChild(doc.createTextNode(defaultValue));
            fieldMapping.appendChild(defValue);
        }
        return fieldMapping;
    }

    /**
     * Finds mappings that reference the specified objects
     *
     * @param object Object that is referred to in a mapping
     * @param sourceDescription String describing the parent of this mapping
     * @param references List to which references are added
     * @param deepSearch Flag indicating whether to additionally search contained objects
     * @return true if the object was found in this mapping, false otherwise.
     */
    @Override
    public boolean findReferences(Migratable object, String sourceDescription, List<ProjectReference> references, boolean deepSearch) {
        // The base class's result is kept and returned when the object is not this mapping's
        // query.
        boolean found = super.findReferences(object, sourceDescription, references, deepSearch);
        // Matches by reference, so only the exact query instance this mapping holds counts as a
        // reference.
        if (object == lookupQuery) {
            if (references != null) {
                if (sourceDescription == null) {
                    sourceDescription = "";
                }
                StringBuilder builder = new StringBuilder(100);
                // With a description of "Form A", the entry text becomes "Form A:  Lookup Query"
                // followed by a newline; with a null or empty description it is " Lookup Query"
                // followed by a newline.
                builder.append(sourceDescription).append(sourceDescription.isEmpty() ? "" : ": ")
                        .append(" Lookup Query\n");
                references.add(new ProjectReference(this, builder.toString()));
            }
            // Returns true even when no list was given to collect references.
            return true;
        } else {
            return found;
        }
    }

    /**
     * Returns a boolean value indicating whether a variable is set by this field
     */
    @Override
    public boolean isVariableTarget() {
        // Besides the base class's rule, a parsed lookup query also makes this mapping count as
        // setting a variable.
        return super.isVariableTarget() || (this.lookupQuery != null && this.lookupQuery.isQueryParsed());
    }
}
