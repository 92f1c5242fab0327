/*
 * Holds one source-value to target-value pair belonging to a value field mapping, with a dirty
 * flag that follows Observable's changed state. It checks the pair against the fixed choices of
 * the source and target fields. It turns values into display labels by looking the fields up in
 * the project's source and target caches. It writes or reads the pair as a ValueMapping element
 * with SourceValue and TargetValue children.
 */
package app.mapping;

import java.util.List;
import java.util.Observable;

import app.connection.LogEntry;
import app.field.FormField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ValueMapping extends Observable implements Configurable {
    protected Project2 project;
    protected ValueFieldMapping fieldMapping;
    private String sourceValue = null;
    private String targetValue = null;
    protected boolean dirty = false;

    public ValueMapping(Project2 project, ValueFieldMapping fieldMap) {
        this.project = project;
        fieldMapping = fieldMap;
    }

    public ValueMapping(Project2 project, ValueFieldMapping fieldMap, String srcVal, String tgtVal) {
        this.project = project;
        fieldMapping = fieldMap;
        sourceValue = srcVal;
        targetValue = tgtVal;
    }

    public String getSourceValue() {
        return sourceValue;
    }

    public String getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(String tgt) {
        // Null-safe comparison: the mapping is flagged changed only when the value really differs,
        // including a change to or from null.
        if (targetValue == null ? tgt != null : !targetValue.equals(tgt))
            setChanged();
        targetValue = tgt;
    }

    public void setSourceValue(String src) {
        if (sourceValue == null ? src != null : !sourceValue.equals(src))
            setChanged();
        sourceValue = src;
    }

    @Override
    public Element toXml(Document doc, Element parent) {
        // The element is returned without being appended to parent, so the caller must attach it.
        Element valMapping = doc.createElement("ValueMapping");
        Element srcValue = doc.createElement("SourceValue");
        srcValue.appendChild(doc.createTextNode(sourceValue));
        Element tgtValue = doc.createElement("TargetValue");
        tgtValue.appendChild(doc.createTextNode(targetValue));
        valMapping.appendChild(srcValue);
        // A null target is expressed by leaving the TargetValue child out, so fromXml finds
        // nothing and keeps whatever target value the mapping already has.
        if (targetValue != null)
            valMapping.appendChild(tgtValue);

        return valMapping;
    }

    @Override
    public void fromXml(Document doc, Element root) {
        // Tag names match ignoring case, and empty elements are skipped; neither the existing
        // values nor the dirty flag are reset before reading.
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node subNode = nl.item(i);
            String textContent = subNode.getTextContent();
            if (subNode.getNodeName().equalsIgnoreCase("TargetValue") && !textContent.isEmpty())
                targetValue = textContent;
            if (subNode.getNodeName().equalsIgnoreCase("SourceValue") && !textContent.isEmpty())
                sourceValue = textContent;
        }
    }

    @Override
    public boolean validate(List<LogEntry> errorList, String source) {
        return true;
    }

    /**
     * Returns false, appending a message to str when str is not null, for a null source value, a
     * value missing from a fixed-value source field, or a non-null target value missing from a
     * fixed-value target field.
     */
    public boolean validateValues(FormField sourceField, ConnectionView targetElement, StringBuilder str) {
        if (sourceValue != null) {
            if (sourceField.isFixedValues()) {
                if (!sourceField.hasChoiceValue(sourceValue)) {
                    if (str != null) str.append(String.format("%s:  is not a valid source value", sourceValue));
                    return false;
                }
            }
            // The target is only checked when it is a FormField; any other ConnectionView, or a
            // null target value, passes.
            if ((targetValue != null) && ((targetElement instanceof FormField))) {
                FormField targetField = (FormField) targetElement;
                if (targetField.isFixedValues()) {
                    if (!targetField.hasChoiceValue(targetValue)) {
                        if (str != null)
                            str.append(String.format("%s: '%s' is not a valid target value", sourceValue, targetValue));
                        return false;
                    }
                }
                return true;
            } else return true;
        } else {
            if (str != null) str.append("NULL: Source value cannot be null");
            return false;
        }
    }

    @Override
    public String describe() {
        // Shows labels rather than raw values: a source value 1 that its field labels Open, with
        // no target, gives 'Open' -> NULL.
        return (targetValue == null)
                ? String.format("'%s' -> NULL", getSourceLabel())
                : String.format("'%s' -> '%s'", getSourceLabel(), getTargetLabel())
                ;
    }

    @Override
    public boolean isModified() {
        return dirty;
    }

    @Override
    public void clearModified() {
        dirty = false;
    }

    @Override
    public void setChanged() {
        super.setChanged();
        dirty = true;
    }


    public void clearObservers() {
        this.deleteObservers();
    }

    public String getSourceLabel() {
        try {
            // Finds the source field in the source cache by the mapping's source form and field
            // name; any failure along this chain, or a null label, falls back to the raw value.
            FormField srcFld = project.getSourceCache().getField(fieldMapping.getFieldDef().getSourceForm(), fieldMapping.getSourceField());
            String lbl = srcFld.getLabelForValue(sourceValue);
            if (lbl != null)
                return lbl;
        } catch (Exception ignored) {
        }
        return sourceValue;
    }

    public String getTargetLabel() {
        try {
            FormField tgtFld = project.getTargetCache().getField(fieldMapping.getFieldDef().getTargetForm(), fieldMapping.getTargetField());
            String lbl = tgtFld.getLabelForValue(targetValue);
            if (lbl != null)
                return lbl;
        } catch (Exception ignored) {
        }
        return this.targetValue;
    }


}
