/*
 * Keeps a project's typed temporary variables in an observable list, alongside a map from each
 * variable's name to a VariableProperty holding an editable value that starts at the type's
 * default. Names must be non-empty and unique ignoring case, and types must be one of the
 * supported data types. Add, rename and remove log the change, mark the list changed and send
 * observers a ChangeEvent. The list is saved as a VariableList element of Variable children, each
 * carrying the type as an attribute and the name as text. Reloading rebuilds both collections
 * through addVariable.
 */
package app.mapping;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Observable;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.connection.Logger;
import app.connection.LoggerProvider;
import app.connection.LogEntry;
import app.convert.BaseServer;
import expression.AssignmentExpression.DataType2;
import expression.Value3;

public class VariableList extends Observable implements Configurable {

    /**
     * The only types a variable may take; the array order sets the order returned by
     * getSupportedTypes and getSupportedTypeNames.
     */
    private static final DataType2[] SUPPORTED_TYPES = new DataType2[]{
            DataType2.BOOLEAN, DataType2.CURRENCY, DataType2.DATE, DataType2.DECIMAL, DataType2.INTEGER, DataType2.TIMESTAMP, DataType2.TIME, DataType2.STRING
    };

    public static ObservableList<DataType2> getSupportedTypes() {
        // A fresh list is built on every call and wrapped read-only, so callers cannot change the
        // supported set.
        return FXCollections.unmodifiableObservableList(FXCollections.observableArrayList(SUPPORTED_TYPES));
    }

    public static ObservableList<String> getSupportedTypeNames() {
        ObservableList<String> l = FXCollections.observableArrayList();
        for (DataType2 type : SUPPORTED_TYPES) {
            l.add(formatTypeLabel(type));
        }
        return FXCollections.unmodifiableObservableList(l);
    }

    public static String formatTypeLabel(DataType2 type) {
        // Wraps the type's toString in "TMP [...]"; Variable.getTypeLabel uses the same label.
        return String.format("TMP [%s]", type.toString());
    }

    /**
     * Matches enum names ignoring case, so "integer" gives INTEGER; null, unknown or unsupported
     * names fall back to STRING rather than failing.
     */
    static DataType2 typeFromName(String typeName) {
        for (DataType2 t : SUPPORTED_TYPES) {
            if (t.name().equalsIgnoreCase(typeName)) return t;
        }
        return DataType2.STRING;
    }

    /**
     * Holds variables in insertion order; list listeners see adds, renames and removes.
     */
    private final ObservableList<Variable> variables;
    /**
     * Keyed by the exact stored name while list lookups ignore case; an entry is replaced on
     * rename, which resets its value to the default.
     */
    private final ObservableMap<String, VariableProperty> propertyByName;
    private boolean dirty = false;
    private final LoggerProvider logSource;

    public VariableList(LoggerProvider logSrc) {
        variables = FXCollections.observableArrayList();
        propertyByName = FXCollections.observableHashMap();
        this.logSource = logSrc;
    }

    /**
     * Only null and empty are rejected; whitespace and any characters are accepted.
     */
    public static void validateIdentifier(String id) throws Exception {
        if (id == null || id.isEmpty())
            throw new Exception("Variable Identifier cannot be empty");
    }


    public static void validateType(DataType2 t) throws Exception {
        if (t == null)
            throw new Exception("Variable Type cannot be empty");
        // Identity check against the supported array, so a DataType2 constant outside it is
        // rejected even though it is a valid enum value.
        for (DataType2 type : SUPPORTED_TYPES) {
            if (type == t)
                return; //valid type
        }
        throw new Exception(String.format("Invalid Variable Type '%s'", t));
    }

    public ObservableList<Variable> getVariables() {
        // Read-only view over the live list, so it reflects later changes but cannot be edited.
        return FXCollections.unmodifiableObservableList(variables);
    }

    public ObservableMap<String, VariableProperty> getPropertyMap() {
        return FXCollections.unmodifiableObservableMap(propertyByName);
    }

    public int getVariableCount() {
        return this.variables.size();
    }

    /**
     * Unlike removeVariable, this sends no ChangeEvent to observers, though the list is marked
     * changed.
     */
    public void clear() {
        this.variables.clear();
        this.propertyByName.clear();
        setChanged();
    }

