/*
 * Keeps a JavaFX list of rows that pair source-field choice values with target values for one
 * field mapping, driven by an observable map of value mappings keyed by source value. An integer
 * mode chooses what the list shows: 0 shows mapped rows plus source choices without a mapping, 1
 * only mapped rows, 2 only unmapped source choices. Listeners on the mode, the bound source field
 * and the value map patch the rows in place as each changes, and reload() rebuilds them for the
 * current mode. dispose() removes those listeners and unbinds the source field.
 */
package form.mapping;

import app.mapping.ConnectionView;
import app.mapping.FieldMappingsDefinition;
import app.mapping.Project2;
import app.mapping.ValueMapping;
import app.field.ChoiceOption;
import app.field.FormField;

import java.util.Iterator;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;

public class ValueMappingTable {
    private final Project2 context;
    /**
     * Follows the caller's property through a binding; its choices and labels supply the source
     * side of each row.
     */
    SimpleObjectProperty<FormField> sourceField = new SimpleObjectProperty<>();
    /**
     * Target side; only a FormField target supplies display labels and a selected flag for target
     * values.
     */
    ConnectionView targetField;
    private final FieldMappingsDefinition formMapping;
    private final ObservableList<ValueRow> rows;
    /**
     * Shared map of value mappings keyed by source value; its changes drive row updates through
     * valuesListener.
     */
    private final ObservableMap<String, ValueMapping> valueMap;
    /**
     * Holds 0, 1 or 2 as described above; handleModeChange treats any other value like 0.
     */
    private SimpleIntegerProperty mode = new SimpleIntegerProperty();
    /**
     * The listeners are kept in fields so dispose() can remove the same instances.
     */
    private final ChangeListener<FormField> sourceListener;
    private final ChangeListener<Number> modeListener;
    private final MapChangeListener<String, ValueMapping> valuesListener;

    public ValueMappingTable(Project2 context, FieldMappingsDefinition formMapping, SimpleObjectProperty<FormField> fieldProperty, ConnectionView field,  ObservableMap<String, ValueMapping> valueMappings) throws Exception {
        this.context           = context;
        this.valueMap  = valueMappings;        
        this.formMapping    = formMapping;        
        this.rows = FXCollections.observableArrayList();
        // Binding makes sourceField follow the caller's property until dispose() unbinds it.
        sourceField.bind(fieldProperty);
        this.targetField = field;
        sourceListener = createSourceListener();
        sourceField.addListener(sourceListener);
        modeListener = createModeListener();
        mode.addListener(modeListener);
        valuesListener = createValuesListener();
        sourceField.addListener(sourceListener);
        valueMap.addListener(valuesListener);        
        // The property already holds 0, so this fires no change; the rows stay empty until
        // reload() or a setMode() call with a different value fills them.
        mode.set(0);
    }

    private MapChangeListener<String, ValueMapping> createValuesListener() {
        return new MapChangeListener<String, ValueMapping>() {

            @Override
            public void onChanged(Change<? extends String, ? extends ValueMapping> change) {
                // A put that replaces an existing key reports both added and removed; this branch
                // treats it as an add and the removal branch is skipped.
                if (change.wasAdded()) {
                    // For unmapped mode, we remove the row
                    if( mode.get() == 2 )
                        removeRow(change.getKey());
                    else 
                        updateRow(change.getValueAdded());
                } else if (change.wasRemoved()) {
                    switch (mode.get()) {                                    
                        // For unmapped mode, we add back a row for the source value
                        case 2:
                            // ValueRow(String) looks up the display label for that value in the
                            // source cache.
                            rows.add(new ValueRow(change.getValueRemoved().getSourceValue()));
                            break;
                        // For mapped mode, we remove the row
                        case 1:
                            removeRow(change.getKey());
                            break;
                        default:
                            // In mode 0 the row stays, unmapped, when its value is a source
                            // choice, and is dropped otherwise.
                            removeRowFor(change.getKey());
                            break;
                    }
                }
            }
        };
    }

