/*
 * Maps one target field or variable to the result of an assignment expression. It holds the
 * expression text, a lazily parsed AssignmentExpression, a default value and an action for
 * evaluation errors. Setters turn empty strings into null and call setChanged only when the value
 * really differs, so the modified flag tracks real edits. Text is parsed when it is assigned where
 * possible; otherwise getExpression retries on demand, and the callers that query names,
 * references or dynamic targets swallow parse failures. toXml and fromXml extend the base element
 * with Assignment, DefaultValue and ErrorAction children, and validate evaluates the expression
 * through the project.
 */
package app.mapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import expression.AssignmentExpression;
import app.field.FormField;
import app.connection.LogEntry;
import app.connection.Logger;
import app.mapping.VariableList.Variable;

/**
 * Field Mapping that assigns a value to the target by evaluating an expression.
 *
 */
public class AssignmentMapping extends FieldMapping implements Configurable{

    /**
     * Users see the constant names with underscores turned into spaces, so Skip_Record appears as
     * "Skip Record". The mixed casing of the constants is part of the saved label and must match
     * exactly when the label is read back.
     */
    public static enum ErrorAction{
        SET_NULL,
        Skip_Record,
        Log_Error,
        Set_Default
    };
    /**
     * Expression text as entered or, after a successful parse in setAssignment, as the parsed
     * expression renders it; null means the mapping is incomplete.
     */
    private String assignment;
    private String defaultValue=null;
    private ErrorAction errorAction = ErrorAction.SET_NULL;
    /**
     * Cached parse of assignment; null until it is parsed, or when the last text failed to parse.
     */
    private AssignmentExpression expression;
    /**
     * Used by the FieldMapping.create factory; the target, expression and options are filled in
     * later, for example by fromXml.
     */
    public AssignmentMapping(Project2 project,FieldMappingsDefinition fmd){
        this.type = FieldMapping.MappingType.Assignment;
        this.project = project;
        this.fieldDef = fmd;
    }
    /**
     * Establishes a mapping for the given target and assignment parts
     * @param tgtType
     * @param target
     * @param strAssign 
     */
    public AssignmentMapping(FieldMappingsDefinition fmd,
                             String target, FieldMapping.TargetType tgtType,
                             String strAssign, String def, String errAct) throws IllegalArgumentException {
        // The assignment text is stored unparsed here; getExpression parses it on first use.
        this.fieldDef = fmd;
        this.type = FieldMapping.MappingType.Assignment;
        this.assignment = strAssign;
        this.defaultValue = def;
        this.targetType = tgtType;
        this.targetField = target;
        // The project comes from the form definition, so fmd must already belong to a form of a
        // project.
        this.project = fieldDef.getFormDefinition().getProject();
        // Turns the label back into a constant, e.g. "Log Error" becomes Log_Error; an unknown
        // label throws IllegalArgumentException out of the constructor. The method is final, so
        // calling it here cannot reach a subclass override.
        this.setErrorActionLabel(errAct);
    }
    public String getAssignment() {
        return assignment;
    }
    public static List<String> getErrorActionNames() {
        // Gives labels in declaration order ("SET NULL", "Skip Record", "Log Error", "Set
        // Default"), the same form that getErrorActionLabel writes and setErrorActionLabel reads.
        List<String> names = new ArrayList<>();
        for (ErrorAction value : ErrorAction.values()) {
            names.add(value.name().replace("_", " "));
        }
        return names;
    }
    public String getDefaultValue() {
        return defaultValue;
    }
    public ErrorAction getErrorAction() {
        return errorAction;
    }
    public String getErrorActionLabel() {
        return errorAction.toString().replace("_", " ");
    }

    public void setDefaultValue(String value){
        // Empty and null are treated alike, so clearing the value stores null and toXml then
        // leaves out DefaultValue.
        if (value != null && value.isEmpty()) value=null;
        // Null-safe comparison, so setChanged fires only when the value actually differs.
        if (defaultValue== null? value != null : !defaultValue.equals(value))
            setChanged();
        defaultValue = value;
    }
    public void setErrorAction(ErrorAction action){
        if (errorAction== null? action != null : !errorAction.equals(action))
            setChanged();
        errorAction = action;
    }
    public final void setErrorActionLabel(String label) throws IllegalArgumentException {
        // A null or empty label resets to SET_NULL directly, without marking a change; otherwise
        // spaces become underscores and valueOf must match exactly, so "skip record" throws
        // IllegalArgumentException.
        if (label != null && !label.isEmpty()){
            setErrorAction(AssignmentMapping.ErrorAction.valueOf(label.replace(" ","_")));
        } else
            errorAction = ErrorAction.SET_NULL;

    }
    /**
     * Specifies the string expression that assigns the appropriate value to the target
     * @param value
     */
    public String setAssignment(String value){
        if (value != null && value.isEmpty()) value=null;
        // On a real change the text is parsed; on success the stored text is the parsed
        // expression's own rendering, which can differ in form from the input, and the return
        // value lets callers show that normalised text.
        if (assignment== null? value != null : !assignment.equals(value)){
            setChanged();
            try{
                expression = new AssignmentExpression(value);
                assignment=expression.toString();
            } catch (Exception ex){
                // Text that fails to parse is still kept so the input survives and can be saved;
                // clearing expression makes getExpression parse it again and throw.
                assignment = value;
                expression=null;
            }
        }
        return assignment;
    }
    public AssignmentExpression getExpression() throws Exception {
        // Parses lazily, for example text set by the second constructor; gives null when there is
        // no assignment and throws when the text is invalid.
        if (expression == null && assignment != null && !assignment.isEmpty())
            expression = new AssignmentExpression(assignment);
        return expression;
    }
    @Override
    public Set<String> getFieldNames() {
        Set<String> set = new HashSet<>();
        // Any failure, including a null expression, yields an empty set instead of an exception,
        // so collectFieldNames over many mappings does not stop at one bad mapping.
        try {
            getExpression().collectNames(set);
        } catch (Exception e){}
        return set;
    }