    public Variable removeVariable(String id) {
        Variable v = findVariable(id);
        if (v != null) {
            variables.remove(v);
            this.logSource.getLogger().logFormat(Logger.Level.DETAIL,"Remove Project Variable [%s]",v.describe());
            // The map is keyed by the stored name, not by id, so removing "total" deletes the
            // entry of a variable stored as "Total".
            this.propertyByName.remove(v.name);
            setChanged();
            notifyObservers(new ChangeEvent(v, ChangeEvent.ChangeType.REMOVE));
            return v;
        }
        return null;
    }

    /**
     * Returns the first variable whose name equals id ignoring case, or null.
     */
    public Variable findVariable(String id) {
        for (Variable v : variables) {
            if (v.name.equalsIgnoreCase(id))
                return v;
        }
        return null;
    }


    public Variable findDelimitedVariable(String id, String delimitStr) {
        // The delimiters are added before the search, so id x with delimiter $ looks for a
        // variable named $x$.
        id = delimitStr + id + delimitStr;
        for (Variable v : variables) {
            if (v.name.equalsIgnoreCase(id))
                return v;
        }
        return null;
    }

    /**
     * All three checks run before anything is stored, so a rejected name or type leaves both
     * collections untouched; the new variable starts with its own modified flag set.
     */
    public Variable addVariable(String id, DataType2 t) throws Exception {
        Variable v = new Variable();
        validateIdentifier(id);
        validateType(t);
        validateRename(null, id);
        v.name = id;
        v.type = t;
        this.logSource.getLogger().logFormat(Logger.Level.DETAIL,"Add Project Variable [%s]",v.describe());
        v.setChanged();
        this.setChanged();
        // Observers receive the ADD event before the variable is put in the list and the map.
        this.notifyObservers(new ChangeEvent(v, ChangeEvent.ChangeType.ADD));
        variables.add(v);
        propertyByName.put(v.name, new VariableProperty(v, v.getDefaultValue()));
        return v;
    }

    /**
     * Validates like addVariable and fills both collections, but logs nothing, leaves the list's
     * changed flag alone and sends no event.
     */
    public void restoreVariable(Variable v) throws Exception {
        validateIdentifier(v.name);
        validateType(v.type);
        validateRename(null, v.name);
        variables.add(v);
        propertyByName.put(v.name, new VariableProperty(v, v.getDefaultValue()));
    }


    //Updates the name of a variable
    public Variable renameVariable(MigrationTask sourceElement, String oldID, String newID, DataType2 t) throws Exception {
        validateType(t);
        validateIdentifier(newID);
        // Passing oldID lets the variable keep its own name, so a case change such as Total to
        // TOTAL, or a type-only change, is allowed; any other variable already using newID is
        // rejected.
        validateRename(oldID, newID);
        for (Variable v : variables) {
            // Validation runs before this search, so an unknown oldID only fails after the loop,
            // with the exception below.
            if (v.name.equalsIgnoreCase(oldID)) {
                // The old key must be removed before the name changes, since the map is keyed by
                // name.
                propertyByName.remove(v.name);
                v.name = newID;
                v.type = t;
                // Setting the same object back at its own index reports a replacement to list
                // listeners, because the variable was changed in place.
                variables.set(variables.indexOf(v), v);
                this.logSource.getLogger().logFormat(Logger.Level.DETAIL,"Change Variable [%s]",v.describe());

                // A new property replaces the old one, so any edited value is reset to the default
                // for the new type.
                propertyByName.put(v.name, new VariableProperty(v, v.getDefaultValue()));
                // Lets the calling task rewrite its references from the old identifier to the new
                // one.
                sourceElement.replaceIdentifier(oldID, newID);
                v.setChanged();
                this.setChanged();
                this.notifyObservers(new ChangeEvent(v, ChangeEvent.ChangeType.UPDATE));
                return v;
            }
        }
        throw new Exception(String.format("The variable does not exist in the list [%s]", oldID));
    }


    /**
     * A null oldID never matches a stored name, so every existing variable is tested; both
     * comparisons ignore case.
     */
    public void validateRename(String oldID, String newID) throws Exception {
        for (Variable v : variables) {
            if (v.name.equalsIgnoreCase(newID) && !v.name.equalsIgnoreCase(oldID))
                throw new Exception(String.format("A variable with this identifier already exists in the list [%s]", newID));
        }
    }

