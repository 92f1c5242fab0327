package Controls;

import app.mapping.Project2;

import javafx.beans.value.ChangeListener;

/**
 * The field list of a target form
 */
public class TargetFieldComboBox extends FieldsComboBox {

  public void loadFields(Project2 project, String form, ChangeListener<Number> listStatusListener) throws Exception {
    loadFields(project.getTargetCache(), form, null, listStatusListener);
  }
}
