/*
 * Abstract base for a mapping that fills one target field or form variable. It supplies the
 * target, the mapping type, change tracking and XML persistence, and subclasses extend these by
 * calling the base toXml, fromXml and validate. It extends Observable: setChanged sets
 * Observable's flag, which notifyObservers clears, and also a separate modified flag that stays
 * set until clearModified. Static helpers turn MappingType values into display labels and
 * descriptions by enum ordinal, and create builds the subclass for each type. Equality and hashing
 * rest only on the target name, so two distinct mappings with the same target compare equal.
 */
package app.mapping;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Set;

import javafx.beans.property.Property;
import javafx.beans.property.SimpleStringProperty;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.field.FormField;
import app.connection.LogEntry;
import app.connection.Logger;
import app.convert.BaseServer;
import app.util.AppConstants;
import app.mapping.VariableList.Variable;

/**
 * Base abstract class to contain the mapping for a single field.
 *
 */
public abstract class  FieldMapping extends Observable implements RecordFilter, Migratable, Configurable{
    /**
     * Text shown for mappings marked broken by markBroken, or that have no field mappings
     * definition.
     */
    public static String brokenLabel="{Broken}";

    /**
     * The order of these constants must match typeLabels(true), because labels are looked up by
     * ordinal; a new constant needs a label at the same position.
     */
    public static enum MappingType {
        None,
        Simple,
        Assignment,
        Value,
        Reference,
        Lookup
    };
    public static enum TargetType{
        FIELD,
        VARIABLE
    };

    protected FieldMappingsDefinition fieldDef;
    protected Project2 project;
    /**
     * Set by markBroken for placeholder mappings such as those from createSimple; isValid and
     * describe report it.
     */
    protected boolean broken = false;
    /**
     * Modified flag kept apart from Observable's own changed state, which notifyObservers resets.
     */
    protected boolean changed;
    protected MappingType  type = MappingType.None;
    protected String targetField=null;
    protected TargetType targetType= TargetType.FIELD;

    /**
     * Gets a list of all the field names requires by the mapping
     * @return 
     */
    abstract public Set<String> getFieldNames();
    /**
     * Generates a string that describes the mapping details
     * @param sourceFormName
     * @param targetFormName
     * @return
     * @throws Exception 
     */
    abstract public String getDetails(String sourceFormName, String targetFormName) throws Exception;
    /**
     * Generates a string that summarizes the mapping properties
     * @param sourceFormName
     * @param targetFormName
     * @return
     * @throws Exception 
     */
    abstract public String getSummary(String sourceFormName, String targetFormName) throws Exception;


    
    public static List<String> typeLabels(boolean supportReferenceMappings){
        // Positions line up with MappingType ordinals only when supportReferenceMappings is true;
        // with false, "Lookup" moves to index 4 and ordinal lookups no longer match.
        List<String> labels = new ArrayList<>();
        labels.add("Unmapped");
        labels.add("Simple");
        labels.add("Assignment");
        labels.add("Value Match");
        if (supportReferenceMappings){
            labels.add("Reference");
        }
        labels.add("Lookup");
        return labels;
    }/**
     * Gets the descriptions of the available mapping types for display.
     * @return
     */
    public static List<String> getTypeDescriptions() {
        List<String> labels = new ArrayList<>();
        labels.add("No Mapping specified. The target will not be updated or populated upon execution");
        labels.add("Source [#Field#] or Value Mapping. A source value or optional default value will be used to populate the target.");
        labels.add("Assignment Expression Mapping. Define an expression using Functions, Keywords, #Field#s and values to populate the target.");
        labels.add("Value Match Mapping. Define set of mappings between source and target values. Useful where the field has a fixed set of values that are different on source and target");
        labels.add("A Server dependent ID value will be generated to populate the target. This value will be stored and can be used in later executions to map source and target records");
        labels.add("The target will be populated with a key value using a previously stored key field mapping for the referenced record previously created and identified by the source value");
        labels.add("The target will be populated using a query run on either the source or target server.");
        return labels;
    }
    private static List<String> typeLabels;
    private static List<String> typeDescriptions;
    public static String getTypeLabel(MappingType type) {
        // Labels are built once, with reference mappings included, so that index equals ordinal,
        // e.g. Value (ordinal 3) gives "Value Match".
        if (typeLabels == null)
            typeLabels = typeLabels(true);
        return type==null ? null:typeLabels.get(type.ordinal());
        
    }
    public static String getTypeDescription(MappingType type) {
        if (typeDescriptions == null)
            typeDescriptions = getTypeDescriptions();
        if (type == null)
            return null;
        // Ordinals below Reference index the list directly; Reference and later are shifted by
        // one, so Reference (4) reads description 5 and Lookup (5) reads description 6.
        int index = type.ordinal() < MappingType.Reference.ordinal() ? type.ordinal() : type.ordinal() + 1;
        return typeDescriptions.get(index);
        
    }
    public int renameVariable(String oldID, String newID){
        // Only a variable target named exactly oldID is renamed. The method returns 1 for that
        // rename, otherwise 0, so callers can total the changes.
        if (targetType == TargetType.VARIABLE && targetField != null && targetField.equals(oldID)){
            setTarget(newID,targetType);
            setChanged();
            notifyObservers(new ChangeEvent(this, ChangeEvent.ChangeType.UPDATE));
            return 1;
        }
        return 0;
    }
    public static MappingType typeFromLabel(String label){
        if (typeLabels == null)
            typeLabels = typeLabels(true);
        // A display label is tried first, e.g. "Value Match" gives Value, then the constant name,
        // e.g. "Value"; anything else, null included, falls back to None.
        if (typeLabels.indexOf(label) >= 0)
            return MappingType.values()[typeLabels.indexOf(label)];
        else
            try {
                return MappingType.valueOf(label);  //enum lookup
            } catch (Exception e){
                return MappingType.None;
            }
    }

