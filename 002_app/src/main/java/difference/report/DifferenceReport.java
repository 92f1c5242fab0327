/*
 * Holds a difference report definition, made of a field matching method and an ordered list of
 * form definitions, both observable, and maps them to and from a ReportDefinition XML element.
 * setListener registers one InvalidationListener on the match method property, on the list and on
 * each entry, so edits to any of them notify a single observer. load detaches that listener while
 * it parses and passes it back to setListener afterwards. addEntry and replaceEntries hand new
 * entries the current listener.
 */
package difference.report;

import java.util.Collection;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The DifferenceReport class reads and writes a Difference Report configuration
 * (also known as a Report Definition).
 *
 */
public class DifferenceReport {

    /**
     * Sets how source and target fields are paired; it is stored in XML as "ID" or "Name".
     */
    public enum FieldMatchMethod {
        MATCH_ID,
        MATCH_NAME
    }

    /**
     * Contains the form definitions of the report
     */
    private final ObservableList<FormDefinition> entries = FXCollections.observableArrayList();

    private final SimpleObjectProperty<FieldMatchMethod> fieldMatchMethod = new SimpleObjectProperty<>();
    
    /**
     * The listener currently registered on the property, the list and the entries, or null when
     * none is set.
     */
    private InvalidationListener listener = null;

    /**
     * Creates an empty report definition
     * @param fieldMappingMethod The field matching method, MATCH_NAME or MATCH_ID
     */
    public DifferenceReport(FieldMatchMethod fieldMappingMethod) {
        this.fieldMatchMethod.setValue(fieldMappingMethod);
    }

    public void load(Document doc) throws Exception {
        // The listener is detached during loading and reattached afterwards
        InvalidationListener previousListener = this.listener;
        detachListener();
        NodeList reportNodes = doc.getElementsByTagName("ReportDefinition");
        // Exactly one ReportDefinition element must exist anywhere in the document; zero or
        // several both throw.
        if (reportNodes.getLength() != 1) {
            throw new Exception("Report Element not found in the Definition");
        }
        Element rptElement = (Element)reportNodes.item(0);
        if (!rptElement.getAttribute("type").equalsIgnoreCase("Difference")) {
            throw new Exception("This file is not recognised as a Difference Report Definition");
        }
        
        // Any value other than "Name" (in any case), including a missing attribute, selects
        // MATCH_ID.
        if (rptElement.getAttribute("fieldMatchType").equalsIgnoreCase("Name")) {
            fieldMatchMethod.setValue(FieldMatchMethod.MATCH_NAME);
        } else {
            fieldMatchMethod.setValue(FieldMatchMethod.MATCH_ID);
        }
        NodeList childNodes = rptElement.getChildNodes();
        // Only element children become entries, so whitespace text and comments between them are
        // skipped. Loaded entries are appended after any entries already present.
        for (int i = 0; i < childNodes.getLength(); i++) {           
            if (childNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element defElement = (Element)childNodes.item(i);
                FormDefinition entry = new FormDefinition(doc, defElement);
                addEntry(entry);
            }
        }
        setListener(previousListener);
    }

    public Element toXml(Document doc) {
        Element rptElement = doc.createElement("ReportDefinition");
        rptElement.setAttribute("type", "Difference");
        // Written as "Name" or "ID", the values load reads back; a null method is written as "ID".
        rptElement.setAttribute("fieldMatchType", fieldMatchMethod.getValue() == FieldMatchMethod.MATCH_NAME?"Name":"ID");
        // The element becomes the document's root, so the document passed in must not already have
        // a root element.
        doc.appendChild(rptElement);
        for (FormDefinition entry : entries) {
            entry.writeTo(doc, rptElement);
        }
        return rptElement;
    }

    public SimpleObjectProperty<FieldMatchMethod> fieldMatchMethodProperty() {
        return fieldMatchMethod;
    }

    public ObservableList<FormDefinition> getEntries() {
        // Returns a read-only view, so changes go through the add, remove, clear and replace
        // methods, which handle the listener.
        return FXCollections.unmodifiableObservableList(entries);
    }
    
    public boolean contains(FormDefinition entry) {
        return entries.contains(entry);
    }
    
    public void addEntry(FormDefinition entry) {
        entries.add(entry);
        if (listener != null) {
            entry.setListener(listener);
        }
    }
    
    public boolean removeEntry(FormDefinition entry) {
        return entries.remove(entry);
    }
    
    public boolean removeEntries(Collection<FormDefinition> entries) {
        return this.entries.removeAll(entries);
    }
    
    public void clearEntries() {
        entries.clear();
    }
    
    public void replaceEntries(Collection<FormDefinition> replacements) {
        for (FormDefinition entry : replacements) {
            // indexOf uses FormDefinition.equals, which compares only the target and source form
            // names. A replacement with the same forms but different flags therefore takes the old
            // entry's slot, and replacements with no match are ignored.
            int pos = entries.indexOf(entry);
            if (pos >= 0) {
                entries.set(pos, entry);
                entry.setListener(listener);
            }
        }
    }
    
    public void setListener(InvalidationListener definitionInvalidationListener) {
        // Passing the listener already set does nothing; passing null removes the current listener
        // everywhere.
        if (this.listener != definitionInvalidationListener) {
            detachListener();
            if (definitionInvalidationListener != null) {
                this.fieldMatchMethod.addListener(definitionInvalidationListener);
                this.entries.addListener(definitionInvalidationListener);
                for (FormDefinition entry : this.entries) {
                    entry.setListener(definitionInvalidationListener);
                }
            }
            this.listener = definitionInvalidationListener;
        }
    }
    
    private void detachListener() {
        if (listener != null) {
            this.fieldMatchMethod.removeListener(listener);
            this.entries.removeListener(listener);
            for (FormDefinition entry : this.entries) {
                entry.removeListener(listener);
            }
            listener = null;
        }
    }
}