    /**
     * Prepares a text representation of the mapping details for display
     * @param sourceFormName
     * @param targetFormName
     * @return
     */
    @Override
    public String getDetails(String sourceFormName, String targetFormName) {
        if (assignment == null)  return "Incomplete Mapping";
        else {
            StringBuilder s = new StringBuilder();
            // Prints the cached parsed expression and the error action label; the default value is
            // added only for Set_Default.
            s.append(String.format("EXPRESSION: %s%n",  expression));
            s.append(String.format("ON ERROR: %s", getErrorActionLabel()));
            if ( errorAction == ErrorAction.Set_Default && defaultValue != null)
            s.append(String.format("DEFAULT: %s", defaultValue));
            return s.toString();
        }
    }

    @Override
    public String getSummary(String sourceFormName, String targetFormName) {
        return describe();
    }

    @Override
    public String describe() {
        // Broken placeholders (see FieldMapping.markBroken) show brokenLabel instead of their
        // expression text.
        if (broken)
            return brokenLabel;
        else
        return  (assignment != null  ? assignment : "--INCOMPLETE--");
    }

    @Override
    public Element toXml(Document doc, Element parent) {
        // The base appends the FieldMapping element with its target child to parent; the Type
        // attribute is then overwritten with the display label for Assignment.
        Element fm = super.toXml(doc, parent);
        fm.setAttribute("Type", getTypeLabel(MappingType.Assignment));
        if (assignment != null){
            Element srcField = doc.createElement("Assignment");
            srcField.appendChild(doc.createTextNode(this.assignment));
            fm.appendChild(srcField);
        }
        if (defaultValue != null){
            Element defValue = doc.createElement("DefaultValue");
            defValue.appendChild(doc.createTextNode(this.defaultValue));
            fm.appendChild(defValue);
        }
        // ErrorAction is always written, as its spaced label, which setErrorActionLabel reads
        // back.
        Element errAction= doc.createElement("ErrorAction");
        errAction.appendChild(doc.createTextNode(this.getErrorActionLabel()));
        fm.appendChild(errAction);

        return fm;
    }
    /**
     * Parses the Assignment Mapping definition from xml
     * @param doc
     * @param root
     */
    @Override
    public void fromXml(Document doc, Element root) {
        // Base parsing restores the target first. Child names are then matched ignoring case, and
        // any other nodes, such as whitespace text, are skipped.
        super.fromXml(doc,root);
        NodeList nl = root.getChildNodes();
        for (int i = 0; i <nl.getLength(); i++) {
            String textContent = nl.item(i).getTextContent();
            if (nl.item(i).getNodeName().equalsIgnoreCase("Assignment")){
                if (!textContent.isEmpty())
                    setAssignment(textContent);
                else
                    setAssignment(null);
            }
            else if (nl.item(i).getNodeName().equalsIgnoreCase("DefaultValue")){
                if (!textContent.isEmpty())
                    setDefaultValue(textContent);
                else
                    setDefaultValue((String) null);
                
            }
            else if (nl.item(i).getNodeName().equalsIgnoreCase("ErrorAction")){
                // An unknown stored label does not stop loading; it falls back to SET_NULL.
                if (!textContent.isEmpty())
            try {
                setErrorActionLabel(textContent);
            } catch (IllegalArgumentException ex) {
                setErrorActionLabel(null);
            }
                else
                    setErrorActionLabel(null);
                
            }
            
        }

    }
    /**
     * Called to validate definition is consistant and ready to execute.
     *
     * @param errorList Pass List to which log entries are added, to communicate
     * summary for errors, warnings, or info messages
     * @param source Prefix to prepend to all log entries
     * @return true if the definitions are valid to execute, false if any log
     * entries were created (warnings also counted)
     */
    @Override
    public boolean validate(List<LogEntry> errorList, String source) {
        // Entries are counted first so that any entry added below, warning or error, makes the
        // result false.
        int ec = errorList.size();
        FormField tgt = null;
        Variable variable = null;
        try {
            // Without a target nothing else can be checked, so the remaining checks are skipped.
            if (this.targetField == null || this.targetField.isEmpty()) {
                errorList.add(new LogEntry(project.mapTargetName(String.format("%s: %s", source, "Target [#Field#] is empty")), Logger.Level.WARNING));
                errorList.add(new LogEntry(String.format("%s: %s", source, "Unable to validate Assignment Mapping properties"), Logger.Level.WARNING));
            } else {
                // Variable targets are looked up among the form's variables; field targets are
                // looked up in the project's cached fields of the target form.
                if (this.targetType == TargetType.VARIABLE) {
                    variable = this.fieldDef.getFormDefinition().getVariables().findVariable(this.targetField);
                    if (variable == null)
                        errorList.add(new LogEntry(String.format("%s: Variable %s is not defined\n", source, this.targetField), Logger.Level.WARNING));
                } else {
                    tgt = project.getTargetCache().getField(this.fieldDef.getTargetForm(), this.targetField);
                    if (tgt == null)
                        errorList.add(new LogEntry(String.format("%s: Target field %s does not exist on the server\n", source, this.targetField), Logger.Level.WARNING));
                }

                if (this.assignment == null || this.assignment.isEmpty()) {
                    errorList.add(new LogEntry(String.format("%s: [Target] %s : %s", source, this.targetField, project.mapSourceName("Assignment string is empty")), Logger.Level.WARNING));
                } else {
                    try {
                        // A successful evaluation replaces the stored text with the string the
                        // project returns, without calling setChanged.
                        this.assignment = evaluateAssignment();
                    } catch (Exception ex) {
                        errorList.add(new LogEntry(String.format("%s: [Target] %s : Invalid Assignment String\n%s", source, this.targetField, ex.getMessage()), Logger.Level.WARNING));
                    }
                }
                if (this.errorAction == ErrorAction.Set_Default && (this.defaultValue == null || this.defaultValue.isEmpty())) {
                    errorList.add(new LogEntry(String.format("%s: [Target] %s : %s", source, this.targetField, project.mapSourceName("No Default specified to on error")), Logger.Level.WARNING));
                }
            }
        } catch (Exception ex) {
            // Unexpected failures during the lookups become a single ERROR entry instead of being
            // thrown.
            errorList.add(new LogEntry(String.format("%s: Failure while performing validation\n%s\n", source, ex.getMessage()), Logger.Level.ERROR));
        }
        return (errorList.size() > ec) ? false : true;
    }
    @Override
    public boolean findReferences(Migratable object, String sourceDescription, List<ProjectReference> references,boolean deepSearch) {
        // Only variables are searched for; any other object, or an expression that fails to parse,
        // gives false.
        if (object instanceof Variable) {
            String tgtMappingIdentifier = ((Variable) object).getName();
            AssignmentExpression parsed = null;
            try {
                parsed = getExpression();
            } catch (Exception e) {
            }
            if (parsed != null && parsed.hasVariable(tgtMappingIdentifier)) {
                // references may be null when the caller needs only the true or false answer.
                if (references != null) {
                    if (sourceDescription == null)
                        sourceDescription = "";
                    StringBuilder builder = new StringBuilder(100);
                    builder.append(sourceDescription).append(": Assignment Expression");
                    references.add(new ProjectReference(this, builder.toString()));
                }
                return true;
            }

        }
        return false;
    }

