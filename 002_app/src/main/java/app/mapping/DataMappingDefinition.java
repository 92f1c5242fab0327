package app.mapping;

import Controls.TreeDataModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.connection.Logger;
import app.connection.LoggerProvider;
import app.connection.LogEntry;
import app.convert.BaseServer;
import app.field.Form2;
import app.migration.diff.DiffResult;
import app.util.AppConstants;
import expression.Expression;
import expression.Query;

/**
 * The Data Mapping Definition class provides all the information defined by a
 * single mapping. A Data Mapping is between two forms, and only between these
 * two forms.
 */
public class DataMappingDefinition extends MigrationTask implements Migratable, TreeDataModel<DataMappingDefinition>, LoggerProvider {

    /**
     * Matched with String.matches against the last four characters of an identifier. The whole
     * tail must be an underscore and exactly three digits, such as "_007".
     */
    private static String SUFFIX_PATTERN = "_\\d\\d\\d";

    /**
     * Business Hours Options Enumeration list with labels
     */
    public enum BusinessHoursOption {
        NONE,
        MIGRATE_OUT_OF_HOURS_ONLY
    }
    /**
     * Indexed by BusinessHoursOption ordinal, so entries must stay in the same order and count as
     * the enum constants.
     */
    public static final String[] BUSINESS_HOURS_LABELS
            = {"None", "Migrate Out Of Hours Only"};

    /**
     * Business Hours Options Constants
     */
    public static final int BUSINESS_HOURS_NONE = 0;
    public static final int BUSINESS_HOURS_MIGRATE_OUT = 1;
    public static final int BUSINESS_HOURS_SPARE = 2;

    /**
     * Converts the logical constant to a static label.
     *
     * @param option your business hours option
     * @return The constant label assigned to the business hours option
     */
    public static String getBusinessHoursLabel(BusinessHoursOption option) {
        if (option == null) return null;
        // For example, MIGRATE_OUT_OF_HOURS_ONLY has ordinal 1 and gives "Migrate Out Of Hours
        // Only".
        return BUSINESS_HOURS_LABELS[option.ordinal()];
    }

