/*
 * Describes one pair of target and source forms plus three Yes/No flags, all held as JavaFX
 * properties. It is built either from values or from a FormDefinition XML element, and writeTo
 * produces the same attributes that element constructor reads. One listener at a time can be
 * registered on all five properties. Equality and hashing use only the two form names, so a
 * report's entry list treats definitions with the same forms as the same entry.
 */
package difference.report;

import java.util.Objects;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FormDefinition {
    private final SimpleStringProperty targetForm = new SimpleStringProperty();
    private final SimpleStringProperty sourceForm = new SimpleStringProperty();
    private final SimpleBooleanProperty incMissingSrc = new SimpleBooleanProperty();
    private final SimpleBooleanProperty incMissingTgt = new SimpleBooleanProperty();
    private final SimpleBooleanProperty incMissingDiff = new SimpleBooleanProperty();
    
    private InvalidationListener listener = null;

    public FormDefinition(String tgtForm, String srcForm, boolean incMissingSrcFields, boolean incMissingTgtFields,
            boolean incFieldDifferences) {
        this.targetForm.setValue(tgtForm);
        this.sourceForm.setValue(srcForm);
        incMissingTgt.setValue(incMissingTgtFields);
        incMissingSrc.setValue(incMissingSrcFields);
        incMissingDiff.setValue(incFieldDifferences);
    }
    
    /**
     * A missing attribute reads as an empty string, so its form name becomes "" and its flag
     * false. A flag is true only for "Yes" in any case.
     */
    public FormDefinition(Document doc, Element root) {
        root.getChildNodes();
        targetForm.setValue(root.getAttribute("targetForm"));
        sourceForm.setValue(root.getAttribute("sourceForm"));
        incMissingTgt.setValue(root.getAttribute("incMissingTgt").equalsIgnoreCase("Yes"));
        incMissingSrc.setValue(root.getAttribute("incMissingSrc").equalsIgnoreCase("Yes"));
        incMissingDiff.setValue(root.getAttribute("incMissingDiff").equalsIgnoreCase("Yes"));
    }

    /**
     * Setting the same listener again does nothing. A new listener replaces the old one on all
     * five properties, and null only removes.
     */
    public void setListener(InvalidationListener definitionInvalidationListener) {
        if (this.listener != definitionInvalidationListener) {
            if (this.listener != null) {
                // Remove any previous listener
                targetForm.removeListener(this.listener);
                sourceForm.removeListener(this.listener);
                incMissingTgt.removeListener(this.listener);
                incMissingSrc.removeListener(this.listener);
                incMissingDiff.removeListener(this.listener);
            }
            if (definitionInvalidationListener != null) {
                targetForm.addListener(definitionInvalidationListener);
                sourceForm.addListener(definitionInvalidationListener);
                incMissingTgt.addListener(definitionInvalidationListener);
                incMissingSrc.addListener(definitionInvalidationListener);
                incMissingDiff.addListener(definitionInvalidationListener);
            }
            this.listener = definitionInvalidationListener;
        }
    }

    /**
     * Unlike setListener, this leaves the recorded listener field unchanged.
     */
    public void removeListener(InvalidationListener definitionInvalidationListener) {
        targetForm.removeListener(definitionInvalidationListener);
        sourceForm.removeListener(definitionInvalidationListener);
        incMissingTgt.removeListener(definitionInvalidationListener);
        incMissingSrc.removeListener(definitionInvalidationListener);
        incMissingDiff.removeListener(definitionInvalidationListener);
    }

    public Element writeTo(Document doc, Element parent) {
        Element frmElement = doc.createElement("FormDefinition");
        frmElement.setAttribute("targetForm", targetForm.getValue());
        frmElement.setAttribute("sourceForm", sourceForm.getValue());
        // Flags are written as "Yes" or "No", matching the case-insensitive "Yes" test in the
        // element constructor.
        frmElement.setAttribute("incMissingTgt", incMissingTgt.getValue()?"Yes":"No");
        frmElement.setAttribute("incMissingSrc", incMissingSrc.getValue()?"Yes":"No");
        frmElement.setAttribute("incMissingDiff", incMissingDiff.getValue()?"Yes":"No");
        parent.appendChild(frmElement);
        return frmElement;
    }

    public SimpleStringProperty targetFormProperty() {
        return targetForm;
    }
    
    public SimpleStringProperty sourceFormProperty() {
        return sourceForm;
    }

    public SimpleBooleanProperty incMissingSrcProperty() {
        return incMissingSrc;
    }

    public SimpleBooleanProperty incMissingTgtProperty() {
        return incMissingTgt;
    }

    public SimpleBooleanProperty incMissingDiffProperty() {
        return incMissingDiff;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Because getClass is compared, a subclass instance never equals a FormDefinition.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final FormDefinition other = (FormDefinition) obj;
        // The three flags are not compared, so two definitions that differ only in flags are
        // equal.
        if (!Objects.equals(this.targetForm.getValue(), other.targetForm.getValue())) {
            return false;
        }
        return Objects.equals(this.sourceForm.getValue(), other.sourceForm.getValue());

    }

    @Override
    public int hashCode() {
        // Combines both names with multiplier 41 so that hashCode agrees with equals. A null name
        // contributes 0, so two null names give 3*41*41 = 5043.
        int hash = 3;
        hash = 41 * hash + Objects.hashCode(this.targetForm.getValue());
        hash = 41 * hash + Objects.hashCode(this.sourceForm.getValue());
        return hash;
    }
    
    /**
     * True when both form names are equal, including when both are null.
     */
    public boolean isSameForm() {
        return Objects.equals(targetForm.getValue(), sourceForm.getValue());
    }
}