    @Override
    public Element toXml(Document doc, Element parent) {
        Element fm = doc.createElement("VariableList");
        parent.appendChild(fm);
        for (Variable v : variables) {
            v.toXml(doc, fm);
        }
        return fm;
    }

    @Override
    public void fromXml(Document doc, Element root) {
        variables.clear();
        propertyByName.clear();
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            String textContent = nl.item(i).getTextContent();
            if (nl.item(i).getNodeName().equals("Variable")) {
                if (nl.item(i).getNodeType() == Node.ELEMENT_NODE &&
                        textContent != null && !textContent.isEmpty() && nl.item(i).hasAttributes()) {
                    Element e = (Element) nl.item(i);
                    String type = e.getAttribute("Type");
                    String id = e.getTextContent();
                    try {
                        // Each load goes through addVariable, so it is logged and sent to
                        // observers; duplicates and invalid names are dropped silently.
                        addVariable(id, typeFromName(type));
                    } catch (Exception ex) {
                        //Ignore any variable errors
                    }
                }
            }
        }
        // Resets only this list's flag; each loaded variable keeps the modified flag that
        // addVariable set.
        clearModified();
    }

    @Override
    public boolean validate(List<LogEntry> errorList, String source) {
        return true;
    }

    @Override
    public void clearModified() {
        dirty = false;
    }

    @Override
    public String describe() {
        StringBuilder str = new StringBuilder();
        for (Variable v : variables) {
            str.append("\n");
            str.append(v.describe());
        }
        // Uses the same newline join as elsewhere; each line is a variable's name followed by its
        // type in brackets.
        if (str.length() > 0)
            str.delete(0, 1);
        return str.toString();
    }

    @Override
    public boolean isModified() {
        return dirty;
    }

    @Override
    public void setChanged() {
        super.setChanged();
        dirty = true;
    }

    /**
     * Works like restoreVariable for each element in order; a bad variable stops the loop with the
     * earlier ones already added, and neither the changed flag nor observers are touched.
     */
    public void addVariables(Collection<Variable> col) throws Exception {
        for (Variable v : col) {
            validateIdentifier(v.name);
            validateType(v.type);
            validateRename(null, v.name);
            variables.add(v);
            propertyByName.put(v.name, new VariableProperty(v, v.getDefaultValue()));
        }
    }

    /**
     * Also serves as a ConnectionView, so a variable can stand where a field is expected; it never
     * reports choices, fixed values or being mandatory.
     */
    public static class Variable extends Observable implements Migratable, ConnectionView, Configurable {
        private String name;
        private DataType2 type;
        protected boolean modified = false;

        private Variable() {
            //Create via Variable list only
        }

        public String getName() {
            return name;
        }

        public String getUndelimitedName(String delimitStr) {
            // With delimiter $, the name $x$ gives x; a name without the delimiter at both ends is
            // returned as it is.
            if (name.startsWith(delimitStr) && name.endsWith(delimitStr)) {
                return name.substring(delimitStr.length(), name.length() - delimitStr.length());
            } else {
                return name;
            }
        }

        public DataType2 getType() {
            return type;
        }

        public StringProperty nameProperty() {
            // A new property holding the current name is made on each call; it is not bound, so
            // later renames do not update it.
            return new SimpleStringProperty(getName());
        }

        public StringProperty undelimitedNameProperty(String delimiter) {
            return new SimpleStringProperty(getUndelimitedName(delimiter));
        }

        public ObjectProperty<DataType2> typeProperty() {
            // Like nameProperty, a new unbound snapshot of the current type.
            return new SimpleObjectProperty<>(getType());
        }


        @Override
        public Element toXml(Document doc, Element parent) {
            Element fm = doc.createElement("Variable");
            parent.appendChild(fm);
            if (type != null) {
                fm.setAttribute("Type", type.name());
            } else {
                fm.setAttribute("Type", null);
            }
            if (name != null)
                fm.appendChild(doc.createTextNode(name));
            return fm;
        }

        @Override
        public void fromXml(Document doc, Element root) {
            NodeList nl = root.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++) {
                String textContent = nl.item(i).getTextContent();
                if (nl.item(i).getNodeName().equals("TargetField")) {
                    if (!textContent.isEmpty()) {
                        name = textContent;
                    } else name = null;
                }
            }
        }

        @Override
        public boolean validate(List<LogEntry> errorList, String source) {
            return true;
        }

        public String getDefaultValue() {
            // Date, time and timestamp defaults are the current moment formatted with the shared
            // BaseServer formats; STRING reaches the default branch and gets an empty string.
            switch (type) {
                case INTEGER:
                case DECIMAL:
                    return "0";
                case TIMESTAMP:
                    return BaseServer.dateTimeFormat.format(new Date());
                case DATE:
                    return BaseServer.dateOnlyFormat.format(new Date());
                case TIME:
                    return BaseServer.timeOnlyFormat.format(new Date());
                case BOOLEAN:
                    return "false";
                case CURRENCY:
                    return "0.00";
                default:
                    return "";

            }
        }

        public void validateValue(String value) throws Exception {
            if (value == null || value.isEmpty()) {
                throw new Exception(String.format("Value cannot be empty"));
            } else
            if (!value.equals("{NULL}")) {
                switch (type) {
                    case INTEGER:
                        try {
                            // "12.5" fails here for INTEGER but passes the DECIMAL check below.
                            Integer.parseInt(value);
                        } catch (NumberFormatException ex) {
                            throw new Exception(String.format("Value must be an Integer"));
                        }
                        break;
                    case DECIMAL:
                        try {
                            Double.parseDouble(value);
                        } catch (NumberFormatException ex) {
                            throw new Exception(String.format("Value must be Numeric"));
                        }
                        break;
                    case TIMESTAMP:
                        SimpleDateFormat format = BaseServer.dateTimeFormat;
                        try {
                            format.parse(value);
                        } catch (ParseException ex) {
                            throw new Exception(String.format("Unable to convert value into a Date/Time value with format %s", format.toPattern()));
                        }
                        break;
                    case DATE:
                        format = BaseServer.dateOnlyFormat;
                        try {
                            format.parse(value);
                        } catch (ParseException ex) {
                            throw new Exception(String.format("Unable to convert value into a Date value with format %s", format.toPattern()));
                        }
                        break;
                    case TIME:
                        format = BaseServer.timeOnlyFormat;
                        try {
                            format.parse(value);
                        } catch (ParseException ex) {
                            throw new Exception(String.format("Unable to convert value into a Time value with format %s", format.toPattern()));
                        }
                        break;
                    case BOOLEAN:
                        // Accepts exactly true, false, yes, no, 1 and 0, ignoring case.
                        if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("no") && !value.equalsIgnoreCase("1") && !value.equalsIgnoreCase("false") && !value.equalsIgnoreCase("yes") && !value.equalsIgnoreCase("0"))
                            throw new Exception(String.format("Unable to convert value into a Boolean value (yes/no/true/false/1/0)"));
                        break;
                    case CURRENCY:
                        try {
                            // Any exception from the currency check is replaced by a message
                            // describing the expected decimal amount and three-letter code.
                            Value3.validateCurrency(value);
                        } catch (Exception ex) {
                            throw new Exception(String.format("Unable to convert value into a Currency Value value <Decimal> <3 character currency code>"));
                        }
                        break;
                }
            }
        }

        @Override
        public void clearModified() {
            modified = false;
        }

        @Override
        public String describe() {
            return String.format("%s [%s]", name, type);
        }

        @Override
        public boolean isModified() {
            return modified;
        }

        @Override
        public void setChanged() {
            super.setChanged();
            modified = true;
        }

        @Override
        public String toString() {
            return name;
        }

        @Override
        public String getId() {
            return name;
        }

        @Override
        public String getLabel() {
            return name;
        }

        @Override
        public boolean isMandatory() {
            return false;
        }

        @Override
        public String getDescription() {
            return String.format("TEMPORARY VARIABLE\nIdentifier: %s\nType: %s", name, getTypeLabel());
        }

        @Override
        public String getTypeLabel() {
            return formatTypeLabel(type);
        }

        @Override
        public boolean hasChoices() {
            return false;
        }

        @Override
        public boolean hasChoiceValue(String val) {
            return false;
        }

        @Override
        public boolean isFixedValues() {
            return false;
        }
    }


}