    public FieldMappingsDefinition getFieldDef() {
        return fieldDef;
    }

    public MappingType getType() {
        return type;
    }

    public TargetType getTargetType() {
        return targetType;
    }

    public String getTargetField() {
        return targetField;
    }

    public void setType(MappingType type) {
        this.type = type;
    }

    public void setTypeName(String typeName)throws IllegalArgumentException{
        // Unlike typeFromLabel, this accepts only exact constant names and throws
        // IllegalArgumentException for others, such as "Value Match".
        if (typeName == null)
            type = MappingType.None;
        else
            type = MappingType.valueOf(typeName);
        
    }
    public void setTarget(String nameOrIdentifier, TargetType targetType) {
        // Plain setter: it neither marks a change nor notifies observers; renameVariable does both
        // itself.
        targetField = nameOrIdentifier;
        this.targetType = targetType;
    }

    public boolean isVariableTarget(){return targetType == TargetType.VARIABLE;}

    @Override
    public Element toXml(Document doc, Element parent){
        // The element is created and appended to parent here; subclasses call this first, then add
        // their own children and may replace the Type attribute.
        Element fm = doc.createElement("FieldMapping");
        parent.appendChild(fm);
        if (type != null)
            fm.setAttribute("Type", type.toString());
        else
            fm.setAttribute("Type", null);
        // The child's name records the target kind, TargetVariable or TargetField, which fromXml
        // uses to restore targetType; no child is written when there is no target.
        if (targetField != null){
            Element targetFieldElement;
            switch (targetType){
                case VARIABLE :
                    targetFieldElement= doc.createElement("TargetVariable");
                    break;
                default:
                    targetFieldElement = doc.createElement("TargetField");
                    break;
            }
            targetFieldElement.appendChild(doc.createTextNode(this.targetField));
            fm.appendChild(targetFieldElement);
        }
        return fm;
    }
    /**
     * Parses the Field Mapping definition from xml
     * @param doc
     * @param root 
     */
    @Override
    public void fromXml(Document doc, Element root){
        // Element names are matched exactly here, unlike the case-insensitive match in
        // AssignmentMapping; an empty element sets a null target of that kind.
        NodeList nl = root.getChildNodes();
        for (int i = 0; i <nl.getLength(); i++) {
            String textContent = nl.item(i).getTextContent();
            switch (nl.item(i).getNodeName()) {
                case "TargetVariable" :
                    if (!textContent.isEmpty())
                        setTarget(textContent,TargetType.VARIABLE);
                    else
                        setTarget(null,TargetType.VARIABLE);
                    break;
                case "TargetField":
                    if (!textContent.isEmpty())
                        setTarget(textContent,TargetType.FIELD);
                    else
                        setTarget(null,TargetType.FIELD);
                    break;
            }
        }       
    }
    /**
     * All FieldMapping classes must override this to perform validation specific to the type.
     *
     * Subclasses should call this base method to handle common validation
     * @param errorList
     * @param source
     * @return
     */
    @Override
    public boolean validate(List<LogEntry> errorList, String source){
        // Shared check: a missing target is logged as ERROR, and any new entry makes the result
        // false.
        int ec = errorList.size();
        if (targetField == null || targetField.isEmpty()){
            errorList.add(new LogEntry(project.mapTargetName(String.format("%s: %s", source, "Target [#Field#] is empty")), Logger.Level.ERROR));
        }
        return (errorList.size() > ec) ? false : true;

    }
    public static FieldMapping create(Project2 p,FieldMappingsDefinition fmd, MappingType type) {
        // Builds an unconfigured mapping of the given type; None has no class and gives null.
        switch (type){
            case Reference:
                return new ReferenceMapping(p,fmd);
            case Simple:
                return new SimpleMapping(p,fmd);
            case Assignment:
                return new AssignmentMapping(p,fmd);
            case Value:
                return new ValueFieldMapping(p, fmd);
            case Lookup:
                return new LookupMapping(p,fmd);
                default:
                    return null;
        }
    }
    public void visit(Project2 p){}
    /** 
     * Clears the flag that indicates this item has been modified 
     */
    @Override
    public void clearModified() {
        this.changed= false;
    }
    /** 
     * Sets the Changed flag that indicates this object has been modified.
     * 
     */
    @Override
    public void setChanged() {
        // Sets Observable's flag, so the next notifyObservers reaches observers, and also the flag
        // that isModified reports, which survives notification.
        super.setChanged();
        changed=true;
    }
    /**
     * 
     * @return true if the modified flag is set, False otherwise
     */
    @Override
    public boolean isModified() {
        return changed;
    }
    public void clearObservers(){
        deleteObservers();
    }
    public Property<String> targetFieldProperty(){
        // Returns a new property holding a snapshot of the target; it does not follow later
        // changes.
        return new SimpleStringProperty(targetField);
    }
    public Property<String> descriptionProperty(){
        // Without a definition there are no forms to summarise, so brokenLabel is shown; a failing
        // summary becomes an error text instead of an exception.
        if (fieldDef==null)
            return new SimpleStringProperty(brokenLabel);
        else
            try {
                return new SimpleStringProperty(getSummary(fieldDef.getSourceForm(), fieldDef.getTargetForm()));
            } catch (Exception ex) {
                return new SimpleStringProperty(String.format("Error obtaining Description [%s]",ex.getMessage()));
            }
    }
    /**
     *Returns string that uniquely describes the FieldMapping
     * @return A String based on the target field name, must be unique to the Field Mapping Definition
     */
    @Override
    public String toString(){
        // Returns the target name, which may be null.
        return targetField;
    }

