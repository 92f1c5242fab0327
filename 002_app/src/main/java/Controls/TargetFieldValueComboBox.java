package Controls;

import app.mapping.Project2;

import javafx.beans.value.ChangeListener;

/**
 * The value list (choices) of a target form field
 */
public class TargetFieldValueComboBox extends SourceFieldValueComboBox {

  @Override
  public void load(Project2 project, String form, String field, ChangeListener<Number> listStatusListener) throws Exception {
    load(project.getTargetCache(), form, field, listStatusListener);
  }
}