    private ChangeListener<Number> createModeListener() {
        return new ChangeListener<Number>() {

            public void modeChanged(ObservableValue<? extends Number> ov, Number oldVal, Number newVal) {
                // Null old or new values are ignored; otherwise the new mode is applied relative
                // to the old one.
                if(oldVal == null || newVal == null)
                    return;
                handleModeChange( newVal.intValue(), oldVal.intValue());
            }

            @Override
            public void changed(ObservableValue ov, Number t, Number t1) {modeChanged(ov, t, t1);}                                      
        };
    }

    private ChangeListener<FormField> createSourceListener() {
        return new ChangeListener<FormField>() {

            public void sourceChanged(ObservableValue ov, FormField oldVal, FormField newVal) {
                // A new source field can change which choices exist and their labels, so the rows
                // are recomputed against it; old and new fields are not compared.
                refreshRows();                
            }

            @Override
            public void changed(ObservableValue ov, FormField t, FormField t1) {sourceChanged(ov, t, t1);}
        };
    }
    
    public ObservableList<ValueRow> getRows(){return rows;}

    /**
     * Matches the first row by source value: a row whose value is one of the source choices stays
     * with its target cleared, and any other row is removed.
     */
    private void removeRowFor(String srcValue) {
        // Get hold of the row
        for(int idx=0; idx<rows.size(); idx++){
            ValueRow row = rows.get(idx);
            if(row.sourceValue.getValue().equals(srcValue)){
                // A selected source value keeps its row, without a mapping
                if(row.isSourceSelected()){
                    // Setting the row onto itself fires a list change so views redraw it.
                    rows.set(idx, row);
                    row.updateFrom(null);
                } // Otherwise the row is removed
                else
                    rows.remove(idx);
                return;
            }
        }        
    }

    /**
     * True when any row's source value equals the choice's value.
     */
    private boolean hasRowFor(ChoiceOption vm) {
         for(ValueRow row1: rows){
            if(row1.sourceValue.getValue().equals(vm.getValue()))
                return true;
         }
        return false;
    }

    /**
     * Updates the first row with the same source value in place, or appends a new row when none
     * has it.
     */
    private void updateRow(ValueMapping valueMapping) {
        for(int idx=0; idx<rows.size(); idx++){
            ValueRow row = rows.get(idx);
            if(row.sourceValue.getValue().equals(valueMapping.getSourceValue())){
                // Replacing the row with itself notifies list listeners; its properties are
                // refilled right after.
                rows.set(idx, row);
                row.updateFrom(valueMapping);
                return;
            }
        }
        rows.add(new ValueRow(valueMapping));
    }

    /**
     * Only the first row with that source value is removed; returning at once keeps the for-each
     * loop from continuing over the modified list.
     */
    private void removeRow(String srcValue) {
        for(ValueRow row: rows){
            if(row.sourceValue.getValue().equals(srcValue)){
                rows.remove(row);
                return;
            }
        }
    }

    /**
     * Null-safe lookup of the first row whose source value equals the choice's value; returns null
     * when none matches.
     */
    public ValueRow findRow(ChoiceOption choice){
        for(ValueRow row: rows){
            if(row.sourceValue != null &&  
                    row.sourceValue.getValue() != null &&
                    row.sourceValue.getValue().equals(choice.getValue()))
                return row;
        }
        return null;
    }
    
    /**
     * Same lookup as findRow, keyed by a raw source value string.
     */
    public ValueRow findRowByValue(String srcVal){
        for(ValueRow row: rows){
            if(row.sourceValue != null &&  
                    row.sourceValue.getValue() != null &&
                    row.sourceValue.getValue().equals(srcVal))
                return row;
        }
        return null;
    }
    
