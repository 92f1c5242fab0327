package Controls;

import app.field.ChoiceOption;
import app.field.FormCache;
import app.mapping.Project2;

import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.util.StringConverter;

/**
 * The value list (choices) of a source form field
 */
public class SourceFieldValueComboBox extends BackgroundLoadAutoCompleteComboBox<ChoiceOption> {

  public SourceFieldValueComboBox() {
    super();
    setConverter(new StringConverter<ChoiceOption>() {
      @Override
      public String toString(ChoiceOption object) {
        if (object == null) return null;
        return object.toString();
      }
      @Override
      public ChoiceOption fromString(String string) {
        for (ChoiceOption item:getItems()) {
          if (item.toString().equals(string)) return item;
        }
        return null;
      }
    });
  }

  public void load(Project2 project, String form, String field, ChangeListener<Number> listStatusListener) throws Exception {
    load(project.getSourceCache(), form, field, listStatusListener);
  }

  protected void load(final FormCache cache, final String form, final String field, ChangeListener<Number> listStatusListener) {
    final Task task = new Task<Boolean>() {
      protected Boolean call() throws Exception {
        ObservableList<ChoiceOption> values = cache.findFieldValues(form, field, null, null, null);
        Platform.runLater(() -> setItems(values));
        return true;
      }
    };
    loadInBackground(task, listStatusListener);
  }

  public void restoreSelection() {
    ChoiceOption last = getLastSelected();
    if (last == null || getItems() == null) return;
    for (ChoiceOption item:getItems()) {
      if (Objects.equals(item.getValue(), last.getValue())) {
        setValue(item);
        return;
      }
    }
  }
}
