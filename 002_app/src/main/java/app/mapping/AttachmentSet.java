/*
 * Tracks the set of field names chosen as attachments on either the source or the target side of a
 * data mapping, and is marked changed whenever its contents change. toXml writes the names as
 * child elements whose tag follows the side, and fromXml reads them back through addField, then
 * clears the flag. The dirty flag follows Observable's changed state because setChanged is
 * overridden to set both.
 */
package app.mapping;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Set;
import java.util.stream.Collectors;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import app.connection.LogEntry;

public class AttachmentSet extends Observable implements Configurable {
    private DataMappingDefinition dataModel;
    /**
     * Set semantics make adding an existing name a no-op; iteration order is unspecified, so toXml
     * and describe emit names in no fixed order, while getFields returns them sorted.
     */
    private final Set<String> fields = new HashSet<>();
    /**
     * Chooses both the Type attribute and the child tag name, TargetField or SourceField, when
     * writing and reading XML.
     */
    private boolean target = false;
    private boolean dirty = false;

    public AttachmentSet(DataMappingDefinition dmd, boolean isTarget) {
        this.dataModel = dmd;
        this.target = isTarget;
    }

    @Override
    public Element toXml(Document doc, Element parent) {
        Element fm = doc.createElement("AttachmentSet");
        parent.appendChild(fm);
        if (target) {
            fm.setAttribute("Type", "Target");
        } else {
            fm.setAttribute("Type", "Source");
        }
        for (String s : fields) {
            Element af = doc.createElement(target ? "TargetField" : "SourceField");
            fm.appendChild(af);
            af.appendChild(doc.createTextNode(s));
        }
        return fm;
    }

    @Override
    public void fromXml(Document doc, Element root) {
        fields.clear();
        String type = root.getAttribute("Type");
        // A missing attribute yields an empty string, so anything other than exactly Target is
        // read as a source set.
        target = (type != null && type.equals("Target"));
        NodeList nl = root.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            String textContent = nl.item(i).getTextContent();
            // Children whose tag does not match the set's side, such as SourceField under a Target
            // set, are skipped, as are text and whitespace nodes.
            if ((target && nl.item(i).getNodeName().equals("TargetField"))
                    || (!target && nl.item(i).getNodeName().equals("SourceField"))) {
                if (nl.item(i).getNodeType() == Node.ELEMENT_NODE &&
                        textContent != null && !textContent.isEmpty()) {
                    Element e = (Element) nl.item(i);
                    String fieldName = e.getTextContent();
                    try {
                        addField(fieldName);
                    } catch (Exception ex) {
                        //Ignore attachment field issues on fromXML
                    }
                }
            }
        }
        // addField marks the set changed for each loaded name, so resetting the flag here makes a
        // freshly loaded set report isModified as false.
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
        for (String f : fields) {
            str.append("\n");
            str.append(f);
        }
        // Each name is prefixed with a newline, so dropping the first character joins them: names
        // a and b give "\na\nb", then "a\nb".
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
     * Returns false and leaves the flag untouched when the name is already present.
     */
    public boolean addField(String fieldName) {
        if (fields.add(fieldName)) {
            setChanged();
            return true;
        }
        return false;
    }

    /**
     * Marks the set changed even when the new contents equal the old ones.
     */
    public void setFields(Collection<String> attachments) {
        fields.clear();
        fields.addAll(attachments);
        setChanged();
    }

    public boolean removeField(String fieldName) {
        if (fields.remove(fieldName)) {
            setChanged();
            return true;
        }
        return false;
    }

    public List<String> getFields() {
        return fields.stream().sorted().collect(Collectors.toList());
    }

}