    /**
     * Rows without a mapping came from the previous source field, so they are dropped; mapped rows
     * are dropped in mode 2 and otherwise refilled so their labels and selected flags follow the
     * new field.
     */
    private void refreshRows() {
         for( Iterator<ValueRow> it = rows.iterator(); it.hasNext();){
            ValueRow row = it.next();
            ValueMapping mapping = row.getMapping();
            if( mapping == null)
                it.remove();               
            else {
                if( mode.get() == 2){
                    // mapped rows are dropped in unmapped mode
                    it.remove();
                } else
                // update the row
                row.updateFrom(mapping);              
            }
         }
         // Except in mode 1, add rows for the source choices
         // that have no value mapping
        if( sourceField.get() != null && (mode.get() != 1)){
            // Choices present in the value map are skipped: in mode 0 their mapped row already
            // exists, and mode 2 hides them.
            for ( ChoiceOption opt:sourceField.get().getChoiceList() ){
                if( !valueMap.containsKey(opt.getValue()))
                    rows.add(new ValueRow(opt));
            }
        }
    }

    /**
     * Moves the rows from the prevVal view to the val view and adds only what the old view lacked;
     * when both are equal, as in reload(), every add step for the new mode runs. For example, 1 to
     * 0 keeps the mapped rows and adds the unmapped choices, while 0 to 1 only strips the unmapped
     * rows.
     */
    private void handleModeChange(int val, int prevVal) {
                   
        switch(val){
            default:
                // Apply the value mappings, then add the unmapped source choices
                if(prevVal == 2 || prevVal == 0 ){
                    // updateRow adds the mapped rows missing after mode 2 and refreshes any that
                    // exist.
                    for(ValueMapping valueMapping: valueMap.values())
                        updateRow(valueMapping);
                }
                // Unmapped choice rows are missing only when coming from mode 1 or when
                // rebuilding.
                if ((prevVal == 1 || prevVal == 0) && sourceField.get() != null) {
                    for ( ChoiceOption opt:sourceField.get().getChoiceList() ){
                        if( !valueMap.containsKey(opt.getValue()))
                            rows.add(new ValueRow(opt));
                    }
                }
                break;
            case 1:
                // Remove rows that have no value mapping
                for( Iterator<ValueRow> it = rows.iterator(); it.hasNext();){
                    ValueRow row = it.next();
                    ValueMapping mapping = row.getMapping();
                    if( mapping == null)
                        it.remove();  
                }
                // Add Mapped Values
                if (prevVal == 2 || prevVal == 1) {
                    // Coming from mode 2 or rebuilding, the mapped rows are missing and are added
                    // back.
                    for ( ValueMapping vm : valueMap.values()){
                        updateRow(vm);
                    }
                }
                break;
            case 2 : // unused only
                // Remove rows that have a value mapping
                for( Iterator<ValueRow> it = rows.iterator(); it.hasNext();){
                    ValueRow row = it.next();
                    ValueMapping mapping = row.getMapping();
                    if( mapping != null)
                        it.remove();                        
                }
                // Get values in the source list not in the value mapping
                if ((prevVal == 1 || prevVal == 2) && sourceField.get() != null) {
                    // Coming from mode 0, the choice rows already exist, so only a switch from
                    // mode 1 or a rebuild adds them.
                    for ( ChoiceOption opt:sourceField.get().getChoiceList() ){
                        if( !valueMap.containsKey(opt.getValue()))
                            rows.add(new ValueRow(opt));
                    }
                }
                break;
                
        }
    }

    /**
     * Changing the value fires modeListener and patches the rows; setting the current value again
     * does nothing, so use reload() to rebuild.
     */
    public void setMode(int val) {
        mode.set(val);
    }

    /**
     * Clearing first and passing the same mode as both old and new makes handleModeChange rebuild
     * every row of the current view.
     */
    public void reload(){
        rows.clear();
        handleModeChange(mode.get(), mode.get());
    }

    /**
     * Removes the source, mode and value listeners, unbinds sourceField from the caller's property
     * and empties the rows.
     */
    public void dispose() {
        sourceField.removeListener(sourceListener);
        mode.removeListener(modeListener);
        valueMap.removeListener(valuesListener);
        sourceField.unbind();
        rows.clear();
    }
    