    public void markBroken() {
        broken = true;
    }
    public boolean isValid(){
        return !broken;
    }
    public static FieldMapping createSimple(FieldMappingsDefinition fieldDef, String targetField, FieldMapping.TargetType type) {
        // Builds a SimpleMapping for the target that is already marked broken, so it reports
        // invalid and displays brokenLabel.
        FieldMapping mapping = new SimpleMapping(fieldDef.getFormDefinition().getProject(), fieldDef);
        mapping.setTarget(targetField, type);
        mapping.markBroken();
        return mapping;
    }

    /**
     * Scans a list of field mappings to obtain a set of referenced field names
     * @param mappings
     * @return A set of all field names found
     */
    public static Set<String> collectFieldNames(Collection<FieldMapping> mappings) {
        Set<String> fields =new HashSet<>();
        // A null collection gives an empty set; names from all mappings are merged, and duplicates
        // appear once.
        if (mappings != null)
            for(FieldMapping mapping: mappings)
                fields.addAll(mapping.getFieldNames());
        return fields;
    }


    public static Comparator<FieldMapping> nameComparator() {
        return new Comparator<FieldMapping>() {
            @Override
            public int compare(FieldMapping o1, FieldMapping o2) {
                // Null mappings sort first; the others are ordered by target name, ignoring case.
                if (o1 == null)
                    return o2 == null ? 0:-1; 
                if (o2 == null)
                    return 1;
                return o1.getTargetField().compareToIgnoreCase(o2.getTargetField());
            }
        };
    }
    /** 
     * Compares the given object with a possibly distinct, but identical field mapping
     * returns only true if the exact object pointer is the same
     * @param obj
     * @return 
     */
    
