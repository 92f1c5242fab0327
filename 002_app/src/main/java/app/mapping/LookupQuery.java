/*
 * Holds one lookup definition of a data mapping definition: a lookup type (Source or Target), an
 * identifier kept unique within the definition, a search form and query text, each in a JavaFX
 * string property. Setters compare before writing, mark the Observable as changed and set a
 * separate modified flag that clearModified resets; only identifier changes and identifier
 * replacements inside the query notify observers with a ChangeEvent. The query text is parsed
 * lazily into a cached Query engine, which setQuery discards and which findReferences,
 * replaceInQuery and isQueryParsed consult. The class also reads and writes a LookupQuery XML
 * element, validates itself against the project's source or target server, and converts the two
 * action enums to display strings by swapping underscores and spaces.
 */
package app.mapping;

import expression.Expression;
import expression.Query;
import app.connection.LogEntry;
import app.connection.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleStringProperty;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LookupQuery extends Observable implements RecordFilter, Migratable, XmlSerializable, Observer {

    /**
     * Constant names use underscores where the display text has spaces, e.g. Skip_Record is shown
     * as "Skip Record".
     */
    public enum NoMatchAction {
        Set_Null, Skip_Record, Log_Error, Set_Default 
    }

    /**
     * Concatenate_CSV is offered only when multiMatchActionOptions gets allowConcatenate true, and
     * Set_Default only when it gets allowDefault true.
     */
    public enum MultiMatchAction {
        Set_Null, Use_First, Skip_Record, Log_Error, Set_Default, Concatenate_CSV
    }
    /**
     * Matches an underscore followed by exactly three digits, the suffix makeUnique produces such
     * as "_007"; it is always tested against the last four characters of an identifier.
     */
    private static String suffixPattern = "_\\d\\d\\d";
    public final static String SOURCE_TYPE = "Source";
    public final static String TARGET_TYPE = "Target";
    public static String[] LOOKUP_TYPES = {SOURCE_TYPE, TARGET_TYPE};
    private final SimpleStringProperty identifier = new SimpleStringProperty();
    private final SimpleStringProperty lookupType = new SimpleStringProperty();
    private final SimpleStringProperty form = new SimpleStringProperty();
    private final SimpleStringProperty query = new SimpleStringProperty();
    /**
     * Set by setQuery, setForm and setLookupType when a value differs and cleared only by
     * clearModified; trySetIdentifier and replaceInQuery do not set it, so isModified does not
     * report those changes.
     */
    boolean changed;
    /**
     * Parsed form of the query text, built on first use by getEngine and reset to null by setQuery
     * so the next getEngine parses the new text.
     */
    private Query engine = null;

    private final DataMappingDefinition definition;

    /**
     * Starts with an empty identifier, the Source type and null form and query, so toXml writes no
     * Form or SearchQuery children and validate reports both as missing.
     */
    public LookupQuery(DataMappingDefinition definition) {
        this.definition = definition;
        identifier.setValue("");
        lookupType.setValue(SOURCE_TYPE);
        form.setValue(null);
        query.setValue(null);
    }

    /**
     * Stores the values exactly as given, without the uniqueness check of trySetIdentifier or the
     * Source fallback of setLookupType, and without marking the object changed.
     */
    public LookupQuery(DataMappingDefinition definition, String type, String id, String form, String qry) {
        this.definition = definition;
        this.identifier.setValue(id);
        this.lookupType.setValue(type);
        this.form.setValue(form);
        this.query.setValue(qry);
    }

    /**
     * The identifier goes through trySetIdentifier, so if a third lookup of this definition
     * already uses it, a numeric suffix is added; the other setters turn a null value of the
     * source into an empty string.
     */
    public void copyFrom(LookupQuery other) {
        this.trySetIdentifier(other.getIdentifier());
        this.setLookupType(other.getLookupType());
        this.setForm(other.getForm());
        this.setQuery(other.getQuery());
    }

    /**
     * Adds Source then Target, each only when that server supports lookups; any exception while
     * reaching the project or a server yields the immutable empty list instead.
     */
    public static List<String> availableLookupTypes(DataMappingDefinition parentDMD) {
        List<String> types = new ArrayList<>();

        try {
            if (parentDMD.getProject().getSourceServer().supportsLookups()) {
                types.add(SOURCE_TYPE);
            }
            if (parentDMD.getProject().getTargetServer().supportsLookups()) {
                types.add(TARGET_TYPE);
            }
            return types;
        } catch (Exception ex) {
            return Collections.EMPTY_LIST;
        }
    }

    public static String noMatchActionToString(NoMatchAction noMatchAction) {
        if (noMatchAction == null) {
            return null;
        } else {
            // E.g. Log_Error becomes "Log Error"; a null action gives null.
            return noMatchAction.name().replace("_", " ");
        }
    }

    public static String multiMatchActionToString(MultiMatchAction multiMatchAction) {
        if (multiMatchAction == null) {
            return null;
        } else {
            return multiMatchAction.name().replace("_", " ");
        }
    }

    public static NoMatchAction noMatchActionFromString(String noMatchActionStr) {
        if (noMatchActionStr == null) {
            return null;
        } else {
            try {
                // Reverses the display form, e.g. "Use First" becomes Use_First; text matching no
                // constant, including a different letter case, gives null instead of an exception.
                return NoMatchAction.valueOf(noMatchActionStr.replace(" ", "_"));
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
    }

    /**
     * Keeps declaration order; with allowDefault false the result is "Set Null", "Skip Record",
     * "Log Error".
     */
    public static List<String> noMatchActionOptions(boolean allowDefault) {
        List<String> options = new ArrayList<>();
        for (NoMatchAction action : NoMatchAction.values()) {
            switch (action) {
                case Set_Default:
                    if (allowDefault) {
                        options.add(noMatchActionToString(action));
                    }
                    break;
                default:
                    options.add(noMatchActionToString(action));
            }
        }
        return options;
    }

    /**
     * With both flags false the result is "Set Null", "Use First", "Skip Record", "Log Error".
     */
    public static List<String> multiMatchActionOptions(boolean allowDefault, boolean allowConcatenate) {
        List<String> options = new ArrayList<>();
        for (MultiMatchAction action : MultiMatchAction.values()) {
            switch (action) {
                case Concatenate_CSV:
                    if (allowConcatenate) {
                        options.add(multiMatchActionToString(action));
                    }
                    break;
                case Set_Default:
                    if (allowDefault) {
                        options.add(multiMatchActionToString(action));
                    }
                    break;
                default:
                    options.add(multiMatchActionToString(action));
            }
        }
        return options;
    }

    public static MultiMatchAction multiMatchActionFromString(String multiMatchActionStr) {
        if (multiMatchActionStr == null) {
            return null;
        } else {
            try {
                return MultiMatchAction.valueOf(multiMatchActionStr.replace(" ", "_"));
            } catch (IllegalArgumentException ex) {
                return null;
            }
        }
    }

    public ReadOnlyStringProperty identifierProperty() {
        return identifier;
    }

    public DataMappingDefinition getDefinition() {
        return definition;
    }

    public ReadOnlyStringProperty formProperty() {
        return form;
    }

    public ReadOnlyStringProperty queryProperty() {
        return query;
    }

    public ReadOnlyStringProperty lookupTypeProperty() {
        return lookupType;
    }

    /**
     * Returns the requested id, not the possibly suffixed value stored, when a change is made, and
     * null when the id is null, empty or already current. E.g. requesting "Cust" while another
     * lookup holds "Cust" stores "Cust_001" but returns "Cust".
     */
    public String trySetIdentifier(String id) {
        if (id != null && !id.isEmpty() && !id.equals(identifier.getValue())) {
            this.identifier.setValue(makeUnique(id));
            this.setChanged();
            this.notifyObservers(new ChangeEvent(this, ChangeEvent.ChangeType.UPDATE_LOOKUP_QUERY));
            return id;
        }
        return null;
    }

    /**
     * A null query is stored as an empty string; dropping the engine makes the next getEngine
     * parse the new text. Observers are marked changed but not notified here.
     */
    public void setQuery(String queryText) {
        if (queryText == null) {
            queryText = "";
        }
        if (!queryText.equals(query.getValue())) {
            query.setValue(queryText);
            setChanged();
            changed = true;
            engine = null;
        }
    }

    /**
     * A null form is stored as an empty string, which toXml then writes as an empty Form element.
     */
    public void setForm(String formName) {
        if (formName == null) {
            formName = "";
        }
        if (!formName.equals(form.getValue())) {
            form.setValue(formName);
            setChanged();
            changed = true;
        }
    }

    /**
     * Any value other than "Target", including null and unknown text, is stored as Source.
     */
    public void setLookupType(String type) {
        if (type == null) {
            type = SOURCE_TYPE;
        }
        if (!type.equals(lookupType.getValue())) {
            if (type.equals(TARGET_TYPE)) {
                lookupType.setValue(TARGET_TYPE);
            } else {
                lookupType.setValue(SOURCE_TYPE);
            }
            this.setChanged();
            changed = true;
        }
    }

    /**
     * Builds the engine once and caches it; the lookup type is read only at build time and only
     * setQuery clears the cache. Parse failures reach the caller as exceptions.
     */
    Query getEngine() throws Exception {
        if (engine == null) {
            try {
                if (lookupType.getValue().equals(TARGET_TYPE)) {
                    engine = new Query(Expression.ExpressionType.TARGET_LOOKUP, getQuery());
                } else {
                    engine = new Query(Expression.ExpressionType.SOURCE_LOOKUP, getQuery());
                }
            } catch(Exception ex){
                throw ex;
            }
        }
        return engine;
    }

    public String getIdentifier() {
        return identifier.getValue();
    }

    public String getForm() {
        return form.getValue();
    }

    public String getQuery() {
        return query.getValue();

    }

    public String getLookupType() {
        return lookupType.getValue();
    }

    public boolean isTarget() {
        return lookupType.getValue().equals(TARGET_TYPE);
    }

    @Override
    public Element toXml(Document doc, Element parent) {
        Element root = doc.createElement("LookupQuery");
        root.setAttribute("Type", lookupType.getValue());
        root.setAttribute("id", identifier.getValueSafe());
        parent.appendChild(root);
        if (lookupType.getValue() != null) {
            if (form.getValue() != null) {
                Element child = doc.createElement("Form");
                child.appendChild(doc.createTextNode(form.getValue()));
                root.appendChild(child);
            }
            if (query.getValue() != null) {
                Element child = doc.createElement("SearchQuery");
                child.appendChild(doc.createTextNode(query.getValue()));
                root.appendChild(child);
            }
        }
        return root;
    }

    @Override
    public void fromXml(Document doc, Element root) {
        // The type goes through setLookupType, so an empty or unknown Type attribute ends as
        // Source and may set the modified flag.
        String lType = root.getAttribute("Type");
        if (lType == null) {
            lookupType.set("");
        } else {
            setLookupType(lType);
        }
        String id = root.getAttribute("id");
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                String textContent = nl.item(i).getTextContent();
                // Empty elements are skipped, leaving any existing form or query in place;
                // non-empty ones are set directly on the properties, so neither the modified flag
                // nor the cached engine changes.
                if (textContent != null && !textContent.isEmpty()) {
                    switch (nl.item(i).getNodeName()) {
                        case "Form":
                            form.set(textContent);
                            break;
                        case "SearchQuery":
                            this.query.set(textContent);
                            break;
                    }
                }
            }
        }
        // getAttribute returns an empty string when the attribute is missing
        if (id == null || id.isEmpty()) {
            // The fallback id uses the raw Type attribute, e.g. Type "Target" with Form "Orders"
            // gives "Target_Orders_Lookup", and with no form "Target_INCOMPLETE".
            if (form.getValue() != null) {
                id = lType + "_" + form.getValue() + "_Lookup";
            } else {
                id = lType + "_INCOMPLETE";
            }
        }
        // Set directly, without makeUnique, so the identifier is kept exactly as read or derived.
        identifier.set(id);
    }

    @Override
    public boolean validate(List<LogEntry> errorList, String source) {
        // Each problem appends one entry, and the method returns true only when nothing was added;
        // the server check below runs even after missing-field errors.
        int startSize = errorList.size();
        if (form.getValue() == null) {
            errorList.add(new LogEntry(String.format("%s: Search Form must be defined.", source), Logger.Level.ERROR));
        }
        if (identifier.getValueSafe().isEmpty()) {
            errorList.add(new LogEntry(String.format("%s: Identifier is empty", source), Logger.Level.ERROR));
        }
        if (query.getValue() == null || query.getValue().isEmpty()) {
            errorList.add(new LogEntry(String.format("%s: Query not defined.", source), Logger.Level.ERROR));
        }
        if (lookupType.getValue() == null) {
            errorList.add(new LogEntry(String.format("%s: Lookup Type not specified", source), Logger.Level.ERROR));
        }
        try {
            // The server's validateLookupQuery reports a bad query by throwing, and the message
            // becomes an "Invalid Query" entry; Target passes true as the last argument, Source
            // false.
            switch (lookupType.getValue()) {
                case TARGET_TYPE:
                    if (!definition.getProject().getTargetServer().supportsLookups()) {
                        errorList.add(new LogEntry(String.format("%s: Lookups not supported by the Target Server", source), Logger.Level.ERROR));
                        break;
                    } else {
                        definition.getProject().getTargetServer().validateLookupQuery(getForm(), definition, getQuery(), true);
                        break;
                    }
                case SOURCE_TYPE:
                    if (!definition.getProject().getSourceServer().supportsLookups()) {
                        errorList.add(new LogEntry(String.format("%s: Lookups not supported by the Source Server", source), Logger.Level.ERROR));
                        break;
                    } else {
                        definition.getProject().getSourceServer().validateLookupQuery(getForm(), definition, getQuery(), false);
                        break;
                    }
                // Reachable through the five-argument constructor, which stores the type
                // unchecked.
                default:
                    errorList.add(new LogEntry(String.format("%s: Lookup Type %s not recognised", source, lookupType.getValue()), Logger.Level.ERROR));
            }
        } catch (Exception ex) {
            errorList.add(new LogEntry(String.format("%s: Invalid Query\n [%s]", source, ex.getMessage()), Logger.Level.ERROR));
        }
        return errorList.size() == startSize;
    }

    @Override
    public void clearModified() {
        changed = false;
    }

    @Override
    public String describe() {
        StringBuilder builder = new StringBuilder();
        builder.append("Type: ").append(lookupType.getValue()).append("\n");
        builder.append("Identifier: ").append(identifier.getValue()).append("\n");
        builder.append("Form: ").append(form.getValue()).append("\n");
        builder.append("Query:\n").append(query.getValue());
        return builder.toString();
    }

    @Override
    public boolean isModified() {
        return changed;
    }

    /**
     * True when the definition has no lookup with this id or the one found is this object, so
     * keeping one's own identifier counts as available.
     */
    public boolean isIdentifierAvailable(String id) {
        LookupQuery duplicate = definition.getLookupQuery(id);
        return duplicate == null || duplicate == this;
    }

    // Appends or increments a three-digit "_nnn" suffix until the identifier is free
    public String makeUnique(String id) {
        String prefix;
        int suffixInt;
        suffixInt = 0;
        prefix = id;
        // E.g. with "Orders_004" taken, the suffix is parsed and raised to give "Orders_005"; with
        // "Orders" taken, the first candidate is "Orders_001". The loop ends once suffixInt
        // reaches 1000 and returns that last candidate as it stands.
        while (!isIdentifierAvailable(id) && suffixInt < 1000) {
            // An id of four characters or fewer cannot hold a prefix plus a suffix, so the counter
            // is just raised.
            if (id.length() > 4) {
                if (id.substring(id.length() - 4).matches(suffixPattern)) {
                    suffixInt = Integer.parseInt(id.substring(id.length() - 3)) + 1;
                    prefix = id.substring(0, id.length() - 4);
                } else {
                    suffixInt++;
                }
            } else {
                suffixInt++;
            }
            id = String.format("%s_%03d", prefix, suffixInt);
        }
        return id;
    }

    /**
     * False when the id equals the form or is the form plus a "_nnn" suffix; for form "Orders",
     * "Orders" and "Orders_002" give false while "Orders_Lookup" gives true.
     */
    public static boolean isDistinctFromForm(String id, String searchForm) {
        if (id.equals(searchForm)) {
            return false;
        }
        if (id.length() < 4) {
            return true;
        }
        String suffix = id.substring(id.length() - 4);
        String prefix = id.substring(0, id.length() - 4);
        if (prefix.equals(searchForm) && suffix.matches(suffixPattern)) {
            return false;
        }
        return true;

    }

    @Override
    public void update(Observable o, Object arg) {
    }

    @Override
    public String toString() {
        switch (lookupType.getValue()) {
            case TARGET_TYPE:
                return getIdentifier();
            default:
                return getIdentifier();        
        }
    }

    /**
     * Delegates to the owning definition, which finds the field mappings using this lookup.
     */
    public List<FieldMapping> getMappings() {
        return definition.getFieldsUsingLookup(this);
    }

    /**
     * Source is preferred over Target and an empty string means neither server supports lookups;
     * on failure the error is logged through this query's own definition and null is returned.
     */
    public String defaultLookupType(DataMappingDefinition model) {
        try {
            if (model.getProject().getSourceServer().supportsLookups()) {
                return SOURCE_TYPE;
            } else if (model.getProject().getTargetServer().supportsLookups()) {
                return TARGET_TYPE;
            } else {
                return "";
            }
        } catch (Exception ex) {
            definition.getLogger().logMessage(String.format("Failed to Obtain Default Lookup Type\n %s", ex.getMessage()), Logger.Level.ERROR);
            return null;
        }
    }

    @Override
    public boolean findReferences(Migratable object, String sourceDescription, List<ProjectReference> references, boolean deepSearch) {
        String tgtMappingIdentifier = null;
        if (object instanceof FieldMapping) {
            tgtMappingIdentifier = ((FieldMapping) object).getTargetField();
        } else if (object instanceof VariableList.Variable) {
            tgtMappingIdentifier = ((VariableList.Variable) object).getName();
        }
        if (tgtMappingIdentifier != null) {
            Query expression = null;
            try {
                expression = getEngine();
            } catch (Exception ex) {
            }
            if (expression != null && expression.hasVariable(tgtMappingIdentifier)) {
                // A null list lets callers just test for a reference without collecting it.
                if (references != null) {
                    if (sourceDescription == null) {
                        sourceDescription = "";
                    }
                    StringBuilder builder = new StringBuilder(100);
                    builder.append(sourceDescription).append(": Query\n");
                    references.add(new ProjectReference(this, builder.toString()));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Rewrites the query text from the expression only when at least one identifier was replaced;
     * it is set on the property directly, so the cached engine is kept and the modified flag stays
     * as it was. Returns the count, or 0 when parsing or replacing fails.
     */
    public int replaceInQuery(String oldIdentifier, String newIdentifier) {
        try {
            Query expression = getEngine();
            int changeCount = expression.replaceIdentifier(oldIdentifier, newIdentifier);
            if (changeCount > 0) {
                query.set(expression.toString());
            }
            if (changeCount > 0) {
                setChanged();
                notifyObservers(new ChangeEvent(this, ChangeEvent.ChangeType.UPDATE_LOOKUP_QUERY));
            }
            return changeCount;
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Reports the cached engine's isDynamic result; before getEngine has built an engine the call
     * fails and false is returned.
     */
    public boolean isQueryParsed() {
        try {
            return engine.isDynamic();
        } catch(Exception ex){
            return false;
        }
    }
}