    /**
     * Display model for one row: a source value with its label, an optional target value with its
     * label, and flags telling whether each value is one of its field's choices.
     */
    public class ValueRow implements Comparable{                
        /**
         * The value mapping shown in the row, or null for an unmapped source value.
         */
        private ValueMapping mapping;
        private final SimpleStringProperty sourceValue = new SimpleStringProperty();
        private final SimpleStringProperty targetValue = new SimpleStringProperty();
        private final SimpleStringProperty targetDisplay = new SimpleStringProperty();
        private final SimpleStringProperty sourceDisplay = new SimpleStringProperty();
        private final SimpleBooleanProperty  sourceSelected = new SimpleBooleanProperty();
        private final SimpleBooleanProperty  targetSelected = new SimpleBooleanProperty();

        public ValueRow(ValueMapping vm) {            
            updateFrom(vm);
        }
        
        /**
         * Row for a source choice with no mapping; the choice label becomes the source display.
         */
        public ValueRow(ChoiceOption opt){
            sourceValue.setValue(opt.getValue());
            sourceDisplay.setValue(opt.getLabel());
            sourceSelected.setValue(true);
            updateFrom( (ValueMapping)null);
        }
        
        /**
         * Row for a raw source value, labelled through the source cache for the current source
         * field; any lookup failure, such as a missing source field, leaves the raw value as its
         * own label.
         */
        public ValueRow(String srcVal) {
            String srcLabel = null;
            try{
                srcLabel = context.getSourceCache().getFieldLabelForValue(
                        formMapping.getSourceForm(), sourceField.get().getName(), srcVal);
            } catch(Exception ex){}
            
            if(srcLabel == null){
                this.sourceValue.setValue(srcVal);
                this.sourceDisplay.setValue(srcVal);
                sourceSelected.setValue(true);
            }
            else {
                this.sourceValue.setValue(srcVal);                
                sourceDisplay.setValue(srcLabel);
                sourceSelected.setValue(true);
            }
            updateFrom( (ValueMapping)null);
        }
        
        /**
         * Stores the mapping and recomputes both sides' values, displays and selected flags from
         * it; returns whether a source value is set afterwards.
         */
        private boolean updateFrom(ValueMapping valueMapping){
            mapping = valueMapping;
            if( mapping == null){                
                targetValue.setValue(null);
                targetDisplay.setValue(null);
                // In mode 1, a row that loses its mapping for a selected source value also loses
                // its source value and label.
                if( mode.get() == 1  && sourceSelected.getValue() ){
                    sourceValue.setValue(null);
                    sourceDisplay.setValue(null);
                }
            }
            else {
                // initialize the source value display
                sourceValue.setValue(valueMapping.getSourceValue());
                try{
                    // Labels come from the source field's choices and fall back to the raw value
                    // when no label exists; any exception, such as a missing source field, also
                    // falls back and marks the value selected.
                    this.sourceDisplay.setValue(sourceField.get().getLabelForValue(valueMapping.getSourceValue()));
                    if( this.sourceDisplay.getValue() == null)
                        this.sourceDisplay.setValue(valueMapping.getSourceValue());
                    this.sourceSelected.setValue(  sourceField.get().hasChoiceValue(valueMapping.getSourceValue()));
                } catch(Exception ex){
                    this.sourceDisplay.setValue(valueMapping.getSourceValue());
                    this.sourceSelected.setValue(true);
                }
                
                // Initialize the target display
                targetValue.setValue(valueMapping.getTargetValue());
                try{
                    // A null target leaves nothing to show or select.
                    if( valueMapping.getTargetValue() == null){
                        targetDisplay.setValue(null);
                        targetSelected.setValue(false);
                    } else {
                        // Only a FormField target can supply choice labels; any other target shows
                        // the raw value and is not marked selected.
                        if( targetField instanceof FormField){
                            FormField tField = (FormField)targetField;                            
                            targetDisplay.setValue(tField.getLabelForValue(valueMapping.getTargetValue()));
                            if( targetDisplay.getValue() == null)
                                targetDisplay.setValue(valueMapping.getTargetValue());
                            targetSelected.setValue( tField.hasChoiceValue(valueMapping.getTargetValue()));
                        }
                        else{
                            targetSelected.setValue(false);
                            targetDisplay.setValue(valueMapping.getTargetValue());
                        }
                    }
                } catch(Exception ex){
                    // Any failure in the lookup shows the raw target value, unselected.
                    targetDisplay.setValue(valueMapping.getTargetValue());
                    targetSelected.setValue(false);
                }
            }
            
            return sourceValue.getValue() != null;
        }

