/*
 * Autocomplete combo box of FieldMapping items, shown by their target field. setMappings copies
 * the map's values, drops VARIABLE or FIELD mappings according to the two flags, and shows them
 * through a sorted view. It also adds a map listener that mirrors later additions and removals
 * into the backing list under the same flags.
 */
package Controls;

import app.mapping.FieldMapping;

import java.util.Iterator;

import javafx.collections.FXCollections;
import javafx.collections.MapChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.util.StringConverter;

public class FieldMappingComboBox extends AutocompleteComboBox<FieldMapping> {

  private MapChangeListener<String, FieldMapping> mapListener;
  private ObservableMap<String, FieldMapping> mappings;

  private boolean includeFieldMappings;
  private boolean includeVariableMappings;

  public FieldMappingComboBox() {
    super();
    
    // fromString returns the first current item with an equal target field, or null if none
    // matches.
    setConverter(new StringConverter<FieldMapping>() {
      @Override
      public String toString(FieldMapping object) {
        if (object == null) return null;
        return object.getTargetField();
      }
      @Override
      public FieldMapping fromString(String string) {
        for (FieldMapping mapping:getItems()) {
          if (mapping.getTargetField().equals(string)) return mapping;
        }
        return null;
      }
    });

  }//FieldMappingComboBox

  public void setMappings(ObservableMap<String, FieldMapping> map, boolean includeFieldMappings, boolean includeVariableMappings) {
    this.mappings = map;
    this.includeFieldMappings = includeFieldMappings;
    this.includeVariableMappings = includeVariableMappings;
    if (mappings != null) {
      // A snapshot of the map's values; later map changes reach it only through mapListener.
      final ObservableList list = FXCollections.observableArrayList(mappings.values().toArray());
      Iterator<FieldMapping> mappingIterator = list.iterator();
      while (mappingIterator.hasNext()) {
        FieldMapping mapping = mappingIterator.next();
        // Target types other than VARIABLE and FIELD are kept whatever the flags are.
        switch (mapping.getTargetType()) {
          case VARIABLE:
            if (!includeVariableMappings)
              mappingIterator.remove();
            break;
          case FIELD:
            if (!includeFieldMappings)
              mappingIterator.remove();
            break;
        }
      }
      if (mapListener != null)
        mappings.removeListener(mapListener);
      mapListener = new MapChangeListener<String, FieldMapping>() {
        @Override
        public void onChanged(Change<? extends String, ? extends FieldMapping> change) {
          // A replaced key reports both a removal and an addition, so the removal is handled
          // first. The first shown mapping with the same target field is removed from the backing
          // list, and the sorted view follows.
          if (change.wasRemoved()) {
            for (FieldMapping mapping:getItems()) {
              if (mapping.getTargetField().equals(((FieldMapping)change.getValueRemoved()).getTargetField())) {
                list.remove(mapping);
                break;
              }
            }
          }
          if (change.wasAdded()) {
            switch (((FieldMapping)change.getValueAdded()).getTargetType()) {
              case VARIABLE:
                if (includeVariableMappings)
                  list.add(change.getValueAdded());
                break;
              case FIELD:
                if (includeFieldMappings)
                  list.add(change.getValueAdded());
                break;
            }
          }
        }
      };
      // The items are a sorted view over list, so added mappings appear in nameComparator order.
      // Because the call is not silent, this view also becomes sourceItems.
      setItems(list.sorted(FieldMapping.nameComparator()));
      map.addListener(mapListener);
    }
    else {
      final ObservableList<FieldMapping> list = FXCollections.observableArrayList();
      // With no map, the box gets an empty sorted list.
      setItems(list.sorted());
    }
  }
}
