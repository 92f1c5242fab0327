/*
 * Loads the forms of a FormCache into the autocomplete box, either directly in loadForms or on a
 * background task in loadFormsAsync. When the task ends with no selection, the editor text is
 * matched against form names.
 */
package Controls;

import java.util.Comparator;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.util.StringConverter;

import app.field.Form2;
import app.field.FormCache;

public class FormsComboBox extends BackgroundLoadAutoCompleteComboBox<Form2> {
  public FormsComboBox() {
    super();
    setConverter(new StringConverter<Form2>() {
      @Override
      public String toString(Form2 object) {
        if (object == null) return null;
        return object.toString();
      }
      @Override
      public Form2 fromString(String string) {
        for (Form2 item:getItems()) {
          if (item.toString().equals(string)) return item;
        }
        return null;
      }
    });
    
  }
  public void loadForms(FormCache cache, Form2.FieldFilter filter) throws Exception {
    // Every criterion except the field filter is passed as null.
    ObservableList<Form2> list = cache.findFormList(null, null, null, null, null, filter);
    // Nulls sort first, and the rest sort by display text ignoring case: null, "alpha", "Beta".
    list.sort(new Comparator<Form2>() {
      @Override
      public int compare(Form2 o1, Form2 o2) {
        if (o1 == null)
          return o2 == null ? 0 : -1;
        if (o2 == null)
          return 1;
        return o1.toString().compareToIgnoreCase(o2.toString());
      }
    });
    // Not silent, so this list also becomes sourceItems.
    setItems(list);
    
  }
  
  public void loadFormsAsync(final FormCache cache, ChangeListener<Number> listStatusListener, final Form2.FieldFilter filter) {
    final Task task = new Task<Boolean>() {
      
      protected Boolean loadFormItems() throws Exception {
          loadForms(cache, filter);
        return true;
      }
      
      protected Boolean call() throws Exception {
        return loadFormItems();
      }
    };
    task.runningProperty().addListener(new ChangeListener<Boolean>() {

      @Override
      public void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean t1) {
        // Runs even when the editor is empty; with no matching name the value stays null and the
        // editor keeps its text.
        if (!t1 && valueProperty().get() == null) selectByName(FormsComboBox.this.getEditor().getText());
      }
    });
    loadInBackground(task, listStatusListener);
  }//loadFormsAsync
  
  /**
   * Searches the current, possibly filtered, items by getName. On a match it selects the form and
   * shows its display text; otherwise it clears the value and leaves formName in the editor.
   */
  public synchronized void selectByName(String formName) {
    boolean sel = false;
    if (getItems() != null) {
      for (Form2 form:getItems()) {
        if (form.getName().equals(formName)) {
          setValue(form);
          getEditor().setText(form.toString());
          sel = true;
          break;
        }
      }
    }
    if (!sel) {
      setValue(null);
      getEditor().setText(formName);
    }
  }
  

}
