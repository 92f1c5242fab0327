/*
 * Loads a form's fields from a FormCache on a background task and shows them in the autocomplete
 * box. Fields are filtered by included or excluded names, by data type and by unlimited length,
 * then sorted by display text ignoring case. When the load ends with nothing selected, the
 * editor's text is matched against field names. FieldListFilter is a fixed set of criteria built
 * only through createFilter.
 */
package Controls;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.util.StringConverter;

import expression.AssignmentExpression;
import app.field.FormCache;
import app.field.FormField;

public class FieldsComboBox extends BackgroundLoadAutoCompleteComboBox<FormField> {
  
  public FieldsComboBox() {
    super();
    setConverter(new StringConverter<FormField>() {
      @Override
      public String toString(FormField object) {
        if (object == null) return null;
        return object.toString();
      }
      @Override
      public FormField fromString(String string) {
        for (FormField item:getItems()) {
          if (item.toString().equals(string)) return item;
        }
        return null;
      }
    });
    
  }
  
  public synchronized void loadFields(final FormCache cache, final String form, final FieldListFilter filter, ChangeListener<Number> listStatusListener) {
    final Task task = new Task<Boolean>() {
      
      protected Boolean loadFieldItems() throws Exception {
        // A null filter, or a null name set in it, passes null for that criterion to findFields.
        ObservableList<FormField> fields = cache.findFields(form, null, null, false, (filter != null && filter.excludeFields != null) ? filter.excludeFields : null,
                (filter != null && filter.includeFields != null) ? filter.includeFields : null);
        // Unlimited-length fields are removed only when includeDataTypes is set;
        // excludeUnlimitedStrings has no effect on its own.
        if (filter != null && filter.includeDataTypes != null) {
          filterByDataType(fields, cache, form, filter.includeDataTypes);
          if (filter.excludeUnlimitedStrings)
            removeHiddenFields(fields);
        }
        // Sorted by display text ignoring case, so "beta" comes before "Gamma".
        FXCollections.sort(fields, new Comparator<FormField>() {
          public int compare(FormField o1, FormField o2) {
            return o1.toString().compareToIgnoreCase(o2.toString());
          }
        });
        // A non-silent setItems, so the loaded list also becomes sourceItems for later filtering.
        setItems(fields);
        return true;
      }

      protected Boolean call() throws Exception {
        return loadFieldItems();
      }
    };
    task.runningProperty().addListener(new ChangeListener<Boolean>() {

      @Override
      public void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean t1) {
        // Once the task stops running, text typed before the load finished is turned into a
        // selection if it names a loaded field.
        if (!t1 && valueProperty().get() == null && getEditor().getText() != null && !getEditor().getText().isEmpty()) selectByName(getEditor().getText());
      }
    });
    loadInBackground(task, listStatusListener);
  }//loadFields
  
  /**
   * Asks the cache's server for each field's data type and removes fields whose type is not in
   * includeDataTypes.
   */
  public synchronized void filterByDataType(List<FormField> list, FormCache cache, String form, Set<AssignmentExpression.DataType2> includeDataTypes) {
    Iterator<FormField> fieldIterator = list.iterator();
    while (fieldIterator.hasNext()) {
      if (!includeDataTypes.contains(cache.getServer().getFieldDataType(form, fieldIterator.next())))
        fieldIterator.remove();
    }
  }//filterByDataType
  
  public synchronized void removeHiddenFields(List<FormField> list) {
    Iterator<FormField> fieldIterator = list.iterator();
    while (fieldIterator.hasNext()) {
      if (fieldIterator.next().isUnlimitedLength())
        fieldIterator.remove();
    }
  }//removeHiddenFields

  /**
   * Matches by getName against the full source list rather than the filtered items. On a match it
   * selects the field and shows its display text. Otherwise it clears the value but keeps the
   * given text in the editor.
   */
  public synchronized void selectByName(String fieldName) {
    boolean sel = false;
    if (sourceItems != null) {
      for (FormField field:sourceItems) {
        if (field.getName().equals(fieldName)) {
          setValue(field);
          getEditor().setText(field.toString());
          sel = true;
          break;
        }
      }
    }
    if (!sel) {
      setValue(null);
      getEditor().setText(fieldName);
    }
  }
  
  public static FieldListFilter createFilter(Set<String> includeFields, Set<String> excludeFields, Set<AssignmentExpression.DataType2> includeDataTypes, 
          boolean excludeUnlimitedStrings) {
    // The filter's constructor is private, so this factory is the only way to create one.
    return new FieldsComboBox.FieldListFilter(includeFields, excludeFields, includeDataTypes, excludeUnlimitedStrings);
  }

  public static class FieldListFilter {
    public final Set<String> includeFields;
    public final Set<String> excludeFields;
    public final Set<AssignmentExpression.DataType2> includeDataTypes;
    public final boolean excludeUnlimitedStrings;

    private FieldListFilter(Set<String> includeFields, Set<String> excludeFields, Set<AssignmentExpression.DataType2> includeDataTypes, 
            boolean excludeUnlimitedStrings) {
      this.includeFields = includeFields;
      this.excludeFields = excludeFields;
      this.includeDataTypes = includeDataTypes;
      this.excludeUnlimitedStrings = excludeUnlimitedStrings;
    }
  }

}