    /**
     * Applies the assignment statement and returns the string value returned
     * @return 
     * @throws Exception 
     */
    private String evaluateAssignment() throws Exception {
        try {
            // Failures are rethrown with the message passed through project.mapTargetName, or the
            // exception class name when that gives null; the original exception is kept as the
            // cause.
            return project.applyAssignment(fieldDef.getFormDefinition(),  this.targetType,this.targetField,this.assignment);
        } catch (Exception ex) {
            String msg = project.mapTargetName(ex.getMessage());
            if (msg==null) msg = ex.getClass().getName();
            throw new Exception(msg, ex);
        }
    }

    @Override
    public int renameVariable(String oldID, String newID) {
        int changeCount = 0;
        AssignmentExpression parsed = null;
        try {
            // parsed is the cached expression object, so replaceIdentifier changes it in place,
            // and setAssignment then stores its new text.
            parsed = getExpression();
        } catch (Exception e) {
        }
        if (parsed != null)
            changeCount = parsed.replaceIdentifier(oldID, newID);
        // Observers are notified only when the expression changed. The base then renames the
        // target if it is that variable, and the counts are summed, e.g. 2 uses in the text plus
        // the target give 3.
        if (changeCount > 0){
            setAssignment(parsed.toString());
            notifyObservers(new ChangeEvent(this, ChangeEvent.ChangeType.UPDATE));
        }
        changeCount +=super.renameVariable(oldID, newID);
        return changeCount;
    }

    @Override
    public boolean isVariableTarget(){
        try{
            // Unlike the base, this depends on the expression being dynamic rather than on
            // targetType; a missing or invalid expression gives false.
            return getExpression().isDynamic();
        } catch (Exception ex){
            return false;
        }
    }
}
