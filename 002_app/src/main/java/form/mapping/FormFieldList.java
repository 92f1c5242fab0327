/*
 * Builds and maintains a JavaFX list of row entries for one data-mapping definition. It combines
 * the definition's variables with the target form's fields read from the target cache, and pairs
 * each one with the field mapping stored under its name. reload() fills the list under optional
 * filters and then marks entries that have recorded differences; the constructor runs it once with
 * no filters. As an Observer, the list reacts to change events: mapping events set or clear an
 * entry's mapping, and variable events refresh, remove or insert entries. attach(), detach() and
 * setMapping() keep those subscriptions in step with what the entries hold.
 */
package form.mapping;

import app.mapping.ChangeEvent;
import app.mapping.ConnectionView;
import app.mapping.DataMappingDefinition;
import app.mapping.FieldMapping;
import app.mapping.Project2;
import app.mapping.VariableList;
import app.migration.diff.DiffResult;
import app.field.FormField;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.Property;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class FormFieldList implements Observer{

    /**
     * Supplies the target cache, the target server's ignore check, target name mapping and the
     * logger used while loading and reporting errors.
     */
    private final Project2 context;
    /**
     * Definition whose variables, field mappings, form names and differences the entries reflect;
     * detach() dereferences it without a null check.
     */
    private final DataMappingDefinition form;
    /**
     * Live list handed out by getEntries(); every rebuild and event-driven change is applied to
     * this same instance, so bound views follow it.
     */
    private final ObservableList<FieldEntry> entries;        
    
    /**
     * Create a field view of the specified form using the cached field
     * dictionary. If the form is not found (i.e. in the dictionary),
     * an exception is thrown.
     * @throws java.lang.Exception
     */
    public FormFieldList(Project2 context, DataMappingDefinition form) throws Exception{
        this.context = context;
        this.form = form;
        entries = FXCollections.observableArrayList();
        // The first fill uses the definition's own form names with every filter off, so an unknown
        // target form makes the constructor throw.
        reload(form.getTargetForm(), form.getSourceForm(),null, null, false, null, null, null, null);
    }
    
    /**
     * Only the definition's mapping collection is subscribed here; reload() already subscribes to
     * the variable list, each variable and each matched mapping.
     */
    public void attach(){
        if(form != null)
            form.getFieldMappings().addObserver(this);
    }
    
    /**
     * Drops each subscription this list may hold: the mapping collection, the variable list, each
     * variable, each mapping in the definition and each mapping still held by an entry.
     */
    public void detach(){
        form.getFieldMappings().deleteObserver(this);
        form.getVariables().deleteObserver(this);
        for(VariableList.Variable v: form.getVariables().getVariables())
            v.deleteObserver(this);
        for(FieldMapping mapping: form.getFieldMappings().getUnmodifiableMappings().values())
            mapping.deleteObserver(this);
        for(FieldEntry entry: entries)
            if(entry.mapping != null)
                entry.mapping.deleteObserver(this);
    }
    
    /**
     * Get the list of entries for this form
     */
    public ObservableList<FieldEntry> getEntries(){return entries;}  
    
    /**
     * Repopulate the field entries using the provided filters.
     * @throws Exception
     */
    public final void reload(String targetForm, String sourceForm, 
            String nameFilter, String typeFilter, 
            boolean mandatoryOnly, 
            Set<String> excludeFilter, 
            Set<String> includeFilter, final String sourceFilter, 
            final String mappingTypeFilterString) throws Exception{
        // A null label disables the mapping-type filter; otherwise the label is turned into the
        // enum value compared against each mapping's type.
        FieldMapping.MappingType mappingTypeFilter = mappingTypeFilterString == null ? null : FieldMapping.typeFromLabel(mappingTypeFilterString);
        // Unsubscribe from the old entries' mappings before clearing, so mappings no longer shown
        // stop calling update().
        for(FieldEntry entry: entries)
            if(entry.mapping != null)
                entry.mapping.deleteObserver(this);
        entries.clear();
        // Server fields are fetched for the definition's own target form, with the name, type,
        // mandatory, exclude and include filters passed to the cache.
        List<FormField> serverFields = context.getTargetCache().findFieldList(
                form.getTargetForm(),
                nameFilter, typeFilter,
                mandatoryOnly, excludeFilter, includeFilter);
        // A null list means the form was not found; the message goes through mapTargetName before
        // the exception is thrown.
        if(serverFields == null)
            throw new Exception(context.mapTargetName(String.format("[#Form#] not found %s", form.getTargetForm())));
        // Fields the target server marks as ignored are removed through the iterator, which allows
        // removal while scanning without a ConcurrentModificationException.
        Iterator<FormField> it = serverFields.iterator();
        while(it.hasNext()){
            if(context.getTargetServer().isIgnored(it.next()))
                it.remove();
        }
        // The lookups below use the variable or field name as the key into this map.
        Map<String, FieldMapping> fieldMappings = form.getFieldMappings().getUnmodifiableMappings();
        // Subscribing to the variable list lets later ADD events insert new entries.
        form.getVariables().addObserver(this);        
        for(VariableList.Variable v: form.getVariables().getVariables()){
            FieldMapping mapping = fieldMappings.get(v.getName());
            if(mapping != null){
                mapping.addObserver(this);
            }        
            // Each variable is observed even when the filters drop its entry, so its events still
            // arrive.
            v.addObserver(this);
            FieldEntry entry = new FieldEntry(mapping, v);
            boolean include = true;
            // The name filter sets include directly, and the type, source and mapping-type filters
            // narrow it further; all are case-insensitive substring tests, so nameFilter date
            // keeps a variable named StartDate.
            if(nameFilter != null)
                include = v.getName().toUpperCase().contains(nameFilter.toUpperCase());
            if(typeFilter != null)
                include &= v.getTypeLabel().toUpperCase().contains(typeFilter.toUpperCase());
            if(sourceFilter != null)
                include &= (mapping != null && mapping.getSummary(sourceForm, targetForm).toUpperCase().contains(sourceFilter.toUpperCase()));
            if(mappingTypeFilter != null)
                include &= (mapping != null && mapping.getType() == mappingTypeFilter);
            // Variables are never included when only mandatory items are requested.
            if(mandatoryOnly)
                include = false;
            if(include)
                entries.add(entry);
        }
        // Server fields were already filtered by name, type, mandatory, exclude and include in the
        // cache query, so only the mapping-based filters are applied here.
        for(FormField formField: serverFields){
            FieldMapping mapping = fieldMappings.get(formField.getName());
            if(mapping != null)
                mapping.addObserver(this);
            FieldEntry entry = new FieldEntry(mapping, formField);
            boolean include = true;
            if(sourceFilter != null)
                include = (mapping != null && mapping.getSummary(sourceForm, targetForm).toUpperCase().contains(sourceFilter.toUpperCase()));
            if(mappingTypeFilter != null)
                include = include && (mapping != null && mapping.getType() == mappingTypeFilter);
            if(include)
                entries.add(entry);
        }
        // Difference markers are applied once the list holds its final members.
        applyDifferences();
    }
    
    /**
     * Moves this list's subscription from the entry's old mapping to the new one; a null mapping
     * leaves the entry unmapped and unobserved.
     */
    public void setMapping(FieldEntry entry, FieldMapping mapping) throws Exception{
        if(entry.isMapped())
            entry.getMapping().deleteObserver(this);
        entry.setMapping(mapping);
        if(mapping != null)
            mapping.addObserver(this);
    }
    
    /**
     * Copies the variable's name, label, id, type label and mandatory flag into the entry's
     * properties, in the same way as FieldEntry.refresh().
     */
    public void fillEntry(FieldEntry entry, VariableList.Variable v){
        entry.getNameProperty().setValue(v.getName());
        entry.getMappingTypeProperty().setValue(v.getLabel());
        entry.getLabelProperty().setValue(v.getId());
        entry.getTypeProperty().setValue(v.getTypeLabel());
        entry.getRequiredProperty().setValue(v.isMandatory());
    }
    
    /**
     * Read-only view backed by the live list, so it shows later changes but rejects edits.
     */
    public ObservableList<FieldEntry> getReadOnlyEntries(){
        return FXCollections.unmodifiableObservableList(entries);
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only ChangeEvent arguments are handled; any other notification is ignored.
        if (arg != null && arg instanceof ChangeEvent) {
            ChangeEvent event = (ChangeEvent) arg;
            try {
                if (event.getSource() instanceof FieldMapping) {
                    FieldMapping fm = (FieldMapping) event.getSource();
                    // Each entry whose name equals the mapping's target field takes the added or
                    // updated mapping, and REMOVE clears it; failures are logged rather than
                    // thrown, so the variable handling below still runs.
                    if (event.getType() == ChangeEvent.ChangeType.ADD
                            || event.getType() == ChangeEvent.ChangeType.UPDATE) {
                        for (FieldEntry entry : entries) {
                            if (entry.getName().equals(fm.getTargetField())) {
                                if (event.getType() == ChangeEvent.ChangeType.UPDATE
                                        || event.getType() == ChangeEvent.ChangeType.ADD) {
                                    setMapping(entry, fm);
                                }
                            }
                        }
                    }  else if (event.getType() == ChangeEvent.ChangeType.REMOVE) {
                        for (FieldEntry entry : entries) {
                            if (entry.getName().equals(fm.getTargetField())) {
                                setMapping(entry, (FieldMapping) null);
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                context.getLogger().logError(ex);
            }
            // Variable events are matched by identity against each entry's variable, so only
            // entries built from that same object are touched.
            if (event.getSource() instanceof VariableList.Variable) {
                try {
                    VariableList.Variable variable = (VariableList.Variable) event.getSource();
                    // Entry value changed
                    if (event.getType() == ChangeEvent.ChangeType.REMOVE
                            || event.getType() == ChangeEvent.ChangeType.UPDATE) {
                        // Update entry values
                        for (FieldEntry entry : entries) {
                            if (entry.variable == variable) {
                                switch (event.getType()) {
                                    case UPDATE:
                                        entry.refresh();
                                        break;
                                    case REMOVE:
                                        entries.remove(entry);
                                        break;
                                }
                                // Stopping after the first match also ends iteration right after a
                                // removal, so the loop never continues over the changed list.
                                break;
                            }
                        }
                    } else if (event.getType() == ChangeEvent.ChangeType.ADD) {
                        // The new variable is observed so its later UPDATE and REMOVE events reach
                        // this list.
                        variable.addObserver(this);
                        // Add a new entry (in apt. position)
                        for (int i = 0; i < entries.size(); i++) {
                            // Inserts before the first entry whose name sorts after the new one:
                            // with entries A and C, a new B goes in at index 1, and a name that
                            // sorts after every entry is appended.
                            if(entries.get(i).nameProperty.getValue().toString().compareTo(variable.getName())>0){
                                entries.add(i, new FieldEntry(null, variable));
                                return;
                            }
                        }
                        entries.add((new FieldEntry(null, variable)));
                    }
                } catch (Exception ex) {
                    context.getLogger().logError(ex);
                }
            }
        }
    }

    /**
     * Replacing each element with itself fires a list change so bound views redraw the entries;
     * the difference markers are cleared as well.
     */
    public void refreshEntries() {
        for (int i = 0; i < entries.size(); i++) {            
            entries.set(i, entries.get(i));
            entries.get(i).clearDifferences();
        }
    }

    public boolean applyDifferences() {
        // Entries are indexed by their variable or field so that each difference can be matched
        // through its field.
        Map<ConnectionView, FieldEntry> map = new HashMap<>(entries.size());
        for (FieldEntry entry : entries) {
            // Markers from a previous pass are cleared first so only current differences remain.
            entry.clearDifferences();
            map.put(entry.variable, entry);
        }
        boolean hasDifferences = false;
        for (DiffResult diff : form.getDifferences()) {
            FieldEntry relatedEntry = map.get(diff.getField());
            if (relatedEntry != null) {
                // hasDifferences becomes true once any difference matches an entry; differences
                // whose field has no entry are skipped.
                hasDifferences |= relatedEntry.addDifference(diff);
            }
        }
        // Update on main list
        for (int i = 0; i < entries.size(); i++) {            
            // Replacing each element with itself lets list listeners see the updated markers.
            entries.set(i, entries.get(i));
        }
        return hasDifferences;
    }
    
    /**
     * Row model for one variable or server field: properties for views to bind, the mapping
     * currently assigned and the differences recorded against it.
     */
    public class FieldEntry{
        /**
         * The variable or server field the row describes; when null, the name, label, type and
         * required getters return null or false.
         */
        private final ConnectionView variable;
        private FieldMapping mapping;
        private final Property nameProperty = new SimpleStringProperty();
        private final Property labelProperty = new SimpleStringProperty();
        private final Property typeProperty = new SimpleStringProperty();
        private final SimpleBooleanProperty requiredProperty = new SimpleBooleanProperty();

        /**
         * mappingName holds the mapping type's label and mappingLabel its summary; mappingRequired
         * is driven by the difference methods below.
         */
        private final Property mappingNameProperty = new SimpleStringProperty();
        private final Property mappingLabelProperty = new SimpleStringProperty();
        private final Property mappingTypeProperty = new SimpleStringProperty();
        private final SimpleBooleanProperty mappingRequiredProperty = new SimpleBooleanProperty();
        private final ObservableList<DiffResult> differences = FXCollections.observableArrayList();

        public FieldEntry(FieldMapping mapping, ConnectionView field) throws Exception{
            // setMapping runs before variable is assigned; it reads only the mapping and the
            // definition, not the variable.
            setMapping(mapping);
            this.variable = field;
            if(field != null)
                refresh();
        }

        /**
         * Copies name, label, id, type label and mandatory flag into the name, mapping-type,
         * label, type and required properties in that order; it needs a non-null variable.
         */
        protected final void refresh() {
            getNameProperty().setValue(variable.getName());
            getMappingTypeProperty().setValue(variable.getLabel());
            getLabelProperty().setValue(variable.getId());
            getTypeProperty().setValue(variable.getTypeLabel());
            getRequiredProperty().setValue(variable.isMandatory());
        }

        
        /**
         * Besides storing the mapping, this refreshes the summary and type-label properties; an
         * exception from getMappingLabel() propagates to the caller.
         */
        private void setMapping(FieldMapping mapping) throws Exception{
            this.mapping = mapping;
            getMappingLabelProperty().setValue(getMappingLabel());
            getMappingNameProperty().setValue(getMappingName());
        }
        
        public boolean isMapped(){
            return mapping != null;
        }

        public final Property getNameProperty(){return nameProperty;}
        public final String getName(){return variable == null ? null : variable.getName();}
        
        public final Property getMappingTypeProperty(){return mappingTypeProperty;}
        public final String getLabel(){return variable == null ? null : variable.getLabel();}

        public Property getMappingNameProperty(){return mappingNameProperty;}
        /**
         * Label of the mapping's type, or null when unmapped.
         */
        public String getMappingName(){return this.mapping == null ? null : FieldMapping.getTypeLabel(this.mapping.getType());}
        
        public final Property getLabelProperty(){return labelProperty;}
        public String getType(){return variable == null ? null : variable.getId();}

        public final Property getTypeProperty(){return typeProperty;}
        public String getDataType(){return variable == null ? null : variable.getTypeLabel();}

        public final SimpleBooleanProperty getRequiredProperty(){return requiredProperty;}
        public boolean isRequired(){return variable == null ? false : variable.isMandatory();}

        public Property getMappingLabelProperty() {return mappingLabelProperty;}        
        public String getMappingLabel() throws Exception{
            return mapping == null ? null : mapping.getSummary( form.getSourceForm(), form.getTargetForm());
        }

        public BooleanProperty getMappingRequiredProperty() { return mappingRequiredProperty; }

        /**
         * Adding makes the list non-empty, so the flag turns true and this returns true on every
         * call.
         */
        boolean addDifference(DiffResult diff) {
            differences.add(diff);
            mappingRequiredProperty.setValue(differences.size() > 0);
            return mappingRequiredProperty.getValue();
        }

        /**
         * The flag is reset together with the list, so an entry without differences reads false.
         */
        public void clearDifferences() {
            differences.clear();
            mappingRequiredProperty.setValue(false);
        }

        /**
         * Returns the text Unmapped rather than null when no mapping is set.
         */
        public String getMappingText() throws Exception {
            return mapping == null ? 
                    "Unmapped" : mapping.getDetails(form.getSourceForm(), form.getTargetForm());
        }
        
        public FieldMapping getMapping(){return mapping;}

        public String getKey() {return variable.getDescription();}

        public ObservableList<DiffResult> getDifferences() {
            return FXCollections.unmodifiableObservableList(differences);
        }

        /**
         * A variable from a variable list is a VARIABLE target; any other ConnectionView, or none,
         * counts as a FIELD.
         */
        public FieldMapping.TargetType getMappingKind() {
            if ( (variable != null) && (variable instanceof VariableList.Variable))  
                return FieldMapping.TargetType.VARIABLE;
            
            return FieldMapping.TargetType.FIELD;
        }
    }
}