    /**
     * Converts a static label into a business hours option.
     *
     * @param label the label on the option
     * @return the option constant
     */
    public static BusinessHoursOption businessHoursFromLabel(final String label) {
        if (label == null) return null;

        // Accepts a display label first, then the enum name that toXml writes; any other text
        // gives null.
        for (int i = 0; i < BUSINESS_HOURS_LABELS.length; i++) {
            if (BUSINESS_HOURS_LABELS[i].equals(label)) return BusinessHoursOption.values()[i];
        }
        try {
            // valueOf throws IllegalArgumentException for an unknown name, which becomes null
            // here.
            return BusinessHoursOption.valueOf(label);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Retrieve labels from possible business hour options.
     *
     * @return a list of labels
     */
    public static ObservableList<String> getBusinessHoursLabels() {
        // Wrapped as unmodifiable so callers cannot alter the labels; a new list is built on each
        // call.
        return FXCollections.unmodifiableObservableList(FXCollections.observableArrayList(BUSINESS_HOURS_LABELS));
    }


    public static ObservableList<String> getUpdateOptionLabels() {
        return FXCollections.unmodifiableObservableList(FXCollections.observableArrayList(SettingsManager.getUpdateOptionLabels(true)));
    }
    public static ObservableList<String> getCreateOptionLabels() {
        return FXCollections.unmodifiableObservableList(FXCollections.observableArrayList(SettingsManager.getCreateOptionLabels(true)));
    }

    /**
     * Returns GUID of Source Form
     *
     * @return this source form as the unique identifier
     */
    public String getSourceForm() {
        return sourceForm;
    }

    /**
     * Returns GUID of Target Form
     *
     * @return this target form refered to by its unique identifer
     */
    public String getTargetForm() {
        return targetForm;
    }

    /**
     * Returns the local identification name for this mapping
     *
     * @return the mapping identifier
     */
    public String getIdentifier() {
        return identifier.getValue();
    }

    /**
     * Retrieve the user defined qualification/query String
     *
     * @return the qualification String
     */
    public String getSourceQualification() {
        return sourceQualification;
    }

    /**
     * Get a source inclusion filter based on value sets. If non exists, create
     * one
     *
     * @return the filter for this data mapping definition
     */
    public ValueSetInclusionFilter getSourceInclusionFilter() {
        // Created on first use, so callers never receive null.
        if (sourceInclusionFilter == null) {
            sourceInclusionFilter = new ValueSetInclusionFilter(this);
        }
        return sourceInclusionFilter;
    }

    /**
     * Returns an unmodifiable list of the lookup queries for this mapping
     *
     * @return list of lookup queries
     */
    public ObservableList<LookupQuery> getLookupQueries() {
        // A read-only view over the live list, so later additions and removals show through.
        return FXCollections.unmodifiableObservableList(lookupQueries);
    }

    /**
     * Retrieve a lookup Query that is associated with the Data Mapping
     * Definition
     *
     * @param identifier the identifier to search for
     * @return lookup Query or null, if not found.
     */
    public LookupQuery getLookupQuery(String identifier) {
        for (LookupQuery lookupQuery : lookupQueries) {
            // Queries with no identifier never match, so a null identifier finds nothing.
            if ((lookupQuery.getIdentifier() != null) && (lookupQuery.getIdentifier().equals(identifier))) return lookupQuery;
        }
        return null;
    }

    /**
     * Returns the user provided notes for this Data Mapping Definition
     *
     * @return the notes for this mapping definition
     */
    public String getNotes() {
        return notes.getValue();
    }

    public SimpleStringProperty notesProperty() {
        return notes;
    }

    /**
     * Returns current business hours option setting
     *
     * @return the constant of the current business hours options
     */
    public BusinessHoursOption getBusinessHours() {
        return businessHours;
    }

    /**
     * Retrieve the Update Options for this Data Mapping Definition
     *
     * @return the option constant
     */
    public SettingsManager.UpdateOption getUpdateOption() {
        return this.updateOption;
    }

    /**
     * Retrieve the Create Options for this Data Mapping Definition
     *
     * @return the option constant
     */
    public SettingsManager.CreateOption getCreateOption() {
        return createOption;
    }

    /**
     * Retrieve the Migrate Method for this Data Mapping Definition
     *
     * @return the option constant
     */
    public BaseServer.MigrateMethod getMigrateMethod() {
        return migrateMethod;
    }

    /**
     * Retrieve the Chunk Size to use during migration for this Data Mapping
     * Definition
     *
     * @return the chunk size
     */
    public int getMigrationChunkSize() {
        return migrationChunkSize;
    }

    /**
     * Returns the source form name, if we have it, otherwise, the GUID
     *
     * @return the best name for the source form
     */
    public String getSourceDisplayName() {
        if (this.getSourceFormObject() == null) {
            return sourceForm;
        } else {
            return getSourceFormObject().toString();
        }
    }

    /**
     * Returns the Target form name, if we have it, otherwise, the GUID
     *
     * @return the best name for the target form
     */
    public String getTargetDisplayName() {
        if (this.getTargetFormObject() == null) {
            return targetForm;
        } else {
            return getTargetFormObject().toString();
        }
    }

    /**
     * Returns a Key Mapping Definition. If one does not exist - a default Key
     * Mapping is returned.
     *
     * @return this definition's key mapping or a default key mapping
     */
    public KeyMapping getKeyMapping() {
        if (keyMapping == null) {
            keyMapping = new KeyMapping(this);
        }
        return keyMapping;
    }

    /**
     * Set the Key Mapping for this Data Mapping Definition
     *
     * @param km key mapping
     */
    public void setKeyMapping(KeyMapping km) {
        keyMapping = km;
    }

    /**
     * Get the Delete Options to attach to this Data Mapping Definition
     *
     * @return the delete options
     */
    public DeleteOption getDeleteOptions() {
        if (deleteOptions == null) {
            deleteOptions = new DeleteOption(this);
        }
        return deleteOptions;
    }

    /**
     * Gets the Source Form object itself (NOT THE DOCUMENT)
     *
     * @return source form - or null
     */
    public Form2 getSourceFormObject() {
        try {
            // Any failure loading the form gives null, so the display names fall back to the GUID.
            return project.getSourceCache().getForm(sourceForm);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Returns the Target Form object itself (NOT THE DOCUMENT)
     *
     * @return the target form, or null if not found
     */
    public Form2 getTargetFormObject() {
        try {
            return this.project.getTargetCache().getForm(targetForm);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Retrieves the set of source fields that target elements are mapped from
     * in this DMD
     *
     * @return a set of the source fields needed for mapping
     */
    public Set<String> getMappedFields() {
        // A set, so a field required by several parts appears once.
        Set<String> mappedFields = new HashSet<>();
        mappedFields.addAll(fieldMappings.getRequiredSourceFields());
        mappedFields.addAll(getKeyMapping().getFields());
        mappedFields.addAll(project.getDefinition().getValueSetFields(this));

        // Option 1 takes the fields of the explicit attachment set. Option 2 takes every source
        // form field listed under "Attachment" in the source cache. Option 0 adds nothing. A
        // lookup failure is logged and the fields gathered so far are returned.
        switch (getAttachmentsOption()) {
            case 1:
                mappedFields.addAll(attachments.getFields());
                break;
            case 2:
                try {
                    List<String> attachmentIds = project.getSourceCache().findFieldNameList(this.sourceForm, null, "Attachment", false, null, null);
                    mappedFields.addAll(attachmentIds);
                } catch (Exception ex) {
                    getLogger().logError(ex);
                }
        }
        return mappedFields;
    }

    /**
     * Returns the user defined order of processing for this mapping
     *
     * @return the arrayList index for this mapping
     */
    public int getOrder() {
        return order;
    }

    /**
     * Is this mapping definition enabled?
     *
     * @return true if the mapping is enabled
     */
    public boolean isEnabled() {
        return enabled.getValue();
    }

    /**
     * Get the user defined option for including attachments
     *
     * @return the option selected
     */
    public int getAttachmentsOption() {
        return attachmentsOption.getValue();
    }

    /**
     * Enable/disable the data mapping definition
     *
     * @param isEnabled flag to enable/disable
     */
    public void setEnabled(boolean isEnabled) {
        if (this.isEnabled() != isEnabled) {
            this.enabled.setValue(isEnabled);
            setChanged();
        }
    }

    /**
     * Set the user defined option for including attachments
     *
     * @param attachOption which option
     */
    public void setAttachmentsOption(int attachOption) {
        // clamp invalid options to the valid range
        if (attachOption < 0) {
            attachOption = 0;
        }
        if (attachOption > 2) {
            attachOption = 2;
        }
        // Only a real change marks the definition changed. For example, -3 stores 0 and 9 stores
        // 2.
        if (this.getAttachmentsOption() != attachOption) {
            this.attachmentsOption.setValue(attachOption);
            setChanged();
        }
    }

    /**
     * Gets the defined attachments this mapping defines.
     *
     * @return the set of attachments defined by this mapping
     */
    public AttachmentSet getAttachments() {
        return attachments;
    }

    //<editor-fold defaultstate="collapsed" desc="Property Methods">
    public Property targetFormProperty() {
        // Each call builds a new property from the current value. The result is a snapshot that
        // does not follow later changes.
        return new SimpleStringProperty(getTargetDisplayName());
    }

    public Property identifierProperty() {
        return identifier;
    }

    public Property sourceDisplayNameProperty() {
        return new SimpleStringProperty(getSourceDisplayName());
    }

    public Property orderProperty() {
        // A snapshot like targetFormProperty; later setOrder or increment calls are not reflected.
        return new SimpleIntegerProperty(this.order);
    }

    public BooleanProperty enabledProperty() {
        return enabled;
    }

    public IntegerProperty attachmentsOptionProperty() {
        return attachmentsOption;
    }

    public Property differencesFoundProperty() {
        return differencesFound;
    }

    public BooleanBinding hasDifferencesProperty() {
        return hasDifferencesBinding;
    }
//</editor-fold>

    /**
     * Get the Field Mapping definitions for this Data Mapping Definition
     *
     * @return the field mappings
     */
    public FieldMappingsDefinition getFieldMappings() {
        return fieldMappings;
    }

    /**
     * All data mapping definitions are contained in a project the below method
     * returns the project to which the mapping is contained in.
     * @return the project
     */
    public Project2 getProject() {
        return this.project;
    }

    /**
     * Data Mapping Definitions store source and target forms by their GUID as
     * well as a user defined unique identifier for the it's local use. The
     * project itself is responsible for managing the unqiueness of this
     * identifier. However the mapping is responsible for its guid and any flags
     * set by the user.
     *
     * @param form the source form guid
     */
    public final void setSourceForm(String form) {
        sourceForm = form;
        // If the field mapping object exists set the value in that too.
        if (fieldMappings != null) {
            fieldMappings.setSourceForm(form);
        }
    }

    /**
     * Sets the Target Form GUID
     *
     * @param form target form guid
     */
    public final void setTargetForm(String form) {
        targetForm = form;
        if (fieldMappings != null) {
            fieldMappings.setTargetForm(form);
        }
    }

    /**
     * Setter for the mapping identifier. This ensures that the identifier is
     * unique to the project.
     *
     * @param id the mapping identifier that wants to be used
     * @return the identifier that was actually used.
     */
    public String setIdentifier(String id) {
        String uniqueID = uniqueIdentifierFor(this.project.getDefinition(), id);
        // Null-safe comparison. The unique form of id is what gets stored and returned, and it may
        // differ from id.
        if (!(getIdentifier() == null ? uniqueID == null : getIdentifier().equals(uniqueID))) {
            this.identifier.setValue(uniqueID);
            this.project.getLogger().logFormat(Logger.Level.DETAIL, "DMD Identifier = (%s)", getIdentifier());
            setChanged();
        }
        return uniqueID;
    }

    /**
     * Data Mapping Definitions can be filtered to restrict the number of source
     * records. To filter, an 'extended' filter can be applied such as: ([age] >
     * 20) && ([state] == 'Georgia'). Filters are applied to Mappings by
     * providing the filter in query syntax.
     *
     * @see expression.Query
     * @param qualification qualification filter to use
     */
    public final void setSourceQualification(final String qualification) {
        if (!(sourceQualification == null ? qualification == null : sourceQualification.equals(qualification))) {
            this.sourceQualification = qualification;
            this.project.getLogger().logFormat(Logger.Level.DETAIL, "Source Qualification = (%s)", sourceQualification);
            setChanged();
        }
    }

    /**
     * Set the notes for this Data Mapping Definition
     *
     * @param text notes as String
     */
    public void setNotes(final String text) {
        if (this.notes.getValue() == null ? text != null : !notes.getValue().equals(text)) {
            this.notes.setValue(text);
            setChanged();
        }
    }

    /**
     * Set the Business hours option - should any in or out time restrictions
     * apply to this mapping?
     *
     * @param option apply the option constant
     */
    public final void setBusinessHours(BusinessHoursOption option) {
        if (businessHours == null ? option != null : !businessHours.equals(option)) {
            businessHours = option;
            this.project.getLogger().logFormat(Logger.Level.DETAIL, "Business Hours Restriction = (%s)", getBusinessHoursLabel(businessHours));
            setChanged();
        }
    }


    public final void setUpdateOption(String opt) {
        SettingsManager.UpdateOption e = SettingsManager.parseUpdateOption(opt, true);
        // Unrecognised option text falls back to DEFAULT rather than keeping the previous value.
        if (e == null) e = SettingsManager.UpdateOption.DEFAULT;
        if (updateOption == null ? e != null : !updateOption.equals(e)) {
            updateOption = e;
            this.project.getLogger().logFormat(Logger.Level.DETAIL, "Updates Option = (%s)", e.name());
            setChanged();
        }
    }

    public final void setCreateOption(String opt) {
        SettingsManager.CreateOption e = SettingsManager.parseCreateOption(opt, true);
        if (e == null) e = SettingsManager.CreateOption.DEFAULT;
        if (createOption == null ? e != null : !createOption.equals(e)) {
            createOption = e;
            this.project.getLogger().logFormat(Logger.Level.DETAIL, "New Entries Option = (%s)", e.name());
            setChanged();
        }
    }

    public final void setMigrateMethod(String optName) {
        // covert string back into enum - default is used
        BaseServer.MigrateMethod e = null;
        try {
            // Parse exceptions are swallowed, so any bad text ends up as DEFAULT below.
            e = BaseServer.parseMigrateMethod(optName, true);
        } catch (Exception ma) {

        }
        if (e == null) e = BaseServer.MigrateMethod.DEFAULT;
        if (migrateMethod == null || !migrateMethod.equals(e)) {
            migrateMethod = e;
            this.project.getLogger().logFormat(Logger.Level.DETAIL, "Migration Method Option = (%s)", e.name());
            setChanged();
        }
    }

    public final void setMigrationChunkSize(String opt) {
        int val = 0;
        // invalid numbers result in no chunking
        try {
            // Non-numeric text leaves 0, meaning no chunking. Negative numbers are stored as
            // given.
            val = Integer.parseInt(opt);
        } catch (NumberFormatException ma) {
        }
        // set the chunk size
        if (val != migrationChunkSize) {
            migrationChunkSize = val;
            this.project.getLogger().logFormat(Logger.Level.DETAIL, "Migration Chunk Size Option = (%d)", val);
            setChanged();
        }
    }

    /**
     * Set the integer position for arraylist management.
     *
     * @param order integer position in the arrayList
     */
    public void setOrder(int order) {
        this.order = order;
    }

    /**
     * Increase the integer position in the arrayList
     *
     */
    public void incrementOrder() {
        this.order++;
    }

    /**
     * Decrease the integer position in the array list.
     *
     */
    public void decrementOrder() {
        this.order--;
    }

    /**
     * Return this mapping in an XML format
     *
     * @param doc the parent Document
     * @param parent if any then this class
     * @return the XML result
     */
    @Override
    public Element toXml(Document doc, Element parent) {
        Element dmd = doc.createElement("DataMappingsDefinition");
        dmd.setAttribute("id", this.getIdentifier());
        // Written as "Yes" or "No", which fromXml reads case-insensitively.
        dmd.setAttribute("enabled", this.isEnabled() ? "Yes" : "No");
        dmd.setAttribute("attachmentsOption", Integer.toString(this.getAttachmentsOption()));
        parent.appendChild(dmd);
        if (this.targetForm != null) {
            Element tgtForm = doc.createElement("TargetForm");
            tgtForm.appendChild(doc.createTextNode(this.targetForm));
            dmd.appendChild(tgtForm);
        }
        if (this.sourceForm != null) {
            Element srcForm = doc.createElement("SourceForm");
            srcForm.appendChild(doc.createTextNode(this.sourceForm));
            dmd.appendChild(srcForm);
        }
        if (this.sourceQualification != null) {
            Element srcQuery = doc.createElement("SourceQuery");
            srcQuery.appendChild(doc.createTextNode(this.sourceQualification));
            dmd.appendChild(srcQuery);
        }
        if (this.getNotes() != null && !this.getNotes().isEmpty()) {
            Element eNotes = doc.createElement("Notes");
            eNotes.appendChild(doc.createTextNode(this.getNotes()));
            dmd.appendChild(eNotes);
        }
        if (this.businessHours != null) {
            Element businessHrsOpt = doc.createElement("BusinessHoursOption");
            businessHrsOpt.appendChild(doc.createTextNode(this.businessHours.name()));
            dmd.appendChild(businessHrsOpt);
        }
        if (this.createOption != null) {
            Element e = doc.createElement("CreateOption");
            e.appendChild(doc.createTextNode(this.createOption.name()));
            dmd.appendChild(e);
        }
        if (this.updateOption != null) {
            Element e = doc.createElement("UpdateOption");
            e.appendChild(doc.createTextNode(this.updateOption.name()));
            dmd.appendChild(e);
        }
        if (this.migrateMethod != null) {
            Element e = doc.createElement("MigrateMethod");
            e.appendChild(doc.createTextNode(this.migrateMethod.name()));
            dmd.appendChild(e);
        }
        // Only positive sizes are written, so 0 and negative sizes are not saved and load back as
        // 0.
        if (this.migrationChunkSize > 0) {
            Element e = doc.createElement("MigrationChunkSize");
            e.appendChild(doc.createTextNode(Integer.toString(this.migrationChunkSize)));
            dmd.appendChild(e);
        }
        // The explicit attachment set is saved only for option 1, the only option that reads its
        // fields.
        if (this.getAttachmentsOption() == 1) {
            dmd.appendChild(attachments.toXml(doc, parent));
        }
        for (LookupQuery lookupQuery : lookupQueries) {
            lookupQuery.toXml(doc, dmd);
        }
        // The getters create default parts when absent, so these three elements are always
        // written.
        dmd.appendChild(getKeyMapping().toXml(doc, parent));
        dmd.appendChild(getDeleteOptions().toXml(doc, parent));
        dmd.appendChild(this.getSourceInclusionFilter().toXml(doc, parent));
        if (fieldMappings != null) {
            fieldMappings.toXml(doc, dmd);
        }
        if (variables.getVariableCount() > 0) {
            variables.toXml(doc, dmd);
        }

        return dmd;
    }

    /**
     * Load from an XML element. Setting values, not calling validation.
     *
     * @param doc the Parent element aka Document
     * @param root the class element
     */
    @Override
    public void fromXml(Document doc, Element root) {
        // Cleared first so a document lacking these elements does not keep values from before the
        // load.
        this.sourceForm = null;
        this.targetForm = null;
        this.sourceQualification = null;
        Element keyMappingElement = null;
        Element deleteOptionsElement = null;
        Element sourceInclusionFilterElement = null;
        NodeList nl = root.getChildNodes();

        // Set the mapping identifier
        String id = root.getAttribute("id");
        if (id != null && !id.isEmpty()) {
            // Goes through setIdentifier, so a loaded id that another definition in the project
            // already uses is given a numeric suffix.
            this.setIdentifier(id);
        }
        String strEnabled = root.getAttribute("enabled");
        // DOM getAttribute returns an empty string for a missing attribute. An absent or
        // unrecognised value therefore leaves enabled as it was.
        if ((strEnabled != null)) {
            if (strEnabled.equalsIgnoreCase("No")) {
                this.setEnabled(false);
            } else if (strEnabled.equalsIgnoreCase("Yes")) {
                this.setEnabled(true);
            }
        }
        // Support deprecated Config value
        String strIncAttach = root.getAttribute("includeAttachments");
        // The legacy attribute maps "Yes" to option 2 and "No" to option 0. It is read before
        // attachmentsOption, so the newer attribute wins when both are present.
        if ((strIncAttach != null)) {
            if (strIncAttach.equalsIgnoreCase("No")) {
                this.setAttachmentsOption(0);
            } else if (strIncAttach.equalsIgnoreCase("Yes")) {
                this.setAttachmentsOption(2);
            }
        }
        String strAttachOption = root.getAttribute("attachmentsOption");
        if ((strAttachOption != null) && !strAttachOption.isEmpty()) {
            int attachOption = 0;
            try {
                // A non-numeric value leaves 0, and out-of-range numbers are clamped by
                // setAttachmentsOption. For example, "7" becomes 2.
                attachOption = Integer.parseInt(strAttachOption);
            } catch (NumberFormatException ma) {
            }
            this.setAttachmentsOption(attachOption);
        }

        // loop through this elements children
        for (int i = 0; i < nl.getLength(); i++) {
            String textContent = nl.item(i).getTextContent();
            switch (nl.item(i).getNodeName()) {
                case "SourceForm":
                    if (textContent != null && !textContent.isEmpty()) {
                        // Assigned directly rather than through setSourceForm, so the field
                        // mappings only receive the forms in the FieldMappingsDefinition case
                        // below. toXml writes TargetForm and SourceForm ahead of
                        // FieldMappingsDefinition, which keeps that order on a round trip.
                        this.sourceForm = textContent;
                    }
                    break;
                case "TargetForm":
                    if (textContent != null && !textContent.isEmpty()) {
                        this.targetForm = textContent;
                    }
                    break;
                case "SourceQuery":
                    if (textContent != null && !textContent.isEmpty()) {
                        this.setSourceQualification(textContent);
                    }
                    break;
                case "BusinessHoursOption":
                    if (textContent != null && !textContent.isEmpty()) {
                        this.setBusinessHours(businessHoursFromLabel(textContent));
                    }
                    break;
                case "UpdateOption":
                    if (textContent != null && !textContent.isEmpty()) {
                        this.setUpdateOption(textContent);
                    }
                    break;
                case "CreateOption":
                    if (textContent != null && !textContent.isEmpty()) {
                        this.setCreateOption(textContent);
                    }
                    break;
                case "MigrateMethod":
                    if (textContent != null && !textContent.isEmpty()) {
                        this.setMigrateMethod(textContent);
                    }
                    break;
                case "MigrationChunkSize":
                    if (textContent != null && !textContent.isEmpty()) {
                        this.setMigrationChunkSize(textContent);
                    }
                    break;
                case "KeyMapping":
                    // Only the element is kept here, and a fresh part replaces any existing one.
                    // Its content is loaded after the loop, once every other child has been
                    // applied.
                    keyMappingElement = (Element) nl.item(i);
                    keyMapping = new KeyMapping(this);
                    break;
                case "DeleteOption":
                    deleteOptionsElement = (Element) nl.item(i);
                    deleteOptions = new DeleteOption(this);
                    break;
                case "ValueSetInclusionFilter":
                    sourceInclusionFilterElement = (Element) nl.item(i);
                    sourceInclusionFilter = new ValueSetInclusionFilter(this);
                    break;
                case "LookupQuery":
                    Element e = (Element) nl.item(i);
                    LookupQuery lookupQuery = new LookupQuery(this);
                    lookupQuery.fromXml(doc, e);
                    try {
                        // A lookup query whose identifier repeats one already loaded is logged and
                        // dropped, and loading continues.
                        addLookupQuery(lookupQuery);
                    } catch (Exception ex) {
                        this.project.getLogger().logMessage(String.format(
                                "Cannot add Lookup Query [%s]\n%s", lookupQuery.getIdentifier(), ex.getMessage()), Logger.Level.NONE);
                    }
                    break;
                case "FieldMappingsDefinition":
                    Element fmd = (Element) nl.item(i);
                    // Set before fromXml so the field mappings resolve against the forms read
                    // earlier from this element.
                    this.fieldMappings.setSourceForm(this.sourceForm);
                    this.fieldMappings.setTargetForm(this.targetForm);
                    this.fieldMappings.fromXml(doc, fmd);
                    break;
                case "Notes":
                    this.setNotes(textContent);
                    break;
                case "VariableList":
                    e = (Element) nl.item(i);
                    variables.fromXml(doc, e);
                    break;
                case "AttachmentSet":
                    // getAttribute yields an empty string when Type is missing, so such a set is
                    // skipped rather than failing.
                    e = (Element) nl.item(i);
                    // Attachment sets can be sources or targets
                    if(e.getAttribute("Type").equals("Source")) {
                        attachments.fromXml(doc, e);
                    } // for now ignore the target attachments set.
                    break;
                default:
                    break;
            }
        }
        // Loaded after the child loop so these parts see the forms, options and lookup queries
        // already read.
        if (keyMappingElement != null) {
            this.project.getLogger().logMessage("Load Key Mapping", Logger.Level.DETAIL);
            getKeyMapping().fromXml(doc, keyMappingElement);
        }
        if (deleteOptionsElement != null) {
            this.project.getLogger().logMessage("Load Delete Options", Logger.Level.DETAIL);
            getDeleteOptions().fromXml(doc, deleteOptionsElement);
        }
        if (sourceInclusionFilterElement != null) {
            this.project.getLogger().logMessage("Load Source Inclusion Filter", Logger.Level.DETAIL);
            getSourceInclusionFilter().fromXml(doc, sourceInclusionFilterElement);
        }
        // Reset the changes flag since we just got loaded
        clearChanged();
    }

    @Override
    public boolean validate(List<LogEntry> errorList, String source) {
        // Records the starting size so the result reflects only entries added by this call;
        // errorList may already hold entries from elsewhere.
        int ec = errorList.size();
        if ((targetForm == null || targetForm.isEmpty())) {
            errorList.add(new LogEntry(String.format("%s: [DMD]: %s ", source, project.mapTargetName("Target [#Form#] is empty")), Logger.Level.ERROR));
            errorList.add(new LogEntry(String.format("%s: [DMD]: %s ", source, project.mapTargetName("Unable to validate [#Field#] mappings")), Logger.Level.WARNING));
        } else {
            if (sourceForm == null || sourceForm.isEmpty()) {
                errorList.add(new LogEntry(String.format("%s: [DMD] %s : %s ", source, sourceForm, project.mapSourceName("Source [#Form#] is empty")), Logger.Level.ERROR));
                errorList.add(new LogEntry(String.format("%s: [DMD] %s : %s ", source, sourceForm, project.mapSourceName("Unable to validate source [#Field#] references")), Logger.Level.WARNING));
            }
            // Field mappings are checked only when a target form is set.
            if (fieldMappings != null) {
                fieldMappings.validate(errorList, String.format("%s: [DMD] %s ",source, targetForm));
            }
        }
        if (this.getIdentifier() == null || this.getIdentifier().isEmpty()) {
            errorList.add(new LogEntry(String.format("%s: [DMD]: %s ", source, project.mapTargetName("Identifier is empty")), Logger.Level.ERROR));
        } else {
            if (!hasUniqueIdentifier(this.getIdentifier())) {
                errorList.add(new LogEntry(String.format("%s: [DMD]: %s ", source, project.mapTargetName("Identifier is not unique in this project")), Logger.Level.ERROR));
            }
        }
        // Warnings count too: any added entry makes the result false.
        if(errorList.size() > ec) return false;
        return true;
    }

    /**
     * Check that if the Data Mapping Definition has business hours, that the
     * Project does too. Problem is that if the project does not have business
     * hours defined, then everything will be deemed 'invalid' and rejected!
     *
     * @throws Exception the error is that there are no business hours defined
     * for the project.
     */
    public void checkBusinessHours() throws Exception {
        // A null option is not NONE, so it also requires business hours at the project level.
        if (this.businessHours != BusinessHoursOption.NONE && this.project.getDefinition().getBusinessHours().size() == 0) {
            throw new Exception("A Business Hours Restriction has been defined for this mapping, but Business Hours are not defined at the project level");
        }
    }

    /**
     * Pretty display
     *
     * @return a string of the Identifier
     */
    @Override
    public String toString() {
        return (getIdentifier());
    }

    //<editor-fold defaultstate="collapsed" desc="Migratable Methods">
    @Override
    public ObservableList getTreeItems() {
        return null;
    }

    @Override
    public void clearModified() {
        clearChanged();
        fieldMappings.clearModified();
        // These getters create a default part when none exists, so every part can be cleared
        // without null checks.
        getKeyMapping().clearModified();
        getDeleteOptions().clearModified();
        getSourceInclusionFilter().clearModified();
        variables.clearModified();
        attachments.clearModified();
        // changed is this class's own flag, set alongside super.setChanged in setChanged, so it is
        // reset here as well as through clearChanged.
        changed = false;
    }

    @Override
    public String describe() {
        return String.format("Identifier: %s%nTarget:     %s%nSource:     %s%s",
                this.getIdentifier(),
                this.getTargetDisplayName(),
                this.getSourceDisplayName(),
                (this.isEnabled() ? "" : "\n<Disabled>")
        );
    }

    public String getTargetFormInfo() {
        Form2 tgtForm = getTargetFormObject();
        if (tgtForm != null) {
            return String.format("Name: %s\nLabel: %s", tgtForm.getName(), tgtForm.getProperty("Label",true));
        }
        return "Target Form Not found!";
    }

    public String getSourceFormInfo() {
        Form2 srcForm = getSourceFormObject();
        if (srcForm != null) {
            return String.format("Name: %s\nLabel: %s", srcForm.getName(), srcForm.getProperty("Label",true));
        }
        return "Source Form Not found!";
    }
    private boolean changed = false;

    /**
     * Record that this Data Mapping Definition has been updated in some way to
     * update of save.
     */
    @Override
    public void setChanged() {
        super.setChanged();
        changed = true;
    }

    /**
     * Is this Data Mapping Definition notification modified?
     *
     * @return true or false
     */
    @Override
    public boolean isModified() {
        if (changed) return true;
        // The lazy getters create missing parts, so asking whether the definition is modified can
        // instantiate them.
        if (getKeyMapping().isModified()) return true;
        if (getDeleteOptions().isModified()) return true;
        if (getSourceInclusionFilter().isModified()) return true;
        if (variables.isModified()) return true;
        if (attachments.isModified()) return true;
        return this.fieldMappings == null ? false : fieldMappings.isModified();
    }
//</editor-fold>

    /**
     * Retrieve the Key Mapping Type
     *
     * @return the type of key mapping
     */
    public KeyMapping.KeyType getKeyMappingType() {
        return getKeyMapping().getKeyType();
    }

    /**
     * Retrieve the display name of this mapping
     *
     * @param useLabels want to retrieve the display by form labels? User names?
     * @return the display String
     */
    public String getDisplayName(boolean useLabels) {
        if (useLabels) {
            return String.format("%s -> %s", AppConstants.skipPrefix(getSourceDisplayName(), 40), AppConstants.skipPrefix(getTargetDisplayName(), 40));
        } else {
            return String.format("%s -> %s", AppConstants.skipPrefix(getSourceForm(), 40), AppConstants.skipPrefix(getTargetForm(), 40));
        }
    }

    /**
     * Retrieve the display name of the mapping
     *
     * @return the display name String
     */
    public String getDisplayNameWithLabels() {
        return getDisplayName(true);
    }

    /**
     * Retrieve Variable Usages
     *
     * @param variableIdentifier variable identifier to look for
     * @return String List of where the variables are used.
     */
    public List<String> getVariableUsages(String variableIdentifier) {
        List usages = new ArrayList<>();
        if (this.sourceQualification != null) {
            // Parse failures are swallowed and the usages found before the failure are returned.
            try {
                Query qual = new Query(Expression.ExpressionType.SOURCE_FILTER, this.sourceQualification);
                if (qual.hasVariable(variableIdentifier)) {
                    usages.add(String.format("[%s] Source Filter Qualification", this.getDisplayNameWithLabels()));
                }
                usages.addAll(getDeleteOptions().findUsages(variableIdentifier));
                usages.addAll(this.getSourceInclusionFilter().findQueryUsages(variableIdentifier));
            } catch (Exception ex) {
            }
        }
        return usages;
    }

    /**
     * Does this mapping use the variable identifier?
     *
     * @param variableIdentifier identifier to search
     * @return true if required
     */
    public boolean usesVariableInFilter(String variableIdentifier) {
        if (this.sourceQualification != null) {
            try {
                Query qual = new Query(Expression.ExpressionType.SOURCE_FILTER, this.sourceQualification);
                // A qualification that cannot be parsed reports no use.
                return qual.hasVariable(variableIdentifier);
            } catch (Exception ex) {
            }
        }
        return false;
    }

    /**
     * Check in the mapping definition for an identifier that is exactly equals
     * to that pass.
     *
     * @param oldIdentifier the old identifier
     * @param newIdentifier the new identifier to substitute for any that are
     * found
     * @return the number of substitutions made.
     */
    @Override
    public int replaceIdentifier(String oldIdentifier, String newIdentifier) {
        int changeCount;
        int totalChangeCount = 0;

        // Each section is tried on its own; a failure in one is swallowed, adds nothing to the
        // count and leaves the others to run.
        if (this.sourceQualification != null) {
            try {
                Query qual = new Query(Expression.ExpressionType.SOURCE_FILTER, this.sourceQualification);
                changeCount = qual.replaceIdentifier(oldIdentifier, newIdentifier);
                if (changeCount > 0) {
                    // The qualification text is replaced by the parsed query's toString output.
                    sourceQualification = qual.toString();
                    setChanged();
                    notifyObservers(new ChangeEvent(this, ChangeEvent.ChangeType.QUAL_CHANGE));
                    totalChangeCount += changeCount;
                }
            } catch (Exception ex) {
            }
        }
            try {
                changeCount = getDeleteOptions().renameIdentifier(oldIdentifier, newIdentifier);
                if (changeCount > 0) {
                    setChanged();
                    notifyObservers(new ChangeEvent(this, ChangeEvent.ChangeType.QUAL_CHANGE));
                    totalChangeCount += changeCount;
                }
            } catch (Exception ex) {
            }

            try {
                changeCount = this.getSourceInclusionFilter().replaceIdentifier(oldIdentifier, newIdentifier);
                if (changeCount > 0) {
                    setChanged();
                    notifyObservers(new ChangeEvent(this, ChangeEvent.ChangeType.QUAL_CHANGE));
                    totalChangeCount += changeCount;
                }
            } catch (Exception ex) {
            }
        totalChangeCount += this.fieldMappings.replaceTargetField(oldIdentifier, newIdentifier);

        // Lookup Queries
        for (LookupQuery lookupQuery : lookupQueries) {
            lookupQuery.replaceInQuery(oldIdentifier, newIdentifier);
        }

        return totalChangeCount;
    }

    @Override
    public Logger getLogger() {
        return this.project.getLogger();
    }

    /**
     * Set the mapping definition to attempt to match fields based on the
     * supplied options.
     *
     * @param matchOption exact field name or label matching
     * @param canOvewrite do we overwrite manual user mappings?
     * @param includeInvisible do we include hidden fields?
     * @return the number of fields matched?
     * @throws Exception field names cannot be retrieved
     */
    public int autoMapFields(int matchOption, boolean canOvewrite, boolean includeInvisible) throws Exception {
        return fieldMappings.autoMapFields(matchOption, canOvewrite, includeInvisible);
    }

    /**
     * Retrieve a text list of the Data Mapping Definition Names which use this
     * Data Mapping Definition. The names are the Display Names 'source ->
     * target'
     *
     * @return list of DMD 'names'
     */
    public List<String> getDmdNames() {
        // A set, so a name reported by several definitions appears once. The order of the returned
        // list is not defined.
        Set<String> set = new HashSet<>();
        for (DataMappingDefinition d : project.getDefinition().getDmdList()) {
            set.addAll(d.getFieldMappings().getReferencingTargets(this));
        }

        return new ArrayList(set);
    }

    /**
     * Add a lookup query to this Data Mapping Definition
     *
     * @param newQuery query to add
     * @throws Exception when a duplicate identifier is used
     */
    public void addLookupQuery(LookupQuery newQuery) throws Exception {
        // Because null identifiers never match, several queries without an identifier can be
        // added.
        if (hasLookupQuery(newQuery.getIdentifier())) {
            throw new Exception(String.format("Lookup Query with Identifier '%s' already exists", newQuery.getIdentifier()));
        }
        lookupQueries.add(newQuery);
        setChanged();
    }

    /**
     * Checks for existence of a lookup query with the same identifier
     *
     * @param identifier query to check the existence of.
     * @return true if exists, false otherwise
     */
    public boolean hasLookupQuery(String identifier) {
        return getLookupQuery(identifier) != null;
    }

    /**
     * Replace query with same identifier or if changed, then add as a new query
     *
     * @param identifier the identifier of the query being replaced
     * @param newQuery the new query for replacement
     * @throws Exception when the new identifier duplicates another
     */
    public void replaceLookupQuery(String identifier, LookupQuery newQuery) throws Exception {
        LookupQuery duplicateQuery = getLookupQuery(newQuery.getIdentifier());
        // The duplicate check applies only when the identifier changes. Keeping the same
        // identifier finds the query itself, which is allowed.
        if (!AppConstants.equalsOrEmpty(identifier, newQuery.getIdentifier())) {
            if (duplicateQuery != null) {
                throw new Exception(String.format("Lookup Query with Identifier '%s' already exists", newQuery.getIdentifier()));
            }
        }
        LookupQuery oldQry = getLookupQuery(identifier);
        if (oldQry != null) {
            // The existing instance is updated in place, so anything holding a reference to it
            // sees the new values. Setting it back at its index notifies listeners of
            // lookupQueries.
            oldQry.copyFrom(newQuery);
            lookupQueries.set(lookupQueries.indexOf(oldQry), oldQry);
        } else {
            // No query exists under the old identifier, so the new one is added as a new entry.
            addLookupQuery(newQuery);
        }
        setChanged();
    }

    /**
     * Remove lookup query from this Data Mapping Definition
     *
     * @param identifier the identifier of the query to be removed
     * @return true if query was found and removed
     */
    public boolean removeLookupQuery(String identifier) {
        for (LookupQuery lookupQuery : lookupQueries) {
            if ((lookupQuery.getIdentifier() != null) && (lookupQuery.getIdentifier().equals(identifier))) {
                // Removing inside the for-each works only because the method returns straight
                // after.
                lookupQueries.remove(lookupQuery);
                setChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Find all the fields that reference a Lookup Query
     *
     * @param lookup to check against
     * @return a 'set' of field mappings that use it.
     */
    public List<FieldMapping> getFieldsUsingLookup(LookupQuery lookup) {
        List<FieldMapping> fields = new ArrayList<>();

        for (FieldMapping fm : fieldMappings.getMappingList()) {
            if(fm.type == FieldMapping.MappingType.Lookup) {
                if(((LookupMapping)fm).isCurrentQuery(lookup))  {
                    fields.add(fm);
                    // mark as modified so it picks up any changes to field mappings
                    fieldMappings.addMapping(fm);
                }
            }
        }
        return fields;
    }

    /**
     * Classic static method to test if an identifier for assigning to a mapping
     * is available.
     *
     * @param currentProject the current project
     * @param currentDMD our mapping definition
     * @param id the identifier to be used
     * @return true if we are cool, false if we have a duplicate
     */
    public static boolean isIdentifierAvailable(Project currentProject, DataMappingDefinition currentDMD, String id) {
        DataMappingDefinition duplicate = currentProject.findDmdByIdentifier(id);
        // Compared by identity. The definition that already owns the identifier counts as
        // available, so re-applying its own identifier adds no suffix.
        return (duplicate == null || duplicate == currentDMD);
    }

    /**
     * Does the mapping definition have a unique identifier?
     *
     * @param id the ID we are checking for
     * @return true if we haven't got a duplicate
     */
    public boolean hasUniqueIdentifier(final String id) {
        return isIdentifierAvailable(this.project.getDefinition(), this, id);
    }

    /**
     * Given a Data Mapping Definition belonging to a project and a given
     * identifier, construct a unique array mapping identifier. If the
     * identifier is not unique for the project then adjust it with an additive
     * index to the pattern defined by SUFFIX_PATTERN. The search stops once
     * the suffix number reaches 1000, returning the last identifier tried.
     *
     * @param currentProject the current project
     * @param currentDMD our mapping definition
     * @param id the identifier to use as the basis of the mapping identifier.
     * @return unique identifier Strings beginning with the supplied identifier
     */
    public static String makeUniqueIdentifier(Project currentProject, DataMappingDefinition currentDMD, String id) {
        int suffixInt = 0;
        String prefix = id;
        // Retries until the identifier is free or the suffix reaches 1000. An identifier that
        // already ends in an underscore and three digits continues from that number. If "Orders"
        // is taken, the next try is "Orders_001". If that is taken too, its 001 is parsed and the
        // next try is "Orders_002". A supplied "Orders_005" that is taken goes straight to
        // "Orders_006".
        while (!isIdentifierAvailable(currentProject, currentDMD, id) && suffixInt < 1000) {
            // Only an identifier longer than four characters can hold a non-empty prefix plus the
            // four-character suffix. Shorter identifiers keep their whole text as the prefix, so a
            // taken "Ab" becomes "Ab_001".
            if (id.length() > 4) {
                if (id.substring(id.length() - 4).matches(SUFFIX_PATTERN)) {
                    suffixInt = Integer.parseInt(id.substring(id.length() - 3)) + 1;
                    prefix = id.substring(0, id.length() - 4);
                } else {
                    suffixInt++;
                }
            } else {
                suffixInt++;
            }
            // The %03d pads to three digits, so the next pass can recognise the suffix through
            // SUFFIX_PATTERN and count on from it.
            id = String.format("%s_%03d", prefix, suffixInt);
        }
        return id;
    }

    /**
     * Given a Data Mapping Definition and a given identifier, constructs a
     * unique mapping identifier to.
     *
     * @param pd the project to test against
     * @param id the suggested identifier
     * @return a unique generated identifier.
     */
    public String uniqueIdentifierFor(Project pd, String id) {
        return DataMappingDefinition.makeUniqueIdentifier(pd, this, id);
    }

    /**
     * Tests to see if the given identifier is not identical to the form name,
     * or the form-name + number suffix.
     *
     * @param id the identifier to test
     * @param formDisplayName the form display name or label.
     * @return false if it is derived from the form name, true if it isn't
     */
    public static boolean isNotFormDerived(String id, String formDisplayName) {
        // if they are id-entical
        if (id.equals(formDisplayName)) return false;
        // if the identifier is 'smaller' than the suffix, then it can't possible post-fix with a form name.
        if (id.length() < 4) return true;
        // For example, "Orders_002" splits into "Orders" and "_002", so with form name "Orders" it
        // counts as form-derived. id must not be null.
        String suffix = id.substring(id.length() - 4);
        String prefix = id.substring(0, id.length() - 4);
        // is it just prefix 'number'?
        if (prefix.equals(formDisplayName) && suffix.matches(SUFFIX_PATTERN)) return false;
        return true;
    }
    
    @Override
    public boolean findReferences(Migratable object, String sourceDescription, List<ProjectReference> references, boolean deepSearch) {
        boolean added = false;
        // Null is treated as no prefix. The ": " separator is added only when a prefix exists.
        if(sourceDescription == null) sourceDescription = "";

        // scan field mappings
        for (FieldMapping fm : getFieldMappings().getMappingList()) {
            added |= fm.findReferences(object, 
                    String.format("%s%s%s Mapping [%s]", 
                    sourceDescription, 
                    (sourceDescription.isEmpty() ? "" : ": "),
                    fm.getTargetType() == FieldMapping.TargetType.VARIABLE?"Temporary Variable":"Field",
                    fm.targetField), 
                    references, deepSearch);
        }
        
        // Scan Delete Options
        added |= getDeleteOptions().findReferences(object, 
                String.format("%s%sDelete Options", 
                    sourceDescription, (sourceDescription.isEmpty() ? "" : ": ")),
                references, deepSearch);
        
        // Scan Key Mapping
        added |= getKeyMapping().findReferences(object, 
                String.format("%s%sKey Mapping", 
                    sourceDescription, (sourceDescription.isEmpty() ? "" : ": ")),
                references, deepSearch);
        
        // Scan Source Inclusion Filter
        added |= getSourceInclusionFilter().findReferences(object, 
                String.format("%s%sInclusion Filter", 
                    sourceDescription, (sourceDescription.isEmpty() ? "" : ": ")),
                references, deepSearch);

        // scan Source Filter
        if ((object instanceof VariableList.Variable) && (this.sourceQualification != null)) {
            // Only variables are looked up in the source filter, and an unparseable filter adds
            // nothing.
            try {
                Query qual = new Query(Expression.ExpressionType.SOURCE_FILTER, this.sourceQualification);
                if (qual.hasVariable(((VariableList.Variable) object).getName())) {
                    references.add(new ProjectReference(this, String.format("%s: Source Filter", sourceDescription)));
                    added = true;
                }
            } catch (Exception ex) {
            }
        }
        
        // Scan Lookup Queries
        for (LookupQuery lookupQuery : lookupQueries) {
            added |= lookupQuery.findReferences(object, 
                    String.format("%s%sLookup Query [%s]", 
                        sourceDescription, 
                        (sourceDescription.isEmpty() ? "" : ": "), 
                        lookupQuery.getIdentifier()), 
                        references, deepSearch);
            
        }
        
        return added;
    }

    @Override
    public VariableList getVariables() {
        return variables;
    }

    /**
     * Are the source and target forms of this DMD the same?
     *
     * @return true if the forms are the same form in the same database
     */
    public boolean isSameSourceAndTarget() {
        // sourceForm must not be null here; equals is called on it.
        return (project.getDefinition().hasMatchingConnectionTypes()
                && (sourceForm.equals(this.targetForm)));
    }

    /**
     * Return an list of field names for the Data Mapping Definition.
     *
     * @return the field names as a list of Strings
     * @throws Exception exception can be thrown
     */
    public List<String> getUnmatchedSourceFields() throws Exception {
        return fieldMappings.getUnmatchedSourceFields();
    }

    /**
     * Retrieve the forms field names for this DMD.
     *
     * @param excludeSystemFields exclude fields like $PublicAccess etc.
     * @return the List of field names
     */
    public List<String> getAvailableTargetFields(boolean excludeSystemFields) {
        return fieldMappings.getAvailableTargetFields(excludeSystemFields);
    }

    /**
     * Check to see if the mapping definition is valid to migrate.
     *
     * @param source the source of the validaion - typically the parent
     * @param warnings the accumulator of warning messages
     * @return true if the mapping is 'right'
     */
    public boolean checkMappings(String source, List<LogEntry> warnings) {
        // if not enabled then ignore this check
        if (!isEnabled()) {
            return false;
        }
        // if the filter comes from a migration of this same source form, skip the check
        if (this.getSourceInclusionFilter().getType() == ValueSetInclusionFilter.FilterType.FROM_MIGRATION) {
            // A FROM_MIGRATION filter fed by a mapping of this same source form skips the field
            // mapping warnings, as does a disabled mapping.
            if (this.getSourceInclusionFilter().getValueSetMapping().getSourceForm().equals(sourceForm)) return false;
        }
        return fieldMappings.collectWarnings(source, warnings);
    }
    private final SimpleBooleanProperty differencesFound = new SimpleBooleanProperty(false);
    private final ObservableList<DiffResult> differences = FXCollections.observableArrayList();
    /**
     * Follows the differences list, so bound controls update whenever it changes.
     */
    private final BooleanBinding hasDifferencesBinding = Bindings.isNotEmpty(differences);

    public void clearDifferences() {
        differences.clear();
        differencesFound.set(false);
    }

    public void setDifferences(List<DiffResult> differenceList) {
        clearDifferences();
        Form2 tgtForm = getTargetFormObject();
        Form2 srcForm = getSourceFormObject();
        for (DiffResult diff : differenceList) {
            // Only results for this definition's target and source forms are kept; either form may
            // be null when it cannot be loaded.
            if (diff.matchesForms(tgtForm, srcForm)) {
                differences.add(diff);
            }
        }
        // Set true even when no result matches these forms. This separates "compared" from
        // "differences found", which hasDifferencesBinding tracks.
        differencesFound.set(true);
    }

    public boolean hasDifferences() {
        return !differences.isEmpty();
    }

    public ObservableList<DiffResult> getDifferences() {
        return FXCollections.unmodifiableObservableList(differences);
    }

    private int order = 0;
    private final FieldMappingsDefinition fieldMappings;
    private final VariableList variables;
    private final AttachmentSet attachments;
    

    // persistent definition declarations
    private final StringProperty identifier
            = new SimpleStringProperty(this, "identifier");

    private String sourceForm = null;
    private String targetForm = null;
    private String sourceQualification;
    private ValueSetInclusionFilter sourceInclusionFilter;
    private final SimpleStringProperty notes = new SimpleStringProperty();
    private final SimpleBooleanProperty enabled = new SimpleBooleanProperty(this, "enabled", true);
    private final SimpleIntegerProperty attachmentsOption = new SimpleIntegerProperty(this, "incAttachments", 0);
    private KeyMapping keyMapping;
    private final Project2 project;
    private DeleteOption deleteOptions;
    private final ObservableList<LookupQuery> lookupQueries = FXCollections.observableArrayList();
    private BusinessHoursOption businessHours = BusinessHoursOption.NONE;
    private SettingsManager.UpdateOption updateOption = SettingsManager.UpdateOption.DEFAULT;
    private SettingsManager.CreateOption createOption = SettingsManager.CreateOption.DEFAULT;
    private BaseServer.MigrateMethod migrateMethod = BaseServer.MigrateMethod.DEFAULT;
    private int migrationChunkSize = 0;

    /**
     * Catches changes made straight through enabledProperty() or attachmentsOptionProperty(), for
     * example by bound controls, which bypass the setters.
     */
    private final InvalidationListener invalidationListener = new InvalidationListener() {
        @Override
        public void invalidated(Observable observable) {
            setChanged();
        }
    };

    /**
     * create a Data Mapping Definition for a project.
     *
     * @param project to create it for
     */
    public DataMappingDefinition(Project2 project) {
        this.variables = new VariableList(this);
        this.attachments = new AttachmentSet(this, false);
        // Built from the project alone; the forms reach it later through setSourceForm and
        // setTargetForm, which forward once fieldMappings exists.
        this.fieldMappings = new FieldMappingsDefinition(project);
        fieldMappings.setFormDefinition(this);
        this.project = project;
        // The field mappings observe the variable list so changes to variables reach them.
        variables.addObserver(fieldMappings);
        addInvalidationListeners();
    }

    /**
     * Create a Data Mapping Definition where the source and target forms are
     * known by their GUID and the unique mapping identifier is supplied. This
     * is the fastest way to create a data mapping.
     *
     * @param project Parent project
     * @param sourceForm source form GUID
     * @param targetForm target form GUID
     * @param uniqueIdentifier local mapping identifier
     */
    public DataMappingDefinition(Project2 project, String sourceForm, String targetForm, String uniqueIdentifier) {
        this.variables = new VariableList(this);
        this.attachments = new AttachmentSet(this, false);
        // The project must be assigned before setIdentifier, which checks uniqueness against the
        // project definition and logs through its logger.
        this.project = project;
        // fieldMappings is still null here, so these setters only store the GUIDs. The same GUIDs
        // are handed to the FieldMappingsDefinition constructor below.
        setSourceForm(sourceForm);
        setTargetForm(targetForm);
        // This also marks the new definition changed.
        setIdentifier(uniqueIdentifier);
        this.fieldMappings = new FieldMappingsDefinition(project, sourceForm, targetForm);
        fieldMappings.setFormDefinition(this);
        variables.addObserver(fieldMappings);
        addInvalidationListeners();
    }

    private void addInvalidationListeners() {
        enabled.addListener(invalidationListener);
        attachmentsOption.addListener(invalidationListener);
    }

    /**
     * Retrieves the variables that are used as mapping targets in this
     * Definition, keyed by name.
     * @return a collection of variables
     * @throws Exception when the variables cannot be resolved
     */
    public Map<String, VariableList.Variable> getVariableMap() throws Exception {
        Map<String, VariableList.Variable> variableMap = new HashMap<>();
        for(FieldMapping mapping : fieldMappings.getMappingList()) {
            // Keyed by variable name, so several mappings to one variable give one entry. Targets
            // with no declared variable are skipped.
            if (mapping.targetType == FieldMapping.TargetType.VARIABLE) {
                VariableList.Variable variable = variables.findVariable(mapping.targetField);
                if (variable != null) {
                    variableMap.put(variable.getName(), variable);
                }
            }
        }
        return variableMap;
    }
    
    /**
     * Returns just fields that are missing in the list of varaibles
     * @return a list of mapping objects that use variables
     * @throws Exception when an error occurs
     */
     public List<FieldMapping> getMissingVariableFields() throws Exception {
        List<FieldMapping> list = fieldMappings.getMissingTargetMappings();
        for(FieldMapping fm : fieldMappings.getMappingList()) {
            if ((fm.getTargetType() == FieldMapping.TargetType.VARIABLE) && 
                    (variables.findVariable(fm.targetField) == null)) {
                list.add(fm);
            }
        }
        return list;
    }
}