     public boolean identityEquals(Object obj){return super.equals(obj);}
    /**
     * Compares the given object with a distinct, identical field mapping
     * @param obj
     * @return true if target same for both
     *  
     */
    @Override
    public boolean equals(Object obj) {
        if ( obj == null)
            return false;
        if (!(obj instanceof FieldMapping))
            return false;
        // Two mappings are equal when AppConstants.equalsOrEmpty accepts their target names,
        // whatever their subclass or settings.
        return AppConstants.equalsOrEmpty(targetField, ((FieldMapping)obj).targetField) ;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // The hash comes only from targetField: 71 * 7 = 497 plus the target's hash code, so a
        // null target gives 497.
        hash = 71 * hash + Objects.hashCode(this.targetField);
        return hash;
    }
    public int validateDefault(String defaultValue, FormField tgt, StringBuilder errors, BaseServer svr) {
        int errorCount = 0;
        // Returns the number of problems found and appends their text to errors; nothing is
        // checked without both a target field and a non-empty default.
        if ( tgt != null && defaultValue != null && !defaultValue.isEmpty()){
            // Fields without choices, or whose choices are not fixed, only need the default to
            // parse as the field's data type on the server.
            if (!tgt.hasChoices() || !tgt.isFixedValues()) {
                try {
                    //check it can be parsed
                    svr.readTypedValue(defaultValue, tgt.getDataType());
                } catch (Exception ex) {
                    errors.append(String.format("Default Value '%s' cannot be converted to the Target Type\n\t[%s]\n", defaultValue, ex.getMessage()));
                    errorCount++;
                }
            } else {
                // For fixed choices, a server that supports the data type accepts a choice value
                // or its label; otherwise only a choice value is accepted.
                if (svr.supportsDataType(tgt.getDataType())) {
                    if (!tgt.containsValueOrLabel(defaultValue)) {
                        errors.append(String.format("Field cannot accept the value or label [%s]\n", defaultValue));
                        errorCount++;
                    }
                } else
                    if (!tgt.hasChoiceValue(defaultValue)){
                        errors.append(String.format("Field cannot accept the value [%s]\n", defaultValue));
                    errorCount++;
                    }
            }
        }
        return errorCount;
    }
    public int validateVariableDefault(String defaultValue, Variable variable, StringBuilder errors) {
        int errorCount = 0;
        // The check is left to the variable's validateValue; an exception there counts as one
        // error, and its message is appended.
        if ( variable != null && defaultValue != null && !defaultValue.isEmpty()){
            try {
                variable.validateValue(defaultValue);
            } catch (Exception ex) {
                errors.append(String.format("Variable %s cannot accept the default value [%s]\n%s",variable.getName(), defaultValue, ex.getMessage()));
                errorCount++;
            }
        }
        return errorCount;
    }

    @Override
    public boolean findReferences(Migratable object, String sourceDescription, List<ProjectReference> references,boolean deepSearch) {
        // Base mappings report no references; AssignmentMapping overrides this to search its
        // expression.
        return false;
    }

}