        public boolean isMapped(){return mapping != null;}
        public ValueMapping getMapping() {return mapping;}
        public final SimpleStringProperty getTargetValueProperty(){return targetValue;}
        public final String getTargetValue(){return targetValue.getValue();}

        public final SimpleStringProperty getTargetDisplayProperty() {return targetDisplay;}
        public final String getTargetDisplay() {return targetDisplay.getValue();}
        
        public final SimpleStringProperty getSourceValueProperty(){return sourceValue;}
        public final String getSourceValue(){return sourceValue.getValue();}

        public final SimpleStringProperty getSourceDisplayProperty(){return sourceDisplay;}
        public final String getSourceDisplay(){return sourceDisplay.getValue();}
        
        public final SimpleBooleanProperty getTargetSelectedProperty(){return targetSelected;}
        public final Boolean isTargetSelected(){return targetSelected.getValue();}
        public final SimpleBooleanProperty getSourceSelectedProperty(){return sourceSelected;}
        public final Boolean isSourceSelected(){return sourceSelected.getValue();}
        
        /**
         * Returns the value alone when it equals its label, otherwise both; for value 1 labelled
         * Open the text is Data value: 1 followed by Display value: Open on a new line, and with
         * neither value nor label it is {NULL}.
         */
        public String describeTarget(){
            if( targetValue.getValue() == null){
                if( targetDisplay.getValue() == null)
                    return "{NULL}";
                return targetDisplay.getValue();
            } else if( targetValue.getValue().equals(targetDisplay.getValue()))
               return targetValue.getValue();
            else if( targetDisplay.getValue() == null)
               return String.format("Data value: %s\nDisplay value: {NULL}", targetValue.getValue());
            else
               return String.format("Data value: %s\nDisplay value: %s", targetValue.getValue(), targetDisplay.getValue());
        }
        
        /**
         * Applies the same rules as describeTarget to the source value and its label.
         */
        public String describeSource(){
            if( sourceValue.getValue() == null){
                if( sourceDisplay.getValue() == null)
                    return "{NULL}";
                return sourceDisplay.getValue();
            } else if( sourceValue.getValue().equals(sourceDisplay.getValue()))
               return sourceValue.getValue();
            else if( sourceDisplay.getValue() == null)
               return String.format("Data value: %s\nDisplay value: {NULL}", sourceValue.getValue());
            else
               return String.format("Data value: %s\nDisplay value: %s", sourceValue.getValue(), sourceDisplay.getValue());
        }

        /**
         * Orders rows by source value ignoring case, so apple sorts before Banana.
         */
        public int compareSourceValues(ValueRow o) {
            if(sourceValue == null)
                return -1;
            if(o.sourceValue == null)
                return 1;
            return sourceValue.getValue().compareToIgnoreCase(o.sourceValue.getValue());
        }
        
        /**
         * Returns the source value, which is null for a row without one.
         */
        @Override
        public String toString(){return sourceValue.getValue();}

        /**
         * Raw Comparable; any argument that is not a ValueRow throws ClassCastException.
         */
        @Override
        public int compareTo(Object o) {
           return compareSourceValues((ValueRow)o);
        }
    }
}
