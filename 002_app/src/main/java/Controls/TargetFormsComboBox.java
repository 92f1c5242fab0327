package Controls;

import app.field.Form2;
import app.mapping.Project2;

import javafx.beans.value.ChangeListener;

/**
 * The form list of the target server
 */
public class TargetFormsComboBox extends FormsComboBox {

  public void loadForms(Project2 project, ChangeListener<Number> listStatusListener, Form2.FieldFilter filter) throws Exception {
    loadFormsAsync(project.getTargetCache(), listStatusListener, filter);
  }
}
